package dravarex.gayde.hardware;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import dravarex.gayde.utils.AnalyticsUtils;
import dravarex.gayde.utils.MyConstants;

/**
 * Measures how fast the device is and reports it to Google Analytics.
 */
public class Performance {

    /**
     * Square roots summed by the speed test.
     */
    private static final int BENCHMARK_LOOPS = 200000;

    /**
     * Times a short arithmetic loop and returns the loops done per millisecond; the index, the
     * number of cores and the memory class are sent as a PERFORMANCE event of the device model.
     * Runs on any thread and never throws; 0 when the measure failed.
     */
    public static int getPerformanceIndex(Activity activity) {
        int index = 0;
        try {
            long start = System.nanoTime();
            double sum = 0;
            for (int i = 1; i <= BENCHMARK_LOOPS; i++) {
                sum += Math.sqrt(i);
            }
            // Nanoseconds to microseconds, at least 1 so the division below cannot be by zero.
            long micros = Math.max(1, (System.nanoTime() - start) / 1000);
            // Loops per millisecond: 200000 loops in 50000 µs give 4000. The product is computed
            // in long.
            index = (int) (BENCHMARK_LOOPS * 1000L / micros);

            int cores = Runtime.getRuntime().availableProcessors();
            int memoryClass = ((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
            String label = "index:" + index + ";cores:" + cores + ";memory:" + memoryClass;
            // The sum is logged so the loop's result is used.
            Log.i("PERFORMANCE", Build.MODEL + "/" + label + "/" + sum);
            AnalyticsUtils.sendEvent(activity, MyConstants.GAYDE_ANALYTICS_CAT_PERFORMANCE, Build.MODEL, label, index);
        } catch (Exception e) {
            // A failure after the timing, for example in the report, still returns the measured
            // index; 0 only when the timing itself failed.
            e.printStackTrace();
        }
        return index;
    }
}
