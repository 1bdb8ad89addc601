/*
 * Shows the settings screen for a one-to-one chat with the user whose uid and nickname arrive in
 * the launching intent. onPreInit reads those two values, and onInitData inflates the layout and
 * looks up every view. onPostInit then binds listeners to those views, so it depends on them
 * already being set. Each onResume calls refreshView, which fills the name, avatar, guest flag and
 * both switches from the friend cache, preferences and ChatMessageStore. Switch changes are
 * written straight back to those stores, and the two public static helpers let other screens open
 * history search or clear a conversation with an explicit chat type and id.
 */
package com.selsatec.chat.logic.sns_friend;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.ArrayUtils;

import app.chat.tasks.AddFriendTask;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialogs;
import com.selsatec.android.widget.LoadingDialogTask;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.ChatMessageStore;
import com.selsatec.chat.cache.ImageLoader;
import com.selsatec.chat.logic.search.model.MsgSummaryContentDTO;
import com.selsatec.chat.logic.sns_group.GroupsFragment;
import com.selsatec.chat.utils.ActivityIntents;
import com.selsatec.chat.utils.PreferenceStore;
import com.selsatec.chat.utils.DialogToastUtils;
import com.evaserver.chat.http.logic.dto.UserEntity;

import java.util.ArrayList;

import search.ChatSearchHelper;

import util.StringUtils;

/**
 * 聊天消息中的好友信息界面UI.
 */
public class ChatInfoActivity extends ActivityRoot
{
    private static String TAG = "ChatInfoActivity";
    
    private TextView nicknameView = null;
    private ImageView avatarView = null;
    private TextView guestFlagView = null;
    private ImageView createGroupView = null;
    private Button searchHistoryButton = null;
    private Button clearHistoryButton = null;
    
    /**
     * Filled from the intent in onPreInit; refreshView shows an error and closes the screen when
     * either one is still null.
     */
    private String uid = null;
    private String nickname = null;
    
    private Button msgNoPromtButton;       // “消息免打扰”(按钮点击)
    private CheckBox msgNoPromtSwitch;            // “消息免打扰”(开关)
    private Button topButton;              // “聊天置顶”(按钮点击)
    private CheckBox topSwitch;                   // “聊天置顶”(开关)
    
    /**
     * 初始化数据.
     */
    @Override
    protected void onPreInit()
    {
        // 读好友数据
        ArrayList<String> args = ActivityIntents.readUserArgs(this.getIntent());
        // Position 0 holds the uid and position 1 the nickname; a list with fewer than two entries
        // throws here.
        uid = args.get(0);
        nickname = args.get(1);
    }
    
    /**
     * 执行初始化后的数据.
     * 比如事件绑定等.
     */
    @Override
    protected void onPostInit()
    {
        // 点击头像
        avatarView.setOnClickListener(v -> onAvatarClicked(v));
        // 消息免打扰
        msgNoPromtButton.setOnClickListener(v -> onMsgNoPromptButtonClicked(v));
        // Android also fires this listener for programmatic setChecked calls that change the
        // state, so when refreshView restores the switch, the same value is saved again.
        msgNoPromtSwitch.setOnCheckedChangeListener((v, b) -> onMsgNoPromptToggled(v, b));
        // 聊天置顶
        topButton.setOnClickListener(v -> onTopButtonClicked(v));
        // Like the mute switch, restoring this switch in refreshView also runs onTopToggled and
        // rewrites the stored top flag.
        topSwitch.setOnCheckedChangeListener((v, b) -> onTopToggled(v, b));
        // 聊天时创建群聊
        createGroupView.setOnClickListener(v -> onCreateGroupClicked(v));
        // 清空聊天记录
        clearHistoryButton.setOnClickListener(v -> onClearHistoryClicked(v));
        // 聊天记录查询
        searchHistoryButton.setOnClickListener(v -> onSearchHistoryClicked(v));
    }
    
    /**
     * 初始化UI界面
     */
    @Override
    protected void onInitData(Bundle savedInstance)
    {
        // 设置标题栏id
        titleBarId = R.id.sns_chat_info_activity_titleBar;

        // 界面初始化
        setContentView(R.layout.sns_chat_info_activity);
        nicknameView = findViewById(R.id.sns_chat_info_activity_nickNameView);
        avatarView = findViewById(R.id.sns_chat_info_activity_adavarImageView);
        guestFlagView = findViewById(R.id.sns_chat_info_activity_guestFlagView);
        searchHistoryButton = findViewById(R.id.sns_chat_info_activity_searhMsgHistoryBtn);
        clearHistoryButton = findViewById(R.id.sns_chat_info_activity_clearMsgHistoryBtn);
        createGroupView = findViewById(R.id.sns_chat_info_activity_createGroupImageView);
        // “消息免打扰”按钮和switch
        msgNoPromtButton = findViewById(R.id.sns_chat_info_activity_msgNoPromtBtn);
        msgNoPromtSwitch = findViewById(R.id.sns_chat_info_activity_msgNoPromt_switch);
        // “聊天置顶”按钮和switch
        topButton = findViewById(R.id.sns_chat_info_activity_topBtn);
        topSwitch = findViewById(R.id.sns_chat_info_activity_top_switch);

        setTitle(getResString(R.string.chat_messages));
    }
    
    /**
     * 接收上级activity数据处理.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Only the create-group request is handled: on RESULT_OK this screen passes result code
        // 2002 up to its own caller and closes. Any other request code is only logged.
        if (requestCode == GroupsFragment.REQUEST_CODE_CREATE_GROUP)
        {
            if (resultCode == RESULT_OK)
            {
                setResult(2002);
                finish();
            }
        }
        else
        {
            Log.d(TAG, "!!! onActivityResult-> requestCode=" + requestCode);
        }
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        // Refreshing on every resume, not only at creation, picks up cache and preference changes
        // made while another screen was in front.
        refreshView();
    }
    
    /**
     * 事件处理：点击大头像要交谈．
     * @param v
     */
    private void onAvatarClicked(View v)
    {
        AddFriendTask.openChat(getActivity(), uid, null);
    }

    private void onMsgNoPromptButtonClicked(View v)
    {
        // Only flips the switch; saving happens in onMsgNoPromptToggled through the change
        // listener.
        msgNoPromtSwitch.setChecked(!msgNoPromtSwitch.isChecked());
    }
    /**
     * A checked switch means muted, so the stored tone flag is the inverse: checking the switch
     * saves enabled=false for this uid.
     */
    private void onMsgNoPromptToggled(CompoundButton v, boolean isChecked)
    {
        // 保存消息免打扰状态
        PreferenceStore.setGroupMessageToneEnabled(getActivity(), !isChecked, uid);
    }
    
    private void onTopButtonClicked(View v)
    {
        topSwitch.setChecked(!topSwitch.isChecked());
    }
    /**
     * Passes chat type 4 when the friend cache says uid is a friend and 8 otherwise, the same
     * choice refreshView uses to read the flag back; the currently displayed name is stored with
     * it.
     */
    private void onTopToggled(CompoundButton v, boolean isChecked)
    {
        // 保存聊天置顶状态
        ChatMessageStore.setChatTop(getActivity(), isChecked, isFriend() ? 4 : 8, uid, nicknameView.getText().toString());
    }

    /**
     * 创建群聊按钮点击事件.
     */
    private void onCreateGroupClicked(View v)
    {
        // 跟好友聊天时才支持发起创建群聊
        startGroupCreation();
    }
    
    /**
     * 清空聊天记录按钮点击事件.
     */
    private void onClearHistoryClicked(View v)
    {
        showClearHistoryDialog();
    }

    /**
     * 聊天记录查询按钮点击事件.
     */
    private void onSearchHistoryClicked(View v)
    {
        // Search always uses chat type 0 here, while clearing and the top flag pick 4 or 8.
        openSearchHistory(getActivity(), 0, uid);
    }
    /**
     * 打开聊天记录查询界面。
     */
    public static void openSearchHistory(Context context, int chatType, String dataId)
    {
        // The search screen receives only the chat type and target id, wrapped in a summary DTO;
        // the middle argument to getSearchIntent is passed as null.
        final MsgSummaryContentDTO content = new MsgSummaryContentDTO();
        content.setChatType(chatType);
        content.setDataId(dataId);
        context.startActivity(
                ChatSearchHelper.getSearchIntent(context, null, content)
        );
    }

    /**
     * 清空聊天记录。
     */
    public static void clearChatHistory(Context context, int chatType, String dataId)
    {
        // Deletion runs in doInBackground and the result toast in onPostExecute, so the store work
        // stays off the UI thread and the toast is shown on it.
        new LoadingDialogTask(context, context.getResources().getString(R.string.processing_please_wait))
        {
            @Override
            protected Boolean doInBackground(Object... params)
            {
                try
                {
                    ChatMessageStore chatMsgStore = MyApplication.getInstance().getAppContainer().getChatMessageStore();
                    // With no message store, nothing is deleted and false is returned, which leads
                    // to the failure toast.
                    if(chatMsgStore != null)
                    {
                        // The conversation entry is cleared first, then the stored messages for
                        // the same type and id. An exception from either step goes to the catch
                        // and reports failure, even if the first step already ran.
                        ChatMessageStore.clearConversation(context, chatType, dataId, true, true);
                        chatMsgStore.deleteMessages(
                                // 聊天类型
                                chatType,
                                // 聊天对象id
                                dataId);
                        return true;
                    }
                }
                catch (Exception e)
                {
                    Log.w(TAG, e);
                }
                return false;
            }
            @Override
            protected void onPostExecute(Object result)
            {
                String text;
                WidgetUtils.ToastType style;
                // The autoboxed true returned above is the cached Boolean.TRUE instance, so this
                // reference comparison matches it; false or null takes the error branch.
                if (result != null && result == Boolean.TRUE)
                {
                    text = "聊天记录清空成功！";
                    style = WidgetUtils.ToastType.OK;
                }
                else
                {
                    text = "清空失败，请稍后再试！";
                    style = WidgetUtils.ToastType.ERROR;
                }
                WidgetUtils.showToast(context, text, style);
            }
        }.execute();
    }

    private void showClearHistoryDialog()
    {
        // 弹出询问框（确定清除否？）
        AlertDialogs.AlertDialogBuilder builder = new AlertDialogs.AlertDialogBuilder(getActivity());
        // The question is formatted with the nickname from the intent, not with the possibly
        // remarked name shown in nicknameView.
        builder.setTitle( getResString(R.string.general_are_u_sure))
                .setMessage(ArrayUtils.formatString(getActivity(), R.string.clear_chat_history_data, nickname))
        .setPositiveButton(getResString(R.string.general_clear), (dialogInterface, i) -> {
            // 点了确定
            onClearHistoryConfirmed(dialogInterface, i);
        })
        .setNegativeButton(getResString(R.string.general_cancel), null)
        .show();
    }

    private void startGroupCreation() {
        // A friend goes straight to group creation with uid passed along. For anyone else a
        // confirm dialog appears, and confirming opens a plain chat with the user instead.
        if(isFriend()) {
            GroupsFragment.startCreateGroup(getActivity(), uid);
        } else {
            WidgetUtils.showConfirm(getActivity(),
                    getResString(R.string.not_your_friend_tips),
                    getResString(R.string.general_prompt),
                    result -> onNotFriendConfirmed(result),
                    result -> onNotFriendCancelled(result));
        }
    }

    /**
     * Any exception from the cache lookup is logged and turned into null, which refreshView
     * handles the same way as a user with no cache entry.
     */
    private UserEntity loadUserEntity() {
        try {
            return MyApplication.getInstance().getAppContainer().getFriendCache().getUserByUid(uid);
        } catch (Exception e) {
            Log.w(TAG, e);
            return null;
        }
    }

    /**
     * Lookup errors count as not a friend, which selects chat type 8 in every place this result
     * picks between 4 and 8.
     */
    private boolean isFriend() {
        try {
            return MyApplication.getInstance().getAppContainer().getFriendCache().isFriend(uid);
        } catch (Exception e) {
            Log.w(TAG, e);
            return false;
        }
    }

    /**
     * 清空聊天记录询问对话框“确定”按钮点击事件.
     * @param dialogInterface
     * @param i
     */
    private void onClearHistoryConfirmed(DialogInterface dialogInterface, int i) {
        // The chat type choice matches onTopToggled and refreshView: 4 for a friend, 8 otherwise.
        clearChatHistory(getActivity(), isFriend() ? 4 : 8, uid);
    }

    /**
     * 非好友提示对话框的确定时回调方法.
     */
    private void onNotFriendConfirmed(Object tag)
    {
        AddFriendTask.openChat(getActivity(), uid, null);
    }
    /**
     * 非好友提示对话框的取消时回调方法.
     */
    private static void onNotFriendCancelled(Object tag)
    {
        // nothing
    }
    
    /**
     * 刷新界面.
     */
    protected void refreshView()
    {
        // Because this runs on every resume, bad intent data shows an error alert and closes the
        // screen before any view is filled.
        if(uid == null ||  nickname == null)
        {
            WidgetUtils.showAlert(this, getResString(R.string.general_error), getResString(R.string.general_invalid_data));
            Log.w(TAG, "无效的数据：uidFromIntent=" + uid + ", nicknameFromIntent=" + nickname);
            finish();
        
            return;
        }

        UserEntity userInfo = loadUserEntity();

        String nick = nickname;
        String avatarFileName = null;
        // A cache entry supplies the avatar file and the display name, including any remark, and
        // always hides the guest flag. Without an entry, the avatar comes from the message store
        // under type 8, the intent nickname is kept, and the flag is hidden only for system users.
        if(userInfo != null)
        {
            avatarFileName = userInfo.getUserAvatarFileName();// 头像文件名
            nick = userInfo.getNickNameWithRemark();// 好友名称
            guestFlagView.setVisibility(View.GONE);
        }
        else
        {
            // 从缓存中取得头像
            avatarFileName = MyApplication.getInstance().getAppContainer().getChatMessageStore().getAvatarFileName(8, uid);
            // 好友名不变（就是传过来的名称）
            guestFlagView.setVisibility(DialogToastUtils.isSystemUser(uid) ? View.GONE : View.VISIBLE);
        }

        // The name is set before the switches below because restoring topSwitch can fire
        // onTopToggled, which saves this text as the chat's name.
        nicknameView.setText(nick);

        // “消息免打扰”开关状态
        msgNoPromtSwitch.setChecked(!PreferenceStore.isGroupMessageToneEnabled(this, uid));

        // “聊天置顶”开关状态
        topSwitch.setChecked(MyApplication.getInstance().getAppContainer().getChatMessageStore().isChatTop(isFriend() ? 4 : 8, uid));

        // 加载头像
            if(!StringUtils.isEmpty(avatarFileName) || userInfo == null)
            {
                // An avatar is loaded when a file name exists, or when the user has no cache entry
                // even if the name is empty. A cached user with no file name keeps whatever image
                // the view already shows.
                ImageLoader.loadImageFromContext(this
                        , uid, avatarFileName
                        // 要填充头像的组件
                        , avatarView, 30, R.drawable.default_avatar_yuan_60_3x
                        , true
                        , false
                        );
            }

    }
}
