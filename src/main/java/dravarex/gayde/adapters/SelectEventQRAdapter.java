/*
 * Lists events from a cursor as mini cards in a RecyclerView. Each bind moves the shared cursor to
 * the row and shows the URL-decoded title, the address and a date formatted for a future time, and
 * loads a photo keyed by the event's ID. Tapping a card starts QRCodeReadActivity with that ID. On
 * Lollipop and later it uses a scene transition animation. Any exception during a bind is printed
 * and the row is left as far as it got.
 */
package dravarex.gayde.adapters;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import dravarex.gayde.R;
import dravarex.gayde.activities.QRCodeReadActivity;
import dravarex.gayde.utils.TextUtils;

import java.net.URLDecoder;

public class SelectEventQRAdapter extends RecyclerView.Adapter<SelectEventQRAdapter.ViewHolder> {
    private Cursor dataset;

    Context contextActivity;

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

    public SelectEventQRAdapter(Context contextActivity, Cursor dataset) {
        this.contextActivity = contextActivity;

        this.dataset = dataset;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_mini_events, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Moves the shared cursor to this row before any column read.
        this.dataset.moveToPosition(position);
        final int idxID;
        final int idxTITLE;
        final int idxDATE_START;
        final int idxADDRESS;

        // Only ID, TITLE, DATE_START and ADDRESS indices are kept for the reads below.
        idxID = this.dataset.getColumnIndex("ID");

        this.dataset.getColumnIndex("ID_PLACES");

        this.dataset.getColumnIndex("ID_AUTHOR");

        idxTITLE = this.dataset.getColumnIndex("TITLE");

        this.dataset.getColumnIndex("SHORT_DESCRIPTION");

        this.dataset.getColumnIndex("DESCRIPTION");

        idxDATE_START = this.dataset.getColumnIndex("DATE_START");

        this.dataset.getColumnIndex("DATE_END");

        idxADDRESS = this.dataset.getColumnIndex("ADDRESS");

        this.dataset.getColumnIndex("CITY");

        this.dataset.getColumnIndex("TICKETS_REMAINING");

        this.dataset.getColumnIndex("TICKETS_TOTAL");

        this.dataset.getColumnIndex("PRICE");

        this.dataset.getColumnIndex("LATITUDE");

        this.dataset.getColumnIndex("LONGITUDE");

        this.dataset.getColumnIndex("ADVERTISEMENT");


        // Binding happens only when the cursor is not left before its first row.
        if (this.dataset.getPosition() >= 0) {
            try {
                this.dataset.getString(idxID);
                // Captured as a final so the click listener opens this row's event after the
                // cursor has moved on.
                final String eventId = this.dataset.getString(idxID);

                holder.getView().findViewById(R.id.home_card_events).setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        Intent intentDetail = new Intent(contextActivity, QRCodeReadActivity.class);

                        // The receiving activity reads the event ID under this key.
                        intentDetail.putExtra("detailedEventId", eventId);


                        // On Lollipop and later the context is cast to Activity, so the adapter
                        // must be built with an Activity there.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation((Activity) contextActivity);
                            contextActivity.startActivity(intentDetail, options.toBundle());
                        } else {
                            contextActivity.startActivity(intentDetail);
                        }
                    }
                });
                    ((TextView) holder.getView().findViewById(R.id.mini_events_title)).setText(URLDecoder.decode(this.dataset.getString(idxTITLE), "UTF-8"));
                    ((TextView) holder.getView().findViewById(R.id.mini_events_place)).setText(this.dataset.getString(idxADDRESS));
                    ((TextView) holder.getView().findViewById(R.id.mini_events_time)).setText(TextUtils.dateMaterialDesignForFutureDate(contextActivity, this.dataset.getString(idxDATE_START)));

                // The photo URL is built from the row's ID with the events category and density 0.
                // The title read above is URL-decoded, while the address is shown as stored.
                String photoUrl = "http://www.media-host.example/api_v3/photos/photo.php?id=" +
                            this.dataset.getString(idxID) + "&category=events&density=0";

                    Log.i("PHOTO", photoUrl);

                    // fit() scales the image to the view's measured size and centerCrop() fills
                    // it, cropping the overflow; the events drawable shows until the image loads.
                    Picasso.with(contextActivity).load(photoUrl).
                            placeholder(R.drawable.ic_events_md).fit().centerCrop().priority(Picasso.Priority.HIGH).into((ImageView) holder.getView().findViewById(R.id.mini_events_image));
            } catch (Exception e) {
                // Any failure in the block ends the bind early, so the views set before it keep
                // their new values and the rest keep a recycled holder's old ones.
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getItemCount() {
        return this.dataset.getCount();
    }
}
