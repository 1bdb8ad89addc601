package status;

import android.app.Activity;

import com.selsatec.chat.R;
import com.selsatec.chat.utils.DialogToastUtils;

import java.util.Observable;

import app.util.AsyncObserver;

/**
 * Told when the server no longer accepts the login token: the user is asked to log in again.
 */
public class TokenObserver extends AsyncObserver {

	private final Activity activity;

	public TokenObserver(Activity activity) {
		this.activity = activity;
	}

	@Override
	protected void onObservableChanged(Observable observable, Object data) {
		DialogToastUtils.showAlert(activity, activity.getString(R.string.token_invalid_title)
				, activity.getString(R.string.token_invalid_content_for_socket));
	}
}
