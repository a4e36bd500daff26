/*
 * Builds the inbox of a signed-in account from messages written straight into the phone's messages
 * table, with the other people's names coming from their accounts. The tests check newest-first
 * order, names, previews, relative times, bold for unread, and the taps that open a profile or a
 * chat. They then check the long-press menu, whose items send a friend request, delete, and mark
 * as unread. The last test checks that the empty label shows once and goes away after a
 * conversation arrives and the screen resumes.
 */
package dravarex.gayde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import dravarex.gayde.activities.ChatActivity;
import dravarex.gayde.activities.DetailProfileActivity;
import dravarex.gayde.activities.InboxActivity;

/** Inbox: conversations from the local messages with names fetched from the stand-in, taps, the long-press menu, empty. */
@RunWith(RobolectricTestRunner.class)
public class InboxTest {

    /**
     * Ids of the signed-in user and two other accounts. The second account's address is kept
     * because the friend-request check below queries as that account.
     */
    String me, rui, bea, beaEmail = Flow.email();

    @Before
    public void signIn() throws Exception {
        Flow.phone();
        me = Flow.me("Inbox");
        // The name is given URL-encoded (%2B is a plus sign), so the inbox and chat title must
        // show the decoded form with a literal plus.
        rui = Flow.account("Rui%2BAna", Flow.email(), 38.7, -9.1);
        bea = Flow.account("Bea", beaEmail, 38.7, -9.1);
    }

    /** A message stored on the phone as if delivered minutes ago. */
    private void stored(String person, String message, String read, int minutesAgo) {
        // Times are written as UTC text in the table's yyyy-MM-dd HH:mm:ss form, so the shown age
        // depends only on the offset. For example, 180 minutes becomes 10,800,000 ms earlier and
        // is shown as 3 hours ago. The L suffix keeps the multiplication in long.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Values go in as bound arguments, so text with plus signs or colons is stored exactly as
        // written.
        Flow.app().openOrCreateDatabase("messages", Context.MODE_PRIVATE, null).execSQL(
                "INSERT INTO messages (ID,DIRECTION,MESSAGE,READ,DATETIME,SENT) VALUES(?,'INBOUND',?,?,?,1)",
                new Object[]{person, message, read, utc.format(new Date(System.currentTimeMillis() - minutesAgo * 60000L))});
    }

    private RecyclerView list(InboxActivity inbox) {
        return (RecyclerView) inbox.findViewById(R.id.activity_messenger_recyclerView);
    }

    private TextView field(InboxActivity inbox, int row, int id) {
        RecyclerView.ViewHolder h = list(inbox).findViewHolderForAdapterPosition(row);
        // Returns null while the row has no holder, which lets polls wait for the list to be laid
        // out.
        return h == null ? null : (TextView) h.itemView.findViewById(id);
    }

    private boolean bold(TextView t) {
        // A null typeface counts as not bold; the style is tested as a bit mask, so bold italic
        // also counts.
        return t.getTypeface() != null && (t.getTypeface().getStyle() & Typeface.BOLD) != 0;
    }

    @Test
    public void conversationsNewestFirstWithFetchedNamesAndTaps() throws Exception {
        stored(rui, "Hello+there", "YES", 180);
        // A message starting with GAYDE_MAP must preview as the localised location label, not as
        // its raw text.
        stored(bea, "GAYDE_MAP:38.7:-9.1", "NO", 5);
        InboxActivity inbox = Flow.open(new Intent(Flow.app(), InboxActivity.class));
        // The second row's name arrives only after it is fetched, so the poll waits for it to be
        // non-empty.
        assertTrue(Flow.until(() -> field(inbox, 1, R.id.chat_name_read) != null
                && field(inbox, 1, R.id.chat_name_read).getText().length() > 0, 5000));
        assertEquals("Bea", field(inbox, 0, R.id.chat_name_read).getText().toString());
        assertEquals(inbox.getString(R.string.chat_location), field(inbox, 0, R.id.chat_shortmessage_read).getText().toString());
        assertEquals("5 " + inbox.getString(R.string.time_mins_ago), field(inbox, 0, R.id.chat_hour_read).getText().toString());
        assertTrue(bold(field(inbox, 0, R.id.chat_name_read)));
        assertEquals("Rui+Ana", field(inbox, 1, R.id.chat_name_read).getText().toString());
        // Plus signs in the stored text show as spaces in the preview.
        assertEquals("Hello there", field(inbox, 1, R.id.chat_shortmessage_read).getText().toString());
        assertEquals("3 " + inbox.getString(R.string.time_hours_ago), field(inbox, 1, R.id.chat_hour_read).getText().toString());
        assertFalse(bold(field(inbox, 1, R.id.chat_name_read)));
        // a row that showed an unread conversation, shown again for a read one
        RecyclerView.ViewHolder again = list(inbox).getAdapter().createViewHolder(list(inbox), 0);
        list(inbox).getAdapter().bindViewHolder(again, 0);
        list(inbox).getAdapter().bindViewHolder(again, 1);
        assertFalse(bold((TextView) again.itemView.findViewById(R.id.chat_name_read)));
        assertFalse(bold((TextView) again.itemView.findViewById(R.id.chat_shortmessage_read)));

        // Tapping the avatar opens that person's profile, while tapping the rest of the row opens
        // the chat.
        list(inbox).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.profile_image).performClick();
        Intent profile = Flow.nextScreen();
        assertEquals(DetailProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(bea, profile.getStringExtra("detailId"));

        list(inbox).findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent chat = Flow.nextScreen();
        assertEquals(rui, chat.getStringExtra("CHAT ID"));
        ChatActivity screen = Flow.open(chat);
        assertEquals("Rui+Ana", screen.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void longPressAddsFriendMarksAndDeletes() throws Exception {
        stored(rui, "Hi", "YES", 60);
        stored(bea, "Hey", "NO", 2);
        InboxActivity inbox = Flow.open(new Intent(Flow.app(), InboxActivity.class));
        assertTrue(Flow.until(() -> field(inbox, 1, R.id.chat_name_read) != null, 5000));

        // a finger held on the row opens the menu only, not the chat as well
        View row = list(inbox).findViewHolderForAdapterPosition(0).itemView;
        // A real press is simulated: a down event, the main looper advanced past the long-press
        // timeout plus 200 ms, and then an up event at the same point.
        long down = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        row.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        // No activity was started, so the held press did not also count as a click.
        assertNull(shadowOf(Flow.app()).getNextStartedActivity());

        // Menu item 0 sends a friend request. The other account's requests are then polled until
        // exactly one exists, from this user and with FRIENDS still 0.
        list(inbox).findViewHolderForAdapterPosition(0).itemView.performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Flow.until(() -> {
            try {
                JSONArray r = Flow.post("tag", "gayde_get_friendrequests", "ID", bea, "EMAIL", beaEmail, "PASSWORD", "secret")
                        .getJSONArray("friends_requests");
                return r.length() == 1 && r.getJSONObject(0).getString("ID_FRIEND1").equals(me)
                        && r.getJSONObject(0).getString("FRIENDS").equals("0");
            } catch (Exception e) {
                // Any failure while asking counts as not yet, so the poll keeps trying until its
                // limit.
                return false;
            }
        }, 5000));

        assertFalse(bold(field(inbox, 1, R.id.chat_name_read)));
        // Item 2 on the older, read conversation makes it unread, so its row turns bold, while the
        // newer row stays bold.
        list(inbox).findViewHolderForAdapterPosition(1).itemView.performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Flow.until(() -> field(inbox, 1, R.id.chat_name_read) != null && bold(field(inbox, 1, R.id.chat_name_read)), 5000));
        assertTrue(bold(field(inbox, 0, R.id.chat_name_read)));

        list(inbox).findViewHolderForAdapterPosition(1).itemView.performLongClick();
        // Item 1 deletes the older conversation, leaving only the newer one.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Flow.until(() -> list(inbox).getAdapter().getItemCount() == 1, 5000));
        assertEquals("Bea", field(inbox, 0, R.id.chat_name_read).getText().toString());
    }

    @Test
    public void emptyInboxSaysSoUntilAConversationArrives() throws Exception {
        // A controller is kept so the screen can be paused and resumed, which reloads the inbox.
        ActivityController<InboxActivity> controller = Robolectric.buildActivity(InboxActivity.class,
                new Intent(Flow.app(), InboxActivity.class)).setup();
        InboxActivity inbox = controller.get();
        ViewGroup frame = (ViewGroup) inbox.findViewById(R.id.content_frame);
        String none = inbox.getString(R.string.label_no_inbox);
        assertTrue(Flow.until(() -> count(frame, none) > 0, 5000));
        controller.pause().resume();
        Flow.until(() -> false, 1000); // its redraws before and after asking the stand-in
        // The label must appear exactly once, not once per reload, and with no conversations the
        // list gets no adapter.
        assertEquals(1, count(frame, none));
        assertNull(list(inbox).getAdapter());

        // Once a message is stored, a resume must build the list and remove the label.
        stored(rui, "Hi", "NO", 1);
        controller.pause().resume();
        assertTrue(Flow.until(() -> list(inbox).getAdapter() != null, 5000));
        Flow.until(() -> false, 500);
        assertEquals(0, count(frame, none));
        assertNotNull(field(inbox, 0, R.id.chat_name_read));
    }

    private int count(ViewGroup frame, String text) {
        // Counts only the frame's direct children that are text views showing exactly the given
        // text; nested views are not searched.
        int n = 0;
        for (int i = 0; i < frame.getChildCount(); i++) {
            View v = frame.getChildAt(i);
            if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) n++;
        }
        return n;
    }
}
