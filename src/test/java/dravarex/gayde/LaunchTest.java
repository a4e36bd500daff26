/*
 * Starts the splash screen under different stored preferences and device states and checks where
 * it goes next. A first run must lead to Welcome once, mark the first run done, create the four
 * local tables and start the alive service. A stored profile with a saved password goes Home, and
 * one without a saved password goes to Welcome. Automatic time switched off brings a date dialog,
 * no network brings a connection dialog with no further screen, and the alive service must change
 * the user's stored timestamp.
 */
package dravarex.gayde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import dravarex.gayde.activities.HomescreenActivity;
import dravarex.gayde.activities.SplashScreenActivity;
import dravarex.gayde.activities.WelcomeActivity;
import dravarex.gayde.communication.AliveService;

/** Launch: first run, routing to Welcome or Home, the date and no-connection dialogs, the alive ping. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void phone() throws Exception {
        Flow.phone();
    }

    @Test
    public void firstRunCreatesTablesAndGoesToWelcomeOnce() throws Exception {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Intent next = Flow.nextScreen();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        // The splash finishes itself after starting Welcome.
        assertTrue(splash.isFinishing());
        // The first-run flag is cleared in the background, so it is polled; a missing value reads
        // as true.
        assertTrue(Flow.until(() -> !Flow.prefs().getBoolean("profileFirstTime", true), 5000));
        SQLiteDatabase db = Flow.app().openOrCreateDatabase("database", Context.MODE_PRIVATE, null);
        // sqlite_master lists each table once, so a count of four means every named table exists.
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name IN ('places','events','users','favorites')", null);
        assertEquals(4, c.getCount());
        c.close();
        assertEquals(AliveService.class.getName(), shadowOf(Flow.app()).getNextStartedService().getComponent().getClassName());
        // one redirect only
        Flow.until(() -> false, 2500);
        // After the 2.5 second wait, no second screen has been queued.
        assertNull(shadowOf(Flow.app()).getNextStartedActivity());
    }

    @Test
    public void savedProfileAndPasswordGoHome() throws Exception {
        // The three flags together decide the route; only savePassword differs from the next test.
        Flow.prefs().edit().putBoolean("profileFirstTime", false).putBoolean("hasProfile", true).putBoolean("savePassword", true).commit();
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        assertEquals(HomescreenActivity.class.getName(), Flow.nextScreen().getComponent().getClassName());
    }

    @Test
    public void profileWithoutSavedPasswordGoesToWelcome() throws Exception {
        Flow.prefs().edit().putBoolean("profileFirstTime", false).putBoolean("hasProfile", true).putBoolean("savePassword", false).commit();
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        assertEquals(WelcomeActivity.class.getName(), Flow.nextScreen().getComponent().getClassName());
    }

    @Test
    public void automaticTimeOffAsksForDateSettings() throws Exception {
        // AUTO_TIME set to 0 means the device's automatic date is off.
        Settings.Global.putInt(Flow.app().getContentResolver(), Settings.Global.AUTO_TIME, 0);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(splash.getString(R.string.error_date_message), shadowOf(dialog).getMessage().toString());
        // The positive button opens the system date settings for a result and keeps the splash
        // open; the negative button closes it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted before the result is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_DATE_SETTINGS, shadowOf(splash).getNextStartedActivityForResult().intent.getAction());
        assertFalse(splash.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
    }

    @Test
    public void noNetworkShowsNoConnectionDialogAndStays() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) Flow.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means there is no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(splash.getString(R.string.error_connection), shadowOf(dialog).getMessage().toString());
        // Nothing starts even after waiting, so the splash stays on the dialog.
        Flow.until(() -> false, 2500);
        assertNull(shadowOf(Flow.app()).getNextStartedActivity());
    }

    @Test
    public void aliveServicePostsTheUsersId() throws Exception {
        String email = Flow.email();
        String id = Flow.account("Alive", email, 38.72, -9.14);
        // The user's TIMESTAMP is read before the service runs so it can be compared afterwards.
        String before = Flow.user(id, email, "TIMESTAMP");
        Flow.prefs().edit().putString("profileId", id).putString("profileEmail", email).putString("profilePassword", "secret").commit();
        // The 1100 ms sleep puts the service's update more than a second after the value read
        // above, so the two can differ even if stored to whole seconds.
        Thread.sleep(1100);
        // Only onCreate runs here; the profile id, email and password are already in preferences
        // when it starts.
        Robolectric.buildService(AliveService.class).create();
        assertTrue(Flow.until(() -> !before.equals(Flow.user(id, email, "TIMESTAMP")), 5000));
    }
}
