package dravarex.gayde.utils;

import android.app.Activity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import dravarex.gayde.App;

/**
 * Helpers that send crash and event hits to Google Analytics through the App tracker.
 */
public class AnalyticsUtils {
    /**
     * Report activity exception to GA
     *
     * @param activity Activity of which the tracker will be obtained from
     * @param e        The exception to be reported
     */
    public static void reportException(Activity activity, Exception e) {
        // Anything thrown here, including a stack trace shorter than four frames, is caught and
        // only printed.
        try {
            Tracker t = ((App) activity.getApplication())
                    .getTracker(App.TrackerName.APP_TRACKER);
            // The description joins the top frame, the message and the next three frames with "/",
            // and every report is marked fatal.
            t.send(new HitBuilders.ExceptionBuilder()
                    .setDescription(
                            e.getStackTrace()[0].toString() + "/"
                                    + e.getMessage() + "/"
                                    + e.getStackTrace()[1].toString() + "/"
                                    + e.getStackTrace()[2].toString() + "/"
                                    + e.getStackTrace()[3].toString())
                    .setFatal(true).build());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends an event to GA
     *
     * @param activity Activity of which the tracker will be obtained from
     * @param category category - Type of strings: MESSAGES, PLACES, CHANNELS...
     * @param action   action - Events: SEND...
     * @param label    label - More details in some cases: IMAGE, MAP, TEXT...
     * @param value    value of the event (currently not sent)
     */
    public static void sendEvent(Activity activity, String category, String action, String label, long value) {
        // The value argument is never added to the hit, so only category, action and label are
        // sent.
        Tracker t = ((App) activity.getApplication())
                .getTracker(App.TrackerName.APP_TRACKER);
        t.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
    }
}
