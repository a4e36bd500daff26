/*
 * Feeds push messages into the app the way the push service does: a broadcast to the app's
 * receiver, which starts GcmMessageService, which the test then runs by hand. Each test signs in
 * one account and creates a second account that acts as the sender or the viewer. It then checks
 * what the push leaves behind: notifications by id on the shadowed NotificationManager, the
 * refreshed chat, the server's TIMESTAMP and the released wake lock. Turning notification kinds
 * off in Settings must silence them.
 */
package dravarex.gayde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

import dravarex.gayde.activities.ChatActivity;
import dravarex.gayde.activities.DetailProfileActivity;
import dravarex.gayde.activities.EventsActivity;
import dravarex.gayde.activities.InboxActivity;
import dravarex.gayde.activities.SettingsActivity;
import dravarex.gayde.communication.GcmMessageService;

/** Pushes as the phone's push service delivers them: new message, invitation, profile view, alive check; switched off. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Only otherEmail gets a value when the test object is built; the other three are filled in by
     * signIn. JUnit builds a new instance for every test, so each test gets fresh addresses.
     */
    String me, myEmail, other, otherEmail = Flow.email();
    ShadowNotificationManager notifications;

    @Before
    public void signIn() throws Exception {
        Flow.phone();
        myEmail = Flow.email();
        // Flow.account returns the new account's id, which the pushes and posts use as SENDER,
        // RECEIVER and UNIQUE_ID.
        me = Flow.account("Push", myEmail, 38.72, -9.14);
        Flow.signIn(myEmail, "secret");
        other = Flow.account("Rui+Costa", otherEmail, 38.7, -9.1);
        notifications = shadowOf((NotificationManager) Flow.app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The GCM broadcast to the app's receiver, then the service it starts. */
    private void push(String json) throws Exception {
        // Grants the permission the push receiver expects its sender to hold, so that the
        // broadcast is delivered.
        shadowOf(Flow.app()).grantPermissions("com.google.android.c2dm.permission.SEND");
        // The category and package limit the broadcast to this app; the payload travels as raw
        // JSON in the "message" extra.
        Flow.app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(Flow.app().getPackageName())
                .setPackage(Flow.app().getPackageName()).putExtra("message", json));
        // Idling the main looper runs the receiver, which must have started the message service.
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(Flow.app()).getNextStartedService();
        assertEquals(GcmMessageService.class.getName(), service.getComponent().getClassName());
        // Robolectric records started services without running them, so the service is built from
        // that intent and handleIntent is called directly; the second idle runs whatever it posted
        // to the main thread.
        Robolectric.buildIntentService(GcmMessageService.class, service).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent tap(Notification n) throws Exception {
        // Firing the notification's PendingIntent starts its target activity, which nextScreen
        // then returns.
        n.contentIntent.send();
        return Flow.nextScreen();
    }

    private static Uri ringing() {
        // The expected sound is the app's raw "ringing" resource, as an android.resource URI.
        return Uri.parse("android.resource://" + Flow.app().getPackageName() + "/" + R.raw.ringing);
    }

    @Test
    public void arrivedMessageNotifiesStoresOnceAndRefreshesTheOpenChat() throws Exception {
        Flow.post("tag", "gayde_set_messages", "SENDER", other, "RECEIVER", me, "MESSAGE", "Before", "EMAIL", otherEmail, "PASSWORD", "secret");
        // One message exists before the chat opens, so the chat starts with one bubble; the second
        // message is stored on the server before the push that announces it.
        ChatActivity chat = Flow.open(new Intent(Flow.app(), ChatActivity.class).putExtra("CHAT ID", other).putExtra("name", "Rui Costa"));
        assertTrue(Flow.until(() -> ChatTest.bubbles(chat) == 1, 5000));
        Flow.post("tag", "gayde_set_messages", "SENDER", other, "RECEIVER", me, "MESSAGE", "Ping", "EMAIL", otherEmail, "PASSWORD", "secret");
        push("{\"type\":\"arrived_message\"}");
        // bubble(chat, 1) can be null while the list is still being laid out, so the test waits
        // for both the count and the view.
        assertTrue(Flow.until(() -> ChatTest.bubbles(chat) == 2 && ChatTest.bubble(chat, 1) != null, 5000));
        assertEquals("Ping", ((TextView) ChatTest.bubble(chat, 1).findViewById(R.id.chat_received_text)).getText().toString());
        push("{\"type\":\"arrived_message\"}");
        // A second push for the same message must not add a bubble; the condition never turns
        // true, so this just waits 300 ms for any duplicate to appear.
        Flow.until(() -> false, 300);
        assertEquals(2, ChatTest.bubbles(chat));
        // Arrived messages use notification id 0, and tapping one opens the inbox rather than the
        // chat.
        Notification n = notifications.getNotification(0);
        assertEquals(Flow.app().getString(R.string.arriving_message), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(ringing(), n.sound);
        assertEquals(InboxActivity.class.getName(), tap(n).getComponent().getClassName());
    }

    @Test
    public void arrivedInvitationNotifiesAndOpensEvents() throws Exception {
        push("{\"type\":\"arrived_invitation\"}");
        // Invitations use notification id 1, and the service must release its wake lock when it is
        // done.
        Notification n = notifications.getNotification(1);
        assertEquals(Flow.app().getString(R.string.arriving_events), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(EventsActivity.class.getName(), tap(n).getComponent().getClassName());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void profileViewNotifiesWithTheViewerAndOpensTheirProfile() throws Exception {
        // The profile_view payload carries the viewer's record; NAME is form-encoded, so the title
        // shows it decoded and followed by the profile-view string.
        push("{\"type\":\"profile_view\",\"message\":{\"UNIQUE_ID\":\"" + other + "\",\"NAME\":\"Rui+Costa\",\"DESCRIPTION\":\"\","
                + "\"AGE\":\"30\",\"ORIENTATION\":\"0\",\"RELATIONSHIP\":\"0\",\"VISUALIZATIONS\":\"2\",\"GENDER\":\"0\"}}");
        // Profile views use notification id 3; tapping one opens that viewer's detail page through
        // the "detailId" extra.
        Notification n = notifications.getNotification(3);
        assertEquals("Rui Costa " + Flow.app().getString(R.string.chatting_notification_profile),
                n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(ringing(), n.sound);
        Intent profile = tap(n);
        assertEquals(DetailProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(other, profile.getStringExtra("detailId"));
    }

    @Test
    public void aliveCheckPostsAlive() throws Exception {
        String before = Flow.user(me, myEmail, "TIMESTAMP");
        // Waiting just over a second lets the new TIMESTAMP differ from the one read before, and
        // the poll below depends on that.
        Thread.sleep(1100);
        push("{\"type\":\"alive_check\"}");
        // The alive push has no visible result, so the test waits for this account's TIMESTAMP on
        // the server to change.
        assertTrue(Flow.until(() -> !before.equals(Flow.user(me, myEmail, "TIMESTAMP")), 5000));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void switchedOffKindsAreSilent() throws Exception {
        SettingsActivity settings = Flow.open(new Intent(Flow.app(), SettingsActivity.class));
        // Each box starts checked, so each click turns off one kind: chat, events or profile
        // views.
        settings.findViewById(R.id.settings_notifications_chat_checkbox).performClick();
        settings.findViewById(R.id.settings_notifications_events_checkbox).performClick();
        settings.findViewById(R.id.settings_notifications_see_profile_checkbox).performClick();
        push("{\"type\":\"arrived_message\"}");
        push("{\"type\":\"arrived_invitation\"}");
        push("{\"type\":\"profile_view\",\"message\":{\"UNIQUE_ID\":\"" + other + "\",\"NAME\":\"Rui\"}}");
        // With those three kinds off, none of the pushes may post a notification under any id.
        assertEquals(0, notifications.size());
    }
}
