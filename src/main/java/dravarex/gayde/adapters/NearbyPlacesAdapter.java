/*
 * Shows a list of places from a Cursor as cards in a RecyclerView, with an empty, zero-height
 * header at position 0 ahead of the cards. getItemCount adds one to the cursor's row count for
 * that header, and getItemViewType marks only position 0 as the header, so onBindViewHolder reads
 * cursor row position - 1 for every later position. For each card the binder fills in the name, a
 * five-star rating in half-star steps, and the city with the distance from the user's stored
 * coordinates in metric or imperial units, and Picasso loads the photo. It also builds an Intent
 * carrying the row's fields as string extras, and a click on the card's explore view opens
 * DetailCardActivity with it. The context, cursor, user position and unit choice are set once in
 * the constructor and shared by every bind.
 */
package dravarex.gayde.adapters;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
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
import dravarex.gayde.activities.DetailCardActivity;
import dravarex.gayde.utils.TextUtils;

/**
 * Adapts each Card of the nearby places to a RecyclerView.
 *
 */
public class NearbyPlacesAdapter extends RecyclerView.Adapter<NearbyPlacesAdapter.ViewHolder> {
    /**
     * Used to load drawables and colours, to start DetailCardActivity and as Picasso's context. On
     * Lollipop and later it is also cast to Activity for the scene transition, so there it must be
     * an Activity.
     */
    Context                 contextActivity;

    /**
     * Row source for every card. getItemCount and onBindViewHolder read it with no null check, so
     * it must be non-null and open while the adapter is attached; each bind moves its position.
     */
    private Cursor          dataset;

    /**
     * The user's position, held as floats. Every card's distance is measured from this pair to the
     * place's own LATITUDE and LONGITUDE columns.
     */
    float                   latitude, longitude;
    /**
     * True shows kilometres or metres, false shows miles or yards. It is set from a primitive
     * boolean in the constructor, so it is never null when it is unboxed in onBindViewHolder.
     */
    Boolean                 metric;

    int                     displayWidth;

    /**
     * View types returned by getItemViewType: position 0 gets TYPE_HEADER and every other position
     * gets TYPE_ITEM.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    /**
     * Holds only the inflated root view. Each bind finds the child views through findViewById on
     * that root rather than caching them.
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
     * Constructor for NearbyPlacesAdapter
     *
     * @param context The activity context.
     * @param displayWidth Bounds of the screen
     * @param latitude Latitude (user's)
     * @param longitude Longitude (user's)
     * @param cursor Projection from the content provider
     * @param metric Metric (T) / English System (F)
     */
    public NearbyPlacesAdapter(Context context, int displayWidth, float latitude, float longitude, Cursor cursor, boolean metric) {
        // The constructor only stores its arguments; the cursor is not read until the RecyclerView
        // asks for a count or a bind.
        this.contextActivity = context;

        this.displayWidth = displayWidth;

        // The caller's cursor is kept by reference, not copied. The adapter moves its position on
        // every bind, so other code sharing it should not rely on where it points.
        this.dataset = cursor;

        this.latitude = latitude;
        this.longitude = longitude;

        this.metric = metric;
    }

    /**
     * The list of methods used to create and hold a corresponding item in the Adapter's dataset of the RecyclerView
     * @param viewGroup RecyclerView
     * @param viewType TYPE_HEADER or TYPE_ITEM
     * @return instance of ViewHolder
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Stays null only for a view type other than the two constants, and getItemViewType never
        // returns one.
        View v = null;

        // viewType is the value getItemViewType returned for the position being created, so this
        // branch runs only for position 0.
        if (viewType == TYPE_HEADER) {
            v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_rv_header, viewGroup, false);
            // The header is inflated but given zero height, so it holds position 0 without taking
            // any space on screen.
            v.getLayoutParams().height = 0;
        } else if (viewType == TYPE_ITEM) {
            // Every non-header position uses the card layout, whose image, text and star views are
            // filled in by onBindViewHolder.
            v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.fragment_placescardview, viewGroup, false);
        }
        return new ViewHolder(v);
    }

    /**
     * The list of methods for binding created views in the RecyclerView. Places the data in each item.
     * @param viewHolder The ViewHolder to bind (View.getView())
     * @param position Current position
     */
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // Get element from your dataset at this position and replace the contents
        // of the view with that element
        Log.i("ID", "ID" + String.valueOf(position));

        // Position 0 is the header, so the rows start one position later
        dataset.moveToPosition(position - 1);

        // Get the column indexes of the data in the Cursor
        int idxID = dataset.getColumnIndex("ID");
        // Indexes are looked up by column name on every bind. All twelve named columns are read
        // further down, so the cursor's projection must include each of them.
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

        // For the header, position - 1 is -1, which moves the cursor before its first row. The
        // column indexes are still looked up, but no value is read and the header view is left as
        // inflated.
        if (position > 0) {
            ((TextView) viewHolder.getView().findViewById(R.id.placescardview_place)).setText(dataset.getString(idxNAME));

            // REVIEW is stored as text and parsed here. A null value throws NullPointerException
            // and non-numeric text throws NumberFormatException, and either one stops the bind.
            // Text such as "NaN" parses, but it fails every comparison below and lands in the last
            // branch, showing five tinted stars.
            float rating = Float.parseFloat(dataset.getString(idxREVIEW));
            // Logs with the place name as the tag and the raw review text as the message.
            Log.i(dataset.getString(idxNAME), dataset.getString(idxREVIEW));

            // The rating is split into half-star steps of 0.5. Example: 3.7 falls in the 3.5 to
            // 4.0 step and shows three full stars, a half star in the fourth slot and an empty
            // fifth, with the first four tinted. Every branch sets all five drawables because the
            // holder may be recycled from a row with a different rating. Anything at or above 5.0
            // falls to the last branch and shows five full stars. Tints from the holder's previous
            // row are cleared first, since no branch untints the stars it leaves as outlines.
            ((ImageView) viewHolder.getView().findViewById(R.id.img1)).clearColorFilter();
            ((ImageView) viewHolder.getView().findViewById(R.id.img2)).clearColorFilter();
            ((ImageView) viewHolder.getView().findViewById(R.id.img3)).clearColorFilter();
            ((ImageView) viewHolder.getView().findViewById(R.id.img4)).clearColorFilter();
            ((ImageView) viewHolder.getView().findViewById(R.id.img5)).clearColorFilter();
            // Below 0.5, including zero and negative ratings, all five stars are grey outlines and
            // none is tinted. This relies on the filters cleared just above.
            if (rating < 0.5) {
                ((ImageView) viewHolder.getView().findViewById(R.id.img1)).setImageDrawable(contextActivity.getResources().getDrawable(R.drawable.ic_star_outline_grey600_24dp));
                ((ImageView) viewHolder.getView().findViewById(R.id.img2)).setImageDrawable(contextActivity.getResources().getDrawable(R.drawable.ic_star_outline_grey600_24dp));
                ((ImageView) viewHolder.getView().findViewById(R.id.img3)).setImageDrawable(contextActivity.getResources().getDrawable(R.drawable.ic_star_outline_grey600_24dp));
                ((ImageView) viewHolder.getView().findViewById(R.id.img4)).setImageDrawable(contextActivity.getResources().getDrawable(R.drawable.ic_star_outline_grey600_24dp));
                ((ImageView) viewHolder.getView().findViewById(R.id.img5)).setImageDrawable(contextActivity.getResources().getDrawable(R.drawable.ic_star_outline_grey600_24dp));
            } else if (rating >= 0.5 && rating < 1.0) {
                ((ImageView) viewHolder.getView().findViewById(R.id.img1)).setImageDrawable(contextActivity.getResources().getDrawable(R.drawable.ic_star_half_black_24dp));
                ((ImageView) viewHolder.getView().findViewById(R.id.img2)).setImageDrawable(contextActivity.getResources().getDrawable(R.drawable.ic_star_outline_grey600_24dp));
                ((ImageView) viewHolder.getView().findViewById(R.id.img3)).setImageDrawable(contextActivity.getResources().getDrawable(R.drawable.ic_star_outline_grey600_24dp));
                ((ImageView) viewHolder.getView().findViewById(R.id.img4)).setImageDrawable(contextActivity.getResources().getDrawable(R.drawable.ic_star_outline_grey600_24dp));
                ((ImageView) viewHolder.getView().findViewById(R.id.img5)).setImageDrawable(contextActivity.getResources().getDrawable(R.drawable.ic_star_outline_grey600_24dp));

                ((ImageView) viewHolder.getView().findViewById(R.id.img1)).setColorFilter(contextActivity.getResources().getColor(R.color.apptheme_primary), android.graphics.PorterDuff.Mode.SRC_IN);
            } else if (rating >= 1.0 && rating < 1.5) {
                ((ImageView) viewHolder.getView().findViewById(R.id.img1)).setImageDrawable(contextActivity.getResources().getDrawable(R.drawable.ic_star_black_24dp));
                ((ImageView) viewHolder.getView().findViewById(R.id.img2)).setImageDrawable(contextActivity.getResources().getDrawable(R.drawable.ic_star_outline_grey600_24dp));
                ((ImageView) viewHolder.getView().findViewById(R.id.img3)).setImageDrawable(contextActivity.getResources().getDrawable(R.drawable.ic_star_outline_grey600_24dp));
                ((ImageView) viewHolder.getView().findViewById(R.id.img4)).setImageDrawable(contextActivity.getResources().getDrawable(R.drawable.ic_star_outline_grey600_24dp));
                ((ImageView) viewHolder.getView().findViewById(R.id.img5)).setImageDrawable(contextActivity.getResources().getDrawable(R.drawable.ic_star_outline_grey600_24dp));

                ((ImageView) viewHolder.getView().findViewById(R.id.img1)).setColorFilter(contextActivity.getResources().getColor(R.color.apptheme_primary), android.graphics.PorterDuff.Mode.SRC_IN);
            } else if (rating >= 1.5 && rating < 2.0) {
                ((ImageView) viewHolder.getView().findViewById(R.id.img1)).setImageDrawable(contextActivity.getResources().getDrawable(R.drawable.ic_star_black_24dp));
                ((ImageView) viewHolder.getView().findViewById(R.id.img2)).setImageDrawable(contextActivity.getResources().getDrawable(R.drawable.ic_star_half_black_24dp));
                ((ImageView) viewHolder.getView().findViewById(R.id.img3)).setImageDrawable(contextActivity.getResources().getDrawable(R.drawable.ic_star_outline_grey600_24dp));
                ((ImageView) viewHolder.getView().findViewById(R.id.img4)).setImageDrawable(contextActivity.getResources().getDrawable(R.drawable.ic_star_outline_grey600_24dp));
                ((ImageView) viewHolder.getView().findViewById(R.id.img5)).setImageDrawable(contextActivity.getResources().getDrawable(R.drawable.ic_star_outline_grey600_24dp));

                ((ImageView) viewHolder.getView().findViewById(R.id.img1)).setColorFilter(contextActivity.getResources().getColor(R.color.apptheme_primary), android.graphics.PorterDuff.Mode.SRC_IN);
                ((ImageView) viewHolder.getView().findViewById(R.id.img2)).setColorFilter(contextActivity.getResources().getColor(R.color.apptheme_primary), android.graphics.PorterDuff.Mode.SRC_IN);
            } else if (rating >= 2.0 && rating < 2.5) {
                ((ImageView) viewHolder.getView().findViewById(R.id.img1)).setImageDrawable(contextActivity.getResources().getDrawable(R.drawable.ic_star_black_24dp));
                ((ImageView) viewHolder.getView().findViewById(R.id.img2)).setImageDrawable(contextActivity.getResources().getDrawable(R.drawable.ic_star_black_24dp));
                ((ImageView) viewHolder.getView().findViewById(R.id.img3)).setImageDrawable(contextActivity.getResources().getDrawable(R.drawable.ic_star_outline_grey600_24dp));
                ((ImageView) viewHolder.getView().findViewById(R.id.img4)).setImageDrawable(contextActivity.getResources().getDrawable(R.drawable.ic_star_outline_grey600_24dp));
                ((ImageView) viewHolder.getView().findViewById(R.id.img5)).setImageDrawable(contextActivity.getResources().getDrawable(R.drawable.ic_star_outline_grey600_24dp));

                ((ImageView) viewHolder.getView().findViewById(R.id.img1)).setColorFilter(contextActivity.getResources().getColor(R.color.apptheme_primary), android.graphics.PorterDuff.Mode.SRC_IN);
                ((ImageView) viewHolder.getView().findViewById(R.id.img2)).setColorFilter(contextActivity.getResources().getColor(R.color.apptheme_primary), android.graphics.PorterDuff.Mode.SRC_IN);
            } else if (rating >= 2.5 && rating < 3.0) {
                ((ImageView) viewHolder.getView().findViewById(R.id.img1)).setImageDrawable(contextActivity.getResources().getDrawable(R.drawable.ic_star_black_24dp));
                ((ImageView) viewHolder.getView().findViewById(R.id.img2)).setImageDrawable(contextActivity.getResources().getDrawable(R.drawable.ic_star_black_24dp));
                ((ImageView) viewHolder.getView().findViewById(R.id.img3)).setImageDrawable(contextActivity.getResources().getDrawable(R.drawable.ic_star_half_black_24dp));
                ((ImageView) viewHolder.getView().findViewById(R.id.img4)).setImageDrawable(contextActivity.getResources().getDrawable(R.drawable.ic_star_outline_grey600_24dp));
                ((ImageView) viewHolder.getView().findViewById(R.id.img5)).setImageDrawable(contextActivity.getResources().getDrawable(R.drawable.ic_star_outline_grey600_24dp));

                ((ImageView) viewHolder.getView().findViewById(R.id.img1)).setColorFilter(contextActivity.getResources().getColor(R.color.apptheme_primary), android.graphics.PorterDuff.Mode.SRC_IN);
                ((ImageView) viewHolder.getView().findViewById(R.id.img2)).setColorFilter(contextActivity.getResources().getColor(R.color.apptheme_primary), android.graphics.PorterDuff.Mode.SRC_IN);
                ((ImageView) viewHolder.getView().findViewById(R.id.img3)).setColorFilter(contextActivity.getResources().getColor(R.color.apptheme_primary), android.graphics.PorterDuff.Mode.SRC_IN);
            } else if (rating >= 3.0 && rating < 3.5) {
                ((ImageView) viewHolder.getView().findViewById(R.id.img1)).setImageDrawable(contextActivity.getResources().getDrawable(R.drawable.ic_star_black_24dp));
                ((ImageView) viewHolder.getView().findViewById(R.id.img2)).setImageDrawable(contextActivity.getResources().getDrawable(R.drawable.ic_star_black_24dp));
                ((ImageView) viewHolder.getView().findViewById(R.id.img3)).setImageDrawable(contextActivity.getResources().getDrawable(R.drawable.ic_star_black_24dp));
                ((ImageView) viewHolder.getView().findViewById(R.id.img4)).setImageDrawable(contextActivity.getResources().getDrawable(R.drawable.ic_star_outline_grey600_24dp));
                ((ImageView) viewHolder.getView().findViewById(R.id.img5)).setImageDrawable(contextActivity.getResources().getDrawable(R.drawable.ic_star_outline_grey600_24dp));

                ((ImageView) viewHolder.getView().findViewById(R.id.img1)).setColorFilter(contextActivity.getResources().getColor(R.color.apptheme_primary), android.graphics.PorterDuff.Mode.SRC_IN);
                ((ImageView) viewHolder.getView().findViewById(R.id.img2)).setColorFilter(contextActivity.getResources().getColor(R.color.apptheme_primary), android.graphics.PorterDuff.Mode.SRC_IN);
                ((ImageView) viewHolder.getView().findViewById(R.id.img3)).setColorFilter(contextActivity.getResources().getColor(R.color.apptheme_primary), android.graphics.PorterDuff.Mode.SRC_IN);
            } else if (rating >= 3.5 && rating < 4.0) {
                ((ImageView) viewHolder.getView().findViewById(R.id.img1)).setImageDrawable(contextActivity.getResources().getDrawable(R.drawable.ic_star_black_24dp));
                ((ImageView) viewHolder.getView().findViewById(R.id.img2)).setImageDrawable(contextActivity.getResources().getDrawable(R.drawable.ic_star_black_24dp));
                ((ImageView) viewHolder.getView().findViewById(R.id.img3)).setImageDrawable(contextActivity.getResources().getDrawable(R.drawable.ic_star_black_24dp));
                ((ImageView) viewHolder.getView().findViewById(R.id.img4)).setImageDrawable(contextActivity.getResources().getDrawable(R.drawable.ic_star_half_black_24dp));
                ((ImageView) viewHolder.getView().findViewById(R.id.img5)).setImageDrawable(contextActivity.getResources().getDrawable(R.drawable.ic_star_outline_grey600_24dp));

                ((ImageView) viewHolder.getView().findViewById(R.id.img1)).setColorFilter(contextActivity.getResources().getColor(R.color.apptheme_primary), android.graphics.PorterDuff.Mode.SRC_IN);
                ((ImageView) viewHolder.getView().findViewById(R.id.img2)).setColorFilter(contextActivity.getResources().getColor(R.color.apptheme_primary), android.graphics.PorterDuff.Mode.SRC_IN);
                ((ImageView) viewHolder.getView().findViewById(R.id.img3)).setColorFilter(contextActivity.getResources().getColor(R.color.apptheme_primary), android.graphics.PorterDuff.Mode.SRC_IN);
                ((ImageView) viewHolder.getView().findViewById(R.id.img4)).setColorFilter(contextActivity.getResources().getColor(R.color.apptheme_primary), android.graphics.PorterDuff.Mode.SRC_IN);
            } else if (rating >= 4.0 && rating < 4.5) {
                ((ImageView) viewHolder.getView().findViewById(R.id.img1)).setImageDrawable(contextActivity.getResources().getDrawable(R.drawable.ic_star_black_24dp));
                ((ImageView) viewHolder.getView().findViewById(R.id.img2)).setImageDrawable(contextActivity.getResources().getDrawable(R.drawable.ic_star_black_24dp));
                ((ImageView) viewHolder.getView().findViewById(R.id.img3)).setImageDrawable(contextActivity.getResources().getDrawable(R.drawable.ic_star_black_24dp));
                ((ImageView) viewHolder.getView().findViewById(R.id.img4)).setImageDrawable(contextActivity.getResources().getDrawable(R.drawable.ic_star_black_24dp));
                ((ImageView) viewHolder.getView().findViewById(R.id.img5)).setImageDrawable(contextActivity.getResources().getDrawable(R.drawable.ic_star_outline_grey600_24dp));

                ((ImageView) viewHolder.getView().findViewById(R.id.img1)).setColorFilter(contextActivity.getResources().getColor(R.color.apptheme_primary), android.graphics.PorterDuff.Mode.SRC_IN);
                ((ImageView) viewHolder.getView().findViewById(R.id.img2)).setColorFilter(contextActivity.getResources().getColor(R.color.apptheme_primary), android.graphics.PorterDuff.Mode.SRC_IN);
                ((ImageView) viewHolder.getView().findViewById(R.id.img3)).setColorFilter(contextActivity.getResources().getColor(R.color.apptheme_primary), android.graphics.PorterDuff.Mode.SRC_IN);
                ((ImageView) viewHolder.getView().findViewById(R.id.img4)).setColorFilter(contextActivity.getResources().getColor(R.color.apptheme_primary), android.graphics.PorterDuff.Mode.SRC_IN);
            } else if (rating >= 4.5 && rating < 5.0) {
                ((ImageView) viewHolder.getView().findViewById(R.id.img1)).setImageDrawable(contextActivity.getResources().getDrawable(R.drawable.ic_star_black_24dp));
                ((ImageView) viewHolder.getView().findViewById(R.id.img2)).setImageDrawable(contextActivity.getResources().getDrawable(R.drawable.ic_star_black_24dp));
                ((ImageView) viewHolder.getView().findViewById(R.id.img3)).setImageDrawable(contextActivity.getResources().getDrawable(R.drawable.ic_star_black_24dp));
                ((ImageView) viewHolder.getView().findViewById(R.id.img4)).setImageDrawable(contextActivity.getResources().getDrawable(R.drawable.ic_star_black_24dp));
                ((ImageView) viewHolder.getView().findViewById(R.id.img5)).setImageDrawable(contextActivity.getResources().getDrawable(R.drawable.ic_star_half_black_24dp));

                ((ImageView) viewHolder.getView().findViewById(R.id.img1)).setColorFilter(contextActivity.getResources().getColor(R.color.apptheme_primary), android.graphics.PorterDuff.Mode.SRC_IN);
                ((ImageView) viewHolder.getView().findViewById(R.id.img2)).setColorFilter(contextActivity.getResources().getColor(R.color.apptheme_primary), android.graphics.PorterDuff.Mode.SRC_IN);
                ((ImageView) viewHolder.getView().findViewById(R.id.img3)).setColorFilter(contextActivity.getResources().getColor(R.color.apptheme_primary), android.graphics.PorterDuff.Mode.SRC_IN);
                ((ImageView) viewHolder.getView().findViewById(R.id.img4)).setColorFilter(contextActivity.getResources().getColor(R.color.apptheme_primary), android.graphics.PorterDuff.Mode.SRC_IN);
                ((ImageView) viewHolder.getView().findViewById(R.id.img5)).setColorFilter(contextActivity.getResources().getColor(R.color.apptheme_primary), android.graphics.PorterDuff.Mode.SRC_IN);
            } else {
                ((ImageView) viewHolder.getView().findViewById(R.id.img1)).setImageDrawable(contextActivity.getResources().getDrawable(R.drawable.ic_star_black_24dp));
                ((ImageView) viewHolder.getView().findViewById(R.id.img2)).setImageDrawable(contextActivity.getResources().getDrawable(R.drawable.ic_star_black_24dp));
                ((ImageView) viewHolder.getView().findViewById(R.id.img3)).setImageDrawable(contextActivity.getResources().getDrawable(R.drawable.ic_star_black_24dp));
                ((ImageView) viewHolder.getView().findViewById(R.id.img4)).setImageDrawable(contextActivity.getResources().getDrawable(R.drawable.ic_star_black_24dp));
                ((ImageView) viewHolder.getView().findViewById(R.id.img5)).setImageDrawable(contextActivity.getResources().getDrawable(R.drawable.ic_star_black_24dp));

                ((ImageView) viewHolder.getView().findViewById(R.id.img1)).setColorFilter(contextActivity.getResources().getColor(R.color.apptheme_primary), android.graphics.PorterDuff.Mode.SRC_IN);
                ((ImageView) viewHolder.getView().findViewById(R.id.img2)).setColorFilter(contextActivity.getResources().getColor(R.color.apptheme_primary), android.graphics.PorterDuff.Mode.SRC_IN);
                ((ImageView) viewHolder.getView().findViewById(R.id.img3)).setColorFilter(contextActivity.getResources().getColor(R.color.apptheme_primary), android.graphics.PorterDuff.Mode.SRC_IN);
                ((ImageView) viewHolder.getView().findViewById(R.id.img4)).setColorFilter(contextActivity.getResources().getColor(R.color.apptheme_primary), android.graphics.PorterDuff.Mode.SRC_IN);
                ((ImageView) viewHolder.getView().findViewById(R.id.img5)).setColorFilter(contextActivity.getResources().getColor(R.color.apptheme_primary), android.graphics.PorterDuff.Mode.SRC_IN);
            }

            // ----------------------------------------------------------------
            // Gets the latitude and longitude of the place from the Cursor.
            // ----------------------------------------------------------------
            float latitudePlaces = Float.valueOf(dataset.getString(idxLATITUDE));
            // Both coordinates come back as text and are parsed with Float.valueOf only for the
            // distance. The unparsed text is what later goes into the detail Intent.
            float longitudePlaces = Float.valueOf(dataset.getString(idxLONGITUDE));

            // metric picks the unit system once for this row. Both branches call calculateDistance
            // with the same arguments and treat its result as kilometres.
            if (metric) {
                float distance =  TextUtils.calculateDistance(latitude, longitude, latitudePlaces, longitudePlaces);
                // Above one kilometre the value keeps one decimal, so 2.34 shows as "(2.3km)"
                // after the city. String.format uses the default locale, so the decimal separator
                // can be a comma. One kilometre or less goes to whole metres in the else branch.
                if (distance > 1) {
                    ((TextView) viewHolder.getView().findViewById(R.id.placescardview_city)).setText(dataset.getString(idxCITY) + " (" + String.format("%.1f", distance) + "km)");
                } else {
                    // 0.42 becomes 420 and shows as "(420m)". Exactly 1.0 also lands here and
                    // shows as "(1000m)".
                    distance = distance * 1000;
                    ((TextView) viewHolder.getView().findViewById(R.id.placescardview_city)).setText(dataset.getString(idxCITY) + " (" + String.format("%.0f", distance) + "m)");
                }
            } else {
                // Same distance call as the metric branch. Only the threshold and the conversion
                // of the result differ.
                float distance = TextUtils.calculateDistance(latitude, longitude, latitudePlaces, longitudePlaces);
                // 1.61 km is about one mile. Anything further is divided by kilometres per mile,
                // so 3.2187 km shows as "(2.0 miles)".
                if (distance > 1.61) {
                    ((TextView) viewHolder.getView().findViewById(R.id.placescardview_city)).setText(dataset.getString(idxCITY) + " (" + String.format("%.1f", distance/1.609344f) + " miles)");
                } else {
                    // Shorter distances become metres and are divided by metres per yard. For
                    // example, 0.5 km gives 500 m, and 500 / 0.9144 is about 546.8, which shows as
                    // "(547yd)".
                    distance = distance * 1000;
                    ((TextView) viewHolder.getView().findViewById(R.id.placescardview_city)).setText(dataset.getString(idxCITY) + " (" + String.format("%.0f", distance/0.9144f) + "yd)");
                }
            }
            // All twelve columns are read again as raw strings for the detail screen.
            // DetailCardActivity therefore gets the cursor text unchanged, including the
            // coordinates and the review, rather than the parsed floats.
            String id = dataset.getString(idxID);
            String type = dataset.getString(idxTYPE);
            String name = dataset.getString(idxNAME);
            String latitudeQuery = dataset.getString(idxLATITUDE);
            String longitudeQuery = dataset.getString(idxLONGITUDE);
            String address = dataset.getString(idxADDRESS);
            String city = dataset.getString(idxCITY);
            String telephone = dataset.getString(idxTELEPHONE);
            String website = dataset.getString(idxWEBSITE);
            String description = dataset.getString(idxDESCRIPTION);
            String description_title = dataset.getString(idxDESCRIPTION_TITLE);
            String review = dataset.getString(idxREVIEW);

            // A new Intent is built on each bind and captured by the listener below. Its extras
            // are copied while the cursor sits on this row, so a click opens the place this holder
            // last showed even after the cursor has moved on.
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

            // setOnClickListener replaces the listener left over from the holder's previous row,
            // so a recycled card never opens an old place.
            viewHolder.getView().findViewById(R.id.placescardview_explore).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Scene transitions need API 21. Older devices start the activity without
                    // transition options.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // makeSceneTransitionAnimation takes an Activity, so a context that is not
                        // one throws ClassCastException here at click time.
                        contextActivity.startActivity(intentDetail, ActivityOptions.makeSceneTransitionAnimation((Activity) contextActivity).toBundle());
                    } else {
                        // Plain start with the same extras and no shared-element transition.
                        contextActivity.startActivity(intentDetail);
                    }
                }
            });

            // Picasso fetches the photo from an address built from the row's ID and a fixed places
            // category, then writes it into the card's image view. The placeholder drawable shows
            // while the image loads. The ID is read from the cursor as the request is built, while
            // the cursor still points at this row.
            Picasso.with(contextActivity)
                    .load("http://www.placesguide.example/photo.php?id=" + dataset.getString(idxID) + "&category=" + "places")
                    .placeholder(R.drawable.ic_places_md)
                    .into(((ImageView) viewHolder.getView().findViewById(R.id.placescardview_image)));
        }
    }

    /** Gets the number of rows, including the header
     * @return getCount() + 1, the size of the dataset plus the header
     */
    @Override
    public int getItemCount() {
        // One more than the cursor's row count, for the header. An empty cursor gives 1: a list
        // holding only the invisible header.
        return dataset.getCount() + 1;
    }

    /**
     * Return the view type of the item at position. This enables the use of multiple item views in the RecyclerView.
     * @param position List position
     * @return TYPE_HEADER or TYPE_ITEM from isPositionHeader
     */
    @Override
    public int getItemViewType(int position) {
        // Only position 0 maps to TYPE_HEADER and every other position maps to TYPE_ITEM, so
        // onCreateViewHolder always receives one of the two cases it handles.
        return isPositionHeader(position) ? TYPE_HEADER : TYPE_ITEM;
    }

    /**
     * Tells whether the position is the header
     * @param position List position
     * @return
     *      position == 0
     *          True:  TYPE_HEADER, row empty
     *          False: TYPE_ITEM, row created
     */
    private boolean isPositionHeader(int position) {
        // The header is always first. Moving it would require matching changes to the position - 1
        // offset in onBindViewHolder and the + 1 in getItemCount.
        return position == 0;
    }
}
