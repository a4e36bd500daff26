package dravarex.gayde.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Touch listener that lets the user swipe a view sideways to dismiss it. The view follows the
 * finger and fades; released past half its width, or flung, it slides out, its height shrinks,
 * the callbacks' onDismiss runs and the view is restored. Otherwise it slides back. Taps still
 * reach the touched view's click listener.
 */
public class SwipeDismissTouchListener implements View.OnTouchListener {

    public interface DismissCallbacks {
        /**
         * Whether the view may be dismissed now.
         */
        boolean canDismiss(Object token);

        /**
         * Called once the view has been swiped away.
         */
        void onDismiss(View view, Object token);
    }

    private final int slop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private final long animationTime;

    private final View view;
    private final Object token;
    private final DismissCallbacks callbacks;

    private float downX, downY;
    private boolean swiping;
    private int swipingSlop;
    private VelocityTracker velocityTracker;

    /**
     * @param view      the view that moves and is dismissed (may hold the touched view)
     * @param token     handed back to the callbacks
     * @param callbacks asked before and told after a dismiss
     */
    public SwipeDismissTouchListener(View view, Object token, DismissCallbacks callbacks) {
        ViewConfiguration configuration = ViewConfiguration.get(view.getContext());
        slop = configuration.getScaledTouchSlop();
        // A fling needs 16 times the system minimum: for a minimum of 50 px/s, that is 800 px/s.
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 16;
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        animationTime = view.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        this.view = view;
        this.token = token;
        this.callbacks = callbacks;
    }

    @Override
    public boolean onTouch(View touched, MotionEvent event) {
        // At least 1, so an unmeasured view does not divide by zero in the alpha below.
        int viewWidth = Math.max(view.getWidth(), 1);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates, because the view moves under the finger and coordinates
                // relative to it would shift.
                downX = event.getRawX();
                downY = event.getRawY();
                if (callbacks.canDismiss(token)) {
                    // Only when a dismiss is allowed; a null tracker makes the later events of
                    // this gesture be ignored.
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(event);
                }
                // Not consumed, so a tap still clicks.
                return false;

            case MotionEvent.ACTION_MOVE:
                if (velocityTracker == null) {
                    break;
                }
                velocityTracker.addMovement(event);
                float moveX = event.getRawX() - downX;
                float moveY = event.getRawY() - downY;
                // A swipe starts once the horizontal move passes the slop and the vertical move
                // stays under half of it.
                if (!swiping && Math.abs(moveX) > slop && Math.abs(moveY) < Math.abs(moveX) / 2) {
                    swiping = true;
                    // Subtracted below so the view starts moving from 0 rather than jumping by the
                    // slop.
                    swipingSlop = moveX > 0 ? slop : -slop;
                    // Keeps the parent, for example a scrolling list, from taking over the
                    // gesture.
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                    // The touched view gets a cancel, so the swipe does not end as a click.
                    MotionEvent cancelEvent = MotionEvent.obtain(event);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    touched.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }
                if (swiping) {
                    view.setTranslationX(moveX - swipingSlop);
                    // Fully opaque at rest and transparent at half the width: width 400 moved by
                    // 100 gives 0.5.
                    view.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(moveX) / viewWidth)));
                    return true;
                }
                break;

            case MotionEvent.ACTION_UP:
                if (velocityTracker == null) {
                    break;
                }
                float deltaX = event.getRawX() - downX;
                velocityTracker.addMovement(event);
                velocityTracker.computeCurrentVelocity(1000);
                float velocityX = velocityTracker.getXVelocity();
                float absVelocityX = Math.abs(velocityX);
                float absVelocityY = Math.abs(velocityTracker.getYVelocity());
                boolean dismiss = false;
                boolean dismissRight = false;
                // Past half the width, the release alone decides, whatever the speed.
                if (swiping && Math.abs(deltaX) > viewWidth / 2) {
                    dismiss = true;
                    dismissRight = deltaX > 0;
                } else if (swiping && minFlingVelocity <= absVelocityX && absVelocityX <= maxFlingVelocity
                        && absVelocityY < absVelocityX) {
                    // A fling counts only in the direction of the drag.
                    dismiss = (velocityX < 0) == (deltaX < 0);
                    dismissRight = velocityX > 0;
                }
                // Saved because reset() clears swiping.
                boolean wasSwiping = swiping;
                if (dismiss) {
                    view.animate()
                            .translationX(dismissRight ? viewWidth : -viewWidth)
                            .alpha(0f)
                            .setDuration(animationTime)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    performDismiss();
                                }
                            });
                } else if (swiping) {
                    slideBack();
                }
                reset();
                // An up without a swipe is not consumed, so the click still happens.
                return wasSwiping;

            case MotionEvent.ACTION_CANCEL:
                if (velocityTracker == null) {
                    break;
                }
                // The view may have been dragged part of the way before the cancel.
                slideBack();
                reset();
                break;
        }
        return false;
    }

    private void slideBack() {
        // Clearing the listener stops a dismiss listener left on the view's animator from firing
        // performDismiss.
        view.animate().translationX(0f).alpha(1f).setDuration(animationTime).setListener(null);
    }

    private void reset() {
        // Callers call this only when velocityTracker is non-null; the tracker cannot be used
        // after recycle.
        velocityTracker.recycle();
        velocityTracker = null;
        downX = 0;
        downY = 0;
        swiping = false;
    }

    /**
     * Shrinks the view's height to nothing, tells the callbacks, then restores the view.
     */
    private void performDismiss() {
        final ViewGroup.LayoutParams params = view.getLayoutParams();
        // Saved so the original setting, such as wrap_content, comes back rather than the measured
        // height.
        final int originalParamsHeight = params.height;
        final int originalHeight = view.getHeight();
        ValueAnimator animator = ValueAnimator.ofInt(originalHeight, 1).setDuration(animationTime);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The view is restored only after onDismiss, so a reused view, such as a list row,
                // looks normal again.
                callbacks.onDismiss(view, token);
                view.setAlpha(1f);
                view.setTranslationX(0f);
                params.height = originalParamsHeight;
                view.setLayoutParams(params);
            }
        });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                params.height = (Integer) valueAnimator.getAnimatedValue();
                view.setLayoutParams(params);
            }
        });
        animator.start();
    }
}
