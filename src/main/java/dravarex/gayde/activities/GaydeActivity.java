/*
 * Base of every screen: onCreate builds the state each subclass reads before its own
 * setContentView. That state is the preference fields, location updates, two SQLite handles and
 * the drawer with its screen list. The fields mirror the private file "myPrefs": readPreferences
 * fills them and savePreferences writes all of them back, while setLocation writes only the
 * position. readPreferences must come before startGPS, and openDatabase before any message or wipe
 * helper. The chat table keeps a SENT state per message: 0 pending, 1 delivered, 2 failed. Further
 * helpers cover bitmap sampling and saving, push registration, clearing caches and erasing all
 * data.
 */
package dravarex.gayde.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.squareup.picasso.Picasso;

import dravarex.gayde.R;
import dravarex.gayde.utils.AnalyticsUtils;
import dravarex.gayde.utils.MyConstants;
import dravarex.gayde.views.CircularImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Base of every screen. onCreate sets the context, reads the preferences, starts following the
 * phone's position, opens the two databases
 * and shows the base layout (drawer, app bar, content_frame, floating action button), so a
 * subclass can use all of them right after super.onCreate.
 */
public class GaydeActivity extends AppCompatActivity {

    /**
     * One log tag shared by all screens.
     */
    public static final String TAG = MyConstants.GAYDE_TAG;

    /**
     * Screens of the drawer, in the order of setCheckedDrawer's positions, with their titles.
     */
    private static final Class<?>[] DRAWER_SCREENS = {HomescreenActivity.class, NearbyActivity.class,
            InboxActivity.class, FriendsActivity.class, CategoriesActivity.class, FavoritesActivity.class,
            EventsActivity.class, NewsActivity.class, SettingsActivity.class, HelpActivity.class};
    /**
     * Parallel to DRAWER_SCREENS: the list position of a title is the index of its screen, so both
     * arrays must keep the same length and order.
     */
    private static final int[] DRAWER_TITLES = {R.string.title_activity_homescreen, R.string.title_activity_nearby,
            R.string.title_activity_inbox, R.string.title_activity_friends, R.string.title_activity_categories,
            R.string.title_activity_favorites, R.string.title_activity_events, R.string.title_activity_news,
            R.string.title_activity_settings, R.string.title_activity_help};
    /**
     * Languages the app offers in Settings; the device language is the default when it is one of them.
     */
    private static final List<String> LANGUAGES = Arrays.asList("en", "es", "fr", "it", "pt", "ro", "hu");

    /**
     * This activity, set first in onCreate; worker threads and listeners use it to report
     * exceptions.
     */
    protected Activity context;
    /**
     * db holds the cached app data (such as visited_places) and msgDB the chat messages;
     * openDatabase reopens either one if it is missing or closed.
     */
    protected SQLiteDatabase db, msgDB;
    protected Cursor cursor;

    protected Toolbar toolbar;
    protected ImageView toolbarMenu, toolbarBack, toolbarFilter;
    protected FloatingActionButton floatingActionButton;
    protected CoordinatorLayout coordinatorLayout;
    DrawerLayout drawerLayout;
    View drawer;
    ListView drawerList;
    /**
     * -1 means no drawer entry belongs to this screen; setCheckedDrawer sets it and every drawer
     * tap restores it.
     */
    int drawerPosition = -1;

    /**
     * Kept in fields so onDestroy can unregister the same listener that startGPS registered.
     */
    LocationManager locationManager;
    LocationListener locationListener;

    /* Preferences, file "myPrefs", key = field name */
    protected String profileId, profileName, profileEmail, profilePassword, profileGender,
            profileRelationshipStatus, profileOrientation, profileAge, profileDescription,
            profileLanguage, profileFilter, gcmid;
    /**
     * density is the 0 to 5 class from getDensity and width is in pixels; both read 0 until some
     * screen computes them and saves the preferences.
     */
    protected int profileGridSize, density, width;
    protected boolean profileFirstTime, hasProfile, savePassword, metricSystem;
    protected boolean newsVisible, placesVisible, eventsVisible, favoritesVisible, chatVisible;
    protected boolean notificationEvent, notificationFriend, notificationMessage, notificationProfileView;
    protected long newsTimestamp, eventsTimestamp, placesTimestamp, nearbyPeopleTimestamp;
    /**
     * Stored as float in the preferences; 0 until any position is known.
     */
    protected float latitude, longitude;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // Must run before startGPS: startGPS may set the position from a last known fix, and
        // reading the preferences afterwards would bring the older saved position back.
        readPreferences();
        startGPS();
        openDatabase();
        // Chat pictures are written straight into this folder, so it has to exist.
        new File(MyConstants.PATH).mkdirs();

        // A subclass that calls setContentView later replaces this layout, and the drawer views
        // found below are then no longer shown.
        setContentView(R.layout.activity_gayde);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer = findViewById(R.id.drawer);
        drawerList = (ListView) findViewById(R.id.drawer_list);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator_layout);
        floatingActionButton = (FloatingActionButton) findViewById(R.id.floating_action_button);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarMenu = (ImageView) findViewById(R.id.toolbar_menu);
        toolbarBack = (ImageView) findViewById(R.id.toolbar_back);
        toolbarFilter = (ImageView) findViewById(R.id.toolbar_filter);
        toolbarMenu.setOnClickListener(openDrawerListener);

        // Titles are resolved in DRAWER_TITLES order, so tapping position n starts
        // DRAWER_SCREENS[n].
        List<String> titles = new ArrayList<>();
        for (int title : DRAWER_TITLES) {
            titles.add(getResources().getString(title));
        }
        // Single choice lets setItemChecked mark at most one entry at a time.
        drawerList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        drawerList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1, titles));
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list keeps showing the current screen; the picked one is started.
                drawerList.setItemChecked(position, false);
                // With -1 (a screen outside the drawer) the tapped entry just stays unmarked.
                if (drawerPosition >= 0) {
                    drawerList.setItemChecked(drawerPosition, true);
                }
                // Picking the screen already showing only closes the drawer.
                startDrawerScreen(DRAWER_SCREENS[position]);
            }
        });

        // Header: the user's own photo and name, opening the list of who viewed the profile.
        findViewById(R.id.drawer_header).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDrawerScreen(VisualizationsActivity.class);
            }
        });
        ((TextView) findViewById(R.id.drawer_name)).setText(profileName);
        // getDimension returns pixels as a float, truncated here; the same size for both sides
        // gives the square that the circular view crops.
        int photoSize = (int) getResources().getDimension(R.dimen.activity_navdrawer_profile_photo);
        // The user's own photo, asked for by profileId and density class; the person icon shows
        // until it arrives.
        Picasso.with(this)
                .load("http://www.photohost.example/api_v3/photos/photo.php?id=" + profileId + "&category=users&density=" + density)
                .placeholder(R.drawable.ic_person_md)
                .resize(photoSize, photoSize)
                .centerCrop()
                .into((CircularImageView) findViewById(R.id.drawer_photo));
    }

    @Override
    protected void onDestroy() {
        // Stops updates reaching a destroyed screen; each screen registers its own listener in
        // onCreate.
        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
        super.onDestroy();
    }

    /**
     * Shared by the base toolbar and any toolbar set later through initToolbar.
     */
    private final View.OnClickListener openDrawerListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            drawerLayout.openDrawer(drawer);
        }
    };

    /**
     * Closes the drawer and, unless screen is the one showing, starts it without animation once
     * the drawer has slid away.
     */
    void startDrawerScreen(final Class<?> screen) {
        // Always closed, even when the tapped entry is the current screen.
        drawerLayout.closeDrawer(drawer);
        // Compares exact classes, so a subclass of a drawer screen counts as a different screen.
        if (getClass() == screen) {
            return;
        }
        // Waiting lets the drawer finish sliding before the new screen covers it; the Handler
        // binds to the calling thread's looper, here the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(GaydeActivity.this, screen);
                // The flag and overridePendingTransition(0, 0) together suppress the switch
                // animation; this screen is not finished, so it stays on the back stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        }, MyConstants.GAYDE_NAV_DRAWER_DELAY);
    }

    /**
     * Marks the drawer entry of the current screen (0 Home ... 9 Help).
     */
    public void setCheckedDrawer(int position) {
        drawerPosition = position;
        // position indexes DRAWER_SCREENS, from 0 to 9.
        drawerList.setItemChecked(position, true);
    }

    /**
     * Makes the Toolbar inside appBar the action bar and shows title. A null title keeps the
     * activity's own; a view without a toolbar changes nothing.
     */
    public void initToolbar(View appBar, String title) {
        Toolbar found = (Toolbar) appBar.findViewById(R.id.toolbar);
        if (found == null) {
            return;
        }
        toolbar = found;
        // The found toolbar must contain toolbar_menu, or the listener call below throws.
        toolbarMenu = (ImageView) toolbar.findViewById(R.id.toolbar_menu);
        toolbarBack = (ImageView) toolbar.findViewById(R.id.toolbar_back);
        toolbarFilter = (ImageView) toolbar.findViewById(R.id.toolbar_filter);
        toolbarMenu.setOnClickListener(openDrawerListener);
        // AppCompat refuses a toolbar as action bar when the theme already supplies a window
        // action bar.
        setSupportActionBar(toolbar);
        if (title != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    public void readPreferences() {
        // Every key has a default, so a fresh install gives empty profile strings,
        // profileFirstTime true and zero timestamps.
        SharedPreferences settings = getSharedPreferences("myPrefs", MODE_PRIVATE);
        // For a device set to "fr" the default language is "fr"; for "de", not offered, it is
        // "en".
        String deviceLanguage = Locale.getDefault().getLanguage();
        profileId = settings.getString("profileId", "");
        profileName = settings.getString("profileName", "");
        profileEmail = settings.getString("profileEmail", "");
        profilePassword = settings.getString("profilePassword", "");
        profileGender = settings.getString("profileGender", "");
        profileRelationshipStatus = settings.getString("profileRelationshipStatus", "");
        profileOrientation = settings.getString("profileOrientation", "");
        profileAge = settings.getString("profileAge", "");
        profileDescription = settings.getString("profileDescription", "");
        profileLanguage = settings.getString("profileLanguage", LANGUAGES.contains(deviceLanguage) ? deviceLanguage : "en");
        // Five semicolon-separated flags, all true by default.
        profileFilter = settings.getString("profileFilter", "true;true;true;true;true");
        profileGridSize = settings.getInt("profileGridSize", 3);
        profileFirstTime = settings.getBoolean("profileFirstTime", true);
        hasProfile = settings.getBoolean("hasProfile", false);
        savePassword = settings.getBoolean("savePassword", false);
        metricSystem = settings.getBoolean("metricSystem", true);
        newsVisible = settings.getBoolean("newsVisible", true);
        placesVisible = settings.getBoolean("placesVisible", true);
        eventsVisible = settings.getBoolean("eventsVisible", true);
        favoritesVisible = settings.getBoolean("favoritesVisible", true);
        chatVisible = settings.getBoolean("chatVisible", true);
        notificationEvent = settings.getBoolean("notificationEvent", true);
        notificationFriend = settings.getBoolean("notificationFriend", true);
        notificationMessage = settings.getBoolean("notificationMessage", true);
        notificationProfileView = settings.getBoolean("notificationProfileView", true);
        newsTimestamp = settings.getLong("newsTimestamp", 0);
        eventsTimestamp = settings.getLong("eventsTimestamp", 0);
        placesTimestamp = settings.getLong("placesTimestamp", 0);
        nearbyPeopleTimestamp = settings.getLong("nearbyPeopleTimestamp", 0);
        latitude = settings.getFloat("latitude", 0f);
        longitude = settings.getFloat("longitude", 0f);
        density = settings.getInt("density", 0);
        width = settings.getInt("width", 0);
        gcmid = settings.getString("gcmid", "");
    }

    /**
     * Writes every preference field. Also called from worker threads, so it only edits and applies.
     */
    public void savePreferences() {
        // Writes this screen's copy of every field, so any value another screen saved since
        // readPreferences is replaced; apply returns at once and writes in the background.
        SharedPreferences.Editor editor = getSharedPreferences("myPrefs", MODE_PRIVATE).edit();
        editor.putString("profileId", profileId);
        editor.putString("profileName", profileName);
        editor.putString("profileEmail", profileEmail);
        editor.putString("profilePassword", profilePassword);
        editor.putString("profileGender", profileGender);
        editor.putString("profileRelationshipStatus", profileRelationshipStatus);
        editor.putString("profileOrientation", profileOrientation);
        editor.putString("profileAge", profileAge);
        editor.putString("profileDescription", profileDescription);
        editor.putString("profileLanguage", profileLanguage);
        editor.putString("profileFilter", profileFilter);
        editor.putInt("profileGridSize", profileGridSize);
        editor.putBoolean("profileFirstTime", profileFirstTime);
        editor.putBoolean("hasProfile", hasProfile);
        editor.putBoolean("savePassword", savePassword);
        editor.putBoolean("metricSystem", metricSystem);
        editor.putBoolean("newsVisible", newsVisible);
        editor.putBoolean("placesVisible", placesVisible);
        editor.putBoolean("eventsVisible", eventsVisible);
        editor.putBoolean("favoritesVisible", favoritesVisible);
        editor.putBoolean("chatVisible", chatVisible);
        editor.putBoolean("notificationEvent", notificationEvent);
        editor.putBoolean("notificationFriend", notificationFriend);
        editor.putBoolean("notificationMessage", notificationMessage);
        editor.putBoolean("notificationProfileView", notificationProfileView);
        editor.putLong("newsTimestamp", newsTimestamp);
        editor.putLong("eventsTimestamp", eventsTimestamp);
        editor.putLong("placesTimestamp", placesTimestamp);
        editor.putLong("nearbyPeopleTimestamp", nearbyPeopleTimestamp);
        editor.putFloat("latitude", latitude);
        editor.putFloat("longitude", longitude);
        editor.putInt("density", density);
        editor.putInt("width", width);
        editor.putString("gcmid", gcmid);
        editor.apply();
    }

    //open or create the databases
    public void openDatabase() {
        // Missing or closed handles are opened, open ones are kept, so calling this again does no
        // harm.
        if (msgDB == null || !msgDB.isOpen()) {
            // On first use this creates the "messages" file in the app's database folder.
            msgDB = openOrCreateDatabase("messages", MODE_PRIVATE, null);
        }
        if (db == null || !db.isOpen()) {
            db = openOrCreateDatabase("database", MODE_PRIVATE, null);
        }
    }

    /**
     * Makes sure the chat table exists and has the SENT column the chat bubbles read.
     */
    public void checkColumnChat() {
        // Only creates a missing table; an existing table without SENT stays as it is, which the
        // check below handles.
        msgDB.execSQL("CREATE TABLE IF NOT EXISTS messages( " +
                "'ID' TEXT NOT NULL," +
                "'DIRECTION' TEXT NOT NULL," +
                "'MESSAGE' TEXT NOT NULL," +
                "'READ' TEXT," +
                "'DATETIME' DATETIME DEFAULT CURRENT_TIMESTAMP," +
                "'SENT' Integer DEFAULT 0" +
                ");");
        boolean hasSent = false;
        // table_info returns one row per column, with its name in the "name" column.
        Cursor c = msgDB.rawQuery("PRAGMA table_info(messages);", null);
        while (c.moveToNext()) {
            if ("SENT".equals(c.getString(c.getColumnIndex("name")))) {
                hasSent = true;
            }
        }
        c.close();
        if (!hasSent) {
            // Existing rows read the default 0, so they count as pending.
            msgDB.execSQL("ALTER TABLE messages ADD COLUMN SENT Integer DEFAULT 0;");
        }
    }

    /**
     * Follows the position from every location provider the device has, starting from the last
     * known one; each new position is kept in latitude/longitude and saved.
     */
    public void startGPS() {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Made once, so a second startGPS call reuses the listener that onDestroy removes.
        if (locationListener == null) {
            locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    setLocation(location);
                }
            };
        }
        Location last = null;
        // The newest last-known fix wins by getTime: a GPS fix at 100 and a network fix at 200
        // gives the network one.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                // requestLocationUpdates throws IllegalArgumentException for a provider the device
                // lacks, so those are skipped first.
                if (!locationManager.getAllProviders().contains(provider)) {
                    continue;
                }
                Location known = locationManager.getLastKnownLocation(provider);
                if (known != null && (last == null || known.getTime() > last.getTime())) {
                    last = known;
                }
                // The minimum time is in milliseconds and the minimum distance in metres; without
                // a looper argument, updates arrive on the calling thread, here the UI thread.
                locationManager.requestLocationUpdates(provider, MyConstants.REFRESH_TIME_GPS, MyConstants.REFRESH_DISTANCE_GPS, locationListener);
            } catch (SecurityException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        if (last != null) {
            // Gives screens a position at once, before the first update arrives.
            setLocation(last);
        }
    }

    /**
     * Keeps the position and saves only it: screens further back also follow the position and must
     * not write back their older copies of the other preferences.
     */
    void setLocation(Location location) {
        // double to float keeps about seven significant digits, so 40.4167754 becomes about
        // 40.41678.
        latitude = (float) location.getLatitude();
        longitude = (float) location.getLongitude();
        getSharedPreferences("myPrefs", MODE_PRIVATE).edit().putFloat("latitude", latitude).putFloat("longitude", longitude).apply();
    }

    /**
     * Density class sent as the photo size: 0 ldpi, 1 mdpi, 2 hdpi, 3 xhdpi, 4 xxhdpi, 5 xxxhdpi.
     */
    public void getDensity() {
        // For example, 420 dpi is above DENSITY_XHIGH (320) and at most DENSITY_XXHIGH (480), so
        // density becomes 4. Nothing is saved until savePreferences runs.
        int dpi = getResources().getDisplayMetrics().densityDpi;
        if (dpi <= DisplayMetrics.DENSITY_LOW) {
            density = 0;
        } else if (dpi <= DisplayMetrics.DENSITY_MEDIUM) {
            density = 1;
        } else if (dpi <= DisplayMetrics.DENSITY_HIGH) {
            density = 2;
        } else if (dpi <= DisplayMetrics.DENSITY_XHIGH) {
            density = 3;
        } else if (dpi <= DisplayMetrics.DENSITY_XXHIGH) {
            density = 4;
        } else {
            density = 5;
        }
    }

    /**
     * Screen width in pixels.
     */
    public void getScreenSize() {
        // widthPixels follows the current orientation; like density, it is kept only after
        // savePreferences.
        width = getResources().getDisplayMetrics().widthPixels;
    }

    public boolean isNetworkAvailable() {
        return isNetworkAvail(this);
    }

    public static boolean isNetworkAvail(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // null when there is no default network, which counts as offline.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public void hideKeyboard() {
        // With no focused view there is no keyboard window to hide.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Registers with the push service on a thread of its own, keeps the id in gcmid and then
     * messages handler (when given), also when registering failed.
     */
    public void getRegId(final Handler handler) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // register blocks on the network, which is why this runs on its own thread.
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
                    gcmid = gcm.register(MyConstants.PROJECT_NUMBER);
                    // Runs only when registration succeeded; on failure gcmid keeps its old value
                    // and nothing is saved.
                    savePreferences();
                } catch (Exception e) {
                    e.printStackTrace();
                    AnalyticsUtils.reportException(context, e);
                }
                if (handler != null) {
                    // The message carries no result, so the handler must read gcmid to tell
                    // success from failure.
                    handler.sendEmptyMessage(0);
                }
            }
        });
        thread.start();
    }

    /**
     * Stores one sent message as OUTBOUND, read, and pending (SENT 0).
     */
    public void writeMessageSent(String id, String message, String datetime) {
        try {
            msgDB.beginTransaction();
            // Bound arguments store quotes in the text as they are; ID, MESSAGE and this local
            // DATETIME later identify the row in updateMessageSent and updateMessageSentError.
            msgDB.execSQL("INSERT INTO messages (ID,DIRECTION,MESSAGE,READ,DATETIME,SENT) VALUES(?,'OUTBOUND',?,'YES',?,0);",
                    new Object[]{id, message, datetime});
            msgDB.setTransactionSuccessful();
            msgDB.endTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            AnalyticsUtils.reportException(context, e);
        }
    }

    /**
     * Marks the message written at localDatetime as delivered (SENT 1), with the server's time.
     */
    public void updateMessageSent(String id, String message, String serverDatetime, String localDatetime) {
        try {
            msgDB.beginTransaction();
            // Every row with this id, text and local datetime is updated; its DATETIME then
            // becomes the server's, so the local time no longer finds it.
            msgDB.execSQL("UPDATE messages SET DATETIME=?, SENT=1 WHERE ID=? AND MESSAGE=? AND DATETIME=?;",
                    new Object[]{serverDatetime, id, message, localDatetime});
            msgDB.setTransactionSuccessful();
            msgDB.endTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            AnalyticsUtils.reportException(context, e);
        }
    }

    /**
     * Marks the message written at localDatetime as failed (SENT 2).
     */
    public void updateMessageSentError(String id, String message, String localDatetime) {
        try {
            msgDB.beginTransaction();
            // DATETIME is kept, so the same id, text and local time still find this row.
            msgDB.execSQL("UPDATE messages SET SENT=2 WHERE ID=? AND MESSAGE=? AND DATETIME=?;",
                    new Object[]{id, message, localDatetime});
            msgDB.setTransactionSuccessful();
            msgDB.endTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            AnalyticsUtils.reportException(context, e);
        }
    }

    /**
     * Decodes a picture file scaled down to about MyConstants.IMAGES_LIMITSIZE pixels.
     */
    public Bitmap decodeFile(File file) {
        return decodeSampledBitmapFromFile(file.getAbsolutePath());
    }

    /**
     * JPEG of the bitmap as Base64 text.
     */
    public String encodeTobase64(Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // JPEG_QUALITY is on the 0 to 100 scale; NO_WRAP gives a single line without newlines.
        image.compress(Bitmap.CompressFormat.JPEG, MyConstants.JPEG_QUALITY, baos);
        return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
    }

    public static Bitmap decodeSampledBitmapFromFile(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only reads outWidth and outHeight without allocating pixels; the second
        // decodes at the chosen sample size.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // Both sides use the same limit.
        options.inSampleSize = calculateInSampleSize(options, MyConstants.IMAGES_LIMITSIZE, MyConstants.IMAGES_LIMITSIZE);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    public Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * Largest power of two that keeps both sides at least as large as requested.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Example: 4000x3000 with 1000 requested gives halves 2000 and 1500; at 1 both are at
        // least 1000, so 2; then 1500/2 = 750 is below 1000, so 2 is kept and the result is
        // 2000x1500.
        int inSampleSize = 1;
        int halfHeight = options.outHeight / 2;
        int halfWidth = options.outWidth / 2;
        while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /**
     * Writes the bitmap as JPEG to path, creating its folder when missing.
     */
    public static void saveBitmap(Bitmap bitmap, String path) {
        File file = new File(path);
        // getParentFile returns null for a path with no folder part, so path must name a folder.
        file.getParentFile().mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, MyConstants.JPEG_QUALITY, out);
            out.flush();
            out.close();
        } catch (IOException e) {
            // Only logged; the caller is not told that saving failed.
            e.printStackTrace();
        }
    }

    /**
     * Deletes everything inside the folder at path; the folder itself stays.
     */
    public void deleteFiles(String path) {
        File dir = new File(path);
        // listFiles returns null when path is not a readable folder; nothing is deleted and mkdirs
        // below creates the folder.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    // Subfolders are emptied first because File.delete does not remove a non-empty
                    // folder.
                    deleteFiles(file.getPath());
                }
                file.delete();
            }
        }
        dir.mkdirs();
    }

    /**
     * Empties the local caches (pictures, every table of both databases, fetch times); the account
     * and the settings stay.
     */
    public void wipeData() {
        // db and msgDB must be open here.
        deleteFiles(MyConstants.PATH);
        emptyTables(db);
        emptyTables(msgDB);
        newsTimestamp = 0;
        eventsTimestamp = 0;
        placesTimestamp = 0;
        nearbyPeopleTimestamp = 0;
        // Writes every preference field, not only the four reset timestamps.
        savePreferences();
    }

    private void emptyTables(SQLiteDatabase database) {
        List<String> tables = new ArrayList<>();
        // Skips SQLite's own tables and Android's android_metadata; names are double-quoted below
        // so unusual table names still work.
        Cursor c = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite_%' AND name <> 'android_metadata';", null);
        while (c.moveToNext()) {
            tables.add(c.getString(0));
        }
        c.close();
        // All deletes of one database share one transaction.
        database.beginTransaction();
        for (String table : tables) {
            database.execSQL("DELETE FROM \"" + table + "\";");
        }
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Erases everything the app keeps on the device (preferences, both databases, cached files)
     * and starts the app again from its first screen.
     */
    public void clearAppData() {
        // commit writes synchronously, so the file is already empty when the new task starts;
        // apply would write later.
        getSharedPreferences("myPrefs", MODE_PRIVATE).edit().clear().commit();
        // Closed before deleteDatabase removes the files; db and msgDB stay closed afterwards.
        db.close();
        msgDB.close();
        deleteDatabase("database");
        deleteDatabase("messages");
        deleteFiles(MyConstants.PATH);
        deleteFiles(getCacheDir().getPath());
        Intent intent = new Intent(getApplicationContext(), SplashScreenActivity.class);
        // CLEAR_TASK with NEW_TASK finishes every activity of the task and makes the splash screen
        // its new root.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
