/*
 * Tests the Nearby grid, its gender filter and tutorial tip, a person's profile, and the list of
 * who viewed one's own profile. The setup creates an account named Me and places the phone,
 * through Flow.at, at that account's coordinates. nearby() signs in and waits for the grid. text()
 * reads a view's text by id, and shown() searches a whole window for a string. View counts are
 * checked in the UI and also on the server through Flow.user and Flow.post. A
 * VisualizationsAdapter is bound by hand to see how a reused row is rebound.
 */
package dravarex.gayde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.MatrixCursor;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.pnikosis.materialishprogress.ProgressWheel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import dravarex.gayde.activities.ChatActivity;
import dravarex.gayde.activities.DetailProfileActivity;
import dravarex.gayde.activities.NearbyActivity;
import dravarex.gayde.activities.VisualizationsActivity;
import dravarex.gayde.adapters.VisualizationsAdapter;

/** People nearby with filter and tip, a person's profile, who viewed my profile. */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest {

    /**
     * Address of the account made in the setup, used by the tests that sign in as it.
     */
    String email;

    @Before
    public void account() throws Exception {
        Flow.phone();
        email = Flow.email();
        Flow.account("Me", email, 38.7224, -9.1393);
        // The phone stands exactly where the account is, so the distances shown are measured from
        // this point.
        Flow.at(38.7224, -9.1393);
    }

    /**
     * Returns the text of the TextView with that id under root. If the id is absent, getText
     * throws NullPointerException; if the view is not a TextView, the cast fails.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The view showing exactly this text, anywhere in the screen's window, or null. */
    static View shown(View root, String text) {
        // Searches depth-first, children in order, so the first match in layout order is returned;
        // a view that is neither a TextView nor a group ends its branch.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = shown(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    static View tip(Activity screen) {
        // The tip has no id to look it up by, so it is found by its text, searched from the decor
        // view to cover the whole window.
        return shown(screen.getWindow().getDecorView(), screen.getString(R.string.tutorial_menu));
    }

    /** Signs in and waits for the grid of people nearby. */
    NearbyActivity nearby(String email, String password) throws Exception {
        NearbyActivity nearby = Flow.open(Flow.signIn(email, password));
        RecyclerView grid = (RecyclerView) nearby.findViewById(R.id.activity_nearby_recyclerview);
        // Fails the test if no person appears in the grid within five seconds of signing in.
        assertTrue(Flow.until(() -> grid.getChildCount() > 0, 5000));
        return nearby;
    }

    String names(NearbyActivity nearby) {
        RecyclerView grid = (RecyclerView) nearby.findViewById(R.id.activity_nearby_recyclerview);
        String names = "";
        // Each name is followed by a semicolon, so a caller can match a whole name with
        // contains("Name;") and not a prefix of a longer one.
        for (int i = 0; i < grid.getChildCount(); i++) names += text(grid.getChildAt(i), R.id.nearby_profile_name) + ";";
        return names;
    }

    /** Opens the filter, leaves only the given genders checked and closes it with Done. */
    void filter(NearbyActivity nearby, boolean... genders) {
        nearby.findViewById(R.id.toolbar_filter).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The box order matches the five boolean arguments: men, women, trans men, trans women,
        // queer. Fewer than five arguments throw ArrayIndexOutOfBoundsException.
        int[] boxes = {R.id.filter_men, R.id.filter_women, R.id.filter_trans_men, R.id.filter_trans_women, R.id.filter_queer};
        for (int i = 0; i < 5; i++) ((CheckBox) dialog.findViewById(boxes[i])).setChecked(genders[i]);
        dialog.findViewById(R.id.filter_done).performClick();
    }

    @Test
    public void nearbyShowsPeopleNearestFirstAndTheTipOnce() throws Exception {
        // A stored grid size of 4 must become the grid's span count.
        Flow.prefs().edit().putInt("profileGridSize", 4).commit();
        NearbyActivity nearby = nearby(email, "secret");
        RecyclerView grid = (RecyclerView) nearby.findViewById(R.id.activity_nearby_recyclerview);
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        View first = grid.getChildAt(0);
        assertEquals("Alex Moreau", text(first, R.id.nearby_profile_name));
        // The person nearest the account comes first, about eleven metres away, with the status
        // drawable set.
        assertEquals("11m", text(first, R.id.nearby_profile_distance));
        assertEquals(R.drawable.status, shadowOf(((ImageView) first.findViewById(R.id.nearby_profile_status)).getDrawable()).getCreatedFromResId());

        assertTrue(Flow.until(() -> tip(nearby) != null, 3000));
        // The got-it button of the tip dismisses it; a new Nearby screen must then not show the
        // tip again.
        shown(nearby.getWindow().getDecorView(), nearby.getString(R.string.tutorial_got_it)).performClick();
        assertTrue(Flow.until(() -> tip(nearby) == null, 3000));
        NearbyActivity again = Robolectric.buildActivity(NearbyActivity.class).setup().get();
        // A condition that is never true turns Flow.until into a fixed one-second wait, giving a
        // delayed tip time to appear before its absence is checked.
        Flow.until(() -> false, 1000);
        assertNull(tip(again));
    }

    @Test
    public void filterNarrowsTheGridIsSavedAndMayLeaveNobody() throws Exception {
        NearbyActivity nearby = nearby(email, "secret");
        // With only the women box checked, the grid must lose the first man shown and keep a
        // woman. The choice is saved as five booleans joined by semicolons.
        filter(nearby, false, true, false, false, false);
        assertTrue(Flow.until(() -> names(nearby).contains("Carla Dias;") && !names(nearby).contains("Alex Moreau"), 5000));
        assertEquals("false;true;false;false;false", Flow.prefs().getString("profileFilter", ""));

        // With every box unchecked the grid is hidden and the no-result view is added. A new
        // Nearby screen reads the saved filter and shows that view again, with its progress wheel
        // stopped.
        filter(nearby, false, false, false, false, false);
        RecyclerView grid = (RecyclerView) nearby.findViewById(R.id.activity_nearby_recyclerview);
        assertTrue(Flow.until(() -> grid.getVisibility() == View.GONE, 5000));
        assertNotNull(nearby.findViewById(R.id.fragment_noresult_content));
        NearbyActivity again = Robolectric.buildActivity(NearbyActivity.class).setup().get();
        assertTrue(Flow.until(() -> again.findViewById(R.id.fragment_noresult_content) != null, 3000));
        assertFalse(((ProgressWheel) again.findViewById(R.id.activity_nearby_progresswheel)).isSpinning());
    }

    @Test
    public void tappingAPersonShowsTheProfileAndOffersAChat() throws Exception {
        NearbyActivity nearby = nearby(email, "secret");
        // The count is read from the server before the tap, and the profile must show that same
        // number.
        String views = Flow.user("u1", email, "VISUALIZATIONS");
        ((RecyclerView) nearby.findViewById(R.id.activity_nearby_recyclerview)).getChildAt(0).performClick();
        DetailProfileActivity person = Flow.open(Flow.nextScreen());
        View screen = person.getWindow().getDecorView();
        assertEquals("Alex Moreau", text(screen, R.id.detail_profile_name));
        assertEquals("Coffee, books and long walks.", text(screen, R.id.detail_profile_description));
        // The six fields are joined with slashes so one assertion reports all of them at once.
        assertEquals("29/Male/Gay/Single/11m/" + views, text(screen, R.id.detail_profile_age) + "/" + text(screen, R.id.detail_profile_gender) + "/"
                + text(screen, R.id.detail_profile_orientation) + "/" + text(screen, R.id.detail_profile_relationship) + "/"
                + text(screen, R.id.detail_profile_distance) + "/" + text(screen, R.id.detail_profile_visualizations));
        person.findViewById(R.id.detail_profile_chat).performClick();
        Intent chat = Flow.nextScreen();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat screen receives the person's id under the extra key "CHAT ID", with the space.
        assertEquals("u1", chat.getStringExtra("CHAT ID"));
    }

    @Test
    public void openingAProfileCountsAViewThatThePersonSees() throws Exception {
        String viewedEmail = Flow.email();
        // This account is placed 0.00005 degrees of latitude, about 5.6 m, from Me, and the
        // assertion below expects its card to be first.
        String viewed = Flow.account("Bea", viewedEmail, 38.72245, -9.1393);
        NearbyActivity nearby = nearby(email, "secret");
        View first = ((RecyclerView) nearby.findViewById(R.id.activity_nearby_recyclerview)).getChildAt(0);
        assertEquals("Bea", text(first, R.id.nearby_profile_name));
        // Opening the profile twice must raise the server's view count for that account to 2.
        for (int i = 0; i < 2; i++) {
            first.performClick();
            Flow.open(Flow.nextScreen());
        }
        assertTrue(Flow.until(() -> Flow.user(viewed, viewedEmail, "VISUALIZATIONS").equals("2"), 5000));

        // Signed in as the viewed account, its drawer header opens the viewers list, which must
        // hold one row: Me, with two views.
        Flow.open(Flow.signIn(viewedEmail, "secret")).findViewById(R.id.drawer_header).performClick();
        VisualizationsActivity visualizations = Flow.open(Flow.nextScreen());
        RecyclerView list = (RecyclerView) visualizations.findViewById(R.id.activity_visualisation_recycler);
        assertTrue(Flow.until(() -> list.getChildCount() == 1, 5000));
        assertEquals("Me", text(list.getChildAt(0), R.id.mini_visu_user_name));
        assertEquals("2", text(list.getChildAt(0), R.id.mini_visu_last_seen_count));
    }

    @Test
    public void whoViewedMyProfileOpensTheViewerFetchedById() throws Exception {
        // Moves the phone near a seeded account and signs in as it; that account has one viewer
        // with 3 views, 1.1km away.
        Flow.at(38.7139, -9.1334);
        NearbyActivity nearby = nearby("bruno@example.com", "brunopass");
        nearby.findViewById(R.id.drawer_header).performClick();
        Intent intent = Flow.nextScreen();
        assertEquals(VisualizationsActivity.class.getName(), intent.getComponent().getClassName());
        VisualizationsActivity views = Flow.open(intent);
        RecyclerView list = (RecyclerView) views.findViewById(R.id.activity_visualisation_recycler);
        assertTrue(Flow.until(() -> list.getChildCount() == 1, 5000));
        assertEquals("3", text(views.getWindow().getDecorView(), R.id.activity_visualisation_count));
        assertEquals("Alex Moreau", text(list.getChildAt(0), R.id.mini_visu_user_name));
        assertEquals("3", text(list.getChildAt(0), R.id.mini_visu_last_seen_count));
        assertEquals("1.1km", text(list.getChildAt(0), R.id.mini_visu_distance));

        // a row shown again for a viewer whose distance is unknown keeps nothing of the one before
        MatrixCursor viewers = new MatrixCursor(new String[]{"ID_VIEWER", "NAME", "VIEWS", "DISTANCE", "TIMESTAMP"});
        // Distance arrives as text in metres, so 1100 is shown as 1.1km. The second viewer's null
        // distance is the case being checked.
        viewers.addRow(new Object[]{"u1", "Alex", 3, "1100", "2026-01-01 10:00:00"});
        viewers.addRow(new Object[]{"u9", "Bea", 1, null, "2026-01-02 10:00:00"});
        VisualizationsAdapter adapter = new VisualizationsAdapter(views, viewers, true);
        VisualizationsAdapter.ViewHolder row = adapter.createViewHolder(list, 0);
        // Binding row 0 and then row 1 into the same holder reproduces a reused row.
        adapter.bindViewHolder(row, 0);
        adapter.bindViewHolder(row, 1);
        assertEquals("", text(row.itemView, R.id.mini_visu_last_seen_ago));
        row.itemView.findViewById(R.id.mini_visu_user_image).performClick();
        row.itemView.findViewById(R.id.mini_visu_chat_button).performClick();
        Intent opened = shadowOf(Flow.app()).getNextStartedActivity();
        // Either click may start nothing, but any activity it does start must be for the second
        // viewer, not for the first whose data was bound earlier.
        assertTrue(opened == null || "u9".equals(opened.getStringExtra("detailId")));

        // Tapping the real row's image opens the viewer's profile, loaded by id; on a profile
        // opened this way the chat button is hidden.
        list.getChildAt(0).findViewById(R.id.mini_visu_user_image).performClick();
        DetailProfileActivity person = Flow.open(Flow.nextScreen());
        assertTrue(Flow.until(() -> text(person.getWindow().getDecorView(), R.id.detail_profile_name).equals("Alex Moreau"), 5000));
        assertEquals("Male", text(person.getWindow().getDecorView(), R.id.detail_profile_gender));
        assertEquals(View.GONE, person.findViewById(R.id.detail_profile_chat).getVisibility());
    }

    @Test
    public void aViewerWithoutANameStopsTheListOnlyWhileThere() throws Exception {
        String nameless = Flow.email();
        // Creates an account with only an email and a password, so it has no name; the next call
        // records it as a viewer of Me.
        Flow.post("tag", "gayde_set_users", "EMAIL", nameless, "PASSWORD", "secret");
        Activity nearby = Flow.open(Flow.signIn(email, "secret"));
        Flow.post("tag", "gayde_set_visualizations", "ID", Flow.prefs().getString("profileId", ""), "EMAIL", nameless, "PASSWORD", "secret");
        nearby.findViewById(R.id.drawer_header).performClick();
        VisualizationsActivity first = Flow.open(Flow.nextScreen());
        // A fixed five-second wait while the first list loads with the nameless viewer still
        // present.
        Flow.until(() -> false, 5000);
        // Once that account is deleted, a newly opened list shows the no-viewers view, while the
        // list opened earlier keeps it hidden.
        Flow.post("tag", "gayde_delete_users", "EMAIL", nameless, "PASSWORD", "secret");
        nearby.findViewById(R.id.drawer_header).performClick();
        VisualizationsActivity views = Flow.open(Flow.nextScreen());
        assertTrue(Flow.until(() -> views.findViewById(R.id.visu_novisu).getVisibility() == View.VISIBLE, 10000));
        assertEquals(View.GONE, first.findViewById(R.id.visu_novisu).getVisibility());
    }
}
