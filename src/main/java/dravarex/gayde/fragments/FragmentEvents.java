/*
 * Shows the locally stored events in a list and refreshes them from the server on a background
 * thread. onCreateView opens the shared SQLite database and starts searchEvents unless a refresh
 * already succeeded for this instance. It then fills the list at once from whatever the events
 * table holds. searchEvents replaces the whole events table with the server's reply in one
 * transaction, then posts to the UI thread to clear placeholder views and rebuild the list.
 * setupRecyclerView either attaches a cursor-backed adapter or, for an empty table, hides the list
 * and appends a placeholder view.
 */
package dravarex.gayde.fragments;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import dravarex.gayde.R;
import dravarex.gayde.adapters.EventsActivityAdapter;
import dravarex.gayde.communication.Communicate;
import dravarex.gayde.utils.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static dravarex.gayde.utils.MyConstants.GAYDE_THREAD_PRIORITY;

public class FragmentEvents extends Fragment {
    /**
     * Opened in onCreateView and then used from both the UI thread and the worker thread started
     * by searchEvents.
     */
    SQLiteDatabase db;
    RecyclerView recyclerView;
    ViewGroup content;
    EventsActivityAdapter eventsActivityAdapter;
    /**
     * Set to true only after a refresh commits, so later onCreateView calls on the same instance
     * skip the request; a new instance starts at false.
     */
    Boolean isLoaded = false;

    public FragmentEvents() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_allevents, container, false);

        content = (ViewGroup) view.findViewById(R.id.activity_allevents_container);

        // Same database name as FragmentInvitations, so both fragments read and write the same
        // events table.
        db = getActivity().openOrCreateDatabase("database", Context.MODE_PRIVATE, null);

        Log.i("DEU CERTO", "" + isLoaded);

        // The refresh runs asynchronously, so the list built below shows the old table contents
        // until the refresh builds it again.
        if (!isLoaded) {
            searchEvents();
        }

        recyclerView = (RecyclerView) view.findViewById(R.id.activity_allevents_recview);
        setupRecyclerView(recyclerView);

        return view;
    }

    public void searchEvents() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                List<NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("tag", "gayde_get_events_nearby"));
                params.add(new BasicNameValuePair("LATITUDE", "0"));
                params.add(new BasicNameValuePair("LONGITUDE", "0"));
                // These fixed coordinates, 0 and 0, and this radius go out with every request;
                // nothing here reads the device location.
                params.add(new BasicNameValuePair("RADIUS", "100000000"));
                params.add(new BasicNameValuePair("TIMESTAMP", TextUtils.getDateTime()));

                Communicate communicate = new Communicate(getActivity().getApplicationContext(), true);
                communicate.execute(params);

                try {
                    // Read with get() on this worker thread, so waiting for the reply does not
                    // hold the UI thread.
                    JSONObject json = communicate.get();

                    // Read before the success check: if the reply has no events array,
                    // getJSONArray throws, the catch below logs it, and the stored table stays as
                    // it was.
                    JSONArray jsonArray = json.getJSONArray("events");
                    if (json.getString("success").equals("1")) {

                        // Dropping, recreating and refilling share one transaction, so a failure
                        // part way leaves the previous rows. DROP TABLE has no IF EXISTS, so when
                        // the table is absent it throws, and after the rollback nothing is
                        // created.
                        db.beginTransaction();
                        try {
                            //DELETA A TABELA PARA LIDAR COM EVENTOS EXCLUIDOS
                            db.execSQL("DROP TABLE events;");
                            //CRIA A TABELA NOVAMENTE PARA OS DADOS MAIS RECENTES
                            db.execSQL("CREATE TABLE IF NOT EXISTS  events ('ID'	Integer NOT NULL," +
                                    "'ID_PLACES'	Integer," +
                                    "'ID_AUTHOR'	Text NOT NULL," +
                                    "'TITLE'	Text NOT NULL," +
                                    "'SHORT_DESCRIPTION'	Text," +
                                    "'DESCRIPTION'	Text NOT NULL," +
                                    "'DATE_START'	DateTime NOT NULL," +
                                    "'DATE_END'	DateTime NOT NULL," +
                                    "'ADDRESS'	Text NOT NULL," +
                                    "'CITY'	Text NOT NULL," +
                                    "'TICKETS_REMAINING'	Integer," +
                                    "'TICKETS_TOTAL'	Integer," +
                                    "'PRICE'	Real," +
                                    "'LATITUDE'	REAL," +
                                    "'LONGITUDE'	REAL," +
                                    "'ADVERTISEMENT'	TEXT" +
                                    ");");

                            // The transaction is marked successful only inside this branch; if an
                            // insert throws, the finally below rolls it back and ends it.
                            if (jsonArray != null) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject event = jsonArray.getJSONObject(i);
                                    String sql = "INSERT INTO events VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
                                    // Values bind by position to the 16 declared columns, so JSON
                                    // key ID_USERS fills ID_AUTHOR and TICKETS fills
                                    // TICKETS_REMAINING; a missing key makes getString throw and
                                    // rolls back the whole refresh.
                                    db.execSQL(sql, new Object[]{
                                            numericValue(event, "ID"),
                                            numericValue(event, "ID_PLACES"),
                                            event.getString("ID_USERS"),
                                            event.getString("TITLE"),
                                            event.getString("SHORT_DESCRIPTION"),
                                            event.getString("DESCRIPTION"),
                                            event.getString("DATE_START"),
                                            event.getString("DATE_END"),
                                            event.getString("ADDRESS"),
                                            event.getString("CITY"),
                                            numericValue(event, "TICKETS"),
                                            numericValue(event, "TICKETS_TOTAL"),
                                            numericValue(event, "PRICE"),
                                            numericValue(event, "LATITUDE"),
                                            numericValue(event, "LONGITUDE"),
                                            event.getString("ID")});
                                    Log.i("TAG",sql);
                                }

                                db.setTransactionSuccessful();
                                isLoaded = true;
                                // If the fragment is detached by now, getActivity() returns null
                                // and the exception is caught after the commit, so the new rows
                                // are stored but the list is not rebuilt.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Keeps the container's first child and removes every
                                        // later one, such as placeholders appended by
                                        // setupRecyclerView; with three children, removeViews(1,
                                        // 2) leaves one.
                                        content.removeViews(1, content.getChildCount() - 1);
                                        recyclerView.setVisibility(View.VISIBLE);
                                        setupRecyclerView(recyclerView);
                                    }
                                });
                            }
                        } finally {
                            db.endTransaction();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.setPriority(GAYDE_THREAD_PRIORITY);
        thread.start();
    }

    /**
     * Returns the value as text, or null for a JSON null, so the insert binds SQL NULL rather than
     * the text "null": for {"PRICE": null}, getString gives "null", isNull is true, and null is
     * returned. A missing key throws JSONException.
     */
    private static String numericValue(JSONObject object, String key) throws JSONException {
        String value = object.getString(key);
        return object.isNull(key) ? null : value;
    }

    private void setupRecyclerView(RecyclerView recyclerView) {
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));

        db.beginTransaction();

        Cursor cursorEvents = db.rawQuery("SELECT * FROM events;", null);

        db.setTransactionSuccessful();
        db.endTransaction();

        // An empty result closes the cursor and appends another placeholder each time; otherwise
        // the open cursor is handed to the adapter and not closed here.
        if (cursorEvents.getCount() == 0) {
            cursorEvents.close();
            View v = getActivity().getLayoutInflater().inflate(R.layout.fragment_noevents, null);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            v.setLayoutParams(lp);
            recyclerView.setVisibility(View.GONE);
            content.addView(v);
        } else {
            eventsActivityAdapter = new EventsActivityAdapter(recyclerView.getContext(), cursorEvents, 2, db);

            recyclerView.setAdapter(eventsActivityAdapter);
        }
    }
}
