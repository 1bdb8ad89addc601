/*
 * Sets status bar flags on an activity's window: one method lets the content draw under a
 * transparent status bar or undoes that, and the other sets light mode.
 */
package app.image;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class StatusBarHelper {

	public static void setTranslucentStatusBar(Activity activity, boolean translucent) {
		Window window = activity.getWindow();
		View decor = window.getDecorView();
		// These flags lay the content out under the status bar while keeping the insets stable.
		int flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		if (translucent) {
			decor.setSystemUiVisibility(decor.getSystemUiVisibility() | flags);
			window.setStatusBarColor(Color.TRANSPARENT);
		} else {
			// Only the layout bits are cleared; the status bar colour stays as it was.
			decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~flags);
		}
	}

	public static void setLightStatusBar(Activity activity, boolean light) {
		View decor = activity.getWindow().getDecorView();
		int visibility = decor.getSystemUiVisibility();
		// A light status bar asks for dark icons; all other visibility bits are kept.
		decor.setSystemUiVisibility(light ? visibility | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
				: visibility & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
	}
}
