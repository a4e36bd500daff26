package dravarex.gayde.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import dravarex.gayde.R;
import dravarex.gayde.activities.ChatActivity;
import dravarex.gayde.utils.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Binds one row per chat from a cursor the adapter shares with its owner; the cursor is public, so
 * the owner can reach or swap it without going through the adapter.
 */
public class HomeChatAdapter extends RecyclerView.Adapter<HomeChatAdapter.ViewHolder> {
    Context contextActivity;
    public Cursor dataset;
    private SQLiteDatabase database;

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

    /**
     * The cursor and database must stay open while the list is shown, because every bind reads
     * from them and getItemCount asks the cursor for its count.
     */
    public HomeChatAdapter(Context activity, Cursor mCursor, SQLiteDatabase database) {
        contextActivity = activity;
        dataset = mCursor;
        this.database = database;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup,
                                                   int viewType) {
        // create a new view
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.fragment_mini_chat, viewGroup, false); //Inflating the layout
        return new ViewHolder(v); //Creating the ViewHolder and passing the object of type view

    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        dataset.moveToPosition(position);
        int idxID = dataset.getColumnIndex("ID");
        final int idxMESSAGE = dataset.getColumnIndex("MESSAGE");
        final int idxDIRECTION = dataset.getColumnIndex("DIRECTION");
        int idxREAD = dataset.getColumnIndex("READ");
        int idxTIMESTAMP = dataset.getColumnIndex("DATETIME");
        // moveToPosition leaves the cursor at -1 only when asked for a negative position, so a row
        // is filled in only when the move landed on a real row.
        if(dataset.getPosition() >= 0) {
            //Getting the user name
            TextView userName = ((TextView) viewHolder.getView().findViewById(R.id.fragment_mini_chat_user));
            database.beginTransaction();
            // The chat row's ID is used as the user's UNIQUE_ID, and the user's name is looked up
            // once per bind, so each scroll runs one query on the calling thread.
            Cursor user = database.rawQuery("SELECT * FROM users WHERE UNIQUE_ID=?;", new String[]{String.valueOf(dataset.getString(idxID))});
            // The name stays empty when no user matches; the click below then passes an empty
            // name, and the name view keeps whatever a recycled holder last showed. A name that is
            // not valid URL encoding, or null, is shown as stored.
            String name = "";
            if(user.moveToFirst()) {
                final int idxNAME = user.getColumnIndex("NAME");
                try {
                    //Decoding the URL-encoded name
                    name = (URLDecoder.decode(user.getString(idxNAME), "UTF-8"));
                    userName.setText(name);
                } catch (UnsupportedEncodingException | IllegalArgumentException | NullPointerException e) {
                    e.printStackTrace();
                    userName.setText(user.getString(idxNAME));
                }
            }
            user.close();
            // The transaction is always marked successful, because the lookup only reads.
            database.setTransactionSuccessful();
            database.endTransaction();
            //Getting the message
            TextView message = ((TextView) viewHolder.getView().findViewById(R.id.fragment_mini_chat_message));
            try {
                // Messages are stored URL-encoded, so they are decoded before smiley markup is
                // added; text that is not valid URL encoding is shown as stored.
                message.setText(TextUtils.getSmiledText(contextActivity, URLDecoder.decode(dataset.getString(idxMESSAGE), "UTF-8")));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                e.printStackTrace();
                message.setText(dataset.getString(idxMESSAGE));
            }
            // Bold for unread rows and normal otherwise, so a recycled view that once showed an
            // unread chat does not stay bold.
            if(dataset.getString(idxREAD).contains("NO")) {
                message.setTypeface(null, Typeface.BOLD);
            } else {
                message.setTypeface(null, Typeface.NORMAL);
            }
            //If an image has been sent, we write it down
            if(dataset.getString(idxMESSAGE).contains("GAYDE_IMAGE")) {
                message.setText(contextActivity.getResources().getString(R.string.chat_image));
            } else if(dataset.getString(idxMESSAGE).contains("GAYDE_MAP")) {
                message.setText(contextActivity.getResources().getString(R.string.chat_location));
            }
            //Getting the time
            TextView time = ((TextView) viewHolder.getView().findViewById(R.id.mini_chat_time));
            time.setText(dateForChat(dataset.getString(idxTIMESTAMP)));
            //Getting the user image
            ImageView userImage = (ImageView) viewHolder.getView().findViewById(R.id.fragment_mini_chat_image);
            // The photo is fetched by the same ID used for the user lookup, with the placeholder
            // shown until it loads or when it fails.
            Picasso.with(contextActivity)
                    .load("http://www.photos-host.example/api_v3/photos/photo.php?id=" + dataset.getString(idxID) + "&category=users&density=0")
                    .placeholder(R.drawable.ic_person_md)
                    .priority(Picasso.Priority.HIGH)
                    .into(userImage);

            //Configure button listener
            final String index = dataset.getString(idxID);
            // A final copy is needed so the anonymous listener can capture the name read during
            // this bind.
            final String finalName = name;
            viewHolder.getView().findViewById(R.id.home_card_chat).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Starting the chat activity
                    Intent intentDetail = new Intent(contextActivity, ChatActivity.class);
                    intentDetail.putExtra("CHAT ID", index);
                    intentDetail.putExtra("name", finalName);
                    contextActivity.startActivity(intentDetail);
                }
            });
            viewHolder.getView().findViewById(R.id.home_card_chat).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return false;
                }
            });
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return dataset.getCount();
    }

    /**
     * Turns a "yyyy-MM-dd HH:mm:ss" timestamp, read as UTC, into a "time ago" label. For example,
     * 150000 ms ago gives 150000/60000 = 2 with the plural minutes string. A parse failure leaves
     * date null, and the next line then throws.
     */
    public String dateForChat(String datestr) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = null;
        try {
            date = f.parse(datestr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Negative deltas, for times in the future, fall into the first branch and read as "right
        // now".
        long deltaTime = System.currentTimeMillis() - date.getTime();//returns millis
        String dateFormatted = null;
        if(deltaTime < 60000) { //Menos de 1 minuto
            dateFormatted = contextActivity.getResources().getString(R.string.time_right_now);
        } else if(deltaTime >= 60000 && deltaTime < 3600000) { //De 1 minuto a 1 hora
            if(deltaTime < 120000) {
                dateFormatted = deltaTime/60000 + " " + contextActivity.getResources().getString(R.string.time_min_ago);
            } else {
                dateFormatted = deltaTime/60000 + " " + contextActivity.getResources().getString(R.string.time_mins_ago);
            }
        } else if (deltaTime >= 3600000 && deltaTime < 86400000) { //De 1 hora a 1 dia
            if(deltaTime < 7200000) {
                dateFormatted = deltaTime/3600000 + " " + contextActivity.getResources().getString(R.string.time_hour_ago);
            } else {
                dateFormatted = deltaTime/3600000 + " " + contextActivity.getResources().getString(R.string.time_hours_ago);
            }
        } else if (deltaTime >= 86400000 && deltaTime < 172800000) { //De 1 a 2 dias -> Ontem
            dateFormatted = contextActivity.getResources().getString(R.string.time_yesterday);
        } else if (deltaTime >= 86400000 && deltaTime < 2592000000L) { //2+ dias, menos de 30 dias
            dateFormatted = deltaTime/86400000 + " " + contextActivity.getResources().getString(R.string.time_days_ago);
        } else if (deltaTime >= 2592000000L && deltaTime < 5184000000L) { //30 días hasta 2 meses
            dateFormatted = deltaTime/2592000000L + " " + contextActivity.getResources().getString(R.string.time_month_ago);
        } else {
            dateFormatted = deltaTime/2592000000L + " " + contextActivity.getResources().getString(R.string.time_months_ago);
        }
        return dateFormatted;
    }
}
