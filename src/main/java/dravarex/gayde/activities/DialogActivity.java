/*
 * Displays the filter dialog layout as a full activity and keeps no state of its own.
 */
package dravarex.gayde.activities;

import android.app.Activity;
import android.os.Bundle;

import dravarex.gayde.R;

public class DialogActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Creating the layout
        setContentView(R.layout.fragment_dialog_filter);
    }

}
