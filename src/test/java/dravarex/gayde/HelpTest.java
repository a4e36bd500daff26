/*
 * Signs a fresh account in, opens Help from the home drawer, and checks the version line and that
 * both photos have a drawable. It then opens the privacy dialog. Each of the dialog's two dropdown
 * arrows is clicked twice, and its body must grow to the expand_height dimension and then shrink
 * back to zero, each within the time limit. Finally the continue button must close the dialog.
 */
package dravarex.gayde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import dravarex.gayde.activities.HelpActivity;

/** Help: version, the authors' photos, and the privacy and terms dialog. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    @Test
    public void helpShowsVersionPhotosAndThePrivacyDialog() throws Exception {
        Flow.phone();
        HomeTest.signedIn(38.7120, -9.1310);
        // Drawer entry 9 is Help, following the drawer order listed in HomeTest.
        HelpActivity help = Flow.drawer(HomeTest.home(), 9);
        assertEquals("Version: 1.0", ((TextView) help.findViewById(R.id.activity_help_version)).getText().toString());
        assertNotNull(((ImageView) help.findViewById(R.id.image_arthur)).getDrawable());
        assertNotNull(((ImageView) help.findViewById(R.id.image_rui)).getDrawable());

        help.findViewById(R.id.about_privacy).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The open height is read from the expand_height dimension and cast to int so it can equal
        // the whole pixels getHeight returns.
        int open = (int) help.getResources().getDimension(R.dimen.expand_height);
        for (int[] section : new int[][]{{R.id.privacy_dropdown, R.id.activity_privacy_ll}, {R.id.tos_dropdown, R.id.activity_tos_ll}}) {
            View arrow = dialog.findViewById(section[0]), body = dialog.findViewById(section[1]);
            arrow.performClick();
            // The height changes over time, so it is polled with a 3000 ms limit instead of being
            // read once.
            assertTrue(Flow.until(() -> body.getHeight() == open, 3000));
            arrow.performClick();
            assertTrue(Flow.until(() -> body.getHeight() == 0, 3000));
        }
        dialog.findViewById(R.id.agreement_continue_enabled).performClick();
        assertFalse(dialog.isShowing());
    }
}
