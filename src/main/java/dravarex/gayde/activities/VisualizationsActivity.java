/*
 * Lists the entries in the visualizations data, newest first, with a summed view count and the
 * current profile's name and photos above them. onCreate inflates the layout into the inherited
 * content frame, fills the header, starts the spinner and launches getVisualizations. Its worker
 * thread fetches the list through Communicate, replaces the local visualizations table, then
 * messages the handler. The handler runs on the UI thread, reads the table back, binds the adapter
 * and shows the total, or shows the empty notice when there are no rows. onCreate creates the
 * handler before starting the fetch, so the worker never messages a null handler.
 */
package dravarex.gayde.activities;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pnikosis.materialishprogress.ProgressWheel;
import com.squareup.picasso.Picasso;

import dravarex.gayde.R;
import dravarex.gayde.adapters.VisualizationsAdapter;
import dravarex.gayde.communication.Communicate;
import dravarex.gayde.utils.AnalyticsUtils;
import dravarex.gayde.views.LinearLayoutManager;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class VisualizationsActivity extends GaydeActivity {

    RecyclerView recyclerView;
    VisualizationsAdapter adapter;
    ProgressWheel progressWheel;
    ImageView profileBackground, profileSmallCircle;
    TextView viewCountTextView, nameTextView, noVisualizations;
    FrameLayout frameLayout;
    /**
     * Created in onCreate on the UI thread, so messages the worker thread sends are handled on the
     * main looper.
     */
    Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The floating button belongs to the inherited layout; a failure while hiding it is only
        // printed, so the rest of setup continues.
        try {
            floatingActionButton.setVisibility(View.GONE);
            floatingActionButton.setTag(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        context = this;
        frameLayout = (FrameLayout) findViewById(R.id.content_frame);

        // The screen's layout is inflated without a parent and added to the inherited frame, which
        // is why its views are looked up through frameLayout.
        View v = getLayoutInflater().inflate(R.layout.activity_visualizations, null);

        frameLayout.addView(v);
        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
        initToolbar(appBarLayout, getResources().getString(R.string.detailed_card_visualizations));
        setCheckedDrawer(9);

        recyclerView = (RecyclerView) frameLayout.findViewById(R.id.activity_visualisation_recycler);
        viewCountTextView = (TextView) frameLayout.findViewById(R.id.activity_visualisation_count);
        nameTextView = (TextView) frameLayout.findViewById(R.id.activity_visualisation_user_name);
        profileBackground = (ImageView) frameLayout.findViewById(R.id.activity_visualisation_user_image);
        profileSmallCircle = (ImageView) frameLayout.findViewById(R.id.activity_visualisation_user_image_bg);
        progressWheel = (ProgressWheel) frameLayout.findViewById(R.id.activity_visualisation_progress);
        noVisualizations = (TextView) frameLayout.findViewById(R.id.visu_novisu);
        // The empty notice starts hidden and is shown only when the handler finds no rows.
        noVisualizations.setVisibility(View.GONE);
        // A Handler made without a Looper argument binds to the creating thread's looper, here the
        // main thread, so handleMessage and its queries run on the UI thread.
        handler = new Handler() {
            /*
                * handleMessage() defines the operations to perform when
                * the Handler receives a new Message to process.
                */
            @Override
            public void handleMessage(Message inputMessage) {
                try {
                    // When rows exist, c stays open because the adapter reads from it; it is
                    // closed here only in the empty case.
                    Cursor c = db.rawQuery("SELECT * FROM visualizations ORDER BY TIMESTAMP DESC;", null);
                    // SUM returns a single row, so the loop below runs once; for example, rows
                    // with VIEWS 3 and 5 give 8.
                    Cursor count = db.rawQuery("SELECT SUM(VIEWS) AS sum FROM visualizations;", null);
                    if (c.getCount() > 0) {
                        adapter = new VisualizationsAdapter(VisualizationsActivity.this, c, metricSystem);
                        recyclerView.setLayoutManager(new LinearLayoutManager(context));
                        recyclerView.setAdapter(adapter);

                        if (count.moveToFirst()) {
                            int idxCount = count.getColumnIndex("sum");
                            do {
                                final int size = count.getInt(idxCount);
                                // handleMessage already runs on the UI thread, so runOnUiThread
                                // runs this immediately instead of posting it.
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        viewCountTextView.setText("" + size);
                                    }
                                });
                            } while (count.moveToNext());
                        }
                    } else {
                        noVisualizations.setVisibility(View.VISIBLE);
                        c.close();
                    }
                    count.close();
                } catch (Exception e) {
                    // A failure in the queries or the binding is reported and leaves the screen as
                    // it was.
                    AnalyticsUtils.reportException(context, e);
                }
            }
        };
        fillScreen();
        progressWheel.spin();
        progressWheel.setBarColor(getResources().getColor(R.color.apptheme_accent));
        getVisualizations();
    }

    /**
     * profileName is URL-decoded before display; if decoding or anything else throws, the photo
     * loads that follow are skipped and the error is reported.
     */
    public void fillScreen() {
        try {
            nameTextView.setText(URLDecoder.decode(profileName, "UTF-8"));
            // The small circle requests density=0 and is resized to the drawer photo size on both
            // sides; the background photo below requests the inherited density value and is not
            // resized.
            Picasso.with(this)
                    .load("http://www.app-server.example/api_v3/photos/photo.php?id=" + profileId + "&category=users&density=0")
                    .placeholder(R.drawable.ic_person_md)
                    .resize((int) getResources().getDimension(R.dimen.activity_navdrawer_profile_photo), (int) getResources().getDimension(R.dimen.activity_navdrawer_profile_photo))
                    .priority(Picasso.Priority.HIGH)
                    .into(profileSmallCircle);

            Picasso.with(this)
                    .load("http://www.app-server.example/api_v3/photos/photo.php?id=" + profileId + "&category=users&density=" + density)
                    .placeholder(R.drawable.ic_person_md)
                    .priority(Picasso.Priority.HIGH)
                    .into(profileBackground);
        } catch (Exception e) {
            e.printStackTrace();
            AnalyticsUtils.reportException(context, e);
        }
    }

    public void getVisualizations() {
        // The request and the table rebuild run on their own thread, keeping network and database
        // work off the UI thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("tag", "gayde_get_visualizations"));

                    final Communicate communicate = new Communicate(getApplicationContext(), true);
                    communicate.execute(params);

                    JSONObject json = communicate.get();
                    // The array is read before success is checked, so a reply without a
                    // visualizations key throws JSONException and is reported like any other
                    // failure.
                    JSONArray jsonArray = json.getJSONArray("visualizations");

                    // success is compared as the string 1; any other value leaves the table
                    // untouched, the wheel spinning and the handler without a message.
                    if (json.getString("success").equals("1")) {
                        // DROP and CREATE share the transaction with the inserts, so an error at
                        // any row rolls back to the previous table, because SQLite undoes schema
                        // changes together with row changes.
                        db.beginTransaction();
                        try {
                            db.execSQL("DROP TABLE IF EXISTS visualizations;");
                            db.execSQL("CREATE TABLE IF NOT EXISTS visualizations( " +
                                    "'ID_VIEWER' TEXT NOT NULL," +
                                    "'NAME' TEXT," +
                                    "'VIEWS' INT," +
                                    "'DISTANCE' NUMERIC," +
                                    "'TIMESTAMP' DATETIME NOT NULL);");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                String sql = "INSERT INTO visualizations VALUES(?,?,?,?,?);";
                                // Values bind by position, so their order must match the CREATE
                                // columns, and the JSON field SEEN lands in TIMESTAMP. Every value
                                // is passed as a string; the INT and NUMERIC affinities turn
                                // numeric text into numbers.
                                Object[] values = new Object[]{
                                        jsonArray.getJSONObject(i).getString("ID_VIEWER"),
                                        jsonArray.getJSONObject(i).getString("NAME"),
                                        jsonArray.getJSONObject(i).getString("VIEWS"),
                                        jsonArray.getJSONObject(i).getString("DISTANCE"),
                                        jsonArray.getJSONObject(i).getString("SEEN")};
                                Log.i("SQL", sql);
                                db.execSQL(sql, values);
                            }
                            db.setTransactionSuccessful();
                        } finally {
                            // endTransaction commits only when setTransactionSuccessful was
                            // reached, and rolls back otherwise.
                            db.endTransaction();
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressWheel.stopSpinning();
                                progressWheel.setVisibility(View.GONE);
                            }
                        });
                        // The message is sent only after the commit, so the handler's queries see
                        // the new rows; its what value of 0 is never examined.
                        handler.sendEmptyMessage(0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AnalyticsUtils.reportException(context, e);
                }
            }
        });
        // Maximum priority is only a scheduler hint for this worker thread.
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }
}
