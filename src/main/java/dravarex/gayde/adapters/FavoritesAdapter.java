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

// Card-like items of the favorite places, showing the name, city and distance of each place.
public class FavoritesAdapter extends RecyclerView.Adapter<FavoritesAdapter.ViewHolder> {
    /**
     * Shared cursor, moved to the bound row on each onBindViewHolder.
     */
    private Cursor dataset;
    // Context from the activity that is being called
    Context contextActivity;
    // Latitude and longitude of the user location
    // These are used to calculate values in the card and displays distance to places
    float latitude, longitude;
    // Units for displaying distances to places on the card
    // True if metric system false if imperial
    boolean metric;

    // Constructor class
    public FavoritesAdapter(Context context, Cursor dataset, float latitude, float longitude, boolean metric){
        contextActivity = context;
        this.dataset = dataset;
        this.latitude = latitude;
        // The user position is fixed at construction. Distances only change when a new adapter is
        // made.
        this.longitude = longitude;
        this.metric = metric;
    }


    @Override
    public FavoritesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_placescardview, parent, false);

        return new FavoritesAdapter.ViewHolder(v);
    }

    @Override
    // The function onBindView handles the data from the database and sets the views respectively
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // dataset is the Cursor object that will have the data from places database to be used here
        // Move to the correct position so it can be displays the correct items according to the scroll
        dataset.moveToPosition(position);
        // Get the id of the place
        int idID = dataset.getColumnIndex("ID");
        // Get the type of the place
        int idTYPE = dataset.getColumnIndex("TYPE");
        // Get the name of the place
        int idNAME = dataset.getColumnIndex("NAME");
        // Get the latitude of the place
        int idLATITUDE = dataset.getColumnIndex("LATITUDE");
        // Get the longitude of the place
        int idLONGITUDE = dataset.getColumnIndex("LONGITUDE");
        // Get the GayCities website of the place
        int idGAYCITIES = dataset.getColumnIndex("GAYCITIES_WEBSITE");
        // Get the address of the place
        int idADDRESS = dataset.getColumnIndex("ADDRESS");
        // Get the city of the place
        int idCITY = dataset.getColumnIndex("CITY");
        // Get the telephone number of the place
        int idTELEPHONE = dataset.getColumnIndex("TELEPHONE");
        // Get the website from the place
        int idWEBSITE = dataset.getColumnIndex("WEBSITE");
        // Get the description of the place
        int idDESCRIPTION = dataset.getColumnIndex("DESCRIPTION");
        // Get the title description of the place
        int idDESCRIPTION_TITLE = dataset.getColumnIndex("DESCRIPTION_TITLE");


        // A failed move below the range leaves the position at -1, and then the row is not bound.
        if(dataset.getPosition() >= 0) {

            // Set text and picture from the cursor on the correct items
            // A function that determines distance is called to display the card text accordingly
            // PLACE NAME
            ((TextView) holder.getView().findViewById(R.id.placescardview_place))
                    .setText(dataset.getString(idNAME));

            // PLACE LATITUDE AND LONGITUDE
            float latitudePlaces = Float.valueOf(dataset.getString(idLATITUDE));
            // Float.valueOf throws on a null or non-numeric value. Nothing here catches it, so a
            // bad coordinate stops the bind.
            float longitudePlaces = Float.valueOf(dataset.getString(idLONGITUDE));
            // Calculate distance to be displayed
            float distanceInKm = TextUtils.calculateDistance(latitude,longitude,latitudePlaces,longitudePlaces);

            // PLACE CITY AND DISTANCE
            if (metric){
                // If metric then calculate distance the distance as following:
                // Less than 1000m should be followed by the value in m
                // More than 1000m should be followed by km
                float distance = TextUtils.calculateDistance(latitude, longitude,latitudePlaces,longitudePlaces);
                // The distance is in km. For example 2.345 becomes "2.3km" and 0.35 becomes
                // "350m". String.format uses the default locale, so the decimal mark can be a
                // comma.
                if (distance > 1) {
                    // Display after the city the distance in km
                    ((TextView) holder.getView().findViewById(R.id.placescardview_city))
                            .setText(dataset.getString(idCITY)+" ("+String.format("%.1f", distance)+"km)");
                } else {
                    // Display after the city the distance in m
                    ((TextView) holder.getView().findViewById(R.id.placescardview_city))
                            .setText(dataset.getString(idCITY)+" ("+String.format("%.0f", distance * 1000)+"m)");
                }
            }
            else {
                // Imperial: miles above 1.61km, yards below
                float distance = TextUtils.calculateDistance(latitude, longitude,latitudePlaces,longitudePlaces);
                // 1.61 km is about one mile. For example 3.2187 km / 1.609344 gives "2.0 miles",
                // and 1.0 km * 1000 / 0.9144 gives "1094yd". Below the threshold, yards go up to
                // about 1761.
                if (distance > 1.61) {
                    ((TextView) holder.getView().findViewById(R.id.placescardview_city))
                            .setText(dataset.getString(idCITY)+" ("+String.format("%.1f", distance/1.609344f)+" miles)");
                } else {
                    ((TextView) holder.getView().findViewById(R.id.placescardview_city))
                            .setText(dataset.getString(idCITY)+
                                    " ("+String.format("%.0f", (distance * 1000 / 0.9144f))+"yd)");
                }
            }

            // Read before the listener is created because the cursor will have moved by the time
            // of the click.
            final Intent intentDetail = new Intent(contextActivity, DetailCardActivity.class);
            intentDetail.putExtra("detailedPlaceID", dataset.getString(idID));
            intentDetail.putExtra("detailedPlaceType", dataset.getString(idTYPE));
            intentDetail.putExtra("detailedPlaceName", dataset.getString(idNAME));
            intentDetail.putExtra("detailedPlaceLatitude", dataset.getString(idLATITUDE));
            intentDetail.putExtra("detailedPlaceLongitude", dataset.getString(idLONGITUDE));
            intentDetail.putExtra("detailedPlaceAddress", dataset.getString(idADDRESS));
            intentDetail.putExtra("detailedPlaceCity", dataset.getString(idCITY));
            intentDetail.putExtra("detailedPlaceTelephone", dataset.getString(idTELEPHONE));
            intentDetail.putExtra("detailedPlaceWebsite", dataset.getString(idWEBSITE));
            intentDetail.putExtra("detailedPlaceDescription", dataset.getString(idDESCRIPTION));
            intentDetail.putExtra("detailedPlaceDescriptionTitle", dataset.getString(idDESCRIPTION_TITLE));
            intentDetail.putExtra("detailedPlaceReview", dataset.getString(dataset.getColumnIndex("REVIEW")));

            // Only the explore button opens the detail, not the whole card.
            holder.getView().findViewById(R.id.placescardview_explore).setOnClickListener(new View.OnClickListener() {
                /**
                 * On click of each places card launches Detail Card Activity with data from the particular card
                 */
                @Override
                public void onClick(View v) {
                    // Create animation for the transition between views
                    // if the SDK version is 21 or greater.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Check if we're running on Android 5.0 or higher (API 21)
                        // Apply activity transition
                        ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(
                                // Required
                                (Activity) contextActivity
                        );
                        // Start the Intent
                        contextActivity.startActivity(intentDetail, options.toBundle());
                    } else {
                        // Just start the new activity with no animation
                        contextActivity.startActivity(intentDetail);
                    }
                }


            });

            // Load bitmap through Picasso by getting the images from server
            Picasso
                    .with(contextActivity)
                    .load("http://www.cityguide.example/photo.php?id="+dataset.getString(idID)+"&category=places")
                    .placeholder(R.drawable.ic_places_md)
                    .priority(Picasso.Priority.HIGH)
                    .into((ImageView) holder.getView().findViewById(R.id.placescardview_image));


        }
    }

    // Return the size of the dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // The number of rows equals the number of cards. An empty cursor shows none.
        return dataset.getCount();
    }


    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        // View of the whole item
        private final View view;

        public ViewHolder(View v){
            super(v);
            view = v;
        }

        public View getView(){
            return view;
        }
    }


}
