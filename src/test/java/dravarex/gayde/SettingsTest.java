/*
 * Checks that SettingsActivity stores each choice in the shared preferences and that other screens
 * use it after a fresh start. Every test signs in an account placed at the device's location, then
 * opens Settings from drawer entry 8 of the first screen after sign-in. Later screens are built
 * new with Robolectric, so what they show must come from stored state, not from the open Settings
 * instance. The last two tests cover wiping local data while keeping the account, and deleting the
 * account on the server and on the device.
 */
package dravarex.gayde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import dravarex.gayde.activities.HomescreenActivity;
import dravarex.gayde.activities.SettingsActivity;
import dravarex.gayde.activities.SplashScreenActivity;
import dravarex.gayde.activities.WelcomeActivity;

/** Settings: grid, switches, unit, language, store links, wipe data and delete account. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The four notification checkboxes, which the tests click and check as a group.
     */
    static final int[] NOTIFICATIONS = {R.id.settings_notifications_events_checkbox, R.id.settings_notifications_friends_checkbox,
            R.id.settings_notifications_chat_checkbox, R.id.settings_notifications_see_profile_checkbox};

    String email;
    Intent nearby;

    @Before
    public void signedIn() throws Exception {
        Flow.phone();
        // The device location and the account share the same coordinates, so distances on the home
        // screen are measured from this point.
        Flow.at(38.7120, -9.1310);
        email = Flow.email();
        Flow.account("Settings", email, 38.7120, -9.1310);
        // The intent returned by signIn is the first screen after signing in; it is kept so each
        // test can open it.
        nearby = Flow.signIn(email, "secret");
    }

    /** Settings from the drawer of the first screen after signing in. */
    SettingsActivity settings() throws Exception {
        // Drawer position 8 is Settings, and Flow.drawer returns the activity it opens.
        return Flow.drawer(Flow.open(nearby), 8);
    }

    static String text(SettingsActivity s, int id) {
        return ((TextView) s.findViewById(id)).getText().toString();
    }

    @Test
    public void gridAndNotificationSwitchesAreSavedAndSeenAfterRestart() throws Exception {
        SettingsActivity settings = settings();
        ((Spinner) settings.findViewById(R.id.settings_spinner_grid)).setSelection(2);
        // Each box starts checked, so one click on each turns all four kinds off.
        for (int box : NOTIFICATIONS) settings.findViewById(box).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Reading with a default of true means a missing key fails the check as well; every key
        // must exist and be false.
        for (String key : new String[]{"notificationEvent", "notificationFriend", "notificationMessage", "notificationProfileView"})
            assertFalse(Flow.prefs().getBoolean(key, true));
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Spinner position 2 holds the label "4", and the nearby grid at drawer entry 1 must then
        // use four columns.
        assertEquals("4", ((Spinner) again.findViewById(R.id.settings_spinner_grid)).getSelectedItem());
        for (int box : NOTIFICATIONS) assertFalse(((CheckBox) again.findViewById(box)).isChecked());
        RecyclerView people = (RecyclerView) Flow.drawer(again, 1).findViewById(R.id.activity_nearby_recyclerview);
        assertEquals(4, ((GridLayoutManager) people.getLayoutManager()).getSpanCount());
    }

    @Test
    public void unitAndLanguageAreSavedAndUsed() throws Exception {
        SettingsActivity settings = settings();
        settings.findViewById(R.id.settings_unit_system).performClick();
        // Item 0 of the unit dialog selects yards and item 4 of the language dialog selects
        // Portuguese; both descriptions update at once.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        settings.findViewById(R.id.settings_language).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        assertEquals(settings.getString(R.string.settings_chosen_unit_yards), text(settings, R.id.settings_unit_desc));
        assertEquals(settings.getString(R.string.portuguese), text(settings, R.id.settings_language_desc));
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(settings.getString(R.string.settings_chosen_unit_yards), text(again, R.id.settings_unit_desc));
        assertEquals(settings.getString(R.string.portuguese), text(again, R.id.settings_language_desc));
        // Drawer entry 0 is the home screen, which must load four nearby places and one news item
        // within 20 seconds.
        HomescreenActivity home = Flow.drawer(again, 0);
        assertTrue(Flow.until(() -> HomeTest.count(home, R.id.activity_home_nearby) == 4 && HomeTest.count(home, R.id.activity_home_news) == 1, 20000));
        // The distance carries the yard suffix and the news title is in Portuguese, so the home
        // screen reads both stored choices.
        assertEquals("Lisboa (61yd)", HomeTest.text(HomeTest.firstRow(home, R.id.ll_home_nearby, R.id.activity_home_nearby), R.id.mini_nearby_distance));
        assertEquals("Resumo do dia", HomeTest.text(HomeTest.firstRow(home, R.id.ll_home_news, R.id.activity_home_news), R.id.mini_news_title));
    }

    @Test
    public void rateAndPremiumOpenTheStoreListing() throws Exception {
        SettingsActivity settings = settings();
        for (int link : new int[]{R.id.settings_rate, R.id.settings_get_premium}) {
            settings.findViewById(link).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass of the loop sees
            // only the intent its own click started.
            Intent store = shadowOf(settings).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            // Both links must open the store page for the package dravarex.gayde.
            assertEquals("https://play.google.com/store/apps/details?id=dravarex.gayde", store.getDataString());
        }
    }

    @Test
    public void wipeEmptiesTheCachesAndKeepsTheAccount() throws Exception {
        HomescreenActivity home = HomeTest.home();
        // Waiting for the home screen's four nearby places makes sure the places table has rows
        // before the wipe.
        assertTrue(Flow.until(() -> HomeTest.count(home, R.id.activity_home_nearby) == 4, 10000));
        SettingsActivity settings = Flow.drawer(home, 8);
        String id = Flow.prefs().getString("profileId", "");
        settings.findViewById(R.id.settings_wipe).performClick();
        // Opens the app's own "database" file directly to count what the wipe left behind.
        SQLiteDatabase db = Flow.app().openOrCreateDatabase("database", Context.MODE_PRIVATE, null);
        assertEquals(0, db.rawQuery("SELECT * FROM places", null).getCount());
        // The default of -1 tells a missing key apart from one reset to 0; the wipe must write 0.
        assertEquals(0, Flow.prefs().getLong("placesTimestamp", -1));
        assertEquals(id, Flow.prefs().getString("profileId", ""));
        // The account is untouched on the server, so the lookup still returns success "1".
        assertEquals("1", Flow.post("tag", "gayde_get_users_email", "EMAIL", email, "PASSWORD", "secret").getString("success"));
    }

    @Test
    public void deleteAccountRemovesItOnTheStandInAndStartsTheAppAgain() throws Exception {
        SettingsActivity settings = settings();
        settings.findViewById(R.id.settings_delete).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the confirmed delete finish on the main thread before the next screen is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = Flow.nextScreen();
        // After the deletion the app restarts at the splash screen.
        assertEquals(SplashScreenActivity.class.getName(), start.getComponent().getClassName());
        // The server now answers the same lookup with error "1".
        assertEquals("1", Flow.post("tag", "gayde_get_users_email", "EMAIL", email, "PASSWORD", "secret").getString("error"));
        assertFalse(Flow.prefs().contains("profileId"));
        // The profile id and the whole database file are gone from the device.
        assertFalse(Flow.app().getDatabasePath("database").exists());
        Flow.open(start);
        // With no account left, the splash screen sends the user on to Welcome.
        assertEquals(WelcomeActivity.class.getName(), Flow.nextScreen().getComponent().getClassName());
    }
}
