/*
 * Fetches a channel list from a remote service, then fetches video entries for every channel whose
 * type contains YOUTUBE. It stores them in the inherited SQLite database as the channels and
 * rssNews tables and shows rssNews newest-first in a RecyclerView. onCreate starts a fresh
 * download through readRSS when newsTimestamp is older than MyConstants.DELTA_NEWS; otherwise it
 * only displays the cached rows. Downloads run off the main thread and signal the UI through
 * handlerNews (readRSS) or publishProgress (getNews), and each signal rebuilds the adapter from a
 * new query. Both download paths drop and recreate rssNews before refilling it, so rows from an
 * earlier run are cleared before new ones are added.
 */
package dravarex.gayde.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.AppBarLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import dravarex.gayde.R;
import dravarex.gayde.adapters.NewsActivityAdapter;
import dravarex.gayde.communication.Communicate;
import dravarex.gayde.utils.AnalyticsUtils;
import dravarex.gayde.utils.JSONParser;
import dravarex.gayde.utils.MyConstants;
import dravarex.gayde.utils.TextUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on members used here without declaration, and so taken from GaydeActivity: db, cursor,
 * context, width, newsTimestamp, profileLanguage, floatingActionButton, initToolbar,
 * setCheckedDrawer and savePreferences.
 */
public class NewsActivity extends GaydeActivity {

    /**
     * Tracks which kind of layout manager is installed; only LINEAR_LAYOUT_MANAGER is assigned in
     * this class, matching the LinearLayoutManager built in onCreate.
     */
    private enum LayoutManagerType {
        GRID_LAYOUT_MANAGER,
        LINEAR_LAYOUT_MANAGER
    }

    /**
     * Replaced by a new adapter over a fresh rssNews cursor on each refresh signal, rather than
     * updated in place.
     */
    NewsActivityAdapter adapterNews;
    LayoutManagerType layoutManagerType;

    RecyclerView recyclerView;
    RecyclerView.LayoutManager layoutManager;

    /**
     * Three-letter ISO 639-2 code of the default locale, taken in onCreate; readRSS only writes it
     * to the log, while the server request uses profileLanguage.
     */
    String language;

    /**
     * Created in onCreate on the main thread, so handleMessage runs there; worker threads send it
     * an empty message instead of touching the RecyclerView themselves.
     */
    Handler handlerNews;
    SwipeRefreshLayout swipeNews;

    FrameLayout frameLayout;

    /**
     * Shown only in onCreate when a reload starts; it stays null on the cached path, which is why
     * readRSS checks it before dismissing.
     */
    ProgressDialog ringProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // content_frame must already exist after super.onCreate; activity_news is inflated without
        // a parent and then added to it, and only after addView can its views, such as the
        // RecyclerView, be found with findViewById.
        frameLayout = (FrameLayout) findViewById(R.id.content_frame);
        View contentView = getLayoutInflater().inflate(R.layout.activity_news, null);

        frameLayout.addView(contentView);

        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appbar);

        initToolbar(appBarLayout, getResources().getString(R.string.title_activity_news));

        setCheckedDrawer(7);

        floatingActionButton.setTag(0);

        recyclerView = (RecyclerView) findViewById(R.id.activity_news_recyclerView);

        layoutManager = new LinearLayoutManager(this);
        layoutManagerType = LayoutManagerType.LINEAR_LAYOUT_MANAGER;

        // The layout manager is installed before any adapter, so the adapter set later by
        // handlerNews or onProgressUpdate can lay out its rows at once.
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.bringToFront();

        language = Locale.getDefault().getISO3Language();

        // Milliseconds since newsTimestamp was last set; readRSS and getNews set it after each
        // YouTube channel they process.
        long deltaNews = System.currentTimeMillis() - newsTimestamp;

        // Handler() without a Looper binds to the current thread's looper, here the main thread,
        // so the query and setAdapter below run on the UI thread whatever thread sent the message.
        handlerNews = new Handler() {
            @Override
            public void handleMessage(Message inputMessage) {
                try {
                    // PUBDATE holds epoch milliseconds written by the download code, so descending
                    // order puts the newest video first.
                    Cursor cursorOrderByDate = db.rawQuery("SELECT * FROM rssNews ORDER BY PUBDATE DESC;", null);

                    // With an empty table no adapter is set, so whatever list was installed before
                    // stays visible.
                    if (cursorOrderByDate.getCount() > 0) {
                        adapterNews = new NewsActivityAdapter(NewsActivity.this, db, width, cursorOrderByDate);

                        recyclerView.setAdapter(adapterNews);
                    }
                }
                catch (Exception e) {
                    // A failing query or adapter construction is reported to analytics and leaves
                    // the list unchanged.
                    AnalyticsUtils.reportException(context, e);
                }

            }
        };

        // Reload the news only when the cached ones are older than ten minutes
        if (deltaNews > MyConstants.DELTA_NEWS) {

            // Indeterminate progress dialog; readRSS dismisses it after its channel loop ends.
            ringProgressDialog = ProgressDialog.show(this, getString(R.string.news_wait), getString(R.string.news_loading), true);

            // readRSS starts its own thread and returns at once, so onCreate finishes while the
            // download runs; the null argument only reaches a log line.
            readRSS(null);


        }
        else {
            // The cached path still goes through handlerNews, so the list fills on the main thread
            // after onCreate returns, the same way a finished download does.
            new Thread(new Runnable(){
                public void run(){
                    handlerNews.sendEmptyMessage(0);
                }
            }).start();
        }
    }

    /**
     * Rebuilds the news tables on a new max-priority thread. It requests the channel list,
     * rewrites the channels table on success, and recreates rssNews. For each enabled YouTube
     * channel it then requests the videos, inserts them, records newsTimestamp, saves preferences
     * and signals handlerNews, so the list refreshes after every channel. The call returns
     * immediately.
     */
    public void readRSS(final String language){

        Thread thread = new Thread(new Runnable(){
            @Override
            public void run() {
                // The language parameter is logged next to profileLanguage; only profileLanguage
                // is sent in the request.
                Log.i("LANGUAGE", language+"/"+profileLanguage);

                try {

                    List<NameValuePair> params = new ArrayList<>();
                    params.add(new BasicNameValuePair("tag", "gayde_get_channels"));

                    params.add(new BasicNameValuePair("LANGUAGE", NewsActivity.this.profileLanguage));

                    Communicate communicate = new Communicate(getApplicationContext(), true);
                    JSONObject json;

                    // execute starts the request and get blocks this worker thread until the JSON
                    // result is available; InterruptedException and ExecutionException from get
                    // are caught below.
                    communicate.execute(params);

                    json = communicate.get();

                    JSONArray jsonArray;

                    // Read before success is checked, so a response without a channels array
                    // throws JSONException and skips the rewrite, leaving the old channels table
                    // in place.
                    jsonArray = json.getJSONArray("channels");

                    if (json.getString("success").equals("1")) {
                        // Dropping, recreating and refilling happen in one transaction. If a
                        // JSONException is thrown mid-loop, setTransactionSuccessful is skipped,
                        // and endTransaction in the finally block rolls the table back to its
                        // previous rows before the exception reaches the outer catch.
                        db.beginTransaction();
                        try {
                            db.execSQL("DROP TABLE IF EXISTS channels;");
                            db.execSQL("CREATE TABLE IF NOT EXISTS channels( 'ID' INT NOT NULL,'ID_YOUTUBE' TEXT,'LANGUAGE' TEXT NOT NULL,'LINK' TEXT NOT NULL,'NAME' TEXT NOT NULL,'TYPE' TEXT NOT NULL,'ID_YOUTUBE_PLAYLIST' TEXT,'LOGO' TEXT,'ENABLED' TEXT NOT NULL);");


                            for (int i = 0; i < jsonArray.length(); i++) {

                                // Every channel is inserted with ENABLED set to YES; the eight
                                // placeholders take the JSON fields in table column order, and
                                // getString throws JSONException if any of those fields is absent.
                                String sql="INSERT INTO channels VALUES(?,?,?,?,?,?,?,?,'YES');";

                                Log.i("SQL",  sql);

                                db.execSQL(sql, new Object[]{
                                        jsonArray.getJSONObject(i).getString("ID"),
                                        jsonArray.getJSONObject(i).getString("ID_YOUTUBE"),
                                        jsonArray.getJSONObject(i).getString("LANGUAGE"),
                                        jsonArray.getJSONObject(i).getString("LINK"),
                                        jsonArray.getJSONObject(i).getString("NAME"),
                                        jsonArray.getJSONObject(i).getString("TYPE"),
                                        jsonArray.getJSONObject(i).getString("ID_YOUTUBE_PLAYLIST"),
                                        jsonArray.getJSONObject(i).getString("LOGO")});
                            }

                            // Reached only after every insert succeeded, so the new table contents
                            // are committed.
                            db.setTransactionSuccessful();
                        } finally {
                            db.endTransaction();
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
                }

                // Runs even when the channel request failed, so rssNews is emptied and the
                // channels table from an earlier run is read instead.
                try {
                    db.beginTransaction();
                    db.execSQL("DROP TABLE rssNews;");
                    db.execSQL("CREATE TABLE IF NOT EXISTS rssNews( 'SOURCE' TEXT NOT NULL,'TITLE' DATETIME NOT NULL,'PUBDATE' DATETIME NOT NULL,'DESCRIPTION' TEXT NOT NULL,'LINK' TEXT NOT NULL,'THUMBNAIL' TEXT NOT NULL);");
                    db.setTransactionSuccessful();
                    db.endTransaction();

                    cursor = db.rawQuery("SELECT * FROM channels WHERE ENABLED='YES';", null);
                }
                catch (Exception e) {
                    AnalyticsUtils.reportException(context, e);
                }

                // moveToFirst is false when no enabled channels exist; then nothing is inserted
                // and handlerNews is not signalled from this path.
                if(cursor.moveToFirst()) {

                    // Column indices are looked up once and reused for every row of the loop.
                    int idxId = cursor.getColumnIndex("ID");
                    int idxIdYoutube = cursor.getColumnIndex("ID_YOUTUBE");
                    int idxLanguage = cursor.getColumnIndex("LANGUAGE");
                    int idxLink = cursor.getColumnIndex("LINK");
                    int idxName = cursor.getColumnIndex("NAME");
                    int idxType = cursor.getColumnIndex("TYPE");
                    int idxIdYoutubePlaylist = cursor.getColumnIndex("ID_YOUTUBE_PLAYLIST");

                    do {
                        String Id = cursor.getString(idxId);
                        cursor.getString(idxIdYoutube);
                        cursor.getString(idxLanguage);
                        cursor.getString(idxLink);
                        String Name = cursor.getString(idxName);
                        String Type = cursor.getString(idxType);
                        cursor.getString(idxIdYoutubePlaylist);

                        // Only types containing YOUTUBE are fetched; any other channel is skipped
                        // with no request, timestamp update or refresh.
                        if(Type.contains("YOUTUBE")) {
                            {
                                List<NameValuePair> params = new ArrayList<>();
                                params.add(new BasicNameValuePair("tag", "gayde_get_videos"));

                                params.add(new BasicNameValuePair("CHANNEL", Id));

                                Communicate communicate = new Communicate(getApplicationContext(), true);

                                communicate.execute(params);

                                try {
                                    // success must equal the string 1; otherwise no rows are added
                                    // for this channel, but the timestamp, preferences and refresh
                                    // below still run.
                                    if (communicate.get().getString("success").equals("1")) {
                                        // Each entry of videos.items carries a snippet with title,
                                        // description, publishedAt, resourceId.videoId and a
                                        // thumbnails object keyed by size; the watch link is built
                                        // from videoId.
                                        JSONArray jsonArray = communicate.get().getJSONObject("videos").getJSONArray("items");


                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject jRecord = jsonArray.getJSONObject(i);

                                            String title = jRecord.getJSONObject("snippet").getString("title");
                                            String description = jRecord.getJSONObject("snippet").getString("description");
                                            String pubDate = jRecord.getJSONObject("snippet").getString("publishedAt");
                                            String link = "https://www.youtube.com/watch?v=" + jRecord.getJSONObject("snippet").getJSONObject("resourceId").getString("videoId");

                                            float density = getResources().getDisplayMetrics().density;

                                            ArrayList<String> thumbnailList = new ArrayList<>();

                                            // The first branch whose threshold is met wins, so any
                                            // density of 0.75 or more picks the high thumbnail.
                                            // For example, a density of 3.0 passes the first test
                                            // and takes high, not maxres. The list receives at
                                            // most one URL.
                                            if (density >= 0.75f) {
                                                JSONObject jRecordDensity = jRecord.getJSONObject("snippet").getJSONObject("thumbnails").getJSONObject("high");
                                                String thumbnail = jRecordDensity.getString("url");
                                                thumbnailList.add(thumbnail);
                                            } else if (density >= 1.0f) {
                                                JSONObject jRecordDensity = jRecord.getJSONObject("snippet").getJSONObject("thumbnails").getJSONObject("standard");
                                                String thumbnail = jRecordDensity.getString("url");
                                                thumbnailList.add(thumbnail);
                                            } else if (density >= 2.0f) {
                                                JSONObject jRecordDensity = jRecord.getJSONObject("snippet").getJSONObject("thumbnails").getJSONObject("maxres");
                                                String thumbnail = jRecordDensity.getString("url");
                                                thumbnailList.add(thumbnail);
                                            } else if (density >= 3.0f) {
                                                JSONObject jRecordDensity = jRecord.getJSONObject("snippet").getJSONObject("thumbnails").getJSONObject("maxres");
                                                String thumbnail = jRecordDensity.getString("url");
                                                thumbnailList.add(thumbnail);
                                            } else if (density >= 4.0f) {
                                                JSONObject jRecordDensity = jRecord.getJSONObject("snippet").getJSONObject("thumbnails").getJSONObject("maxres");
                                                String thumbnail = jRecordDensity.getString("url");
                                                thumbnailList.add(thumbnail);
                                            }

                                            // Semicolons become commas and the two-character
                                            // sequence %& becomes an apostrophe; for example
                                            // "News; today" is stored as "News, today".
                                            title = title.replace(";", ",");
                                            title = title.replace("%&", "\'");

                                            description = description.replace(";", ",");
                                            description = description.replace("%&", "\'");

                                            // The description is passed to TextUtils.ellipsis with
                                            // a limit of 180 before it is stored.
                                            description = TextUtils.ellipsis(description, 180);

                                            // The pattern treats Z as a literal character, so the
                                            // zone is set to UTC explicitly, and getTime then
                                            // yields the epoch milliseconds stored in PUBDATE. A
                                            // publishedAt that does not match throws
                                            // ParseException, caught below.
                                            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                                            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

                                            Date date = formatter.parse(pubDate);

                                            String sql="INSERT INTO rssNews(SOURCE,TITLE,PUBDATE,DESCRIPTION,LINK,THUMBNAIL) VALUES " +
                                                    "(?,?,?,?,?,?);";

                                            Log.i("TAG", sql);

                                            // THUMBNAIL takes the last element of thumbnailList,
                                            // the single URL chosen above.
                                            db.execSQL(sql, new Object[]{Name, title, date.getTime(), description, link,
                                                    thumbnailList.get(thumbnailList.size() - 1)});
                                        }
                                    }
                                } catch (JSONException e) {
                                    // Any of these exceptions ends this channel's item loop; rows
                                    // already inserted for it stay, since they are not in a
                                    // transaction, and the timestamp and refresh below still run.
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
                            }

                            // Updated after each YouTube channel whether or not its request
                            // succeeded, so onCreate's age check measures from the latest channel
                            // processed.
                            newsTimestamp = System.currentTimeMillis();

                            savePreferences();

                            // Posting after each channel makes items appear channel by channel
                            // rather than only when the whole loop ends.
                            handlerNews.sendEmptyMessage(0);
                        }
                    }while(cursor.moveToNext());
                }

                // Dismissed once after the loop; the field is null when onCreate took the cached
                // path.
                if (ringProgressDialog != null) {
                    ringProgressDialog.dismiss();
                }
            }
        });

        thread.setPriority(Thread.MAX_PRIORITY);

        thread.start();
    }

    /**
     * Performs the same rebuild as readRSS inside an AsyncTask, but posts through JSONParser and
     * adds the stored profile email and password to both requests. Progress after each YouTube
     * channel goes through publishProgress. onPostExecute dismisses ringProgressDialog without a
     * null check, so the dialog must already be shown before this is called.
     */
    public void getNews() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void ... params) {
                try {
                    List<NameValuePair> params_channels = new ArrayList<>();
                    params_channels.add(new BasicNameValuePair("tag", "gayde_get_channels"));

                    params_channels.add(new BasicNameValuePair("LANGUAGE", NewsActivity.this.profileLanguage));

                    // Credentials come from the private myPrefs preferences; missing keys yield
                    // empty strings, which are still added to the request.
                    final SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("myPrefs", Context.MODE_PRIVATE);

                    String profileEmail = sharedPreferences.getString("profileEmail", "");
                    String profilePassword = sharedPreferences.getString("profilePassword", "");

                    params_channels.add(new BasicNameValuePair("EMAIL", profileEmail));
                    params_channels.add(new BasicNameValuePair("PASSWORD", profilePassword));

                    JSONParser jsonParser = new JSONParser(); // getting JSON string from URL

                    //post  json object https
                    JSONObject json = jsonParser.getJSONFromUrlHttps("https://www.newsapp.example/api_v3/index_2.php", params_channels);

                    JSONArray jsonArray;

                    // As in readRSS, reading channels before checking success means a missing
                    // array throws JSONException and leaves the old channels table untouched.
                    jsonArray = json.getJSONArray("channels");

                    if (json.getString("success").equals("1")) {
                        // The rewrite is committed only when every insert succeeds; a
                        // JSONException inside the loop rolls the table back when endTransaction
                        // runs in finally.
                        db.beginTransaction();
                        try {
                            db.execSQL("DROP TABLE channels;");
                            db.execSQL("CREATE TABLE IF NOT EXISTS channels( 'ID' INT NOT NULL,'ID_YOUTUBE' TEXT,'LANGUAGE' TEXT NOT NULL,'LINK' TEXT NOT NULL,'NAME' TEXT NOT NULL,'TYPE' TEXT NOT NULL,'ID_YOUTUBE_PLAYLIST' TEXT,'LOGO' TEXT,'ENABLED' TEXT NOT NULL);");

                            for (int i = 0; i < jsonArray.length(); i++) {
                                String sql="INSERT INTO channels VALUES(?,?,?,?,?,?,?,?,'YES');";

                                db.execSQL(sql, new Object[]{
                                        jsonArray.getJSONObject(i).getString("ID"),
                                        jsonArray.getJSONObject(i).getString("ID_YOUTUBE"),
                                        jsonArray.getJSONObject(i).getString("LANGUAGE"),
                                        jsonArray.getJSONObject(i).getString("LINK"),
                                        jsonArray.getJSONObject(i).getString("NAME"),
                                        jsonArray.getJSONObject(i).getString("TYPE"),
                                        jsonArray.getJSONObject(i).getString("ID_YOUTUBE_PLAYLIST"),
                                        jsonArray.getJSONObject(i).getString("LOGO")});
                            }

                            db.setTransactionSuccessful();
                        } finally {
                            db.endTransaction();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    AnalyticsUtils.reportException(context, e);
                }

                // Runs even if the channel request failed, clearing rssNews before the existing
                // channels table is read.
                db.beginTransaction();
                db.execSQL("DROP TABLE rssNews;");
                db.execSQL("CREATE TABLE IF NOT EXISTS rssNews( 'SOURCE' TEXT NOT NULL,'TITLE' DATETIME NOT NULL,'PUBDATE' DATETIME NOT NULL,'DESCRIPTION' TEXT NOT NULL,'LINK' TEXT NOT NULL,'THUMBNAIL' TEXT NOT NULL);");
                db.setTransactionSuccessful();
                db.endTransaction();

                cursor = db.rawQuery("SELECT * FROM channels WHERE ENABLED='YES';", null);

                // With no enabled channels the loop is skipped and no progress update is
                // published, so only onPostExecute runs.
                if(cursor.moveToFirst()) {
                    int idxId = cursor.getColumnIndex("ID");
                    int idxIdYoutube = cursor.getColumnIndex("ID_YOUTUBE");
                    int idxLanguage = cursor.getColumnIndex("LANGUAGE");
                    int idxLink = cursor.getColumnIndex("LINK");
                    int idxName = cursor.getColumnIndex("NAME");
                    int idxType = cursor.getColumnIndex("TYPE");
                    int idxIdYoutubePlaylist = cursor.getColumnIndex("ID_YOUTUBE_PLAYLIST");

                    do {
                        String Id = cursor.getString(idxId);
                        cursor.getString(idxIdYoutube);
                        cursor.getString(idxLanguage);
                        cursor.getString(idxLink);
                        String Name = cursor.getString(idxName);
                        String Type = cursor.getString(idxType);
                        cursor.getString(idxIdYoutubePlaylist);

                        // Only types containing YOUTUBE are requested; other channels produce no
                        // rows and no progress update.
                        if(Type.contains("YOUTUBE")) {
                            List<NameValuePair> params_channel = new ArrayList<>();
                            params_channel.add(new BasicNameValuePair("tag", "gayde_get_videos"));

                            params_channel.add(new BasicNameValuePair("CHANNEL", Id));

                            // The credentials are read again for every YouTube channel request.
                            final SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("myPrefs", Context.MODE_PRIVATE);

                            String profileEmail = sharedPreferences.getString("profileEmail", "");
                            String profilePassword = sharedPreferences.getString("profilePassword", "");

                            params_channel.add(new BasicNameValuePair("EMAIL", profileEmail));
                            params_channel.add(new BasicNameValuePair("PASSWORD", profilePassword));

                            JSONParser jsonParser = new JSONParser(); // getting JSON string from URL

                            //post  json object https
                            JSONObject json = jsonParser.getJSONFromUrlHttps("https://www.newsapp.example/api_v3/index_2.php", params_channel);

                            try {
                                // A success value other than 1 adds no rows, but the timestamp,
                                // preferences and progress update below still run.
                                if (json.getString("success").equals("1")) {
                                    JSONArray jsonArray = json.getJSONObject("videos").getJSONArray("items");


                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject jRecord = jsonArray.getJSONObject(i);

                                        String title = jRecord.getJSONObject("snippet").getString("title");
                                        String description = jRecord.getJSONObject("snippet").getString("description");
                                        String pubDate = jRecord.getJSONObject("snippet").getString("publishedAt");
                                        String link = "https://www.youtube.com/watch?v=" + jRecord.getJSONObject("snippet").getJSONObject("resourceId").getString("videoId");

                                        float density = getResources().getDisplayMetrics().density;

                                        ArrayList<String> thumbnailList = new ArrayList<>();

                                        // The first satisfied threshold wins, so every density of
                                        // 0.75 or more takes the high thumbnail URL.
                                        if (density >= 0.75f) {
                                            JSONObject jRecordDensity = jRecord.getJSONObject("snippet").getJSONObject("thumbnails").getJSONObject("high");
                                            String thumbnail = jRecordDensity.getString("url");
                                            thumbnailList.add(thumbnail);
                                        } else if (density >= 1.0f) {
                                            JSONObject jRecordDensity = jRecord.getJSONObject("snippet").getJSONObject("thumbnails").getJSONObject("standard");
                                            String thumbnail = jRecordDensity.getString("url");
                                            thumbnailList.add(thumbnail);
                                        } else if (density >= 2.0f) {
                                            JSONObject jRecordDensity = jRecord.getJSONObject("snippet").getJSONObject("thumbnails").getJSONObject("maxres");
                                            String thumbnail = jRecordDensity.getString("url");
                                            thumbnailList.add(thumbnail);
                                        } else if (density >= 3.0f) {
                                            JSONObject jRecordDensity = jRecord.getJSONObject("snippet").getJSONObject("thumbnails").getJSONObject("maxres");
                                            String thumbnail = jRecordDensity.getString("url");
                                            thumbnailList.add(thumbnail);
                                        } else if (density >= 4.0f) {
                                            JSONObject jRecordDensity = jRecord.getJSONObject("snippet").getJSONObject("thumbnails").getJSONObject("maxres");
                                            String thumbnail = jRecordDensity.getString("url");
                                            thumbnailList.add(thumbnail);
                                        }

                                        // Same rewriting as readRSS: semicolons become commas and
                                        // %& becomes an apostrophe.
                                        title = title.replace(";", ",");
                                        title = title.replace("%&", "\'");

                                        description = description.replace(";", ",");
                                        description = description.replace("%&", "\'");

                                        description = TextUtils.ellipsis(description, 180);

                                        // No time zone is set here, so the formatter interprets
                                        // publishedAt in the device's default zone when producing
                                        // the stored milliseconds.
                                        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

                                        Date date = formatter.parse(pubDate);

                                        String sql="INSERT INTO rssNews(SOURCE,TITLE,PUBDATE,DESCRIPTION,LINK,THUMBNAIL) VALUES " +
                                                "(?,?,?,?,?,?);";

                                        Log.i("TAG", sql);

                                        // Inserted outside a transaction, so rows written before a
                                        // later parse or JSON failure remain in rssNews.
                                        db.execSQL(sql, new Object[]{Name, title, date.getTime(), description, link,
                                                thumbnailList.get(thumbnailList.size() - 1)});
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                AnalyticsUtils.reportException(context, e);
                            } catch (ParseException e) {
                                e.printStackTrace();
                                AnalyticsUtils.reportException(context, e);
                            }

                            // Recorded after each YouTube channel, so the next onCreate age check
                            // starts from the latest channel handled.
                            newsTimestamp = System.currentTimeMillis();

                            savePreferences();

                            // publishProgress queues onProgressUpdate on the main thread, which
                            // rebuilds the adapter from the rows inserted so far.
                            publishProgress();
                        }
                    }while(cursor.moveToNext());
                }

                return null;

            }

            @Override
            protected void onPostExecute(Void msg) {
                // Runs on the main thread once doInBackground returns; it needs ringProgressDialog
                // to be non-null.
                ringProgressDialog.dismiss();
            }

            @Override
            protected void onProgressUpdate(Void... item) {
                // Newest first, because PUBDATE holds epoch milliseconds; an empty result leaves
                // the current adapter in place.
                Cursor cursorOrderByDate = db.rawQuery("SELECT * FROM rssNews ORDER BY PUBDATE DESC;", null);

                if (cursorOrderByDate.getCount() > 0) {
                    adapterNews = new NewsActivityAdapter(NewsActivity.this, db, width, cursorOrderByDate);

                    recyclerView.setAdapter(adapterNews);
                }
            }
        }.execute(null, null, null);
    }

    /**
     * Sets ENABLED to YES on rows of the rss table whose SOURCE equals channel, in its own
     * committed transaction. It then starts a thread that calls readRSS with the locale's
     * three-letter language. readRSS spawns a further worker thread, so this method returns
     * immediately and the reload runs in the background.
     */
    public void undoChannel(String channel) {
        db.beginTransaction();
        db.execSQL("UPDATE rss SET ENABLED = 'YES' WHERE SOURCE=?;", new Object[]{channel});
        db.setTransactionSuccessful();
        db.endTransaction();

        Thread thread = new Thread(new Runnable(){
            @Override
            public void run() {
                // readRSS starts the actual worker thread, so this outer thread ends right after
                // the call.
                readRSS(language);
            }
        });

        thread.start();
    }

    /**
     * Binds swipeNews to swipe_container and sets its colors and refresh listener; the id must be
     * present in the current view hierarchy, otherwise findViewById returns null and the next call
     * throws.
     */
    public void createSwipeLayout() {
        swipeNews = (SwipeRefreshLayout) findViewById(R.id.swipe_container);

        // Logs the found view, or null when swipe_container was not found.
        Log.i("SWIPE", swipeNews+"");

        // Colors shown in the animation while the swipe to refresh is triggered
        swipeNews.setColorSchemeColors(this.getResources().getColor(R.color.md_purple_500),
                this.getResources().getColor(R.color.md_red_500),
                this.getResources().getColor(R.color.orange_500),
                this.getResources().getColor(R.color.apptheme_accent),
                this.getResources().getColor(R.color.md_light_blue_500));

        // Set the on refresh listener that will fired any time the
        // user scrolls to the top of the list with the finger up
        // and pull gesture
        swipeNews.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh()
                    {
                    }
                }
        );
    }

}
