/*
 * Shows and edits one chat group's settings. The group arrives through the launching intent, is
 * bound to the views in onInitData, and is redrawn from the single groupEntity field by
 * refreshGroupView whenever it changes. Server-side changes (rename, in-group nickname, notice,
 * leave, disband, mute) run through GroupRequestTask. That task picks the call from its first
 * argument and, on a "1" reply, patches groupEntity, stores it in the group cache and redraws.
 * Local switches write straight to preferences or the chat store, while the member, transfer and
 * all-member mute screens return their results through onActivityResult. Owner status is
 * recomputed from the owner uid on every check, so the owner and member action areas can flip
 * after a transfer.
 */
package com.selsatec.chat.logic.sns_group;

import com.selsatec.chat.MyApplication;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.WidgetUtils.ToastType;
import com.selsatec.android.widget.LoadingDialogTask;
import com.selsatec.android.widget.alert.AlertDialogs.AlertDialogBuilder;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.ChatMessageStore;
import com.selsatec.chat.cache.GroupCache;
import com.selsatec.chat.cache.ImageLoader;
import com.selsatec.chat.dto.GroupEntityExtend;
import com.selsatec.chat.logic.sns_friend.ChatInfoActivity;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.utils.ActivityIntents;
import com.selsatec.chat.utils.PreferenceStore;
import com.evaserver.chat.http.logic.dto.GroupEntity;
import com.evaserver.chat.http.logic.dto.UserEntity;
import com.evaserver.framework.dto.DataFromServer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Observable;

import app.chat.send.GroupMessageSender;
import app.chat.send.GroupNoticeSender;
import app.chat.tasks.AddFriendTask;
import core.AppContainer;
import util.StringUtils;

/**
 * Extends the loadable-activity base but never queries: queryData returns null and loading on
 * create is turned off in onInitData.
 */
public class GroupInfoActivity extends DataLoadableActivity
{
	/**
	 * Log tag for the mute-state and activity-result messages below.
	 */
	private static String TAG = "GroupInfoActivity";
	
	// 分为两类群信息界面：①群主；②普通群成员。不同的情况下界面所显示的操作项将有不同
	// 群主操作项：转让群聊、解散群聊；普通群员操作项：退出群聊
	
	private Button groupNameButton;
	private TextView groupNameText;
	private Button qrcodeButton;
	private Button ownerButton;
	private TextView ownerNameText;
	private Button nickNameInGroupButton;
	private TextView nickNameInGroupText;
	private Button msgNoPromptButton;
	/**
	 * Checked means the group is muted; the value is stored inverted as the message-tone flag, see
	 * onMsgNoPromptChanged.
	 */
	private CheckBox msgNoPromptSwitch;
	private Button msgForbiddenSpeechButton;//全员禁言仅群主可操作
	/**
	 * Shown only to the owner by refreshOwnerControls.
	 */
	private ViewGroup forbiddenSpeechLayout;
	private Button topButton;
	/**
	 * Mirrors whether the chat is pinned in the chat store under type 9.
	 */
	private CheckBox topSwitch;
	private Button showNickButton;
	/**
	 * Persisted through the group notify-sound preference; refreshToView reads it back from the
	 * same key.
	 */
	private CheckBox showNickSwitch;
	private ViewGroup noticeLayout;
	private TextView noticeView;
	private Button membersButton;
	/**
	 * Shows the member count followed by the people label.
	 */
	private TextView membersCountText;
	// 操作区里的邀请好友对所有人都可用
	private Button inviteButton;
	
	// 普通群成员操作项(仅非群主时显示)
	private ViewGroup memberButtonsLayout;
	private Button inviteExitGroupButton;
	// 群主操作项(仅群主时显示)
	private ViewGroup ownerButtonsLayout;
	private Button inviteTransferButton;
	private Button inviteDismissButton;
	
	// 聊天记录／删除聊天记录,同普通聊天界面功能差不多
	private Button searchHistoryButton;
	private Button clearHistoryButton;
	
	/**
	 * The group this screen edits. It is set from the intent in onPreInit, patched in place by
	 * GroupRequestTask, and replaced wholesale by transfer and mute results. Every handler reads
	 * it, so it must be non-null before the views are bound.
	 */
	private GroupEntityExtend groupEntity = null;
	
	/**
	 * 列出本群的成员
	 */
	private void onMembersClick(View v)
	{
		// Mode 1 lists members; the fourth argument tells the member screen whether the current
		// user owns the group. A RESULT_OK reply carries the new member count, handled in
		// onActivityResult.
		ActivityCompat.startActivityForResult(getActivity()
				, ActivityIntents.groupMemberIntent(getActivity()
						, 1 // 查看群成员
						, groupEntity.getG_id()
						, GroupCache.isSelf(groupEntity.getG_owner_user_uid()) 
						, null)
				, REQUEST_CODE_listMember
				, null);

	}
	
	/**
	 * 邀请一群好友进群
	 */
	private void onInviteClick(View v)
	{
		// Mode 2 invites friends; its result shares the member-count handling with the listing
		// request.
		ActivityCompat.startActivityForResult(getActivity()
				, ActivityIntents.groupMemberIntent(getActivity()
						, 2 // 邀请好友
						, groupEntity.getG_id()
						, GroupCache.isSelf(groupEntity.getG_owner_user_uid()) 
						, null)
				, REQUEST_CODE_inviteMember
				, null);
	}
	
	/**
	 * 解散群
	 */
	private void onDismissClick(View v)
	{
		// Ownership is checked inside the dialog method, not here.
		showDismissDialog();
	}
	
	/**
	 * 转让群
	 */
	private void onTransferClick(View v)
	{
		// Mode 3 picks the new owner; on RESULT_OK the returned group replaces groupEntity, which
		// can flip the owner and member action areas.
		ActivityCompat.startActivityForResult(getActivity()
				, ActivityIntents.groupMemberIntent(getActivity()
						, 3 // 转让群
						, groupEntity.getG_id()
						, GroupCache.isSelf(groupEntity.getG_owner_user_uid()) 
						, null)
				, REQUEST_CODE_transferMember
				, null);
	}
	
	/**
	 * 退出群（非创建群的群成员身份才会有）
	 */
	private void onExitClick(View v)
	{
		// Owners are turned away only after the dialog is confirmed, in onExitConfirm.
		showExitDialog();
	}
	
	/**
	 * 修改群内昵称
	 */
	private void onNickClick(View v)
	{
		showEditNickDialog();
	}
	
	/**
	 * 群命名
	 */
	private void onGroupNameClick(View v)
	{
		// Non-owners get a warning toast instead of the dialog.
		showEditNameDialog();
	}

	/**
	 * 查看或修改群公告（仅群主可修改）
	 */
    private void onNoticeClick(View v)
    {
    	// Non-owners may still open the notice read-only when it is non-empty.
    	showNoticeDialog();
	}

	private void onOwnerClick(View v)
	{
		// Opens a chat with the group owner's uid.
		AddFriendTask.openChat(getActivity(), this.groupEntity.getG_owner_user_uid(), null);
	}

	/**
	 * Runs one group change on the server behind a loading dialog. The first execute argument
	 * selects the request, and the rest are its parameters in the order the matching
	 * HttpRestHelper call takes. onPostExecute reads them back from requestArgs to patch
	 * groupEntity. Create a new instance per request, since the fields hold that request's state.
	 */
	protected class GroupRequestTask extends LoadingDialogTask
	{
		/**
		 * Request codes passed as args[0]; they must match the branches in both doInBackground and
		 * onPostExecute.
		 */
		private final static int groupEditGroupName = 0;
		private final static int groupEditNickNane = 1;
		private final static int groupEditGroupNotice = 2;
		private final static int groupExitRequest = 3;
		private final static int groupDismissGroup = 4;
		private final static int groupSetMute = 5;
		
		/**
		 * Set in doInBackground and read in onPostExecute to pick the follow-up; the default 0 is
		 * the rename code.
		 */
		private int requestType = 0; // 0=编辑群名|1=编辑群内昵称|2=编辑群公告|3=退出群|4=解散群|5=全员禁言
		/**
		 * Kept so onPostExecute can reuse the submitted values, e.g. requestArgs[1] is the new
		 * name, nickname, notice or mute value.
		 */
		private Object[] requestArgs = null;
		/**
		 * Read once at construction; the exit request requires it, and a successful notice edit
		 * records its uid as the editor.
		 */
		private UserEntity currentUser = null;
		
		private void finishActivity()
		{
			GroupInfoActivity.this.finish();
		}
		
		public GroupRequestTask()
		{
			super(GroupInfoActivity.this, GroupInfoActivity.this.getResString(R.string.general_submitting));
			currentUser = MyApplication.getInstance().getAppContainer().getLocalUserInfo();
		}

		@Override
		protected DataFromServer doInBackground(Object... args)
		{
			// Stored before dispatch so onPostExecute sees the same arguments.
			requestArgs = args;
			// args[0] must be an Integer code; any other type throws ClassCastException here.
			requestType = (Integer) args[0];
			if (requestType == groupEditGroupName)
			{
				//修改群名
		 		return HttpRestHelper.submitGroupNameModifyToServer((String)args[1], (String)args[2], (String)args[3], (String)args[4]);
			}
			else if(requestType == groupEditNickNane)
			{
				//修改群内昵称
				return HttpRestHelper.submitGroupNicknameModifyToServer((String)args[1], (String)args[2], (String)args[3]);
			}
			else if(requestType == groupEditGroupNotice)
			{
				//修改群公告
				return HttpRestHelper.submitGroupNoticeModifyToServer((String)args[1], (String)args[2], (String)args[3]);
			}
			else if(requestType == groupExitRequest)
			{
				// Leaving applies only to non-owners with a known local user; otherwise control
				// falls through to the failure result below.
				if(!isGroupOwner())
				{
					if(currentUser != null) 
					{
						//退群
						ArrayList<ArrayList<String>> memberCurrentAndEditlist = new ArrayList<ArrayList<String>>();
						// One row per member as [group id, user uid, nickname in group], holding
						// only the leaving user's row.
						ArrayList<String> memberRow = new ArrayList<String>();
						memberRow.add(groupEntity.getG_id());
						memberRow.add(currentUser.getUser_uid());
						memberRow.add(GroupCache.getNicknameInGroup(context, groupEntity.getG_id()));
						memberCurrentAndEditlist.add(memberRow);
						return HttpRestHelper.submitQuitGroupToServer(currentUser.getUser_uid(), GroupCache.getNicknameInGroup(context, groupEntity.getG_id()), groupEntity.getG_id(), memberCurrentAndEditlist);
					}
				}
			}
			else if(requestType == groupDismissGroup)
			{
				// The owner check is repeated here, so a non-owner request ends as a failure
				// without a server call.
				if(isGroupOwner()){
					//解散群
			 		return HttpRestHelper.submitDismissGroupToServer((String)args[1], (String)args[2], (String)args[3]);
				}
			}
			else if (requestType == groupSetMute) 
			{
				// The mute value arrives as an Integer followed by three strings; onPostExecute
				// stores args[1] as the group's shared_preferences.
				if (isGroupOwner()) 
				{
					return HttpRestHelper.submitGroupMuteToServer((Integer) args[1], (String) args[2], (String) args[3], (String) args[4]);
				}
			}
			
			// 错误时的返回
			DataFromServer dataFromServer = new DataFromServer();
			// Reached for an unknown code or a failed ownership or user check, so callers see an
			// unsuccessful result.
			dataFromServer.setSuccess(false);
			return dataFromServer;
		}

		@Override
		protected void onPostExecute(Object result)
		{
			GroupInfoActivity host = GroupInfoActivity.this;
			// The result is read as a status string: "1" is success, "2" marks a permission
			// refusal for notice and disband, and anything else is a plain failure.
			String value = (String) result;
			boolean success = "1".equals(value);
			// Defaults to the generic success or failure text; branches below may replace it or
			// clear it to null.
			String toastText = host.getResString(success ? R.string.user_info_update_success : R.string.general_faild);
			if(success)
			{
				if (requestType == groupEditGroupName) 
				{
					// 更新界面上的群名
					groupEntity.setG_name((String)requestArgs[1]);
					// 发出一个字符串类型的固定消息，而避免让用户手动发出
					GroupNoticeSender.sendGroupNameChangedNotice(GroupInfoActivity.this, groupEntity.getG_id(), groupEntity.getG_name());
				} 
				else if (requestType == groupEditNickNane) 
				{
					// 更新界面上的群内昵称
					groupEntity.setNickname_ingroup((String)requestArgs[1]);
				} 
				else if (requestType == groupEditGroupNotice) 
				{
					// 更新界面上的群通知
					groupEntity.setG_notice((String)requestArgs[1]);
					// The notice editor shown in showNoticeDialog becomes the current user, with
					// their in-group nickname and a minute-precision local time.
					groupEntity.setG_notice_updateuid(currentUser.getUser_uid());
					groupEntity.setG_notice_updatenick(GroupCache.getNicknameInGroup(context, groupEntity.getG_id()));
					groupEntity.setG_notice_updatetime(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
				}
				else if(requestType == groupExitRequest || requestType == groupDismissGroup)
				{
					// 从会话列表和群组列表中删除此群
            		AppContainer ac = MyApplication.getInstance().getAppContainer();
            		// Leaving or disbanding drops both the conversation and the cached group for
            		// this id.
            		ac.getChatMessageStore().removeGroupChat(groupEntity.getG_id());
        			ac.getGroupCache().removeGroupById(groupEntity.getG_id(), true);
				}
				else if (requestType == groupSetMute) 
				{	
					// The mute flag is stored first, so the notice sent next carries the new
					// value.
					groupEntity.setShared_preferences((Integer) requestArgs[1]);
					GroupNoticeSender.sendMuteNotice(GroupInfoActivity.this, groupEntity.getG_id(),
							groupEntity.getG_name(), groupEntity.getShared_preferences());
				}
				
				
				// 更新后存入最新的群组信息数据
				MyApplication.getInstance().getAppContainer().getGroupCache().updateGroup(groupEntity);
				// 更新界面显示
				refreshGroupView();
				
				// Disband and exit end the screen with result codes 2001 and 2002, so the caller
				// can tell which happened; the toast below still runs after finishActivity, using
				// the replaced text.
				if(requestType == groupDismissGroup)
				{
					// 群主解散群
					toastText = host.getResString(R.string.disband_group_tips);
            		host.setResult(2001);
	            	
            		finishActivity();
				}
				else if(requestType == groupExitRequest)
				{
					// 群成员退群
            		toastText = host.getResString(R.string.exited_this_group);
            		host.setResult(2002);
	            	
            		finishActivity();
				}
				else if (requestType == groupEditGroupNotice) 
				{
					String notice = (String) requestArgs[1];
					// Only a non-blank notice offers to announce it to the group. toastText is cleared
					// so that the confirmation dialog replaces the success toast.
					if (!StringUtils.isEmpty(notice, true)) {
						// Choosing to announce posts the notice into the group chat and then
						// closes this screen; declining keeps the screen open.
						new AlertDialogBuilder(GroupInfoActivity.this)
								.setTitle(host.getResString(R.string.notification_confirmed))
								.setMessage(host.getResString(R.string.group_edit_notice_notification))
								.setPositiveButton(host.getResString(R.string.announcement),
										(dialog, which) -> showNoticeConfirm(notice, dialog, which))
								.setNegativeButton(host.getResString(R.string.general_no), null)
								.show();
						toastText = null;
					}
				}
			}
			else
			{
				// 此时 = 2表示权限不足
				if(requestType == groupEditGroupNotice && "2".equals(value)) {
					// A "2" reply changes the text only for notice and disband; other failures
					// keep the generic text.
					toastText = host.getResString(R.string.not_the_group_master_edit_failure);
				}
				else if(requestType == groupDismissGroup && "2".equals(value)){
					toastText = host.getResString(R.string.not_the_group_master_disband_failure);
				}
			}
			
			// Null only after the announcement dialog was shown.
			if(toastText != null) {
				// 显示处理结果
				WidgetUtils.showToast(GroupInfoActivity.this, toastText, (success ? ToastType.OK : ToastType.WARN));
			}
		}

		private void showNoticeConfirm(String notice, DialogInterface dialog, int which)
		{
			// The message is the announcement label followed by the notice passed through
			// StringUtils.truncate with a limit of 450.
			String content = GroupInfoActivity.this.getResString(R.string.group_announcement) + StringUtils.truncate(notice, 450);
			// Sent as quoted text with the single-entry list "0"; the callback closes the screen
			// when the sender invokes it.
			GroupMessageSender.sendQuotedText(GroupInfoActivity.this, groupEntity.getG_id(), content, Collections.singletonList("0")
					, null, (observable, arg) -> onSendFinished(observable, arg));
		}

		private void onSendFinished(Observable observable, Object arg)
		{
			// Closes the screen whatever outcome is passed in arg.
			finishActivity();
		}
	}

	@Override
	protected void onPreInit()
	{
		Intent intent = getIntent();
		// Only the first entry of the intent's group arguments is used, and it must be a
		// GroupEntityExtend or the cast fails.
		groupEntity = (GroupEntityExtend)ActivityIntents.readGroupInfoArgs(intent).get(0);
	}

	@Override
	protected void onPostInit()
	{
		// The checkbox listeners write preferences on every change, so they must be attached after
		// refreshToView sets the initial states, or loading the screen would rewrite the stored
		// values.
		this.ownerButton.setOnClickListener(view -> onOwnerClick(view));
        this.qrcodeButton.setOnClickListener(view -> onQrcodeClick(view));
        this.msgNoPromptButton.setOnClickListener(view -> onMsgNoPromptClick(view));
        this.msgNoPromptSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onMsgNoPromptChanged(buttonView, isChecked));
        this.msgForbiddenSpeechButton.setOnClickListener(view -> onGroupForbidClick(view));
        this.topButton.setOnClickListener(view -> onTopClick(view));
        this.topSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onTopChanged(buttonView, isChecked));
        this.showNickButton.setOnClickListener(view -> onShowNickClick(view));
		this.showNickSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onShowNickChanged(buttonView, isChecked));
        this.groupNameButton.setOnClickListener(view -> onGroupNameClick(view));
        this.nickNameInGroupButton.setOnClickListener(view -> onNickClick(view));
		this.noticeLayout.setOnClickListener(view -> onNoticeClick(view));
        this.membersButton.setOnClickListener(view -> onMembersClick(view));
        this.inviteButton.setOnClickListener(view -> onInviteClick(view));
		this.inviteExitGroupButton.setOnClickListener(view -> onExitClick(view));
		this.inviteDismissButton.setOnClickListener(view -> onDismissClick(view));
		this.inviteTransferButton.setOnClickListener(view -> onTransferClick(view));
		clearHistoryButton.setOnClickListener(this::onClearHistoryClick);
		searchHistoryButton.setOnClickListener(this::onSearchHistoryClick);
	}

	private void onClearHistoryClick(View v)
	{
		showClearHistoryDialog();
	}

	private void onSearchHistoryClick(View v)
	{
		ChatInfoActivity.openSearchHistory(getActivity(), 1, groupEntity.getG_id());
	}

	private void onQrcodeClick(View v)
	{
		// Opens the join-group QR screen for this group id.
		startActivity(ActivityIntents.joinGroupQrIntent(getActivity(), groupEntity.getG_id()));
	}
	private void onMsgNoPromptClick(View v)
	{
		// Tapping the row only flips the checkbox; the change listener does the saving.
		msgNoPromptSwitch.setChecked(!msgNoPromptSwitch.isChecked());
	}
	private void onMsgNoPromptChanged(CompoundButton buttonView, boolean isChecked)
	{
		// Inverted: checked (do not disturb) stores tone enabled = false, and unchecked stores
		// true.
		PreferenceStore.setGroupMessageToneEnabled(this, !isChecked, groupEntity.getG_id());
	}

	private void onGroupForbidClick(View v) {
		// Passes the whole group and the owner flag; a RESULT_OK reply with an updated group
		// replaces groupEntity.
		ActivityCompat.startActivityForResult(getActivity()
				, ActivityIntents.groupForbiddenSpeechIntent(getActivity(), groupEntity, isGroupOwner()), REQUEST_CODE_groupForbiddenSpeech, null);
	}
	private void onTopClick(View v)
	{
		// Flips the checkbox so that onTopChanged persists the change.
		topSwitch.setChecked(!topSwitch.isChecked());
	}

	private void onTopChanged(CompoundButton buttonView, boolean isChecked)
	{
		// Pins or unpins the chat under type 9 with the group name, the same type that
		// refreshToView uses for isChatTop.
		ChatMessageStore.setChatTop(getActivity(), isChecked, 9, groupEntity.getG_id(), groupEntity.getG_name());
	}

	private void onShowNickClick(View v)
	{
		// Flips the checkbox so that onShowNickChanged persists the change.
		showNickSwitch.setChecked(!showNickSwitch.isChecked());
	}

	private void onShowNickChanged(CompoundButton buttonView, boolean isChecked)
	{
		// The show-nickname switch is saved through the notify-sound setter, and refreshToView
		// reads the same key back.
		PreferenceStore.setGroupNotifySoundEnabled(this, isChecked, groupEntity.getG_id());
	}
	
	/**
	 * Request codes must stay distinct, because onActivityResult dispatches on them.
	 */
	private static final int REQUEST_CODE_listMember = 1008;
	private static final int REQUEST_CODE_inviteMember = 1009;
	private static final int REQUEST_CODE_transferMember = 1010;
	private static final int REQUEST_CODE_groupForbiddenSpeech = 1020;
	/**
	 * Binds every view, then sets owner-dependent visibility and fills the fields from
	 * groupEntity. refreshOwnerControls and refreshToView need the lookups done first, or they hit
	 * null views.
	 */
	@Override
	protected void onInitData(Bundle savedInstanceState)
	{
		titleBarId = R.id.groupchat_groupinfo_title_bar;

		setContentView(R.layout.groupchat_groupinfo);

		groupNameButton = (Button)findViewById(R.id.groupchat_groupinfo_groupNameBtn);
		groupNameText = (TextView)findViewById(R.id.groupchat_groupinfo_groupName_text);
		qrcodeButton = (Button)findViewById(R.id.groupchat_groupinfo_qrcodeBtn);
        ownerButton = (Button) findViewById(R.id.groupchat_groupinfo_ownerBtn);
        ownerNameText = (TextView) findViewById(R.id.groupchat_groupinfo_ownerName_text);
		nickNameInGroupButton = (Button)findViewById(R.id.groupchat_groupinfo_nickNameInGroupBtn);
		nickNameInGroupText = (TextView)findViewById(R.id.groupchat_groupinfo_nickNameInGroup_text);
		msgNoPromptButton = (Button)findViewById(R.id.groupchat_groupinfo_msgNoPromtBtn);//群消息免打扰
		msgNoPromptSwitch = (CheckBox)findViewById(R.id.groupchat_groupinfo_msgNoPromt_switch);
		forbiddenSpeechLayout = (ViewGroup) findViewById(R.id.groupchat_groupinfo_ForbiddenSpeech_layout);
		msgForbiddenSpeechButton = (Button) findViewById(R.id.groupchat_groupinfo_msgForbiddenSpeechBtn);
		topButton = (Button)findViewById(R.id.groupchat_groupinfo_topBtn);//置顶聊天
		topSwitch = (CheckBox)findViewById(R.id.groupchat_groupinfo_top_switch);
		showNickButton = (Button)findViewById(R.id.groupchat_groupinfo_showNickBtn);//显示群昵称
		showNickSwitch = (CheckBox)findViewById(R.id.groupchat_groupinfo_showNick_switch);
		noticeLayout = (ViewGroup)findViewById(R.id.groupchat_groupinfo_notice_LL);
		noticeView = (TextView)findViewById(R.id.groupchat_groupinfo_noticeView);
		membersButton = (Button)findViewById(R.id.groupchat_groupinfo_membersBtn);
		membersCountText = (TextView)findViewById(R.id.groupchat_groupinfo_members_count);
		
		inviteButton = (Button)findViewById(R.id.groupchat_groupinfo_inviteBtn);
		ownerButtonsLayout = (ViewGroup) findViewById(R.id.groupchat_groupinfo_ownerBtns_ll);
		memberButtonsLayout = (ViewGroup) findViewById(R.id.groupchat_groupinfo_memberBtns_ll);
		inviteTransferButton = (Button)findViewById(R.id.groupchat_groupinfo_invite_transferBtn);
		inviteDismissButton = (Button)findViewById(R.id.groupchat_groupinfo_invite_dismissBtn);
		inviteExitGroupButton = (Button)findViewById(R.id.groupchat_groupinfo_invite_exitGroupBtn);
		searchHistoryButton = (Button) findViewById(R.id.groupchat_groupinfo_searhHistoryBtn);
		clearHistoryButton = (Button) findViewById(R.id.groupchat_groupinfo_clearhHistoryBtn);

		// 对群主/普通成员显示不同的操作项
		refreshOwnerControls();
		// 初始化标题
		this.setTitle(getResString(R.string.group_info_title));
		// 不显示进度条
		this.setLoadDataOnCreate(false);
		// 显示数据
		refreshToView(this.groupEntity);
	}
	
	/**
	 * 判断是否为群主
	 * 
	 * @return true表示当前用户是群主;false则是普通群员
	 */
	private boolean isGroupOwner()
	{
		// Compares the owner uid with the local user on each call, so a transfer that replaces
		// groupEntity changes the answer.
		return GroupCache.isSelf(this.groupEntity.getG_owner_user_uid());
	}
	
	/**
	 * 根据不同的身份刷新实际显示操作项（有的显示有的隐藏）
	 */
	private void refreshOwnerControls()
	{
		// 刷新或显示群主或群员的操作区
		if(isGroupOwner())
		{
			// 群主操作区
			this.ownerButtonsLayout.setVisibility(View.VISIBLE);
			// 群员操作区
			this.memberButtonsLayout.setVisibility(View.GONE);
			// 全员禁言
			this.forbiddenSpeechLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			// 群主操作区
			this.ownerButtonsLayout.setVisibility(View.GONE);
			// 群员操作区
			this.memberButtonsLayout.setVisibility(View.VISIBLE);
			// 全员禁言
			this.forbiddenSpeechLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * 重新刷新群信息各UI内容（如群名称、更新通知等）
	 */
	private void refreshGroupView()
	{
		// Visibility is redone first because an update such as a transfer may change the owner.
		refreshOwnerControls();
		
		refreshToView(groupEntity);
	}

	/**
	 * 修改群名对话框
	 */
	private void showEditNameDialog()
	{
		// 检查用户权限：是否具有群主权限
		if(!GroupCache.isSelf(groupEntity.getG_owner_user_uid())) {
			WidgetUtils.showToast(this, getResString(R.string.group_info_edit_group_name_wran), ToastType.WARN);
			return;
		}
		
		// 加载编辑群名的布局
		final LayoutInflater inflater = getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.groupchat_groupinfo_edit_gname
				, (ViewGroup) findViewById(R.id.groupchat_groupinfo_edit_gname_LL));

		final EditText nameView = (EditText)dialogView.findViewById(R.id.groupchat_groupinfo_edit_gnameView);
		
		nameView.setText(groupEntity.getG_name());
		
		new AlertDialogBuilder(this)
			.setTitle(getResString(R.string.group_info_group_name))
			.setView(dialogView)
			.setPositiveButton(getResString(R.string.general_save), (dialog, which) -> onEditNameConfirm(nameView, dialog, which))
			.setNegativeButton(getResString(R.string.general_cancel), null)
			.show();
	}

	private void onEditNameConfirm(EditText nameView, DialogInterface dialog, int which)
	{
		// Emptiness is tested on the raw text while the no-change test trims it. With an old name
		// "Team" and input " Team ", the trimmed text matches and nothing is sent. Otherwise the
		// untrimmed text is what gets submitted.
		String newValue = nameView.getText().toString();
		if(!StringUtils.isEmpty(newValue)) {
			// 检查新群名是否和旧的一致
			if(!groupEntity.getG_name().equals(nameView.getText().toString().trim()))
			{
				// 异步请求更新服务器数据
				new GroupRequestTask().execute(GroupRequestTask.groupEditGroupName
						, nameView.getText().toString()
						,groupEntity.getG_id()
						, MyApplication.getInstance().getAppContainer().getLocalUserInfo().getUser_uid()
						,GroupCache.getNicknameInGroup(this, groupEntity.getG_id()));
			}
		} else {
			// An empty name is refused with a long toast and no request.
			Toast.makeText(this, getResString(R.string.group_info_name_not_null), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 修改群成员昵称对话框
	 */
	private void showEditNickDialog()
	{
		// 加载编辑群内昵称的布局
		final LayoutInflater inflater = getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.groupchat_groupinfo_edit_nickname_in_group
				, (ViewGroup) findViewById(R.id.groupchat_groupinfo_edit_nickname_in_group_LL));
		
		final EditText nicknameView = (EditText)dialogView.findViewById(R.id.groupchat_groupinfo_edit_nickname_in_groupView);
		
		nicknameView.setText(groupEntity.getNickname_ingroup());
		
		new AlertDialogBuilder(this)
			.setTitle(getResString(R.string.group_info_my_group_nickname))
			.setView(dialogView)
			.setPositiveButton(getResString(R.string.general_save), (dialog, which) -> onEditNickConfirm(nicknameView, dialog, which))
			.setNegativeButton(getResString(R.string.general_cancel), null)
			.show();
	}

	private void onEditNickConfirm(EditText nicknameView, DialogInterface dialog, int which)
	{
		// 检查新昵称是否和旧的一致
		UserEntity currentUser = MyApplication.getInstance().getAppContainer().getLocalUserInfo();
		// Nothing is sent when there is no local user, when the stored nickname is null, or when
		// the trimmed input matches it. For example, a stored "abc" and input "abc " sends
		// nothing.
		if(currentUser != null && groupEntity.getNickname_ingroup() != null && !groupEntity.getNickname_ingroup().equals(nicknameView.getText().toString().trim())) 
		{
			// Arguments follow submitGroupNicknameModifyToServer: new nickname, group id, user
			// uid.
			new GroupRequestTask().execute(GroupRequestTask.groupEditNickNane, nicknameView.getText().toString(),groupEntity.getG_id(), currentUser.getUser_uid());
		}
	}

	/**
	 * 编辑群公告弹出对话框
	 */
    private void showNoticeDialog()
    {
    	// 非群主且群公告为空时提示无权编辑；否则显示群公告（仅群主可编辑）
    	if(!GroupCache.isSelf(groupEntity.getG_owner_user_uid()) 
    			&& StringUtils.isEmpty(groupEntity.getG_notice())) 
    	{
    		// With no notice there is nothing for a non-owner to read, so only a warning is shown.
    		WidgetUtils.showToast(this, getResString(R.string.group_info_group_edit_announcement_wran), ToastType.WARN);
    		return;
    	}

		final LayoutInflater inflater = getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.groupchat_groupinfo_edit_notice
				, (ViewGroup) findViewById(R.id.groupchat_groupinfo_edit_notice_LL));
		
		final ViewGroup updateUserinfoLayout = (ViewGroup)dialogView.findViewById(R.id.groupchat_groupinfo_edit_notice_updateUserInfo_LL);
		final ImageView lastEditAvatarView = (ImageView)dialogView.findViewById(R.id.groupchat_groupinfo_edit_notice_lastEditAvatarView);
		final TextView lastEditNameView = (TextView)dialogView.findViewById(R.id.groupchat_groupinfo_edit_notice_lastEditNameView);
		final TextView lastEditTimeView = (TextView)dialogView.findViewById(R.id.groupchat_groupinfo_edit_notice_lastEditTimeView);
		final EditText noticeView = (EditText)dialogView.findViewById(R.id.groupchat_groupinfo_edit_noticeView);
			
		// Ownership decides both whether the text is editable and whether a save button exists.
		boolean isGroupOwner = GroupCache.isSelf(groupEntity.getG_owner_user_uid());
		// The last-editor row is hidden when no editor uid is recorded.
		if(StringUtils.isEmpty(groupEntity.getG_notice_updateuid()))
		{
			updateUserinfoLayout.setVisibility(View.GONE);
		}
		else
		{
			UserEntity noticeEditor = MyApplication.getInstance().getAppContainer().getFriendCache().getUserByUid(groupEntity.getG_notice_updateuid());
			// Uses the editor's avatar file from the friend cache when the editor is known;
			// otherwise it passes a null file name along with the default drawable id.
			ImageLoader.loadImageFromContext(getActivity(), groupEntity.getG_notice_updateuid()
					, noticeEditor == null ? null : noticeEditor.getUserAvatarFileName()
					, lastEditAvatarView, 25, R.drawable.default_avatar_yuan_50_3x, false, false);
			lastEditNameView.setText(groupEntity.getG_notice_updatenick());
			lastEditTimeView.setText(groupEntity.getG_notice_updatetime());
		}
		
		noticeView.setEnabled(isGroupOwner);
		noticeView.setText(groupEntity.getG_notice());

		AlertDialogBuilder builder = new AlertDialogBuilder(getActivity())
				.setTitle(getResString(R.string.group_info_group_announcement_short))
				.setView(dialogView);
		// Non-owners get no save button, so the dialog is view-only for them.
		if (isGroupOwner) {
			builder.setPositiveButton(getResString(R.string.general_save), (dialog, which) -> onNoticeConfirm(noticeView, dialog, which));
		} else
			builder.setPositiveButton(null, null);
		builder.setNegativeButton(getResString(R.string.general_cancel), null).show();
	}

	private void showClearHistoryDialog()
	{
		new AlertDialogBuilder(getActivity())
				.setTitle(getResString(R.string.general_are_u_sure))
				.setMessage(getResString(R.string.group_info_confirm_to_clear_chat_content))
				.setPositiveButton(getResString(R.string.general_clear), (dialog, which) -> onClearConfirm(dialog, which))
				.setNegativeButton(getResString(R.string.general_cancel), null)
				.show();
	}

	private void showDismissDialog()
	{
		// An owner with no local user info gets neither the warning nor the dialog.
		if (!isGroupOwner()) {
			WidgetUtils.showToast(getActivity(), getResString(R.string.group_info_group_sismiss_wran), ToastType.WARN);
		} else if (MyApplication.getInstance().getAppContainer().getLocalUserInfo() != null) {
			new AlertDialogBuilder(getActivity())
					.setTitle(getResString(R.string.general_prompt))
					.setMessage(getResString(R.string.group_info_confirm_to_sismiss_group_msg))
					.setPositiveButton(getResString(R.string.general_ok), (dialog, which) -> onDismissConfirm(dialog, which))
					.setNegativeButton(getResString(R.string.general_cancel), null)
					.show();
		}
	}

	private void showExitDialog()
	{
		new AlertDialogBuilder(getActivity())
				.setTitle(getResString(R.string.general_prompt))
				.setMessage(getResString(R.string.group_info_confirm_to_exit_group_msg))
				.setPositiveButton(getResString(R.string.general_ok), (dialog, which) -> onExitConfirm(dialog, which))
				.setNegativeButton(getResString(R.string.general_cancel), null)
				.show();
	}

	private void onClearConfirm(DialogInterface dialog, int which)
	{
		// Type 9 matches the chat store calls above for this group.
		ChatInfoActivity.clearChatHistory(getActivity(), 9, groupEntity.getG_id());
	}

	private void onDismissConfirm(DialogInterface dialog, int which)
	{
		// Argument order matches submitDismissGroupToServer: owner uid, display nickname, group
		// id.
		new GroupRequestTask().execute(GroupRequestTask.groupDismissGroup,
				MyApplication.getInstance().getAppContainer().getLocalUserInfo().getUser_uid(), GroupCache.getDisplayNickname(getActivity(), groupEntity.getNickname_ingroup())
				,groupEntity.getG_id());
	}

	private void onNoticeConfirm(EditText noticeView, DialogInterface dialog, int which)
	{
		UserEntity currentUser = MyApplication.getInstance().getAppContainer().getLocalUserInfo();
		// A null stored notice blocks the request even for owners, as does an unchanged trimmed
		// text.
		if(currentUser != null && groupEntity.getG_notice() != null
				&& !groupEntity.getG_notice().equals(noticeView.getText().toString().trim()))
		{
			// 请求更新服务器数据（因为要角色权限，所以直接走Server查询个人最准确）
			new GroupRequestTask().execute(GroupRequestTask.groupEditGroupNotice, noticeView.getText().toString()
					, currentUser.getUser_uid(),groupEntity.getG_id());
		}
	}

	private void onExitConfirm(DialogInterface dialog, int which) {
		// Ownership is checked again at confirm time; owners get only a warning toast.
		if(!isGroupOwner()) {
			// The exit request takes no further arguments; doInBackground builds them from
			// groupEntity and the local user.
			new GroupRequestTask().execute(GroupRequestTask.groupExitRequest);
		} else {
			WidgetUtils.showToast(getActivity(), getResString(R.string.group_info_group_owner_sismiss), ToastType.WARN);
		}
	}

	@Override
	protected DataFromServer queryData(String... params)
	{
		// Nothing is loaded here: the data comes from the intent, and loading on create is turned
		// off.
		return null;
	}

	@Override
	protected void refreshToView(Object data)
	{
		// Anything that is not a group shows an error dialog and closes the screen.
		if(data == null || !(data instanceof GroupEntity)) 
		{
			AlertDialogBuilder builder = new AlertDialogBuilder(this);
			builder.setTitle(getResString(R.string.general_error));
			builder.setMessage(getResString(R.string.general_invalid_data));
			builder.setPositiveButton(getResString(R.string.general_ok), null);
			builder.show();
			finish();
			return;
		}
		
		GroupEntityExtend g = (GroupEntityExtend)data;

		Log.i(TAG,"全员禁言状态："+ g.getShared_preferences());
		groupNameText.setText(g.getG_name());
		ownerNameText.setText(g.getG_owner_name());
		nickNameInGroupText.setText(GroupCache.getDisplayNickname(this, g.getNickname_ingroup()));
		// Shown inverted: a disabled message tone checks the do-not-disturb box.
		msgNoPromptSwitch.setChecked(!PreferenceStore.isGroupMessageToneEnabled(this, g.getG_id()));//群消息免打扰
		// Ownership is read from the field, not from the group passed in.
		boolean isGroupOwner = GroupCache.isSelf(groupEntity.getG_owner_user_uid());

		topSwitch.setChecked(MyApplication.getInstance().getAppContainer().getChatMessageStore().isChatTop(9, g.getG_id()));//置顶聊天
		showNickSwitch.setChecked(PreferenceStore.isGroupNotifySoundEnabled(this, g.getG_id()));//显示群昵称
		// Uses the same isEmpty(..., true) check that onPostExecute applies before offering to
		// announce a notice; a blank notice shows a hint instead.
		boolean noticeIsEmpty = StringUtils.isEmpty(g.getG_notice(), true);
		noticeView.setText(noticeIsEmpty?getResString(R.string.group_info_group_announcement_tip):g.getG_notice());
		// A count of 12, for example, shows "12 " followed by the people label.
		membersCountText.setText(g.getG_member_count() +" "+getResString(R.string.number_of_people));
		membersButton.setText(isGroupOwner ? getResString(R.string.group_info_group_manage_members) : getResString(R.string.group_info_group_members));
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData)
	{
		super.onActivityResult(requestCode, resultCode, resultData);
		switch (requestCode) 
		{
			case REQUEST_CODE_listMember:
			case REQUEST_CODE_inviteMember:
				if(resultCode == Activity.RESULT_OK)
				{
					// The member screen returns the count as a string, which is stored and
					// redrawn.
					String groupMemberCount = resultData.getStringExtra("__currentGroupMemberCount__");//修改现在成员人数
					
					groupEntity.setG_member_count(groupMemberCount);
					// 重新刷新整个列表界面
					refreshGroupView();
				}
				// These returns skip the debug log at the end, so only the forbidden-speech and
				// unknown codes reach it.
				return;
			case REQUEST_CODE_transferMember:
				if(resultCode == Activity.RESULT_OK)
				{
					// A missing extra leaves the current group untouched.
					GroupEntityExtend groupInfo = (GroupEntityExtend) resultData.getSerializableExtra("__updatedGroupInfo__");
					if (groupInfo != null) {
						groupEntity = groupInfo;
						// 重新刷新整个列表界面
						refreshGroupView();
					}
				}
				return;
			case REQUEST_CODE_groupForbiddenSpeech:
				if(resultCode == Activity.RESULT_OK) {
					// Same replacement as the transfer case, but with its own extra key.
					GroupEntityExtend groupInfo = (GroupEntityExtend) resultData.getSerializableExtra("__updatedGroupForbiddenSpeechInfo__");
					if(groupInfo != null) {
						groupEntity = groupInfo;
						// 重新刷新整个列表界面
						refreshGroupView();
					}
				}
				break;
			default:
				break;
		}

		Log.d(TAG,"!!! onActivityResult-> requestCode="+requestCode);
	}
}
