package dravarex.gayde.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import dravarex.gayde.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Adapter used to hold views and manage the data in the people chips. Has the image and name of a User
 *
 * @see CursorAdapter
 */
public class ChipsPeopleAdapter extends CursorAdapter {
    /**
     * A LayoutInflater used by this Adapter
     */
    private LayoutInflater mInflater;

    /**
     * Creates a new Adapter given a Context, a Cursor from the database and flags to manage the inner setting of the
     * Constructor and cursor
     *
     * @param context The Context that contains this adapter.
     * @param c       The cursor from which to get the data.
     * @param flags   Flags used to determine the behavior of the adapter.
     */
    public ChipsPeopleAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        // The inflater is fetched once here and reused by every newView call.
        mInflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Binds the name and picture of the cursor's row to an existing view.
     *
     * @param view    Existing view, returned earlier by newView
     * @param context Interface to application's global information
     * @param cursor  The cursor from which to get the data
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Find the image and name views
        ImageView profileImage = (ImageView) view.findViewById(R.id.chips_image);
        TextView profileName = (TextView) view.findViewById(R.id.chips_name);

        // Find fields to populate in inflated template
        int idxNAME = cursor.getColumnIndex("NAME");
        // CursorAdapter needs a column named "_id". Here that column also holds the user id that
        // picks the photo.
        int idxUNIQUEID = cursor.getColumnIndex("_id");

        // Read the now properly-configured cursor and populate the view
        try {
            // NAME is stored URL-encoded, so "Ana%20M" or "Ana+M" shows as "Ana M". A malformed %
            // sequence throws IllegalArgumentException, and the raw stored text is shown instead.
            profileName.setText(URLDecoder.decode(cursor.getString(idxNAME), "UTF-8"));
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
            profileName.setText(cursor.getString(idxNAME));
        }
        // The photo is always requested with density=0, whatever the screen density.
        Picasso.with(context).load("http://api.example/api_v3/photos/photo.php?id=" + cursor.getString(idxUNIQUEID) + "&category=users&density=0")
                .placeholder(R.drawable.ic_person_md)
                .priority(Picasso.Priority.HIGH)
                .into(profileImage);
    }

    /**
     * Use it to make a new view to hold the data pointed to by cursor.
     *
     * @param context Interface to application's global information
     * @param cursor  The cursor from which to get the data. The cursor is already moved to the correct position.
     * @param parent  The parent to which the new view is attached to
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflate a view template
        View view = mInflater.inflate(R.layout.chips_adapter, parent, false);

        // Find the image and name views
        ImageView profileImage = (ImageView) view.findViewById(R.id.chips_image);
        TextView profileName = (TextView) view.findViewById(R.id.chips_name);

        // Find fields to populate in inflated template
        int idxNAME = cursor.getColumnIndex("NAME");
        int idxUNIQUEID = cursor.getColumnIndex("_id");

        // Read the now properly-configured cursor and populate the view
        Picasso.with(context).load("http://api.example/api_v3/photos/photo.php?id=" + cursor.getString(idxUNIQUEID) + "&category=users&density=0")
                .placeholder(R.drawable.ic_person_md)
                .priority(Picasso.Priority.HIGH)
                .into(profileImage);
        // CursorAdapter calls bindView right after newView, so these values are set again there.
        // Both methods must stay consistent.
        try {
            profileName.setText(URLDecoder.decode(cursor.getString(idxNAME), "UTF-8"));
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
            profileName.setText(cursor.getString(idxNAME));
        }
        return view;
    }

}
