/*
 * Joins the user to a group whose id arrives in the launch intent. onPostInit checks that an id
 * and a logged-in user exist, then QueryTask fetches the group off the main thread. No group gives
 * a not-found toast, a group the user already belongs to opens its chat at once, and otherwise
 * showGroup fills the views and enables the join button. Clicking it runs JoinTask, which submits
 * the user as the single member of an invitation and, on success, caches the group and opens its
 * chat. The group field is written only by QueryTask and read by both tasks and both view helpers.
 */
package com.selsatec.chat.logic.sns_group;

import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.android.widget.LoadingDialogTask;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.GroupCache;
import com.selsatec.chat.cache.ImageLoader;
import com.selsatec.chat.dto.GroupEntityExtend;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.utils.ActivityIntents;
import com.evaserver.chat.http.logic.dto.UserEntity;

import java.util.ArrayList;

/**
 * Join a group whose id came from a QR code: shows the group, then asks the server to add me.
 */
public class JoinGroupActivity extends ActivityRoot {

    private String gid;
    private int joinBy;
    private GroupEntityExtend group;

    private ImageView avatarView;
    private TextView nameView;
    private TextView ownerView;
    private TextView countView;
    private Button joinButton;

    @Override
    protected void onPreInit() {
        // Index 0 holds the group id and index 1 joinBy; the casts expect exactly a String and an
        // Integer there.
        ArrayList args = ActivityIntents.readJoinGroupArgs(getIntent());
        gid = (String) args.get(0);
        joinBy = (Integer) args.get(1);
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        titleBarId = R.id.join_group_titleBar;
        setContentView(R.layout.join_group_activity);
        setTitle(R.string.join_group_title);
        avatarView = findViewById(R.id.join_group_avatarView);
        nameView = findViewById(R.id.join_group_nameView);
        ownerView = findViewById(R.id.join_group_ownerView);
        countView = findViewById(R.id.join_group_countView);
        joinButton = findViewById(R.id.join_group_joinBtn);
        // Stays disabled until showGroup runs, so JoinTask can only start once group holds a group
        // the user is not yet in.
        joinButton.setEnabled(false);
    }

    @Override
    protected void onPostInit() {
        // The listener is attached before the checks below, but when they fail the button stays
        // disabled, so it never fires.
        joinButton.setOnClickListener(v -> new JoinTask().execute());
        UserEntity me = MyApplication.getInstance().getAppContainer().getLocalUserInfo();
        if (gid == null || me == null) {
            WidgetUtils.showAlert(this, getResString(R.string.general_error), getResString(R.string.general_invalid_data));
            return;
        }
        new QueryTask().execute(gid, me.getUser_uid());
    }

    private void showGroup() {
        nameView.setText(group.getG_name());
        ownerView.setText(group.getG_owner_name());
        countView.setText(group.getG_member_count() + " " + getResString(R.string.number_of_people));
        ImageLoader.loadGroupAvatar(Glide.with(this), group.getG_id(), avatarView, 25, false, -1);
        joinButton.setEnabled(true);
    }

    private void openGroupChat() {
        startActivity(ActivityIntents.groupChattingIntent(this, group.getG_id(), group.getG_name()));
        // finish removes this screen from the back stack, so leaving the chat does not return to
        // the join page.
        finish();
    }

    private class QueryTask extends LoadingDialogTask {
        QueryTask() {
            super(JoinGroupActivity.this, getResString(R.string.general_loading));
        }

        @Override
        protected Object doInBackground(Object... params) {
            return HttpRestHelper.queryGroupInfo((String) params[0], (String) params[1]);
        }

        @Override
        protected void onPostExecute(Object result) {
            // A null answer and a parse that yields null both end in the not-found toast below.
            group = result == null ? null : HttpRestHelper.parseGroupEntityExtend((String) result);
            if (group == null) {
                WidgetUtils.showToast(JoinGroupActivity.this, getResString(R.string.join_group_not_found), WidgetUtils.ToastType.WARN);
            } else if (group.myselfIsInGroup()) {
                openGroupChat();
            } else {
                showGroup();
            }
        }
    }

    private class JoinTask extends LoadingDialogTask {
        JoinTask() {
            super(JoinGroupActivity.this, getResString(R.string.general_submitting));
        }

        @Override
        protected Object doInBackground(Object... params) {
            UserEntity me = MyApplication.getInstance().getAppContainer().getLocalUserInfo();
            ArrayList<String> member = new ArrayList<>();
            // One row of [gid, uid, nickname], the shape submitInviteMembers takes for members;
            // the user is both the inviter and the only member.
            member.add(group.getG_id());
            member.add(me.getUser_uid());
            member.add(me.getNickname());
            ArrayList<ArrayList<String>> members = new ArrayList<>();
            members.add(member);
            // joinBy is sent as its decimal text, e.g. 1 becomes "1".
            return HttpRestHelper.submitInviteMembers(String.valueOf(joinBy), me.getUser_uid(), me.getNickname(),
                    group.getG_id(), members);
        }

        @Override
        protected void onPostExecute(Object result) {
            if ("1".equals(result)) {
                GroupCache groupCache = MyApplication.getInstance().getAppContainer().getGroupCache();
                // The group is put in the local cache and its refresh requested before the chat
                // opens.
                groupCache.addGroup(group);
                groupCache.refreshGroup(group.getG_id());
                WidgetUtils.showToast(JoinGroupActivity.this, getResString(R.string.join_group_success), WidgetUtils.ToastType.OK);
                openGroupChat();
            } else if ("2".equals(result)) {
                WidgetUtils.showToast(JoinGroupActivity.this, getResString(R.string.group_join_group_max_member_tips), WidgetUtils.ToastType.WARN);
            } else {
                WidgetUtils.showToast(JoinGroupActivity.this, getResString(R.string.general_faild), WidgetUtils.ToastType.ERROR);
            }
        }
    }
}
