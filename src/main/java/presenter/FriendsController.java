/*
 * Passes refresh requests to the friends tab's fragment, but only while the fragment is added; the
 * activity argument is not kept.
 */
package presenter;

import android.app.Activity;

import com.selsatec.chat.logic.contact.FriendListFragment;

/**
 * Drives the friends tab of the main screen.
 */
public class FriendsController
{
	private final FriendListFragment fragment;

	public FriendsController(Activity activity, FriendListFragment fragment)
	{
		this.fragment = fragment;
	}

	public void refreshFriends()
	{
		if (fragment.isAdded())
			fragment.refreshFriends();
	}
}
