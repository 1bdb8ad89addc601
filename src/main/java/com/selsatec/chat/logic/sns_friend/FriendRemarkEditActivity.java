/*
 * Takes the friend's uid from the intent, looks up that friend in the friend cache and prefills
 * three fields from it. On save, the trimmed values are sent to the server in a background task.
 * Only when the server answers "1" are the values written into the friend object taken from the
 * cache, a remark-changed broadcast sent and the screen closed with RESULT_OK. Any other answer
 * leaves the object as it was, shows an error toast and keeps the screen open for another try.
 */
package com.selsatec.chat.logic.sns_friend;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.android.widget.LoadingDialogTask;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.dto.UserEntityExtend;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.utils.ActivityIntents;
import com.selsatec.chat.utils.BroadcastUtils;
import com.evaserver.chat.http.logic.dto.UserEntity;

/**
 * Edit a friend's remark, phone number and description; returns RESULT_OK after the cache is updated.
 */
public class FriendRemarkEditActivity extends ActivityRoot {

    private String friendUid;
    private UserEntityExtend friend;

    private EditText remarkEdit;
    private EditText mobileEdit;
    private EditText moreDescEdit;
    private Button saveButton;

    @Override
    protected void onPreInit() {
        // Uses the first element of the friend-uid args. friend stays null when the cache has no
        // entry for this uid, and onInitData checks for that.
        friendUid = (String) ActivityIntents.readFriendUidArgs(getIntent()).get(0);
        friend = MyApplication.getInstance().getAppContainer().getFriendCache().getFriendExtend(friendUid);
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        titleBarId = R.id.friend_remark_edit_titleBar;
        setContentView(R.layout.friend_remark_edit_activity);
        setTitle(R.string.friend_remark_edit_title);
        remarkEdit = findViewById(R.id.friend_remark_edit_remarkEdit);
        mobileEdit = findViewById(R.id.friend_remark_edit_mobileEdit);
        moreDescEdit = findViewById(R.id.friend_remark_edit_moreDescEdit);
        saveButton = findViewById(R.id.friend_remark_edit_saveBtn);
        // Without a friend there is nothing to prefill or update after saving, so save is disabled
        // and only an alert is shown. onPostInit still attaches the listener, but a disabled
        // button delivers no clicks.
        if (friend == null) {
            saveButton.setEnabled(false);
            WidgetUtils.showAlert(this, getResString(R.string.general_error), getResString(R.string.general_invalid_data));
            return;
        }
        remarkEdit.setText(friend.getFriendRemark());
        mobileEdit.setText(friend.getFriendMobileNum());
        moreDescEdit.setText(friend.getFriendMoreDesc());
    }

    @Override
    protected void onPostInit() {
        // The values are read and trimmed at click time and passed as params 0, 1 and 2, in the
        // order doInBackground reads them back.
        saveButton.setOnClickListener(v -> new SaveTask().execute(remarkEdit.getText().toString().trim(),
                mobileEdit.getText().toString().trim(), moreDescEdit.getText().toString().trim()));
    }

    private class SaveTask extends LoadingDialogTask {
        /**
         * Copied from params in doInBackground so onPostExecute can write exactly the submitted
         * values into the friend object.
         */
        private String remark;
        private String mobile;
        private String moreDesc;

        SaveTask() {
            super(FriendRemarkEditActivity.this, getResString(R.string.general_submitting));
        }

        @Override
        protected Object doInBackground(Object... params) {
            remark = (String) params[0];
            mobile = (String) params[1];
            moreDesc = (String) params[2];
            UserEntity me = MyApplication.getInstance().getAppContainer().getLocalUserInfo();
            return HttpRestHelper.submitFriendRemark(me.getUser_uid(), friendUid, remark, mobile, moreDesc);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Using "1".equals means a null result falls into the error branch instead of
            // throwing.
            if ("1".equals(result)) {
                friend.setFriendRemark(remark);
                friend.setFriendMobileNum(mobile);
                friend.setFriendMoreDesc(moreDesc);
                // Called after the three setters, so the name sent is computed from the new
                // remark.
                BroadcastUtils.sendFriendRemarkChanged(FriendRemarkEditActivity.this, friendUid, friend.getNickNameWithRemark());
                // RESULT_OK is set only on this success path; leaving the screen any other way
                // keeps the default result.
                setResult(Activity.RESULT_OK);
                finish();
            } else {
                WidgetUtils.showToast(FriendRemarkEditActivity.this, getResString(R.string.general_faild), WidgetUtils.ToastType.ERROR);
            }
        }
    }
}
