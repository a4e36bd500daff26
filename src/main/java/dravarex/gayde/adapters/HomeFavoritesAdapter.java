/*
 * Fills each favorites card with a place's name, address, phone and photo from a cursor, and opens
 * the place detail screen on tap. All cards share the one cursor. Binding moves it to the row
 * being drawn and keeps only the place ID. The click handler moves the cursor back to the card's
 * current adapter position and reads the remaining fields then, because later binds will have
 * moved it elsewhere. On API 21 and later the card's image is passed as a shared element.
 */
package dravarex.gayde.adapters;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import dravarex.gayde.R;
import dravarex.gayde.activities.DetailCardActivity;

/**
 * Binds one favorite place per cursor row. The location and the metric flag are stored but never
 * read in this adapter.
 */
public class HomeFavoritesAdapter extends RecyclerView.Adapter<HomeFavoritesAdapter.ViewHolder> {
    /**
     * When a card is tapped on API 21 and later this is cast to Activity, so in that case it must
     * be one.
     */
    Context contextActivity;
    /**
     * Read both while binding and on clicks, so the caller keeps it open for as long as cards can
     * be tapped.
     */
    private Cursor dataset;
    float latitude, longitude;
    boolean metric;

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

    public HomeFavoritesAdapter(Context activity, float latitud, float longitud, Cursor myDataset, boolean usesMetric) {
        contextActivity = activity;
        dataset = myDataset;
        latitude = latitud;
        longitude = longitud;
        metric = usesMetric;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup,
                                                   int viewType) {
        // create a new view
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.fragment_mini_favorites, viewGroup, false); //Inflating the layout
        return new ViewHolder(v); //Creating the ViewHolder and passing the object of type view

    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        dataset.moveToPosition(position);
        final int idxID = dataset.getColumnIndex("ID");
        int idxTYPE = dataset.getColumnIndex("TYPE");
        int idxNAME = dataset.getColumnIndex("NAME");
        int idxLATITUDE = dataset.getColumnIndex("LATITUDE");
        int idxLONGITUDE = dataset.getColumnIndex("LONGITUDE");
        int idxGAYCITIES_WEBSITE = dataset.getColumnIndex("GAYCITIES_WEBSITE");
        int idxADDRESS = dataset.getColumnIndex("ADDRESS");
        int idxCITY = dataset.getColumnIndex("CITY");
        int idxTELEPHONE = dataset.getColumnIndex("TELEPHONE");
        int idxWEBSITE = dataset.getColumnIndex("WEBSITE");
        int idxDESCRIPTION = dataset.getColumnIndex("DESCRIPTION");
        int idxDESCRIPTION_TITLE = dataset.getColumnIndex("DESCRIPTION_TITLE");
        // Binding happens only when the cursor lies on or past the first row; otherwise the
        // recycled view keeps its old texts, image and listener.
        if(dataset.getPosition() >= 0) {
            // Captured at bind time, so the ID extras name this row even when the cursor sits
            // elsewhere at the moment of the tap.
            final String placeId = dataset.getString(idxID);
            viewHolder.getView().findViewById(R.id.home_card_favorites).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Starting new detailed card activity
                    Intent intentDetail = new Intent(contextActivity, DetailCardActivity.class);
                    // The same place ID goes out under two keys, ID and detailedPlaceID.
                    intentDetail.putExtra("ID", placeId);
                    // The place screen reads the place from these extras; the shared cursor is
                    // moved back to this card's row first.
                    dataset.moveToPosition(viewHolder.getAdapterPosition());
                    intentDetail.putExtra("detailedPlaceID", placeId);
                    intentDetail.putExtra("detailedPlaceType", dataset.getString(idxTYPE));
                    intentDetail.putExtra("detailedPlaceName", dataset.getString(idxNAME));
                    intentDetail.putExtra("detailedPlaceLatitude", dataset.getString(idxLATITUDE));
                    intentDetail.putExtra("detailedPlaceLongitude", dataset.getString(idxLONGITUDE));
                    intentDetail.putExtra("detailedPlaceAddress", dataset.getString(idxADDRESS));
                    intentDetail.putExtra("detailedPlaceCity", dataset.getString(idxCITY));
                    intentDetail.putExtra("detailedPlaceTelephone", dataset.getString(idxTELEPHONE));
                    intentDetail.putExtra("detailedPlaceWebsite", dataset.getString(idxWEBSITE));
                    intentDetail.putExtra("detailedPlaceDescription", dataset.getString(idxDESCRIPTION));
                    intentDetail.putExtra("detailedPlaceDescriptionTitle", dataset.getString(idxDESCRIPTION_TITLE));
                    // REVIEW's column index is looked up here at click time, not with the other
                    // indexes at bind time.
                    intentDetail.putExtra("detailedPlaceReview", dataset.getString(dataset.getColumnIndex("REVIEW")));
                    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        // The card's image is paired with the transition name detail_card so the
                        // transition can carry it into the detail screen.
                        ActivityOptions options = ActivityOptions
                                .makeSceneTransitionAnimation((Activity) contextActivity, (ImageView) viewHolder.getView().findViewById(R.id.mini_favorites_image), "detail_card");
                        contextActivity.startActivity(intentDetail, options.toBundle());
                    } else {
                        contextActivity.startActivity(intentDetail);
                    }
                }
            });
            ((TextView) viewHolder.getView().findViewById(R.id.mini_favorites_title)).setText(dataset.getString(idxNAME));
            ((TextView) viewHolder.getView().findViewById(R.id.mini_favorites_place)).setText(dataset.getString(idxADDRESS));
            ((TextView) viewHolder.getView().findViewById(R.id.mini_favorites_tel)).setText(dataset.getString(idxTELEPHONE));
            // The photo URL is keyed on the place ID. Without fit, Picasso decodes the image at
            // its downloaded size and the view scales it; the placeholder shows until it arrives.
            Picasso.with(contextActivity)
                    .load("http://www.photos-host.example/photo.php?id=" + dataset.getString(idxID) + "&category=places")
                    .placeholder(R.drawable.ic_favorites_md)
                    .priority(Picasso.Priority.HIGH)
                    .into((ImageView) viewHolder.getView().findViewById(R.id.mini_favorites_image));
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // Row count of the cursor as given; no method here swaps it, so new data needs a new
        // adapter.
        return dataset.getCount();
    }
}
