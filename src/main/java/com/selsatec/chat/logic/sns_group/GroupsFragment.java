/*
 * Shows a list whose first row is always the world group, followed by the groups held in
 * GroupCache. refreshGroups rebuilds the list when the fragment starts, when the cached group list
 * notifies its observer, and when a group-name broadcast arrives. The observer and receiver are
 * registered in onStart and removed in onStop. Tapping a row opens that group's chat. The create
 * button starts the member picker for a result under REQUEST_CODE_CREATE_GROUP.
 */
package com.selsatec.chat.logic.sns_group;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.selsatec.android.widget.BaseFragment;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.GroupCache;
import com.selsatec.chat.cache.ImageLoader;
import com.selsatec.chat.utils.ActivityIntents;
import com.selsatec.chat.utils.BroadcastUtils;
import com.evaserver.chat.http.logic.dto.GroupEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import app.util.AsyncObserver;

/**
 * The groups tab of the main screen (also shown by GroupsActivity).
 */
public class GroupsFragment extends BaseFragment {

    /**
     * Request code for the create-group picker; the activity that handles the result compares
     * against this value.
     */
    public static final int REQUEST_CODE_CREATE_GROUP = 1016;

    private final List<GroupEntity> groups = new ArrayList<>();
    private GroupsAdapter adapter;
    private View emptyView;
    private RecyclerView recyclerView;

    /**
     * Opens the member picker in "create group" mode; a non-null uid is preselected.
     */
    public static void startCreateGroup(Activity activity, String preselectedUid) {
        // Started on the given activity, not on the fragment, so the result goes to that
        // activity's onActivityResult.
        activity.startActivityForResult(ActivityIntents.groupMemberIntent(activity, 0, null, true, preselectedUid),
                REQUEST_CODE_CREATE_GROUP);
    }

    public static String getGroupImageUri(String gid) {
        // Server URL plus /group_avatar?gid= plus the encoded id; for example gid "a b" ends in
        // ?gid=a%20b.
        return MyApplication.getInstance().getString(R.string.http_server_url) + "/group_avatar?gid=" + Uri.encode(gid);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.main_groups_fragment, container, false);
        emptyView = view.findViewById(R.id.main_groups_emptyView);
        recyclerView = view.findViewById(R.id.main_groups_listView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new GroupsAdapter();
        recyclerView.setAdapter(adapter);
        view.findViewById(R.id.main_groups_createGroupBtn).setOnClickListener(v -> startCreateGroup(getHostActivity(), null));
        return view;
    }

    /**
     * Any change reported by the observed group list leads to a full rebuild rather than a per-row
     * update.
     */
    private final AsyncObserver groupsObserver = new AsyncObserver() {
        @Override
        protected void onObservableChanged(Observable observable, Object data) {
            refreshGroups();
        }
    };

    /**
     * A rename broadcast also rebuilds the whole list, so the new name shows without finding the
     * matching row.
     */
    private final BroadcastReceiver renameReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshGroups();
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Registered before the first refresh below, so a change reported while the fragment
        // starts still triggers a rebuild.
        MyApplication.getInstance().getAppContainer().getGroupCache().getGroups(getContext(), false).addObserver(groupsObserver);
        BroadcastUtils.registerGroupNameReceiver(getContext(), renameReceiver);
        refreshGroups();
    }

    @Override
    public void onStop() {
        super.onStop();
        MyApplication.getInstance().getAppContainer().getGroupCache().getGroups(getContext(), false).deleteObserver(groupsObserver);
        BroadcastUtils.unregisterGroupNameReceiver(getContext(), renameReceiver);
    }

    public void refreshGroups() {
        // adapter exists only after createContentView, so a callback that arrives earlier does
        // nothing.
        if (adapter == null) {
            return;
        }
        groups.clear();
        // The world group is created anew on every rebuild and is always row 0.
        groups.add(GroupCache.createWorldGroup());
        GroupCache groupCache = MyApplication.getInstance().getAppContainer().getGroupCache();
        // With no cache, only the world group is shown.
        if (groupCache != null) {
            groups.addAll(groupCache.getGroups(getContext(), false).getDataList());
        }
        // Size 1 means only the world group, so the user has no groups. For example, the world
        // group plus 2 groups gives size 3 and hides the empty view.
        emptyView.setVisibility(groups.size() == 1 ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    private class GroupsAdapter extends RecyclerView.Adapter<GroupViewHolder> {
        @Override
        public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new GroupViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.main_groups_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(GroupViewHolder holder, int position) {
            GroupEntity group = groups.get(position);
            holder.nameView.setText(group.getG_name());
            // A null member count leaves the text empty; a count of 12 becomes "12 " followed by
            // the people label.
            holder.countView.setText(group.getG_member_count() == null ? "" : group.getG_member_count() + " " + getResString(R.string.number_of_people));
            // Clearing first cancels any load still pending on a recycled holder, so a previous
            // group's avatar cannot appear in this row.
            Glide.with(GroupsFragment.this).clear(holder.avatarView);
            ImageLoader.loadGroupAvatar(Glide.with(GroupsFragment.this), group.getG_id(), holder.avatarView, 25, false, -1);
            holder.itemView.setOnClickListener(v -> startActivity(
                    ActivityIntents.groupChattingIntent(getHostActivity(), group.getG_id(), group.getG_name())));
        }

        @Override
        public int getItemCount() {
            return groups.size();
        }
    }

    /**
     * Static, so it holds no reference to the fragment; it only keeps the three row views found
     * once per inflated row.
     */
    private static class GroupViewHolder extends RecyclerView.ViewHolder {
        final ImageView avatarView;
        final TextView nameView;
        final TextView countView;

        GroupViewHolder(View itemView) {
            super(itemView);
            avatarView = itemView.findViewById(R.id.main_groups_item_avatarView);
            nameView = itemView.findViewById(R.id.main_groups_item_nameView);
            countView = itemView.findViewById(R.id.main_groups_item_countView);
        }
    }
}
