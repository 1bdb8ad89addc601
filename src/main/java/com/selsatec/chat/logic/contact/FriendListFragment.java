/*
 * Shows the friends tab. It puts a FriendListAdapter on a RecyclerView and observes
 * FriendsViewModel for the friend list and its update signal, and the activity-scoped
 * FriendsReqViewModel for the request badge. Local reloads go through reloadFriendsData, while a
 * pull at the top asks FriendCache to fetch from the server. Row clicks open the add-friend form,
 * the request list, the groups screen or a chat.
 */
package com.selsatec.chat.logic.contact;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.android.widget.BaseFragment;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.FriendCache;
import com.selsatec.chat.logic.contact.viewmodel.FriendsReqViewModel;
import com.selsatec.chat.logic.contact.viewmodel.FriendsViewModel;
import com.selsatec.chat.utils.ActivityIntents;

import java.util.List;

import app.chat.tasks.AddFriendTask;
import listitem.ContactItem;

/**
 * The friends tab of the main screen.
 */
public class FriendListFragment extends BaseFragment {

    private RecyclerView recyclerView;
    private FriendListAdapter adapter;
    private FriendsViewModel friendsViewModel;
    /**
     * Lets the host turn off the pull-at-top server refresh; local reloads are unaffected.
     */
    private boolean refreshEnabled = true;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.main_friends_fragment, container, false);
        recyclerView = view.findViewById(R.id.main_friends_listView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new FriendListAdapter(this, this::onRowClick);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView rv, int newState) {
                // Dragging down while already at the top asks the server for the whole list again.
                if (refreshEnabled && newState == RecyclerView.SCROLL_STATE_DRAGGING && !rv.canScrollVertically(-1)) {
                    getFriendCache().refreshFriendsAsync(getContext());
                }
            }
        });

        friendsViewModel = new ViewModelProvider(this).get(FriendsViewModel.class);
        // Each new list replaces the adapter's contents wholesale.
        friendsViewModel.getFriendListLiveData().observe(getViewLifecycleOwner(), list -> adapter.setContacts((List<ContactItem>) list));
        // The update value itself is ignored; it only triggers another local reload, whose result
        // then arrives through the list observer above.
        friendsViewModel.getUpdateLiveData().observe(getViewLifecycleOwner(), data -> friendsViewModel.reloadFriendsData());
        // Scoped to the activity, not this fragment, so the count is the one other screens of the
        // same activity see.
        new ViewModelProvider(requireActivity()).get(FriendsReqViewModel.class).getUnreadCountChangedLiveData()
                .observe(getViewLifecycleOwner(), count -> adapter.setFriendRequestCount(count));
        // Initial load, so the list fills without waiting for an update.
        friendsViewModel.reloadFriendsData();
        return view;
    }

    private FriendCache getFriendCache() {
        return MyApplication.getInstance().getAppContainer().getFriendCache();
    }

    private void onRowClick(int viewType, ContactItem contact) {
        switch (viewType) {
            case FriendListAdapter.TYPE_ADD_FRIEND:
                startActivity(ActivityIntents.findFriendFormIntent(getHostActivity()));
                break;
            case FriendListAdapter.TYPE_FRIEND_REQUEST:
                startActivity(ActivityIntents.friendsReqListIntent(getHostActivity()));
                break;
            case FriendListAdapter.TYPE_GROUPS:
                startActivity(ActivityIntents.groupsIntent(getHostActivity(), false));
                break;
            case FriendListAdapter.TYPE_FRIEND:
                // contact is non-null only for TYPE_FRIEND rows, which is why it is read only in
                // this case.
                String uid = contact.getUser().getUser_uid();
                AddFriendTask.openChat(getHostActivity(), uid, getFriendCache().getFriendExtend(uid));
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // a remark edited on another screen shows on return
        refreshFriends();
    }

    public void setRefreshEnabled(boolean enabled) {
        this.refreshEnabled = enabled;
    }

    public void onPageScrolledToFriends() {
        refreshFriends();
    }

    public void refreshFriends() {
        // Null until createContentView has run, so calls made before the view exists are ignored.
        if (friendsViewModel != null) {
            friendsViewModel.reloadFriendsData();
        }
    }
}
