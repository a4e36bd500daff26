/*
 * Holds app-wide constants in one place: a storage path built when the class loads, image sizes
 * and quality, notification kinds, server request tags, time spans in milliseconds, analytics
 * strings and URL prefixes for detail intents. All members are public static final and are read
 * directly, as both fragments do with GAYDE_THREAD_PRIORITY.
 */
package dravarex.gayde.utils;

import android.os.Environment;

public class MyConstants {

    /* CONSTANTS RELATED TO ANDROID APPLICATION */

    public static final String PATH         = Environment.getExternalStorageDirectory().getPath() + "/Gayde/";
    public static final String SITE         = "www.cityguide.example";
    public static final String G3502        = "F57488A43BBD33092CB68AD6D2E8ACA6";

    /**
     * A JPEG quality on the 0 to 100 scale that Bitmap.compress takes.
     */
    public static final int JPEG_QUALITY    = 85;
    /**
     * IMAGES_LIMITSIZE and IMAGES_EVENTS_LIMIT share the value 1000 but are separate constants, so
     * either can change alone.
     */
    public static final int IMAGES_LIMITSIZE = 1000;
    public static final int IMAGES_EVENTS_LIMIT = 1000;
    public static final int GAYDE_NAV_DRAWER_DELAY = 350;

    /* DPI SIZES */

    public static final int SIZE_DPI_THUMBNAIL = 100;
    /**
     * Each size is a multiple of 150: MDPI 150 is 1x, HDPI 300 is 2x, XHDPI 600 is 4x, XXHDPI 900
     * is 6x and XXXHDPI 1200 is 8x, with the thumbnail size of 100 below them all.
     */
    public static final int SIZE_DPI_MDPI = 150;
    public static final int SIZE_DPI_HDPI = 300;
    public static final int SIZE_DPI_XHDPI = 600;
    public static final int SIZE_DPI_XXHDPI = 900;
    public static final int SIZE_DPI_XXXHDPI = 1200;

    /* CONSTANTS RELATED TO TEST DEVICES */

    public static final String NEXUS5_AD    = "5E46CE985BDE4AB499358E407FAD1808";
    public static final String MOTOG_AD     = "CDDFDECA5FA4B9DA7FD475AFA3F7BF58";

    /* CONSTANTS RELATED TO GOOGLE SERVICES - ANALYTICS - PUSH NOTIFICATION */

    public static final String PROJECT_NUMBER = "YOUR_PROJECT_NUMBER";

    /* CONSTANTS RELATED TO INFO NEEDED BY THINGS AROUND THE APPLICATION */

    public static final int GAYDE_NOTIFICATION_MESSAGE = 0;
    /**
     * Notification kinds are numbered 0 to 3 with no value repeated, so each kind has its own
     * number.
     */
    public static final int GAYDE_NOTIFICATION_INVITATION = 1;
    public static final int GAYDE_NOTIFICATION_FRIEND = 2;
    public static final int GAYDE_NOTIFICATION_PROFILE_VIEW = 3;
    /**
     * Passed to Thread.setPriority: the highest priority Java allows.
     */
    public static final int GAYDE_THREAD_PRIORITY = Thread.MAX_PRIORITY;
    /**
     * Equals 2 * SECOND on the millisecond scale of the time constants below.
     */
    public static final int SPLASHSCREEN_TIMEOUT = 2000;

    /* CONSTANTS RELATED TO GAYDE API */

    public static final String GAYDE_FIRST_TIME = "gayde_set_messages";
    public static final String GAYDE_GET_USER = "gayde_set_messages";
    public static final String GAYDE_GCM = "gayde_set_messages";
    public static final String GAYDE_EVENTS = "gayde_set_messages";
    public static final String GAYDE_NEARBY = "gayde_set_messages";
    public static final String GAYDE_RECOVER_ACCOUNT = "gayde_set_messages";
    public static final String GAYDE_RECOVER_PASSWORD = "gayde_set_messages";
    public static final String GAYDE_GPS = "gayde_set_messages";
    public static final String GAYDE_TAG = "GAYDE";
    public static final String GAYDE_USERS_SET = "gayde_set_messages";
    public static final String GAYDE_USERS_UPDATE = "gayde_set_messages";
    public static final String GAYDE_FRIENDSHIP_SET = "gayde_set_messages";
    public static final String GAYDE_FRIENDSHIP_REMOVE = "gayde_set_messages";
    public static final String GAYDE_FRIEND_REQUEST = "gayde_set_messages";
    public static final String GAYDE_GET_MESSAGE = "gayde_set_messages";
    public static final String GAYDE_WRITE_MESSAGE = "gayde_set_messages";
    public static final String GAYDE_REVIEW_SET = "gayde_set_messages";
    public static final String GAYDE_REVIEW_RETRIEVE = "gayde_set_messages";
    public static final String GAYDE_INSERT_EVENT = "gayde_set_messages";
    public static final String GAYDE_INSERT_INVITATION = "gayde_set_messages";
    public static final String GAYDE_REGID = "gayde_set_messages";
    public static final String GAYDE_GET_NEWS = "gayde_set_messages";
    public static final String GAYDE_ADD_FRIEND = "gayde_set_messages";
    public static final String GAYDE_UPDATE_IDS_NEARBY = "gayde_set_messages";
    public static final String GAYDE_UPDATE_TIMESTAMP_DATA_NEARBY = "gayde_set_messages";
    public static final String PHP_API_SSL  = "https://www.cityguide.example/api_v3/index_2.php";
    public static final String PHP_API      = "http://www.cityguide.example/api_v3/";

    /* CONSTANTS RELATED TO PORTIONS OF TIME */

    public static final long STOPPED_TYPING = 700;
    /**
     * Times are in milliseconds: MINUTE is 60 * 1000 = 60000, that is 60 SECONDs.
     */
    public static final long MINUTE = 60 * 1000;
    public static final long SECOND = 1000;

    /* CONSTANTS RELATED TO GPS */
    public static final long REFRESH_TIME_GPS = MINUTE * 5; //300 seconds -> 5 minutes
    public static final long REFRESH_DISTANCE_GPS = 300;
    public static final int REFRESH_TIME_ALIVE = 3600000; //1 hour

    /* CONSTANTS RELATED TO TIMESTAMPS */
    public static final long DELTA_NEWS = MINUTE * 10;
    /**
     * Derived from MINUTE: DELTA_NEWS is 600000 ms, DELTA_PLACES and DELTA_EVENTS are 300000 ms
     * each, and DELTA_PEOPLE_NEARBY is 60000 ms.
     */
    public static final long DELTA_PLACES = MINUTE * 5;
    public static final long DELTA_EVENTS = MINUTE * 5;
    public static final long DELTA_PEOPLE_NEARBY = MINUTE;

    /* CONSTANTS RELATED TO GOOGLE ANALYTICS */
    public static final String GAYDE_ANALYTICS_CAT_PERFORMANCE = "PERFORMANCE";
    /**
     * These are the category, action and label values named in the parameter docs of
     * AnalyticsUtils.sendEvent.
     */
    public static final String GAYDE_ANALYTICS_CAT_MESSAGES = "MESSAGES";
    public static final String GAYDE_ANALYTICS_CAT_PLACES = "PLACES";
    public static final String GAYDE_ANALYTICS_CAT_CHANNELS = "CHANNELS";
    public static final String GAYDE_ANALYTICS_ACT_MSGSEND = "SEND";
    public static final String GAYDE_ANALYTICS_LBL_MSGTEXT = "TEXT";
    public static final String GAYDE_ANALYTICS_LBL_MSGIMAGE = "IMAGE";
    public static final String GAYDE_ANALYTICS_LBL_MSGMAP = "MAP";

    /* CONSTANTS RELATED TO ANDROID INTENTS */
    public static final String GAYDE_INTENT_DETAIL_PROFILE = "http://www.cityguide.example/user/";
    public static final String GAYDE_INTENT_DETAIL_PLACES = "http://www.cityguide.example/places/";
    public static final String GAYDE_INTENT_DETAIL_EVENTS = "http://www.cityguide.example/events/";
}
