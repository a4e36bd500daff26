package dravarex.gayde.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import dravarex.gayde.R;
import dravarex.gayde.activities.ChatActivity;
import dravarex.gayde.activities.DetailProfileActivity;
import dravarex.gayde.communication.Communicate;
import dravarex.gayde.utils.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class InboxAdapter extends RecyclerView.Adapter<InboxAdapter.ViewHolder> {


    Context contextActivity;

    private Cursor dataset;
    private SQLiteDatabase db;
     private SQLiteDatabase msgDB;
    float latitude;
    float longitude;
    private String profileId;
    private String profileEmail;
    private String profilePassword;

    private Handler handler;



    @Override

    public void onBindViewHolder(final ViewHolder viewHolder, int position) {
        // Rows are read from the shared cursor by position, so it must be moved before any column
        // is read. The ID column of that row is the key for both the users and messages lookups
        // below.
        dataset.moveToPosition(position);
        int idxID = dataset.getColumnIndex("ID");

        int idxTIMESTAMP = dataset.getColumnIndex("DATETIME");

        if ((dataset.getPosition() >= 0)) {
            final String index = dataset.getString(idxID);
            TextView textViewDate = (TextView) viewHolder.getView().findViewById(R.id.chat_hour_read);
            textViewDate.setText(dateMaterialDesignForInbox(dataset.getString(idxTIMESTAMP)));

            TextView textViewName = (TextView) viewHolder.getView().findViewById(R.id.chat_name_read);
             String name = "";

            db.beginTransaction();
            // Looks up the display name for this conversation. If no user row matches, the name
            // stays empty, and that empty value is what the chat screen receives on click.
            Cursor cursor = db.rawQuery("SELECT * FROM users WHERE UNIQUE_ID=?;", new String[]{String.valueOf(dataset.getString(idxID))});
            if (cursor.moveToFirst()) {
                int idxNAME = cursor.getColumnIndex("NAME");
                int idxTIMESTAMP_user = cursor.getColumnIndex("TIMESTAMP");
                try {
                    // Names are stored URL-encoded and are decoded as UTF-8 before display. A name
                    // that is not valid URL encoding, or null, is shown as stored.
                    name = URLDecoder.decode(cursor.getString(idxNAME), "UTF-8");
                    textViewName.setText(name);
                } catch (UnsupportedEncodingException | IllegalArgumentException | NullPointerException e) {
                    e.printStackTrace();
                    textViewName.setText(cursor.getString(idxNAME));
                }

            }
            cursor.close();
            db.setTransactionSuccessful();
            db.endTransaction();


            // get message
            msgDB.beginTransaction();
            // Only the newest message of the conversation is shown as the preview, selected by
            // sorting on DATETIME descending and taking one row.
            Cursor cursorMessage = msgDB.rawQuery("SELECT * FROM messages WHERE ID=? ORDER BY DATETIME DESC LIMIT 1;", new String[]{String.valueOf(dataset.getString(idxID))});
            if (cursorMessage.moveToFirst()) {
                int idxMESSAGE = cursorMessage.getColumnIndex("MESSAGE");
                int idxDIRECTION = cursorMessage.getColumnIndex("DIRECTION");
                int idxREAD = cursorMessage.getColumnIndex("READ");
                TextView textViewMessage = (TextView) viewHolder.getView().findViewById(R.id.chat_shortmessage_read);

                // Any READ value containing "NO" renders the name, date and preview in bold, any
                // other in normal type, so a recycled row does not keep an earlier row's bold.
                if (cursorMessage.getString(idxREAD).contains("NO")){
                    textViewMessage.setTypeface(null, Typeface.BOLD);
                    textViewName.setTypeface(null, Typeface.BOLD);
                    textViewDate.setTypeface(null, Typeface.BOLD);
                } else {
                    textViewMessage.setTypeface(null, Typeface.NORMAL);
                    textViewName.setTypeface(null, Typeface.NORMAL);
                    textViewDate.setTypeface(null, Typeface.NORMAL);
                }


                // Messages carrying the image or map marker show a localized label instead of
                // their raw stored text.
                if (cursorMessage.getString(idxMESSAGE).contains("GAYDE_IMAGE")){

                    textViewMessage.setText(contextActivity.getResources().getString(R.string.chat_image));
                } else if (cursorMessage.getString(idxMESSAGE).contains("GAYDE_MAP")){

                    textViewMessage.setText(contextActivity.getResources().getString(R.string.chat_location));
                } else {

                    try {
                        // Plain text is URL-decoded as UTF-8 before smiley substitution. Text
                        // that is not valid URL encoding is shown as stored.
                        textViewMessage.setText(TextUtils.getSmiledText(contextActivity, URLDecoder.decode(cursorMessage.getString(idxMESSAGE), "UTF-8")));
                    } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                        e.printStackTrace();
                        textViewMessage.setText(cursorMessage.getString(idxMESSAGE));
                    }
                }
            }
            cursorMessage.close();
            msgDB.setTransactionSuccessful();
            msgDB.endTransaction();


            ImageView imageViewChat = (ImageView) viewHolder.getView().findViewById(R.id.profile_image);
            // The photo is requested by the conversation ID. The placeholder shows until the image
            // loads or if loading fails.
            Picasso.with(contextActivity).load("http://www.photohost.example/api_v3/photos/photo.php?id=" + dataset.getString(idxID) + "&category=users" + "&density=0").placeholder(R.drawable.ic_person_md).priority(Picasso.Priority.HIGH).into(imageViewChat);

            imageViewChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    Intent intent = new Intent(contextActivity, DetailProfileActivity.class);
                    intent.putExtra("detailId", index);
                    intent.putExtra("chat", true);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        contextActivity.startActivity(intent);
                    } else {
                        contextActivity.startActivity(intent);
                    }

                }
            });

            // The name is copied into a final local so the click listener below can capture it.
            final String finalName = name;
            viewHolder.getView().findViewById(R.id.messenger_framecontent).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intentDetail = new Intent(contextActivity, ChatActivity.class);
                    intentDetail.putExtra("CHAT ID", index);
                    intentDetail.putExtra("name", finalName);
                    contextActivity.startActivity(intentDetail);
                }
            });

            viewHolder.getView().findViewById(R.id.messenger_framecontent).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    Vibrator vibe = (Vibrator) contextActivity.getSystemService(Context.VIBRATOR_SERVICE);
                    vibe.vibrate(50);

                    // The order of these items must match the case numbers in the switch below: 0
                    // is add friend, 1 is delete, 2 is the third option.
                    CharSequence items[] = new CharSequence[] {

                            contextActivity.getResources().getString(R.string.chat_add_friend),
                            contextActivity.getResources().getString(R.string.chat_delete_conversation),
                            contextActivity.getResources().getString(R.string.chat_unread)};

                    AlertDialog.Builder builder = new AlertDialog.Builder(contextActivity);
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    // Sends a friend request from the logged-in profile (ID1) to
                                    // this conversation's user (ID2).
                                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                                    params.add(new BasicNameValuePair("tag", "gayde_set_friendrequest"));
                                    params.add(new BasicNameValuePair("ID1", profileId));
                                    params.add(new BasicNameValuePair("ID2", index));
                                    Communicate communicateFriend = new Communicate(contextActivity, true);
                                    communicateFriend.execute(params);
                                    handler.sendEmptyMessage(0);
                                    break;
                                case 1:

                                    // Deletes every stored message for this conversation ID on a
                                    // background thread.
                                    Thread threadDelete = new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            String sql = "DELETE FROM messages WHERE ID=?;";
                                            msgDB.beginTransaction();
                                            msgDB.execSQL(sql, new Object[]{String.valueOf(index)});
                                            msgDB.setTransactionSuccessful();
                                            msgDB.endTransaction();
                                            // Each option signals the handler with message 0;
                                            // here once the delete has finished.
                                            handler.sendEmptyMessage(0);
                                        }
                                    });
                                    threadDelete.setPriority(Thread.MAX_PRIORITY);
                                    threadDelete.start();
                                    break;
                                case 2:

                                    Thread threadUnread = new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Sets READ to 'NO' for every message of this
                                            // conversation.
                                            String sql = "UPDATE messages SET READ = 'NO'  WHERE ID=?;";
                                            msgDB.beginTransaction();
                                            msgDB.execSQL(sql, new Object[]{String.valueOf(index)});
                                            msgDB.setTransactionSuccessful();
                                            msgDB.endTransaction();
                                            handler.sendEmptyMessage(0);
                                        }
                                    });
                                    threadUnread.setPriority(Thread.MAX_PRIORITY);
                                    threadUnread.start();
                                    break;
                            }
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();

                    // Consumed, so the click listener does not also open the chat.
                    return true;
                }
            });

        }
    }


    /**
     * The cursor supplies one row per conversation, and each row needs at least ID and DATETIME.
     * The database handles are used directly for per-row lookups and writes. The handler receives
     * message 0 after each long-press action.
     */
    public InboxAdapter(Context context, Cursor cursor, SQLiteDatabase database, SQLiteDatabase messageDB, String profileId, String profileEmail, String profilePassword, Handler handler) {
        this.contextActivity = context;
        this.dataset = cursor;
        this.db = database;
        this.msgDB = messageDB;

        this.profileId = profileId;
        this.profileEmail = profileEmail;
        this.profilePassword = profilePassword;

        this.handler = handler;
    }


    @Override
    public InboxAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.fragment_messengerread, viewGroup, false);
        return new ViewHolder(v);
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final View view;


        public ViewHolder(View v) {
            super(v);
            view = v;
        }

        public View getView() {
            return view;
        }

    }

    @Override
    public int getItemCount() {
        // The item count is the cursor's row count, so the list reflects only what the cursor held
        // when it was passed in.
        return dataset.getCount();
    }


    /**
     * Turns a UTC "yyyy-MM-dd HH:mm:ss" timestamp into a relative, localized label. Each bucket
     * divides the elapsed milliseconds and truncates the result.
     */
    public String dateMaterialDesignForInbox(String datestr) {

        //input format: %Y-%m-%d %H:%M:%S
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Stored times are UTC and are compared against the current UTC time, so the device time
        // zone does not shift the result.
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = null;
        try {
            date = f.parse(datestr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        String timeCalculated;

        Log.i("DATE INBOX", TextUtils.GetUTCdatetimeAsString() + "/" + datestr);
        long millis = System.currentTimeMillis();
        // deltaTime is in milliseconds. For example, a message 90,000 ms old falls in the minutes
        // bucket: 90,000 / 60,000 = 1, giving "1" with the singular minute string.
        long deltaTime = TextUtils.GetUTCdatetimeAsDate().getTime() - date.getTime();
        // Anything under one minute, including a timestamp slightly in the future (negative
        // delta), shows as "right now".
        if (deltaTime < 1000 * 60) {
            timeCalculated = contextActivity.getResources().getString(R.string.time_right_now);
        } else if (deltaTime >= 1000 * 60 && deltaTime < 60 * 60 * 1000) {
            //calculate in minutes
            if (deltaTime < 1000 * 60 * 2) {
                // The singular string is used only below 2 minutes. From 2 to 59 minutes the
                // plural string is used.
                timeCalculated = (deltaTime / (1000 * 60)) + " " + contextActivity.getResources().getString(R.string.time_min_ago);} else {
                timeCalculated = (deltaTime / (1000 * 60)) + " " + contextActivity.getResources().getString(R.string.time_mins_ago);
            }


        } else if (deltaTime >= 60 * 60 * 1000 && deltaTime < 1000 * 60 * 60 * 24) {
            //calculate in hours
            if (deltaTime < 1000 * 60 * 60 * 2) {
                // The hour buckets work the same way. For example, 3 h 10 min is 11,400,000 ms,
                // and 11,400,000 / 3,600,000 = 3 hours, using the plural string.
                timeCalculated = (deltaTime / (1000 * 60 * 60)) + " " + contextActivity.getResources().getString(R.string.time_hour_ago);
            }
            else {
                timeCalculated = (deltaTime / (1000 * 60 * 60)) + " " + contextActivity.getResources().getString(R.string.time_hours_ago);
            }


        } else if (deltaTime >= 1000 * 60 * 60 * 24 && deltaTime < 1000 * 60 * 60 * 24 * 2) {
            //yesterday
            timeCalculated = contextActivity.getResources().getString(R.string.time_yesterday);


        } else if (deltaTime >= 1000 * 60 * 60 * 24 && deltaTime < 1000L * 60 * 60 * 24 * 30) {
            //calculate in days
            timeCalculated = (deltaTime / (1000 * 60 * 60 * 24)) + " " + contextActivity.getResources().getString(R.string.time_days_ago);


        } else if (deltaTime >= 1000L * 60 * 60 * 24 * 30 && deltaTime < 1000L * 60 * 60 * 24 * 30 * 2) {
            //calculate in months
            timeCalculated = (deltaTime / ((long) 1000 * 60 * 60 * 24 * 30)) + " " + contextActivity.getResources().getString(R.string.time_month_ago);
        } else {
            //calculate in months
            timeCalculated = (deltaTime / (1000L * 60 * 60 * 24 * 30)) + " " + contextActivity.getResources().getString(R.string.time_months_ago);
        }

        return timeCalculated;
    }

}
