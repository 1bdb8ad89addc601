/*
 * Only logs a warning, tagged with the activity's class name, that includes the code passed as
 * data. It shows nothing and changes no state.
 */
package status;

import android.app.Activity;
import android.util.Log;

import java.util.Observable;

import app.util.AsyncObserver;

/**
 * Told (with the code) when the server no longer accepts the login token. The IM connection listener
 * already asks the user, in its one alert, to log in again; the screen only notes it.
 */
public class TokenObserver extends AsyncObserver {

	private final Activity activity;

	public TokenObserver(Activity activity) {
		this.activity = activity;
	}

	@Override
	protected void onObservableChanged(Observable observable, Object data) {
		// When data is null, string concatenation prints the word "null" as the code.
		Log.w(activity.getClass().getSimpleName(), "login token refused, code " + data);
	}
}
