package dravarex.gayde;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import dravarex.gayde.activities.ChatActivity;
import dravarex.gayde.activities.DetailProfileActivity;
import dravarex.gayde.activities.WelcomeActivity;
import dravarex.gayde.utils.JSONParser;

/** Helpers for the job tests: the API stand-in, waiting on the app's threads, and the next screen. */
public final class Flow {

    static final String API = "https://www.api-host.example/api_v3/index_2.php";

    /** Waits until the API stand-in (started by Maven) listens, and turns the phone's automatic time on. */
    static void phone() throws Exception {
        // About 600 tries 100 ms apart (roughly a minute); then the last connection error is
        // thrown.
        for (int i = 0; ; i++) {
            // Connecting and closing at once only probes whether the port listens.
            try (Socket s = new Socket("127.0.0.1", 443)) {
                break;
            } catch (Exception e) {
                if (i > 600) throw e;
                Thread.sleep(100);
            }
        }
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.AUTO_TIME, 1);
    }

    /** Runs the main looper and lets the app's worker threads go on until the condition holds (or ms pass). */
    static boolean until(BooleanSupplier condition, long ms) throws InterruptedException {
        // Advances the main looper 50 ms per step, then sleeps 30 ms of real time so worker
        // threads progress.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return true;
            Thread.sleep(30);
        }
        // One last check after the deadline. A timeout returns false rather than throwing, so
        // callers assert on the result.
        return condition.getAsBoolean();
    }

    /** Waits for the next screen the app starts and returns its intent. */
    static Intent nextScreen() throws InterruptedException {
        final Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each call takes one started
        // screen. Returns null after 10 s.
        until(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 10000);
        return next[0];
    }

    /** Starts the screen an intent names, as the phone does. */
    static <T extends Activity> T open(Intent intent) throws Exception {
        // Unchecked: if T does not match the intent's class, the caller gets a ClassCastException.
        Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup() runs create, start and resume, as a started screen goes through.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Posts a request to the API stand-in through the app's own parser. */
    static JSONObject post(String... fields) {
        List<NameValuePair> params = new ArrayList<>();
        // Fields alternate name and value; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fields.length; i += 2) params.add(new BasicNameValuePair(fields[i], fields[i + 1]));
        return new JSONParser().getJSONFromUrlHttps(API, params);
    }

    /** A field of a person as the API stand-in has it, asked with an account's email (password "secret"). */
    static String user(String id, String email, String field) {
        try {
            // Asks for one id and reads only the first user returned.
            return post("tag", "gayde_get_users_array", "IDS", id, "EMAIL", email, "PASSWORD", "secret")
                    .getJSONArray("users").getJSONObject(0).getString(field);
        } catch (JSONException e) {
            // Unchecked, so callers need not declare JSONException.
            throw new IllegalStateException(e);
        }
    }

    /** A new account on the stand-in; returns its UNIQUE_ID. The password is "secret". */
    static String account(String name, String email, double latitude, double longitude) throws Exception {
        // Coordinates are sent as text, for example 38.72 becomes "38.72".
        return post("tag", "gayde_set_users", "NAME", name, "REGID", "", "GENDER", "0", "RELATIONSHIP", "0",
                "ORIENTATION", "0", "AGE", "30", "EMAIL", email, "LATITUDE", "" + latitude, "LONGITUDE", "" + longitude,
                "DESCRIPTION", "", "PASSWORD", "secret").getJSONArray("users").getJSONObject(0).getString("UNIQUE_ID");
    }

    /** Signs in through the Welcome screen as a user does (remember password on) and returns the next screen's intent. */
    static Intent signIn(String email, String password) throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ((EditText) welcome.findViewById(R.id.login_email)).setText(email);
        ((EditText) welcome.findViewById(R.id.login_password)).setText(password);
        ((CheckBox) welcome.findViewById(R.id.login_check_box)).setChecked(true);
        welcome.findViewById(R.id.login_button).performClick();
        return nextScreen();
    }

    static String email() {
        return UUID.randomUUID().toString().substring(0, 8) + "@test.example";
    }

    /** The app's preferences file, as GaydeActivity and the services read it. */
    static SharedPreferences prefs() {
        // The file name and mode must match the app's, or the tests read other preferences.
        return app().getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
    }

    /** Whether another screen's connection to the app's database can take a transaction now (no transaction left open). */
    static boolean databaseFree() {
        try {
            // A new connection to the app's "database"; any SQLiteException while starting a
            // transaction counts as busy.
            SQLiteDatabase db = app().openOrCreateDatabase("database", Context.MODE_PRIVATE, null);
            db.beginTransaction();
            db.endTransaction();
            db.close();
            return true;
        } catch (SQLiteException e) {
            return false;
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Cuts the app off from the API stand-in (every HTTPS handshake fails, as without a network), or joins it again. */
    static void offline(boolean off) throws Exception {
        javax.net.ssl.SSLContext ssl = javax.net.ssl.SSLContext.getInstance("TLS");
        // An empty TrustManager array trusts no server, so every handshake fails; null brings back
        // the default trust managers.
        ssl.init(null, off ? new javax.net.ssl.TrustManager[0] : null, null);
        // This is the default for every HttpsURLConnection opened afterwards in this JVM.
        javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
    }

    /** Binds each row of a list into a new view, as scrolling to it would; returns the first whose textId reads text. */
    static View row(View list, int textId, String text) {
        RecyclerView.Adapter adapter = ((RecyclerView) list).getAdapter();
        // Returns null while the adapter is missing or the list is hidden, so a caller's until
        // keeps polling.
        for (int i = 0; adapter != null && list.getVisibility() == View.VISIBLE && i < adapter.getItemCount(); i++) {
            // A new holder per row, with that row's view type, leaves the list's own children
            // untouched.
            RecyclerView.ViewHolder holder = adapter.createViewHolder((RecyclerView) list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            if (text.equals(((TextView) holder.itemView.findViewById(textId)).getText().toString())) return holder.itemView;
        }
        return null;
    }

    /** Puts the phone at a position: the last location its GPS knows. */
    static void at(double latitude, double longitude) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        // Timed now, so the location counts as recent.
        l.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
    }

    /** Opens the drawer with the toolbar's menu view, taps entry position (0 Home ... 9 Help) and starts that screen. */
    static <T extends Activity> T drawer(Activity from, int position) throws Exception {
        from.findViewById(R.id.toolbar_menu).performClick();
        ((ListView) from.findViewById(R.id.drawer_list)).performItemClick(null, position, position);
        return open(nextScreen());
    }

    /** A new account (password "secret") signed in on the phone through the Welcome screen; returns its UNIQUE_ID. */
    static String me(String name) throws Exception {
        String email = email();
        String id = account(name, email, 38.72, -9.14);
        // The intent of the next screen is dropped; that screen is not opened.
        signIn(email, "secret");
        return id;
    }

    /** Opens the chat with a person from their profile's chat button, as a user does. */
    static ActivityController<ChatActivity> chat(String person) throws Exception {
        DetailProfileActivity profile = open(new Intent(app(), DetailProfileActivity.class).putExtra("detailId", person));
        TextView name = (TextView) profile.findViewById(R.id.detail_profile_name);
        // Waits for the profile to load before tapping chat.
        until(() -> name.getText().length() > 0, 5000);
        profile.findViewById(R.id.detail_profile_chat).performClick();
        return Robolectric.buildActivity(ChatActivity.class, nextScreen()).setup();
    }
}
