package dravarex.gayde;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start (README: mvn -B test -Dtest=Start), not a test: Robolectric is the phone. It launches the
 * manifest's MAIN/LAUNCHER activity, lets the app follow its own flow and writes a PNG of each screen it shows
 * to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A phone keeps the automatic date and time on.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        // Screens are written under the working directory, so running from the project root puts
        // them in target/screens.
        File dir = new File("target/screens");
        dir.mkdirs();
        // Old pictures are deleted so the folder holds only this run's screens.
        for (File old : dir.listFiles()) old.delete();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // At most 5 screens. The run stops early when a screen starts no further activity in time.
        for (int n = 1; intent != null && n <= 5; n++) {
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            shot(activity, new File(dir, n + "-" + screen.getSimpleName() + ".png"));
            // Waits up to 30 rounds of 100 ms (about 3 s) for the next started activity, which
            // becomes the next screen's intent.
            for (int i = 0; i < 30 && (intent = shadowOf(app).getNextStartedActivity()) == null; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            System.out.println("Screen " + n + ": " + screen.getSimpleName());
        }
    }

    private static void shot(Activity activity, File file) throws Exception {
        for (int i = 0; i < 10; i++) { // pictures arrive from Picasso's threads
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        View v = activity.getWindow().getDecorView();
        // createBitmap throws on a zero size, which a view that has not been laid out has.
        Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
