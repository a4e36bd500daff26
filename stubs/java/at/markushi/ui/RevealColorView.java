// Stand-in for at.markushi.ui.RevealColorView (library markushi android-ui), written for this app.
// reveal() grows a circle of the new colour from (x, y) over the view; hide() shrinks the shown colour back
// into (x, y), uncovering the given colour. Circular animations need Android 5.0 and a view on screen;
// otherwise the change is immediate.
package at.markushi.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.widget.FrameLayout;

/**
 * Before Android 5.0, or while the view is off screen, the colour changes at once and the listener
 * is never called. The library instead animates a scaled circle on older versions as well.
 */
public class RevealColorView extends FrameLayout {

    private final View circle;

    public RevealColorView(Context context) {
        this(context, null);
    }

    public RevealColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        circle = new View(context);
        circle.setVisibility(INVISIBLE);
        addView(circle, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void reveal(int x, int y, int color, int startRadius, long duration, Animator.AnimatorListener listener) {
        if (circle.getVisibility() == VISIBLE && circle.getBackground() instanceof ColorDrawable) {
            setBackgroundColor(((ColorDrawable) circle.getBackground()).getColor());
        }
        circle.setBackgroundColor(color);
        circle.setVisibility(VISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && isAttachedToWindow()) {
            Animator animator = ViewAnimationUtils.createCircularReveal(circle, x, y, startRadius, farthestCorner(x, y));
            animator.setDuration(duration);
            if (listener != null) {
                animator.addListener(listener);
            }
            animator.start();
        }
    }

    public void hide(int x, int y, int color, int endRadius, long duration, final Animator.AnimatorListener listener) {
        setBackgroundColor(color);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && isAttachedToWindow() && circle.getVisibility() == VISIBLE) {
            Animator animator = ViewAnimationUtils.createCircularReveal(circle, x, y, farthestCorner(x, y), endRadius);
            animator.setDuration(duration);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    circle.setVisibility(INVISIBLE);
                }
            });
            if (listener != null) {
                animator.addListener(listener);
            }
            animator.start();
        } else {
            circle.setVisibility(INVISIBLE);
        }
    }

    private float farthestCorner(int x, int y) {
        float dx = Math.max(x, getWidth() - x);
        float dy = Math.max(y, getHeight() - y);
        return (float) Math.hypot(dx, dy);
    }
}
