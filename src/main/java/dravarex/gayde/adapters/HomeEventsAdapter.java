/*
 * Turns each row of an events cursor into a card showing title, address, start time and photo, and
 * opens the event screen when the card is tapped. The caller hands in the cursor, and all cards
 * share it. onBindViewHolder moves the cursor to the requested row, reads every field it needs
 * into local strings and builds the launch intent at once, so the click handler never reads the
 * cursor again. getItemCount reports the cursor's row count, which sets how many positions
 * RecyclerView binds.
 */
package dravarex.gayde.adapters;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import dravarex.gayde.R;
import dravarex.gayde.activities.ManageEvents;
import dravarex.gayde.utils.TextUtils;

import java.net.URLDecoder;

public class HomeEventsAdapter extends RecyclerView.Adapter<HomeEventsAdapter.ViewHolder> {
    /**
     * On API 21 and later this is cast to Activity for the scene transition, so in that case it
     * must be an Activity or the click throws ClassCastException.
     */
    Context contextActivity;
    /**
     * Not copied or closed here, and no method replaces it, so showing new data needs a new
     * adapter; the caller keeps it open while the list is shown.
     */
    private Cursor dataset;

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

    public HomeEventsAdapter(Context activity, Cursor myDataset) {
        contextActivity = activity;
        dataset = myDataset;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup,
                                                   int viewType) {
        // create a new view
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.fragment_mini_events, viewGroup, false); //Inflating the layout
        return new ViewHolder(v); //Creating the ViewHolder and passing the object of type view

    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        dataset.moveToPosition(position);
        int idxID = dataset.getColumnIndex("ID");
        int idxPLACES = dataset.getColumnIndex("ID_PLACES");
        int idxID_AUTHOR = dataset.getColumnIndex("ID_AUTHOR");
        int idxTITLE = dataset.getColumnIndex("TITLE");
        int idxSHORT_DESCRIPTION = dataset.getColumnIndex("SHORT_DESCRIPTION");
        int idxDESCRIPTION = dataset.getColumnIndex("DESCRIPTION");
        int idxDATE_START = dataset.getColumnIndex("DATE_START");
        int idxDATE_END = dataset.getColumnIndex("DATE_END");
        int idxADDRESS = dataset.getColumnIndex("ADDRESS");
        int idxCITY = dataset.getColumnIndex("CITY");
        int idxTICKETS_REMAINING = dataset.getColumnIndex("TICKETS_REMAINING");
        int idxTICKETS_TOTAL = dataset.getColumnIndex("TICKETS_TOTAL");
        int idxPRICE = dataset.getColumnIndex("PRICE");
        int idxLATITUDE = dataset.getColumnIndex("LATITUDE");
        int idxLONGITUDE = dataset.getColumnIndex("LONGITUDE");
        int idxADVERT = dataset.getColumnIndex("ADVERTISEMENT");
        // Binding is skipped when the cursor sits before the first row, as after
        // moveToPosition(-1); the recycled view then keeps its previous content.
        if(dataset.getPosition() >= 0) {
            // Any exception below is only printed, and the steps after the failing one are
            // skipped. The listener is set before the texts, so a title that is not valid URL
            // encoding leaves a card with the new listener but the previous row's title, place,
            // time and image.
            try {
                //Grab infos
                final String id = dataset.getString(idxID);
                final String title = dataset.getString(idxTITLE);
                final String author = dataset.getString(idxID_AUTHOR);
                final String dateStart = dataset.getString(idxDATE_START);
                final String dateEnd = dataset.getString(idxDATE_END);
                final String description = dataset.getString(idxDESCRIPTION);
                final String address = dataset.getString(idxADDRESS);
                final String city = dataset.getString(idxCITY);
                final String price = dataset.getString(idxPRICE);
                final String latitude = dataset.getString(idxLATITUDE);
                final String longitude = dataset.getString(idxLONGITUDE);
                //Intent carrying the event details
                final Intent intentDetail = new Intent(contextActivity, ManageEvents.class);
                // The extras carry the raw column values, so the title sent here is still
                // URL-encoded while the card shows the decoded form.
                intentDetail.putExtra("detailedEventId", id);
                intentDetail.putExtra("detailedEventAuthor", author);
                intentDetail.putExtra("detailedEventTitle", title);
                intentDetail.putExtra("detailedEventDateStart", dateStart);
                intentDetail.putExtra("detailedEventDateEnd", dateEnd);
                intentDetail.putExtra("detailedEventDescription", description);
                intentDetail.putExtra("detailedEventAddress", address);
                intentDetail.putExtra("detailedEventCity", city);
                intentDetail.putExtra("detailedEventPrice", price);
                intentDetail.putExtra("detailedEventLatitude", latitude);
                intentDetail.putExtra("detailedEventLongitude", longitude);
                // The going count is always sent as 0 from this list rather than read from the
                // cursor.
                intentDetail.putExtra("detailedEventGoing", "0");

                //Configure button listener
                viewHolder.getView().findViewById(R.id.home_card_events).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //Starting new detailed card activity
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                            // No shared element is named, so only the window transitions animate.
                            contextActivity.startActivity(intentDetail, ActivityOptions.makeSceneTransitionAnimation((Activity) contextActivity).toBundle());
                        } else {
                            contextActivity.startActivity(intentDetail);
                        }
                    }
                });
                //Setting title
                ((TextView) viewHolder.getView().findViewById(R.id.mini_events_title)).setText(URLDecoder.decode(dataset.getString(idxTITLE), "UTF-8"));
                //Setting place
                ((TextView) viewHolder.getView().findViewById(R.id.mini_events_place)).setText(dataset.getString(idxADDRESS));
                //Setting time
                ((TextView) viewHolder.getView().findViewById(R.id.mini_events_time)).setText(TextUtils.dateMaterialDesignForFutureDate(contextActivity, dataset.getString(idxDATE_START)));
                // The logged address lacks the density parameter, so it differs from the URL
                // actually loaded below.
                Log.i("PHOTO", "http://www.photos-host.example/api_v3/photos/photo.php?id=" + dataset.getString(idxID) + "&category=events");
                // The placeholder shows until the download arrives; fit and centerCrop then scale
                // the photo to fill the view's measured size, cropping the overflow.
                Picasso.with(contextActivity)
                        .load("http://www.photos-host.example/api_v3/photos/photo.php?id=" + dataset.getString(idxID) + "&category=events&density=0")
                        .placeholder(R.drawable.ic_events_md)
                        .fit()
                        .centerCrop()
                        .priority(Picasso.Priority.HIGH)
                        .into((ImageView) viewHolder.getView().findViewById(R.id.mini_events_image));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return dataset.getCount();
    }
}
