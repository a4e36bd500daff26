/*
 * Tests ChatActivity's text chat under Robolectric against both the server and the app's local
 * "messages" database. The static helpers bubble, bubbles and shown read the chat's RecyclerView,
 * and ChatAttachTest uses them too. stored writes rows straight into the local table to set up a
 * conversation before the screen opens; local reads rows back for assertions. slowNetwork keeps an
 * AsyncTask busy so the app's own tasks queue behind it, which lets a test observe the pending
 * state before it counts the latch down. Each test signs in with a fresh second account that the
 * messages are exchanged with.
 */
package dravarex.gayde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

import dravarex.gayde.activities.ChatActivity;

/** Chat: sending text (pending, sent, failed), emoticons, messages from the other account, copy and delete. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * otherEmail is drawn once per test instance; me and other are set in signIn.
     */
    String me, other, otherEmail = Flow.email();

    @Before
    public void signIn() throws Exception {
        Flow.phone();
        me = Flow.me("Chat");
        // The name is stored URL-encoded; the chat title shows it decoded as "Rui Costa".
        other = Flow.account("Rui+Costa", otherEmail, 38.7, -9.1);
    }

    static View bubble(ChatActivity chat, int i) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out yet, so
        // bubble returns null until the row appears on screen; tests poll on that.
        RecyclerView.ViewHolder h = ((RecyclerView) chat.findViewById(R.id.activity_chat_recyclerview)).findViewHolderForAdapterPosition(i);
        return h == null ? null : h.itemView;
    }

    static int bubbles(ChatActivity chat) {
        RecyclerView.Adapter a = ((RecyclerView) chat.findViewById(R.id.activity_chat_recyclerview)).getAdapter();
        // 0 until the chat has set its adapter.
        return a == null ? 0 : a.getItemCount();
    }

    static boolean shown(ChatActivity chat, int i, int id) {
        // False while the bubble is not laid out. It throws if the bubble has no view with that
        // id, as a received bubble would for the sent-state views.
        return bubble(chat, i) != null && bubble(chat, i).findViewById(id).getVisibility() == View.VISIBLE;
    }

    private Cursor local(String where) {
        // where is appended as raw SQL and only ID is bound; local("1") selects every row of this
        // conversation.
        return Flow.app().openOrCreateDatabase("messages", Context.MODE_PRIVATE, null)
                .rawQuery("SELECT * FROM messages WHERE ID=? AND " + where, new String[]{other});
    }

    /** A message kept on the phone, written minutes ago; sent is 0 pending, 1 sent, 2 failed. */
    private void stored(String direction, String message, int sent, int minutesAgo) {
        // DATETIME is written as UTC "yyyy-MM-dd HH:mm:ss". minutesAgo 3 subtracts 180000 ms, so
        // rows stored with 3, 2 and 1 minutes ago sort in that order.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        Flow.app().openOrCreateDatabase("messages", Context.MODE_PRIVATE, null).execSQL(
                "INSERT INTO messages (ID,DIRECTION,MESSAGE,READ,DATETIME,SENT) VALUES(?,?,?,'YES',?,?)",
                new Object[]{other, direction, message, utc.format(new Date(System.currentTimeMillis() - minutesAgo * 60000L)), sent});
    }

    /** A slow network: the app's requests wait behind this one until the latch opens. */
    private static CountDownLatch slowNetwork() {
        // One countDown opens the latch and frees the executor.
        CountDownLatch network = new CountDownLatch(1);
        // execute runs AsyncTasks one at a time on the serial executor, so every task the app
        // starts with execute waits until this one returns.
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... v) {
                try {
                    // An interrupt ends the wait early and is ignored.
                    network.await();
                } catch (InterruptedException e) {
                }
                return null;
            }
        }.execute();
        return network;
    }

    private ChatActivity open() throws Exception {
        // Opens the chat directly with the "CHAT ID" and "name" extras, not through Flow.chat, so
        // a test can hold the network first or reopen the screen.
        return Flow.open(new Intent(Flow.app(), ChatActivity.class).putExtra("CHAT ID", other).putExtra("name", "Rui Costa"));
    }

    private void send(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.chat_messagetosend)).setText(text);
        chat.findViewById(R.id.chat_send).performClick();
    }

    @Test
    public void textIsPendingThenSentWithTheServersTime() throws Exception {
        ChatActivity chat = Flow.chat(other).get();
        // The title is the decoded name.
        assertEquals("Rui Costa", chat.getSupportActionBar().getTitle().toString());
        CountDownLatch network = slowNetwork();
        // try/finally opens the latch even when an assertion fails, so the held executor never
        // blocks later tests.
        try {
            send(chat, "Hi there");
            // The spinner shows while the send is queued behind the held task.
            assertTrue(Flow.until(() -> shown(chat, 0, R.id.chat_sent_spin), 5000));
            assertEquals("Hi there", ((TextView) bubble(chat, 0).findViewById(R.id.chat_sent_text)).getText().toString());
            // The input is cleared at send time, before the server answers.
            assertEquals("", ((EditText) chat.findViewById(R.id.chat_messagetosend)).getText().toString());
        } finally {
            network.countDown();
        }
        assertTrue(Flow.until(() -> shown(chat, 0, R.id.chat_sent_check), 5000));
        JSONArray got = Flow.post("tag", "gayde_get_messages", "ID", other, "EMAIL", otherEmail, "PASSWORD", "secret").getJSONArray("messages");
        assertEquals(1, got.length());
        // The server keeps the text URL-encoded: the space becomes '+'.
        assertEquals("Hi+there", got.getJSONObject(0).getString("MESSAGE"));
        Cursor row = local("SENT=1 AND DIRECTION='OUTBOUND'");
        assertTrue(row.moveToFirst());
        // Once the message is sent, the local DATETIME is replaced with the server's TIMESTAMP.
        assertEquals(got.getJSONObject(0).getString("TIMESTAMP"), row.getString(row.getColumnIndex("DATETIME")));
    }

    @Test
    public void sendToAGoneAccountOrWithoutConnectionFails() throws Exception {
        ChatActivity chat = Flow.chat(other).get();
        // Deleting the other account first makes the send fail on the server side.
        Flow.post("tag", "gayde_delete_users", "EMAIL", otherEmail, "PASSWORD", "secret");
        CountDownLatch network = slowNetwork();
        try {
            send(chat, "Still there?");
            assertTrue(Flow.until(() -> shown(chat, 0, R.id.chat_sent_spin), 5000));
        } finally {
            network.countDown();
        }
        assertTrue(Flow.until(() -> shown(chat, 0, R.id.chat_sent_warning), 5000));
        // A failed send stays on the phone with SENT=2.
        assertEquals(1, local("SENT=2").getCount());

        // Offline, the send fails without reaching the server, which gives a second SENT=2 row, 2
        // in all.
        Flow.offline(true);
        try {
            send(chat, "Anyone?");
            assertTrue(Flow.until(() -> local("SENT=2").getCount() == 2, 5000));
        } finally {
            // finally restores the connection even when the wait fails.
            Flow.offline(false);
        }
        // The second message's bubble is at position 1.
        assertTrue(Flow.until(() -> shown(chat, 1, R.id.chat_sent_warning), 5000));
    }

    @Test
    public void emoticonsAreTypedAndShownAsPictures() throws Exception {
        ChatActivity chat = Flow.chat(other).get();
        View panel = chat.findViewById(R.id.dialog_emoticon);
        chat.findViewById(R.id.chat_emoticon).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        chat.findViewById(R.id.ll_emoticon_happy).performClick();
        // Picking an emoticon closes the panel as GONE; it is polled rather than checked at once.
        assertTrue(Flow.until(() -> panel.getVisibility() == View.GONE, 2000));
        chat.findViewById(R.id.chat_emoticon).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        chat.findViewById(R.id.ll_emoticon_heart).performClick();
        EditText input = (EditText) chat.findViewById(R.id.chat_messagetosend);
        // Each pick appends its code to the input: ":)" first, then "<3".
        assertEquals(":)<3", input.getText().toString());
        chat.findViewById(R.id.chat_send).performClick();
        assertTrue(Flow.until(() -> shown(chat, 0, R.id.chat_sent_check), 5000));
        CharSequence text = ((TextView) bubble(chat, 0).findViewById(R.id.chat_sent_text)).getText();
        // One ImageSpan for each code in the sent text.
        assertEquals(2, ((Spanned) text).getSpans(0, text.length(), ImageSpan.class).length);
    }

    @Test
    public void messagesFromTheOtherArriveOnce() throws Exception {
        Flow.post("tag", "gayde_set_messages", "SENDER", other, "RECEIVER", me, "MESSAGE", "Hello", "EMAIL", otherEmail, "PASSWORD", "secret");
        // The second message is URL-encoded and should show decoded as "Are you there?".
        Flow.post("tag", "gayde_set_messages", "SENDER", other, "RECEIVER", me, "MESSAGE", "Are+you+there%3F", "EMAIL", otherEmail, "PASSWORD", "secret");
        CountDownLatch network = slowNetwork();
        ChatActivity chat;
        try {
            // Opened while the network is held, so the list can be checked before any message has
            // arrived.
            chat = open();
            // the list is shown before the stand-in has answered
            assertTrue(Flow.until(() -> ((RecyclerView) chat.findViewById(R.id.activity_chat_recyclerview)).getAdapter() != null, 5000));
            assertEquals(0, bubbles(chat));
        } finally {
            network.countDown();
        }
        // Both messages arrive only after the latch opens.
        assertTrue(Flow.until(() -> bubbles(chat) == 2 && bubble(chat, 1) != null, 5000));
        assertEquals("Are you there?", ((TextView) bubble(chat, 1).findViewById(R.id.chat_received_text)).getText().toString());
        chat.finish();
        ChatActivity again = open();
        Flow.until(() -> false, 1000);
        // After reopening and a 1 s wait, there are still 2 bubbles and 2 INBOUND rows: messages
        // already fetched are not stored or shown again.
        assertEquals(2, bubbles(again));
        assertEquals(2, local("DIRECTION='INBOUND'").getCount());
    }

    @Test
    public void aBubbleShownAgainForAnotherMessageShowsOnlyThatOnesState() throws Exception {
        // Rows dated 3, 2 and 1 minutes ago land at positions 0, 1 and 2: failed, sent, pending.
        stored("OUTBOUND", "Failed", 2, 3);
        stored("OUTBOUND", "Sent", 1, 2);
        stored("OUTBOUND", "Pending", 0, 1);
        ChatActivity chat = open();
        assertTrue(Flow.until(() -> bubbles(chat) == 3, 5000));
        RecyclerView list = (RecyclerView) chat.findViewById(R.id.activity_chat_recyclerview);
        // The test creates and binds one holder itself, outside layout, and reuses it for several
        // positions, as scrolling reuses rows.
        RecyclerView.ViewHolder h = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(0));
        list.getAdapter().bindViewHolder(h, 0);
        list.getAdapter().bindViewHolder(h, 1);
        // After binding the failed row and then the sent row, the failed row's warning must not
        // remain visible.
        assertEquals(View.GONE, h.itemView.findViewById(R.id.chat_sent_warning).getVisibility());
        assertEquals(View.VISIBLE, h.itemView.findViewById(R.id.chat_sent_check).getVisibility());
        list.getAdapter().bindViewHolder(h, 2);
        // The pending row hides the check left over from the sent row and shows its spinner.
        assertEquals(View.GONE, h.itemView.findViewById(R.id.chat_sent_check).getVisibility());
        assertEquals(View.VISIBLE, h.itemView.findViewById(R.id.chat_sent_spin).getVisibility());
    }

    @Test
    public void aMessageOfTodayShowsOnlyItsTimeInAnyZone() throws Exception {
        // Saved so the finally block can restore the JVM's default zone for later tests.
        TimeZone zone = TimeZone.getDefault();
        // a zone 12 hours from UTC, picked so that counting its offset twice moves now into another day
        boolean morning = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) < 12;
        // In Etc names the sign is inverted: Etc/GMT-12 is UTC+12. At 05:00 UTC it is 17:00 there,
        // and adding the offset twice gives 05:00 the next day; Etc/GMT+12 does the same backwards
        // in the afternoon.
        TimeZone.setDefault(TimeZone.getTimeZone(morning ? "Etc/GMT-12" : "Etc/GMT+12"));
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // the phone's clock, which DateUtils reads, at today
        try {
            // minutesAgo 0 writes the row at the present moment, so it is dated today.
            stored("INBOUND", "Hi", 1, 0);
            ChatActivity chat = open();
            assertTrue(Flow.until(() -> bubble(chat, 0) != null, 5000));
            String time = ((TextView) bubble(chat, 0).findViewById(R.id.chat_time)).getText().toString();
            // Only an hour and minutes, such as "9:41", with no date; the message text is shown on
            // failure.
            assertTrue(time, time.matches("\\d+:\\d\\d"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void aMessageIsCopiedAndDeleted() throws Exception {
        Flow.post("tag", "gayde_set_messages", "SENDER", other, "RECEIVER", me, "MESSAGE", "Copy+me", "EMAIL", otherEmail, "PASSWORD", "secret");
        ChatActivity chat = Flow.chat(other).get();
        assertTrue(Flow.until(() -> bubble(chat, 0) != null, 5000));
        bubble(chat, 0).findViewById(R.id.chat_received_text).performLongClick();
        // Item 0 of the long-press dialog copies the text, decoded as "Copy me".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ClipboardManager clip = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Copy me", clip.getText().toString());
        bubble(chat, 0).findViewById(R.id.chat_received_text).performLongClick();
        // Item 1 deletes it; the looper is idled so the deletion runs before the bubble count and
        // the local rows are checked.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Flow.until(() -> bubbles(chat) == 0, 5000));
        assertEquals(0, local("1").getCount());
    }
}
