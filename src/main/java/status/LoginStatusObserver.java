/*
 * Puts each received status value into the net-connection LiveData of the activity's
 * AlarmsViewModel. That is the same instance AlarmsController obtains, so whatever observes that
 * LiveData redraws with the new state.
 */
package status;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.selsatec.chat.logic.alarm.impl.AlarmsViewModel;

import java.util.Observable;

import app.util.AsyncObserver;

/**
 * Told when the IM connection is made, fails or closes: the main screen's conversation list shows
 * the new state.
 */
public class LoginStatusObserver extends AsyncObserver {

	private final FragmentActivity activity;

	public LoginStatusObserver(FragmentActivity activity) {
		this.activity = activity;
	}

	@Override
	protected void onObservableChanged(Observable observable, Object data) {
		// LiveData.setValue may only be called on the main thread, so onObservableChanged must be
		// delivered there.
		new ViewModelProvider(activity).get(AlarmsViewModel.class).getNetConnectionChangeLiveData().setValue(data);
	}
}
