package com.selsatec.chat.logic.sns_group;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.android.widget.LoadingDialogTask;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.dto.GroupEntityExtend;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.utils.ActivityIntents;
import com.evaserver.chat.http.logic.dto.UserEntity;

import java.util.ArrayList;

import app.chat.send.GroupNoticeSender;

/**
 * "Mute all members" of a group: the owner switches it, the other members only see it.
 */
public class GroupForbiddenSpeechActivity extends ActivityRoot {

    private GroupEntityExtend group;
    private boolean isGroupOwner;
    private CheckBox muteAllSwitch;

    @Override
    protected void onPreInit() {
        ArrayList args = ActivityIntents.readGroupOwnerArgs(getIntent());
        group = (GroupEntityExtend) args.get(0);
        isGroupOwner = (Boolean) args.get(1);
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        titleBarId = R.id.group_forbidden_speech_titleBar;
        setContentView(R.layout.group_forbidden_speech_activity);
        setTitle(R.string.group_forbidden_speech_title);
        muteAllSwitch = findViewById(R.id.group_forbidden_speech_muteAll_switch);
        if (group == null) {
            WidgetUtils.showAlert(this, getResString(R.string.general_error), getResString(R.string.general_invalid_data));
            return;
        }
        muteAllSwitch.setChecked(isMutedAll());
        muteAllSwitch.setEnabled(isGroupOwner);
    }

    @Override
    protected void onPostInit() {
        muteAllSwitch.setOnClickListener(v -> new MuteTask().execute(muteAllSwitch.isChecked() ? 1 : 0));
    }

    private boolean isMutedAll() {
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
            return HttpRestHelper.submitGroupMuteToServer(mute, me.getUser_uid(), group.getG_id(), group.getG_name());
        }

        @Override
        protected void onPostExecute(Object result) {
            if ("1".equals(result)) {
                group.setShared_preferences(mute);
                MyApplication.getInstance().getAppContainer().getGroupCache().updateGroup(group);
                GroupNoticeSender.sendMuteNotice(GroupForbiddenSpeechActivity.this, group.getG_id(), group.getG_name(), mute);
                setResult(Activity.RESULT_OK, new Intent().putExtra("__updatedGroupForbiddenSpeechInfo__", group));
                WidgetUtils.showToast(GroupForbiddenSpeechActivity.this, getResString(R.string.user_info_update_success), WidgetUtils.ToastType.OK);
            } else {
                muteAllSwitch.setChecked(isMutedAll());
                WidgetUtils.showToast(GroupForbiddenSpeechActivity.this, getResString(R.string.general_faild), WidgetUtils.ToastType.ERROR);
            }
        }
    }
}
