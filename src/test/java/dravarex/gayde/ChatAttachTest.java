/*
 * Drives ChatActivity's attach panel under Robolectric with native graphics and checks what
 * reaches the other account through the server's message and friendship calls. Before each test,
 * signIn registers Media as the media store's provider and creates this phone's account plus a
 * second account, whose id and email the helpers use to read its inbox and friend requests. attach
 * opens the panel and taps one action. received polls the other account's inbox. photo writes a
 * small red JPEG. served waits for the chat to download a picture and returns the server's HTTP
 * status for it. Media.picture is static and is set by the gallery test before the pick result is
 * delivered.
 */
package dravarex.gayde;

import static dravarex.gayde.ChatTest.bubble;
import static dravarex.gayde.ChatTest.bubbles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import dravarex.gayde.activities.ChatActivity;
import dravarex.gayde.utils.MyConstants;

/** Chat's attach panel: location with directions, a picture from the gallery or the camera, friend, unfriend, report. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatAttachTest {

    /**
     * JUnit creates a new instance for each test, so Flow.email() runs once per test; me and other
     * are filled in by signIn.
     */
    String me, other, otherEmail = Flow.email();

    /** The phone's media store: the gallery's one picture, and a scan that leaves a camera's file as it is. */
    public static class Media extends ContentProvider {
        /**
         * Static because Robolectric, not the test, creates the provider instance;
         * galleryPictureIsUploadedAndShown sets it to the JPEG's path.
         */
        static String picture;

        public boolean onCreate() {
            return true;
        }

        /**
         * Ignores the uri, columns, selection and order. Every query gets one row whose DATA
         * column is picture, so any image uri the app resolves, such as media/7, maps to that
         * file.
         */
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            c.addRow(new Object[]{picture});
            return c;
        }

        /**
         * The method name and extras are ignored; only path matters, returned as a file Uri under
         * EXTRA_STREAM.
         */
        public Bundle call(String method, String path, Bundle extras) {
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return scanned;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String where, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String where, String[] args) {
            return 0;
        }
    }

    @Before
    public void signIn() throws Exception {
        // Registered first, so the chat's media store queries and calls reach Media rather than
        // Robolectric's default provider.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        Flow.phone();
        me = Flow.me("Attach");
        other = Flow.account("Bea", otherEmail, 38.7, -9.1);
    }

    /** The messages the other account gets from the stand-in, waiting until there are at least n. */
    private JSONArray received(int n) throws Exception {
        JSONArray all = new JSONArray();
        // Polls every 100 ms, appending each poll's messages, until at least n are gathered or 5
        // seconds pass. When time runs out the result can hold fewer than n, which the callers'
        // asserts then catch.
        for (long end = System.currentTimeMillis() + 5000; all.length() < n && System.currentTimeMillis() < end; Thread.sleep(100)) {
            JSONArray got = Flow.post("tag", "gayde_get_messages", "ID", other, "EMAIL", otherEmail, "PASSWORD", "secret").getJSONArray("messages");
            for (int i = 0; i < got.length(); i++) all.put(got.get(i));
        }
        return all;
    }

    /**
     * Read fresh on every call, so polling loops see each change the app makes.
     */
    private JSONArray friends() throws Exception {
        return Flow.post("tag", "gayde_get_friendrequests", "ID", other, "EMAIL", otherEmail, "PASSWORD", "secret").getJSONArray("friends_requests");
    }

    /**
     * The order matters: chat_add opens the panel, and only then can the action view inside it be
     * clicked.
     */
    private void attach(ChatActivity chat, int action) {
        chat.findViewById(R.id.chat_add).performClick();
        chat.findViewById(action).performClick();
    }

    private static void photo(File file) throws Exception {
        // A 64x48 red bitmap compressed as JPEG at quality 90. mkdirs is needed because the
        // camera's output path can sit in a folder that does not exist yet.
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** Waits for the chat's bubble to have downloaded the picture; answers how the stand-in serves it. */
    private int served(String message) throws Exception {
        // An image message is "GAYDE_IMAGE:" followed by a file name; for example
        // "GAYDE_IMAGE:a.jpg" gives "a.jpg", which is looked for under MyConstants.PATH and asked
        // of the server.
        String file = message.substring("GAYDE_IMAGE:".length());
        assertTrue(Flow.until(() -> new File(MyConstants.PATH + file).length() > 0, 5000));
        // Only the response code is returned; the tests expect 200, meaning the server holds the
        // uploaded file.
        return ((HttpURLConnection) new URL("http://www.chatservice.example/api_v3/photos/chat.php?file=" + file).openConnection()).getResponseCode();
    }

    @Test
    public void locationShowsAMapBubbleThatGivesDirections() throws Exception {
        // The stored position is what the map message carries: 38.72 and -9.14 become
        // "GAYDE_MAP:38.72:-9.14".
        Flow.prefs().edit().putFloat("latitude", 38.72f).putFloat("longitude", -9.14f).commit();
        ChatActivity chat = Flow.chat(other).get();
        attach(chat, R.id.dialog_location);
        // After an action the panel is hidden as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, chat.findViewById(R.id.dialog_chat).getVisibility());
        assertTrue(Flow.until(() -> bubble(chat, 0) != null, 5000));
        JSONArray got = received(1);
        assertEquals("GAYDE_MAP:38.72:-9.14", got.getJSONObject(0).getString("MESSAGE"));
        bubble(chat, 0).findViewById(R.id.cardView_chat_received_image).performClick();
        // Item 3 of the bubble's dialog asks for walking directions. Both ends of the route are
        // the stored position, because this phone both sent the map and is asking the way.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        Intent maps = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertEquals("http://maps.google.com/maps?saddr=38.72,-9.14&daddr=38.72,-9.14&dirflg=w", maps.getDataString());
    }

    @Test
    public void galleryPictureIsUploadedAndShown() throws Exception {
        File picked = new File(Flow.app().getCacheDir(), "beach.jpg");
        photo(picked);
        // Its content is never read: Media answers any query with Media.picture, so the picked
        // file is beach.jpg.
        Uri uri = Uri.parse("content://media/external/images/media/7");
        Media.picture = picked.getPath();
        ChatActivity chat = Flow.chat(other).get();
        attach(chat, R.id.dialog_attach);
        // In the attach dialog, item 1 is the gallery and item 0 is the camera.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The result goes straight to the activity's onActivityResult, with the uri as data, as
        // the gallery would return it.
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        assertTrue(Flow.until(() -> bubble(chat, 0) != null, 5000));
        JSONArray got = received(1);
        // Exactly one message: a single pick must cause a single upload and message.
        assertEquals(1, got.length());
        assertEquals(200, served(got.getJSONObject(0).getString("MESSAGE")));
    }

    @Test
    public void cameraPictureIsSentOnce() throws Exception {
        ActivityController<ChatActivity> screen = Flow.chat(other);
        ChatActivity chat = screen.get();
        attach(chat, R.id.dialog_attach);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // While the camera is in front, the chat is paused and stopped, as on a phone. The file is
        // written to the EXTRA_OUTPUT path before the result arrives, because RESULT_OK carries no
        // data intent and the app has to read that file itself.
        screen.pause().stop();
        photo(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
        screen.restart().start().resume();
        // The count of exactly 1 catches a second send made on resume.
        assertTrue(Flow.until(() -> bubbles(chat) == 1 && bubble(chat, 0) != null, 5000));
        JSONArray got = received(1);
        assertEquals(1, got.length());
        assertEquals(200, served(got.getJSONObject(0).getString("MESSAGE")));
        // leaving the chat and coming back sends nothing more
        screen.pause().stop().restart().start().resume();
        // The condition is always false, so this just waits 1.5 s to give any resend time to
        // arrive.
        Flow.until(() -> false, 1500);
        assertEquals(0, received(0).length());
        assertEquals(1, bubbles(chat));
        // the camera opened again and cancelled sends nothing either
        attach(chat, R.id.dialog_attach);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        camera = shadowOf(chat).getNextStartedActivityForResult().intent;
        screen.pause().stop();
        // A cancelled capture writes no file and must add no bubble.
        shadowOf(chat).receiveResult(camera, Activity.RESULT_CANCELED, null);
        screen.restart().start().resume();
        // Gives any wrong bubble 3 s to appear; the result is ignored and the count is checked on
        // the next line.
        Flow.until(() -> bubbles(chat) > 1, 3000);
        assertEquals(1, bubbles(chat));
    }

    @Test
    public void friendRequestUnfriendAndReport() throws Exception {
        ChatActivity chat = Flow.chat(other).get();
        // dialog_add sends a friend request, which the other account then lists with ID_FRIEND1
        // set to me.
        attach(chat, R.id.dialog_add);
        assertTrue(Flow.until(() -> {
            try {
                // Any exception from the request counts as not yet, so the poll keeps trying until
                // the timeout.
                return friends().length() == 1 && friends().getJSONObject(0).getString("ID_FRIEND1").equals(me);
            } catch (Exception e) {
                return false;
            }
        }, 5000));
        // The other account accepts through the server, after which FRIENDS reads "1".
        Flow.post("tag", "gayde_set_friendship", "ID1", me, "ID2", other, "EMAIL", otherEmail, "PASSWORD", "secret");
        assertEquals("1", friends().getJSONObject(0).getString("FRIENDS"));
        // dialog_block ends the friendship, and the request list empties.
        attach(chat, R.id.dialog_block);
        assertTrue(Flow.until(() -> {
            try {
                return friends().length() == 0;
            } catch (Exception e) {
                return false;
            }
        }, 5000));
        attach(chat, R.id.dialog_report);
        // The report dialog is a plain Dialog, so it is found with ShadowDialog rather than
        // ShadowAlertDialog.
        Dialog report = ShadowDialog.getLatestDialog();
        ((RadioButton) report.findViewById(R.id.dialog_report_options_prostitution)).setChecked(true);
        ((EditText) report.findViewById(R.id.dialog_report_options_report)).setText("Spam");
        report.findViewById(R.id.dialog_report_submit).performClick();
        // Runs the main looper's pending work so the submit's dismissal is done before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(report.isShowing());
        assertEquals(View.INVISIBLE, chat.findViewById(R.id.dialog_chat).getVisibility());
    }
}
