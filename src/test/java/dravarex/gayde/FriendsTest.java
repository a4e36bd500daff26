/*
 * Exercises the Friends screen, drawer entry 3, against the API. Each test makes a new account in
 * account(), seeds friend requests from other new accounts through direct posts, then signs in and
 * opens the screen with open(). Checks read rows from two RecyclerViews, friends and pending
 * requests, and, through stored(), what the server keeps afterwards. The h1200dp qualifier gives a
 * tall screen so the lists can lay out their rows for getChildAt.
 */
package dravarex.gayde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import dravarex.gayde.activities.DetailProfileActivity;
import dravarex.gayde.activities.FriendsActivity;

/** Friends: the list of friends and requests, accept, reject, no friends. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class FriendsTest {

    /**
     * email and me are set per test in account(); friends and both lists only after open().
     */
    String email, me;
    FriendsActivity friends;
    RecyclerView list, requests;

    @Before
    public void account() throws Exception {
        Flow.phone();
        email = Flow.email();
        me = Flow.account("Me", email, 38.72, -9.14);
    }

    /** Another account asks me for friendship; with accept, I accept it on the stand-in. */
    String asks(String name, boolean accept) throws Exception {
        String other = Flow.account(name, Flow.email(), 38.72, -9.14);
        // The request goes from other (ID1) to me (ID2), posted with my credentials.
        Flow.post("tag", "gayde_set_friendrequest", "ID1", other, "ID2", me, "EMAIL", email, "PASSWORD", "secret");
        // Accepting the same pair turns the pending request (FRIENDS 0) into a friendship (FRIENDS
        // 1).
        if (accept) Flow.post("tag", "gayde_set_friendship", "ID1", other, "ID2", me, "EMAIL", email, "PASSWORD", "secret");
        return other;
    }

    /** Signs in and opens Friends from the drawer; waits for the lists. */
    void open() throws Exception {
        friends = Flow.drawer(Flow.open(Flow.signIn(email, "secret")), 3);
        list = (RecyclerView) friends.findViewById(R.id.recycler_friends);
        requests = (RecyclerView) friends.findViewById(R.id.recycler_friends_request);
        // A set requests adapter is taken as the sign that the data has loaded; up to five
        // seconds.
        assertTrue(Flow.until(() -> requests.getAdapter() != null, 5000));
    }

    String name(RecyclerView r, int row, int id) {
        // getChildAt counts laid-out rows, not adapter positions.
        return ((TextView) r.getChildAt(row).findViewById(id)).getText().toString();
    }

    /** The pending requests (FRIENDS 0) and friends (FRIENDS 1) the stand-in holds for me, as "other:FRIENDS". */
    String stored() throws Exception {
        JSONArray a = Flow.post("tag", "gayde_get_friendrequests", "ID", me, "EMAIL", email, "PASSWORD", "secret").getJSONArray("friends_requests");
        String s = "";
        // Pairs are separated by spaces: one accepted request from id x gives "x:1", and no
        // entries give "".
        for (int i = 0; i < a.length(); i++) s += a.getJSONObject(i).getString("ID_FRIEND1") + ":" + a.getJSONObject(i).getString("FRIENDS") + " ";
        return s.trim();
    }

    /** Opens the requests panel and taps a button of the first request. */
    View answer(int button) throws Exception {
        // The floating button opens the requests panel; rows appear only after it lays out.
        friends.findViewById(R.id.friends_fab).performClick();
        assertTrue(Flow.until(() -> requests.getChildCount() > 0, 3000));
        View row = requests.getChildAt(0);
        row.findViewById(button).performClick();
        return row;
    }

    @Test
    public void listShowsFriendsAndRequestsAndOpensAPerson() throws Exception {
        // Bea is accepted and Caio left pending; "Bea+Lima" is expected to show as "Bea Lima".
        String bea = asks("Bea+Lima", true);
        asks("Caio", false);
        open();
        assertEquals(1, list.getChildCount());
        assertEquals("Bea Lima", name(list, 0, R.id.fragment_friend_name));
        // The counter shows the one pending request.
        assertEquals("1", ((TextView) friends.findViewById(R.id.friend_requests_number)).getText().toString());
        friends.findViewById(R.id.friends_fab).performClick();
        assertTrue(Flow.until(() -> requests.getChildCount() == 1, 3000));
        assertEquals("Caio", name(requests, 0, R.id.fragment_newfriend_name));
        list.getChildAt(0).performClick();
        // Tapping a friend starts the profile screen with the friend's id in detailId.
        Intent person = shadowOf(friends).getNextStartedActivity();
        assertEquals(DetailProfileActivity.class.getName(), person.getComponent().getClassName());
        assertEquals(bea, person.getStringExtra("detailId"));
    }

    @Test
    public void aNameThatIsNotUrlEncodedShowsAsItIs() throws Exception {
        // without a position, so other tests' people nearby don't list it; gone again after the test
        String anaEmail = Flow.email();
        // A name with a space and a literal percent sign, which must show unchanged.
        String ana = Flow.post("tag", "gayde_set_users", "NAME", "Ana 100%", "EMAIL", anaEmail, "PASSWORD", "secret",
                "LATITUDE", "", "LONGITUDE", "").getJSONArray("users").getJSONObject(0).getString("UNIQUE_ID");
        try {
            Flow.post("tag", "gayde_set_friendrequest", "ID1", ana, "ID2", me, "EMAIL", email, "PASSWORD", "secret");
            Flow.post("tag", "gayde_set_friendship", "ID1", ana, "ID2", me, "EMAIL", email, "PASSWORD", "secret");
            open();
            assertEquals("Ana 100%", name(list, 0, R.id.fragment_friend_name));
        } finally {
            // Runs in finally so the account is deleted even when an assertion fails.
            Flow.post("tag", "gayde_delete_users", "EMAIL", anaEmail, "PASSWORD", "secret");
        }
    }

    @Test
    public void acceptingTheFirstRequestShowsTheNewFriend() throws Exception {
        String caio = asks("Caio", false);
        open();
        FrameLayout none = (FrameLayout) friends.findViewById(R.id.activity_friends_noresult);
        // Before accepting there are no friends, so the placeholder is visible.
        assertEquals(View.VISIBLE, none.getVisibility());
        answer(R.id.fragment_newfriend_yes);
        assertTrue(Flow.until(() -> list.getAdapter() != null && list.getChildCount() == 1, 5000));
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, none.getVisibility());
        assertEquals("Caio", name(list, 0, R.id.fragment_friend_name));
        assertEquals(0, requests.getAdapter().getItemCount());
        // The server now holds only the accepted pair.
        assertEquals(caio + ":1", stored());
    }

    @Test
    public void rejectingARequestSlidesItAwayAndDeletesIt() throws Exception {
        asks("Caio", false);
        open();
        View row = answer(R.id.fragment_newfriend_no);
        assertTrue(Flow.until(() -> requests.getAdapter().getItemCount() == 0, 5000));
        // The slide-away leaves the row fully transparent.
        assertEquals(0f, row.getAlpha(), 0f);
        assertEquals("0", ((TextView) friends.findViewById(R.id.friend_requests_number)).getText().toString());
        // A rejected request is deleted on the server, not kept as pending.
        assertEquals("", stored());
    }

    @Test
    public void noFriendsShowsThePlaceholder() throws Exception {
        open();
        FrameLayout none = (FrameLayout) friends.findViewById(R.id.activity_friends_noresult);
        assertEquals(View.VISIBLE, none.getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(friends.getString(R.string.label_no_friends), ((TextView) none.getChildAt(0)).getText().toString());
        // With no requests either, the floating button is disabled.
        assertFalse(friends.findViewById(R.id.friends_fab).isEnabled());
    }
}
