/*
 * An AsyncTask that posts a name/value parameter list to a fixed HTTPS endpoint through JSONParser
 * and yields the parsed JSON reply. Callers build the list and choose whether stored credentials
 * are appended. They then either ignore the result or block on get(). In login mode the request is
 * sent only when GaydeActivity.isNetworkAvail reports a connection.
 */
package dravarex.gayde.communication;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import dravarex.gayde.activities.GaydeActivity;
import dravarex.gayde.utils.JSONParser;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Communicate extends AsyncTask<List<NameValuePair>, String, JSONObject> {

    /**
     * The initializer is always replaced by the constructor argument.
     */
    boolean login = true;
    Context context;

    public Communicate(Context context, boolean login) {
        this.login = login;
        this.context = context;
    }

    @Override
    protected JSONObject doInBackground(List<NameValuePair>... params) {
        // Starts empty, so a login-mode call with no network returns {} rather than null.
        JSONObject json = new JSONObject();
        if(login) {
            try {
                Context ctx = context.getApplicationContext();
                SharedPreferences settings = ctx.getSharedPreferences("myPrefs", ctx.MODE_PRIVATE);
                String profileEmail = settings.getString("profileEmail", "");
                String profilePassword = settings.getString("profilePassword", "");
                params[0].add(new BasicNameValuePair("EMAIL", profileEmail));
                params[0].add(new BasicNameValuePair("PASSWORD", profilePassword));
                // Without a connection no request is made and the empty object is returned.
                if(GaydeActivity.isNetworkAvail(context)) {
                    JSONParser jParser = new JSONParser();
                    json = jParser.getJSONFromUrlHttps("https://www.api-host.example/api_v3/index_2.php", params[0]);
                    //login successfully
                    if (json != null && json.getString("success").equals("1")) {
                    }
                    Log.d("JSON", json.toString());
                }
            } catch (JSONException e) {
                // A missing "success" key lands here, yet the reply already assigned to json is
                // still returned.
                e.printStackTrace();
            }
        } else {
            // Non-login mode sends the list unchanged, without credentials or a network check.
            JSONParser jParser = new JSONParser();
            json = jParser.getJSONFromUrlHttps("https://www.api-host.example/api_v3/index_2.php", params[0]);
        }
        return json;
    }
}
