/*
 * Startup screen that spins a progress wheel, fires a background HTTPS login post, and on each
 * resume checks that automatic time is on and a network is reachable before routing onward. When
 * both checks pass, it runs first-run setup on a background thread if profileFirstTime is set,
 * starts AliveService, and after MyConstants.SPLASHSCREEN_TIMEOUT opens either HomescreenActivity
 * or WelcomeActivity and finishes. A failed time check shows a dialog that can open the date
 * settings, and coming back resumes the activity, which repeats the checks. Fields such as db,
 * msgDB, context and the profile flags are inherited from GaydeActivity.
 */
package dravarex.gayde.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.widget.ImageView;

import com.pnikosis.materialishprogress.ProgressWheel;
import com.scottyab.aescrypt.AESCrypt;

import dravarex.gayde.R;
import dravarex.gayde.communication.AliveService;
import dravarex.gayde.hardware.Performance;
import dravarex.gayde.utils.MyConstants;
import dravarex.gayde.utils.SQLiteUtils;
import dravarex.gayde.utils.ViewUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SplashScreenActivity extends GaydeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById call, since the logo and the wheel only
        // exist once it is inflated.
        setContentView(R.layout.activity_splash);

        imageView = (ImageView) findViewById(R.id.imgLogo);

        String strEncrypt;
        String strDecrypt;
        String key = "password";
        String text = "hello world";
        try {
            strEncrypt = AESCrypt.encrypt(key, text);
            strDecrypt = AESCrypt.decrypt(key, strEncrypt);
        } catch (GeneralSecurityException e) {

        }
        splashSpin = (ProgressWheel) findViewById(R.id.splash_spin);
        // Spinning starts here and stops only inside the delayed redirect, so after a failed check
        // the wheel keeps turning behind the dialog.
        splashSpin.spin();
        splashSpin.setBarColor(getResources().getColor(R.color.White));

        // Called from onCreate, so the login post runs once per activity instance rather than on
        // every resume, and its thread runs alongside the checks in firstCall.
        testHttpsLogin();
    }

    Handler handler;
    /**
     * Started in onCreate and stopped by the delayed redirect just before the next activity opens.
     */
    ProgressWheel splashSpin;
    ImageView imageView;
    AnimationDrawable mframeAnimation = null;

    @Override
    public void onResume() {
        super.onResume();
        // Putting the checks here rather than in onCreate is what lets a corrected time setting
        // take effect without restarting the activity.
        firstCall();
    }

    /**
     * Called from onResume, which follows onCreate and every return from the date settings; the
     * redirect ends with finish().
     */
    public void firstCall() {
        try {
            // Settings.Global.AUTO_TIME exists from API 17 (JELLY_BEAN_MR1) on, and older releases
            // keep the same flag in Settings.System, so the two branches differ only in which
            // table they read.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            {
                // A value of 1 means automatic time is on; any other value leads to the date
                // dialog instead of the redirect.
                if (Settings.Global.getInt(getContentResolver(), Settings.Global.AUTO_TIME) == 1) {
                    // Without a network, the no-connection dialog replaces the first-run work, the
                    // redirect and the service start.
                    if (isNetworkAvailable()) {
                        /**
                         * First seen by the user, required operations
                         */
                        if (profileFirstTime) {
                            // First-run work gets its own thread so database setup and screen
                            // measurement stay off the UI thread; it is not joined, so it runs
                            // alongside the redirect timer below.
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Preferences are read at the start of this thread and saved
                                    // at its end, bracketing the setup steps and the clearing of
                                    // profileFirstTime.
                                    readPreferences();
                                    Log.i(TAG, "" + profileFirstTime);
                                    Performance.getPerformanceIndex(SplashScreenActivity.this);
                                    // Dropping places must come before createDatabaseTables,
                                    // which keeps a table that already exists.
                                    SQLiteUtils.dropPlacesTable(db);
                                    SQLiteUtils.createDatabaseTables(msgDB, db);
                                    SQLiteUtils.logExistentTables(db);
                                    // The flag is cleared only after the tables are rebuilt, so an
                                    // exception in the database steps ends the thread with the
                                    // flag still set.
                                    profileFirstTime = false;
                                    getDensity();
                                    getScreenSize();

                                    savePreferences();
                                }
                            });
                            // Maximum priority is only a scheduler hint; it does not make this
                            // work finish before the redirect fires.
                            thread.setPriority(Thread.MAX_PRIORITY);
                            thread.start();
                        }

                        // This Handler is created on the UI thread inside onResume, so it posts to
                        // the main looper and the redirect, with its startActivity and finish
                        // calls, runs on the UI thread after SPLASHSCREEN_TIMEOUT milliseconds.
                        new Handler().postDelayed(new Runnable() {

                            /*
                             * Showing splash screen with a timer. This will be
                             * useful when you want to show case your app logo /
                             * company
                             */

                            @Override
                            public void run() {
                                // This method will be executed once the timer is over
                                // Start your app main activity
                                splashSpin.stopSpinning();
                                // Home is chosen only when both hasProfile and savePassword are
                                // true; for example, a profile without a saved password still goes
                                // to WelcomeActivity.
                                if (hasProfile && savePassword) {
                                    Intent i = new Intent(SplashScreenActivity.this, HomescreenActivity.class);
                                    startActivity(i);
                                } else {
                                    Intent i = new Intent(SplashScreenActivity.this, WelcomeActivity.class);
                                    startActivity(i);
                                }
                                // close this activity
                                finish();
                            }
                        }, MyConstants.SPLASHSCREEN_TIMEOUT);
                        
                        // The service is started after the redirect is scheduled; calling
                        // startService on an already running service delivers another start
                        // command to it rather than creating a second instance.
                        Intent myService = new Intent(context, AliveService.class);
                        startService(myService);
                    } else {
                        ViewUtils.showNoConnectionDialog(this);
                    }
                } else {
                    //Checks automatic date-time
                    showDatetimeProblemAlertToUser();
                }
            } else {
                // Same flow as the API 17 and later branch, reading AUTO_TIME from Settings.System
                // instead.
                if (Settings.System.getInt(getContentResolver(), Settings.System.AUTO_TIME) == 1) {
                    if (isNetworkAvailable()) {
                        /**
                         * First seen by the user, required operations
                         */
                        if (profileFirstTime) {
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    readPreferences();
                                    Log.i(TAG, "" + profileFirstTime);
                                    Performance.getPerformanceIndex(SplashScreenActivity.this);
                                    SQLiteUtils.dropPlacesTable(db);
                                    SQLiteUtils.createDatabaseTables(msgDB, db);
                                    SQLiteUtils.logExistentTables(db);
                                    profileFirstTime = false;
                                    getDensity();
                                    getScreenSize();

                                    savePreferences();
                                }
                            });
                            thread.setPriority(Thread.MAX_PRIORITY);
                            thread.start();
                        }

                        new Handler().postDelayed(new Runnable() {

                            /*
                             * Showing splash screen with a timer. This will be
                             * useful when you want to show case your app logo /
                             * company
                             */

                            @Override
                            public void run() {
                                // This method will be executed once the timer is over
                                // Start your app main activity
                                splashSpin.stopSpinning();
                                if (hasProfile && savePassword) {
                                    Intent i = new Intent(SplashScreenActivity.this, HomescreenActivity.class);
                                    startActivity(i);
                                } else {
                                    Intent i = new Intent(SplashScreenActivity.this, WelcomeActivity.class);
                                    startActivity(i);
                                }
                                // close this activity
                                finish();
                            }
                        }, MyConstants.SPLASHSCREEN_TIMEOUT);
                        
                        Intent myService = new Intent(context, AliveService.class);
                        startService(myService);
                    } else {
                        ViewUtils.showNoConnectionDialog(this);
                    }
                } else {
                    //Checks automatic date-time
                    showDatetimeProblemAlertToUser();
                }
            }
        } catch (Settings.SettingNotFoundException e) {
            // getInt without a default throws this when the setting is absent; the trace is only
            // printed, so neither a dialog nor the redirect follows and the splash stays up.
            e.printStackTrace();
        }
    }

    /**
     * setCancelable(false) keeps back presses and outside touches from dismissing the dialog, so
     * the user must either open the date settings or leave.
     */
    private void showDatetimeProblemAlertToUser() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(getResources().getString(R.string.error_date_message))
                .setCancelable(false)
                .setTitle(getResources().getString(R.string.error_date_title))
                .setPositiveButton(getResources().getString(R.string.error_date_enable), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The recheck after returning comes from onResume calling firstCall again;
                        // the request code 0 carries no further meaning here.
                        startActivityForResult(new Intent(Settings.ACTION_DATE_SETTINGS), 0);
                    }
                });
        alertDialogBuilder.setNegativeButton(getResources().getString(R.string.error_date_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                // finish closes the splash itself, so declining ends startup without reaching
                // either next screen.
                finish();
            }
        });

        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    //Posts a login request over HTTPS and logs the response and the server certificates
    public void testHttpsLogin() {
        // The post runs off the UI thread because Android rejects network I/O on the main thread
        // with NetworkOnMainThreadException.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL("https://www.app-server.example/api_v3/index_2.php");
                    HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();

                    httpsConn.setDoInput(true);
                    httpsConn.setDoOutput(true);
                    httpsConn.setRequestMethod("POST");

                    // setFollowRedirects is a static HttpURLConnection method, so calling it
                    // through this instance changes the default for every connection created
                    // afterwards in the process.
                    httpsConn.setFollowRedirects(true);

                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("tag", "login"));
                    // profileEmail and profilePassword are inherited fields, read at the moment
                    // this thread runs.
                    params.add(new BasicNameValuePair("EMAIL", profileEmail));
                    params.add(new BasicNameValuePair("PASSWORD", profilePassword));

                    String parameters = "";

                    // Each pair is appended as name=value followed by an ampersand, so the three
                    // pairs give tag=login&EMAIL=…&PASSWORD=…& with a trailing ampersand.
                    for (int i = 0; i < params.size(); i++) {
                        parameters += params.get(i).getName() + "=" + params.get(i).getValue() + "&";
                    }
                    parameters = parameters.substring(0, parameters.length());

                    // writeBytes emits only the low eight bits of each char, one byte per char, so
                    // the character count equals the number of bytes sent and matches this header.
                    httpsConn.setRequestProperty("Content-length", String.valueOf(parameters.length()));
                    httpsConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    httpsConn.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.0; Windows 98; DigExt)");
                    DataOutputStream output = new DataOutputStream(httpsConn.getOutputStream());
                    output.writeBytes(parameters);
                    // getResponseCode sends the request if it has not gone out yet and waits for
                    // the status line, so the body written above is transmitted at this point.
                    Log.i("HTTPS LOG", "Resp Code:" + httpsConn.getResponseCode());
                    Log.i("HTTPS LOG", "Resp Message:" + httpsConn.getResponseMessage());

                    DataInputStream input = new DataInputStream(httpsConn.getInputStream());

                    String str = "";
                    int c;
                    // The body is read one byte at a time and each byte becomes one char, so
                    // multi-byte UTF-8 text shows up as several characters in the log; read
                    // returns -1 at the end of the stream.
                    while ((c = input.read()) != -1) {
                        str += (char) c;
                    }
                    input.close();
                    Log.i("HTTPS LOG", str);

                    try {
                        Log.i("HTTPS LOG", "Response Code : " + httpsConn.getResponseCode());
                        Log.i("HTTPS LOG", "Cipher Suite : " + httpsConn.getCipherSuite());

                        // getServerCertificates throws SSLPeerUnverifiedException when no peer was
                        // verified; that is caught just below, after the body has already been
                        // logged.
                        Certificate[] certs = httpsConn.getServerCertificates();
                        for (Certificate cert : certs) {
                            Log.i("HTTPS LOG", "Cert Type : " + cert.getType());
                            Log.i("HTTPS LOG", "Cert Hash Code : " + cert.hashCode());
                            Log.i("HTTPS LOG", "Cert Public Key Algorithm : " + cert.getPublicKey().getAlgorithm());
                            Log.i("HTTPS LOG", "Cert Public Key Format : " + cert.getPublicKey().getFormat());
                            Log.i("HTTPS LOG", "\n");
                        }

                    } catch (SSLPeerUnverifiedException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    // Any other failure, such as a connection error or a 4xx/5xx status that makes
                    // getInputStream throw, is logged once under Buffer Error and the thread ends.
                    Log.e("Buffer Error", "Error converting result " + e.toString());
                }
            }
        });
        thread.start();
    }
}
