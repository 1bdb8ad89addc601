/*
 * Runs the one-to-one chat screen for a single friend. It reads the friend uid and the
 * notification data from the launching intent, loads the friend from the friend cache, and binds
 * that friend's cached message list to a ListView adapter. It also wires up the input bar, emoji
 * board, plus menu, voice recording, gift popup and real-time voice calls. The base class calls
 * the init hooks onPreInit, onInitData and onPostInit, and each later hook uses the views and
 * adapter that earlier hooks created. Observers for messages, presence, token, incoming calls,
 * gifts and cache refreshes are registered on the shared app container in onResume or onCreate and
 * cleared in onPause or onDestroy, while results from launched screens come back through
 * onActivityResult by request code.
 */
package com.selsatec.chat.logic.chat_friend;

import com.selsatec.chat.MyApplication;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import app.util.ArrayUtils;
import app.util.AsyncObserver;

import com.selsatec.android.ArrayListObservable;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialogs;
import com.selsatec.chat.R;
import com.selsatec.chat.dto.UserEntityExtend;
import com.selsatec.chat.logic.chat_friend.gift.GiftPopup;
import com.selsatec.chat.logic.chat_friend.vv.OutgoingVoiceCallDialog;
import com.selsatec.chat.logic.chat_root.AbstractChattingActivity;
import com.selsatec.chat.logic.chat_root.face.FaceBoardView;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.VoipRecordMeta;
import com.selsatec.chat.logic.chat_root.sendvoice.SendVoiceDialog;
import com.selsatec.chat.logic.chat_root.targetchoose.TargetSourceFilterFactory;
import com.selsatec.chat.utils.ActivityIntents;
import com.selsatec.chat.utils.BroadcastUtils;
import com.selsatec.chat.utils.PreferenceStore;
import com.evaserver.chat.http.logic.dto.UserEntity;
import com.evaserver.chat.im.dto.QuoteMeta;

import app.call.CallControl;
import app.call.RealTimeVoiceWrapper;
import adapter.ChatMessageAdapter;
import app.filesend.FileSender;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import messaging.ChatEventObserver;
import friendchat.ContactPayloadParser;
import messaging.MessageForwarder;
import messaging.MessageResender;
import messaging.RealTimeObserver;
import observer.LiveStatusObserver;
import status.TokenObserver;

import constants.ChatTypes;

import chatui.UnreadBalloon;

import panel.ActionPanel;

import permission.PermissionHelper;
import request.ChatRequests;

import media.MediaInputHelper;

import menu.PlusMenu;

/**
 * 好友聊天界面。
 */
public class FriendChattingActivity extends AbstractChattingActivity
{
	private static final String TAG = "FriendChattingActivity";
	
	/** 界面元素start */
	private Button sendBtn = null;
	private EditText msgEdit = null;
	private Button voiceRecordBtn = null;
	private Button plusBtn = null;
	private Button backBtn = null;
	private Button seeMoreBtn = null;
	private TextView nickNameView = null;
	private ImageView silentIconView = null;
	private TextView liveStatusView = null;
	private ListView listView = null;
	/**
	 * Created in setupChatList(); many listeners and observers dereference it, so it must exist
	 * before any of them can fire.
	 */
	private ChatListAdapter listAdapter = null;
	/**
	 * Counts incoming messages that arrive while the list is scrolled up; it is cleared when the
	 * adapter reports reaching the bottom.
	 */
	private UnreadBalloon unreadBalloon = null;
	private Button openFaceBtn = null;
	private FaceBoardView faceBoard = null;

	/** 拍照、相册等多媒体输入处理类 */
	private MediaInputHelper mediaInputHelper = null;

	/** 语音消息发送对话框 */
	private SendVoiceDialog sendVoiceDialog = null;

	/** 聊天界面的根容器 */
	private LinearLayout rootLL = null;

	/** 附加数据start */
	// 好友Uid：当前界面“聊天数据的来源者”的uid
	private String friendUid = null;
	/** 是否从通知启动此界面 */
	private boolean fromNotification = false;
	/** 通知的时间（毫秒单位）  */
	private long notificationTime = 0;
	/** 附加数据end */

	/* ui 数据 */
	private ArrayListObservable messagesData = null;

	/**
	 * Created and attached in loadFriendInfo() only when the friend is found; otherwise it stays
	 * null, which unbindMessageList() checks before detaching.
	 */
	private AsyncObserver messagesObserver = null;

	/**
	 * Built in the field initializer so the same instance is added in onResume and removed in
	 * onDestroy; its callbacks touch liveStatusView, which is only assigned later in onInitData.
	 */
	private final AsyncObserver liveStatusObserver = createLiveStatusObserver();

	/**
	 * Kept so onDestroy can unregister the same receiver instance that initBroadcastReceivers()
	 * registered.
	 */
	private BroadcastReceiver remarkChangedReceiver = null;

	/**
	 * 底部工具内容FrameLayout
	 */
	private FrameLayout bottomContentFL = null;

	/**
	 * 附加功能菜单处理对象（此处的menu实际是在bottomContentFL容器中显示的）
	 */
	private ActionPanel plusMenu = null;

	/** 礼物赠送弹出窗口 */
	private GiftPopup giftPopup = null;

	/** 服务器通知数据处理者 */
	private Observer chatEventObserver = new ChatEventObserver(this);
	
	/** 实时语音聊天控制对象 */
	private CallControl realTimeVoice = null;
	
	/**
	 * Set in onInitData after realTimeVoice, because it is built from that wrapper's call
	 * listener; registered as the incoming voice call observer in onResume.
	 */
	private Observer realTimeObserver = null;

	/**
	 * Handed to the IM connection listener while the screen is resumed and removed again in
	 * onPause.
	 */
	private final Observer tokenObserver = new TokenObserver(this);

	/**
	 * 服务器花名册更改的异步处理类
	 */
	private AsyncObserver rosterObserver = createChatListObserver();
	
	/**
	 * 消息聊天列表adapter。
	 */
	private class ChatListAdapter extends ChatMessageAdapter
	{
		/**
		 * The base adapter receives dataId as chatGroupId, which equals friendUid for this screen,
		 * and false as its last argument.
		 */
		public ChatListAdapter(Activity context, ListView list, int chatType, String chatGroupId)
		{
			super(context, list, chatType, chatGroupId, false);
		}
		
		@Override
		protected ArrayListObservable getMessagesObservable()
		{
			// Reads the outer field on each call, so the adapter follows whichever list
			// loadFriendInfo() or unbindMessageList() last stored there.
			return messagesData;
		}

		@Override
		protected void onVoipRecordClicked(VoipRecordMeta meta)
		{
			// A voip type of 0 starts the voice call flow after the permission check; any other
			// type goes through bindSendCallback(), which opens the outgoing video call screen.
			if(meta.getVoipType() == 0)
			{
				bindVoiceCallCallback();
			}
			else
			{
				bindSendCallback();
			}
		}

		@Override
		protected void onContactCardClicked(int mType, boolean isMySendToChat, String fromUid, String payload)
		{
			// 回调：当点击名片消息体时，弹出的名片操作界面 
			{
				// Type 1 opens a friend card and type 2 a group card; any other type does nothing.
				if(mType == 1)
				{
					ContactPayloadParser.openFriendCard((Activity)context
							, FriendChattingActivity.this.friendUid, fromUid, payload, null);
				}
				else if(mType == 2)
				{
					ContactPayloadParser.openGroupCard((Activity)context
							, FriendChattingActivity.this.friendUid, fromUid, payload, null);
				}
			}
		}

		@Override
		protected void onReachBottom()
		{
			// Clears the balloon once the user reaches the end, matching the message observer,
			// which stops counting while the list is at the bottom.
			if (unreadBalloon != null) unreadBalloon.clearUnread();
		}

		@Override
		protected void resendMessage(Message messageEntity)
		{
			// A forwarded outgoing message is forwarded again. Any other message is resent as
			// itself.
			if (messageEntity.isForwardOutgoing())
			{
				MessageForwarder.forwardMessage((Activity) context, messageEntity, dataId, null);
			}
			else
			{
				MessageResender.resendMessage((Activity)context, messageEntity, dataId);
			}
		}
	}

	@Override
	protected void onPreInit()
	{
		super.onPreInit();
		// 附加数据初始化
		ArrayList data = ActivityIntents.readRealTimeVoiceArgs(getIntent());
		// The arguments are read by position: uid, from-notification flag, then notification time
		// in milliseconds; a missing or differently typed entry throws on the cast or the
		// unboxing.
		friendUid = (String) data.get(0);
		fromNotification = (Boolean) data.get(1);
		notificationTime = (Long) data.get(2);
		
		// dataId mirrors friendUid. chatTitle is set later from the nickname in loadFriendInfo().
		this.dataId = this.friendUid;
		// 稍后会重新赋值
		this.chatTitle = null;
	}

	@Override
	protected void onPostInit()
	{
		// One listener is shared by the live status text, the nickname and the see-more button, so
		// all three open the chat info screen; these views come from onInitData, so this hook must
		// run after it.
		View.OnClickListener listener = this::onNickNameClicked;
		this.liveStatusView.setOnClickListener(listener);
		this.nickNameView.setOnClickListener(listener);
		this.seeMoreBtn.setOnClickListener(listener);

		// 点击发送
		this.sendBtn.setOnClickListener(this::onSendButtonClicked);

		// 点击返回
		this.backBtn.setOnClickListener(this::onBackClicked);

		// 点击语音按钮
		this.voiceRecordBtn.setOnClickListener(this::onVoiceButtonClicked);

		setupInputListeners();
		
		// 父类的统一方法中设置控件监听
		super.bindMessageList(this, listView, listAdapter);
	}

	/**
	 * 初始化当前界面显示元素.
	 *
	 * @param savedInstanceState 原始系统默认参数
	 */
	@Override
	protected void onInitData(Bundle savedInstanceState)
	{
		super.onInitData(savedInstanceState);
		// The layout must be set before the findViewById calls below, or they return null.
		setContentView(R.layout.chatting_list_view_friend);

		this.msgEdit = findViewById(R.id.chatting_list_view_msgEdit);
		this.voiceRecordBtn = findViewById(R.id.chatting_list_view_voiceRecordBtn);
		this.sendBtn = findViewById(R.id.chatting_list_view_sendBtn);
		this.plusBtn = findViewById(R.id.chatting_list_view_plusBtn);
		this.nickNameView = findViewById(R.id.chatting_list_view_nickNameView);
		this.silentIconView = findViewById(R.id.chatting_list_view_silentIconView);
		this.liveStatusView = findViewById(R.id.chatting_list_view_liveStatusView);
		this.backBtn = findViewById(R.id.chatting_list_view_backToFriendsBtn);
		this.seeMoreBtn = findViewById(R.id.chatting_list_view_seeMoreBtn);
		this.rootLL = findViewById(R.id.chatting_list_view_rootLL);
		this.bottomContentFL = findViewById(R.id.chatting_list_view_bottomContentFL);
		this.listView = findViewById(R.id.chatting_list_view_listView);

		// 初始化消息列表
		this.setupChatList();
		
		// Runs after setupChatList() because it puts data into listAdapter; when the friend is
		// missing it shows a dialog instead of binding messages.
		loadFriendInfo();
		
		this.realTimeVoice  = new RealTimeVoiceWrapper(this);
		
		// Uses the call listener of realTimeVoice, so it must stay after the line that creates
		// that wrapper.
		this.realTimeObserver = new RealTimeObserver(this, this.realTimeVoice.getCallListener(), this.realTimeVoice);
	
		// 是否从通知启动此界面
		if(fromNotification)
		{
			// Example: a notification at time T opened at T + 30000 ms gives 30000 > 26000, so the
			// timeout dialog appears; opened at T + 20000 ms, the incoming call is passed to
			// realTimeObserver with the friend uid.
			long curTimestamp = System.currentTimeMillis();
			// 距通知时间超出26秒则提示已超时
			if(curTimestamp - notificationTime > 26 * 1000 )
			{
				new AlertDialogs.AlertDialogBuilder(getActivity())
				.setTitle(getResString(R.string.general_prompt))
				.setMessage(getResString(R.string.real_time_chat_be_request_from_notification_timeout_hint))
				.setPositiveButton(getResString(R.string.real_time_chat_be_request_from_notification_timeout_hint_btn)
						, this::onTimeoutRetry)
				.setNegativeButton(getResString(R.string.general_cancel), null)
				.show();
			}
			else
			{
				if(this.realTimeObserver != null)
					this.realTimeObserver.update(null, this.friendUid);
			}
		}
		
		// 多媒体处理类
		mediaInputHelper = new MediaInputHelper(this, rootLL, friendUid, ChatTypes.FRIEND);
		
		// 初始化附加功能菜单
		setupPlusMenu();

		// 初始化表情
		setupFaceBoard();
	}

	/**
	 * 重写父类finish()方法，避免在通话时误点back键退出
	 */
	@Override
	public void finish()
	{
		// 当有活动的实时对话时，提示用户
		if(this.realTimeVoice != null && this.realTimeVoice.isActive())
		{
			// Closing waits on the dialog: only the yes button ends the call and finishes, while
			// the no button leaves the screen open.
			new AlertDialogs.AlertDialogBuilder(this).setTitle(R.string.general_prompt)
					.setMessage(this.getString(R.string.real_time_chat_end_chatting))
					.setPositiveButton(R.string.general_yes, this::onEndChatConfirmed)
					.setNegativeButton(this.getString(R.string.general_no), null).show();
		}
		// 当没有活动的实时对话时，直接退出界面
		else
		{
			super.finish();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// These lines undo the registrations made in onResume, so events for this chat stop
		// reaching a paused screen.
		MyApplication.getInstance().getAppContainer().setCurrentChattingUid(null);

		MyApplication.getInstance().getAppContainer().getImConnectionListener().setTokenObserver(null);

		MyApplication.getInstance().getAppContainer().getImMessageReceiver().setVoiceCallComeObserver(null);
		// 离开页面时，取消服务器花名册更改的异步监听
		MyApplication.getInstance().getAppContainer().getChatMessageCache().setRefreshObserver(null);

		// Hidden rather than dismissed so the same dialog can be shown again; onDestroy dismisses
		// it.
		if (sendVoiceDialog != null)
		{ sendVoiceDialog.hide(); }
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// The silent icon is shown when the message tone preference for this uid is off.
		silentIconView.setVisibility(!PreferenceStore.isGroupMessageToneEnabled(this, friendUid) ? View.VISIBLE : View.GONE);

		// Each registration here is reversed in onPause, except the live status observer, which is
		// removed only in onDestroy through unbindMessageList().
		MyApplication.getInstance().getAppContainer().setCurrentChattingUid(friendUid);

		MyApplication.getInstance().getAppContainer().getImConnectionListener().setTokenObserver(this.tokenObserver);

		MyApplication.getInstance().getAppContainer().getImMessageReceiver().setVoiceCallComeObserver(this.realTimeObserver);

		// 设置好友上线或下线通知
		UserEntity.addLiveStatusChangeObs(liveStatusObserver);

		// 注册服务器花名册数据更改事件
		MyApplication.getInstance().getAppContainer().getChatMessageCache().setRefreshObserver(this.rosterObserver);

		// Resets this conversation's unread count each time the screen comes to the foreground.
		MyApplication.getInstance().getAppContainer().getChatMessageStore().resetUnreadCount(4, friendUid, 0, true);
		
		// 刷新在线状态显示
		refreshLiveStatus();
	}

	/**
	 * 按好友的在线状态设置标题栏中的在线/离线显示。
	 *
	 * @param friendUid 好友uid
	 * @param isOnline 是否在线
	 */
	private void setLiveStatus(String friendUid, boolean isOnline)
	{
		// Presence events arrive for every user, so an event for any uid other than this friend is
		// dropped.
		if (friendUid != null && friendUid.equals(this.friendUid))
		{
			if (isOnline)
			{
				liveStatusView.setText(R.string.chat_activity_livestatus_onlie_desc);
				WidgetUtils.setDrawableLeft(getActivity(), R.drawable.sns_friend_list_form_item_status_online_ico2,
						liveStatusView);
			}
			else
			{
				liveStatusView.setText(R.string.chat_activity_livestatus_offline_desc);
				WidgetUtils.setDrawableLeft(getActivity(), R.drawable.sns_friend_list_form_item_status_offline_ico2,
						liveStatusView);
			}
		}
	}

	/**
	 * 手动刷新聊天界面在线状态.
	 */
	private void refreshLiveStatus()
	{
		UserEntity friend = MyApplication.getInstance().getAppContainer().getFriendCache().getUserByUid(this.friendUid);
		// A friend missing from the cache is shown as offline.
		if (friend != null)
		{ setLiveStatus(this.friendUid, friend.isOnline()); }
		else
		{ setLiveStatus(this.friendUid, false); }
	}

	private void setTitleNickName(String nickNameWithRemark)
	{
		// Keeps chatTitle, left null by onPreInit, in step with the visible title.
		this.chatTitle = nickNameWithRemark;
		this.nickNameView.setText(nickNameWithRemark);
	}

	/**
	 * 创建消息数据变动的异步处理对象，用于刷新消息列表。
	 *
	 * @return 观察者对象
	 */
	private AsyncObserver createMessageObserver()
	{
		return new AsyncObserver()
		{
			@Override
			protected void onObservableChanged(Observable o, Object arg)
			{
				// The list is refreshed first so a newly added row exists before any scroll to the
				// bottom.
				listAdapter.notifyDataSetChanged();
				if (arg != null)
				{
					// arg is an UpdateDataToObserver. A message this side sent always scrolls to the end.
					// An incoming message scrolls only when the list is already at the bottom.
					// Otherwise each add event raises the unread balloon by 1, so three incoming
					// messages show 3.
					ArrayListObservable.UpdateDataToObserver update = (ArrayListObservable.UpdateDataToObserver) arg;
					// 来源为自己发送的消息
					if (update.getData() != null && ((Message)update.getData()).isOutgoing())
					{
						if(listAdapter == null)
						{ return; }
						listAdapter.scrollToBottom();
					}
					else
					{
						if (!listAdapter.isAtBottom())
						{
							// Only add events raise the count; updates or removals while scrolled
							// up leave the balloon unchanged.
							if (update.getUpdateType() == ArrayListObservable.UpdateTypeToObserver.add)
						    {
								if (unreadBalloon != null) unreadBalloon.addUnreadCount(1);
						    }
						}
						else
						{
							if(listAdapter == null)
							{ return; }
							listAdapter.scrollToBottom();
						}
					}
				}
			}
		};
	}

	/**
	 * 创建花名册数据变动的异步处理对象。
	 *
	 * @return 观察者对象
	 */
	private AsyncObserver createChatListObserver()
	{
		return new AsyncObserver()
		{
			@Override
			public void onObservableChanged(Observable o, Object arg)
			{
				// Any cache refresh redraws the list from the adapter's current data.
				listAdapter.notifyDataSetChanged();
			}
		};
	}

	/**
	 * 创建好友上线、下线事件的异步处理对象。
	 *
	 * @return 观察者对象
	 */
	private AsyncObserver createLiveStatusObserver()
	{
		// LiveStatusObserver routes presence changes to onOnline or onOffline with the sender uid,
		// which setLiveStatus() checks against friendUid.
		return new LiveStatusObserver()
		{
			@Override
			protected void onOffline(String fromUid, String toastOrLog)
			{
				setLiveStatus(fromUid, false);
			}

			@Override
			protected void onOnline(String fromUid, String toastOrLog)
			{
				setLiveStatus(fromUid, true);
				Log.i(TAG, toastOrLog + "上线了->，马上通过postValue通知ui！");
			}
			
		};
	}

	/**
	 * 解绑资源
	 *
	 * @param friendUid 好友uid
	 */
	private void unbindMessageList(String friendUid)
	{
		// The list is fetched again from the cache for this uid, so the observer is removed from
		// the list the cache currently holds; the field keeps pointing at that list.
		this.messagesData = MyApplication.getInstance().getAppContainer().getChatMessageCache().getMessages(this, friendUid);
		if (this.messagesData != null)
		{
			if (this.messagesObserver != null)
			{ this.messagesData.deleteObserver(messagesObserver); }
		}

		// 移除好友上线或离线事件监听
		UserEntity.removeLiveStatusChangeObs(liveStatusObserver);
	}

	/**
	 * 正在实时语音聊天时提示失败，否则启动目标界面。
	 */
	private void sendTextMessage()
	{
		// Uses the same active-call check as startVoiceChat(): while a real-time call is running,
		// a failure dialog is shown instead of a new call.
		if(this.realTimeVoice != null && this.realTimeVoice.isActive())
		{
			new AlertDialogs.AlertDialogBuilder(this.getActivity())
			.setTitle(getResString(R.string.general_faild))
			.setMessage(getResString(R.string.real_time_chat_request_at_real_time_voice_chating_for_source))
			.setPositiveButton(getResString(R.string.general_got_it), null)
			.show();
		}
		else
		{
			// Opens the outgoing video call screen for this friend. startVideoCallOutActivity()
			// does not use the nickname argument.
			FriendChattingActivity.startVideoCallOutActivity(this, friendUid, String.valueOf(this.nickNameView.getText()));
		}
	}

	/**
	 * 权限检查通过后调用sendTextMessage().
	 */
	private void bindSendCallback()
	{
		// When permission is granted, the helper calls onSendTextRequested(), which leads to
		// sendTextMessage() and the video call screen.
		PermissionHelper.requestPermissions(this, this::onSendTextRequested, null, true);
	}
	
	/**
	 * 发起实时语音聊天请求。
	 */
	private void startVoiceChat()
	{
		// 获取好友用户对象
		UserEntityExtend friend = MyApplication.getInstance().getAppContainer().getFriendCache().getFriendExtend(this.friendUid);
		
		// 当有活动的实时对话时，提示用户
		if(this.realTimeVoice != null && this.realTimeVoice.isActive())
		{
			// A second call is refused while one is active, so realTimeVoice never has to handle
			// two sessions.
			new AlertDialogs.AlertDialogBuilder(this.getActivity())
			.setTitle(getResString(R.string.general_faild))
			.setMessage(getResString(R.string.real_time_chat_request_at_real_time_voice_chating_for_source))
			.setPositiveButton(getResString(R.string.general_got_it), null)
			.show();
		}
		else
		{
			// A friend missing from the extended cache gets a warning toast instead of the call
			// dialog.
			if(friend != null)
			{
				OutgoingVoiceCallDialog outgoingVoiceCallDialog = new OutgoingVoiceCallDialog(getActivity(), this.friendUid){
					@Override
					protected void onCallRejected(){}
					@Override
					protected void onCallAccepted(){
						// Only accepting the outgoing dialog starts the call on realTimeVoice;
						// rejecting it leaves the wrapper idle.
						realTimeVoice.start(false, friendUid, -1);
					}
				};
				outgoingVoiceCallDialog.show();
			}
			else
			{
				WidgetUtils.showToast(getActivity(), getResString(R.string.general_invalid_data), WidgetUtils.ToastType.WARN);
			}
		}
	}
	
	/**
	 * 权限检查通过后发起实时语音聊天。
	 */
	private void bindVoiceCallCallback()
	{
		// Same permission path as bindSendCallback(), but it ends in startVoiceChat().
		PermissionHelper.requestPermissions(this, this::onVoiceCallRequested, null, true);
	}

	/**
	 * 发送输入框中的文本。
	 */
	private void bindSendTextCallback()
	{
		// Sends the input text with quote data; onSendDone clears the input and the quote when the
		// send path calls it back.
		this.sendTextMessage(this::onSendDone);
	}


	/**
	 * 以等待结果的方式启动好友信息界面.
	 *
	 * @param activity 上下文对象
	 * @param friendUid 好友uid
	 * @param friendNickname 好友昵称
	 */
	public static void startChatInfoActivityForResult(Activity activity, String friendUid, String friendNickname)
	{
		Intent intent = ActivityIntents.chatInfoIntent(activity, friendUid, friendNickname);
		// Request code 1017 is matched in onActivityResult, where result code 2002 closes this
		// screen.
		activity.startActivityForResult(intent, 1017);
	}

	/**
	 * 启动目标界面.
	 *
	 * @param activity 上下文对象
	 * @param friendUid 好友uid
	 * @param friendNickname 好友昵称（未使用）
	 */
	public static void startVideoCallOutActivity(Activity activity, String friendUid, String friendNickname)
	{
		// Only the uid goes into the intent; the nickname parameter is not used.
		Intent intent = ActivityIntents.videoCallOutIntent(activity, friendUid);
		activity.startActivity(intent);
	}
	
	/* 各种事件处理回调 */
	
	private void setupInputListeners()
	{
		// 点击加号
		this.plusBtn.setOnClickListener(new View.OnClickListener()
		{
			private void showPlusMenu()
			{
				// Scrolling after the menu opens keeps the last message visible above it.
				plusMenu.show();
				listAdapter.scrollToBottom();
			}

			private void showPlusMenuDelayed()
			{ this.showPlusMenu(); }

			@Override
			public void onClick(View v)
			{
				// The keyboard and emoji board are closed first so only one bottom panel is open
				// at a time.
				ArrayUtils.hideKeyboard(getActivity(), msgEdit);
				// 点击菜单时，关闭表情
				faceBoard.hideFaceBoard();
				// When the menu reports it is not ready, showing is retried once after 50 ms
				// through showPlusMenuDelayed(), which calls showPlusMenu(). No readiness check
				// is made on the delayed call.
				if (!plusMenu.isShowing())
				{
					bottomContentFL.postDelayed(this::showPlusMenuDelayed, 50);
				}
				else
				{ this.showPlusMenu(); }
			}
		});

		// 输入框点击后事件处理
		this.msgEdit.setOnClickListener(this::onInputClicked);

		// 输入框焦点事件处理
		this.msgEdit.setOnFocusChangeListener(this::onInputFocusChanged);

		// 输入框文本改变后切换发送按钮与加号按钮
		this.msgEdit.addTextChangedListener(new TextWatcher()
		{
			// Empty text shows the plus button and hides send, and any text does the reverse, so
			// one of the two is visible; all three watcher callbacks run this, so the state is
			// right at every step of an edit.
			private void updateSendButton()
			{
				String msgEditStr = msgEdit.getText().toString();
				if (msgEditStr == null || msgEditStr.length() <= 0)
				{
					sendBtn.setVisibility(View.GONE);
					plusBtn.setVisibility(View.VISIBLE);
				}
				else
				{
					sendBtn.setVisibility(View.VISIBLE);
					plusBtn.setVisibility(View.GONE);
				}
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{ this.updateSendButton(); }

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{ this.updateSendButton(); }

			@Override
			public void afterTextChanged(Editable s)
			{ this.updateSendButton(); }
		});

		// 触摸列表时隐藏键盘
		this.listView.setOnTouchListener(this::onListTouched);
	}

	/**
	 * 初始化附加功能菜单
	 */
	private void setupPlusMenu()
	{
		// Item ids 1 to 10 map to the actions below; each handled id hides the menu afterwards,
		// while an unknown id returns and leaves the menu open.
		this.plusMenu = new PlusMenu(this, this.bottomContentFL)
		{
			@Override
			protected void onItemClick(int viewId)
			{
				Intent intent = null;
				switch (viewId)
				{
					case 1:
						mediaInputHelper.takePhoto();
						break;
					case 2:
						mediaInputHelper.pickFromGallery();
						break;
					case 3:
						bindVoiceCallCallback();
						break;
					case 4:
						bindSendCallback();
						break;
					case 5:
						startGiftPopup();
						break;
					case 6:
						FileSender.chooseFile(FriendChattingActivity.this); // 选择文件
						break;
					case 7:
						// Short video recording also goes through the permission helper;
						// openShortVideo() starts the recorder with request code 1006, which
						// onActivityResult sends to handleShortVideoResult().
						PermissionHelper.requestPermissions(FriendChattingActivity.this, this::openShortVideo, null, true);
						break;
					case 8:
						intent = ActivityIntents.locationChooseIntent(FriendChattingActivity.this);
						// The result comes back under 1015 and is handled by
						// handleLocationChooseResult().
						ActivityCompat.startActivityForResult(FriendChattingActivity.this.getActivity(), intent, 1015, null);
						break;
					case 9:
						// Both target chooser launches share request code 1011, so their results
						// meet in handleTargetChooseResult(); this one filters targets by the
						// current chat type and dataId.
						intent = ActivityIntents.targetChooseIntent(FriendChattingActivity.this.getActivity()
								, 2
								, null
								, TargetSourceFilterFactory.createFriendFilter(FriendChattingActivity.this.chatType
										, FriendChattingActivity.this.dataId)
								, null, null, null, null, false);
						ActivityCompat.startActivityForResult(FriendChattingActivity.this.getActivity(), intent, 1011, null);
						break;
					case 10:
						intent = ActivityIntents.targetChooseIntent(FriendChattingActivity.this.getActivity()
								, 4
								, null
								, null
								, null, null, null, null, true);
						ActivityCompat.startActivityForResult(FriendChattingActivity.this.getActivity(), intent, 1011, null);
						break;
						
					default:
						return;
				}
				hide();
			}
			
			private void openShortVideo(Observable o, Object arg)
			{
				Intent intent = ActivityIntents.shortVideoRecordIntent(FriendChattingActivity.this);
				ActivityCompat.startActivityForResult(FriendChattingActivity.this.getActivity(), intent
						, 1006, null);
			}
		};
	}

	/**
	 * 设置表情组件
	 */
	private void setupFaceBoard()
	{
		this.openFaceBtn = findViewById(R.id.chatting_list_view_openFaceBtn);

		this.faceBoard = findViewById(R.id.i_faceboard);
		// The board writes chosen emoji into msgEdit, so msgEdit must already be found in
		// onInitData.
		this.faceBoard.setInputEt(this.msgEdit);

		super.bindFaceBoard(this, this.faceBoard, this.msgEdit);
		this.faceBoard.setOnToolBoxListener(new FaceBoardView.OnToolBoxListener()
		{
			@Override
			public void onFaceBoardHidden()
			{
				listAdapter.scrollToBottom();
				openFaceBtn.setBackgroundResource(R.drawable.chat_face_btn);
			}

			@Override
			public void onFaceBoardShown()
			{
				// Opening the emoji board closes the plus menu, just as the plus button closes the
				// emoji board.
				plusMenu.hide();
				listAdapter.scrollToBottom();
				openFaceBtn.setBackgroundResource(R.drawable.chat_keyboard_btn);
			}
		});

		this.openFaceBtn.setOnClickListener(this.faceBoard.createToggleClickListener(1));
	}

	/**
	 * 设置消息列表
	 */
	private void setupChatList()
	{
		// An existing list is kept; otherwise an empty one is made so the adapter has a list
		// before loadFriendInfo() runs.
		if(this.messagesData == null)
		{
			this.messagesData =  new ArrayListObservable();
		}
		
		this.unreadBalloon = new UnreadBalloon(this, R.id.chatting_list_view_unreadBallonBtn)
		{
			@Override
			protected void onBalloonClick()
			{
				if (listAdapter != null) listAdapter.scrollToBottom();
			}
		};

		// dataId was set to friendUid in onPreInit, so that hook must run before this one.
		this.listAdapter = new ChatListAdapter(this, this.listView, this.chatType, this.dataId);
		
		this.listView.setAdapter(listAdapter);
	}

	/**
	 * 加载好友信息。
	 */
	private void loadFriendInfo()
	{
		UserEntity friend = MyApplication.getInstance().getAppContainer().getFriendCache().getUserByUid(this.friendUid);

		// A friend who is not in the cache gets a dialog whose confirm button finishes the screen;
		// no message observer is attached in that case.
		if (friend == null)
		{
			new AlertDialogs.AlertDialogBuilder(getActivity())
			.setTitle(getResString(R.string.general_prompt))
			.setMessage(ArrayUtils.formatString(this, R.string.chat_has_been_not_lover_hint, friendUid))
			.setPositiveButton(getResString(R.string.general_got_it), this::onNoTimeoutConfirmed).show();
		}
		else
		{
			// 设置标题
			this.setTitleNickName(friend.getNickNameWithRemark());
			// 显示当前好友在线状态
			setLiveStatus(this.friendUid, friend.isOnline());
			// 注册消息数据监听
			messagesObserver = this.createMessageObserver();
			// The observer is attached before the adapter gets the list, so any later change to
			// the list triggers a refresh.
			messagesData = MyApplication.getInstance().getAppContainer().getChatMessageCache().getMessages(this, friend.getUser_uid());
			messagesData.addObserver(messagesObserver);
			this.listAdapter.setListData(messagesData.getDataList());
			this.listAdapter.notifyDataSetChanged();
			// The list is scrolled down unless the user is reading older messages.
			if(!hasUserScrolled(this.listView))
			{
				this.listAdapter.scrollToBottom();
			}
		}
	}
	
	/**
	 * Permission callbacks have the Observer shape, so these small adapters ignore both arguments.
	 */
	private void onSendTextRequested(Observable o, Object arg)
	{
		this.sendTextMessage();
	}
	
	private void onVoiceCallRequested(Observable o, Object arg)
	{
		this.startVoiceChat();
	}
	
	/**
	 * Runs as the send callback; clearing the text also switches the send button back to the plus
	 * button through the text watcher.
	 */
	private void onSendDone(Observable o, Object arg)
	{
		// 清空输入框
		msgEdit.setText("");
		// 清除引用数据
		if(this.quoteProvider != null)
		{
			this.quoteProvider.clear();
		}
	}

	/**
	 * 结束当前的实时聊天会话并退出界面。
	 */
	private void onEndChatConfirmed(DialogInterface di, int which)
	{
		// Calls super.finish() directly, since this.finish() would show the active-call dialog
		// again.
		this.realTimeVoice.stop(true);
		super.finish();
	}
	
	/**
	 * 输入框被点击时的动作。
	 * 
	 * @param v 输入框
	 */
	private void onInputClicked(View v)
	{
		listAdapter.scrollToBottom();
		// 底部工具栏收起
        faceBoard.hideFaceBoard();
        plusMenu.hide();
	}

	private void onInputFocusChanged(View v, boolean hasFocus)
	{
		if (hasFocus)
		{
			// 底部工具栏收起
			faceBoard.hideFaceBoard();
			plusMenu.hide();
		}
	}
	
	private boolean onListTouched(View v, MotionEvent event)
	{
		// 隐藏输入键盘和面板
		int action = event.getAction();
        // Panels close on down, move and up alike; returning false lets the ListView still handle
        // the touch for scrolling and item clicks.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP
        		|| action == MotionEvent.ACTION_MOVE)
        {
        	ArrayUtils.hideKeyboard(FriendChattingActivity.this, msgEdit);
        	plusMenu.hide();
        	faceBoard.hideFaceBoard();
        }
		return false;
	}
	
	private void onNickNameClicked(View v)
	{
		// The visible title text is passed as the nickname.
		FriendChattingActivity.startChatInfoActivityForResult(getActivity(), this.friendUid, this.nickNameView.getText().toString());
	}
	
	private void onSendButtonClicked(View v)
	{
		this.bindSendTextCallback();
	}

	private void onBackClicked(View v)
	{
		this.finish();
	}
	
	private void onVoiceRecordRequested(Observable o, Object arg)
	{
		listAdapter.scrollToBottom();
		// The recording dialog is created once and reused; onPause hides it and onDestroy
		// dismisses it.
		if (this.sendVoiceDialog == null)
		{ this.sendVoiceDialog = new SendVoiceDialog(this, this.friendUid, ChatTypes.FRIEND); }
		this.sendVoiceDialog.show();
	}
	
	private void onVoiceButtonClicked(View v)
	{
		// Recording only opens once the record permission request reports success through
		// onVoiceRecordRequested().
		ChatRequests.requestRecordPermissions(this.getActivity(), this::onVoiceRecordRequested, null);
	}
	
	/**
	 * 非好友提示确认后退出界面。
	 * 
	 * @param dialog 对话框
	 * @param whichButton 按钮
	 */
	private void onNoTimeoutConfirmed(DialogInterface dialog, int whichButton)
	{
		// Goes through this.finish(), so an active call still brings up the confirm dialog first.
		this.finish();
	}

	/**
	 * 超时提示的确认键被点击时的处理事件。 
	 * 
	 * @param dialog 对话框
	 * @param whichButton 按钮
	 */
	private void onTimeoutRetry(DialogInterface dialog, int whichButton)
	{
		// Sends a fixed prompt text to the friend, with no quote data and no callback.
		this.sendMessage(getResString(R.string.real_time_chat_be_request_from_notification_timeout_hint_message), false, null);
	}
	
	/**
	 * 发送文本消息。
	 * 
	 * @param msgStr 消息文本
	 * @param isQuote 是否带引用
	 * @param callback 结果回调
	 */
	public void sendMessage(String msgStr, boolean isQuote, Observer callback)
	{
		QuoteMeta quoteMeta = null;
		String uid = this.dataId;
		// Quote data is attached only when requested and a quote provider exists; otherwise
		// quoteMeta stays null.
		if(isQuote && this.quoteProvider != null)
		{
			quoteMeta = this.quoteProvider.getQuoteMeta(this.chatType, uid);
		}
		
		ContactPayloadParser.sendPlainText(this, uid, msgStr, quoteMeta, callback);
	}
	
	/**
	 * 发送输入框中的文字，超长时提示。
	 *  
	 * @param observer 发送后的回调
	 */
	protected void sendTextMessage(Observer observer)
	{
		// Example: 601 characters shows the too-long toast and keeps the text; 600 or fewer are
		// sent with quote data, and the observer then clears the input.
		if (this.msgEdit.getText().toString().length() > 600)
		{
			WidgetUtils.showToast(this.getActivity()
					, getResString(R.string.extremely_long_text)
					, WidgetUtils.ToastType.WARN);
		}
		else
		{ this.sendMessage(this.msgEdit.getText().toString(), true, observer); }
	}
	
	/**
	 * 消息列表的ChatMessageAdapter对象。
	 */
	@Override
	protected ChatMessageAdapter getMessageAdapter()
	{
		return listAdapter;
	}

	/**
	 * 聊天界面最下面的输入框组件。
	 */
	@Override
	protected EditText getInputEditText()
	{
		return msgEdit;
	}

	/**
	 * 注册好友备注更新的广播监听.
	 */
	@Override
	protected void initBroadcastReceivers()
	{
		super.initBroadcastReceivers();
		
		// The receiver is stored in the field as it is registered, so onDestroy can unregister the
		// same instance.
		BroadcastUtils.registerFriendRemarkReceiver(this, this.remarkChangedReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String friendUid = intent.getStringExtra("friend_uid");
                String friendNicknameWithRemark = intent.getStringExtra("friend_nickname_with_remark");
            	Log.i(TAG, "【好友备注更新】收到 (friendUid="+friendUid
            			+"，friendNicknameWithRemark="+friendNicknameWithRemark+") 已修改完成的广播通知！");
            	
            	// Remark broadcasts cover all friends; only the one for this chat updates the
            	// title and chatTitle.
            	if(friendUid != null && friendUid.equals(FriendChattingActivity.this.friendUid))
				{
            		setTitleNickName(friendNicknameWithRemark);
            		Log.i(TAG, "【好友备注更新】当前聊天界面标题更新成功！");
				}
            }
        });
	}
	
	/**
	 * 消息数据变动时刷新列表显示.
	 */
	@Override
	protected void refreshMessageList()
	{
		listAdapter.notifyDataSetChanged();
	}
	
	/**
	 * 弹出礼物赠送窗口.
	 */
	public void startGiftPopup()
	{
		// The popup is built and drawn once, then reused on later calls.
		if (this.giftPopup == null)
		{
			this.giftPopup = new GiftPopup(this, this.friendUid);
			this.giftPopup.initView();
			this.giftPopup.drawView();
		}
		// 底部居中显示
		this.giftPopup.showAtLocation(this.plusBtn, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		// Each request code goes to its own handler: 1001 and 1002 to media input, 1003 refreshes
		// the gift popup, 1004 file choice, 1006 short video, 1011 target choice, 1015 location,
		// 1012 forwarding and 1017 the chat info screen.
		if (requestCode == 1001
				|| requestCode == 1002)
		{
			Log.i(TAG, "选完照片后的回调-onActivityResult: " + requestCode + " " + resultCode);
			mediaInputHelper.handleActivityResult(requestCode, resultCode, intent);
		}
		else if (requestCode == 1003)
		{
			if (this.giftPopup != null)
			{ this.giftPopup.refresh(); }
		}
		else if (requestCode == 1004)
		{
			// 选择文件
			FileSender.handleChooseResult(this, requestCode, resultCode, intent, ChatTypes.FRIEND, this.friendUid, null);
		}
		else if (requestCode == 1006)
		{
			super.handleShortVideoResult(intent);
		}
		else if (requestCode == 1011)
		{
			super.handleTargetChooseResult(this, listAdapter, intent);
		}
		else if (requestCode == 1015)
		{
			super.handleLocationChooseResult(this, intent);
		}
		else if (requestCode == 1012)
		{
			super.handleForwardChooseResult(this, listAdapter, intent);
		}
		else if (requestCode == 1017)
		{
			// Only result 2002 from the chat info screen closes the chat; it goes through
			// finish(), so an active call prompts first.
			if(resultCode == 2002)
			{
				finish();
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Set before super.onCreate so any hook reached during that call already sees chatType 0;
		// setupChatList() and sendMessage() read it.
		this.chatType = 0;
		
		super.onCreate(savedInstanceState);
		
		// The gift observer stays registered for the whole life of the screen, not just while it
		// is resumed, and is cleared in onDestroy.
		MyApplication.getInstance().getAppContainer().getImMessageReceiver().setGiftObserver(chatEventObserver);
	
		if (this.giftPopup != null)
		{ this.giftPopup.initView(); }
	}

    @Override
	protected void onDestroy()
	{
		// Any running real-time call is ended when the screen is destroyed; realTimeVoice is
		// created in onInitData.
		this.realTimeVoice.stop(true);

		if (this.sendVoiceDialog != null)
		{ this.sendVoiceDialog.dismiss(); }

		if (this.listAdapter != null)
		{ this.listAdapter.release(); }

		// 清除消息数据的监听
		this.unbindMessageList(this.friendUid);

		MyApplication.getInstance().getAppContainer().getImMessageReceiver().setGiftObserver(null);

		if (this.giftPopup != null)
		{ this.giftPopup.destroy(); }

		// 注销广播接收者
		BroadcastUtils.unregisterFriendRemarkReceiver(this, this.remarkChangedReceiver);
		
		// The base class teardown runs last, after this screen's observers, dialogs and receivers
		// are released.
		super.onDestroy();
	}
}
