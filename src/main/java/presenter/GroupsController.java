/*
 * Forwards group refreshes to the GroupsFragment and skips them while the fragment is not added to
 * an activity.
 */
package presenter;

import android.app.Activity;

import com.selsatec.chat.logic.sns_group.GroupsFragment;

/**
 * Drives the groups tab of the main screen.
 */
public class GroupsController
{
	private final GroupsFragment fragment;

	public GroupsController(Activity activity, GroupsFragment fragment)
	{
		this.fragment = fragment;
	}

	public void refreshGroups()
	{
		if (fragment.isAdded())
			fragment.refreshGroups();
	}
}
