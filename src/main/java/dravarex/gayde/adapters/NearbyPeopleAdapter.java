/*
 * Shows nearby people from a Cursor as square photo cards in a grid with a given number of
 * columns. Each bind moves the shared cursor to the row and shows the decoded name and the
 * distance in metric or imperial units. It also shows an on or off status image chosen from the
 * row's timestamp, and a photo sized to one column. Row values are read into locals at bind time,
 * and a tap passes them, with the distance text as shown, to DetailProfileActivity.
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
import dravarex.gayde.activities.DetailProfileActivity;
import dravarex.gayde.utils.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class NearbyPeopleAdapter extends RecyclerView.Adapter<NearbyPeopleAdapter.ViewHolder> {

    private Cursor dataset;
    /**
     * True gives kilometres and metres, false gives miles and yards.
     */
    boolean metric;

    Context contextActivity;

    /**
     * width divided by columns is the side, in pixels, of each square photo. density is adjusted
     * by the column count before it is sent as the photo request's density parameter.
     */
    int density, width, columns;


    public NearbyPeopleAdapter(Context context, Cursor dataSet, boolean metric, int density, int width, int columns) {
        this.contextActivity = context;
        this.metric = metric;
        this.dataset = dataSet;
        this.density = density;
        this.width = width;
        this.columns = columns;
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
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.fragment_cardnearby, viewGroup, false);

        return new ViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return dataset.getCount();
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int position) {

        dataset.moveToPosition(position);

        int indexUniqueId = dataset.getColumnIndex("UNIQUE_ID");
        int indexName = dataset.getColumnIndex("NAME");
        int indexDistance = dataset.getColumnIndex("DISTANCE");
        int indexTimestamp = dataset.getColumnIndex("TIMESTAMP");
        int indexRelationship = dataset.getColumnIndex("RELATIONSHIP");
        int indexOrientation = dataset.getColumnIndex("ORIENTATION");
        int indexVisualization = dataset.getColumnIndex("VISUALIZATIONS");
        int indexAge = dataset.getColumnIndex("AGE");
        int indexGender = dataset.getColumnIndex("GENDER");
        int indexDescription = dataset.getColumnIndex("DESCRIPTION");

        // The id is read from column 0 rather than by name, so the query has to select the user's
        // id as its first column.
        final String id = dataset.getString(0);
        String relationship =  dataset.getString(indexRelationship);
        final String age =  dataset.getString(indexAge);
        String orientation =  dataset.getString(indexOrientation);
        String visualizations =  dataset.getString(indexVisualization);
        String gender =  dataset.getString(indexGender);
        String description =  dataset.getString(indexDescription);
        String name =  dataset.getString(indexName);

        try {
            TextView profileNameText = (TextView) viewHolder.getView().findViewById(R.id.nearby_profile_name);
            // On a malformed escape the catch shows the stored name as it is instead.
            profileNameText.setText(URLDecoder.decode(dataset. getString(indexName), "UTF-8"));
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
            ((TextView) viewHolder.getView().findViewById(R.id.nearby_profile_name)).setText(name);
        }

        // DISTANCE is in metres, as the divisions below by 1000 and 1609.344 show.
        double distance = Double.valueOf(dataset.getString(indexDistance));

        if (metric) {
            // 2500 shows as "2.5km" and 850 as "850m"; exactly 1000 stays "1000m" because the test
            // is strictly greater. String.format uses the default locale, so the decimal separator
            // may be a comma.
            if (distance > 1000) {
                TextView profileDistanceText = (TextView) viewHolder.getView().findViewById(R.id.nearby_profile_distance);
                profileDistanceText.setText(String.format("%.1f", (distance/1000)) + "km");
            } else {
                TextView profileDistanceText = (TextView) viewHolder.getView().findViewById(R.id.nearby_profile_distance);
                profileDistanceText.setText(String.format("%.0f", distance) + "m");
            }
        } else {
            // Switches to miles just above one mile of 1609.344 m: 3218.688 gives "2.0 miles",
            // while 914.4 gives 914.4 / 0.9144 = "1000yd".
            if (distance > 1610) {
                TextView profileDistanceText = (TextView) viewHolder.getView().findViewById(R.id.nearby_profile_distance);
                profileDistanceText.setText(String.format("%.1f", (distance/1609.344f)) + " miles");
            } else {
                TextView profileDistanceText = (TextView) viewHolder.getView().findViewById(R.id.nearby_profile_distance);
                profileDistanceText.setText(String.format("%.0f", (distance/0.9144f)) + "yd");
            }
        }

        Log.i("TIMESTAMP", dataset.getString(indexName)+"/"+dataset.getString(indexTimestamp)+"/"+ TextUtils.getDateTime());


        // Rows whose TIMESTAMP lies further back than the threshold get the status_off image; all
        // others get the status image.
        if (TextUtils.diffTwoDates(dataset.getString(indexTimestamp), TextUtils.getDateTime()) > 43200000) { // 43200000 half-day, 86400000 one day in ms

            ImageView statusImage = (ImageView) viewHolder.getView().findViewById(R.id.nearby_profile_status);
            statusImage.setImageDrawable(contextActivity.getResources().getDrawable(R.drawable.status_off));

        } else {

            ImageView statusImage = (ImageView) viewHolder.getView().findViewById(R.id.nearby_profile_status);
            statusImage.setImageDrawable(contextActivity.getResources().getDrawable(R.drawable.status));

        }


        ImageView photoImage = (ImageView) viewHolder.getView().findViewById(R.id.nearby_profile_image);
        // Makes the photo square: a width of 1080 and 3 columns give 360, which matches the resize
        // below. The height is changed on the view's existing layout params object.
        photoImage.getLayoutParams().height = width / columns;

        Log.i("DENSITY", ""+density);
        // Density 3 with 3 columns gives 2, while density 1 with 4 columns gives -1, which is
        // clamped to 0; more columns therefore request a lower value.
        int updatedDensity = density - columns + 2;
        if (updatedDensity < 0) {
            updatedDensity = 0;
        }
        Log.i("CORRIGIDO", ""+updatedDensity);

        Picasso.with(contextActivity)
                .load("http://www.events-app.example/api_v3/photos/photo.php?id=" + id + "&category=users&density=" + updatedDensity)
                .placeholder(R.drawable.ic_person_md).resize(width / columns, width / columns).priority(Picasso.Priority.HIGH)
                .into(photoImage);

        viewHolder.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                final Intent intent = new Intent(contextActivity, DetailProfileActivity.class);
                intent.putExtra("detailId", id);
                // Passes the distance as shown, such as "2.5km", with any parentheses removed,
                // rather than the raw metres.
                intent.putExtra("detailDistance", ((TextView) viewHolder.getView().findViewById(R.id.nearby_profile_distance)).getText().toString().replace("(", "").replace(")", ""));
                intent.putExtra("detailDescription", description);
                intent.putExtra("detailAge", age);
                intent.putExtra("detailOrientation", orientation);
                intent.putExtra("detailRelationship", relationship);
                intent.putExtra("detailVisualizations", visualizations);
                intent.putExtra("detailGender", gender);
                intent.putExtra("detailName", name);

                // On Lollipop and later the photo is shared with the detail screen under the
                // transition name "profile", which needs contextActivity to be an Activity.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation((Activity) contextActivity,
                            ((ImageView) viewHolder.getView().findViewById(R.id.nearby_profile_image)),"profile");
                    contextActivity.startActivity(intent, options.toBundle());
                } else {
                    contextActivity.startActivity(intent);
                }
            }
        });

    }

}
