/*
 * Binds rows of a news cursor to cards in a RecyclerView. Each bind moves the shared cursor to the
 * row and reads its columns by name. It fills in the title, a relative publish time, the HTML
 * description, a thumbnail, the source tag and a channel logo, which it looks up by source in the
 * channels table of the given database. Tapping a card opens the row's link, and the share button
 * sends that link as plain text through a chooser. Every bind moves the cursor's position, so any
 * other reader of the same cursor sees it moved.
 */
package dravarex.gayde.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bluejamesbond.text.DocumentView;
import com.squareup.picasso.Picasso;

import dravarex.gayde.R;
import dravarex.gayde.views.CircularImageView;
import dravarex.gayde.views.SwipeDismissTouchListener;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class NewsActivityAdapter extends RecyclerView.Adapter<NewsActivityAdapter.ViewHolder> {

    /**
     * Rows to show, one per list item; getItemCount follows its row count.
     */
    private Cursor dataset;

    /**
     * Used on each bind to look up the logo of the row's source channel.
     */
    SQLiteDatabase db;
    Context contextActivity;

    /**
     * Pixel width that sets the thumbnail height on every bind.
     */
    int displayWidth;


    public NewsActivityAdapter(Context contextActivity, SQLiteDatabase db, int displayWidth, Cursor dataset){
        this.contextActivity = contextActivity;
        this.displayWidth = displayWidth;
        this.dataset = dataset;
        this.db = db;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_news, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Moves the shared cursor to this row; every read below depends on this step coming first.
        this.dataset.moveToPosition(position);

        int idxTitle;
        int idxPubdate;
        int idxDescription;
        int idxLink;
        int idxSource;
        int idxThumbnail;

        // Indices are looked up by name, so column order in the query doesn't matter. A missing
        // column gives -1, and reading it later fails.
        idxTitle = this.dataset.getColumnIndex("TITLE");
        idxPubdate = this.dataset.getColumnIndex("PUBDATE");
        idxDescription = this.dataset.getColumnIndex("DESCRIPTION");
        idxLink = this.dataset.getColumnIndex("LINK");
        idxSource = this.dataset.getColumnIndex("SOURCE");
        idxThumbnail = this.dataset.getColumnIndex("THUMBNAIL");


        // After moveToPosition the cursor sits at -1 only for a negative position, so this skips
        // binding just in that case.
        if (this.dataset.getPosition() >= 0) {
            // Copied into finals so the click listeners use this row's values after the cursor has
            // moved to other rows.
            final String link = this.dataset.getString(idxLink);
            final String source = this.dataset.getString(idxSource);

            // The swipe listener covers the whole row view with a null token, and canDismiss
            // returns true for every row.
            holder.getView().findViewById(R.id.rss_feed)
                    .setOnTouchListener(new SwipeDismissTouchListener(
                            holder.getView(),
                            null,
                            new SwipeDismissTouchListener.DismissCallbacks() {

                                public boolean canDismiss(Object token) {
                                    return true;
                                }

                                public void onDismiss(View view, Object token) {
                                }

                            }));

            // Fragment Shares
            holder.getView().findViewById(R.id.fragment_news_shares).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shares the link alone as plain text; the title and description are not
                    // included.
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, link);
                    contextActivity.startActivity(Intent.createChooser(shareIntent, contextActivity.getResources().getString(R.string.beta_button)));
                }
            });

            // Fragment RssFeed
            holder.getView().findViewById(R.id.rss_feed).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                        Log.i("CLICK", "" + link + " " + source);

                        // The stored link is parsed as a URI and passed to whichever activity
                        // handles ACTION_VIEW for it.
                        contextActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                }
            });

            // The PUBDATE column read below must be a decimal string of epoch milliseconds,
            // because it is parsed with Long.parseLong and compared with currentTimeMillis.
            String title = this.dataset.getString(idxTitle);
            ((TextView) holder.getView().findViewById(R.id.fragment_news_title)).setText(title);

            ((TextView) holder.getView().findViewById(R.id.fragment_news_pubdate)).setText(
                    dateMaterialDesignForNews(Long.parseLong(this.dataset.getString(idxPubdate))));


            String description = this.dataset.getString(idxDescription);
            DocumentView documentView = (DocumentView) holder.getView().findViewById(R.id.fragment_news_description);
            // Caching is turned off before the text is set; Html.fromHtml turns the description's
            // HTML into styled text.
            documentView.setCacheConfig(DocumentView.CacheConfig.NO_CACHE);
            documentView.setText(Html.fromHtml(description));

            ImageView imageViewNews = (ImageView) holder.getView().findViewById(R.id.fragment_news_thumbnail);

            // Sets the height to 0.545 of the display width, truncated: for example, 1080 px gives
            // 588.6, so 588 px.
            imageViewNews.getLayoutParams().height= (int)(displayWidth*0.545);

            // Shows the small news drawable until the thumbnail URL loads.
            Picasso.with(contextActivity).load(this.dataset.getString(idxThumbnail)).
                    placeholder(R.drawable.ic_news_md_small).priority(Picasso.Priority.HIGH).into(imageViewNews);

            CircularImageView imageViewLogo = (CircularImageView) holder.getView().findViewById(R.id.fragment_news_logo);

            // The logo lookup runs inside a transaction. setTransactionSuccessful must come before
            // endTransaction, or the transaction is rolled back instead of committed.
            db.beginTransaction();
            Cursor c = db.rawQuery("SELECT LOGO FROM channels WHERE NAME = ? LIMIT 1;",
                    new String[]{String.valueOf(dataset.getString(idxSource))});
            // With no matching channel, no logo is loaded; the view is cleared (and any load for
            // it cancelled) so a recycled holder does not keep the previous row's logo.
            if (c.moveToFirst()) {
                final int idxLogo = c.getColumnIndex("LOGO");

                Picasso.with(contextActivity).load(c.getString(idxLogo)).
                        placeholder(R.drawable.ic_news_md).priority(Picasso.Priority.HIGH).into(imageViewLogo);
            } else {
                Picasso.with(contextActivity).load((String) null).into(imageViewLogo);
            }
            c.close();
            db.setTransactionSuccessful();
            db.endTransaction();

            // SOURCE is matched above against channels.NAME as stored, but it is URL-decoded here
            // for display. UTF-8 is always supported, so the catch only prints.
            try {
                ((TextView) holder.getView().findViewById(R.id.news_tag)).setText(URLDecoder.decode(this.dataset.getString(idxSource), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getItemCount() {
        return this.dataset.getCount();
    }

    /**
     * Keeps the inflated root view; child views are found again on each bind.
     */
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
     * Turns an epoch-millisecond time into a localized relative phrase by comparing it with the
     * current clock. Units are whole and truncated, and a month counts as 30 days.
     */
    public String dateMaterialDesignForNews(Long date){

        String dateFormatted;

        long time = System.currentTimeMillis();

        // A time in the future gives a negative delta, which falls into the first branch.
        long deltaTime = time - date;

        if(deltaTime < 60000){ // Poucos segundos atrás
            dateFormatted = this.contextActivity.getResources().getString(R.string.time_right_now);
        } else if (deltaTime >= 60000 && deltaTime < 3600000) { // Minutos atrás
            // From 60000 up to 120000 exclusive gives 1 with the singular string. For example,
            // 150000 gives 150000/60000 = 2 with the plural string.
            if(deltaTime < 120000){
                dateFormatted = "" + deltaTime/60000 + " " + this.contextActivity.getResources().getString(R.string.time_min_ago);
            }else{
                dateFormatted = "" + deltaTime/60000 + " " + this.contextActivity.getResources().getString(R.string.time_mins_ago);
            }
        } else if (deltaTime >= 3600000 && deltaTime < 86400000) { // Horas atrás
            // For example, 5400000 gives 5400000/3600000 = 1 hour with the singular string.
            if(deltaTime < 7200000){
                dateFormatted = "" + deltaTime/3600000 + " " + this.contextActivity.getResources().getString(R.string.time_hour_ago);
            }else{
                dateFormatted = "" + deltaTime/3600000 + " " + this.contextActivity.getResources().getString(R.string.time_hours_ago);
            }
        } else if (deltaTime >= 86400000 && deltaTime < 172800000) { // 24 - 48 horas atrás
            dateFormatted = this.contextActivity.getResources().getString(R.string.time_yesterday);
        } else if (deltaTime >= 86400000 && deltaTime < 2592000000L) { // 48 horas até 30 dias atrás
            dateFormatted = "" + deltaTime/86400000 + " " + this.contextActivity.getResources().getString(R.string.time_days_ago);
        } else if (deltaTime >= 2592000000L && deltaTime < 5184000000L){
            // From 30 to 60 days. For example, 3000000000 / 2592000000 = 1 month.
            dateFormatted = "" + deltaTime/2592000000L + " " + this.contextActivity.getResources().getString(R.string.time_month_ago);
        } else{
            // At 60 days or more the count is truncated: 6000000000 gives 2 months.
            dateFormatted = "" + deltaTime/2592000000L + " " + this.contextActivity.getResources().getString(R.string.time_months_ago);
        }

        return dateFormatted;
    }
}
