/*
 * Sends form fields as a URL-encoded HTTPS POST and parses the reply body into a JSONObject,
 * logging and swallowing network and parse failures.
 */
package dravarex.gayde.utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts form fields to the API over HTTPS and reads the JSON answer.
 */
public class JSONParser {

    /**
     * In milliseconds, used for both connecting and reading: 15 seconds each.
     */
    private static final int TIMEOUT = 15000;

    /**
     * POSTs params URL-encoded (UTF-8) to url and returns the answer as a JSONObject. Never null:
     * a failed request or an answer that is not JSON gives an empty object.
     */
    public JSONObject getJSONFromUrlHttps(String url, List<NameValuePair> params) {
        // Returned as it is when any step below throws.
        JSONObject json = new JSONObject();
        HttpsURLConnection connection = null;
        try {
            StringBuilder body = new StringBuilder();
            for (NameValuePair pair : params) {
                // The '&' goes only between pairs, so fields a=1 and b="x y" become a=1&b=x+y.
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(URLEncoder.encode(pair.getName(), "UTF-8"));
                body.append('=');
                // A null value is sent as an empty field, "name=".
                body.append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
            }
            byte[] bytes = body.toString().getBytes("UTF-8");

            connection = (HttpsURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // The body length is known up front, so it goes out with a Content-Length header
            // instead of being buffered first.
            connection.setFixedLengthStreamingMode(bytes.length);
            OutputStream out = connection.getOutputStream();
            out.write(bytes);
            out.close();

            // For an HTTP error status this throws IOException, so the caller gets an empty
            // object.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                answer.write(buffer, 0, read);
            }
            in.close();
            // An empty reply, or one that is not a JSON object, throws JSONException here.
            json = new JSONObject(answer.toString("UTF-8"));
        } catch (IOException e) {
            Log.e("JSONParser", "request to " + url + " failed", e);
        } catch (JSONException e) {
            Log.e("JSONParser", "answer of " + url + " is not JSON", e);
        } finally {
            // connection stays null if the URL could not be opened.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return json;
    }
}
