package dravarex.gayde;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * The application: hands out the Google Analytics trackers, one per TrackerName, made on first use.
 */
public class App extends Application {

    /**
     * Analytics property of the app. Its real ID is not part of the sources, so this is a
     * placeholder, and the trackers run in dry run: hits are built but not sent.
     */
    private static final String PROPERTY_ID = "UA-00000000-1";

    public enum TrackerName {
        APP_TRACKER
    }

    /**
     * Written only inside the synchronized getTracker.
     */
    HashMap<TrackerName, Tracker> mTrackers = new HashMap<>();

    /**
     * Synchronized so two threads asking at once cannot both create a tracker for the same name.
     * Each tracker is made once and then reused.
     */
    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            analytics.setDryRun(true);
            Tracker tracker = analytics.newTracker(PROPERTY_ID);
            mTrackers.put(trackerId, tracker);
        }
        return mTrackers.get(trackerId);
    }
}
