package dravarex.gayde.adapters;

import android.content.Context;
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
import dravarex.gayde.views.CircularImageView;

/**
 * The class that contains the adapter used in the RecyclerView, used to hold the reviews of a Place
 *
 * @see android.support.v7.widget.RecyclerView.Adapter
 */
public class DetailCardReviewsAdapter extends RecyclerView.Adapter<DetailCardReviewsAdapter.ViewHolder> {
    /**
     * A ViewHolder used as the ModelView in the MVC of the Adapter
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final View view;

        /**
         * Constructor of the ViewHolder to use as the ModelView of the MVC
         *
         * @param v The view that contains the ViewHolder elements
         */
        public ViewHolder(View v) {
            super(v);
            view = v;
        }

        /**
         * Methods used to get the View of the ViewHolder
         */
        public View getView() {
            return view;
        }
    }

    /**
     * Context used inside the Adapter
     */
    Context contextActivity;
    /**
     * A cursor used to move around its dataset and read the places reviews
     */
    private Cursor dataset;
    /**
     * The density of the images
     */
    private int density;

    /**
     * Constructor of the DetailCardReviewsAdapter. Given a cursor and the density of the screen you'll bind the ViewHolder Elements
     * and show the corresponding Reviews, Rates and Pictures
     *
     * @param context    Context used to load the pictures
     * @param dataCursor Cursor of the Reviews
     * @param density    Density of the pictures to portray each user that reviewed
     */
    public DetailCardReviewsAdapter(Context context, Cursor dataCursor, int density) {
        // The cursor is kept, not copied, and this adapter never closes it. Its owner must keep it
        // open while the list is shown and close it afterwards.
        this.contextActivity = context;
        this.dataset = dataCursor;
        this.density = density;
    }

    @Override
    public DetailCardReviewsAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // create a new view
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.fragment_reviewrow, viewGroup, false);
        // Inflating with attachToRoot false is needed because RecyclerView attaches row views
        // itself.
        return new DetailCardReviewsAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // The cursor is shared by all rows, so it must be moved to this row before any column is
        // read.
        dataset.moveToPosition(position);
        Log.i("POSITION", position + "");
        dataset.getColumnIndex("ID");
        dataset.getColumnIndex("ID_PLACES");
        int idxID_USERS = dataset.getColumnIndex("ID_USERS");
        dataset.getColumnIndex("TIMESTAMP");
        int idxREVIEW = dataset.getColumnIndex("REVIEW");
        int idxRATE = dataset.getColumnIndex("RATE");
        int idxNAME = dataset.getColumnIndex("NAME");

        if (dataset.getPosition() >= 0) {
            // The photo request carries the density given to the constructor, so the size of each
            // reviewer's picture follows the screen.
            Picasso.with(contextActivity).load("http://api.example/api_v3/photos/photo.php?id=" + dataset.getString(idxID_USERS) + "&category=users&density=" + density)
                    .placeholder(R.drawable.ic_person_md)
                    .priority(Picasso.Priority.HIGH)
                    .into((CircularImageView) viewHolder.getView().findViewById(R.id.fragment_reviewrow_image));

            ((TextView) viewHolder.getView().findViewById(R.id.fragment_reviewrow_name)).setText(dataset.getString(idxNAME));
            ((TextView) viewHolder.getView().findViewById(R.id.fragment_reviewrow_review)).setText(dataset.getString(idxREVIEW));

            // RATE is stored as text. A non-numeric or null value throws NumberFormatException and
            // aborts this bind.
            int rate = Integer.parseInt(dataset.getString(idxRATE));
            int white = contextActivity.getResources().getColor(R.color.md_white_1000);
            // A recycled row may keep whitened stars from a lower rate, so all are lit first
            ((ImageView) viewHolder.getView().findViewById(R.id.fragment_reviewrow_rate_2)).clearColorFilter();
            ((ImageView) viewHolder.getView().findViewById(R.id.fragment_reviewrow_rate_3)).clearColorFilter();
            ((ImageView) viewHolder.getView().findViewById(R.id.fragment_reviewrow_rate_4)).clearColorFilter();
            ((ImageView) viewHolder.getView().findViewById(R.id.fragment_reviewrow_rate_5)).clearColorFilter();
            // Each case falls through to whiten every star above the rate
            switch (rate) {
                case 1:
                    ((ImageView) viewHolder.getView().findViewById(R.id.fragment_reviewrow_rate_2)).setColorFilter(white);
                case 2:
                    ((ImageView) viewHolder.getView().findViewById(R.id.fragment_reviewrow_rate_3)).setColorFilter(white);
                case 3:
                    ((ImageView) viewHolder.getView().findViewById(R.id.fragment_reviewrow_rate_4)).setColorFilter(white);
                case 4:
                    ((ImageView) viewHolder.getView().findViewById(R.id.fragment_reviewrow_rate_5)).setColorFilter(white);
                default:
                    break;
            }
        }
    }

    /**
     * Method used to get the number of items in the ViewHolder
     *
     * @return number of items contained in the ViewHolder
     */
    @Override
    public int getItemCount() {
        // The count is read from the cursor on every call, so it always matches the rows the
        // cursor currently holds.
        return dataset.getCount();
    }
}
