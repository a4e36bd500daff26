/*
 * Shows the events the current user is invited to and refreshes that list from the server on a
 * background thread. onCreateView opens the shared database, builds the list at once from what is
 * stored, then always starts searchInvitations. The refresh replaces the event_invitations table
 * and rewrites each invited event's row in events, all in one transaction, then posts to the UI
 * thread to drop placeholder views and rebuild the list. setupRecyclerView joins the two tables
 * and attaches a cursor-backed adapter. When no invitation matches a stored event, it hides the
 * list and appends a placeholder instead.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import dravarex.gayde.R;
import dravarex.gayde.adapters.InvitationsAdapter;
import dravarex.gayde.communication.Communicate;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static dravarex.gayde.utils.MyConstants.GAYDE_THREAD_PRIORITY;

public class FragmentInvitations extends Fragment {
    SQLiteDatabase db;
    RecyclerView recyclerView;
    ViewGroup content;
    InvitationsAdapter invitationsAdapter;

    public FragmentInvitations() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_invitations, container, false);

        content = (ViewGroup) view.findViewById(R.id.activity_fragments_container);

        // Same database name as FragmentEvents; the events table that fragment fills is the one
        // joined and rewritten here.
        db = getActivity().openOrCreateDatabase("database", Context.MODE_PRIVATE, null);

        recyclerView = (RecyclerView) view.findViewById(R.id.activity_invitations_recview);
        // Built before the refresh is started, so it shows the data stored by the previous run
        // until the refresh builds it again.
        setupRecyclerView(recyclerView);

        // No loaded flag is kept, so every onCreateView starts a new request.
        searchInvitations();

        return view;
    }

    public void searchInvitations() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<NameValuePair> params = new ArrayList<>();
                    params.add(new BasicNameValuePair("tag", "gayde_get_invitation"));
                    // The stored profile ID, or an empty string when none is saved, is both sent
                    // to the server and written as ID_USERS on every invitation row.
                    String id = getActivity().getApplicationContext().getSharedPreferences("myPrefs", Context.MODE_PRIVATE).getString("profileId", "");
                    params.add(new BasicNameValuePair("ID", id));
                    Communicate communicate = new Communicate(getActivity().getApplicationContext(), true);
                    communicate.execute(params);

                    // get() is called twice on the same request and reads its one result on this
                    // worker thread; a reply without success or invitations throws and is caught
                    // below before any table is touched.
                    if (communicate.get().getString("success").equals("1")) {
                        JSONArray jsonArray = communicate.get().getJSONArray("invitations");

                        // Only event_invitations is dropped; each invited event's row replaces its copy
                        // in the table FragmentEvents fills, and that fragment's next refresh drops them.
                        db.beginTransaction();
                        // As in FragmentEvents, DROP TABLE has no IF EXISTS, so a missing table
                        // throws, the finally rolls back and the catch logs it.
                        try {
                            //DELETA A TABELA PARA LIDAR COM EVENTOS EXCLUIDOS
                            db.execSQL("DROP TABLE event_invitations;");

                            //CRIA A TABELA NOVAMENTE PARA OS DADOS MAIS RECENTES
                            db.execSQL("CREATE TABLE IF NOT EXISTS event_invitations(" +
                                    "ID_EVENTS Integer NOT NULL," +
                                    "ID_USERS Text NOT NULL," +
                                    "GOING Integer NOT NULL);");

                            if (jsonArray != null) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject invitation = jsonArray.getJSONObject(i);
                                    String sqlInvitation = "INSERT INTO event_invitations VALUES(?,?,?);";
                                    Object[] invitationArgs = new Object[]{
                                            numericValue(invitation, "ID_EVENTS"),
                                            id,
                                            numericValue(invitation, "GOING")};

                                    // Event values bind by position to the 16 columns of the
                                    // events table, so ID_USERS fills ID_AUTHOR and TICKETS fills
                                    // TICKETS_REMAINING.
                                    String sql = "INSERT INTO events VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
                                    Object[] eventArgs = new Object[]{
                                            numericValue(invitation, "ID"),
                                            numericValue(invitation, "ID_PLACES"),
                                            invitation.getString("ID_USERS"),
                                            invitation.getString("TITLE"),
                                            invitation.getString("SHORT_DESCRIPTION"),
                                            invitation.getString("DESCRIPTION"),
                                            invitation.getString("DATE_START"),
                                            invitation.getString("DATE_END"),
                                            invitation.getString("ADDRESS"),
                                            invitation.getString("CITY"),
                                            numericValue(invitation, "TICKETS"),
                                            numericValue(invitation, "TICKETS_TOTAL"),
                                            numericValue(invitation, "PRICE"),
                                            numericValue(invitation, "LATITUDE"),
                                            numericValue(invitation, "LONGITUDE"),
                                            invitation.getString("ID")};

                                    // Deleting by ID before inserting keeps one row per event when
                                    // that event is already stored; the invitation row written
                                    // after it points at the event through ID_EVENTS.
                                    db.execSQL("DELETE FROM events WHERE ID=?;", new Object[]{invitation.getString("ID")});
                                    db.execSQL(sql, eventArgs);
                                    db.execSQL(sqlInvitation, invitationArgs);
                                }
                                // Commit happens only when every row is written; an exception skips
                                // the commit and the finally below rolls the transaction back.
                                db.setTransactionSuccessful();
                                // If the fragment has been detached, getActivity() returns null
                                // and the exception is caught after the commit, so the rows are
                                // kept but the list is not rebuilt.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Keeps the container's first child and removes all later
                                        // ones, such as placeholders from earlier empty results;
                                        // with four children, removeViews(1, 3) leaves one.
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
     * As in FragmentEvents, a JSON null becomes a Java null so SQL NULL is bound: {"GOING": null}
     * gives null instead of the text "null". A missing key throws.
     */
    private static String numericValue(JSONObject object, String key) throws JSONException {
        String value = object.getString(key);
        return object.isNull(key) ? null : value;
    }

    private void setupRecyclerView(RecyclerView recyclerView) {
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));

        db.beginTransaction();

        // The inner join yields one row per invitation whose event is stored, with the event's
        // columns first and the three invitation columns after; an invitation with no matching
        // event row is left out.
        Cursor cursorEvents = db.rawQuery("SELECT e.*,i.* FROM event_invitations AS i INNER JOIN events AS e WHERE e.ID = i.ID_EVENTS;", null);

        db.setTransactionSuccessful();
        db.endTransaction();

        // An empty join closes the cursor and appends a placeholder; otherwise the cursor stays
        // open and goes to the adapter.
        if (cursorEvents.getCount() == 0) {
            cursorEvents.close();
            View v = getActivity().getLayoutInflater().inflate(R.layout.fragment_noinvitation, null);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            v.setLayoutParams(lp);
            recyclerView.setVisibility(View.GONE);
            content.addView(v);
        } else {
            invitationsAdapter = new InvitationsAdapter(recyclerView.getContext(), cursorEvents);

            recyclerView.setAdapter(invitationsAdapter);
        }
    }
}
