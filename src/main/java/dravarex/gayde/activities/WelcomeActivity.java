package dravarex.gayde.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import dravarex.gayde.R;
import dravarex.gayde.communication.Communicate;
import dravarex.gayde.hardware.Performance;
import dravarex.gayde.utils.AnalyticsUtils;
import dravarex.gayde.utils.MyConstants;
import dravarex.gayde.utils.SQLiteUtils;
import dravarex.gayde.utils.ViewUtils;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The Initial Activity. Shows the app layout for the first acess of the user.
 * Has a bottom view material animation to show a Login layout.
 * Has logic to check if the email given is valid.
 * Has logic to log into an account, post the account info and show the primary UI after the Net Operations are done.
 *
 * @see Activity
 * @see View.OnClickListener
 */
public class WelcomeActivity extends GaydeActivity implements View.OnClickListener {
    /**
     * Button used to create an Account
     */
    TextView buttonCreateAccount;
    /**
     * Button used to Recover your forgotten Account
     */
    TextView buttonForgotPassword;
    /**
     * Button for Log in with your Account
     */
    ImageView buttonLogin;
    /**
     * Image used as the App Background
     */
    ImageView background;
    /**
     * An EditText used to put your email when logging in
     */
    EditText emailText;
    /**
     * An EditText used to put your password when logging in
     */
    EditText passwordText;
    /**
     * A CheckBox used to tell if the user wants to remember his Pass in the login screen
     */
    CheckBox saveChkPassword;
    /**
     * Handler that posts the account info after login
     */
    Handler handler;
    /**
     * Handler for Asynchronous Message Operations to handle UI Thread Operations
     */
    Handler dialog;
    /**
     * A ProgressDialog used to show a Loading Screen to the user during login
     */
    ProgressDialog ringProgressDialog;
    /**
     * Button that opens or closes the login panel
     */
    TextView loginButton;
    /**
     * LinearLayout used to show the User the Login panel Animation
     */
    LinearLayout loginLL;
    /**
     * TextInputLayout for the password field
     */
    TextInputLayout passTI;
    /**
     * Boolean used to check if the login panel is open or not.
     */
    boolean loginOpen;
    /**
     * A TAG used for logging
     */
    public static String TAG = "WELCOME";

    /**
     * Builds the login screen and the background looper that finishes a login. The login button's
     * worker passes `handler` to getRegId only after the server accepts the email and password.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_welcome);
        floatingActionButton.setTag(0);
        this.context = this;

        //Initiate all the variables classes, set the onclick listeners
        buttonCreateAccount = (TextView) findViewById(R.id.welcome_create_account);
        buttonForgotPassword = (TextView) findViewById(R.id.login_forgot_pass);
        buttonLogin = (ImageView) findViewById(R.id.login_button);
        background = (ImageView) findViewById(R.id.activity_welcome_background);
        emailText = (EditText) findViewById(R.id.login_email);
        passwordText = (EditText) findViewById(R.id.login_password);
        saveChkPassword = (CheckBox) findViewById(R.id.login_check_box);
        loginLL = (LinearLayout) findViewById(R.id.welcome_login_ll);
        loginButton = (TextView) findViewById(R.id.welcome_login_button);
        // Prefills the email only when the stored profile has one. Otherwise the field keeps
        // whatever the layout gives it.
        if (!profileEmail.equals(""))
            emailText.setText(profileEmail);
        buttonCreateAccount.setOnClickListener(this);
        buttonForgotPassword.setOnClickListener(this);
        buttonLogin.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        // This only ever checks the box and never unchecks it, so with savePassword false the box
        // keeps its layout state.
        if (savePassword)
            saveChkPassword.setChecked(true);

        //Tell Picasso to load the background Image
        Picasso.with(this).load(R.drawable.background_welcome).into(background);

        //Handler used to post the account info to the server, on a thread of its own since it waits
        //for the server and rebuilds the database
        HandlerThread handlerThread = new HandlerThread(TAG);
        // This thread's looper runs until onDestroy quits it, and it carries every account update
        // posted through `handler`.
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {
                try {
                    //Post the account info, then recreate the database tables and save the preferences
                    List<NameValuePair> tempParams = new ArrayList<>();
                    tempParams.add(new BasicNameValuePair("tag", "gayde_update_users"));
                    tempParams.add(new BasicNameValuePair("UNIQUE_ID", profileId));
                    // NAME and DESCRIPTION are URL-encoded here, and the login path decodes them
                    // again, so spaces and non-ASCII text round-trip. Every other field is sent as
                    // it is.
                    tempParams.add(new BasicNameValuePair("NAME", URLEncoder.encode(profileName, "UTF-8")));
                    tempParams.add(new BasicNameValuePair("REGID", gcmid));
                    tempParams.add(new BasicNameValuePair("GENDER", profileGender));
                    tempParams.add(new BasicNameValuePair("RELATIONSHIP", profileRelationshipStatus));
                    tempParams.add(new BasicNameValuePair("ORIENTATION", profileOrientation));
                    tempParams.add(new BasicNameValuePair("AGE", profileAge));
                    tempParams.add(new BasicNameValuePair("EMAIL", profileEmail));
                    // Concatenating with "" turns the numeric coordinate into its decimal text.
                    tempParams.add(new BasicNameValuePair("LATITUDE", "" + latitude));
                    tempParams.add(new BasicNameValuePair("LONGITUDE", "" + longitude));
                    tempParams.add(new BasicNameValuePair("DESCRIPTION", URLEncoder.encode(profileDescription, "UTF-8")));
                    tempParams.add(new BasicNameValuePair("PASSWORD", profilePassword));
                    Communicate communicate = new Communicate(getApplicationContext(), false);
                    communicate.execute(tempParams);
                    // get() blocks this thread until Communicate finishes. getString throws when
                    // "success" is missing, which lands in the catch and shows the connection
                    // error, unlike the optString check on the login path.
                    if (communicate.get().getString("success").equals("1")) {
                        // The local database is rebuilt and the preferences are saved only after
                        // the server accepts the update. On any other reply they are left
                        // untouched.
                        SQLiteUtils.dropPlacesTable(db);
                        SQLiteUtils.createDatabaseTables(msgDB, db);
                        SQLiteUtils.logExistentTables(db);
                        Performance.getPerformanceIndex(WelcomeActivity.this);
                        getScreenSize();
                        savePreferences();
                        //Start the following Activity - The Nearby Tab
                        Intent i = new Intent(context, NearbyActivity.class);
                        // Clearing the task and finishing here means Back from NearbyActivity
                        // cannot return to the welcome screen.
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                        overridePendingTransition(0, 0);
                        finish();
                    } else {
                        showError(R.string.error_connection);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AnalyticsUtils.reportException(context, e);
                    showError(R.string.error_connection);
                } finally {
                    // Runs on every path, success included, so the loading dialog never outlives
                    // this message.
                    ringProgressDialog.dismiss();
                }
            }
        };

    }

    /** Closes the loading dialog and shows the message; callable from any thread. */
    void showError(final int message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ringProgressDialog.dismiss();
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Quitting the looper ends handlerThread. Any update still queued in `handler` is dropped
        // without being handled.
        handler.getLooper().quit();
        super.onDestroy();
    }

    /**
     * Opens or closes the login panel, with loginLL's expand or collapse animation
     */
    public void openLogin() {
        // loginOpen starts false, so the first tap expands the panel. The dimension values are
        // cast to int, which truncates any fraction of a pixel.
        if (loginOpen) {
            ViewUtils.collapseMaterialWelcome(loginLL, (int) getResources().getDimension(R.dimen.expand_height), (int) getResources().getDimension(R.dimen.button_height));
            loginOpen = false;
        } else {
            ViewUtils.expandMaterialWelcome(loginLL, (int) getResources().getDimension(R.dimen.expand_height), (int) getResources().getDimension(R.dimen.button_height));
            loginOpen = true;
        }
    }

    @Override
    public void onClick(View v) {
        try {
            // Every click first deletes the files under MyConstants.PATH. A failure there is
            // reported but does not stop the click's own action.
            deleteFiles(MyConstants.PATH);
        } catch (Exception e) {
            e.printStackTrace();
            AnalyticsUtils.reportException(context, e);
        }
        switch (v.getId()) {
            case R.id.login_forgot_pass: //Used to recover the Forgotten Password
                final Dialog dialogAccount = new Dialog(this);
                dialogAccount.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialogAccount.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                dialogAccount.setContentView(R.layout.fragment_account_recovery);
                TextView confirmButtonEmail = (TextView) dialogAccount.findViewById(R.id.account_recovery_confirm);
                final EditText accountRecoveryEmail = (EditText) dialogAccount.findViewById(R.id.account_recovery_email);
                confirmButtonEmail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //Checks if the email is valid
                        String value = accountRecoveryEmail.getText().toString();
                        // Only an email that passes isValidEmail is sent. The request is fired
                        // without waiting for a reply and the dialog closes at once, so the user
                        // gets no confirmation from the server.
                        if (isValidEmail(value)) {
                            //Send the password recovery request for this email
                            List<NameValuePair> tempParams = new ArrayList<>();
                            tempParams.add(new BasicNameValuePair("tag", "forpass"));
                            tempParams.add(new BasicNameValuePair("EMAIL", value));
                            Communicate communicate = new Communicate(getApplicationContext(), false);
                            communicate.execute(tempParams);
                            dialogAccount.dismiss();
                        } else {
                            Toast.makeText(WelcomeActivity.this, getResources().getString(R.string.profile_error_email), Toast.LENGTH_LONG).show();
                        }
                    }
                });
                dialogAccount.show();
                break;
            case R.id.login_button: //Used to login into the Account
                try {
                    //Show a loading dialog and log in on a background thread
                    ringProgressDialog = ProgressDialog.show(context, getString(R.string.news_wait), getString(R.string.welcome_login), true);
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                //Post the login request through Communicate, off the UI thread
                                String email = emailText.getText().toString();
                                String pass = passwordText.getText().toString();
                                List<NameValuePair> tempParams = new ArrayList<>();
                                tempParams.add(new BasicNameValuePair("tag", "gayde_get_users_email"));
                                tempParams.add(new BasicNameValuePair("EMAIL", email));
                                tempParams.add(new BasicNameValuePair("PASSWORD", pass));
                                Communicate communicate = new Communicate(getApplicationContext(), false);
                                communicate.execute(tempParams);
                                // optString gives "" for a missing key. A reply without "success"
                                // therefore falls through to the "error" check instead of
                                // throwing.
                                if (communicate.get().optString("success").equals("1")) {
                                    //If sucessful, store the returned user info in the profile variables and request the registration id
                                    profileFirstTime = false;
                                    // Every profile field is read from the first element of
                                    // "users". A missing or empty array throws JSONException, and
                                    // the catch then shows the connection error.
                                    profileId = communicate.get().getJSONArray("users").getJSONObject(0).getString("UNIQUE_ID");
                                    profileName = URLDecoder.decode(communicate.get().getJSONArray("users").getJSONObject(0).getString("NAME"), "UTF-8");
                                    profileEmail = communicate.get().getJSONArray("users").getJSONObject(0).getString("EMAIL");
                                    profileGender = communicate.get().getJSONArray("users").getJSONObject(0).getString("GENDER");
                                    profileRelationshipStatus = communicate.get().getJSONArray("users").getJSONObject(0).getString("RELATIONSHIP");
                                    profileOrientation = communicate.get().getJSONArray("users").getJSONObject(0).getString("ORIENTATION");
                                    profileAge = communicate.get().getJSONArray("users").getJSONObject(0).getString("AGE");
                                    profileDescription = URLDecoder.decode(communicate.get().getJSONArray("users").getJSONObject(0).getString("DESCRIPTION"), "UTF-8");
                                    // The stored password is the one the user typed, not one from
                                    // the server. It is later sent as PASSWORD in the account
                                    // update.
                                    profilePassword = pass;
                                    savePassword = saveChkPassword.isChecked();
                                    hasProfile = true;
                                    // The loading dialog stays open after this call. It is closed
                                    // by the finally in handler's handleMessage.
                                    getRegId(handler);
                                } else if (communicate.get().optString("error").equals("1")) //If there is an error, it may have been with the Password of the User
                                {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ringProgressDialog.dismiss();
                                            passwordText.setError(getResources().getString(R.string.password_error));
                                            passwordText.setText("");
                                        }
                                    });
                                } else
                                    showError(R.string.error_connection);
                            } catch (Exception e) {
                                e.printStackTrace();
                                AnalyticsUtils.reportException(context, e);
                                showError(R.string.error_connection);
                            }
                        }
                    });
                    thread.setPriority(Thread.MAX_PRIORITY);
                    thread.start();
                } catch (Exception e) {
                    e.printStackTrace();
                    AnalyticsUtils.reportException(context, e);
                }
                break;
            case R.id.welcome_login_button: //Used to pop the login panel
                openLogin();
                break;
            case R.id.welcome_create_account: //Opens the profile screen to create an account
                try {
                    Intent intent = new Intent(this, ProfileActivity.class);
                    intent.putExtra("TAG", "CREATE");
                    // Clearing the task and finishing removes this screen, so Back from
                    // ProfileActivity leaves the app instead of returning here.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                    AnalyticsUtils.reportException(context, e);
                }
                break;
        }
    }
}
