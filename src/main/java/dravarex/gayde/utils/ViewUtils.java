package dravarex.gayde.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import dravarex.gayde.R;
import dravarex.gayde.views.HeightAnimation;

/**
 * Animations of the sliding panels and list rows, and the no-connection dialog.
 */
public class ViewUtils {

    /**
     * Animation length for a change of pixels: one density-independent pixel per millisecond.
     */
    private static long duration(View view, int pixels) {
        // Pixels divided by density are dp, and one dp is one millisecond. With density 2, 300 px
        // takes 150 ms; no change takes 0 ms.
        return (long) (Math.abs(pixels) / view.getResources().getDisplayMetrics().density);
    }

    /**
     * Animates the panel's height from now to toHeight and turns the arrow to rotation; returns
     * the animation's length.
     */
    private static long animateHeight(LinearLayout layout, int fromHeight, int toHeight, ImageView arrow, float rotation, boolean material) {
        // Made visible first so that a GONE panel can be seen growing.
        layout.setVisibility(View.VISIBLE);
        HeightAnimation animation = new HeightAnimation(layout, fromHeight, toHeight);
        // Based on the distance, so a short move is quick and a long one slow.
        long duration = duration(layout, toHeight - fromHeight);
        animation.setDuration(duration);
        if (material) {
            animation.setInterpolator(new FastOutSlowInInterpolator());
        }
        layout.startAnimation(animation);
        if (arrow != null) {
            // Same duration, so the arrow finishes turning when the panel does.
            arrow.animate().rotation(rotation).setDuration(duration);
        }
        return duration;
    }

    /**
     * Opens the panel to height pixels and turns the indicator over; handler gets a message when
     * the panel is open.
     */
    public static void expand(LinearLayout layout, ImageView indicator, int height, Handler handler) {
        // Starts from the current height, so an open interrupted midway goes on from where it is.
        long duration = animateHeight(layout, layout.getHeight(), height, indicator, 180f, false);
        if (handler != null) {
            // Timed by the duration rather than tied to the animation's end, so it is only as
            // exact as that timing.
            handler.sendEmptyMessageDelayed(0, duration);
        }
    }

    /**
     * Closes the panel and turns the indicator back; handler gets a message when it is closed.
     */
    public static void collapse(LinearLayout layout, ImageView indicator, Handler handler) {
        long duration = animateHeight(layout, layout.getHeight(), 0, indicator, 0f, false);
        if (handler != null) {
            handler.sendEmptyMessageDelayed(0, duration);
        }
    }

    /**
     * Opens a closed section to height pixels, turning its arrow up.
     */
    public static void expandMaterial(LinearLayout layout, int height, ImageView arrow) {
        // Always starts from 0, so the section is taken to be fully closed.
        animateHeight(layout, 0, height, arrow, 180f, true);
    }

    /**
     * Closes an open section of height pixels, turning its arrow down.
     */
    public static void collapseMaterial(LinearLayout layout, int height, ImageView arrow) {
        // Always starts from height, so the section is taken to be fully open.
        animateHeight(layout, height, 0, arrow, 0f, true);
    }

    /**
     * Grows the welcome login panel from the button's height to its open height.
     */
    public static void expandMaterialWelcome(LinearLayout layout, int expandHeight, int buttonHeight) {
        animateHeight(layout, buttonHeight, expandHeight, null, 0f, true);
    }

    /**
     * Shrinks the welcome login panel back to the button's height.
     */
    public static void collapseMaterialWelcome(LinearLayout layout, int expandHeight, int buttonHeight) {
        animateHeight(layout, expandHeight, buttonHeight, null, 0f, true);
    }

    /**
     * Slides the view out to the right while it fades.
     */
    public static void slideToRight(View view) {
        // The view keeps its place in the layout, only moved and invisible, until someone removes
        // it.
        view.animate().translationX(view.getWidth()).alpha(0f).setDuration(duration(view, view.getWidth()));
    }

    /**
     * Tells that there is no connection; "try again" restarts the screen, cancel leaves it.
     */
    public static void showNoConnectionDialog(final Activity activity) {
        // Not cancelable, so back cannot close it without a choice.
        new AlertDialog.Builder(activity)
                .setMessage(R.string.error_connection)
                .setCancelable(false)
                .setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Rebuilds the activity, which runs its loading again.
                        activity.recreate();
                    }
                })
                .setNegativeButton(R.string.companies_button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                })
                .show();
    }
}
