// Stand-in for uk.co.deanwild.materialshowcaseview.MaterialShowcaseView (library MaterialShowcaseView), written
// for this app. An overlay added to the activity's decor view: a translucent mask with a clear circle over the
// target view, the content text and a dismiss button. With singleUse(id) it is shown until dismissed once for
// that id; the dismissal is remembered in SharedPreferences.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Builder writes each option straight into one hidden view, and show() reads the singleUse key and
 * delay at once, so these two must be set before it. show() returns early if the key is already
 * true; otherwise it posts an add to the decor view after the delay, skips it if the activity is
 * finishing or the view already has a parent, and fades in. onDraw clears a circle in the software
 * layer with radius half the target's larger side plus 8 dp, so a 40 by 100 target at density 2
 * gets 50 + 16 = 66 px.
 */
public class MaterialShowcaseView extends FrameLayout {

    private static final String PREFS = "material_showcase_stand_in";

    private final Activity activity;
    private final Paint clear = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextView content;
    private final Button dismiss;
    private View target;
    private int maskColour = Color.argb(0xDD, 0x20, 0x20, 0x20);
    private int fadeDuration = 700;
    private int delay;
    private String singleUseId;

    private MaterialShowcaseView(Activity activity) {
        super(activity);
        this.activity = activity;
        setWillNotDraw(false);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        LinearLayout texts = new LinearLayout(activity);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        texts.setPadding(padding, padding, padding, padding);
        content = new TextView(activity);
        content.setTextColor(Color.WHITE);
        content.setTextSize(18);
        content.setGravity(Gravity.CENTER);
        texts.addView(content);
        dismiss = new Button(activity);
        dismiss.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        texts.addView(dismiss);
        addView(texts, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(maskColour);
        if (target != null && target.isShown()) {
            int[] at = new int[2];
            int[] self = new int[2];
            target.getLocationInWindow(at);
            getLocationInWindow(self);
            float radius = Math.max(target.getWidth(), target.getHeight()) / 2f
                    + 8 * getResources().getDisplayMetrics().density;
            canvas.drawCircle(at[0] - self[0] + target.getWidth() / 2f, at[1] - self[1] + target.getHeight() / 2f,
                    radius, clear);
        }
    }

    // The mask takes every touch that the dismiss button does not.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private void show() {
        if (singleUseId != null && prefs().getBoolean(singleUseId, false)) {
            return;
        }
        final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing() || getParent() != null) {
                    return;
                }
                setAlpha(0f);
                decor.addView(MaterialShowcaseView.this, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                animate().alpha(1f).setDuration(fadeDuration);
            }
        }, delay);
    }

    private void dismiss() {
        if (singleUseId != null) {
            prefs().edit().putBoolean(singleUseId, true).apply();
        }
        animate().alpha(0f).setDuration(fadeDuration).withEndAction(new Runnable() {
            @Override
            public void run() {
                if (getParent() != null) {
                    ((ViewGroup) getParent()).removeView(MaterialShowcaseView.this);
                }
            }
        });
    }

    public static class Builder {
        private final MaterialShowcaseView view;

        public Builder(Activity activity) {
            view = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            view.target = target;
            return this;
        }

        public Builder setDismissText(int resId) {
            view.dismiss.setText(resId);
            return this;
        }

        public Builder setContentText(int resId) {
            view.content.setText(resId);
            return this;
        }

        public Builder setMaskColour(int colour) {
            view.maskColour = colour;
            return this;
        }

        public Builder setFadeDuration(int millis) {
            view.fadeDuration = millis;
            return this;
        }

        public Builder setDelay(int millis) {
            view.delay = millis;
            return this;
        }

        public Builder singleUse(String showcaseId) {
            view.singleUseId = showcaseId;
            return this;
        }

        public MaterialShowcaseView show() {
            view.show();
            return view;
        }
    }
}
