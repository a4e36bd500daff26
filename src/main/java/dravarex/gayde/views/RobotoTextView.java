package dravarex.gayde.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView drawn in Roboto Medium, the font in assets/fonts.
 */
public class RobotoTextView extends TextView {

    /**
     * Loaded once and shared by every RobotoTextView.
     */
    private static Typeface roboto;

    public RobotoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Cached because createFromAsset reads the font file on each call; the first view's
        // context supplies the assets.
        if (roboto == null) {
            roboto = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf");
        }
        setTypeface(roboto);
    }
}
