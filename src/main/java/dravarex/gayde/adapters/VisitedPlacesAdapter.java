/*
 * Shows visited places from a cursor as rows in a RecyclerView. Each bind moves the shared cursor
 * to the row, shows the place's name and city, and loads a circular photo keyed by the place's ID
 * with the places category, showing a places drawable until it loads.
 */
package dravarex.gayde.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import dravarex.gayde.R;
import dravarex.gayde.views.CircularImageView;

public class VisitedPlacesAdapter extends RecyclerView.Adapter<VisitedPlacesAdapter.ViewHolder> {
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

    public VisitedPlacesAdapter(Context contextActivity, Cursor cursor) {
        this.contextActivity = contextActivity;

        this.dataset = cursor;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_detail_profile_rv_visited_places, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Log.i("ID", "ID"+position);
        // Every read below takes its value from the row this call moves to.
        this.dataset.moveToPosition(position);

        final int idxID;
        final int idxName;
        final int idxCity;

        // Columns are found by name, so the query must return ID, NAME and CITY.
        idxID = this.dataset.getColumnIndex("ID");

        idxName = this.dataset.getColumnIndex("NAME");

        idxCity = this.dataset.getColumnIndex("CITY");

        // The cursor is at -1 only for a negative position, and then nothing is bound.
        if (this.dataset.getPosition() >= 0) {

                ((TextView) holder.getView().findViewById(R.id.detailed_profile_visited_place)).setText(this.dataset.getString(idxName));
                ((TextView) holder.getView().findViewById(R.id.detailed_profile_visited_place_city)).setText(this.dataset.getString(idxCity));

                CircularImageView placeImage = ((CircularImageView) holder.getView().findViewById(R.id.detailed_profile_visited_place_image));

                // Unlike the other adapters' photo URLs, this one passes no density parameter.
                Picasso.with(contextActivity).load(
                        "http://www.media-host.example/api_v3/photos/photo.php?id="
                        + this.dataset.getString(idxID) + "&category=places"
                ).placeholder(R.drawable.ic_places_md).priority(Picasso.Priority.HIGH).into(placeImage);


        }
    }

    @Override
    public int getItemCount() {
        return this.dataset.getCount();
    }

}
