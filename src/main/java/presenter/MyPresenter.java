/*
 * refreshMore walks the activity's top-level fragments and asks every MyFragment that has a view
 * to redraw the user info. Fragments nested inside other fragments are not searched.
 */
package presenter;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.selsatec.chat.logic.more.MyFragment;

/**
 * Drives the "me" page: redraws the logged-in user's information on it.
 */
public class MyPresenter
{
	private final FragmentActivity activity;

	public MyPresenter(Activity activity)
	{
		this.activity = (FragmentActivity) activity;
	}

	public void refreshMore()
	{
		for (Fragment f : activity.getSupportFragmentManager().getFragments())
		{
			// A MyFragment whose view does not exist yet, or has been destroyed, is skipped.
			if (f instanceof MyFragment && f.getView() != null)
				((MyFragment) f).refreshUserInfo();
		}
	}
}
