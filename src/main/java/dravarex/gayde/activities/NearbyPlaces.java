/*
 * Shows places of one category near the user's position in a list under a collapsing header.
 * onCreate reads the category from the launching intent, styles the header for it, builds a
 * Handler on the UI thread and calls performSearch. performSearch runs on a worker thread: it asks
 * the server for places in that category, replaces the local places table with the reply inside
 * one transaction, saves a refresh timestamp and then posts an empty message. The Handler answers
 * that message by querying the table for rows of the category near latitude and longitude, sorted
 * by closeness, and hands the cursor to a NearbyPlacesAdapter on the RecyclerView.
 */
package dravarex.gayde.activities;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.transition.Slide;
import android.transition.Transition;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pnikosis.materialishprogress.ProgressWheel;

import dravarex.gayde.R;
import dravarex.gayde.adapters.NearbyPlacesAdapter;
import dravarex.gayde.communication.Communicate;
import dravarex.gayde.utils.AnalyticsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearbyPlaces extends GaydeActivity {


    CollapsingToolbarLayout collapsingToolbar;
    ImageView imageFlexible;
    FrameLayout frameLayout;
    Toolbar toolbarTransparent;
    RecyclerView recyclerViewPlaces;
    RecyclerView.LayoutManager layoutManager;
    Handler handler;
    /**
     * Holds the cursor from the latest local query; the adapter reads from it, so it stays open
     * until onDestroy closes it.
     */
    Cursor cursorDB;
    NearbyPlacesAdapter nearbyAdapter;
    LayoutManagerType layoutManagerType;
    String category;
    ProgressWheel progressWheel;

    /**
     * Limit for the distance column of the local query: 10 * 1000 gives 10000, compared as is with
     * the squared sum of coordinate differences.
     */
    int radius = 10 * 1000;

    private enum LayoutManagerType {
        GRID_LAYOUT_MANAGER,
        LINEAR_LAYOUT_MANAGER
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this runs ahead of
        // super.onCreate and setContentView; the same 300 ms slide with no start delay is used for
        // entering and leaving.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
            Transition ts = new Slide();
            ts.setStartDelay(0);
            ts.setDuration(300);
            getWindow().setEnterTransition(ts);
            getWindow().setExitTransition(ts);
        }

        super.onCreate(savedInstanceState);
        readPreferences();
        setContentView(R.layout.activity_list_nearby_places);
        // The category from the Categories extra drives the header, the server request and the
        // TYPE filter of the local query; a value matching none of the six branches below leaves
        // the header image and title as the layout defines them.
        category = (String) getIntent().getExtras().get("Categories");
        imageFlexible = (ImageView) findViewById(R.id.flexible_image);
        recyclerViewPlaces = (RecyclerView) findViewById(R.id.scroll);
        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        toolbarTransparent = (Toolbar) findViewById(R.id.toolbar_nav_transparent);
        floatingActionButton.setTag(0);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_nav_transparent);
        setSupportActionBar(toolbar);

        // A LinearLayoutManager with its default vertical orientation shows the places as a single
        // column.
        layoutManager = new LinearLayoutManager(this);
        layoutManagerType = LayoutManagerType.LINEAR_LAYOUT_MANAGER;
        recyclerViewPlaces.setLayoutManager(layoutManager);


        // Each branch sets the header image and title, then decodes the same drawable into a
        // Bitmap so Palette, with up to 64 colours, can supply its first swatch as the colour of
        // the toolbar and status bar scrims shown when the header collapses.
        if (category.equals("restaurants")) {
            imageFlexible.setImageResource(R.drawable.restaurants);
            collapsingToolbar.setTitle(getResources().getString(R.string.categories_restaurant));
            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.restaurants);
            Palette p = Palette.from(icon).maximumColorCount(64).generate();
            collapsingToolbar.setContentScrimColor(p.getSwatches().get(0).getRgb());
            collapsingToolbar.setStatusBarScrimColor(p.getSwatches().get(0).getRgb());
        } else if (category.equals("bars")) {
            imageFlexible.setImageResource(R.drawable.bars);
            collapsingToolbar.setTitle(getResources().getString(R.string.categories_bar));
            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.bars);
            Palette p = Palette.from(icon).maximumColorCount(64).generate();
            collapsingToolbar.setContentScrimColor(p.getSwatches().get(0).getRgb());
            collapsingToolbar.setStatusBarScrimColor(p.getSwatches().get(0).getRgb());
        } else if (category.equals("hotels")) {
            imageFlexible.setImageResource(R.drawable.hotels);
            collapsingToolbar.setTitle(getResources().getString(R.string.categories_hotel));
            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.hotels);
            Palette p = Palette.from(icon).maximumColorCount(64).generate();
            collapsingToolbar.setContentScrimColor(p.getSwatches().get(0).getRgb());
            collapsingToolbar.setStatusBarScrimColor(p.getSwatches().get(0).getRgb());
        } else if (category.equals("saunas")) {
            imageFlexible.setImageResource(R.drawable.saunas);
            collapsingToolbar.setTitle(getResources().getString(R.string.categories_sauna));
            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.saunas);
            Palette p = Palette.from(icon).maximumColorCount(64).generate();
            collapsingToolbar.setContentScrimColor(p.getSwatches().get(0).getRgb());
            collapsingToolbar.setStatusBarScrimColor(p.getSwatches().get(0).getRgb());
        } else if (category.equals("gyms")) {
            imageFlexible.setImageResource(R.drawable.gyms);
            collapsingToolbar.setTitle(getResources().getString(R.string.categories_gym));
            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.gyms);
            Palette p = Palette.from(icon).maximumColorCount(64).generate();
            collapsingToolbar.setContentScrimColor(p.getSwatches().get(0).getRgb());
            collapsingToolbar.setStatusBarScrimColor(p.getSwatches().get(0).getRgb());
        } else if (category.equals("shops")) {
            imageFlexible.setImageResource(R.drawable.shops);
            collapsingToolbar.setTitle(getResources().getString(R.string.categories_shop));
            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.shops);
            Palette p = Palette.from(icon).maximumColorCount(64).generate();
            collapsingToolbar.setContentScrimColor(p.getSwatches().get(0).getRgb());
            collapsingToolbar.setStatusBarScrimColor(p.getSwatches().get(0).getRgb());
        }
        toolbarBack = (ImageView) toolbarTransparent.findViewById(R.id.toolbar_back);
        toolbarBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Created with no Looper argument on the thread running onCreate, so handleMessage runs on
        // the UI thread, where setting the adapter is allowed; the worker in performSearch only
        // sends it a message.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    db.beginTransaction();
                    // distance is the squared coordinate difference, used for filtering and ordering
                    String query = "SELECT ID,TYPE,NAME,LATITUDE,LONGITUDE,ADDRESS,CITY,TELEPHONE,WEBSITE,DESCRIPTION,DESCRIPTION_TITLE," +
                            " ((LATITUDE-1*(" + latitude + "))*(LATITUDE-1*(" + latitude +
                            "))+(LONGITUDE-1*(" + longitude + "))*(LONGITUDE-1*(" + longitude + "))) AS distance, REVIEW " +
                            "FROM places WHERE distance <" + radius + " AND TYPE =? ORDER BY distance;";
                    // Wrapping each coordinate in 1*( ) keeps a negative value from producing two
                    // dashes, which SQLite reads as the start of a comment: latitude -33.9 gives
                    // LATITUDE-1*(-33.9). Example: a place 0.3 away in latitude and 0.4 in
                    // longitude gets distance 0.09 + 0.16 = 0.25, under 10000. The category is
                    // bound to the ? rather than pasted into the text.
                    cursorDB = db.rawQuery(query, new String[]{category});

                    // The adapter gets the open cursor together with width, the user's position
                    // and metricSystem; each message builds a new adapter that replaces the one
                    // set before.
                    nearbyAdapter = new NearbyPlacesAdapter(NearbyPlaces.this, width, latitude, longitude, cursorDB, metricSystem);
                    recyclerViewPlaces.setAdapter(nearbyAdapter);
                    db.setTransactionSuccessful();
                    db.endTransaction();

                } catch (Exception e) {
                    e.printStackTrace();
                    AnalyticsUtils.reportException(context, e);
                }

            }
        };
        performSearch();
    }

    @Override
    protected void onDestroy() {
        // cursorDB is still null if the handler never ran, for example when the request failed or
        // success was not 1.
        if (cursorDB != null) {
            cursorDB.close();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void performSearch() {
        // Network and database work run on this separate thread so onCreate returns at once;
        // results reach the screen only through handler.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("tag", "gayde_get_places_nearby"));
                params.add(new BasicNameValuePair("LATITUDE", latitude + ""));
                params.add(new BasicNameValuePair("LONGITUDE", longitude + ""));
                // The server gets a radius of 1000 * 1000 = 1000000, separate from the radius
                // field that filters the local query.
                params.add(new BasicNameValuePair("RADIUS", 1000 * 1000 + ""));
                params.add(new BasicNameValuePair("CATEGORY", category));
                Communicate communicate = new Communicate(getApplicationContext(), true);
                communicate.execute(params);
                try {
                    // get() blocks this worker thread until Communicate has a reply. The places
                    // array is read before the success flag, so a reply without places ends in the
                    // JSONException branch whatever success says.
                    JSONObject jsonObject = communicate.get();
                    JSONArray array = jsonObject.getJSONArray("places");
                    if (jsonObject.getString("success").equals("1")) {
                        db.beginTransaction();
                        try {
                            // Dropping and recreating inside the transaction replaces the old rows
                            // wholesale; if any insert or JSON read throws, endTransaction in
                            // finally runs without the success mark, so the work is rolled back
                            // and the previous table stays as it was.
                            db.execSQL("DROP TABLE IF EXISTS places;");
                            db.execSQL("CREATE TABLE IF NOT EXISTS places( 'ID' Integer,'TYPE' Text NOT NULL,'NAME' Text NOT NULL,'LATITUDE' Real NOT NULL," +
                                    "'LONGITUDE' Real NOT NULL,'ADDRESS' Text NOT NULL,'CITY' Text NOT NULL,'TELEPHONE' Text,'WEBSITE' Text," +
                                    "'DESCRIPTION_TITLE' Text,'DESCRIPTION' Text,'REVIEW' Real DEFAULT 0);");
                            for (int i = 0; i < array.length(); i++) {
                                String insertTable = "INSERT INTO  places (ID,NAME,TYPE,LATITUDE,LONGITUDE,CITY,ADDRESS,TELEPHONE,WEBSITE," +
                                        "DESCRIPTION,DESCRIPTION_TITLE,REVIEW) VALUES (?,?,?,?,?,?,?,?,?,?,?,?);";

                                // Values follow the INSERT column list, not the CREATE order, so
                                // NAME comes before TYPE and CITY before ADDRESS. getString
                                // returns the text null for a JSON null, which the replace turns
                                // into 0 for REVIEW; coordinates arrive as strings and are stored
                                // through the Real column affinity.
                                db.execSQL(insertTable, new Object[]{
                                        array.getJSONObject(i).getString("ID"),
                                        array.getJSONObject(i).getString("NAME"),
                                        array.getJSONObject(i).getString("TYPE"),
                                        array.getJSONObject(i).getString("LATITUDE"),
                                        array.getJSONObject(i).getString("LONGITUDE"),
                                        array.getJSONObject(i).getString("CITY"),
                                        array.getJSONObject(i).getString("ADDRESS"),
                                        array.getJSONObject(i).getString("TELEPHONE"),
                                        array.getJSONObject(i).getString("WEBSITE"),
                                        array.getJSONObject(i).getString("DESCRIPTION"),
                                        array.getJSONObject(i).getString("DESCRIPTION_TITLE"),
                                        array.getJSONObject(i).getString("AVERAGE").replace("null", "0")});
                            }
                            db.setTransactionSuccessful();
                        } finally {
                            db.endTransaction();
                        }
                        // Reached only when every insert succeeded, since any exception leaves
                        // through finally to the catch blocks below; the message is sent last so
                        // the handler's query sees the committed rows.
                        placesTimestamp = System.currentTimeMillis();
                        savePreferences();
                        handler.sendEmptyMessage(0);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    AnalyticsUtils.reportException(context, e);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    AnalyticsUtils.reportException(context, e);
                } catch (ExecutionException e) {
                    e.printStackTrace();
                    AnalyticsUtils.reportException(context, e);
                }
            }
        });
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }
}
