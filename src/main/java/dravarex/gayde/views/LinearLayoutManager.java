package dravarex.gayde.views;

import android.content.Context;

/**
 * Vertical list manager of the app's lists. Since support library 23.2 the support
 * LinearLayoutManager measures wrap_content lists itself, so this only fixes the orientation.
 */
public class LinearLayoutManager extends android.support.v7.widget.LinearLayoutManager {

    /**
     * Shares its simple name with the support class, so the import decides which one a file gets.
     */
    public LinearLayoutManager(Context context) {
        super(context, VERTICAL, false);
    }
}
