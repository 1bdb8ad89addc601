/*
 * Drives a group chat screen that runs in one of two layouts picked by isBbsMode: a silence toggle
 * with a user hint, or a group info button with @-mention input. onInitData binds the views and
 * builds the list adapter over the group's message list, taken from the app's group message cache.
 * It also subscribes an observer that redraws the list, scrolls it or counts unread items.
 * onPostInit then wires the buttons and asks the server for the current member's speech rights.
 * Those rights arrive from SpeechStatusTask and also from a broadcast, and both paths enable or
 * disable the same input controls. onResume and onPause mark this group as the one being chatted
 * in, while onDestroy detaches the observers and receivers set up along the way.
 */
package com.selsatec.chat.logic.chat_group;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import adapter.ChatMessageAdapter;

import chatui.UnreadBalloon;

import com.selsatec.android.ArrayListObservable;
import com.selsatec.android.widget.LoadingDialogTask;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.GroupCache;
import com.selsatec.chat.dto.GroupEntityExtend;
import com.selsatec.chat.logic.chat_root.AbstractChattingActivity;
import com.selsatec.chat.logic.chat_root.face.FaceBoardView;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.sendvoice.SendVoiceDialog;
import com.selsatec.chat.logic.chat_root.targetchoose.TargetSourceFilter4Friend;
import com.selsatec.chat.logic.chat_root.targetchoose.TargetSourceFilter4Group;
import com.selsatec.chat.logic.chat_root.targetchoose.TargetSourceFilterFactory;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.utils.ActivityIntents;
import com.selsatec.chat.utils.BroadcastUtils;
import com.selsatec.chat.utils.PreferenceStore;
import com.evaserver.chat.http.logic.dto.GroupEntity;
import com.evaserver.chat.im.dto.MsgType;
import com.evaserver.chat.http.logic.dto.UserEntity;
import com.evaserver.framework.dto.DataFromServer;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.util.ArrayUtils;
import app.util.AsyncObserver;

import constants.ChatTypes;

import permission.PermissionHelper;
import request.ChatRequests;

import app.filesend.FileSender;

import app.chat.MoreActionsPanel;
import app.chat.MuteManager;

import app.chat.tasks.GroupInfoQueryTask;

import media.MediaInputHelper;

import mention.MentionHelper;

import panel.ActionPanel;

import app.chat.send.GroupMessageSender;
import app.chat.send.MessageForwardDispatcher;
import app.chat.send.MessageForwarder;

import util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Observable;

/**
 * 群聊界面。
 */
public class GroupChattingActivity extends AbstractChattingActivity {
    private final static String TAG = GroupChattingActivity.class.getSimpleName();
    //声音提醒默认是开启的
    private boolean soundOn = true;
    //输入框附加面板辅助类
    private ActionPanel inputPanel;


    // 表情面板相关组件
    private Button openFaceButton;
    private FaceBoardView faceBoard;

    //左上角【返回】按扭
    private Button backButton = null;

    // 用户提示区域
    private ViewGroup userHintLayout = null;

    // 消息免打扰的布局和对应的checkbox
    private ViewGroup silenceLayout = null;
    private CheckBox silenceCheckBox = null;

    // 【群组信息】按钮的布局和【群组信息】查看
    private ViewGroup groupInfoLayout = null;
    private Button groupInfoButton = null;

    // 语音发送按钮
    private Button sendVoiceButton;
    // +号按钮
    private Button plusButton;
    // 文本发送按钮
    private Button sendButton;

    // 【未读消息】提示小气泡辅助对象
    private UnreadBalloon unreadBalloon = null;

    EditText inputEdit;//用户输入的文符串
    private TextView titleView;
    private TextView prohibitTextView;//发消息的倒计时秒数显示TextView
    private ListView listView;//消息列表ListView
    private LinearLayout rootLayout = null;
    private MediaInputHelper inputHelper = null;
    private SendVoiceDialog sendVoiceDialog = null;
    private FrameLayout bottomLayout = null;
    MentionHelper mentionHelper = null;
    private ImageView silentIconView;//是否消息免打扰图标

    /**
     * Shared with MessageListAdapter through getMessagesObservable. initListAdapter may create an
     * empty list here, but subscribeMessages replaces it with the cache's list for dataId, and
     * from then on the adapter reads that list.
     */
    private ArrayListObservable messages = null;
    /**
     * Kept as a field so unregisterMessages can remove the same observer instance that
     * subscribeMessages added.
     */
    private AsyncObserver messageObserver = null;

    /**
     * Built during field initialisation, but it only touches adapter when it fires. That happens
     * after onResume hands it to the group message cache, and onPause takes it back by setting
     * null.
     */
    private AsyncObserver noticeObserver = createNoticeObserver();

    private MessageListAdapter adapter;

    /**
     * Both receivers are created in initBroadcastReceivers and kept so onDestroy can unregister
     * them.
     */
    private BroadcastReceiver groupNameReceiver = null;

    // 监听群成员发言权限变更的广播
    private BroadcastReceiver speechReceiver = null;

    /**
     * 是否可发言：群主或在全员禁言时被允许发言的成员为 true。
     */
    private boolean canSpeak = false;

    /**
     * Reads the group arguments from the launch intent: index 0 becomes dataId and index 1 becomes
     * chatTitle. The adapter, cache lookups, receivers and mute entry are all keyed on dataId
     * afterwards.
     */
    @Override
    protected void onPreInit() {
        super.onPreInit();
        //换用群ID作为会话ID
        ArrayList<String> params = ActivityIntents.readGroupChattingArgs(getIntent());
        //【2】对于群聊，这里的相关变量都是群的情况
        this.dataId = params.get(0);
        this.chatTitle = params.get(1);
    }

    /**
     * Starts the speech rights request, then attaches handlers to views found in onInitData, so
     * those fields must already be set. In BBS mode the silence listener is attached before the
     * initial setChecked, so if that call changes the box's state, onSilenceToggled runs and
     * updates the background and toast.
     */
    @Override
    protected void onPostInit() {
        requestSpeakPermission();

        // 语音发送按钮
        sendVoiceButton.setOnClickListener(view -> onVoiceClick(view));
        // 发送
        sendButton.setOnClickListener(view -> onSendClick(view));
        // 已禁言提示倒计时
        prohibitTextView.setOnClickListener(view -> onProhibitTextClick(view));
        // 返回
        backButton.setOnClickListener(view -> onBackClick(view));

        if (isBbsMode()) {
            silenceCheckBox.setOnCheckedChangeListener((button, checked) -> onSilenceToggled(button, checked));
            // 消息免打扰按钮状态的首次初始化
            silenceCheckBox.setChecked(!PreferenceStore.isGroupMessageToneEnabled(this, GroupEntity.WORLD_CHAT_GID));
        } else {
            groupInfoButton.setOnClickListener(view -> onGroupInfoClick(view));
        }

        setupInputListeners();
        // Hands the base class the adapter built in initListAdapter together with the list view.
        super.bindMessageList(this, listView, adapter);

    }

    /**
     * Opens the group info flow for this group id through GroupInfoQueryTask.
     */
    private void onGroupInfoClick(View view) {
        GroupInfoQueryTask.openGroupChat(getActivity(), this.dataId, null);
    }

    /**
     * Order matters here: setContentView must come before every findViewById. initListAdapter
     * needs listView, MediaInputHelper needs rootLayout, and subscribeMessages needs the adapter.
     */
    @Override
    protected void onInitData(Bundle savedInstanceState) {
        super.onInitData(savedInstanceState);

        //初始化UI
        setContentView(R.layout.chatting_list_view_group);

        this.titleView = (TextView) findViewById(R.id.multi_chatting_list_view_titileView);
        // 消息免打扰标识
        this.silentIconView = (ImageView) findViewById(R.id.multi_chatting_list_view_silentIconView);

        this.inputEdit = (EditText) findViewById(R.id.multi_chatting_list_view_msgEdit);
        this.sendVoiceButton = (Button) findViewById(R.id.multi_chatting_list_view_sendVoiceBtn);
        this.sendButton = (Button) findViewById(R.id.multi_chatting_list_view_sendBtn);
        this.plusButton = (Button) findViewById(R.id.multi_chatting_list_view_plusBtn);

        // 返回按钮
        this.backButton = (Button) findViewById(R.id.multi_chatting_list_view_backBtn);
        // 已禁言
        this.prohibitTextView = (TextView) findViewById(R.id.multi_chatting_list_view_prohibitText);

        // 用户提示区域
        this.userHintLayout = (ViewGroup) findViewById(R.id.multi_chatting_list_view_userHintForBBS);
        // 消息免打扰（CheckBox）
        this.silenceLayout = (ViewGroup) findViewById(R.id.multi_chatting_list_view_silenceLayout);
        this.silenceCheckBox = (CheckBox) findViewById(R.id.multi_chatting_list_view_silenceBtn);

        // 群组信息查看按钮
        this.groupInfoLayout = (ViewGroup) findViewById(R.id.widget_title_viewGroupInfoLayout);
        this.groupInfoButton = (Button) findViewById(R.id.widget_title_right_viewGroupInfoBtn);

        // BBS mode shows the silence toggle and user hint and hides the group info button.
        // Otherwise it is the reverse, and the title comes from the intent; onResume may later
        // replace it with the cached group name.
        if (isBbsMode()) {
            this.silenceLayout.setVisibility(View.VISIBLE);
            this.groupInfoLayout.setVisibility(View.GONE);
            this.userHintLayout.setVisibility(View.VISIBLE);
        } else {
            this.silenceLayout.setVisibility(View.GONE);
            this.groupInfoLayout.setVisibility(View.VISIBLE);
            this.userHintLayout.setVisibility(View.GONE);
            // 设置聊天窗口的标题显示
            setChatTitle(this.chatTitle);
        }
        this.listView = (ListView) findViewById(R.id.multi_chatting_list_view_listView);
        //创建已收发消息专用的"数据源管理"对象

        initListAdapter();

        this.rootLayout = (LinearLayout) findViewById(R.id.multi_chatting_list_view_rootLL);
        this.bottomLayout = (FrameLayout) findViewById(R.id.multi_chatting_list_view_bottomContentFL);
        // Bound to rootLayout, this group id and the group chat type; onActivityResult later
        // forwards request codes 1001 and 1002 to it.
        this.inputHelper = new MediaInputHelper(this, rootLayout, dataId, ChatTypes.GROUP_CHAT);

        // openFaceButton is only assigned inside initFaceBoard. The speech rights handlers enable
        // and disable that button, so they depend on this call having run.
        initBottomPanel();
        initFaceBoard();
        subscribeMessages();
        registerProhibitListener();
        // Mention input exists only outside BBS mode. In BBS mode mentionHelper stays null, and
        // every user of it checks for null first.
        if (!isBbsMode()) {
            setupMentionInput();
        }
    }

    /**
     * Dispatches on requestCode after the base class has seen the result. Codes 1001 and 1002 go
     * to the media helper, 1004 to FileSender, and 1006, 1011, 1012 and 1015 to base class
     * handlers. Any other code does nothing more here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001 || requestCode == 1002) {
            this.inputHelper.handleActivityResult(requestCode, resultCode, data);
        } else if (requestCode == 1004) {
            FileSender.handleChooseResult(this, requestCode, resultCode, data, ChatTypes.GROUP_CHAT, dataId, null);

        } else if (requestCode == 1007) {
            // Only result codes 2001 and 2002 close this screen; any other result for request 1007
            // leaves it open.
            if (resultCode == 2001 || resultCode == 2002) {
                finish();
            }

        } else if (requestCode == 1006) {
            super.handleShortVideoResult(data);
        } else if (requestCode == 1011) {
            super.handleTargetChooseResult(this, adapter, data);
        } else if (requestCode == 1012) {

            super.handleForwardChooseResult(this, adapter, data);
        } else if (requestCode == 1015) {
            super.handleLocationChooseResult(this, data);
        } else if (requestCode == 1013) {
            // mentionHelper exists only outside BBS mode. After the chosen members are applied,
            // input focus is restored to the edit box.
            if (mentionHelper != null) {
                mentionHelper.handleChooseResult(this, adapter, dataId, data);
                restoreInputFocus(null);
            }
        }
    }

    /**
     * chatType is assigned before super.onCreate. SpeechStatusTask only queries the server when
     * chatType is 2, and the adapter and target filters are built with this value.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        //【1】准备相关变量
        this.chatType = 2;

        //【2】初始化
        super.onCreate(savedInstanceState);
    }

    /**
     * Teardown: dismisses the voice dialog and releases the adapter. It then detaches the message
     * observer and the mute countdown observer, clears mention data, and unregisters both
     * receivers before the base class finishes.
     */
    @Override
    protected void onDestroy() {
        if (sendVoiceDialog != null) {
            sendVoiceDialog.dismiss();
        }
        if (adapter != null) {
            adapter.release();
        }
        //【2】清空正在聊天相关的的变量
        unregisterMessages(dataId);
        // Removes the callback set in registerProhibitListener, so the mute entry for this group
        // stops calling onProhibitCountdown on a destroyed screen.
        MuteManager.getInstance().getMute(dataId).setObserver(null);
        // 退出时清理@数据
        if (!isBbsMode()) {
            if (mentionHelper != null) {
                mentionHelper.clear();
            }
        }
        BroadcastUtils.unregisterGroupNameReceiver(this, this.groupNameReceiver);
        BroadcastUtils.unregisterGroupMemberSpeechableReceiver(this, this.speechReceiver);
        super.onDestroy();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The adapter reads soundOn through isSoundOn, so the list is redrawn only when the stored
        // preference has changed. For example, true before and false now triggers
        // notifyDataSetChanged, while true and true does not.
        boolean soundOnOld = this.soundOn;
        this.soundOn = PreferenceStore.isGroupNotifySoundEnabled(this, dataId);
        //如果状态与旧有的不同就更新UI
        if (this.soundOn != soundOnOld) {
            adapter.notifyDataSetChanged();
        }

        // The silent icon is shown when the message tone for this group is disabled and hidden
        // when it is enabled.
        if (!PreferenceStore.isGroupMessageToneEnabled(this, dataId)) {
            silentIconView.setVisibility(View.VISIBLE);
        } else {
            silentIconView.setVisibility(View.GONE);
        }

        // 记录当前正在聊天的群
        MyApplication.getInstance().getAppContainer().setCurrentChattingGroupId(dataId);
        // Registers this screen as the refresh target of the group message cache. onPause sets
        // this and the current chatting group id back to null, so both only hold while the screen
        // is in front.
        MyApplication.getInstance().getAppContainer().getGroupMessageCache().setRefreshObserver(noticeObserver);
        // Both modes reset the unread count for this group. Outside BBS mode the title is also
        // refreshed from the group cache when the group is found there, so a rename made while the
        // screen was away shows up.
        if (isBbsMode()) {
            MyApplication.getInstance().getAppContainer().getChatMessageStore().resetUnreadCount(9, this.dataId, 0, true);
        } else {
            MyApplication.getInstance().getAppContainer().getChatMessageStore().resetUnreadCount(9, this.dataId, 0, true);
            GroupEntity groupEntity = MyApplication.getInstance().getAppContainer().getGroupCache().findGroup(this.dataId);
            if (groupEntity != null) {
                setChatTitle(groupEntity.getG_name());
            }
        }

    }

    /**
     * Keeps the chatTitle field and the title view in step; it is used by onInitData, onResume and
     * the rename receiver.
     */
    private void setChatTitle(String titleName) {
        this.chatTitle = titleName;
        this.titleView.setText(chatTitle);
    }

    @Override
    protected void onPause() {
        super.onPause();
        //把当前正在聊天的标志清空
        MyApplication.getInstance().getAppContainer().setCurrentChattingGroupId(null);
        MyApplication.getInstance().getAppContainer().getGroupMessageCache().setRefreshObserver(null);

        // Only hides the dialog, so showVoiceDialog can show the same instance again later.
        // onDestroy is where it is dismissed.
        if (sendVoiceDialog != null) {
            sendVoiceDialog.hide();
        }
    }

    @Override
    protected ChatMessageAdapter getMessageAdapter() {
        return adapter;
    }

    @Override
    protected EditText getInputEditText() {
        return inputEdit;
    }

    /**
     * Adds two receivers on top of the base class ones. One updates the title on a group rename,
     * and one re-applies speech rights when the list of members allowed to speak changes.
     */
    @Override
    protected void initBroadcastReceivers() {
        super.initBroadcastReceivers();
        // 群名称被修改
        groupNameReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String gid = intent.getStringExtra("gid");
                String newGroupName = intent.getStringExtra("newGroupName");
                Log.i(TAG, "【群名称被修改】收到 (gid=" + gid + "，newGroupName=" + newGroupName + ") 已被修改的广播通知！");
                // Broadcasts for other groups, or ones without a gid, are logged and otherwise
                // ignored.
                if (gid != null && gid.equals(dataId)) {
                    setChatTitle(newGroupName);
                    Log.i(TAG, "【好友备注更新】当前聊天界面标题更新成功！");
                }
            }
        };
        // 群成员发言权限变更
        speechReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String gid = intent.getStringExtra("gid");
                String speechableUsers = intent.getStringExtra("speechableUserList");
                // Acts only when the broadcast is for this group and carries a non-empty JSON
                // array of user uids. A list that parses to empty changes nothing.
                if (!StringUtils.isEmpty(gid) && gid.equals(dataId) && !StringUtils.isEmpty(speechableUsers)) {
                    List<String> speechableUserList = new Gson().fromJson(speechableUsers, new TypeToken<List<String>>() {}.getType());
                    if (!speechableUserList.isEmpty()) {
                        GroupEntityExtend groupEntity = MyApplication.getInstance().getAppContainer().getGroupCache().findGroup(dataId);
                        // A group no longer in the cache leaves the screen as it is.
                        if (groupEntity == null) {
                            return;
                        }
                        // The cache is updated before the decision below, so later cache reads of
                        // this group see the new speechable list.
                        groupEntity.setSpeechableUserList(speechableUserList);
                        MyApplication.getInstance().getAppContainer().getGroupCache().updateGroup(groupEntity);
                        boolean isGroupOwner = GroupCache.isSelf(groupEntity.getG_owner_user_uid());
                        // Treated as the full-mute flag: only the value 1 counts as everyone being
                        // muted.
                        int allProhibited = groupEntity.getShared_preferences();
                        String userUid = MyApplication.getInstance().getAppContainer().getLocalUserInfo().getUser_uid();
                        boolean speechable = speechableUserList.contains(userUid);
                        Log.i(TAG, "监听单个成员是否可发言：当前成员：" + userUid
                                + " 是否为群主：" + isGroupOwner
                                + " 全员禁言状态：" + allProhibited
                                + " 是否可发言：" + speechable
                                + " 可发言的群成员：" + speechableUsers);
                        // The owner always gets canSpeak set to true, whatever the mute flag says.
                        if (isGroupOwner) {
                            canSpeak = true;
                        }
                        // Controls are disabled only under full mute for a non-owner who is not on
                        // the list; otherwise they are enabled again.
                        if (allProhibited == 1 && !speechable && !isGroupOwner) {
                            // 全员禁言
                            sendVoiceButton.setEnabled(false);
                            // For example, with flag 1, a uid missing from the list and a
                            // non-owner user, voice, face and plus buttons and the input box are
                            // disabled, and the hint turns to the forbidden text, black and
                            // centred.
                            openFaceButton.setEnabled(false);
                            plusButton.setEnabled(false);
                            inputEdit.setEnabled(false);
                            inputEdit.setHint(getResString(R.string.chat_message_input_hint_forbidden_speech));
                            inputEdit.setHintTextColor(Color.BLACK);
                            inputEdit.setGravity(Gravity.CENTER);
                        } else {
                            // 未禁言，或【全群禁言】的情况下有发消息权限的群成员
                            canSpeak = true;
                            sendVoiceButton.setEnabled(true);
                            openFaceButton.setEnabled(true);
                            plusButton.setEnabled(true);
                            inputEdit.setEnabled(true);
                            // Restores the normal hint, its grey colour and left, vertically
                            // centred gravity that the muted branch changes.
                            inputEdit.setHint(getResString(R.string.chat_message_input_hint));
                            inputEdit.setHintTextColor(Color.parseColor("#bfc1c4"));
                            inputEdit.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                        }
                    }
                }
            }
        };
        BroadcastUtils.registerGroupNameReceiver(this, groupNameReceiver);
        BroadcastUtils.registerGroupMemberSpeechableReceiver(this, speechReceiver);
    }

    @Override
    protected boolean canRevoke(Message message) {
        // Null messages, system info messages and revoke messages are never revocable.
        if (message != null && message.getMsgType() != MsgType.TYPE_SYSTEM_INFO && message.getMsgType() != MsgType.TYPE_REVOKE) {
            // The group owner may revoke any incoming message, or an own outgoing message whose
            // send status is 1, with no time limit. For example, the owner's own message with
            // status 0 fails here and also fails the next check.
            if (GroupCache.isGroupOwner(dataId) && (message.isOutgoing() && message.getSendStatus() == 1 || !message.isOutgoing())) {
                return true;
            }
            // Everyone else, and the owner in the cases above, can only revoke an own outgoing
            // message with status 1, and only within the base class revoke time.
            if (message.isOutgoing() && message.getSendStatus() == 1) {
                return AbstractChattingActivity.isWithinRevokeTime(message);
            }
        }
        return false;
    }

    @Override
    protected void refreshMessageList() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Works on the text form of the server result: it strips every '[' and ']', splits on commas
     * and parses each piece as an int. For example, text "[1,0]" gives [1, 0]. A null or blank
     * input yields an empty list, which onPostExecute treats as nothing to apply.
     */
    private static List parseProhibitList(Object obj) {
        Log.i(TAG, "后端返回的禁言权限数据：" + obj);
        if (Objects.nonNull(obj)) {
            String objString = String.valueOf(obj);
            String prohibitRightString = objString.replace("[", "").replace("]", "");
            if (StringUtils.isEmpty(prohibitRightString, true)) {
                return Collections.emptyList();
            }
            String[] proStrArray = prohibitRightString.split(",");
            // list集合中第一个元素为【是否全员禁言】[0,1]，第二个元素为群成员自己是否可发言[0,1]
            List<Integer> prohibitRightList = new ArrayList<>();
            for (String proStr : proStrArray) {
                prohibitRightList.add(Integer.parseInt(proStr));
            }
            return prohibitRightList;
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * List adapter bound to this activity's state. Its rows come from the activity's messages
     * field and its sound flag from soundOn. Failed messages are resent to this group, and
     * finished uploads are turned into group messages.
     */
    private class MessageListAdapter extends ChatMessageAdapter {

        public MessageListAdapter(Activity context, ListView listView,
                                  int chatType, String dataId) {
            super(context, listView, chatType, dataId, false);
        }

        @Override
        public int getItemViewType(int position) {

            // A position outside the list gives view type -1 and a null view, so the list is never
            // indexed out of range.
            if (hasItemAt(position)) {
                return super.getItemViewType(position);
            } else {
                return -1;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (hasItemAt(position)) {
                return super.getView(position, convertView, parent);
            } else {
                return null;
            }
        }

        /**
         * A position is valid only when the list exists and 0 <= position <= size - 1. For
         * example, with 3 messages, positions 0 to 2 pass and 3 does not.
         */
        private boolean hasItemAt(int position) {
            if (getMessagesObservable() == null || position < 0) {
                return false;
            }
            if (position > getMessagesObservable().getDataList().size() - 1) {
                return false;
            }
            return true;
        }

        @Override
        protected ArrayListObservable getMessagesObservable() {

            return GroupChattingActivity.this.messages;
        }

        @Override
        protected boolean isSoundOn() {

            return GroupChattingActivity.this.soundOn;
        }

        @Override
        protected void resendMessage(Message msg) {

            // Forwarded outgoing messages are forwarded again to this group. All others are resent
            // as normal chat messages.
            if (msg.isForwardOutgoing()) {
                // 重发转发的消息
                MessageForwarder.forwardMessage((Activity) context, msg, GroupChattingActivity.this.dataId, null);
            } else {
                // 重发聊天消息
                MessageForwardDispatcher.resendMessage((Activity) context, msg, GroupChattingActivity.this.dataId);
            }
        }

        @Override
        protected void onReachBottom() {
            // Reaching the bottom of the list clears the unread balloon that createMessageObserver
            // counts up.
            if (unreadBalloon != null) {
                unreadBalloon.clearUnread();
            }
        }

        @Override
        protected void onFileUploaded(int msg_type, boolean isUploadSuccess, String upload_file_name, String clientFilePath) {
            // Nothing is sent after a failed upload. After a successful one, type 1 goes out
            // through sendImageMessage, type 2 through sendVoiceMessage, and other types are
            // ignored.
            if (isUploadSuccess) {
                if (msg_type == 1) {
                    GroupMessageSender.sendImageMessage((Activity) context, GroupChattingActivity.this.dataId, upload_file_name, clientFilePath, null);
                } else if (msg_type == 2) {
                    GroupMessageSender.sendVoiceMessage((Activity) context, GroupChattingActivity.this.dataId, upload_file_name, clientFilePath, null);
                }
            }
        }
    }

    /**
     * 发言间隔倒计时监听。
     */
    private void onProhibitCountdown(Observable o, Object arg) {
        // Expects an int array of length 2; anything else is ignored. Element 0 picks the case: 0
        // shows the label with 30, and 1 hides it and toasts the cancel text. 2 shows element 1,
        // so {2, 12} displays 12.
        int[] prohibitedInfo = (int[]) arg;
        if (prohibitedInfo != null && prohibitedInfo.length == 2) {
            if (prohibitedInfo[0] == 0) {
                prohibitTextView.setVisibility(View.VISIBLE);
                prohibitTextView.setText(String.valueOf(30));
            } else if (prohibitedInfo[0] == 1) {
                prohibitTextView.setVisibility(View.GONE);
                WidgetUtils.showToast(GroupChattingActivity.this,
                        getResString(R.string.bbs_send_message_prohibit_cancel), WidgetUtils.ToastType.OK);
            } else if (prohibitedInfo[0] == 2) {
                if (prohibitTextView.getVisibility() != View.VISIBLE) {
                    prohibitTextView.setVisibility(View.VISIBLE);
                }
                prohibitTextView.setText(String.valueOf(prohibitedInfo[1]));
            }
        }
    }

    /**
     * Runs on every change of the group message list and always redraws first. It then scrolls to
     * the bottom for the user's own new message or when the list is already at the bottom. In any
     * other case an added item increases the unread balloon by 1.
     */
    private AsyncObserver createMessageObserver() {
        return new AsyncObserver() {
            @Override
            public void onObservableChanged(Observable observable, Object o) {
                adapter.notifyDataSetChanged();
                if (o != null) {
                    // The change argument carries the item involved and whether it was an add.
                    // Only adds increase the unread count, so other update types just redraw.
                    ArrayListObservable.UpdateDataToObserver update = (ArrayListObservable.UpdateDataToObserver) o;
                    // 如果新增的item是自己发送的消息，那么列表需要直接向下滚动
                    Message message = (Message) update.getData();
                    if (message != null && message.isOutgoing()) {
                        if (adapter == null) {
                            return;
                        }
                        adapter.scrollToBottom();
                    } else if (adapter.isAtBottom()) {
                        if (adapter == null) {
                            return;
                        }
                        adapter.scrollToBottom();
                    } else if (update.getUpdateType() == ArrayListObservable.UpdateTypeToObserver.add) {
                        if (unreadBalloon != null) {
                            unreadBalloon.addUnreadCount(1);
                        }
                    }
                }
            }
        };
    }

    /**
     * Fired by the group message cache while this screen is registered in onResume; it only
     * redraws the list.
     */
    private AsyncObserver createNoticeObserver() {
        return new AsyncObserver() {
            @Override
            protected void onObservableChanged(Observable observable, Object data) {
                adapter.notifyDataSetChanged();

            }
        };

    }

    /**
     * Looks the group's list up again from the cache by id and removes the observer that
     * subscribeMessages added to it.
     */
    private void unregisterMessages(String dataId) {
        messages = MyApplication.getInstance().getAppContainer().getGroupMessageCache().getMessages(this, dataId);
        if (messages != null && messageObserver != null) {
            messages.deleteObserver(messageObserver);
        }
    }

    /**
     * 获取群成员发言权限
     */
    private void requestSpeakPermission() {
        Log.d(TAG, "获取群聊发言权限");
        // The task runs off the main thread; its result is applied to the input controls in
        // onPostExecute.
        new SpeechStatusTask().execute(dataId);
    }

    /**
     * Asks the server whether the whole group is muted and whether the current user may speak. It
     * then enables or disables the input controls to match.
     */
    protected class SpeechStatusTask extends LoadingDialogTask {
        private Object[] requestArgs = null;
        private UserEntity currentUser = null;

        public SpeechStatusTask() {
            super(GroupChattingActivity.this, false);
            // The local user is captured when the task is built; its uid is sent with the group id
            // in the query.
            currentUser = MyApplication.getInstance().getAppContainer().getLocalUserInfo();
        }

        @Override
        protected DataFromServer doInBackground(Object... paramVarArgs) {
            requestArgs = paramVarArgs;
            DataFromServer dataFromServer = null;
            // Only chat type 2 queries the server. Otherwise the result is null, which parses to
            // an empty list and changes nothing.
            if (chatType == 2) {
                String groupId = (String) paramVarArgs[0];
                dataFromServer = HttpRestHelper.querySpeechStatus(groupId, currentUser.getUser_uid());
            }
            return dataFromServer;
        }

        @Override
        protected void onPostExecute(Object output) {
            List<Integer> prohibitRightList = parseProhibitList(output);
            Log.i(TAG, "处理禁言UI:" + prohibitRightList);
            GroupEntity groupEntity = MyApplication.getInstance().getAppContainer().getGroupCache().findGroup(dataId);

            // Stops when the server gave no usable rights or the group is not in the cache.
            if (prohibitRightList.isEmpty() || Objects.isNull(groupEntity)) {
                return;
            }
            boolean isGroupOwner = GroupCache.isSelf(groupEntity.getG_owner_user_uid());
            Log.i(TAG, "是否为群主:" + isGroupOwner);
            if (isGroupOwner) {
                canSpeak = true;
            }
            // [1, 0] for a non-owner disables the controls and shows the forbidden hint. [1, 1]
            // enables them and sets canSpeak, leaving hint, colour and gravity as they are. Other
            // values, such as [0, 0] or [1, 0] for the owner, leave the controls unchanged.
            if (prohibitRightList.get(0) == 1 && prohibitRightList.get(1) == 0 && !isGroupOwner) {
                // 全员禁言
                sendVoiceButton.setEnabled(false);
                openFaceButton.setEnabled(false);
                plusButton.setEnabled(false);
                inputEdit.setEnabled(false);

                inputEdit.setHint(getResString(R.string.chat_message_input_hint_forbidden_speech));
                inputEdit.setHintTextColor(Color.BLACK);
                inputEdit.setGravity(Gravity.CENTER);
            } else if (prohibitRightList.get(0) == 1 && prohibitRightList.get(1) == 1) {
                // 【全群禁言】的情况下，有发消息权限的群成员
                canSpeak = true;
                sendVoiceButton.setEnabled(true);
                openFaceButton.setEnabled(true);
                plusButton.setEnabled(true);
                inputEdit.setEnabled(true);
            }
        }
    }

    /**
     * Shared toast for every action blocked while this group's mute entry reports prohibited.
     */
    private void showProhibitHint() {
        WidgetUtils.showToast(getActivity(),
                getResString(R.string.bbs_send_message_prohibit_hint),
                WidgetUtils.ToastType.INFO);
    }

    /**
     * Builds the mention helper for this group. It forwards every text change of the input box to
     * the helper and lets the helper edit the text through a listener. This is only called outside
     * BBS mode.
     */
    private void setupMentionInput() {
        mentionHelper = new MentionHelper(this, dataId);
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mentionHelper != null) {
                    mentionHelper.onTextChanged(s, start, before, count);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (mentionHelper != null) {
                    mentionHelper.beforeTextChanged(s, start, count, after);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mentionHelper != null) {
                    mentionHelper.afterTextChanged(s);
                }

            }
        };
        inputEdit.addTextChangedListener(textWatcher);
        MentionHelper.Listener listener = new MentionHelper.Listener() {
            @Override
            public void onDeleteMention(int startAtIndex, int endAtIndex) {
                // Removes the whole mention span between the two indexes in one step.
                inputEdit.getEditableText().replace(startAtIndex, endAtIndex, "");

            }

            @Override
            public void onInsertMention(String atName, int startAtIndex, int endAtIndex) {
                // Inserts the chosen name at the start index of the mention.
                inputEdit.getEditableText().insert(startAtIndex, atName);

            }
        };
        mentionHelper.setListener(listener);
    }

    // ==================== 聊天列表事件处理 ====================

    private void onVoiceClick(View v) {
        // While the mute entry reports prohibited, only the hint toast is shown. Otherwise record
        // permissions are requested, and the voice dialog opens from the permission callback.
        if (!MuteManager.getInstance().getMute(dataId).isProhibited()) {
            // 显示语音录音Dialog
            ChatRequests.requestRecordPermissions(GroupChattingActivity.this,
                    (observable, o) ->
                            showVoiceDialog(observable, o), null);
        } else {
            showProhibitHint();
        }
    }

    private void onSendClick(View v) {
        // Same mute gate as voice. ClearInputObserver runs after the send to reset the input and
        // record the send.
        if (!MuteManager.getInstance().getMute(dataId).isProhibited()) {
            sendText(new ClearInputObserver(this));
        } else {
            showProhibitHint();
        }
    }

    private void onProhibitTextClick(View v) {
        showProhibitHint();
    }

    private void onBackClick(View v) {
        finish();
    }

    /**
     * Checked means the message tone is off, so the stored flag is the inverse of isChecked. It is
     * saved for GroupEntity.WORLD_CHAT_GID, and the background, gravity and toast follow the new
     * state.
     */
    private void onSilenceToggled(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            PreferenceStore.setGroupMessageToneEnabled(getActivity(), false, GroupEntity.WORLD_CHAT_GID);
            silenceCheckBox.setBackgroundResource(R.drawable.multi_chatting_list_view_silence_on);
            silenceCheckBox.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            WidgetUtils.showToast(getActivity(),
                    getResString(R.string.bbs_group_chatting_msg_tone_opend),
                    WidgetUtils.ToastType.OK);
        } else {
            PreferenceStore.setGroupMessageToneEnabled(getActivity(), true, GroupEntity.WORLD_CHAT_GID);
            silenceCheckBox.setBackgroundResource(R.drawable.multi_chatting_list_view_silence_off);
            silenceCheckBox.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            WidgetUtils.showToast(getActivity(),
                    getResString(R.string.bbs_group_chatting_msg_tone_closed),
                    WidgetUtils.ToastType.OK);
        }
    }

    // ======================UI构建方法===========================

    private void onInputClick(View v) {
        // Tapping the input scrolls to the latest message and closes the face board and the plus
        // panel, so only the keyboard remains.
        adapter.scrollToBottom();
        faceBoard.hideFaceBoard();
        inputPanel.hide();
    }

    /**
     * Only gaining focus closes the face board and plus panel; losing focus does nothing.
     */
    private void onInputFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            faceBoard.hideFaceBoard();
            inputPanel.hide();
        }
    }

    /**
     * Down, up and move touches close the keyboard and both panels. Returning false lets the list
     * still handle the touch and scroll.
     */
    private boolean onListTouch(View v, MotionEvent e) {
        int action = e.getAction();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_MOVE) {
            ArrayUtils.hideKeyboard(this, inputEdit);
            inputPanel.hide();
            faceBoard.hideFaceBoard();
        }
        return false;
    }

    /**
     * Creates the dialog once and reuses it; onPause hides it and onDestroy dismisses it.
     */
    private void showVoiceDialog(Observable o, Object args) {
        adapter.scrollToBottom();
        if (sendVoiceDialog == null) {
            sendVoiceDialog = new SendVoiceDialog(this, dataId, ChatTypes.GROUP_CHAT);
        }
        sendVoiceDialog.show();
    }

    /**
     * Static so it holds the activity only through this explicit field. After a send completes it
     * empties the input and clears any quote. It also records the send with the group's mute entry
     * and clears mentions outside BBS mode.
     */
    private static class ClearInputObserver extends AsyncObserver {
        final GroupChattingActivity activity;

        @Override
        public void onObservableChanged(Observable observable, Object data) {
            activity.inputEdit.setText("");
            if (activity.quoteProvider != null) {
                activity.quoteProvider.clear();
            }
            MuteManager.getInstance().getMute(activity.dataId).recordMessageSent();

            if (!activity.isBbsMode()) {
                if (activity.mentionHelper != null) {
                    activity.mentionHelper.clear();
                }
            }
        }

        ClearInputObserver(GroupChattingActivity activity) {
            this.activity = activity;
        }
    }

    /**
     * 发消息（带@对象和引用信息）。
     */
    public void sendMessage(String msg, AsyncObserver observer) {
        if (mentionHelper != null) {
            Log.i(TAG, "@@ 当前被@的对象有：" + Arrays.toString(mentionHelper.getMentionedUsers().toArray()));
        }
        // Mentioned users and quote metadata are passed as null when their helpers are absent.
        GroupMessageSender.sendQuotedText(this, dataId, msg, mentionHelper != null ? mentionHelper.getMentionedUsers() : null, quoteProvider != null ? quoteProvider.getQuoteMeta(chatType, dataId) : null, observer);
    }

    /**
     * Sends whatever the input box holds right now; clearing happens later in the observer.
     */
    protected void sendText(AsyncObserver observer) {
        this.sendMessage(inputEdit.getText().toString(), observer);
    }

    /**
     * Builds the plus panel over bottomLayout. Each item either starts an activity whose result
     * comes back through onActivityResult, or calls a helper directly.
     */
    private void initBottomPanel() {
        inputPanel = new MoreActionsPanel(this, bottomLayout) {
            private void openCamera(Observable observable, Object o) {
                ActivityCompat.startActivityForResult(GroupChattingActivity.this.getActivity(),
                        ActivityIntents.shortVideoRecordIntent(GroupChattingActivity.this.getActivity()), 1006, null);
            }

            @Override
            protected void onItemClick(int position) {
                // Items 7 and 8 both use request code 1011 and differ only in filter: a friend
                // filter with type 2 and false, or a group filter with type 4 and true. Item 6
                // uses 1015 and the camera item 4 uses 1006.
                switch (position) {
                    case 1:
                        GroupChattingActivity.this.inputHelper.pickFromGallery();
                        break;
                    case 2:
                        GroupChattingActivity.this.inputHelper.takePhoto();
                        break;
                    case 3:
                        FileSender.chooseFile(GroupChattingActivity.this);
                        break;
                    case 4:
                        PermissionHelper.requestPermissions(GroupChattingActivity.this, (observable, o) -> openCamera(observable, o), null, true);
                        break;
                    case 6: {
                        Intent intent = ActivityIntents.locationChooseIntent(GroupChattingActivity.this.getActivity());
                        ActivityCompat.startActivityForResult(GroupChattingActivity.this.getActivity(), intent, 1015, null);
                        break;
                    }
                    case 7: {
                        TargetSourceFilter4Friend friendFilter = TargetSourceFilterFactory.createFriendFilter(GroupChattingActivity.this.chatType, GroupChattingActivity.this.dataId);
                        TargetSourceFilter4Group groupFilter = null;
                        Intent intent = ActivityIntents.targetChooseIntent(GroupChattingActivity.this.getActivity(), 2, null, friendFilter, groupFilter, null, null, null, false);
                        ActivityCompat.startActivityForResult(GroupChattingActivity.this.getActivity(), intent, 1011, null);
                        break;
                    }
                    case 8: {
                        TargetSourceFilter4Friend friendFilter = null;
                        TargetSourceFilter4Group groupFilter = TargetSourceFilterFactory.createGroupFilter(GroupChattingActivity.this.chatType, GroupChattingActivity.this.dataId);
                        Intent intent = ActivityIntents.targetChooseIntent(GroupChattingActivity.this.getActivity(), 4, null, friendFilter, groupFilter, null, null, null, true);
                        ActivityCompat.startActivityForResult(GroupChattingActivity.this.getActivity(), intent, 1011, null);
                        break;
                    }
                    case 9:
                        if (GroupChattingActivity.this.mentionHelper != null) {
                            GroupChattingActivity.this.mentionHelper.startMention(true);
                        }
                        break;
                    // Unlisted positions, such as 0 or 5, return before hide(), so the panel stays
                    // open.
                    default:
                        return;
                }
                hide();
            }

            @Override
            protected boolean supportsMention() {
                return GroupChattingActivity.this.isBbsMode();
            }
        };
    }

    /**
     * Wires the plus button, the input box and the list. The watcher below swaps between send and
     * plus buttons on every text event.
     */
    private void setupInputListeners() {
        plusButton.setOnClickListener(new SendBtnOnClickListener());
        inputEdit.setOnClickListener(view -> onInputClick(view));
        inputEdit.setOnFocusChangeListener((view, hasFocus) -> onInputFocusChange(view, hasFocus));
        // 有输入内容时显示发送按钮，否则显示+号按钮
        inputEdit.addTextChangedListener(new TextWatcher() {
            // Non-empty text shows the send button and hides plus; empty text does the reverse.
            // For example, typing "a" shows send, and deleting it brings plus back.
            private void updateButtons() {
                String text = inputEdit.getText().toString();
                if (text != null && text.length() > 0) {
                    sendButton.setVisibility(View.VISIBLE);
                    plusButton.setVisibility(View.GONE);
                } else {
                    sendButton.setVisibility(View.GONE);
                    plusButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateButtons();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                updateButtons();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateButtons();
            }
        });
        listView.setOnTouchListener((view, event) -> onListTouch(view, event));
    }

    /**
     * Finds the face board and its toggle button, binds the board to the input box and to the base
     * class, and keeps the plus panel and the toggle icon in step with the board.
     */
    private void initFaceBoard() {
        openFaceButton = (Button) findViewById(R.id.multi_chatting_list_view_openFaceBtn);
        faceBoard = (FaceBoardView) findViewById(R.id.i_faceboard);
        faceBoard.setInputEt(inputEdit);
        super.bindFaceBoard(this, faceBoard, inputEdit);  // 聊天键盘内的表情标签点击监听回调设置

        faceBoard.setOnToolBoxListener(new FaceBoardView.OnToolBoxListener() {
            @Override
            public void onFaceBoardHidden() {
                GroupChattingActivity.this.adapter.scrollToBottom();
                openFaceButton.setBackgroundResource(R.drawable.bbs_chatting_face_btn);
            }

            @Override
            public void onFaceBoardShown() {
                // Opening the face board closes the plus panel, so at most one of them is open.
                inputPanel.hide();
                GroupChattingActivity.this.adapter.scrollToBottom();
                openFaceButton.setBackgroundResource(R.drawable.bbs_chatting_keyboard_btn);
            }
        });

        openFaceButton.setOnClickListener(faceBoard.createToggleClickListener(1));
    }

    /**
     * Creates a placeholder list only if none exists yet. It then builds the unread balloon, whose
     * click scrolls to the bottom, and the adapter over listView.
     */
    private void initListAdapter() {
        // 数据源管理对象
        if (messages == null) {
            messages = new ArrayListObservable();
        }
        //  新消息提示气球视图组件
        unreadBalloon = new UnreadBalloon(this, R.id.multi_chatting_list_view_unreadBallonBtn) {
            @Override
            protected void onBalloonClick() {
                if (adapter != null) {
                    adapter.scrollToBottom();
                }
            }
        };
        // 消息列表adapter
        adapter = new MessageListAdapter(this, listView, chatType, dataId);
        // 为消息列表绑定适配器

        listView.setAdapter(adapter);
    }

    /**
     * The mute entry for this group reports countdown changes to onProhibitCountdown; onDestroy
     * sets the observer back to null.
     */
    private void registerProhibitListener() {
        MuteManager.getInstance().getMute(dataId).setObserver(GroupChattingActivity.this::onProhibitCountdown);
    }

    /**
     * Attaches to the cache's list for this group and points the adapter at its data. The observer
     * added here is removed in onDestroy through unregisterMessages.
     */
    private void subscribeMessages() {
        messageObserver = createMessageObserver();
        this.messages = MyApplication.getInstance().getAppContainer().getGroupMessageCache().getMessages(this, dataId);
        messages.addObserver(messageObserver);
        adapter.setListData(messages.getDataList());

        adapter.notifyDataSetChanged();
        // Jumps to the latest message only if the user has not already scrolled the list.
        if (!hasUserScrolled(listView)) {
            adapter.scrollToBottom();
        }
    }

    /**
     * Click handler for the plus button. It hides the keyboard and face board, then shows the plus
     * panel and scrolls to the bottom.
     */
    private class SendBtnOnClickListener implements View.OnClickListener {

        private Runnable clearEdit = new Runnable() {
            public void run() {
                inputPanel.show();
                adapter.scrollToBottom();
            }
        };

        @Override
        public void onClick(View v) {
            ArrayUtils.hideKeyboard(getActivity(), inputEdit);
            faceBoard.hideFaceBoard();
            if (!inputPanel.isShowing()) {
                // When the panel is closed, showing it waits 50 ms after the keyboard is hidden.
                // When it is already open, it is shown again and scrolled at once.
                bottomLayout.postDelayed(clearEdit, 50);
            } else {
                clearEdit.run();
            }
        }
    }

}
