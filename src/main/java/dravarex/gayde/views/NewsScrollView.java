/*
 * A ScrollView subclass that adds nothing and offers only the Context constructor.
 */
package dravarex.gayde.views;

import android.content.Context;
import android.widget.ScrollView;

public class NewsScrollView extends ScrollView{
	
	public NewsScrollView(Context context) {
		super(context);
	}
}
