/*
 * Reads a group and an owner flag from the intent, shows the mute-all state as a checkbox, and
 * loads the members into a multiple-choice list where a check means "may speak". MembersTask loads
 * the members and drops the owner. SpeechableTask changes one member's permission, and MuteTask
 * switches mute-all. After a "1" reply, the two write tasks update the local group and the group
 * cache and set RESULT_OK with the group in the extra __updatedGroupForbiddenSpeechInfo__. For
 * non-owners the checkbox is disabled and any list toggle is undone at once.
 */
package com.selsatec.chat.logic.sns_group;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.android.widget.LoadingDialogTask;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.GroupCache;
import com.selsatec.chat.dto.GroupEntityExtend;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.utils.ActivityIntents;
import com.evaserver.chat.http.logic.dto.GroupMemberEntity;
import com.evaserver.chat.http.logic.dto.UserEntity;

import java.util.ArrayList;
import java.util.List;

import app.chat.send.GroupNoticeSender;

/**
 * "Mute all members" of a group: the owner switches it, the other members only see it.
 */
public class GroupForbiddenSpeechActivity extends ActivityRoot {

    private GroupEntityExtend group;
    private boolean isGroupOwner;
    private CheckBox muteAllSwitch;
    private ListView membersView;
    private final ArrayList<GroupMemberEntity> members = new ArrayList<>();

    @Override
    protected void onPreInit() {
        ArrayList args = ActivityIntents.readGroupOwnerArgs(getIntent());
        group = (GroupEntityExtend) args.get(0);
        // Unboxed straight to boolean, so the second argument must be present and non-null.
        isGroupOwner = (Boolean) args.get(1);
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        titleBarId = R.id.group_forbidden_speech_titleBar;
        setContentView(R.layout.group_forbidden_speech_activity);
        setTitle(R.string.group_forbidden_speech_title);
        muteAllSwitch = findViewById(R.id.group_forbidden_speech_muteAll_switch);
        // With no group, onPostInit also returns early, so membersView is never looked up, no
        // listener is attached and no member load starts.
        if (group == null) {
            WidgetUtils.showAlert(this, getResString(R.string.general_error), getResString(R.string.general_invalid_data));
            return;
        }
        muteAllSwitch.setChecked(isMutedAll());
        muteAllSwitch.setEnabled(isGroupOwner);
        membersView = findViewById(R.id.group_forbidden_speech_membersView);
    }

    @Override
    protected void onPostInit() {
        if (group == null) {
            return;
        }
        // isChecked is read after the click has already toggled the box, so it gives the new
        // state: checked sends 1 (mute all), unchecked sends 0.
        muteAllSwitch.setOnClickListener(v -> new MuteTask().execute(muteAllSwitch.isChecked() ? 1 : 0));
        membersView.setOnItemClickListener((parent, view, position, id) -> {
            // The row's check state at click time is taken as the permission the user asked for.
            boolean speechable = membersView.isItemChecked(position);
            if (isGroupOwner) {
                new SpeechableTask().execute(members.get(position), speechable);
            } else {
                // Non-owners cannot change permissions, so the toggle is reverted locally and
                // nothing is sent.
                membersView.setItemChecked(position, !speechable);
            }
        });
        // Members load only after the listeners are set; until the result arrives the list has no
        // adapter rows.
        new MembersTask().execute(group.getG_id());
    }

    /**
     * Rebuilds the adapter from members and derives every check from the group's speechable uid
     * list, so any toggle the server did not confirm is discarded.
     */
    private void showMembers() {
        ArrayList<String> names = new ArrayList<>();
        for (GroupMemberEntity m : members) {
            names.add(GroupCache.pickNonBlank(m.getNickname(), m.getNickname_ingroup()));
        }
        membersView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        List<String> speechable = group.getSpeechableUserList();
        for (int i = 0; i < members.size(); i++) {
            // Row i matches members index i because names was built in the same order. A null
            // speechable list leaves every row unchecked.
            membersView.setItemChecked(i, speechable != null && speechable.contains(members.get(i).getUser_uid()));
        }
    }

    private class MembersTask extends LoadingDialogTask {
        MembersTask() {
            super(GroupForbiddenSpeechActivity.this, getResString(R.string.general_loading));
        }

        @Override
        protected Object doInBackground(Object... params) {
            return HttpRestHelper.queryGroupMembers((String) params[0]);
        }

        @Override
        protected void onPostExecute(Object result) {
            // A null reply, or a parse that yields null, returns without touching the current
            // list.
            ArrayList<GroupMemberEntity> all = result == null ? null : HttpRestHelper.parseGroupMembers((String) result);
            if (all == null) {
                return;
            }
            members.clear();
            for (GroupMemberEntity m : all) {
                // The owner is left out of the editable list; the remaining order defines the row
                // positions used by the click listener.
                if (!m.getUser_uid().equals(group.getG_owner_user_uid())) {
                    members.add(m);
                }
            }
            showMembers();
        }
    }

    private class SpeechableTask extends LoadingDialogTask {
        /**
         * Set from params in doInBackground and read again in onPostExecute.
         */
        private GroupMemberEntity member;
        private boolean speechable;

        SpeechableTask() {
            super(GroupForbiddenSpeechActivity.this, getResString(R.string.general_submitting));
        }

        @Override
        protected Object doInBackground(Object... params) {
            member = (GroupMemberEntity) params[0];
            speechable = (Boolean) params[1];
            UserEntity me = MyApplication.getInstance().getAppContainer().getLocalUserInfo();
            return HttpRestHelper.submitMemberSpeechable(me.getUser_uid(), group.getG_id(), member.getUser_uid(), speechable);
        }

        @Override
        protected void onPostExecute(Object result) {
            if ("1".equals(result)) {
                // Works on a copy, so the group's list is replaced rather than edited in place.
                // Removing the uid before the optional add means granting an already listed member
                // does not add it twice, and revoking takes it out.
                List<String> list = group.getSpeechableUserList() == null ? new ArrayList<>() : new ArrayList<>(group.getSpeechableUserList());
                list.remove(member.getUser_uid());
                if (speechable) {
                    list.add(member.getUser_uid());
                }
                group.setSpeechableUserList(list);
                // The group found in the cache by id gets the same list; if none is cached, only
                // this screen's group changes.
                GroupEntityExtend cached = MyApplication.getInstance().getAppContainer().getGroupCache().findGroup(group.getG_id());
                if (cached != null) {
                    cached.setSpeechableUserList(list);
                }
                setResult(Activity.RESULT_OK, new Intent().putExtra("__updatedGroupForbiddenSpeechInfo__", group));
            } else {
                WidgetUtils.showToast(GroupForbiddenSpeechActivity.this, getResString(R.string.general_faild), WidgetUtils.ToastType.ERROR);
            }
            // Runs on both outcomes. After a failure, the unchanged list restores the checks and
            // so undoes the user's toggle.
            showMembers();
        }
    }

    private boolean isMutedAll() {
        // The mute-all state is stored in shared_preferences; only the value 1 counts as muted,
        // while null or any other value does not.
        Integer mute = group.getShared_preferences();
        return mute != null && mute == 1;
    }

    private class MuteTask extends LoadingDialogTask {
        private Integer mute;

        MuteTask() {
            super(GroupForbiddenSpeechActivity.this, getResString(R.string.general_submitting));
        }

        @Override
        protected Object doInBackground(Object... params) {
            mute = (Integer) params[0];
            UserEntity me = MyApplication.getInstance().getAppContainer().getLocalUserInfo();
            // Sends the mute value with the local user's uid and the group's id and name.
            return HttpRestHelper.submitGroupMuteToServer(mute, me.getUser_uid(), group.getG_id(), group.getG_name());
        }

        @Override
        protected void onPostExecute(Object result) {
            if ("1".equals(result)) {
                // Reached only after a "1" reply: the group and cache get the new value, members
                // receive a mute notice and the caller gets the updated group.
                group.setShared_preferences(mute);
                MyApplication.getInstance().getAppContainer().getGroupCache().updateGroup(group);
                GroupNoticeSender.sendMuteNotice(GroupForbiddenSpeechActivity.this, group.getG_id(), group.getG_name(), mute);
                setResult(Activity.RESULT_OK, new Intent().putExtra("__updatedGroupForbiddenSpeechInfo__", group));
                WidgetUtils.showToast(GroupForbiddenSpeechActivity.this, getResString(R.string.user_info_update_success), WidgetUtils.ToastType.OK);
            } else {
                // The click already toggled the checkbox, so on failure it is reset from the
                // unchanged stored value.
                muteAllSwitch.setChecked(isMutedAll());
                WidgetUtils.showToast(GroupForbiddenSpeechActivity.this, getResString(R.string.general_faild), WidgetUtils.ToastType.ERROR);
            }
        }
    }
}
