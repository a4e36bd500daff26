package dravarex.gayde;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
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
        for (int i = 0; ; i++) {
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
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return true;
            Thread.sleep(30);
        }
        return condition.getAsBoolean();
    }

    /** Waits for the next screen the app starts and returns its intent. */
    static Intent nextScreen() throws InterruptedException {
        final Intent[] next = new Intent[1];
        until(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 10000);
        return next[0];
    }

    /** Starts the screen an intent names, as the phone does. */
    static <T extends Activity> T open(Intent intent) throws Exception {
        Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Posts a request to the API stand-in through the app's own parser. */
    static JSONObject post(String... fields) {
        List<NameValuePair> params = new ArrayList<>();
        for (int i = 0; i < fields.length; i += 2) params.add(new BasicNameValuePair(fields[i], fields[i + 1]));
        return new JSONParser().getJSONFromUrlHttps(API, params);
    }

    /** A new account on the stand-in; returns its UNIQUE_ID. The password is "secret". */
    static String account(String name, String email, double latitude, double longitude) throws Exception {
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

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A new account (password "secret") signed in on the phone through the Welcome screen; returns its UNIQUE_ID. */
    static String me(String name) throws Exception {
        String email = email();
        String id = account(name, email, 38.72, -9.14);
        signIn(email, "secret");
        return id;
    }

    /** Opens the chat with a person from their profile's chat button, as a user does. */
    static ActivityController<ChatActivity> chat(String person) throws Exception {
        DetailProfileActivity profile = open(new Intent(app(), DetailProfileActivity.class).putExtra("detailId", person));
        TextView name = (TextView) profile.findViewById(R.id.detail_profile_name);
        until(() -> name.getText().length() > 0, 5000);
        profile.findViewById(R.id.detail_profile_chat).performClick();
        return Robolectric.buildActivity(ChatActivity.class, nextScreen()).setup();
    }
}
