package dravarex.gayde.utils;

import android.content.Context;
import android.location.Location;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import dravarex.gayde.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Text helpers: dates in the "yyyy-MM-dd HH:mm:ss" form the server and the databases use (UTC),
 * short texts, distances and the chat's emoticons.
 */
public class TextUtils {

    /**
     * Month and minute are both two-digit fields here; MM is month, mm is minute.
     */
    private static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Emoticon codes of the chat and their pictures.
     */
    private static final Map<String, Integer> EMOTICONS = new LinkedHashMap<>();

    static {
        // LinkedHashMap keeps this order, which is the order the codes are tried at each position.
        // Codes are case-sensitive: ":P" is not ":p".
        EMOTICONS.put("0:)", R.drawable.emoticon_angel);
        EMOTICONS.put(":@", R.drawable.emoticon_angry);
        EMOTICONS.put(";)", R.drawable.emoticon_blink);
        EMOTICONS.put(";D", R.drawable.emoticon_blink_happier);
        EMOTICONS.put("</3", R.drawable.emoticon_broken_heart);
        EMOTICONS.put("^^", R.drawable.emoticon_cima);
        EMOTICONS.put("Oo", R.drawable.emoticon_confused);
        EMOTICONS.put("/:/", R.drawable.emoticon_confused2);
        EMOTICONS.put(":'(", R.drawable.emoticon_cry);
        EMOTICONS.put("TT", R.drawable.emoticon_cry_river);
        EMOTICONS.put(">:)", R.drawable.emoticon_evil);
        EMOTICONS.put("/:)", R.drawable.emoticon_haha);
        EMOTICONS.put(":D", R.drawable.emoticon_happier);
        EMOTICONS.put(":)", R.drawable.emoticon_happy);
        EMOTICONS.put("<3", R.drawable.emoticon_heart);
        EMOTICONS.put("*-*", R.drawable.emoticon_hypnotised);
        EMOTICONS.put("3)", R.drawable.emoticon_inlove);
        EMOTICONS.put(":*", R.drawable.emoticon_kiss);
        EMOTICONS.put("><", R.drawable.emoticon_maior_menor);
        EMOTICONS.put("8)", R.drawable.emoticon_nerd);
        EMOTICONS.put(":|", R.drawable.emoticon_nothing);
        EMOTICONS.put("--'", R.drawable.emoticon_ops);
        EMOTICONS.put(":(", R.drawable.emoticon_sad);
        EMOTICONS.put(":/", R.drawable.emoticon_sadder);
        EMOTICONS.put(":$", R.drawable.emoticon_shame);
        EMOTICONS.put(":#", R.drawable.emoticon_sick);
        EMOTICONS.put("z_z", R.drawable.emoticon_sleepy);
        EMOTICONS.put(":x", R.drawable.emoticon_speechless);
        EMOTICONS.put(":O", R.drawable.emoticon_surprised);
        EMOTICONS.put(":p", R.drawable.emoticon_tongue);
    }

    private static SimpleDateFormat utcFormat() {
        // Locale.US keeps ASCII digits on any device. A new instance on each call, since
        // SimpleDateFormat is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat(DATETIME_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * Now, as stored in the DATETIME columns and sent as TIMESTAMP: "yyyy-MM-dd HH:mm:ss" in UTC,
     * since every reader parses these values as UTC.
     */
    public static String getDateTime() {
        return utcFormat().format(new Date());
    }

    /**
     * Now in UTC, "yyyy-MM-dd HH:mm:ss".
     */
    public static String GetUTCdatetimeAsString() {
        // Gives the same string as getDateTime(): a Date is an instant, and the calendar's zone
        // does not change it.
        return utcFormat().format(Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTime());
    }

    /**
     * Now, as the instant to compare with dates parsed as UTC.
     */
    public static Date GetUTCdatetimeAsDate() {
        // Equal to new Date(); the zone affects only fields read from the calendar.
        return Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTime();
    }

    /**
     * Milliseconds from older to newer, both "yyyy-MM-dd HH:mm:ss" in UTC. A date that cannot be
     * read counts as infinitely far apart.
     */
    public static long diffTwoDates(String older, String newer) {
        SimpleDateFormat format = utcFormat();
        try {
            // Negative when older is the later date. Example: 10:00:00 and 10:01:30 on the same
            // day give 90000.
            return format.parse(newer).getTime() - format.parse(older).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            return Long.MAX_VALUE;
        }
    }

    /**
     * text cut to max characters, with "..." when something was cut.
     */
    public static String ellipsis(String text, int max) {
        if (text.length() <= max) {
            return text;
        }
        // The result can be max + 3 characters long: "abcdef" with max 3 gives "abc...".
        return text.substring(0, max) + "...";
    }

    /**
     * Distance in kilometres between two positions.
     */
    public static float calculateDistance(float latitude1, float longitude1, float latitude2, float longitude2) {
        float[] results = new float[1];
        // results[0] is in metres, measured on the WGS84 ellipsoid.
        Location.distanceBetween(latitude1, longitude1, latitude2, longitude2, results);
        // Example: 1500 m gives 1.5.
        return results[0] / 1000f;
    }

    /**
     * Label of an event date ("yyyy-M-d H:mm:ss", local time, zero padding optional): the weekday
     * and hour within the coming week, else day/month and hour. Unreadable dates are shown as
     * they are.
     */
    public static String dateMaterialDesignForFutureDate(Context context, String dateStr) {
        Date date;
        try {
            // Parsed in the device's time zone, unlike the UTC helpers above.
            date = new SimpleDateFormat("yyyy-M-d H:mm:ss", Locale.US).parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
            return dateStr;
        }
        Calendar event = Calendar.getInstance();
        event.setTime(date);
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        Calendar nextWeek = (Calendar) today.clone();
        // The window runs from today's midnight up to, but not including, midnight seven days
        // later. Earlier today still counts.
        nextWeek.add(Calendar.DAY_OF_MONTH, 7);

        // Hour not padded, minutes padded: 9:05.
        String hour = event.get(Calendar.HOUR_OF_DAY) + ":" + String.format(Locale.US, "%02d", event.get(Calendar.MINUTE));
        if (!event.before(today) && event.before(nextWeek)) {
            return dayOfWeek(context, event.get(Calendar.DAY_OF_WEEK)) + "," + hour;
        }
        // Calendar months start at 0, hence the +1; neither part is zero-padded.
        return event.get(Calendar.DAY_OF_MONTH) + "/" + (event.get(Calendar.MONTH) + 1) + "," + hour;
    }

    private static String dayOfWeek(Context context, int day) {
        switch (day) {
            case Calendar.MONDAY:
                return context.getResources().getString(R.string.time_monday);
            case Calendar.TUESDAY:
                return context.getResources().getString(R.string.time_tuesday);
            case Calendar.WEDNESDAY:
                return context.getResources().getString(R.string.time_wednesday);
            case Calendar.THURSDAY:
                return context.getResources().getString(R.string.time_thursday);
            case Calendar.FRIDAY:
                return context.getResources().getString(R.string.time_friday);
            case Calendar.SATURDAY:
                return context.getResources().getString(R.string.time_saturday);
            // Catches SUNDAY and any other value.
            default:
                return context.getResources().getString(R.string.time_sunday);
        }
    }

    /**
     * The text with each emoticon code shown as its picture; the characters stay, so copying the
     * text still gives the codes.
     */
    public static Spannable getSmiledText(Context context, String text) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        for (int i = 0; i < builder.length(); i++) {
            for (Map.Entry<String, Integer> emoticon : EMOTICONS.entrySet()) {
                int length = emoticon.getKey().length();
                // The scan runs left to right and the first matching code wins at each position.
                if (i + length <= builder.length() && builder.subSequence(i, i + length).toString().equals(emoticon.getKey())) {
                    builder.setSpan(new ImageSpan(context, emoticon.getValue()), i, i + length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // Skips the matched characters, together with the loop's i++, so ">:)" becomes
                    // one picture and not ">" plus ":)".
                    i += length - 1;
                    break;
                }
            }
        }
        return builder;
    }
}
