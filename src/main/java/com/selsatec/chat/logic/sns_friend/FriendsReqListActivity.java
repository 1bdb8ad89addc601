/*
 * Lists received friend requests in a RecyclerView backed by the requests field. It uses the
 * DataLoadableActivity hooks: onResume calls loadData(true), queryData fetches through
 * OfflineFriendRequestTask, and refreshToView turns the returned string into UserEntity rows and
 * toggles the empty view. Each row opens FriendReqProcessActivity for its requester. When that
 * screen closes, this one resumes and loads again.
 */
package com.selsatec.chat.logic.sns_friend;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.ImageLoader;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.utils.ActivityIntents;
import com.selsatec.chat.utils.PreferenceStore;
import com.evaserver.chat.http.logic.dto.UserEntity;
import com.evaserver.framework.dto.DataFromServer;

import java.util.ArrayList;

import app.chat.tasks.OfflineFriendRequestTask;

/**
 * The friend requests I received, newest first; a tap opens the accept/reject screen.
 */
public class FriendsReqListActivity extends DataLoadableActivity {

    /**
     * Written only by refreshToView and read by the adapter; every change is followed by
     * notifyDataSetChanged, so adapter positions stay in step with the list.
     */
    private final ArrayList<UserEntity> requests = new ArrayList<>();
    private RequestsAdapter adapter;
    private View emptyView;

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        titleBarId = R.id.friends_req_list_titleBar;
        setContentView(R.layout.friends_req_list_activity);
        setTitle(R.string.friends_req_list_title);
        emptyView = findViewById(R.id.friends_req_list_emptyView);
        RecyclerView listView = findViewById(R.id.friends_req_list_listView);
        listView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new RequestsAdapter();
        listView.setAdapter(adapter);
        // Loaded on every resume instead, so a request answered on the next screen leaves the list.
        setLoadDataOnCreate(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadData(true);
        // Opening the list counts every request as read.
        PreferenceStore.setLastFriendRefreshTime(this, System.currentTimeMillis());
    }

    @Override
    protected DataFromServer queryData(String... params) {
        return OfflineFriendRequestTask.fetchFriendRequests(this);
    }

    @Override
    protected void refreshToView(Object returnValue) {
        // Cleared first, so a null or unparsable answer shows the empty view rather than the
        // previous requests.
        requests.clear();
        if (returnValue != null) {
            // Raw list from the parser; onBindViewHolder reads each element back as a UserEntity.
            ArrayList parsed = HttpRestHelper.parseFriendRequests((String) returnValue);
            if (parsed != null) {
                requests.addAll(parsed);
            }
        }
        // Example: zero parsed requests makes the empty view VISIBLE; one or more make it GONE.
        emptyView.setVisibility(requests.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    private class RequestsAdapter extends RecyclerView.Adapter<RequestViewHolder> {
        @Override
        public RequestViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RequestViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.friends_req_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RequestViewHolder holder, int position) {
            // The click lambda below captures the user at this position. Rebinding a recycled
            // holder replaces the listener, so a tap never opens a row's previous requester.
            UserEntity requester = requests.get(position);
            holder.nameView.setText(requester.getNickname());
            holder.uidView.setText(requester.getUser_uid());
            ImageLoader.loadImageFromContext(FriendsReqListActivity.this, requester.getUser_uid(),
                    requester.getUserAvatarFileName(), holder.avatarView, 25, R.drawable.default_avatar_yuan_50_3x, false, false);
            holder.itemView.setOnClickListener(v -> startActivity(
                    ActivityIntents.friendReqProcessIntent(FriendsReqListActivity.this, requester)));
        }

        @Override
        public int getItemCount() {
            return requests.size();
        }
    }

    /**
     * Static, so it holds no reference to the activity; it only keeps the three row views found
     * once per inflated row.
     */
    private static class RequestViewHolder extends RecyclerView.ViewHolder {
        final ImageView avatarView;
        final TextView nameView;
        final TextView uidView;

        RequestViewHolder(View itemView) {
            super(itemView);
            avatarView = itemView.findViewById(R.id.friends_req_list_item_avatarView);
            nameView = itemView.findViewById(R.id.friends_req_list_item_nameView);
            uidView = itemView.findViewById(R.id.friends_req_list_item_uidView);
        }
    }
}
