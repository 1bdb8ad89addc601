/*
 * Shows the requester passed in the intent (name, uid, avatar) and offers two buttons. Both
 * buttons run ProcessTask and differ only in the accept flag. The task sends the decision off the
 * UI thread together with the local user's uid. On a "1" reply it starts an asynchronous friend
 * list refresh when accepting, shows a confirmation toast and closes. Any other reply shows an
 * error toast and leaves the screen open so the user can try again.
 */
package com.selsatec.chat.logic.sns_friend;

import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.android.widget.LoadingDialogTask;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.ImageLoader;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.utils.ActivityIntents;
import com.evaserver.chat.http.logic.dto.UserEntity;

/**
 * One friend request: accept it (the requester becomes a friend) or reject it.
 */
public class FriendReqProcessActivity extends ActivityRoot {

    private UserEntity requester;
    private Button acceptButton;
    private Button rejectButton;

    @Override
    protected void onPreInit() {
        // First element of the profile args. It may be null, and onInitData checks that before
        // reading any field.
        requester = (UserEntity) ActivityIntents.readProfileArgs(getIntent()).get(0);
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        titleBarId = R.id.friend_req_process_titleBar;
        setContentView(R.layout.friend_req_process_activity);
        setTitle(R.string.friend_req_process_title);
        acceptButton = findViewById(R.id.friend_req_process_acceptBtn);
        rejectButton = findViewById(R.id.friend_req_process_rejectBtn);
        // Both buttons are disabled because ProcessTask reads requester.getUser_uid() and would
        // fail on a null requester.
        if (requester == null) {
            acceptButton.setEnabled(false);
            rejectButton.setEnabled(false);
            WidgetUtils.showAlert(this, getResString(R.string.general_error), getResString(R.string.general_invalid_data));
            return;
        }
        ((TextView) findViewById(R.id.friend_req_process_nameView)).setText(requester.getNickname());
        ((TextView) findViewById(R.id.friend_req_process_uidView)).setText(requester.getUser_uid());
        ImageView avatarView = findViewById(R.id.friend_req_process_avatarView);
        // Loads the avatar into avatarView using the requester's uid and avatar file name; the
        // remaining arguments are ImageLoader options passed as given.
        ImageLoader.loadImageFromContext(this, requester.getUser_uid(), requester.getUserAvatarFileName(),
                avatarView, 30, R.drawable.default_avatar_yuan_60_3x, false, false);
    }

    @Override
    protected void onPostInit() {
        acceptButton.setOnClickListener(v -> new ProcessTask(true).execute());
        rejectButton.setOnClickListener(v -> new ProcessTask(false).execute());
    }

    private class ProcessTask extends LoadingDialogTask {
        /**
         * Set at construction and read twice: when sending, and when choosing between the refresh
         * and the toast text.
         */
        private final boolean accept;

        ProcessTask(boolean accept) {
            super(FriendReqProcessActivity.this, getResString(R.string.general_submitting));
            this.accept = accept;
        }

        @Override
        protected Object doInBackground(Object... params) {
            UserEntity me = MyApplication.getInstance().getAppContainer().getLocalUserInfo();
            return HttpRestHelper.submitProcessFriendRequest(me.getUser_uid(), requester.getUser_uid(), accept);
        }

        @Override
        protected void onPostExecute(Object result) {
            if ("1".equals(result)) {
                if (accept) {
                    // Only an accepted request changes the friend list, so a rejection skips the
                    // refresh. The refresh runs asynchronously and does not hold back the toast or
                    // finish().
                    MyApplication.getInstance().getAppContainer().getFriendCache().refreshFriendsAsync(FriendReqProcessActivity.this);
                }
                WidgetUtils.showToast(FriendReqProcessActivity.this,
                        getResString(accept ? R.string.friend_req_process_accepted : R.string.friend_req_process_rejected),
                        WidgetUtils.ToastType.OK);
                // Returns to the caller; FriendsReqListActivity reloads in onResume, so its list
                // is fetched again after this screen closes.
                finish();
            } else {
                WidgetUtils.showToast(FriendReqProcessActivity.this, getResString(R.string.general_faild), WidgetUtils.ToastType.ERROR);
            }
        }
    }
}
