/*
 * Binds each row of a news cursor to a card with the title, a relative publication time, the
 * source's logo and a thumbnail, and opens the row's link when the card is tapped. The cursor and
 * database are given at construction and shared by every bind. Each bind looks up the logo by
 * querying the channels table for the row's SOURCE name. dateMaterialDesignForNews turns the
 * stored publication time into a localized phrase such as minutes, hours or days ago.
 */
package dravarex.gayde.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import dravarex.gayde.R;

public class HomeNewsAdapter extends RecyclerView.Adapter<HomeNewsAdapter.ViewHolder> {

    Context contextActivity;
    private Cursor dataset;
    /**
     * This database is queried during each bind for the logo, so it must stay open as long as the
     * adapter binds rows.
     */
    private SQLiteDatabase db;
    float latitude;
    float longitude;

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

    public HomeNewsAdapter(Context context, Cursor cursor, SQLiteDatabase database) {
        contextActivity = context;
        dataset = cursor;
        db = database;
    }

    @Override
    public HomeNewsAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.fragment_mini_news, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(HomeNewsAdapter.ViewHolder viewHolder, int position) {

        // The cursor's single position is shared by all holders, so it must be set here before any
        // column is read.
        dataset.moveToPosition(position);

        int idxTitle = dataset.getColumnIndex("TITLE");
        int idxPubdate = dataset.getColumnIndex("PUBDATE");
        int idxDescription = dataset.getColumnIndex("DESCRIPTION");
        int idxLink = dataset.getColumnIndex("LINK");
        int idxPicture = dataset.getColumnIndex("PICTURE");
        int idxSource = dataset.getColumnIndex("SOURCE");
        int idxThumbnail = dataset.getColumnIndex("THUMBNAIL");

        if (dataset.getPosition() >= 0) {

            // These values are captured by the click listener, so a tap opens this row's link even
            // after the cursor has moved.
            final String link, source;

            link = dataset.getString(idxLink);
            source = dataset.getString(idxSource);

            TextView textViewTitle = (TextView) viewHolder.getView().findViewById(R.id.mini_news_title);
            textViewTitle.setText(dataset.getString(idxTitle));

            TextView textViewPubdate = (TextView) viewHolder.getView().findViewById(R.id.mini_news_pubdate);
            // PUBDATE must hold epoch milliseconds as text; Long.parseLong throws if it is not a
            // whole number.
            textViewPubdate.setText(dateMaterialDesignForNews(Long.parseLong(dataset.getString(idxPubdate))));

            final View view = viewHolder.getView().findViewById(R.id.home_card_news);
            //intent to open link
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // ACTION_VIEW lets the system pick an app for the link's scheme; startActivity
                    // throws ActivityNotFoundException if none can handle it.
                    contextActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                }
            });

            ImageView imageViewLogo = (ImageView) viewHolder.getView().findViewById(R.id.mini_news_logo);

            // A query runs on the UI thread for every bind; the cursor c is closed once read.
            db.beginTransaction();

            // Only the first matching channel is used, and the name is bound as a parameter, so
            // quotes in it need no escaping.
            Cursor c = db.rawQuery("SELECT LOGO FROM channels WHERE NAME = ? LIMIT 1;",
                    new String[]{String.valueOf(dataset.getString(idxSource))});
            // An unknown channel name loads no logo; the view is cleared (and any load for it
            // cancelled) so a recycled view does not keep the previous row's logo.
            if (c.moveToFirst()) {
                int idxLogo = c.getColumnIndex("LOGO");
                Picasso.with(contextActivity).load(c.getString(idxLogo)).placeholder(R.drawable.ic_news_md).into(imageViewLogo);
            } else {
                Picasso.with(contextActivity).load((String) null).into(imageViewLogo);
            }
            c.close();

            // Marking the transaction successful before endTransaction makes it commit rather than
            // roll back; the block holds only a read.
            db.setTransactionSuccessful();
            db.endTransaction();

            ImageView imageViewNews = (ImageView) viewHolder.getView().findViewById(R.id.mini_news_image);

            Log.i("LINK", dataset.getString(idxThumbnail));

            // This replaces the file name hqdefault.jpg with mqdefault.jpg in the thumbnail URL; a
            // URL without that name loads unchanged.
            String linkThumb = dataset.getString(idxThumbnail).replace("hqdefault.jpg", "mqdefault.jpg");

            // fit() waits for the view's measured size and centerCrop fills it, so the image is
            // scaled to the card.
            Picasso.with(contextActivity)
                    .load(linkThumb)
                    .placeholder(R.drawable.ic_news_md)
                    .fit()
                    .centerCrop()
                    .priority(Picasso.Priority.HIGH)
                    .into(imageViewNews);
        }
    }

    @Override
    public int getItemCount() {
        return dataset.getCount();
    }

    /**
     * Picks a phrase by how far date lies before now; the branches are tested in order and the
     * first match returns. A future date gives a negative delta and so reads as right now.
     */
    public String dateMaterialDesignForNews(Long date){

        String dateFormatted;

        long time = System.currentTimeMillis();

        long deltaTime = time - date;
        //if delta time less than 60 seconds
        if (deltaTime < (60 * 1000)){
            dateFormatted = contextActivity.getResources().getString(R.string.time_right_now);
            return dateFormatted;
        }
        // if delta time between 1 and 60 minutes
        else if (deltaTime >= (60 * 1000) && deltaTime < (60 * 60 * 1000) ){
            // Under two minutes uses the singular string. Integer division truncates, e.g. 150 000
            // ms gives "2" with the plural.
            if(deltaTime < (2 * 60 * 1000) ){
                dateFormatted = (deltaTime / (60 * 1000)) + " " + contextActivity.getResources().getString(R.string.time_min_ago);
                return dateFormatted;
            }
            else{
                dateFormatted = (deltaTime / (60 * 1000)) + " " + contextActivity.getResources().getString(R.string.time_mins_ago);
                return dateFormatted;
            }
        }
        //if delta time between 1 and 24 hours
        else if (deltaTime >= (60 * 60 * 1000) && deltaTime < (24 * 60 * 60 * 1000) ){
            // Hours follow the same split, e.g. 9 000 000 ms is 2.5 h and shows "2" with the
            // plural.
            if(deltaTime < (2 * 60 * 60 * 1000) ){
                dateFormatted = (deltaTime / (60 * 60 * 1000)) + " " + contextActivity.getResources().getString(R.string.time_hour_ago);
                return dateFormatted;
            }
            else{
                dateFormatted = (deltaTime / (60 * 60 * 1000)) + " " + contextActivity.getResources().getString(R.string.time_hours_ago);
                return dateFormatted;
            }
        }
        //days
        else if (deltaTime >= (24 * 60 * 60 * 1000) && deltaTime < (2 * 24 * 60 * 60 * 1000) ){
            //yesterday
            dateFormatted = contextActivity.getResources().getString(R.string.time_yesterday);
            return dateFormatted;
        }
        else if (deltaTime >= (24 * 60 * 60 * 1000) && deltaTime < (30L * 24 * 60 * 60 * 1000) ){
            //over a day, less than a month
            dateFormatted = (deltaTime / (24 * 60 * 60 * 1000)) + " " + contextActivity.getResources().getString(R.string.time_days_ago);
            // The yesterday branch has already taken 24 to 48 hours, so this one only sees 2 to 29
            // days, e.g. 5.5 days shows "5".
            return dateFormatted;
        }
        else if (deltaTime >= (30L * 24 * 60 * 60 * 1000) && deltaTime < (2L * 30 * 24 * 60 * 60 * 1000))
        {
            // The 30L keeps these products in long, since 30 days in milliseconds exceeds the int
            // range. Months are 30-day blocks, e.g. 45 days gives "1" with the singular.
            dateFormatted = (deltaTime / (30L * 24 * 60 * 60 * 1000)) + " " + contextActivity.getResources().getString(R.string.time_month_ago);

            return dateFormatted;
        }
        else
        {
            // This branch covers 60 days and more, e.g. 75 days gives "2" with the plural; there
            // is no unit larger than months.
            dateFormatted = (deltaTime / (30L * 24 * 60 * 60 * 1000)) + " " + contextActivity.getResources().getString(R.string.time_months_ago);

            return dateFormatted;
        }
    }
}
