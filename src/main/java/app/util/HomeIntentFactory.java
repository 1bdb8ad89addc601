/*
 * Code that reads the list from parseArgs must index it in the order buildIntent fills it:
 * requestCode at 0, file at 1, arg1 and arg2 at 2 and 3, and text1 to text6 at 4 to 9.
 */
package app.util;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Intents whose arguments travel as one positional list, and the intent of the launcher's home.
 */
public class HomeIntentFactory {

	private static final String EXTRA_ARGS = "__args__";

	public static Intent createHomeIntent() {
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_HOME);
		// NEW_TASK lets this intent be started from a context that is not an Activity.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return i;
	}

	public static Intent buildIntent(Context context, int requestCode, String file, Class<?> target
			, int arg1, int arg2, String text1, String text2, String text3, String text4
			, String text5, String text6) {
		Intent i = new Intent(context, target);
		i.putExtra(EXTRA_ARGS, new ArrayList<Object>(Arrays.asList(requestCode, file, arg1, arg2
				, text1, text2, text3, text4, text5, text6)));
		return i;
	}

	public static ArrayList parseArgs(Intent intent) {
		// Returns null for an intent not built by buildIntent, because the extra is then absent.
		return (ArrayList) intent.getSerializableExtra(EXTRA_ARGS);
	}
}
