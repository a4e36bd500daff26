/*
 * Tests sign-in, sign-out and password recovery by clicking the real Welcome and Settings views
 * under Robolectric, with accounts created through the Flow helper. Background work is awaited
 * with Flow.until. The tests check the profile id, name and messaging id stored in
 * SharedPreferences, and which screen SplashScreenActivity opens next. Lost connections are
 * simulated two ways: with Flow.offline, and with dropsAfterOneRequest, which wraps the default
 * HTTPS socket factory and goes offline once it has handed out its first socket.
 */
package dravarex.gayde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import dravarex.gayde.activities.HomescreenActivity;
import dravarex.gayde.activities.NearbyActivity;
import dravarex.gayde.activities.SettingsActivity;
import dravarex.gayde.activities.SplashScreenActivity;
import dravarex.gayde.activities.WelcomeActivity;
import dravarex.gayde.utils.MyConstants;

/** Welcome: log in (wrong password, no connection), forgotten password; Settings: log out. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Runs before every test, so each test starts from the state Flow.phone() prepares rather than
     * from what an earlier test left behind.
     */
    @Before
    public void phone() throws Exception {
        Flow.phone();
    }

    /**
     * Reads the class name of the activity started most recently through Flow.nextScreen(); used
     * to check where SplashScreenActivity routes the user.
     */
    private String nextScreen() throws Exception {
        return Flow.nextScreen().getComponent().getClassName();
    }

    @Test
    public void logInRegistersGoesToNearbyAndIsRemembered() throws Exception {
        String email = Flow.email();
        String id = Flow.account("Login", email, 38.72, -9.14);
        // The stored phone position differs from the account's seeded coordinates (38.72, -9.14).
        // The nearby query further down can therefore only find the user at 40.5/-8.5 if signing
        // in sent the phone's position to the server.
        Flow.prefs().edit().putFloat("latitude", 40.5f).putFloat("longitude", -8.5f).commit();
        // With the right password, signing in must land on NearbyActivity.
        assertEquals(NearbyActivity.class.getName(), Flow.signIn(email, "secret").getComponent().getClassName());
        // the account update's thread closes the dialog right after it starts the next screen
        assertTrue(Flow.until(() -> !ShadowDialog.getLatestDialog().isShowing(), 3000));
        assertEquals(id, Flow.prefs().getString("profileId", ""));
        assertEquals("Login", Flow.prefs().getString("profileName", ""));
        // The test calls register with the project number itself to get the expected value,
        // because the stored messaging id must equal what registration returns.
        assertEquals(GoogleCloudMessaging.getInstance(Flow.app()).register(MyConstants.PROJECT_NUMBER), Flow.prefs().getString("gcmid", ""));
        // the stand-in now has the user at the phone's position
        String other = Flow.email();
        Flow.account("Near", other, 40.5, -8.5);
        // A second account at 40.5/-8.5 searches with radius 1. The first user returned must be
        // the account that signed in, which shows its position update reached the server.
        JSONObject near = Flow.post("tag", "gayde_get_users_nearby", "EMAIL", other, "PASSWORD", "secret",
                "LATITUDE", "40.5", "LONGITUDE", "-8.5", "RADIUS", "1").getJSONArray("users").getJSONObject(0);
        assertEquals(id, near.getString("UNIQUE_ID"));
        // A fresh start after signing in must skip Welcome and go to HomescreenActivity, which
        // shows the login was remembered.
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        assertEquals(HomescreenActivity.class.getName(), nextScreen());
    }

    @Test
    public void wrongPasswordOrNoConnectionStaysOnWelcome() throws Exception {
        String email = Flow.email();
        Flow.account("Wrong", email, 38.72, -9.14);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        View panel = welcome.findViewById(R.id.welcome_login_ll);
        // Layout height of the login panel when fully open; the waits compare the panel's current
        // height against this value.
        int open = welcome.getResources().getDimensionPixelSize(R.dimen.expand_height);
        // This first click opens the login panel; the same button clicked at the end of the test
        // closes it again.
        welcome.findViewById(R.id.welcome_login_button).performClick();
        assertTrue(Flow.until(() -> panel.getLayoutParams().height == open, 3000));
        EditText password = (EditText) welcome.findViewById(R.id.login_password);
        ((EditText) welcome.findViewById(R.id.login_email)).setText(email);
        password.setText("nope");
        welcome.findViewById(R.id.login_button).performClick();
        // The server's rejection arrives asynchronously, so the test polls for up to ten seconds
        // until the field shows an error.
        assertTrue(Flow.until(() -> password.getError() != null, 10000));
        assertEquals(welcome.getString(R.string.password_error), password.getError().toString());
        // A rejected password also clears the field and leaves no progress dialog showing.
        assertEquals("", password.getText().toString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        password.setText("secret");
        // The finally block turns the connection back on even when the assertion inside fails, so
        // later steps and tests are not left offline.
        Flow.offline(true);
        try {
            welcome.findViewById(R.id.login_button).performClick();
            assertTrue(Flow.until(() -> welcome.getString(R.string.error_connection).equals(ShadowToast.getTextOfLatestToast()), 10000));
        } finally {
            Flow.offline(false);
        }
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // No activity has been started, so the user is still on Welcome.
        assertNull(shadowOf(Flow.app()).getNextStartedActivity());

        // the connection drops after the log in's request, so the account update after it fails
        int toasts = ShadowToast.shownToastCount();
        HttpsURLConnection.setDefaultSSLSocketFactory(dropsAfterOneRequest(HttpsURLConnection.getDefaultSSLSocketFactory()));
        try {
            welcome.findViewById(R.id.login_button).performClick();
            // The wait is for the toast raised by the account update that follows sign-in, not by
            // the sign-in request itself.
            assertTrue(Flow.until(() -> ShadowToast.shownToastCount() > toasts, 10000));
        } finally {
            Flow.offline(false);
        }
        // Even after a successful sign-in request, a failed follow-up must show the connection
        // error, close the dialog and start no screen.
        assertEquals(welcome.getString(R.string.error_connection), ShadowToast.getTextOfLatestToast());
        assertTrue(Flow.until(() -> !ShadowDialog.getLatestDialog().isShowing(), 3000));
        assertNull(shadowOf(Flow.app()).getNextStartedActivity());
        welcome.findViewById(R.id.welcome_login_button).performClick();
        // A second click on the same button closes the panel, so its height falls below the open
        // height.
        assertTrue(Flow.until(() -> panel.getLayoutParams().height < open, 3000));
    }

    /** The phone's connection, which drops as soon as its first request is under way: the next requests fail. */
    static SSLSocketFactory dropsAfterOneRequest(SSLSocketFactory real) {
        // Every createSocket overload delegates to the real factory and passes the new socket
        // through drop, so whichever overload HttpsURLConnection calls cuts the connection. The
        // cipher-suite queries only delegate.
        return new SSLSocketFactory() {
            // Switches Flow offline only after the real socket exists, so the request that asked
            // for it still goes through. Any exception from Flow.offline is wrapped in an
            // IOException, the only checked exception createSocket declares.
            Socket drop(Socket s) throws IOException {
                try {
                    Flow.offline(true);
                } catch (Exception e) {
                    throw new IOException(e);
                }
                return s;
            }
            public String[] getDefaultCipherSuites() { return real.getDefaultCipherSuites(); }
            public String[] getSupportedCipherSuites() { return real.getSupportedCipherSuites(); }
            public Socket createSocket(Socket s, String h, int p, boolean a) throws IOException { return drop(real.createSocket(s, h, p, a)); }
            public Socket createSocket(String h, int p) throws IOException { return drop(real.createSocket(h, p)); }
            public Socket createSocket(String h, int p, InetAddress l, int lp) throws IOException { return drop(real.createSocket(h, p, l, lp)); }
            public Socket createSocket(InetAddress h, int p) throws IOException { return drop(real.createSocket(h, p)); }
            public Socket createSocket(InetAddress h, int p, InetAddress l, int lp) throws IOException { return drop(real.createSocket(h, p, l, lp)); }
        };
    }

    @Test
    public void forgottenPasswordNeedsAValidEmail() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.login_forgot_pass).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText email = dialog.findViewById(R.id.account_recovery_email);
        // An address without an at sign is rejected locally with a toast, and the recovery dialog
        // stays open.
        email.setText("alex.example.com");
        dialog.findViewById(R.id.account_recovery_confirm).performClick();
        assertEquals(welcome.getString(R.string.profile_error_email), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        email.setText("alex@example.com");
        dialog.findViewById(R.id.account_recovery_confirm).performClick();
        // Idling the main looper runs the work queued by the confirm click before the dialog's
        // state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void logOutSendsTheNextStartToWelcome() throws Exception {
        String email = Flow.email();
        Flow.account("Logout", email, 38.72, -9.14);
        Flow.signIn(email, "secret");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.settings_logout).performClick();
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        assertEquals(WelcomeActivity.class.getName(), nextScreen());
    }
}
