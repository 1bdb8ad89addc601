/*
 * Runs a chat screen with a stranger. onPreInit reads the account, nickname and source type from
 * the intent and makes the account the chat's data id. onInitData builds the views, message
 * adapter, action panel and face board and loads cached messages, while onPostInit wires the click
 * handlers. Messages come from an ArrayListObservable owned by the chat message cache; an observer
 * on it refreshes the list and either scrolls down or counts unread, and a separate refresh
 * observer is given to the cache only between onResume and onPause. Sending text or voice, and
 * each plus-panel action, first checks whether the stranger is already a friend and, if so, offers
 * to open the friend chat instead.
 */
package com.selsatec.chat.logic.chat_guest;

import com.selsatec.chat.MyApplication;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.AbstractChattingActivity;
import com.selsatec.chat.logic.chat_root.face.FaceBoardView;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.sendvoice.SendVoiceDialog;
import com.selsatec.chat.logic.chat_root.targetchoose.TargetSourceFilterFactory;
import com.selsatec.chat.utils.ActivityIntents;
import com.selsatec.chat.utils.PreferenceStore;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import adapter.ChatMessageAdapter;
import app.filesend.FileSender;

import constants.ChatTypes;

import tempchat.FriendRequestSender;

import app.chat.MoreActionsPanel;

import guestchat.GuestMessageSender;
import sender.MessageForwarder;
import sender.MessageResender;

import panel.ActionPanel;
import chatui.UnreadBalloon;

import permission.PermissionHelper;
import request.ChatRequests;

import media.MediaInputHelper;

/**
 * 陌生人聊天界面。
 */
public class TempChattingActivity extends AbstractChattingActivity
{
	private Button backButton = null;
	private Button seeMoreButton = null;

    private TextView titleHintView = null;
    private TextView nickNameView = null;
    private ImageView silentIconView = null;
	private EditText messageEdit = null;
	private Button sendButton = null;
    private Button plusButton = null;
	private Button openFaceButton = null;
    private Button sendVoiceButton = null;
	private UnreadBalloon unreadBadge = null;
	private ListView listView = null;
    private LinearLayout rootLayout = null;
    private MediaInputHelper voiceRecorder = null;
    private SendVoiceDialog sendVoiceDialog = null;
	private FaceBoardView faceBoardView = null;

    private FrameLayout bottomContentFrame = null;
    private ActionPanel chattingPanel = null;
	private GuestMessageAdapter messageAdapter = null;

	/**
	 * Replaced by the cache's list in loadMessages and again in bindMessageObservable; the adapter
	 * reads whichever list is current through getMessagesObservable.
	 */
	private ArrayListObservable messageObservable = null;
	private AsyncObserver messageObserver = null;
    /**
     * Created during construction but handed to the cache only in onResume, after initListView has
     * created the adapter it notifies.
     */
    private AsyncObserver refreshObserver = createRefreshObserver();

	private String friendAccount = null;
    private String friendNickname = null;
	/**
	 * Passed on only to the friend request sent by the add-friend button.
	 */
	private int sourceType = 0;

	@Override
	protected ChatMessageAdapter getMessageAdapter()
	{
		return this.messageAdapter;
	}

	@Override
	protected EditText getInputEditText()
	{
		return this.messageEdit;
	}

    @Override
    protected void refreshMessageList()
    {
        // 需要刷新消息列表
        messageAdapter.notifyDataSetChanged();
    }

	public void sendText(String inputText, Observer messageSentObserver)
	{
		// A quote is attached for the current chat type and data id when a quote provider exists;
		// otherwise null is passed.
		GuestMessageSender.sendTextMessage(this, friendAccount, friendNickname, inputText, quoteProvider==null?null:quoteProvider.getQuoteMeta(chatType, dataId), messageSentObserver);
	}

	protected void sendInputText(Observer messageSentObserver)
	{
		// Sends whatever the editor holds; the text watcher keeps the send button visible only
		// while that text is non-empty.
		String inputText = messageEdit.getText().toString();
		sendText(inputText, messageSentObserver);
	}

	/**
	 * 子类读取自己的intent参数。
	 */
	@Override
	protected void onPreInit()
	{
		super.onPreInit();

		// The args list is read by position: account, nickname, then source type as an Integer; a
		// different order or type fails with ClassCastException here.
		ArrayList intentInfo = ActivityIntents.readTempChattingArgs(this.getIntent());
		friendAccount = (String)intentInfo.get(0);
        friendNickname = (String)intentInfo.get(1);
		sourceType = (Integer)intentInfo.get(2);

        // 聊天对象即为该陌生人
        dataId = friendAccount;
        chatTitle = friendNickname;
    }

	@Override
	protected void onPostInit()
	{
		// "打开"聊天对象信息的界面
		View.OnClickListener openProfileListener = this::onOpenInfoClick;

        // The nickname, title hint and see-more button all open the same chat-info screen.
        this.nickNameView.setOnClickListener(openProfileListener);
        this.titleHintView.setOnClickListener(openProfileListener);
        this.seeMoreButton.setOnClickListener(openProfileListener);

		// "发送语音"按钮点击时的监听器
        this.sendVoiceButton.setOnClickListener(this::onVoiceButtonClick);

		// "发送"按钮点击时的监听器
		this.sendButton.setOnClickListener(this::onSendTextClick);
		
        this.backButton.setOnClickListener(this::onBackClick);

		// "添加好友"按钮
		View.OnClickListener addFriendListener = this::onAddFriendClick;
		((Button)this.findViewById(R.id.temp_chatting_list_view_hint_addFriendBtn))
			.setOnClickListener(addFriendListener);

		// These listeners use views and the panel created in onInitData.
		bindListeners();
        // 注册list view的触摸事件
		bindMessageList(this, listView, messageAdapter);
	}

	/**
	 * 界面组件初始化等。
	 *
	 * @param savedInstanceState
	 */
	@Override
	protected void onInitData(Bundle savedInstanceState)
	{
		super.onInitData(savedInstanceState);
		// Init ui
		setContentView(R.layout.chatting_list_view_guest);
        this.messageEdit = (EditText)this.findViewById(R.id.temp_chatting_list_view_msgEdit);
		this.sendVoiceButton = (Button)this.findViewById(R.id.temp_chatting_list_view_sendVoiceBtn);
		this.sendButton = (Button)this.findViewById(R.id.temp_chatting_list_view_sendBtn);
        this.plusButton = (Button)this.findViewById(R.id.temp_chatting_list_view_plusBtn);
		this.nickNameView = (TextView)this.findViewById(R.id.temp_chatting_list_view_nickNameView);

		this.backButton = (Button)this.findViewById(R.id.temp_chatting_list_view_backBtn);
        this.seeMoreButton = (Button)this.findViewById(R.id.temp_chatting_list_view_seeMoreBtn);

        this.titleHintView = (TextView)this.findViewById(R.id.temp_chatting_list_view_titleHintView);
        this.silentIconView = (ImageView)this.findViewById(R.id.temp_chatting_list_view_silentIconView);
		this.listView = (ListView)this.findViewById(R.id.temp_chatting_list_view_listView);

		// 初始化消息显示ListView
		initListView();

        // 语音相关
        this.rootLayout = (LinearLayout)this.findViewById(R.id.chatting_list_view_rootLL);
        this.bottomContentFrame = (FrameLayout)this.findViewById(R.id.temp_chatting_list_view_bottomContentFL);
        // Handles the gallery and camera picks of the plus panel; its results return under request
        // codes 1001 and 1002.
        this.voiceRecorder = new MediaInputHelper(this, this.rootLayout
                , this.friendAccount, ChatTypes.TEMP_CHAT);
        initChattingPanel();

		// 表情初始化
		initFaceBoard();

		// Loaded last, once the adapter and list view exist.
		loadMessages();
	}

	/**
	 * 监听按钮和所有编辑框事件处理。
	 */
	private void bindListeners()
	{
		// Hides the keyboard and face board. When the panel is hidden it is shown 50 ms later;
		// when already visible it is shown again at once. Both paths end at the bottom of the
		// list.
		this.plusButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View paramView)
			{
				// 关闭小键盘
				ArrayUtils.hideKeyboard(getActivity(), messageEdit);

				faceBoardView.hideFaceBoard();

				if (!chattingPanel.isShowing())
                    // 稍微延迟一下，因为关闭小键盘可能需要一点点时间
					bottomContentFrame.postDelayed(()->
					{
						refreshAfterDelay();
					},50);
				else
                    clearPanelAndRefresh();
			}

			/**
			 * 延迟后的显示效果。
			 */
			private void refreshAfterDelay()
			{
                chattingPanel.show();

				// 并滚动到最后一条数据
                messageAdapter.scrollToBottom();
			}

			private void clearPanelAndRefresh()
			{
                chattingPanel.show();
				// 并滚动到最后一条数据
                messageAdapter.scrollToBottom();
			}
			
		});

        this.messageEdit.setOnClickListener(this::onMessageEditClick);
        this.messageEdit.setOnFocusChangeListener(this::onMessageEditFocus);

        messageEdit.addTextChangedListener(new TextWatcher()
		{
			// Swaps the two buttons: non-empty text shows send and hides plus, empty text does the
			// reverse. All three watcher callbacks rerun the same check.
			private void updateSendButtons()
			{
                String text = messageEdit.getText().toString();
				if (text != null && text.length() > 0)
				{
					sendButton.setVisibility(View.VISIBLE);
					plusButton.setVisibility(View.GONE);
				}
				else
				{
					sendButton.setVisibility(View.GONE);
					plusButton.setVisibility(View.VISIBLE);
				}
            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                updateSendButtons();
            }

            @Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
                updateSendButtons();
            }

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
                updateSendButtons();
            }
		});

        // listView的触摸监听事件
        this.listView.setOnTouchListener(this::onListTouch);
	}

	private void initChattingPanel()
	{
        this.chattingPanel = new MoreActionsPanel(this, this.bottomContentFrame)
		{
			@Override
            protected void onItemClick(int which)
            {
                // Every item is refused while the stranger is already a friend; the return skips
                // hide, so the panel stays open.
                if (blockIfAlreadyFriend())
                    return;

                // Items map as 1 gallery, 2 camera, 3 file, 4 short video after permission, 6
                // location, and 7 and 8 target choosers. Any other value, 5 included, returns
                // without hiding the panel.
                switch (which)
				{
                    case 1:
                        voiceRecorder.pickFromGallery();
						break;
                    case 2:
                        voiceRecorder.takePhoto();
						break;
                    case 3:
                        FileSender.chooseFile(TempChattingActivity.this.getActivity());
                        break;
                    case 4:
						{
                            PermissionHelper.requestPermissions(TempChattingActivity.this.getActivity()
                                    ,(Observable o, Object arg)->
                                    {
										Intent intent = ActivityIntents.shortVideoRecordIntent(TempChattingActivity.this.getActivity());
										// The result comes back as request code 1006 and is
										// handled by handleShortVideoResult.
										ActivityCompat.startActivityForResult(TempChattingActivity.this.getActivity(), intent, 1006, null);
									}, null, true);
						}
						break;
                    case 6:
						{
                            Intent intent = ActivityIntents.locationChooseIntent(TempChattingActivity.this);
                            ActivityCompat.startActivityForResult(TempChattingActivity.this.getActivity(), intent, 1015, null);
						}
                        break;
					case 7:
						{
                            // Both target-chooser items use request code 1011, so onActivityResult
                            // sends both to handleTargetChooseResult.
                            Intent intent1 = ActivityIntents.targetChooseIntent(TempChattingActivity.this.getActivity(), 2
                                    , null, TargetSourceFilterFactory.createFriendFilter(TempChattingActivity.this.chatType, TempChattingActivity.this.dataId), null
                                            , null, null, null, false);
                            ActivityCompat.startActivityForResult(TempChattingActivity.this.getActivity(), intent1, 1011, null);
						}
						break;
                    case 8:
						{
                            Intent intent1 = ActivityIntents.targetChooseIntent(TempChattingActivity.this.getActivity(), 4
                                    , null, null, null, null, null, null, true);
                            ActivityCompat.startActivityForResult(TempChattingActivity.this.getActivity(), intent1, 1011, null);
						}
						break;
                    default:
                        return;
					}
                // Reached only after one of the handled items.
                this.hide();
			}

			@Override
			protected boolean supportsMention()
			{
				return true;
			}
		};
		
    }

	/**
	 * 表情面板初始化。
	 */
	private void initFaceBoard()
	{
		// The face board writes into the same editor as the keyboard; shown and hidden, it swaps
		// the toggle button's icon and keeps the list at the bottom.
		openFaceButton = (Button) findViewById(R.id.temp_chatting_list_view_openFaceBtn);
		faceBoardView = (FaceBoardView) findViewById(R.id.i_faceboard);
		faceBoardView.setInputEt(messageEdit);
		super.bindFaceBoard(this, faceBoardView, this.messageEdit);

        this.faceBoardView.setOnToolBoxListener(new FaceBoardView.OnToolBoxListener()
		{
            @Override
            public void onFaceBoardHidden()
            {
                messageAdapter.scrollToBottom();
                openFaceButton.setBackgroundResource(R.drawable.chat_face_btn);
			}
			
            @Override
            public void onFaceBoardShown()
            {
                chattingPanel.hide();

                messageAdapter.scrollToBottom();
                openFaceButton.setBackgroundResource(R.drawable.chat_keyboard_btn);
			}
		});

		this.openFaceButton.setOnClickListener(this.faceBoardView.createToggleClickListener(1));
	}

	private void initListView()
	{
		// 初始化聊天数据源
		if (messageObservable == null)
			messageObservable  = new ArrayListObservable();

        // 消息未读气球
        this.unreadBadge = new UnreadBalloon(this, R.id.temp_chatting_list_view_unreadBallonBtn)
        {
            @Override
            protected void onBalloonClick()
            {
                if (messageAdapter != null)
                    messageAdapter.scrollToBottom();
            }
        };

        // Uses the chatType set in onCreate and the dataId set in onPreInit.
        this.messageAdapter = new GuestMessageAdapter(this,this.listView, chatType, dataId);

        this.listView.setAdapter(this.messageAdapter);
    }

	@Override
	public void onActivityResult(int requestCode,int resultCode, Intent data)
	{
		// The superclass sees every result first. Then 1001 and 1002 go to the media helper, 1004
		// to the file sender, 1011 and 1012 to target and forward handling, 1015 to location and
		// 1006 to short video. Other codes get no further handling.
		super.onActivityResult(requestCode, resultCode,data);

		if(requestCode == 1001 || requestCode == 1002)
        {
            voiceRecorder.handleActivityResult(requestCode, resultCode
                    , data);
        }
		else if (requestCode == 1004)
		{
			FileSender.handleChooseResult(this, requestCode, resultCode, data, ChatTypes.TEMP_CHAT, this.friendAccount, this.friendNickname);
		}
		else if (requestCode == 1011)
		{
			super.handleTargetChooseResult(this, this.messageAdapter, data);
		}
		else if(requestCode == 1012)
		{
			super.handleForwardChooseResult(this, this.messageAdapter, data);
		}
		else if (requestCode == 1015)
		{
			super.handleLocationChooseResult(this, data);
		}
		else if (requestCode == 1006)
		{
            super.handleShortVideoResult(data);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        // Set before super.onCreate, so it is already in place for everything that call runs.
        this.chatType = 1;
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onDestroy()
	{
        if(this.sendVoiceDialog != null)
		{
            this.sendVoiceDialog.dismiss();
		}

        if (messageAdapter != null)
			messageAdapter.release();

		// 移除消息监听
        bindMessageObservable(this.friendAccount);

		super.onDestroy();
	}

    @Override
	protected void onPause()
	{
		super.onPause();

        // Cleared so the cache stops pushing refreshes to a screen that is no longer in front.
        MyApplication.getInstance().getAppContainer().setCurrentChattingUid(null);
        MyApplication.getInstance().getAppContainer().getChatMessageCache().setRefreshObserver(null);

        if(this.sendVoiceDialog !=null)
            this.sendVoiceDialog.hide();
	}

    @Override
	protected void onResume()
	{
		super.onResume();

        // 根据该聊天对象的消息提示音设置显示静音图标
        silentIconView.setVisibility(PreferenceStore.isGroupMessageToneEnabled(this, this.friendAccount) ? View.GONE : View.VISIBLE);

		// 设置当前正在聊天的会话对象
		MyApplication.getInstance().getAppContainer().setCurrentChattingUid(this.friendAccount);

		// 设置消息更新界面的监听器
        MyApplication.getInstance().getAppContainer().getChatMessageCache().setRefreshObserver(this.refreshObserver);

		// 向服务端发起一个获取离线消息的请求
		MyApplication.getInstance().getAppContainer().getChatMessageStore().resetUnreadCount(8, this.friendAccount, 0, true);
	}

	/**
	 * 加载消息显示列表的数据。
	 */
	private void loadMessages()
	{
		nickNameView.setText(this.friendNickname);

		// The observer is attached before the adapter receives the list. The view then scrolls to
		// the bottom only if the user has not scrolled it.
		messageObserver = createMessageObserver();
        messageObservable = MyApplication.getInstance().getAppContainer().getChatMessageCache().getMessages(this, this.friendAccount);
        messageObservable.addObserver(messageObserver);
        messageAdapter.setListData(messageObservable.getDataList());

		// adapter更新数据源
        messageAdapter.notifyDataSetChanged();

		if(!this.hasUserScrolled(this.listView))
		    // 定位到最后一行
            messageAdapter.scrollToBottom();
	}

    /**
	 * 打开好友聊天界面。
	 */
    private void openProfile()
    {
		Intent intent = ActivityIntents.friendChattingIntent(this, this.friendAccount);
        startActivity(intent);
    }

	private AsyncObserver createMessageObserver()
	{
        // 当有消息变动时触发刷新界面
		return new AsyncObserver()
		{
			@Override
			public void onObservableChanged(Observable observable, Object data)
			{
                // Each change refreshes the list first. A non-null data must be an
                // UpdateDataToObserver whose payload, when present, is a Message.
                messageAdapter.notifyDataSetChanged();

				if(data != null)
				{
					ArrayListObservable.UpdateDataToObserver update = (ArrayListObservable.UpdateDataToObserver)data;

					// 本消息是本人发送的
					if(update.getData() != null && ((Message)update.getData()).isOutgoing())
					{
						if(messageAdapter == null)
							return;
						messageAdapter.scrollToBottom();
					}
					else
					{
						if(!messageAdapter.isAtBottom())
						{
							// 不在列表底部时，新增消息计入未读
							if (update.getUpdateType() == ArrayListObservable.UpdateTypeToObserver.add
									&& unreadBadge != null)
                                unreadBadge.addUnreadCount(1);

						}
						else
						{
							if(messageAdapter == null)
								return;

                            messageAdapter.scrollToBottom();
						}
					}
				}
			}
		};
	}

	private AsyncObserver createRefreshObserver()
	{
		return new AsyncObserver()
		{
			@Override
			public void onObservableChanged(Observable observable
                    , Object data)
			{
				// 刷新消息列表
                messageAdapter.notifyDataSetChanged();
			}
		};
	}

    /**
     * Called from onDestroy to detach this screen's observer from the cache's list.
     */
    private void bindMessageObservable(String finalTargetUID)
    {
        // 取出聊天对象的消息observable，并移除本界面的监听
        messageObservable = MyApplication.getInstance().getAppContainer().getChatMessageCache().getMessages(this, finalTargetUID);
        if (messageObservable != null && messageObserver != null)
            messageObservable.deleteObserver(messageObserver);
    }

    private boolean isFriend()
    {
        return MyApplication.getInstance().getAppContainer().getFriendCache().isFriend(this.friendAccount);
    }
	
	/**
	 * 聊天消息ListView使用的adapter。
	 */
	private class GuestMessageAdapter extends ChatMessageAdapter
	{
		public GuestMessageAdapter(Activity context, ListView listView, int chatType, String originalFrom)
		{
			// The adapter's scrolling reports back through onReachBottom, which clears the unread
			// balloon.
			super(context, listView, chatType, originalFrom, false);
		}

		@Override
		protected void resendMessage(Message msg)
		{
			// Forwarded messages are resent through the forwarder, all others through
			// MessageResender.
			if (msg.isForwardOutgoing())
				MessageForwarder.forwardMessage((Activity)context, msg, friendAccount, friendNickname, null);
			else
				MessageResender.resendMessage((Activity)context, msg, friendAccount, friendNickname);
		}

		@Override
		protected void onReachBottom()
        {
            // Reaching the bottom means every new message has been seen, so the balloon count is
            // reset.
            if (unreadBadge != null)
                unreadBadge.clearUnread();
        }

		@Override
        protected ArrayListObservable getMessagesObservable()
		{
			return messageObservable;
		}

		@Override
		protected void onFileUploaded(int chatType, boolean isCanDownload, String fileUrl, String fileTitle)
		{
			// Nothing is sent unless the upload can be downloaded. The chatType parameter hides
			// the field: 1 sends a file message, 2 a video message, and other values send nothing.
			if(isCanDownload)
			{
                if (chatType == 1)
                {
                    GuestMessageSender.sendFileMessage((Activity) context, friendAccount, friendNickname, fileUrl, fileTitle, null);
                }
				else if (chatType == 2)
				{
                    GuestMessageSender.sendVideoMessage((Activity) context, friendAccount, friendNickname, fileUrl, fileTitle, null);
				}

            }
        }
    }
	
	/**
	 * "发送语音"按钮监听器。
	 */
    private void onVoiceButtonClick(View v)
    {
        // Recording needs permission first; the voice dialog opens only from the permission
        // callback.
        if (blockIfAlreadyFriend())
            return;

        ChatRequests.requestRecordPermissions(getActivity(), (Observable o, Object arg)->
        {
			showSendVoiceDialog(o, arg);
        }, null);
    }

	/**
	 * "发送"按钮监听器。
	 */
    private void onSendTextClick(View v)
    {
        if (blockIfAlreadyFriend())
            return;

        // The editor and any quote are cleared only once the send observer fires.
        sendInputText((o, arg)->
        {
            onTextSent(o, arg);});
    }

	/**
     * 文本消息发送完成后清空发送框。
	 */
    private void onTextSent(Observable o, Object arg)
	{
		messageEdit.setText("");

		if(quoteProvider != null)
			quoteProvider.clear();
    }
	
	/**
	 * 返回按钮监听器。
	 */
    private void onBackClick(View v)
    {
        finish();//关闭当前界面
    }

	/**
     * 打开聊天对象信息界面的监听。
     */
    private void onOpenInfoClick(View v)
    {
        // Uses the nickname currently shown in the title, not the one read from the intent.
        startActivity(ActivityIntents.chatInfoIntent(getActivity(), this.friendAccount, this.nickNameView.getText().toString()));
    }
	
	/**
     * 发送语音显示界面。
	 */
    private void showSendVoiceDialog(Observable o, Object arg)
    {
        messageAdapter.scrollToBottom();

        // 显示发语音对话框
        if(sendVoiceDialog ==null)
            sendVoiceDialog = new SendVoiceDialog(getActivity(), this.friendAccount, ChatTypes.TEMP_CHAT);
        sendVoiceDialog.show();
    }
	
	/**
	 * messageEdit的onFocusChange监听器。
	 */
    private void onMessageEditFocus(View v, boolean hasFocus)
    {
        // Gaining focus closes both panels so the keyboard has the space.
        if (hasFocus)
        {
            faceBoardView.hideFaceBoard();
            chattingPanel.hide();
        }
    }
	
	/**
     * messageEdit的Click监听器。
	 */
    private void onMessageEditClick(View v)
    {
        messageAdapter.scrollToBottom();

        faceBoardView.hideFaceBoard();

        chattingPanel.hide();
    }
	
	/**
     * listView的触摸监听器：触摸列表时隐藏软键盘、"+"面板和表情面板。
     */
    private boolean onListTouch(View v, MotionEvent event)
    {
        // Down, up and move all hide the keyboard and both panels; returning false lets the list
        // still scroll and handle item clicks.
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:
                // 强制隐藏输入法键盘
                ArrayUtils.hideKeyboard(TempChattingActivity.this, messageEdit);
                chattingPanel.hide();
                faceBoardView.hideFaceBoard();
                break;
        }
        return false;
    }
  	
  	/**
  	 * 若已与对方是好友，则提示转到好友聊天界面。
  	 * @return true表示已是好友（本次操作被拦截）
  	 */
    private boolean blockIfAlreadyFriend()
    {
        // Returns true at once, before the user answers; confirming opens the friend chat and
        // closes this screen.
        if (isFriend())
        {
            // 隐藏软键盘
            ArrayUtils.hideKeyboard(getActivity(), messageEdit);
            // 打开一个提示框
            WidgetUtils.showConfirm(TempChattingActivity.this
					, MessageFormat.format(getResString(R.string.temp_chat_has_already_be_friend_confirm),
							TempChattingActivity.this.friendNickname)
					,getResString(R.string.temp_chat_has_already_be_friend_confirm_title)
                    , (o)->
                    {
                        // 转到好友聊天界面
                        goToProfileAndFinish(o);
                    }, null);

            return true;
        }

        return false;
    }
  	
	private void goToProfileAndFinish(Object data)
	{
		// The confirm callback's data argument is ignored.
		this.openProfile();
        finish();
	}
  	
  	private void onAddFriendClick(View v)
  	{
		// Sends the request with the source type read from the intent.
		FriendRequestSender.send(getActivity(), this.friendAccount, this.friendNickname, sourceType);
  	}
}
