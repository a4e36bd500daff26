/*
 * Shows nearby users in a grid: it downloads them from the server into a local SQLite users table,
 * then displays that table filtered by the saved gender filter. onCreate builds the views, creates
 * the main-thread handler and calls fillScreen. fillScreen either downloads again through
 * searchNearbyPeople when the stored list is older than MyConstants.DELTA_PEOPLE_NEARBY, or just
 * messages the handler. A successful download rewrites the table on a background thread, stamps
 * nearbyPeopleTimestamp and then messages the handler, whose query and view updates run on the
 * main thread. The filter dialog and the pull-to-refresh gesture both start a new download, and
 * the scroll listener allows that gesture only at the top of the grid.
 */
package dravarex.gayde.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.AppBarLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.squareup.picasso.Picasso;

import dravarex.gayde.R;
import dravarex.gayde.adapters.NearbyPeopleAdapter;
import dravarex.gayde.communication.Communicate;
import dravarex.gayde.utils.AnalyticsUtils;
import dravarex.gayde.utils.JSONParser;
import dravarex.gayde.utils.MyConstants;
import dravarex.gayde.views.CircularImageView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

/**
 * Uses inherited state (db, profileFilter, latitude/longitude, nearbyPeopleTimestamp,
 * savePreferences) from both the main thread and the download threads it starts.
 */
public class NearbyActivity extends GaydeActivity {
    String TAG = "NEARBY";

    TextView loadingText;
    FrameLayout frameLayout;
    FrameLayout frameLayoutNoResult;
    View mainLayout;
    CircularImageView profilePic;
    ProgressWheel progressWheel;
    NearbyPeopleAdapter nearbyPeopleAdapter;
    /**
     * Cursor over the users query that is currently bound to the adapter; handleMessage closes the
     * previous one before assigning a new one.
     */
    Cursor cursorNearby;
    GridLayoutManager gridLayoutManager;
    /**
     * Index of the first fully visible grid item, updated while scrolling and restored in
     * onResume; -1 when no item is fully visible.
     */
    public int position;
    /**
     * Running total of the vertical dy values reported by onScrolled.
     */
    public int scrollY;
    SwipeRefreshLayout swipeLayout;
    RecyclerView recyclerView;
    /**
     * Key under which the showcase library remembers that the one-time tutorial was already shown.
     */
    private static final String SHOWCASE_ID = "simple example";
    /**
     * Stays null until onCreate assigns it; fillScreen and searchNearbyPeople both send to it, so
     * it must exist before either runs.
     */
    private Handler handler = null;


    @Override
    public void onStart() {
        super.onStart();
        // Passing 0 for both animations turns off the transition animation when the activity
        // becomes visible.
        overridePendingTransition(0, 0);
    }

    /**
     * Order matters here: the layout is attached before views inside it are looked up, swipeLayout
     * is created before it is disabled, and the handler is assigned before fillScreen, which may
     * message it straight away.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Hide the floating action button
        try {
            // The floating button is hidden on this screen; any exception here is only printed, so
            // the rest of the setup still runs.
            floatingActionButton.setVisibility(View.GONE);
            floatingActionButton.setTag(0);
        }
        catch (Exception e){
            e.printStackTrace();
        }

        frameLayout = (FrameLayout) findViewById(R.id.content_frame);
        // The screen layout is inflated without a parent and then added to the shared content
        // frame.
        mainLayout = getLayoutInflater().inflate(R.layout.activity_nearby, null);
        frameLayout.addView(mainLayout);
        recyclerView = (RecyclerView) mainLayout.findViewById(R.id.activity_nearby_recyclerview);
        // The column count comes from profileGridSize, the same value that is later passed to each
        // adapter.
        gridLayoutManager = new GridLayoutManager(this,profileGridSize);
        recyclerView.setLayoutManager(gridLayoutManager);
        frameLayoutNoResult = (FrameLayout) mainLayout.findViewById(R.id.activity_nearby_content);
        final AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appbar);

        initToolbar(appBarLayout, getResources().getString(R.string.title_activity_nearby));
        setCheckedDrawer(1);

        profilePic = (CircularImageView) findViewById(R.id.activity_nearby_progresswheel_profile);
        loadingText = (TextView) findViewById(R.id.activity_nearby_progresswheel_text);
        toolbarFilter.setVisibility(View.VISIBLE);

        // The filter icon in the toolbar opens the gender filter dialog.
        toolbarFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startFilterDialog();
            }
        });
        createSwipeLayout();
        // Pull-to-refresh starts disabled; the scroll listener turns it on only while the first
        // grid item is fully visible.
        swipeLayout.setEnabled(false);
        checkColumnChat();
        startTutorial(context);
        progressWheel = (ProgressWheel) mainLayout.findViewById(R.id.activity_nearby_progresswheel);
        // The wheel is raised above its siblings and keeps spinning until handleMessage stops it
        // when a query result arrives.
        progressWheel.bringToFront();
        progressWheel.spin();
        progressWheel.setBarColor(getResources().getColor(R.color.apptheme_accent));

        // Enlarges the wheel 3.4 times on both axes through the NineOldAndroids helper.
        ViewHelper.setScaleX(progressWheel, 3.4f);
        ViewHelper.setScaleY(progressWheel, 3.4f);
        // Loads the user's own photo, chosen by profileId and screen density, into the round image
        // shown over the spinner, with a placeholder while it loads.
        Picasso.with(this).load("http://www.app-host.example/api_v3/photos/photo.php?id=" + profileId + "&category=users&density=" + density).placeholder(R.drawable.ic_person_md).priority(Picasso.Priority.HIGH).into(profilePic);

        // Queries the stored users with the saved gender filter and shows them in the grid
        handler = new Handler() {
            // A Handler built with the no-argument constructor on the UI thread is bound to the
            // main Looper. This method therefore runs on the UI thread even when a background
            // thread sent the message.
            @Override
            public void handleMessage(Message msg) {
                try {
                    openDatabase();
                    db.beginTransaction();
                    try {
                        String sql = "SELECT UNIQUE_ID,NAME,GENDER,RELATIONSHIP,ORIENTATION,AGE,DISTANCE,DESCRIPTION,TIMESTAMP,VISUALIZATIONS FROM users ";
                        String sqlClauses = "";
                        // Message.getData() creates an empty Bundle when none was set, so this
                        // branch runs for every message, and the genders always come from
                        // profileFilter rather than from the bundle.
                        if (msg.getData() != null) {
                            // profileFilter holds "true"/"false" flags separated by ";", in the
                            // checkbox order written by startFilterDialog.
                            String[] array = profileFilter.split(";");

                            if (array != null && array.length > 0) {
                                // Rows whose DISTANCE equals '0' are left out; LIKE without
                                // wildcards compares the whole value.
                                sqlClauses = "WHERE DISTANCE NOT LIKE '0' AND (";
                                for (int i = 0; i < array.length; i++) {
                                    // Flag i selects GENDER code 'i'. Only an exact lowercase
                                    // "true" counts, and flags after the fifth are ignored.
                                    // Example: "true;false;true;false;false" gives "AND (GENDER =
                                    // '0' OR GENDER = '2' OR ".
                                    if (array[i].equals("true")) {
                                        switch (i) {
                                            case 0:
                                                sqlClauses += "GENDER = '0' OR ";
                                                break;
                                            case 1:
                                                sqlClauses += "GENDER = '1' OR ";
                                                break;
                                            case 2:
                                                sqlClauses += "GENDER = '2' OR ";
                                                break;
                                            case 3:
                                                sqlClauses += "GENDER = '3' OR ";
                                                break;
                                            case 4:
                                                sqlClauses += "GENDER = '4' OR ";
                                        }
                                    }
                                }
                            }

                            // If no flag is "true", the clause ends in "AND (": nobody matches.
                            if (sqlClauses.endsWith("(")) {
                                sqlClauses += "0";
                            }
                            if (sqlClauses.length() > 0) {
                                // Cuts the trailing " OR ", so the example above becomes "AND
                                // (GENDER = '0' OR GENDER = '2'" and is then closed by sqlEnd. The
                                // "(0" case contains no " OR ", so nothing is cut.
                                int endIndex = sqlClauses.lastIndexOf(" OR ");
                                if (endIndex != -1) {
                                    sqlClauses = sqlClauses.substring(0, endIndex);
                                }
                            }
                        }
                        // Closes the parenthesis opened in the WHERE clause and lists the smallest
                        // DISTANCE first.
                        String sqlEnd = ") ORDER BY DISTANCE;";
                        sql += sqlClauses + sqlEnd;
                        Log.i("SQL", sql);
                        if (cursorNearby != null) {
                            cursorNearby.close();
                        }
                        cursorNearby = db.rawQuery(sql, null);
                        // The cursor stays open while the adapter holds it. It is closed when the
                        // next query replaces it.
                        frameLayoutNoResult.removeView(frameLayoutNoResult.findViewById(R.id.fragment_noresult_content));
                        // The loading state is cleared whether or not users were found. Any
                        // earlier no-result view was removed just above, so repeated empty results
                        // don't stack copies.
                        progressWheel.stopSpinning();
                        profilePic.setVisibility(View.GONE);
                        loadingText.setVisibility(View.GONE);
                        swipeLayout.setRefreshing(false);
                        // Each query builds a new adapter around the fresh cursor, using the same
                        // grid size and display settings as the layout manager.
                        if (cursorNearby.getCount() > 0) {
                            recyclerView.setVisibility(View.VISIBLE);
                            nearbyPeopleAdapter = new NearbyPeopleAdapter(NearbyActivity.this, cursorNearby, metricSystem, density, width, profileGridSize);
                            recyclerView.setAdapter(nearbyPeopleAdapter);
                        } else {
                            recyclerView.setVisibility(View.GONE);
                            // With no rows the grid is hidden and the no-result layout is added to
                            // the content frame instead.
                            View v = getLayoutInflater().inflate(R.layout.fragment_noresult, null);
                            frameLayoutNoResult.addView(v);
                        }
                        // The transaction wraps only a read; it is ended in the finally below, also
                        // when an exception skips the rest.
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                } catch (Exception e) {
                    // Any failure, including SQL errors, is reported to analytics, and the views
                    // stay as they were at that point.
                    AnalyticsUtils.reportException(context, e);
                }
            }
        };

        // Tracks the scroll offset and the first fully visible item, and uses that item to gate
        // pull-to-refresh.
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                scrollY += dy;
                // Saved so that onResume can scroll back to this item.
                position = gridLayoutManager.findFirstCompletelyVisibleItemPosition();
                Log.i("SCROLL",dy + "/" + scrollY);
                Log.i("TOG",gridLayoutManager.findFirstCompletelyVisibleItemPosition() + "");
                // Refresh is allowed only when item 0 is fully visible, so pulling down in the
                // middle of the grid scrolls instead of refreshing; -1 (no item fully visible)
                // also disables it.
                if(gridLayoutManager.findFirstCompletelyVisibleItemPosition() == 0){
                    swipeLayout.setEnabled(true);
                }
                else{
                    swipeLayout.setEnabled(false);
                }
            }

        });



        fillScreen();



    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the position saved by the scroll listener; on first start it is still 0.
        gridLayoutManager.scrollToPosition(position);
    }


    /**
     * Chooses between a fresh download and reusing the stored table, and needs GPS enabled in
     * either case.
     */
    public void fillScreen() {
        // Milliseconds since the last stored download. Example: a download 2 minutes ago gives
        // 120000, which is then compared with MyConstants.DELTA_PEOPLE_NEARBY.
        long deltaNearby = System.currentTimeMillis() - nearbyPeopleTimestamp;
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked; when it is off, the alert is shown and nothing is
        // loaded or displayed.
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            if (deltaNearby > MyConstants.DELTA_PEOPLE_NEARBY) {
                searchNearbyPeople(null);
            } else {
                // Within the age limit, the stored table is shown by sending an empty message; the
                // handler's work still runs on the main thread.
                Thread thread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        handler.sendMessage(new Message());
                    }
                });
                thread.start();
            }
        } else {
            showGPSDisabledAlertToUser();
        }
    }

    /**
     * Sets up pull-to-refresh. A pull always downloads again, skips the age check used by
     * fillScreen and passes no filter array.
     */
    public void createSwipeLayout(){
        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        Log.i("SWIPE",swipeLayout + "");
        // The refresh indicator cycles through these six colors while it spins.
        swipeLayout.setColorSchemeColors(getResources().getColor(R.color.md_light_blue_500),
                getResources().getColor(R.color.apptheme_accent),
                getResources().getColor(R.color.md_pink_500), getResources().getColor(R.color.orange_500),
                getResources().getColor(R.color.md_purple_500), getResources().getColor(R.color.md_red_500));
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                searchNearbyPeople(null);
            }
        });
    }

    /**
     * Downloads nearby users on a new thread, replaces the users table and then asks the handler
     * to redraw. filters only travels in the message bundle, because the handler reads
     * profileFilter.
     */
    public void searchNearbyPeople(final String[] filters) {
        final Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                // The request carries the action tag, the current coordinates and a fixed radius
                // of 100000000, each converted to text.
                List<NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("tag", "gayde_get_users_nearby"));
                params.add(new BasicNameValuePair("LATITUDE", latitude + ""));
                params.add(new BasicNameValuePair("LONGITUDE", longitude + ""));
                params.add(new BasicNameValuePair("RADIUS", 100000000 + ""));
                Communicate communicate = new Communicate(getApplicationContext(), true);
                communicate.execute(params);
                JSONObject json;
                try {
                    // The reply is awaited here, on the worker thread, so the UI thread does not
                    // wait on the network.
                    json = communicate.get();
                    // getJSONArray and getString throw when a key is missing, so a reply without
                    // "users" or "success" goes straight to the catch and the table stays
                    // untouched.
                    JSONArray jsonArray = json.getJSONArray("users");
                    String success = json.getString("success");
                    // When success is not "1", no message is sent, and the spinner and refresh
                    // indicator keep running.
                    if(success.equals("1")){
                        // Drop and re-create are committed in their own transaction before any
                        // insert, so from this point the old rows are gone even if inserting
                        // fails.
                        db.beginTransaction();
                        db.execSQL("DROP TABLE IF EXISTS users;");
                        db.execSQL("CREATE TABLE IF NOT EXISTS users('UNIQUE_ID' Text NOT NULL," +
                                "'NAME' Text NOT NULL," +
                                "'VISUALIZATIONS' Integer NOT NULL," +
                                "'GENDER' Text," +
                                "'RELATIONSHIP' Text," +
                                "'ORIENTATION' Text," +
                                "'AGE' Text," +
                                "'DISTANCE' Numeric," +
                                "'TIMESTAMP' BLOB," +
                                "'DESCRIPTION' TEXT,"+
                                "'FRIEND' TEXT DEFAULT 'NO');");
                        db.setTransactionSuccessful();
                        db.endTransaction();
                        if (jsonArray != null) {
                            db.beginTransaction();
                            try {
                                long start = System.currentTimeMillis();
                                // All inserts share one transaction. A JSON error while reading a
                                // user's fields skips setTransactionSuccessful, so the finally
                                // rolls back every insert and leaves the new table empty.
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    String sql = "INSERT INTO users(UNIQUE_ID,NAME,VISUALIZATIONS,GENDER,RELATIONSHIP,ORIENTATION,AGE,DISTANCE,TIMESTAMP,DESCRIPTION,FRIEND) VALUES(?,?,?,?,?,?,?,?,?,?,'NO');";
                                    // Ten values fill the ten placeholders in column order: the
                                    // server's "dist" field goes into DISTANCE, and FRIEND is
                                    // fixed to 'NO' in the SQL itself.
                                    Object[] values = {
                                            jsonArray.getJSONObject(i).getString("UNIQUE_ID"),
                                            jsonArray.getJSONObject(i).getString("NAME"),
                                            jsonArray.getJSONObject(i).getString("VISUALIZATIONS"),
                                            jsonArray.getJSONObject(i).getString("GENDER"),
                                            jsonArray.getJSONObject(i).getString("RELATIONSHIP"),
                                            jsonArray.getJSONObject(i).getString("ORIENTATION"),
                                            jsonArray.getJSONObject(i).getString("AGE"),
                                            jsonArray.getJSONObject(i).getString("dist"),
                                            jsonArray.getJSONObject(i).getString("TIMESTAMP"),
                                            jsonArray.getJSONObject(i).getString("DESCRIPTION")};
                                    // The user's own record, matched by profileId, is not stored,
                                    // so it never appears in the grid.
                                    if (!jsonArray.getJSONObject(i).getString("UNIQUE_ID").equals(profileId)) {
                                        // An insert error is only reported, so one bad row does
                                        // not stop the remaining rows or the commit.
                                        try {
                                            db.execSQL(sql, values);
                                        }
                                        catch (Exception e){
                                            e.printStackTrace();
                                            AnalyticsUtils.reportException(context, e);
                                        }
                                        Log.i("SQL USER", sql);
                                    }
                                }
                                long end = System.currentTimeMillis();
                                Log.i("TEMPO", (end - start) + "");
                                db.setTransactionSuccessful();
                            } finally {
                                db.endTransaction();
                            }
                            // The timestamp is set and saved only after the insert pass; this is
                            // what lets fillScreen reuse the table until the age limit runs out.
                            nearbyPeopleTimestamp = System.currentTimeMillis();
                            savePreferences();
                            // When filters is given, it is attached under "Gender Filters";
                            // sending the message hands the query and view update to the main
                            // thread.
                            Message msg = new Message();
                            if (filters != null) {
                                Bundle bundle = new Bundle();
                                bundle.putStringArray("Gender Filters", filters);
                                msg.setData(bundle);
                            }
                            handler.sendMessage(msg);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AnalyticsUtils.reportException(context, e);
                }
            }
        });
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }

    /**
     * Performs the same download through an AsyncTask and an HTTPS request that also carries the
     * profile's email and password. It then runs the filtered query itself instead of going
     * through the handler.
     */
    public void searchNearbyPpl(final String[] filters) {
        new AsyncTask<Void,Void,Void>(){
            @Override
            protected Void doInBackground(Void... params) {
                List<NameValuePair> paramNearby = new ArrayList<>();
                paramNearby.add(new BasicNameValuePair("tag", "gayde_get_users_nearby"));
                paramNearby.add(new BasicNameValuePair("LATITUDE", latitude + ""));
                paramNearby.add(new BasicNameValuePair("LONGITUDE", longitude + ""));
                paramNearby.add(new BasicNameValuePair("RADIUS", 100000000 + ""));
                paramNearby.add(new BasicNameValuePair("EMAIL", profileEmail));
                paramNearby.add(new BasicNameValuePair("PASSWORD", profilePassword));
                JSONParser jParser = new JSONParser();
                JSONObject json = jParser.getJSONFromUrlHttps("https://www.app-host.example/api_v3/index_2.php", paramNearby);
                try {
                    // As in searchNearbyPeople, a reply that lacks "users" or "success" throws
                    // into the catch below.
                    JSONArray jsonArray = json.getJSONArray("users");
                    String success = json.getString("success");
                    if(success.equals("1")){
                        db.beginTransaction();
                        db.execSQL("DROP TABLE IF EXISTS users;");
                        db.execSQL("CREATE TABLE IF NOT EXISTS users('UNIQUE_ID' Text NOT NULL," +
                                "'NAME' Text NOT NULL," +
                                "'VISUALIZATIONS' Integer NOT NULL," +
                                "'GENDER' Text," +
                                "'RELATIONSHIP' Text," +
                                "'ORIENTATION' Text," +
                                "'AGE' Text," +
                                "'DISTANCE' Numeric," +
                                "'TIMESTAMP' BLOB," +
                                "'DESCRIPTION' TEXT,"+
                                "'FRIEND' TEXT DEFAULT 'NO');");
                        db.setTransactionSuccessful();
                        db.endTransaction();
                        if (jsonArray != null) {
                            db.beginTransaction();
                            try {
                                long start = System.currentTimeMillis();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    String sql = "INSERT INTO users(UNIQUE_ID,NAME,VISUALIZATIONS,GENDER,RELATIONSHIP,ORIENTATION,AGE,DISTANCE,TIMESTAMP,DESCRIPTION,FRIEND) VALUES(?,?,?,?,?,?,?,?,?,?,'NO');";
                                    Object[] values = {
                                            jsonArray.getJSONObject(i).getString("UNIQUE_ID"),
                                            jsonArray.getJSONObject(i).getString("NAME"),
                                            jsonArray.getJSONObject(i).getString("VISUALIZATIONS"),
                                            jsonArray.getJSONObject(i).getString("GENDER"),
                                            jsonArray.getJSONObject(i).getString("RELATIONSHIP"),
                                            jsonArray.getJSONObject(i).getString("ORIENTATION"),
                                            jsonArray.getJSONObject(i).getString("AGE"),
                                            jsonArray.getJSONObject(i).getString("dist"),
                                            jsonArray.getJSONObject(i).getString("TIMESTAMP"),
                                            jsonArray.getJSONObject(i).getString("DESCRIPTION")};
                                    // Here every row is inserted, the user's own included, and any
                                    // insert error ends the loop and rolls back the whole batch.
                                    db.execSQL(sql, values);
                                }
                                long end = System.currentTimeMillis();
                                Log.i("TEMPO", (end - start) + "");
                                db.setTransactionSuccessful();
                            } finally {
                                db.endTransaction();
                            }
                            nearbyPeopleTimestamp = System.currentTimeMillis();
                            savePreferences();
                            db.beginTransaction();
                            try {
                                String sql = "SELECT UNIQUE_ID,NAME,GENDER,RELATIONSHIP,ORIENTATION,AGE,DISTANCE,DESCRIPTION,TIMESTAMP FROM users";
                                String sqlEnd = " ORDER BY DISTANCE;";
                                String sqlClauses = "";
                                if (filters!=null && filters.length > 0) {
                                    sqlClauses = " WHERE ";
                                    // Filter index i maps to a GENDER text value. Example:
                                    // {"true","false","false","false","true"} gives " WHERE GENDER
                                    // = 'Male' OR GENDER = 'Genderqueer'" once the trailing " OR "
                                    // is cut.
                                    for (int i = 0; i < filters.length; i++) {
                                        if (filters[i].equals("true")) {
                                            switch (i) {
                                                case 0:
                                                    sqlClauses += "GENDER = 'Male' OR ";
                                                    break;
                                                case 1:
                                                    sqlClauses += "GENDER = 'Female' OR ";
                                                    break;
                                                case 2:
                                                    sqlClauses += "GENDER = 'Transgender Male' OR ";
                                                    break;
                                                case 3:
                                                    sqlClauses += "GENDER = 'Trangender Female' OR ";
                                                    break;
                                                case 4:
                                                    sqlClauses += "GENDER = 'Genderqueer' OR ";
                                            }
                                        }
                                    }
                                }

                                if (sqlClauses.length() > 0) {
                                    int endIndex = sqlClauses.lastIndexOf(" OR ");
                                    if (endIndex != -1) {
                                        sqlClauses = sqlClauses.substring(0, endIndex);
                                    }
                                }

                                sql += sqlClauses + sqlEnd;
                                Log.i("SQL", sql);
                                cursorNearby = db.rawQuery(sql, null);
                                // publishProgress makes onProgressUpdate run on the UI thread with
                                // the cursor just assigned.
                                publishProgress();
                                db.setTransactionSuccessful();
                            } finally {
                                db.endTransaction();
                            }
                        }
                    }
                }
                catch(Exception e){
                    e.printStackTrace();
                    AnalyticsUtils.reportException(context, e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void msg) {
            }
            @Override
            protected void onProgressUpdate(Void... item){
                // Only the non-empty branch stops the spinner, hides the loading views and resets
                // the refresh indicator.
                if(cursorNearby.getCount() > 0) {
                    frameLayoutNoResult.removeView(frameLayoutNoResult.findViewById(R.id.fragment_noresult_content));
                    recyclerView.setVisibility(View.VISIBLE);
                    nearbyPeopleAdapter = new NearbyPeopleAdapter(NearbyActivity.this, cursorNearby, metricSystem, density, width, profileGridSize);
                    recyclerView.setAdapter(nearbyPeopleAdapter);
                    progressWheel.stopSpinning();
                    profilePic.setVisibility(View.GONE);
                    loadingText.setVisibility(View.GONE);
                    swipeLayout.setRefreshing(false);
                }
                else{
                    recyclerView.setVisibility(View.GONE);
                    View v = getLayoutInflater().inflate(R.layout.fragment_noresult, null);
                    frameLayoutNoResult.addView(v);
                }
            }
        }.execute(null,null,null);
    }

    /**
     * Shows five gender checkboxes filled from profileFilter; Done stores the new choice and
     * starts a download.
     */
    public void startFilterDialog() {
        final Dialog dialog = new Dialog(this);
        // With no title and a transparent window background, only the layout's own content is
        // drawn.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.fragment_dialog_filter);
        TextView doneButton = (TextView) dialog.findViewById(R.id.filter_done);
        final CheckBox menCheckBox = (CheckBox) dialog.findViewById(R.id.filter_men);
        final CheckBox womenCheckBox = (CheckBox) dialog.findViewById(R.id.filter_women);
        final CheckBox transmenCheckBox = (CheckBox) dialog.findViewById(R.id.filter_trans_men);
        final CheckBox transwomenCheckBox = (CheckBox) dialog.findViewById(R.id.filter_trans_women);
        final CheckBox genderqueerCheckBox = (CheckBox) dialog.findViewById(R.id.filter_queer);
        // The split must give at least five parts, or filter[4] throws
        // ArrayIndexOutOfBoundsException.
        String[] filter = profileFilter.split(";");

        // parseBoolean returns true only for "true", ignoring case; any other text leaves the box
        // unchecked.
        menCheckBox.setChecked(Boolean.parseBoolean(filter[0]));
        womenCheckBox.setChecked(Boolean.parseBoolean(filter[1]));
        transmenCheckBox.setChecked(Boolean.parseBoolean(filter[2]));
        transwomenCheckBox.setChecked(Boolean.parseBoolean(filter[3]));
        genderqueerCheckBox.setChecked(Boolean.parseBoolean(filter[4]));

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] arrayOfFilters = {String.valueOf(menCheckBox.isChecked()),
                                           String.valueOf(womenCheckBox.isChecked()),
                                           String.valueOf(transmenCheckBox.isChecked()),
                                           String.valueOf(transwomenCheckBox.isChecked()),
                                           String.valueOf(genderqueerCheckBox.isChecked())};
                // Example: men and genderqueer checked give "true;false;false;false;true".
                // profileFilter is set before the download starts, so the handler, which reads it,
                // applies the new choice.
                profileFilter = arrayOfFilters[0]+";"+arrayOfFilters[1]+";"+arrayOfFilters[2]+";"+
                                arrayOfFilters[3]+";"+arrayOfFilters[4];
                savePreferences();
                searchNearbyPeople(arrayOfFilters);

                // The dialog closes at once, and the results appear when the download finishes.
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * The alert cannot be cancelled and has a single button, so it stays until the user chooses to
     * open the location settings.
     */
    private void showGPSDisabledAlertToUser() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(getResources().getString(R.string.error_gps_message))
                .setCancelable(false)
                .setTitle(getResources().getString(R.string.error_gps_title))
                .setPositiveButton(getResources().getString(R.string.error_gps_enable),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Opens the system screen for location source settings.
                                Intent callGPSSettingIntent = new Intent(
                                        android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(callGPSSettingIntent);
                            }
                        });
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    /**
     * The cast requires the given Context to be an Activity; onCreate passes the inherited context
     * field.
     */
    public void startTutorial(Context context) {
        // Highlights the toolbar menu after 300 ms, and singleUse(SHOWCASE_ID) makes the library
        // show it only the first time.
        new MaterialShowcaseView.Builder((Activity) context)
                .setTarget(toolbarMenu)
                .setDismissText(R.string.tutorial_got_it)
                .setContentText(R.string.tutorial_menu)
                .setMaskColour(getResources().getColor(R.color.tutorial))
                .setFadeDuration(200)
                .setDelay(300)
                .singleUse(SHOWCASE_ID)
                .show();
    }

}
