/*
 * Animates a view's height linearly between two values by rewriting its layout height on each
 * frame.
 */
package dravarex.gayde.views;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

public class HeightAnimation extends Animation {
	protected final View view;
	protected final int originalHeight;
	protected float heightChange;

	public HeightAnimation(View v, int fromHeight, int toHeight) {
	    view = v;
	    originalHeight = fromHeight;
	    heightChange =
	            (toHeight - fromHeight);
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// The view's layout params must be LinearLayout.LayoutParams, or this cast throws
		// ClassCastException.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        // For example, from 100 to 300 at time 0.25 gives 100 + 200 * 0.25 = 150, and the cast
        // truncates any fraction.
        params.height = (int) (originalHeight +  (heightChange * interpolatedTime));
        view.setLayoutParams(params);
        view.requestLayout();
        view.forceLayout();
	}

	@Override
	public boolean willChangeBounds() {
	    return true;
	}
}
