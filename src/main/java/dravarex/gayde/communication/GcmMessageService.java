/*
 * An IntentService that handles push messages delivered through GoogleCloudMessaging. Each intent
 * carries JSON text under "message" whose "type" picks one action. It can show a profile-view
 * notification, answer an alive check, show an event invitation, or show a message notification
 * and then fetch, store and broadcast new messages. Three of these are gated by boolean
 * preferences that default to true. onHandleIntent opens the databases before writeMessageReceived
 * can need msgDB. It releases the wake lock after the main try block, so exceptions caught there
 * still reach that release.
 */
package dravarex.gayde.communication;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import dravarex.gayde.R;
import dravarex.gayde.activities.ChatActivity;
import dravarex.gayde.activities.DetailProfileActivity;
import dravarex.gayde.activities.EventsActivity;
import dravarex.gayde.activities.InboxActivity;
import dravarex.gayde.activities.NearbyActivity;
import dravarex.gayde.utils.ImageUtils;
import dravarex.gayde.utils.MyConstants;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GcmMessageService extends IntentService {

    /**
     * Raw JSON payload taken from the intent extras, replaced on every intent.
     */
    String message;
    /**
     * These four flags are reread from preferences for each intent, so a settings change applies
     * to the next push.
     */
    Boolean notificationEvent;
    Boolean notificationFriend;
    Boolean notificationProfileView;
    Boolean notificationMessage;
    /**
     * msgDB receives rows from writeMessageReceived.
     */
    SQLiteDatabase msgDB, db;
    String profileEmail;
    String profilePassword;
    String profileName;
    String profileId;

    public GcmMessageService() {
        // IntentService uses this name for its worker thread.
        super("GcmMessageHandler");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Bundle extras = intent.getExtras();

        // Runs before the try block, so an SQLException here skips all handling, including the
        // wake-lock release.
        openDatabase();

        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

        // The returned type is discarded; dispatch relies on the JSON "type" field instead.
        gcm.getMessageType(intent);

        try {
            // Missing extras or unparsable JSON end in the outer catch, and no notification is
            // shown.
            message = extras.getString("message");

            SharedPreferences pref = getApplicationContext().getSharedPreferences("myPrefs", MODE_PRIVATE);
            notificationEvent = pref.getBoolean("notificationEvent", true);
            notificationFriend = pref.getBoolean("notificationFriend", true);
            notificationProfileView = pref.getBoolean("notificationProfileView", true);
            notificationMessage = pref.getBoolean("notificationMessage", true);

            JSONObject JSON = new JSONObject(message);
            String type = JSON.getString("type");
            // Stays null when the payload has no nested "message"; only the profile_view branch
            // reads it, which would then end in the outer catch.
            JSONObject original_message = null;
            try {
                original_message = JSON.getJSONObject("message");
            } catch(Exception e) {
                e.printStackTrace();
            }

            // Runs only when profile-view notifications are enabled, and uses the viewer's
            // UNIQUE_ID both for the photo and for the screen opened on tap.
            if (type.equals("profile_view") && notificationProfileView) {
                // getBitmapFromURL returns null when the download fails or the data is not an
                // image.
                Bitmap bitmap = getBitmapFromURL("http://www.api-host.example/api_v3/photos/photo.php?id="+original_message.getString("UNIQUE_ID")+"&category=" + "users" + "&density=0");
                bitmap = ImageUtils.getCircularBitmap(bitmap);
                NotificationManager NM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(this)
                                .setLights(getResources().getColor(R.color.apptheme_primary_dark), 1000, 300)
                                .setSmallIcon(R.drawable.notification_icon_white)
                                .setContentTitle(URLDecoder.decode(original_message.getString("NAME"), "UTF-8") + " " + getResources().getString(R.string.chatting_notification_profile))
                                .setContentText(getResources().getString(R.string.chatting_notification))
                                .setColor(getResources().getColor(R.color.apptheme_primary))
                                .setLargeIcon(bitmap)
                                .setAutoCancel(true)
                                .setSound(Uri.parse("android.resource://"
                                        + getApplicationContext().getPackageName() + "/"
                                        + R.raw.ringing));

                Intent resultIntent = new Intent(this, DetailProfileActivity.class);
                resultIntent.putExtra("detailId", original_message.getString("UNIQUE_ID"));
                // Distance is sent as the fixed text "0".
                resultIntent.putExtra("detailDistance", "0");
                resultIntent.putExtra("detailDescription", original_message.getString("DESCRIPTION"));
                resultIntent.putExtra("detailAge", original_message.getString("AGE"));
                resultIntent.putExtra("detailOrientation", original_message.getString("ORIENTATION"));
                resultIntent.putExtra("detailRelationship", original_message.getString("RELATIONSHIP"));
                resultIntent.putExtra("detailVisualizations", original_message.getString("VISUALIZATIONS"));
                resultIntent.putExtra("detailGender", original_message.getString("GENDER"));
                resultIntent.putExtra("detailName", original_message.getString("NAME"));

                TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

                // The back stack comes from the parent chain the manifest declares for
                // NearbyActivity, with the detail screen pushed on top.
                stackBuilder.addParentStack(NearbyActivity.class);

                stackBuilder.addNextIntent(resultIntent);

                // FLAG_CANCEL_CURRENT cancels an earlier matching pending intent, so the tap
                // carries this push's extras, not an older one's.
                PendingIntent resultPendingIntent =
                        stackBuilder.getPendingIntent(
                                0,
                                PendingIntent.FLAG_CANCEL_CURRENT
                        );
                mBuilder.setContentIntent(resultPendingIntent);
                // A fixed id per kind means a new profile view replaces the previous notification
                // instead of stacking.
                NM.notify(MyConstants.GAYDE_NOTIFICATION_PROFILE_VIEW, mBuilder.build());
            } else if(type.equals("alive_check")) {
                SharedPreferences settings = getApplicationContext().getSharedPreferences("myPrefs", MODE_PRIVATE);
                profileName = settings.getString("profileName", "");
                profileId = settings.getString("profileId", "");
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("tag", "gayde_set_alive"));
                params.add(new BasicNameValuePair("ID", profileId));
                Communicate communicate = new Communicate(getApplicationContext(), true);
                communicate.execute(params);
            }

            else if(type.equals("arrived_invitation") && notificationEvent) {
                NotificationManager NM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(this)
                                .setLights(getResources().getColor(R.color.apptheme_primary_dark), 1000, 300)
                                .setSmallIcon(R.drawable.notification_icon_white)
                                .setContentTitle("Gayde")
                                .setAutoCancel(true)
                                .setContentText(getResources().getString(R.string.arriving_events))
                                .setColor(getResources().getColor(R.color.apptheme_primary))
                                .setSound(Uri.parse("android.resource://"
                                        + getApplicationContext().getPackageName() + "/"
                                        + R.raw.ringing));

                Intent resultIntent = new Intent(this, EventsActivity.class);

                TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

                stackBuilder.addParentStack(EventsActivity.class);

                stackBuilder.addNextIntent(resultIntent);

                PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
                                0,
                                PendingIntent.FLAG_CANCEL_CURRENT
                        );
                mBuilder.setContentIntent(resultPendingIntent);
                NM.notify(MyConstants.GAYDE_NOTIFICATION_INVITATION, mBuilder.build());
            }
            else if(type.equals("arrived_message") && notificationMessage) {
                NotificationManager NM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(this)
                                .setLights(getResources().getColor(R.color.apptheme_primary_dark), 1000, 300)
                                .setSmallIcon(R.drawable.notification_icon_white)
                                .setContentTitle("Gayde")
                                .setAutoCancel(true)
                                .setContentText(getResources().getString(R.string.arriving_message))
                                .setColor(getResources().getColor(R.color.apptheme_primary))
                                .setSound(Uri.parse("android.resource://"
                                        + getApplicationContext().getPackageName() + "/"
                                        + R.raw.ringing));

                Intent resultIntent = new Intent(this, InboxActivity.class);

                TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

                // Back from InboxActivity leads through ChatActivity's declared parents.
                stackBuilder.addParentStack(ChatActivity.class);

                stackBuilder.addNextIntent(resultIntent);

                PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_CANCEL_CURRENT
                );
                mBuilder.setContentIntent(resultPendingIntent);
                NM.notify(MyConstants.GAYDE_NOTIFICATION_MESSAGE, mBuilder.build());

                // get profileId from profile
                SharedPreferences settings = getApplicationContext().getSharedPreferences("myPrefs", MODE_PRIVATE);
                profileName = settings.getString("profileName", "");
                profileId = settings.getString("profileId", "");
                //query and insert messages into db
                try {
                    //query messages for this profile
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("tag", "gayde_get_messages"));
                    params.add(new BasicNameValuePair("ID", profileId));
                    Communicate communicate = new Communicate(getApplicationContext(), true);
                    communicate.execute(params);
                    // get() blocks until the AsyncTask finishes; this is possible because
                    // onHandleIntent runs on a worker thread.
                    JSONObject json = communicate.get();
                    // A reply without "messages" throws a JSONException that is caught below, so
                    // nothing is stored but the broadcast still goes out; a null reply instead
                    // ends in the outer catch.
                    JSONArray messages = json.getJSONArray("messages");

                    for (int i = 0; i < messages.length(); i++) {
                        //insert message into database
                        writeMessageReceived(messages.getJSONObject(i).getString("ID_RECEIVER"), messages.getJSONObject(i).getString("ID_SENDER"), messages.getJSONObject(i).getString("MESSAGE"), messages.getJSONObject(i).getString("TIMESTAMP"));
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                //announce that new messages have been stored
                Intent intentBroadcast = new Intent("GCMBROADCAST");
                sendBroadcast(intentBroadcast);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Releases the wake lock held for this intent.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }


    //open or create the databases
    public void openDatabase() throws SQLException {
        // Called on every intent; openOrCreateDatabase creates each file on first use and opens it
        // afterwards.
        msgDB = this.openOrCreateDatabase("messages", MODE_PRIVATE, null);
        db = this.openOrCreateDatabase("database", MODE_PRIVATE, null);

    }

    //stores a received message
    public void writeMessageReceived(String ID, String senderID, String MESSAGE, String DATETIME) {
        // The ID column receives senderID, and the first parameter does not enter the row. Each
        // row is marked INBOUND and unread ('NO').
        msgDB.beginTransaction();
        msgDB.execSQL("INSERT INTO messages (ID,DIRECTION,MESSAGE,READ,DATETIME) VALUES(?,'INBOUND',?,'NO',?);", new Object[]{senderID, MESSAGE, DATETIME});
        msgDB.setTransactionSuccessful();
        msgDB.endTransaction();
    }

    /**
     * Makes a plain GET and decodes the body; on an IOException it returns null.
     */
    public Bitmap getBitmapFromURL(String strURL) {
        Bitmap myBitmap = null;
        try {
            URL url = new URL(strURL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            myBitmap = BitmapFactory.decodeStream(input);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return myBitmap;
    }
}
