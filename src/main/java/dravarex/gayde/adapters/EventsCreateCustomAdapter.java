package dravarex.gayde.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import dravarex.gayde.R;

import java.net.URLDecoder;

/**
 * It is used to generate the suggestion in events activity so that location data validates
 * the option of the user. This way it is possible to ensure where is the correct place so that
 * no errors are incurred in the event creation.
 */
public class EventsCreateCustomAdapter extends CursorAdapter {
    /**
     * Created once in the constructor and reused for every newView.
     */
    private LayoutInflater mInflater;

    /**
     * Default constructor for adapter that is responsible for populating the suggestion menu that
     * appears so that the location parameters are correct.
     *
     * @param context of the particular instance
     * @param c cursor with the suggested places (sqlite)
     * @param flags to be used in the process
     */
    public EventsCreateCustomAdapter(Context context, Cursor c, int flags) {
        // The flags are passed straight to CursorAdapter and control its requery and observer
        // behaviour.
        super(context, c, flags);
        // Get a LayoutInflater object so that it can be invoked later in the creation process
        // of the view.
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView place = (TextView) view.findViewById(R.id.dropdownsuggetion_place);
        TextView address = (TextView) view.findViewById(R.id.dropdownsuggetion_address);
        // Get the ID of the column in SQLite that will be used to populate the adapter
        int idName = cursor.getColumnIndex("NAME");
        // Both NAME and ADDRESS must be present in the suggestion cursor. getColumnIndex gives -1
        // otherwise and getString then fails.
        int idAddress = cursor.getColumnIndex("ADDRESS");

        // Set the value obtained from the cursor (sqlite)
        place.setText(URLDecoder.decode(cursor.getString(idName)));
        // The single-argument decode uses the platform default charset, turns '+' into a space,
        // and throws on a malformed % escape.
        address.setText(URLDecoder.decode(cursor.getString(idAddress)));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // CursorAdapter calls bindView right after newView, so the text set below is written again
        // there. bindView alone decides what is finally shown.
        final View view = mInflater.inflate(R.layout.fragment_dropdownsuggestion, parent, false);

        TextView place = (TextView) view.findViewById(R.id.dropdownsuggetion_place);
        TextView address = (TextView) view.findViewById(R.id.dropdownsuggetion_address);

        // Get the ID of the column in SQLite that will be used to populate the adapter
        int idName = cursor.getColumnIndex("NAME");
        int idAddress = cursor.getColumnIndex("ADDRESS");

        // Set the value obtained from the cursor (sqlite)
        place.setText(URLDecoder.decode(cursor.getString(idName)));
        // A null ADDRESS makes decode throw, which aborts creating the dropdown row.
        address.setText(URLDecoder.decode(cursor.getString(idAddress)));

        return view;
    }
}
