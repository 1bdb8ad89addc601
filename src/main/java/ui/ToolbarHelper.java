/*
 * Sets a toolbar's title and a back arrow that finishes the activity. A null toolbar is ignored.
 */
package ui;

import android.app.Activity;

import androidx.appcompat.widget.Toolbar;

public class ToolbarHelper {

	public static void setup(Activity activity, Toolbar toolbar, int titleResId) {
		if (toolbar == null)
			return;
		// Resource id 0 marks "no title". The empty string then overwrites any title that was set
		// in the layout.
		if (titleResId != 0)
			toolbar.setTitle(titleResId);
		else
			toolbar.setTitle("");
		toolbar.setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material);
		toolbar.setNavigationOnClickListener(v -> activity.finish());
	}
}
