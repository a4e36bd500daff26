/*
 * Binds each row of a place cursor to a small card showing the name, the address, the city with
 * the distance from the user's stored position, and a photo fetched by the row's ID. The cursor,
 * user coordinates and unit flag are fixed at construction and shared by every bind, and
 * getItemCount reads the cursor's count, so the cursor must stay open while the list is shown.
 * Each bind first moves the cursor to the bound position and then reads every column from that
 * row. Tapping a card opens DetailCardActivity with every column passed as a string extra.
 */
package dravarex.gayde.adapters;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import dravarex.gayde.R;
import dravarex.gayde.activities.DetailCardActivity;
import dravarex.gayde.utils.TextUtils;

public class HomeNearbyAdapter extends RecyclerView.Adapter<HomeNearbyAdapter.ViewHolder> {

    /**
     * Starts the detail activity and is handed to Picasso; on Lollipop and later it is cast to
     * Activity for the scene transition, so it must be an Activity there.
     */
    Context contextActivity;
    private Cursor dataset;
    /**
     * These are the user's position, given at construction; every bind measures distance from this
     * point.
     */
    float latitude;
    float longitude;
    /**
     * When true, distances show as km or m; when false, as miles or yd.
     */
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

    public HomeNearbyAdapter(Context context, float lat, float longit, Cursor cursor, boolean metric) {
        contextActivity = context;
        dataset = cursor;
        latitude = lat;
        longitude = longit;
        this.metric = metric;
    }

    @Override
    public HomeNearbyAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.fragment_mini_nearby, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(HomeNearbyAdapter.ViewHolder viewHolder, int position) {

        // The cursor has one position shared by all holders, so it must be moved to this row
        // before any column is read below.
        dataset.moveToPosition(position);

        // Column indices are looked up by name on each bind, so the query behind the cursor must
        // use these exact column names.
        int idxID = dataset.getColumnIndex("ID");
        int idxTYPE = dataset.getColumnIndex("TYPE");
        int idxNAME = dataset.getColumnIndex("NAME");
        int idxLATITUDE = dataset.getColumnIndex("LATITUDE");
        int idxLONGITUDE = dataset.getColumnIndex("LONGITUDE");
        int idxADDRESS = dataset.getColumnIndex("ADDRESS");
        int idxCITY = dataset.getColumnIndex("CITY");
        int idxTELEPHONE = dataset.getColumnIndex("TELEPHONE");
        int idxWEBSITE = dataset.getColumnIndex("WEBSITE");
        int idxDESCRIPTION = dataset.getColumnIndex("DESCRIPTION");
        int idxDESCRIPTION_TITLE = dataset.getColumnIndex("DESCRIPTION_TITLE");
        int idxREVIEW = dataset.getColumnIndex("REVIEW");

        // If the cursor is still before its first row, the whole bind is skipped and the recycled
        // view keeps its previous content.
        if (dataset.getPosition() >= 0) {

            final String id,type,name,latitudeQuery,longitudeQuery,address,city,telephone,website,description,description_title,review;

            id = dataset.getString(idxID);
            type = dataset.getString(idxTYPE);
            name = dataset.getString(idxNAME);
            latitudeQuery = dataset.getString(idxLATITUDE);
            longitudeQuery = dataset.getString(idxLONGITUDE);
            address = dataset.getString(idxADDRESS);
            city = dataset.getString(idxCITY);
            telephone = dataset.getString(idxTELEPHONE);
            website = dataset.getString(idxWEBSITE);
            description = dataset.getString(idxDESCRIPTION);
            description_title = dataset.getString(idxDESCRIPTION_TITLE);
            review = dataset.getString(idxREVIEW);

            // The intent is built once per bind and captured by the click listener, so its extras
            // stay those of this row after the cursor moves on.
            final Intent intentDetail = new Intent(contextActivity, DetailCardActivity.class);

            intentDetail.putExtra("detailedPlaceID", id);
            intentDetail.putExtra("detailedPlaceType", type);
            intentDetail.putExtra("detailedPlaceName", name);
            intentDetail.putExtra("detailedPlaceLatitude", latitudeQuery);
            intentDetail.putExtra("detailedPlaceLongitude", longitudeQuery);
            intentDetail.putExtra("detailedPlaceAddress", address);
            intentDetail.putExtra("detailedPlaceCity", city);
            intentDetail.putExtra("detailedPlaceTelephone", telephone);
            intentDetail.putExtra("detailedPlaceWebsite", website);
            intentDetail.putExtra("detailedPlaceDescription", description);
            intentDetail.putExtra("detailedPlaceDescriptionTitle", description_title);
            intentDetail.putExtra("detailedPlaceReview", review);

            viewHolder.getView().findViewById(R.id.placescardview_explore).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Scene transitions exist only from Lollipop; older versions start the
                    // activity without options.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        contextActivity.startActivity(intentDetail, ActivityOptions.makeSceneTransitionAnimation((Activity) contextActivity).toBundle());
                    } else {
                        contextActivity.startActivity(intentDetail);
                    }
                }
            });


            // place title
            TextView textViewTitle = (TextView) viewHolder.getView().findViewById(R.id.mini_nearby_title);
            textViewTitle.setText(dataset.getString(idxNAME));

            // place address
            TextView textViewAddress = (TextView) viewHolder.getView().findViewById(R.id.mini_nearby_place);
            textViewAddress.setText(dataset.getString(idxADDRESS));

            // calculate distance between the place and the user
            float longitudePlaces = 0;
            float latitudePlaces = 0;

            // Coordinates are stored as text, and Float.valueOf throws if a column does not hold a
            // number.
            latitudePlaces = Float.valueOf(dataset.getString(idxLATITUDE));
            longitudePlaces = Float.valueOf(dataset.getString(idxLONGITUDE));

            TextUtils.calculateDistance(latitude, longitude, latitudePlaces, longitudePlaces);

            // The distance is treated as kilometres. Above 1 it shows one decimal, e.g. 2.46 gives
            // "2.5km"; otherwise it shows whole metres, e.g. 0.35 gives "350m". String.format uses
            // the default locale, so the decimal mark may be a comma.
            if (metric) {

                final float distance = TextUtils.calculateDistance(latitude, longitude, latitudePlaces, longitudePlaces);

                if (distance > 1) {
                    TextView textViewDistance = (TextView) viewHolder.getView().findViewById(R.id.mini_nearby_distance);
                    textViewDistance.setText(dataset.getString(idxCITY) + " (" + String.format("%.1f", distance) + "km)");
                } else {
                    TextView textViewDistance = (TextView) viewHolder.getView().findViewById(R.id.mini_nearby_distance);
                    textViewDistance.setText(dataset.getString(idxCITY) + " (" + String.format("%.0f", (distance * 1000)) + "m)");
                }

            } else {

                final float distance = TextUtils.calculateDistance(latitude, longitude, latitudePlaces, longitudePlaces);

                // 1.61 is about one mile in kilometres. Above it, km divided by 1.609344 gives
                // miles, e.g. 3.2 gives "2.0 miles"; at or below it, km times 1000 divided by
                // 0.9144 gives yards, e.g. 1.0 gives "1094yd".
                if (distance > 1.61) {
                    TextView textViewDistance = (TextView) viewHolder.getView().findViewById(R.id.mini_nearby_distance);
                    textViewDistance.setText(dataset.getString(idxCITY) + " (" + String.format("%.1f", (distance / 1.609344F)) + " miles)");
                } else {
                    TextView textViewDistance = (TextView) viewHolder.getView().findViewById(R.id.mini_nearby_distance);
                    textViewDistance.setText(dataset.getString(idxCITY) + " (" + String.format("%.0f", (distance * 1000 / 0.9144F)) + "yd)");
                }
            }

            // place photo
            final ImageView image = (ImageView) viewHolder.getView().findViewById(R.id.mini_nearby_image);

            // The photo is requested by the row's ID, and the placeholder shows in the view until
            // the load completes.
            Picasso.with(contextActivity)
                    .load("http://www.photos-host.example/photo.php?id=" + dataset.getString(idxID)+"&category=places")
                    .placeholder(R.drawable.ic_places_md)
                    .priority(Picasso.Priority.HIGH)
                    .into(image);

        }
    }

    @Override
    public int getItemCount() {
        // Each cursor row is one card, and the count is read live from the cursor.
        return dataset.getCount();
    }
}
