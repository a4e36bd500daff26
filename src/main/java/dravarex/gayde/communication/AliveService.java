/*
 * A started background service that keeps reporting the stored profile as alive. onCreate reads
 * the profile id from the "myPrefs" preferences and then starts a fixed-rate timer. On each tick
 * the timer sends a "gayde_set_alive" request through Communicate in login mode.
 */
package dravarex.gayde.communication;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.annotation.Nullable;

import dravarex.gayde.utils.MyConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AliveService extends Service {

    /**
     * Read once in onCreate and empty when never stored; every timer run sends this value from
     * creation time.
     */
    String profileId;
    String profileName;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service only runs when started.
        return null;
    }

    @Override
    public void onCreate() {
        SharedPreferences settings = getApplicationContext().getSharedPreferences("myPrefs", MODE_PRIVATE);
        profileName = settings.getString("profileName", "");
        // Must be loaded before setAlive, because the first timer run fires at once with delay 0.
        profileId = settings.getString("profileId", "");
        //every 3600000ms (1h)
        setAlive(MyConstants.REFRESH_TIME_ALIVE);
    }

    /**
     * Each call makes a new Timer, so two calls schedule two independent loops; with 3600000 ms
     * the task runs at 0, 1 h, 2 h and so on.
     */
    public void setAlive(int ms) {
        Timer t = new Timer();
        t.scheduleAtFixedRate(new TimerTask() {
                                  @Override
                                  public void run() {
                                      try {
                                          // Building Parameters
                                          List<NameValuePair> params = new ArrayList<NameValuePair>();
                                          params.add(new BasicNameValuePair("tag", "gayde_set_alive"));
                                          params.add(new BasicNameValuePair("ID", profileId));
                                          // Login mode appends the stored email and password to
                                          // params before posting.
                                          Communicate communicate = new Communicate(getApplicationContext(), true);
                                          communicate.execute(params);
                                      } catch(Exception e) {

                                      }
                                  }
                              },
//Set how long before to start calling the TimerTask (in milliseconds)
                0,
//Set the amount of time between each execution (in milliseconds)
                ms);
    }
}
