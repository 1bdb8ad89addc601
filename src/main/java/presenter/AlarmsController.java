/*
 * Gives the activity one call to reload its conversation list, through the activity-scoped
 * AlarmsViewModel. The cast means a non-FragmentActivity throws ClassCastException.
 */
package presenter;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.selsatec.chat.logic.alarm.impl.AlarmsViewModel;

/**
 * Drives the conversation list of the activity that hosts AlarmsFragment.
 */
public class AlarmsController
{
	private final AlarmsViewModel viewModel;

	public AlarmsController(Activity activity)
	{
		viewModel = new ViewModelProvider((FragmentActivity) activity).get(AlarmsViewModel.class);
	}

	public void refreshAlarms()
	{
		viewModel.refreshAlarms();
	}
}
