// Stand-in for com.bluejamesbond.text.DocumentView (library textjustify-android), written for this app.
// A TextView that justifies its text; it uses the platform's inter-word justification (Android 8.0 and later)
// and shows the text unjustified on older versions. Spans of a Spanned text are drawn as TextView draws them.
package com.bluejamesbond.text;

import android.content.Context;
import android.os.Build;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

public class DocumentView extends TextView {

    public enum CacheConfig {
        NO_CACHE
    }

    public DocumentView(Context context) {
        this(context, null);
    }

    public DocumentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
        }
    }

    // Layouts are not cached here, so there is nothing to configure.
    public void setCacheConfig(CacheConfig cacheConfig) {
    }
}
