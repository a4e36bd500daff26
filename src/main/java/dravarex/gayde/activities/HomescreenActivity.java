/*
 * Home screen activity that shows up to five collapsible sections inside the inherited content
 * frame: nearby places, news videos, events, favourite places and recent chat. Each time the
 * activity resumes, refreshScreen checks each visible section's cache age. A section older than
 * its MyConstants delta is fetched on a background thread; otherwise the rows already stored in
 * SQLite are reused. Fetch threads rewrite the places, channels, rssNews or events tables, store a
 * timestamp with savePreferences, then send an empty message to a Handler built in onCreate. Those
 * Handlers run on the main thread and either attach an adapter or grey out and disable that
 * section's dropdown arrow.
 */
package dravarex.gayde.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import dravarex.gayde.R;
import dravarex.gayde.adapters.HomeChatAdapter;
import dravarex.gayde.adapters.HomeEventsAdapter;
import dravarex.gayde.adapters.HomeFavoritesAdapter;
import dravarex.gayde.adapters.HomeNearbyAdapter;
import dravarex.gayde.adapters.HomeNewsAdapter;
import dravarex.gayde.communication.Communicate;
import dravarex.gayde.utils.AnalyticsUtils;
import dravarex.gayde.utils.MyConstants;
import dravarex.gayde.utils.TextUtils;
import dravarex.gayde.utils.ViewUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

public class HomescreenActivity extends GaydeActivity{

    /**
     * Key handed to singleUse in startTutorial, so whether the tutorial has already been shown is
     * tracked under this string.
     */
    private static final String SHOWCASE_ID = "simple example";
    TextView shareButton;
    RecyclerView.LayoutManager layoutManager;
    ImageView nearbyDropdown,newsDropdown,chatDropdown,favoritesDropdown,eventsDropdown;
    LinearLayout recyclerViewChatLL,recyclerViewEventsLL,recyclerViewFavoritesLL,recyclerViewNewsLL,recyclerViewPlacesLL;
    RecyclerView recyclerViewPlaces,recyclerViewNews,recyclerViewFavorites,recyclerViewEvents,recyclerViewChat;
    LinearLayout eventsLL,placesLL,favoritesLL,newsLL,chatLL;
    HomeNewsAdapter newsAdapter;
    /**
     * Kept as a field because handlerNearbyPlaces builds the nearby adapter straight from this
     * cursor.
     */
    Cursor cursorDB;
    HomeNearbyAdapter nearbyAdapter;
    HomeFavoritesAdapter favoritesAdapter;
    HomeEventsAdapter eventsAdapter;
    HomeChatAdapter chatAdapter;
    /**
     * Each is created in onCreate without a Looper argument, so it binds to the main thread's
     * looper. Background threads only send empty messages, and the adapter and view work in
     * handleMessage runs on the main thread.
     */
    Handler handlerNearbyPlaces,handlerNews,handlerEvents,handlerMessages;
    /**
     * Open or closed state of each section, flipped by the dropdown listeners and by openChat. All
     * start false, so the first tap on a section expands it.
     */
    Boolean nearbyOpen=false,newsOpen=false,eventsOpen=false,favoritesOpen=false,chatOpen=false;
    /**
     * Upper bound on the squared coordinate difference in the nearby query, in squared degrees.
     * Latitudes differ by at most 180 and longitudes by at most 360, giving 32400 + 129600 =
     * 162000 at most, so every place with valid coordinates passes and LIMIT 4 decides what shows.
     */
    int radius=1000000;
    FrameLayout frameLayout;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hiding the floating button is wrapped so that any exception here is printed and onCreate
        // still goes on to build the screen.
        try {
            floatingActionButton.setVisibility(View.GONE);
            floatingActionButton.setTag(0);
        }catch(Exception e){e.printStackTrace();}
        frameLayout = (FrameLayout)findViewById(R.id.content_frame);
        LayoutInflater inflater = getLayoutInflater();
        // Inflated with no parent and then added to content_frame; every findViewById below
        // depends on this view being attached first.
        View v = inflater.inflate(R.layout.activity_home,null);
        frameLayout.addView(v);
        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
        initToolbar(appBarLayout,getResources().getString(R.string.title_activity_homescreen));
        setCheckedDrawer(0);
        floatingActionButton.setTag(0);
        checkColumnChat();
        recyclerViewPlaces = (RecyclerView)findViewById(R.id.activity_home_nearby);
        recyclerViewEvents = (RecyclerView)findViewById(R.id.activity_home_events);
        recyclerViewNews= (RecyclerView)findViewById(R.id.activity_home_news);
        recyclerViewChat= (RecyclerView)findViewById(R.id.activity_home_chat);
        recyclerViewFavorites = (RecyclerView)findViewById(R.id.activity_home_favorites);
        recyclerViewPlacesLL= (LinearLayout) findViewById(R.id.activity_home_nearby_ll);
        recyclerViewNewsLL= (LinearLayout) findViewById(R.id.activity_home_news_ll);
        recyclerViewFavoritesLL= (LinearLayout) findViewById(R.id.activity_home_favorites_ll);
        recyclerViewEventsLL= (LinearLayout) findViewById(R.id.activity_home_events_ll);
        recyclerViewChatLL= (LinearLayout) findViewById(R.id.activity_home_chat_ll);
        eventsLL = (LinearLayout)findViewById(R.id.ll_home_events);
        placesLL = (LinearLayout)findViewById(R.id.ll_home_nearby);
        favoritesLL = (LinearLayout)findViewById(R.id.ll_home_favorites);
        newsLL = (LinearLayout)findViewById(R.id.ll_home_news);
        chatLL = (LinearLayout)findViewById(R.id.ll_home_chat);
        nearbyDropdown = (ImageView)findViewById(R.id.home_nearby_dropdown);
        newsDropdown = (ImageView)findViewById(R.id.home_news_dropdown);
        chatDropdown = (ImageView)findViewById(R.id.home_chat_dropdown);
        favoritesDropdown = (ImageView)findViewById(R.id.home_favorites_dropdown);
        eventsDropdown = (ImageView)findViewById(R.id.home_events_dropdown);
        // This button opens a share chooser with an invite text and the store link, then logs a
        // SHARE event.
        shareButton = (TextView) findViewById(R.id.beta_button);
        shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_invite) + " https://play.google.com/store/apps/details?id=dravarex.gayde");
                startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.beta_button)));
                AnalyticsUtils.sendEvent(context, "SHARE","","",0);
            }
        });
        // Each RecyclerView gets its own LinearLayoutManager because one layout manager can be
        // attached to only one RecyclerView.
        recyclerViewPlaces.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewNews.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewEvents.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewFavorites.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewChat.setLayoutManager(new LinearLayoutManager(this));
        // A section whose visibility flag is off has its header row hidden; refreshScreen checks
        // the same flags and never loads data for that section.
        if(!newsVisible)
            newsLL.setVisibility(View.GONE);
        if(!placesVisible)
            placesLL.setVisibility(View.GONE);
        if(!eventsVisible)
            eventsLL.setVisibility(View.GONE);
        if(!favoritesVisible)
            favoritesLL.setVisibility(View.GONE);
        if(!chatVisible)
            chatLL.setVisibility(View.GONE);
        // When all five sections are hidden, the home layout is swapped for a placeholder. This
        // runs after all the lookups above, so the fields still hold the detached views and the
        // listener setup below gets no nulls.
        if(!newsVisible&&!placesVisible&&!eventsVisible&&!favoritesVisible&&!chatVisible) {
            frameLayout.removeAllViews();
            View noHome = inflater.inflate(R.layout.fragment_nohome,null);
            frameLayout.addView(noHome);
        }
        chatDropdown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openChat();
            }
        });
        // Each header row forwards its tap to its arrow's listener through callOnClick, so tapping
        // anywhere on the row toggles exactly like the arrow and keeps the open flag in step.
        chatLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {chatDropdown.callOnClick();}
        });
        newsLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {newsDropdown.callOnClick();}
        });
        placesLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {nearbyDropdown.callOnClick();}
        });
        eventsLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {eventsDropdown.callOnClick();}
        });
        favoritesLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {favoritesDropdown.callOnClick();}
        });
        // Toggle pattern shared by all sections: collapse if open, else expand the container to
        // the expand_height dimension, passing the arrow view to ViewUtils, then flip the flag.
        nearbyDropdown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(nearbyOpen){
                    ViewUtils.collapseMaterial(recyclerViewPlacesLL, (int)getResources().getDimension(R.dimen.expand_height),nearbyDropdown);
                    nearbyOpen=false;
                }
                else{
                    ViewUtils.expandMaterial(recyclerViewPlacesLL,(int)getResources().getDimension(R.dimen.expand_height),nearbyDropdown);
                    nearbyOpen=true;
                }
            }
        });
        eventsDropdown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(eventsOpen){
                    ViewUtils.collapseMaterial(recyclerViewEventsLL, (int)getResources().getDimension(R.dimen.expand_height),eventsDropdown);
                    eventsOpen=false;
                }
                else{
                    ViewUtils.expandMaterial(recyclerViewEventsLL,(int)getResources().getDimension(R.dimen.expand_height),eventsDropdown);
                    eventsOpen=true;
                }
            }
        });
        newsDropdown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(newsOpen){
                    ViewUtils.collapseMaterial(recyclerViewNewsLL, (int)getResources().getDimension(R.dimen.expand_height),newsDropdown);
                    newsOpen=false;
                }
                else{
                    ViewUtils.expandMaterial(recyclerViewNewsLL,(int)getResources().getDimension(R.dimen.expand_height),newsDropdown);
                    newsOpen=true;
                }
            }
        });
        favoritesDropdown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(favoritesOpen){
                    ViewUtils.collapseMaterial(recyclerViewFavoritesLL, (int)getResources().getDimension(R.dimen.expand_height),favoritesDropdown);
                    favoritesOpen=false;
                }
                else{
                    ViewUtils.expandMaterial(recyclerViewFavoritesLL,(int)getResources().getDimension(R.dimen.expand_height),favoritesDropdown);
                    favoritesOpen=true;
                }
            }
        });
        // GPS is started here, and refreshScreen first runs in onResume after onCreate returns.
        // The place and event queries use whatever latitude and longitude hold at that moment.
        startGPS();
        // Runs after searchNearby commits, or after refreshScreen decides the cached places table
        // is still fresh.
        handlerNearbyPlaces = new Handler() {
            public void handleMessage(Message inputMessage) {
                try {
                    db.beginTransaction();
                    // distance is the squared coordinate difference to the current position
                    String sql = "SELECT ID,TYPE,NAME,LATITUDE,LONGITUDE,ADDRESS,CITY,TELEPHONE,WEBSITE,DESCRIPTION,DESCRIPTION_TITLE,REVIEW, ((LATITUDE-1*("+latitude+"))*(LATITUDE-1*("+latitude+"))+(LONGITUDE-1*("+longitude+"))*(LONGITUDE-1*("+longitude+"))) AS distance FROM places WHERE distance <"+radius+" ORDER BY distance LIMIT 4;";
                    // The coordinates are pasted into the SQL text in parentheses. A negative
                    // latitude would otherwise produce LATITUDE--33.9, and "--" starts an SQL
                    // comment. Example: position (10, 20) and a place at (10.3, 20.4) give 0.09 +
                    // 0.16 = 0.25; ORDER BY distance LIMIT 4 keeps the four smallest such values.
                    cursorDB = db.rawQuery(sql, null);
                    db.setTransactionSuccessful();
                    db.endTransaction();
                    // With no rows, the arrow is made unclickable and tinted grey via an SRC_IN
                    // colour filter instead of attaching an adapter.
                    if (cursorDB.getCount() > 0) {
                        nearbyAdapter = new HomeNearbyAdapter(HomescreenActivity.this, latitude, longitude, cursorDB, metricSystem);
                        recyclerViewPlaces.setAdapter(nearbyAdapter);
                    } else {
                        nearbyDropdown.setClickable(false);
                        nearbyDropdown.setColorFilter(getResources().getColor(R.color.md_grey_400), PorterDuff.Mode.SRC_IN);
                    }
                } catch (Exception e) {e.printStackTrace();AnalyticsUtils.reportException(context, e);}
            }
        };
        handlerNews = new Handler() {
            public void handleMessage(Message inputMessage){
                try {
                    db.beginTransaction();
                    // PUBDATE holds epoch-millisecond strings written by searchVideos. A DATETIME
                    // column has NUMERIC affinity in SQLite, so those digit strings are stored as
                    // integers and DESC sorts them numerically, newest first.
                    Cursor cursorOrderByDate = db.rawQuery("SELECT * FROM rssNews ORDER BY PUBDATE DESC;", null);
                    db.setTransactionSuccessful();
                    db.endTransaction();
                    if (cursorOrderByDate.getCount() > 0) {
                        // The news adapter gets the database handle as well as the cursor.
                        newsAdapter = new HomeNewsAdapter(HomescreenActivity.this, cursorOrderByDate, db);
                        recyclerViewNews.setAdapter(newsAdapter);
                    }
                    else {
                        newsDropdown.setClickable(false);
                        newsDropdown.setColorFilter(getResources().getColor(R.color.md_grey_400), PorterDuff.Mode.SRC_IN);
                    }
                }
                catch(Exception e){
                    e.printStackTrace();
                    AnalyticsUtils.reportException(context, e);
                }
            }
        };
        handlerEvents = new Handler() {
            public void handleMessage(Message inputMessage){
                try {
                    db.beginTransaction();
                    // No ORDER BY, so the events appear in whatever order SQLite returns the
                    // table's rows.
                    Cursor cursorEvents=db.rawQuery("SELECT * FROM events;",null);
                    db.setTransactionSuccessful();
                    db.endTransaction();
                    Log.i("TAG",cursorEvents.getCount()+"");
                    if (cursorEvents.getCount() > 0) {
                        eventsAdapter = new HomeEventsAdapter(HomescreenActivity.this, cursorEvents);
                        recyclerViewEvents.setAdapter(eventsAdapter);
                    }
                    else{
                        eventsDropdown.setClickable(false);
                        eventsDropdown.setColorFilter(getResources().getColor(R.color.md_grey_400), PorterDuff.Mode.SRC_IN);
                    }
                }
                catch(Exception e){
                    e.printStackTrace();
                    AnalyticsUtils.reportException(context, e);}
                }
        };
        handlerMessages = new Handler() {
            public void handleMessage(Message inputMessage){
                // Depends on searchChat assigning chatAdapter before it sends this message. With
                // an empty dataset, both the arrow and the header row are disabled.
                if(chatAdapter.dataset.getCount()>0)
                    recyclerViewChat.setAdapter(chatAdapter);
                else{
                    chatDropdown.setClickable(false);
                    chatLL.setClickable(false);
                    chatDropdown.setColorFilter(getResources().getColor(R.color.md_grey_400), PorterDuff.Mode.SRC_IN);
                }
            }
        };
    }


    @Override
    public void onResume() {
        super.onResume();
        // onResume already runs on the main thread, so runOnUiThread runs the refresh at once. It
        // also runs right after onCreate, so this is the first start's refresh too.
        runOnUiThread(new Runnable() {
            public void run() {
                refreshScreen();
            }
        });
    }


    /**
     * Fetches places around the current position on one background thread. On a reply with success
     * "1" it replaces the places table, records the time and notifies handlerNearbyPlaces.
     */
    public void searchNearby(){
        Thread searchThread=new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("tag", "gayde_get_places_nearby"));
                    params.add(new BasicNameValuePair("LATITUDE", latitude+""));
                    params.add(new BasicNameValuePair("LONGITUDE", longitude+""));
                    params.add(new BasicNameValuePair("RADIUS", "500000"));
                    params.add(new BasicNameValuePair("CATEGORY", "ANY"));
                    Communicate request = new Communicate(getApplicationContext(), true);
                    request.execute(params);
                    JSONObject searchResult;
                    JSONArray searchResults;
                    // The request's JSON result is read with get() on this background thread, not
                    // on the main thread.
                    searchResult = request.get();
                    // The "places" array is read before success is checked. A reply without that
                    // array throws JSONException, which is reported, and the stored table and
                    // timestamp stay as they were.
                    searchResults = searchResult.getJSONArray("places");
                    if (searchResult.getString("success").equals("1")) {
                        db.beginTransaction();
                        try {
                            String sql;
                            // Drop, create and inserts share one transaction. endTransaction in
                            // the finally block rolls everything back unless
                            // setTransactionSuccessful was reached, so an insert that throws
                            // leaves the earlier places table in place.
                            db.execSQL("DROP TABLE IF EXISTS places;");
                            sql = "CREATE TABLE IF NOT EXISTS places(" +
                                    " 'ID' Integer," +
                                    "'TYPE' Text NOT NULL," +
                                    "'NAME' Text NOT NULL," +
                                    "'LATITUDE' Real NOT NULL," +
                                    "'LONGITUDE' Real NOT NULL," +
                                    "'ADDRESS' Text NOT NULL," +
                                    "'CITY' Text NOT NULL," +
                                    "'TELEPHONE' Text," +
                                    "'WEBSITE' Text," +
                                    "'DESCRIPTION_TITLE' Text," +
                                    "'DESCRIPTION' Text," +
                                    "'REVIEW' Real DEFAULT 0);";
                            db.execSQL(sql);
                            for (int i = 0; i < searchResults.length(); i++) {
                                JSONObject place = searchResults.getJSONObject(i);
                                // The columns are named, so the bound values below must follow
                                // this list's order, not the table's declared order.
                                sql = "INSERT INTO  places (ID,NAME,TYPE,LATITUDE,LONGITUDE,CITY,ADDRESS,TELEPHONE,WEBSITE,DESCRIPTION,DESCRIPTION_TITLE,REVIEW) VALUES (?,?,?,?,?,?,?,?,?,?,?,?);";
                                // numberValue binds SQL NULL for a missing or null ID or
                                // coordinate. A JSON null AVERAGE comes back from getString as
                                // "null", which the replace turns into "0", so REVIEW stores 0.
                                db.execSQL(sql, new Object[]{
                                        numberValue(place, "ID"),
                                        place.getString("NAME"),
                                        place.getString("TYPE"),
                                        numberValue(place, "LATITUDE"),
                                        numberValue(place, "LONGITUDE"),
                                        place.getString("CITY"),
                                        place.getString("ADDRESS"),
                                        place.getString("TELEPHONE"),
                                        place.getString("WEBSITE"),
                                        place.getString("DESCRIPTION"),
                                        place.getString("DESCRIPTION_TITLE"),
                                        place.getString("AVERAGE").replace("null","0")
                                });
                            }
                            db.setTransactionSuccessful();
                        } finally {
                            db.endTransaction();
                        }
                        // Reached only when the transaction block finishes without an exception.
                        // After a failure the old timestamp stays, so the next refresh tries
                        // again.
                        placesTimestamp = System.currentTimeMillis();
                        savePreferences();
                        handlerNearbyPlaces.sendEmptyMessage(0);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    AnalyticsUtils.reportException(context, e);
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                    AnalyticsUtils.reportException(context, e);
                }
                catch (ExecutionException e) {
                    e.printStackTrace();
                    AnalyticsUtils.reportException(context, e);
                }
            }
        });
        // MAX_PRIORITY is only a scheduling hint; the fetch still runs alongside the UI thread.
        searchThread.setPriority(Thread.MAX_PRIORITY);
        searchThread.start();
    }

    /**
     * Shows a one-time overlay pointing at toolbarMenu. singleUse makes the library skip it once
     * it has been dismissed for that id. The context is cast to Activity, so callers must pass an
     * Activity.
     */
    public void startTutorial(Context context){
        new MaterialShowcaseView.Builder((Activity)context)
                .setTarget(toolbarMenu)
                .setDismissText(R.string.tutorial_got_it)
                .setContentText(R.string.tutorial_menu)
                .setMaskColour(getResources().getColor(R.color.tutorial))
                .setFadeDuration(200)
                .setDelay(300)
                .singleUse(SHOWCASE_ID)
                .show();
    }

    /**
     * Two phases on one background thread. First the channels table is replaced from the server.
     * Then rssNews is rebuilt from every enabled channel in whatever channels table exists,
     * fetching each YouTube channel's videos.
     */
    public void searchVideos(String language){
        Thread searchThread=new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    String sql;
                    JSONObject searchResult;
                    JSONArray searchResults;
                    params.add(new BasicNameValuePair("tag", "gayde_get_channels"));
                    // The language sent to the server comes from profileLanguage.
                    params.add(new BasicNameValuePair("LANGUAGE", profileLanguage));
                    Communicate request = new Communicate(getApplicationContext(), true);
                    request.execute(params);
                    searchResult = request.get();
                    searchResults = searchResult.getJSONArray("channels");
                    if (searchResult.getString("success").equals("1")) {
                        db.beginTransaction();
                        try {
                            db.execSQL("DROP TABLE IF EXISTS channels;");
                            sql = "CREATE TABLE IF NOT EXISTS channels( " +
                                    "'ID' INT NOT NULL,'ID_YOUTUBE' TEXT,'LANGUAGE' TEXT NOT NULL,'LINK' TEXT NOT NULL,'NAME' TEXT NOT NULL,'TYPE' TEXT NOT NULL,'ID_YOUTUBE_PLAYLIST' TEXT,'LOGO' TEXT,'ENABLED' TEXT NOT NULL" +
                                    ");";
                            db.execSQL(sql);
                            for (int i = 0; i < searchResults.length(); i++) {
                                JSONObject channel = searchResults.getJSONObject(i);
                                // With no column list, values fill the table's columns in declared
                                // order. The ninth, ENABLED, is the literal 'YES', so every
                                // channel written here is picked up by the ENABLED='YES' query in
                                // phase two.
                                sql = "INSERT INTO " +
                                        "channels " +
                                        "VALUES(?,?,?,?,?,?,?,?,'YES');";
                                db.execSQL(sql, new Object[]{
                                        numberValue(channel, "ID"),
                                        channel.getString("ID_YOUTUBE"),
                                        channel.getString("LANGUAGE"),
                                        channel.getString("LINK"),
                                        channel.getString("NAME"),
                                        channel.getString("TYPE"),
                                        channel.getString("ID_YOUTUBE_PLAYLIST"),
                                        channel.getString("LOGO")
                                });
                                Log.i("SQL",sql);
                            }
                            db.setTransactionSuccessful();
                        } finally {
                            db.endTransaction();
                        }
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    AnalyticsUtils.reportException(context, e);
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                    AnalyticsUtils.reportException(context, e);
                }
                catch (ExecutionException e) {
                    e.printStackTrace();
                    AnalyticsUtils.reportException(context, e);
                }
                // Phase two sits in its own try, so it runs whether phase one succeeded, failed or
                // threw.
                try{
                    db.beginTransaction();
                    // rssNews is dropped and recreated in a committed transaction before any video
                    // is fetched. Until the first channel's videos are inserted, the news table
                    // has no rows.
                    db.execSQL("DROP TABLE IF EXISTS rssNews;");
                    String createNewsSql="CREATE TABLE IF NOT EXISTS rssNews( 'SOURCE' TEXT NOT NULL,'TITLE' DATETIME NOT NULL,'PUBDATE' DATETIME NOT NULL,'DESCRIPTION' TEXT NOT NULL,'LINK' TEXT NOT NULL,'THUMBNAIL' TEXT NOT NULL);";
                    db.execSQL(createNewsSql);
                    db.setTransactionSuccessful();
                    db.endTransaction();
                    // Iterates the enabled channels; an empty result skips phase two's loop,
                    // leaving rssNews empty.
                    cursor = db.rawQuery("SELECT * FROM channels WHERE ENABLED='YES';", null);
                    if (cursor.moveToFirst()) {
                        int idxId = cursor.getColumnIndex("ID");
                        int idxIdYoutube = cursor.getColumnIndex("ID_YOUTUBE");
                        int idxLanguage = cursor.getColumnIndex("LANGUAGE");
                        int idxLink = cursor.getColumnIndex("LINK");
                        int idxName = cursor.getColumnIndex("NAME");
                        int idxType = cursor.getColumnIndex("TYPE");
                        int idxIdYoutubePlaylist = cursor.getColumnIndex("ID_YOUTUBE_PLAYLIST");
                        do {
                            String Id = cursor.getString(idxId);
                            String IdYoutube = cursor.getString(idxIdYoutube);
                            String Language = cursor.getString(idxLanguage);
                            String Link = cursor.getString(idxLink);
                            String Name = cursor.getString(idxName);
                            String Type = cursor.getString(idxType);
                            String IdYoutubePlaylist = cursor.getString(idxIdYoutubePlaylist);
                            // Only channels whose TYPE contains "YOUTUBE" are fetched. Others add
                            // no rows and trigger no timestamp or news notification.
                            if (Type.contains("YOUTUBE")) {
                                List<NameValuePair> videoParams = new ArrayList<NameValuePair>();
                                videoParams.add(new BasicNameValuePair("tag", "gayde_get_videos"));
                                videoParams.add(new BasicNameValuePair("CHANNEL", Id));
                                Communicate videoRequest = new Communicate(getApplicationContext(), true);
                                videoRequest.execute(videoParams);
                                try {
                                    if (videoRequest.get().getString("success").equals("1")) {
                                        // Each item's title, description, publish time and video
                                        // id are read from its snippet object, and the watch link
                                        // is built from resourceId.videoId.
                                        JSONArray videos = videoRequest.get().getJSONObject("videos").getJSONArray("items");
                                        for (int i = 0; i < videos.length(); i++) {
                                            JSONObject jRecord = videos.getJSONObject(i);
                                            String title = jRecord.getJSONObject("snippet").getString("title");
                                            String description = jRecord.getJSONObject("snippet").getString("description");
                                            String pubDate = jRecord.getJSONObject("snippet").getString("publishedAt");
                                            String link = "https://www.youtube.com/watch?v=" + jRecord.getJSONObject("snippet").getJSONObject("resourceId").getString("videoId");
                                            float density = getResources().getDisplayMetrics().density;
                                            JSONObject jRecordDensity;
                                            String thumbnail = "";
                                            ArrayList<String> thumbnailList = new ArrayList<String>();
                                            // The thumbnail size comes from screen density.
                                            // Example: density 2.0 meets the first test (>= 0.75)
                                            // and takes the "high" url. Below 0.75 no url is
                                            // added, so the list is empty and get(size - 1) later
                                            // throws IndexOutOfBoundsException. None of the inner
                                            // catches handle that, so it reaches the outer catch
                                            // and ends the loop over channels.
                                            if (density >= 0.75) {
                                                jRecordDensity = jRecord.getJSONObject("snippet").getJSONObject("thumbnails").getJSONObject("high");
                                                thumbnail = jRecordDensity.getString("url");
                                                thumbnailList.add(thumbnail);
                                            } else {
                                                if (density >= 1.0) {
                                                    jRecordDensity = jRecord.getJSONObject("snippet").getJSONObject("thumbnails").getJSONObject("standard");
                                                    thumbnail = jRecordDensity.getString("url");
                                                    thumbnailList.add(thumbnail);
                                                } else {
                                                    if (density >= 2.0) {
                                                        jRecordDensity = jRecord.getJSONObject("snippet").getJSONObject("thumbnails").getJSONObject("maxres");
                                                        thumbnail = jRecordDensity.getString("url");
                                                        thumbnailList.add(thumbnail);
                                                    } else {
                                                        if (density >= 3.0) {
                                                            jRecordDensity = jRecord.getJSONObject("snippet").getJSONObject("thumbnails").getJSONObject("maxres");
                                                            thumbnail = jRecordDensity.getString("url");
                                                            thumbnailList.add(thumbnail);
                                                        } else {
                                                            if (density >= 4.0) {
                                                                jRecordDensity = jRecord.getJSONObject("snippet").getJSONObject("thumbnails").getJSONObject("maxres");
                                                                thumbnail = jRecordDensity.getString("url");
                                                                thumbnailList.add(thumbnail);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            // Semicolons become commas and "%&" becomes an
                                            // apostrophe in both fields, and the description is
                                            // then shortened by TextUtils.ellipsis with a limit of
                                            // 180.
                                            title = title.replace(";", ",");
                                            title = title.replace("%&", "'");
                                            description = description.replace(";", ",");
                                            description = description.replace("%&", "'");
                                            description = TextUtils.ellipsis(description, 180);
                                            Date date;
                                            // The pattern needs fractional seconds and a literal
                                            // trailing Z. A publishedAt value without the ".SSS"
                                            // part throws ParseException; it is caught below, and
                                            // because the loop is inside the try, that channel's
                                            // remaining videos are skipped.
                                            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                                            date = formatter.parse(pubDate);
                                            String insertNewsSql = "INSERT INTO rssNews(SOURCE,TITLE,PUBDATE,DESCRIPTION,LINK,THUMBNAIL) VALUES (?,?,?,?,?,?);";
                                            Log.i("TAG",insertNewsSql);
                                            // SOURCE is the channel name, PUBDATE is the parsed
                                            // time in epoch milliseconds as text, and THUMBNAIL is
                                            // the last url in the list. With no open transaction,
                                            // each insert commits on its own.
                                            db.execSQL(insertNewsSql, new Object[]{Name, title, String.valueOf(date.getTime()), description, link, thumbnailList.get(thumbnailList.size() - 1)});
                                        }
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
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                    AnalyticsUtils.reportException(context, e);
                                }
                                // Runs after each YouTube channel even if its fetch failed. The
                                // news list is rebuilt after every channel and grows as later
                                // channels add rows.
                                newsTimestamp = System.currentTimeMillis();
                                savePreferences();
                                handlerNews.sendEmptyMessage(0);
                            }
                        } while (cursor.moveToNext());
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    AnalyticsUtils.reportException(context, e);
                }
            }
        });
        searchThread.setPriority(Thread.MAX_PRIORITY);
        searchThread.start();
    }

    /**
     * Fetches events around the current position and current time on one background thread and
     * replaces the events table. The finally block always records the time and notifies
     * handlerEvents.
     */
    public void searchEvents(){
        Thread searchThread=new Thread(new Runnable() {
            @Override
            public void run() {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                JSONObject searchResult;
                JSONArray searchResults;
                String sql;
                params.add(new BasicNameValuePair("tag", "gayde_get_events_nearby"));
                params.add(new BasicNameValuePair("LATITUDE", latitude+""));
                params.add(new BasicNameValuePair("LONGITUDE", longitude+""));
                // The radius is sent as text, as the string form of 100000000.
                params.add(new BasicNameValuePair("RADIUS", 100000000+""));
                params.add(new BasicNameValuePair("TIMESTAMP", TextUtils.getDateTime()));
                Communicate request = new Communicate(getApplicationContext(), true);
                request.execute(params);
                try{
                    searchResult = request.get();
                    searchResults = searchResult.getJSONArray("events");
                    if (searchResult.getString("success").equals("1")) {
                        db.beginTransaction();
                        // Drop and create are committed in their own transaction before any
                        // insert. If an insert then throws, only the new rows roll back and the
                        // events table is left empty.
                        db.execSQL("DROP TABLE IF EXISTS events;");
                        sql="CREATE TABLE IF NOT EXISTS  events ('ID'	Integer NOT NULL,'ID_PLACES'	Integer,'ID_AUTHOR'	Text NOT NULL,'TITLE'	Text NOT NULL,'SHORT_DESCRIPTION'	Text,'DESCRIPTION'	Text NOT NULL,'DATE_START'	DateTime NOT NULL,'DATE_END'	DateTime NOT NULL,'ADDRESS'	Text NOT NULL,'CITY'	Text NOT NULL,'TICKETS_REMAINING'	Integer,'TICKETS_TOTAL'	Integer,'PRICE'	Real,'LATITUDE'	REAL,'LONGITUDE'	REAL,'ADVERTISEMENT'	TEXT);";
                        db.execSQL(sql);
                        db.setTransactionSuccessful();
                        db.endTransaction();
                        db.beginTransaction();
                        try {
                            for(int i=0;i<searchResults.length();i++) {
                                JSONObject event = searchResults.getJSONObject(i);
                                // Positional insert of sixteen values into the sixteen columns in
                                // declared order. ID_USERS lands in ID_AUTHOR and TICKETS in
                                // TICKETS_REMAINING.
                                sql = "INSERT INTO events VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
                                db.execSQL(sql, new Object[]{
                                        numberValue(event, "ID"),
                                        numberValue(event, "ID_PLACES"),
                                        event.getString("ID_USERS"),
                                        event.getString("TITLE"),
                                        event.getString("SHORT_DESCRIPTION"),
                                        event.getString("DESCRIPTION"),
                                        event.getString("DATE_START"),
                                        event.getString("DATE_END"),
                                        event.getString("ADDRESS"),
                                        event.getString("CITY"),
                                        numberValue(event, "TICKETS"),
                                        numberValue(event, "TICKETS_TOTAL"),
                                        numberValue(event, "PRICE"),
                                        numberValue(event, "LATITUDE"),
                                        numberValue(event, "LONGITUDE"),
                                        event.getString("ID")
                                });
                                Log.i("TAG",sql);
                            }
                            db.setTransactionSuccessful();
                        } finally {
                            db.endTransaction();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AnalyticsUtils.reportException(context, e);
                }
                finally{
                    // Runs on success and failure alike. After a failed fetch, the handler shows
                    // whatever the events table holds, and no new fetch happens until DELTA_EVENTS
                    // has passed.
                    eventsTimestamp = System.currentTimeMillis();
                    savePreferences();
                    handlerEvents.sendEmptyMessage(0);
                }
            }
        });
        searchThread.setPriority(Thread.MAX_PRIORITY);
        searchThread.start();
    }


    /**
     * The user's favourite places, as FavoritesActivity lists them, on the main thread.
     */
    public void searchFavorites(){
        // The inner join keeps only favourites whose place is in the current places table, which
        // searchNearby replaces with the server's nearby reply. This runs on the main thread; in
        // refreshScreen it runs just after searchNearby starts its thread, so it sees the table
        // before that fetch commits.
        Cursor cursorFavorites = db.rawQuery("SELECT * FROM places INNER JOIN favorites ON places.ID = favorites.ID_PLACES;", null);
        if (cursorFavorites.getCount() > 0) {
            favoritesAdapter = new HomeFavoritesAdapter(this, latitude, longitude, cursorFavorites, metricSystem);
            recyclerViewFavorites.setAdapter(favoritesAdapter);
        } else {
            favoritesDropdown.setClickable(false);
            favoritesDropdown.setColorFilter(getResources().getColor(R.color.md_grey_400), PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * isNull is true for a missing key or a JSON null, giving Java null, which execSQL binds as
     * SQL NULL. Otherwise the value comes back as text, e.g. 42 becomes "42", which the Integer or
     * Real column affinity stores as a number again.
     */
    private static Object numberValue(JSONObject record, String key) throws JSONException {
        return record.isNull(key) ? null : record.getString(key);
    }

    /**
     * Queries the message database on a background thread, builds the chat adapter there, and
     * leaves it to handlerMessages on the main thread to attach it or disable the section.
     */
    public void searchChat(){
        Thread searchThread=new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    msgDB.beginTransaction();
                    // GROUP BY ID keeps one row per ID, and ordering by DATETIME descending with
                    // LIMIT 3 keeps up to three of them.
                    Cursor cursorChat = msgDB.rawQuery("SELECT * from messages GROUP BY ID ORDER BY DATETIME DESC LIMIT 3;", null);
                    msgDB.setTransactionSuccessful();
                    msgDB.endTransaction();
                    // The adapter gets the main database handle along with the chat cursor from
                    // msgDB.
                    chatAdapter = new HomeChatAdapter(HomescreenActivity.this, cursorChat, db);
                    handlerMessages.sendEmptyMessage(0);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    AnalyticsUtils.reportException(context, e);
                }
            }
        });
        searchThread.setPriority(Thread.MAX_PRIORITY);
        searchThread.start();
    }




    public void sendFeedback(){
        // ACTION_SENDTO with a mailto Uri limits the chooser to apps that handle mailto.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto","feedback@app.example", null));
        // The subject carries profileId in parentheses, so each message names the profile it came
        // from.
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback tracking:("+profileId+")");
        startActivity(Intent.createChooser(emailIntent, "Send email..."));
    }



    /**
     * Same collapse and expand toggle as the other sections. It is a method so that the chat
     * arrow's listener, and the header row through it, share one path.
     */
    public void openChat(){
        if(chatOpen){
            ViewUtils.collapseMaterial(recyclerViewChatLL, (int)getResources().getDimension(R.dimen.expand_height),chatDropdown);
            chatOpen=false;
        }
        else{
            ViewUtils.expandMaterial(recyclerViewChatLL,(int)getResources().getDimension(R.dimen.expand_height),chatDropdown);
            chatOpen=true;
        }
    }

    /**
     * For each section with its visibility flag on, a cache older than its MyConstants delta
     * triggers a fetch; otherwise the stored rows are redrawn. The test is strictly greater, so a
     * section stored 600000 ms ago refetches only if its delta is below 600000.
     */
    public void refreshScreen(){
        try {
            // All three ages are measured from the same instant.
            long now = System.currentTimeMillis();
            long deltaNews = now - newsTimestamp;
            long deltaEvent = now - eventsTimestamp;
            long deltaPlaces = now - placesTimestamp;
            if(eventsVisible){
                if (deltaEvent > MyConstants.DELTA_EVENTS)
                    searchEvents();
                else {
                    // On the cached path, a short-lived thread just sends the message;
                    // handleMessage still runs on the main thread.
                    new Thread(new Runnable() {
                        public void run() {
                            handlerEvents.sendEmptyMessage(0);
                        }
                    }).start();
                }
            }
            if(placesVisible) {
                if (deltaPlaces > MyConstants.DELTA_PLACES)
                    searchNearby();
                else {
                    new Thread(new Runnable() {
                        public void run() {
                            handlerNearbyPlaces.sendEmptyMessage(0);
                        }
                    }).start();
                }
            }
            // Favourites have no age check and are re-read synchronously on every refresh.
            if(favoritesVisible)
                searchFavorites();
            if(newsVisible) {
                if (deltaNews > MyConstants.DELTA_NEWS)
                    searchVideos(null);
                else {
                    new Thread(new Runnable() {
                        public void run() {
                            handlerNews.sendEmptyMessage(0);
                        }
                    }).start();
                }
            }
            // Chat has no age check and is re-queried on every refresh.
            if(chatVisible)
                searchChat();
        }
        catch (Exception e) {
            e.printStackTrace();
            AnalyticsUtils.reportException(context, e);
        }
    }


}
