/*
 * Drives ProfileActivity in Robolectric to create and edit an account. Each result is checked in
 * three places: the next screen, the server record fetched back through Flow.post, and the shared
 * preferences. The creation tests reach the form from WelcomeActivity's create-account button. The
 * edit test signs in first and opens the form from the profile row of SettingsActivity. Names come
 * back from the server URL-encoded, so they are decoded before they are compared.
 */
package dravarex.gayde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLDecoder;

import dravarex.gayde.activities.NearbyActivity;
import dravarex.gayde.activities.ProfileActivity;
import dravarex.gayde.activities.SettingsActivity;
import dravarex.gayde.activities.WelcomeActivity;

/** ProfileActivity: create an account from Welcome (taken or invalid email refused), edit it from Settings. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Before
    public void phone() throws Exception {
        Flow.phone();
    }

    private ProfileActivity createForm() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.welcome_create_account).performClick();
        // The create-account click only starts an intent; Flow.nextScreen() takes that intent and
        // Flow.open turns it into a live ProfileActivity to fill in.
        return Flow.open(Flow.nextScreen());
    }

    private static EditText field(Activity form, int id, String text) {
        EditText field = form.findViewById(id);
        // A null text leaves the field as it is, so the same helper can read a prefilled value, as
        // the edit test does.
        if (text != null) field.setText(text);
        return field;
    }

    private JSONObject user(String email, String password) throws Exception {
        // Looks the account up by email and password and returns the first entry of its "users"
        // array; getJSONArray throws a JSONException if the answer has no such array.
        return Flow.post("tag", "gayde_get_users_email", "EMAIL", email, "PASSWORD", password).getJSONArray("users").getJSONObject(0);
    }

    @Test
    public void createAccountSignsIn() throws Exception {
        ProfileActivity form = createForm();
        String email = Flow.email();
        field(form, R.id.profile_name, "New Person");
        field(form, R.id.profile_email, email);
        field(form, R.id.profile_password, "newpass");
        field(form, R.id.profile_age, "31");
        ((Spinner) form.findViewById(R.id.profile_gender)).setSelection(1);
        form.findViewById(R.id.profile_save).performClick();
        // A successful save goes straight on to NearbyActivity.
        assertEquals(NearbyActivity.class.getName(), Flow.nextScreen().getComponent().getClassName());
        JSONObject user = user(email, "newpass");
        assertEquals("New Person", URLDecoder.decode(user.getString("NAME"), "UTF-8"));
        // Spinner position 1 is stored on the server as the string "1", so gender is saved as the
        // selected index.
        assertEquals("1", user.getString("GENDER"));
        assertEquals("31", user.getString("AGE"));
        // The device's profileId must equal the UNIQUE_ID the server assigned, and a non-empty
        // gcmid shows that a push registration id was stored at sign-up.
        assertEquals(user.getString("UNIQUE_ID"), Flow.prefs().getString("profileId", ""));
        assertEquals(email, Flow.prefs().getString("profileEmail", ""));
        assertTrue(Flow.prefs().getBoolean("hasProfile", false));
        assertFalse(Flow.prefs().getString("gcmid", "").isEmpty());
    }

    @Test
    public void takenOrInvalidEmailIsRefused() throws Exception {
        ProfileActivity form = createForm();
        field(form, R.id.profile_name, "Copy");
        field(form, R.id.profile_email, "alex@example.com");
        field(form, R.id.profile_password, "other");
        form.findViewById(R.id.profile_save).performClick();
        // This email already belongs to an account on the server, so the refusal needs a round
        // trip; Flow.until polls for up to 10 seconds for the toast, and afterwards the progress
        // dialog must be closed.
        assertTrue(Flow.until(() -> form.getString(R.string.profile_error_exists).equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        field(form, R.id.profile_email, "copy.example.com");
        form.findViewById(R.id.profile_save).performClick();
        // An email without an at sign is refused at once, so the toast is checked without waiting.
        assertEquals(form.getString(R.string.profile_error_email), ShadowToast.getTextOfLatestToast());
        // Neither refusal may leave a started screen or a saved profile behind.
        assertNull(shadowOf(Flow.app()).getNextStartedActivity());
        assertFalse(Flow.prefs().getBoolean("hasProfile", false));
        assertEquals("", Flow.prefs().getString("profileEmail", ""));
        // The existing account's name must be unchanged after the attempted duplicate.
        assertEquals("Alex Moreau", URLDecoder.decode(user("alex@example.com", "alexpass").getString("NAME"), "UTF-8"));
    }

    @Test
    public void editedProfileIsSentSavedAndShown() throws Exception {
        String email = Flow.email();
        // Creates the account on the server with the name "Before", then signs in so Settings has
        // a profile to edit.
        Flow.account("Before", email, 38.72, -9.14);
        Flow.signIn(email, "secret");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.settings_profile).performClick();
        ProfileActivity form = Flow.open(Flow.nextScreen());
        // The form opened from Settings is prefilled from the signed-in profile; passing null
        // reads the fields without changing them.
        assertEquals("Before", field(form, R.id.profile_name, null).getText().toString());
        assertEquals(email, field(form, R.id.profile_email, null).getText().toString());
        field(form, R.id.profile_name, "After Edit");
        field(form, R.id.profile_description, "Likes tests");
        form.findViewById(R.id.profile_save).performClick();
        // Saving an edit closes the form instead of opening another screen, so finishing is the
        // signal that the save completed.
        assertTrue(Flow.until(form::isFinishing, 10000));
        assertEquals("After Edit", Flow.prefs().getString("profileName", ""));
        JSONObject user = user(email, "secret");
        assertEquals("After Edit", URLDecoder.decode(user.getString("NAME"), "UTF-8"));
        assertEquals("Likes tests", URLDecoder.decode(user.getString("DESCRIPTION"), "UTF-8"));
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // A freshly built SettingsActivity shows the new name in its drawer header, so the screen
        // reads the saved preference.
        assertEquals("After Edit", ((TextView) again.findViewById(R.id.drawer_name)).getText().toString());
    }
}
