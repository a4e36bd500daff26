/*
 * Shows the current profile's friends and its incoming friend requests, both read from a local
 * friends table that is rebuilt from the server on every refresh. getFriends fetches the data on a
 * worker thread, replaces the table inside one transaction and always signals handleUI. handleUI
 * then requeries the table on the main thread and rebinds both lists. Accept or reject decisions
 * from the request adapter reach handleRequestDecision, which sends them to the server and starts
 * another refresh. Both handlers must exist before getFriends first runs, which is why the call
 * comes last in onCreate.
 */
package dravarex.gayde.activities;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import dravarex.gayde.R;
import dravarex.gayde.adapters.FriendsAdapter;
import dravarex.gayde.adapters.FriendsRequestAdapter;
import dravarex.gayde.communication.Communicate;
import dravarex.gayde.utils.AnalyticsUtils;
import dravarex.gayde.utils.ViewUtils;
import dravarex.gayde.views.LinearLayoutManager;
import dravarex.gayde.views.RobotoTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

public class FriendsActivity extends GaydeActivity {

    FloatingActionButton friendsFab;
    RecyclerView friendsRecycler;
    RecyclerView friendsRequestsRecycler;
    LinearLayout friendsRequestsLL;
    RobotoTextView friendRequestNumber;
    LinearLayout scrollContent;
    FrameLayout frameLayout;
    FriendsRequestAdapter friendsRequestAdapter;
    FriendsAdapter friendsAdapter;
    Handler handleRequestDecision;
    Handler handleUI;
    FrameLayout frameLayoutNoFriends;
    /**
     * Tracks whether the request panel is expanded. The button listener flips it on every tap, so
     * it must stay in step with the panel's real state.
     */
    Boolean friendsOpen = false;
    String TAG = "FriendsActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        frameLayout = (FrameLayout) findViewById(R.id.content_frame);
        View v = getLayoutInflater().inflate(R.layout.activity_friends, null);
        // The scroll container is taken from the inflated view before it is attached; the other
        // views are looked up through the activity after addView.
        scrollContent = (LinearLayout) v.findViewById(R.id.activity_friends_scroll);
        frameLayout.addView(v);
        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
        initToolbar(appBarLayout, getResources().getString(R.string.title_activity_friends));
        setCheckedDrawer(3);
        floatingActionButton.setTag(0);
        friendsFab = (FloatingActionButton) findViewById(R.id.friends_fab);
        friendsRequestsRecycler = (RecyclerView) findViewById(R.id.recycler_friends_request);
        friendsRequestsRecycler.setLayoutManager(new LinearLayoutManager(FriendsActivity.this));
        friendsRequestsLL = (LinearLayout) findViewById(R.id.friend_requests_ll);
        friendRequestNumber = (RobotoTextView) findViewById(R.id.friend_requests_number);
        friendsRecycler = (RecyclerView) findViewById(R.id.recycler_friends);
        friendsRecycler.setLayoutManager(new LinearLayoutManager(FriendsActivity.this));
        frameLayoutNoFriends = (FrameLayout) findViewById(R.id.activity_friends_noresult);
        // Each tap alternates between collapsing and expanding the request panel.
        // handleRequestDecision also taps this button in code after each decision.
        friendsFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (friendsOpen) {
                    ViewUtils.collapse(friendsRequestsLL, friendsFab, null);
                    friendsOpen = false;
                } else {
                    ViewUtils.expand(friendsRequestsLL, friendsFab, 600, null);
                    friendsOpen = true;
                }
            }
        });
        // Created on the main thread in onCreate, so its messages are handled on that thread. A
        // what of 0 accepts and 1 rejects the request whose sender id is stored under ID in the
        // message bundle; any other value does nothing.
        handleRequestDecision = new Handler() {
            @Override
            public void handleMessage(Message inputMessage) {
                try {
                    switch (inputMessage.what) {
                        // ACCEPT
                        case 0:
                            // The requester's id goes in ID1 and this profile's id in ID2. This
                            // mirrors the received requests, which are the rows whose ID_FRIEND2
                            // is this profile.
                            List<NameValuePair> paramsFriend = new ArrayList<NameValuePair>();
                            paramsFriend.add(new BasicNameValuePair("tag", "gayde_set_friendship"));
                            paramsFriend.add(new BasicNameValuePair("ID1", inputMessage.getData().getString("ID")));
                            paramsFriend.add(new BasicNameValuePair("ID2", profileId));
                            Communicate communicateFriend = new Communicate(getApplicationContext(), true);
                            communicateFriend.execute(paramsFriend);
                            // callOnClick toggles the panel through the same listener, which keeps
                            // friendsOpen in step; getFriends then reloads the table and both
                            // lists.
                            friendsFab.callOnClick();
                            getFriends();
                            break;
                        // REJECT
                        case 1:
                            List<NameValuePair> paramsUnfriend = new ArrayList<NameValuePair>();
                            paramsUnfriend.add(new BasicNameValuePair("tag", "gayde_delete_friendship"));
                            paramsUnfriend.add(new BasicNameValuePair("ID1", inputMessage.getData().getString("ID")));
                            paramsUnfriend.add(new BasicNameValuePair("ID2", profileId));
                            Communicate communicateUnfriend = new Communicate(getApplicationContext(), true);
                            communicateUnfriend.execute(paramsUnfriend);
                            friendsFab.callOnClick();
                            getFriends();
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AnalyticsUtils.reportException(context, e);
                }
            }
        };
        // getFriends signals this handler from its worker thread. Because the handler belongs to
        // the main thread, the requeries and adapter swaps below run on the main thread.
        handleUI = new Handler() {
            @Override
            public void handleMessage(Message inputMessage) {
                try {
                    FriendsActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only reads follow, so the transaction is marked successful at once.
                            // It is ended after both cursors have been created.
                            db.beginTransaction();
                            db.setTransactionSuccessful();
                            // Pending requests are rows with FRIENDS=0 that are addressed to this
                            // profile as ID_FRIEND2. The quoted id keeps the comparison a text
                            // match against the Text column.
                            Cursor friendRequests = db.rawQuery("SELECT * FROM friends WHERE FRIENDS=0 AND ID_FRIEND2 ="
                                    + DatabaseUtils.sqlEscapeString(String.valueOf(profileId)) + ";", null);
                            friendRequestNumber.setText(friendRequests.getCount() + "");
                            // With no pending requests the button is disabled, so the empty panel
                            // cannot be opened. The count label still shows 0.
                            if (friendRequests.getCount() == 0) {
                                friendsFab.setEnabled(false);
                            } else {
                                friendsFab.setEnabled(true);
                            }
                            DefaultItemAnimator animator = new DefaultItemAnimator();
                            // A new adapter is built on every refresh from the fresh cursor. It is
                            // given the decision handler, so accept and reject taps reach
                            // handleRequestDecision.
                            friendsRequestAdapter = new FriendsRequestAdapter(FriendsActivity.this, friendRequests, handleRequestDecision,
                                    density, profileEmail, profilePassword);
                            friendsRequestsRecycler.setAdapter(friendsRequestAdapter);
                            friendsRequestsRecycler.setItemAnimator(animator);
                            // Every row with FRIENDS=1 is listed, with no filter on this profile's
                            // id, because the table is refilled only from the server's reply for
                            // this profile.
                            Cursor friendsCursor = db.rawQuery("SELECT * FROM friends WHERE FRIENDS=1;", null);
                            // When there are no friends, the list is hidden and the placeholder
                            // frame gets a freshly inflated view. removeAllViews runs first so
                            // repeated refreshes do not stack placeholders.
                            if (friendsCursor.getCount() > 0) {
                                friendsAdapter = new FriendsAdapter(FriendsActivity.this, friendsCursor, handleRequestDecision);
                                friendsRecycler.setAdapter(friendsAdapter);
                                friendsRecycler.setItemAnimator(animator);
                                friendsRecycler.setVisibility(View.VISIBLE);
                                frameLayoutNoFriends.setVisibility(View.GONE);
                            } else {
                                View viewNoFriends = getLayoutInflater().inflate(R.layout.fragment_nofriends, null);
                                friendsRecycler.setVisibility(View.GONE);
                                frameLayoutNoFriends.setVisibility(View.VISIBLE);
                                frameLayoutNoFriends.removeAllViews();
                                frameLayoutNoFriends.addView(viewNoFriends);
                            }
                            db.endTransaction();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    AnalyticsUtils.reportException(context, e);
                }
            }
        };
        getFriends();
    }

    /**
     * Runs the network call and the table rebuild on a new thread each time, because
     * communicate.get() blocks until the server replies.
     */
    public void getFriends() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("tag", "gayde_get_friendrequests"));
                    params.add(new BasicNameValuePair("ID", profileId));
                    Communicate communicate = new Communicate(FriendsActivity.this.getApplicationContext(), true);
                    communicate.execute(params);
                    // get() waits for the request that execute started. A reply without a
                    // friends_requests array throws JSONException here, before any transaction
                    // begins, so the table is left untouched.
                    JSONArray jsonArray = communicate.get().getJSONArray("friends_requests");
                    db.beginTransaction();
                    // DROP TABLE fails if the table does not exist yet. That SQLException is not
                    // caught here, but the finally block still ends the transaction and signals the UI.
                    db.execSQL("DROP TABLE friends;");
                    // Recreates the table with five columns, which the inserts below fill in
                    // order: the two ids, the FRIENDS status, the name and the timestamp.
                    db.execSQL("CREATE TABLE IF NOT EXISTS friends(ID_FRIEND1 Text NOT NULL,ID_FRIEND2 Text NOT NULL," +
                            "FRIENDS Int NOT NULL,NAME Text NOT NULL,TIMESTAMP DATETIME NOT NULL);");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Each field is read as a string and quoted. Because the FRIENDS column is
                        // declared Int, SQLite's integer affinity stores a quoted '1' as the
                        // integer 1, which the FRIENDS=1 and FRIENDS=0 queries then match.
                        String sql = "INSERT INTO friends VALUES(" + DatabaseUtils.sqlEscapeString(jsonArray.getJSONObject(i).getString("ID_FRIEND1")) + ","
                                + DatabaseUtils.sqlEscapeString(jsonArray.getJSONObject(i).getString("ID_FRIEND2")) + ","
                                + DatabaseUtils.sqlEscapeString(jsonArray.getJSONObject(i).getString("FRIENDS")) + ","
                                + DatabaseUtils.sqlEscapeString(jsonArray.getJSONObject(i).getString("NAME")) + ","
                                + DatabaseUtils.sqlEscapeString(jsonArray.getJSONObject(i).getString("TIMESTAMP")) + ");";
                        db.execSQL(sql);
                        Log.i("SQL", sql);
                    }
                    // Reached only after every insert succeeds. If any field is missing, the
                    // finally block ends the transaction without it and the old local data is kept.
                    db.setTransactionSuccessful();
                } catch (JSONException e) {
                    e.printStackTrace();
                    AnalyticsUtils.reportException(context, e);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    AnalyticsUtils.reportException(context, e);
                } catch (ExecutionException e) {
                    e.printStackTrace();
                    AnalyticsUtils.reportException(context, e);
                } finally {
                    // The transaction is ended only if one is open, which covers failures before
                    // beginTransaction such as a network or JSON error. The UI message is sent in
                    // every case, so the lists always show whatever the table now holds.
                    if (db.inTransaction()) {
                        db.endTransaction();
                    }
                    handleUI.sendEmptyMessage(0);
                }
            }
        });
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }

}
