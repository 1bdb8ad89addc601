/*
 * Shows an incoming voice call as a dialog over the given activity, plays a ringtone, and keeps a
 * static flag that says whether such a dialog is showing. onCreate sets the flag, binds the views
 * and click listeners (which starts the ringtone), lets the window extend past the screen and
 * registers the remote-cancel observer. show() then requests permissions. An accept activates the
 * friend in the cache and sends the accept in the background. Both close paths unregister the
 * observer, and cleanup resets the flag. The protected hooks are empty for subclasses to override;
 * onAcceptCommitted runs on the worker thread.
 */
package com.selsatec.chat.logic.chat_friend.vv;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import app.util.AsyncTask2;
import async.TimeoutTimer;
import friendchat.ContactPayloadParser;
import friendchat.RealTimeVoiceCommands;
import permission.PermissionHelper;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.ImageLoader;
import com.selsatec.chat.logic.chat_root.model.VoipRecordMeta;
import com.selsatec.chat.utils.SoundPlayer;
import com.evaserver.chat.http.logic.dto.UserEntity;

import java.text.MessageFormat;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Dialog for an incoming voice call. Accepting and the caller's cancel close it through
 * finishDialog. Every other close goes through dismiss() and sends an abort.
 */
public class VoiceCallComeDialog
		extends
			AppCompatDialog
{
	/** 日志标签 */
	private static final String TAG = VoiceCallComeDialog.class
			.getSimpleName();

	/**
	 * The host activity, used as the context for strings, toasts, image loading and permission
	 * requests.
	 */
	private Activity activity = null;
	private String friendUid = null;

	/** 好友昵称 */
	private TextView nickNameView = null;
	private ViewGroup rejectBtn = null;
	private ViewGroup acceptBtn = null;

	private ImageView avatarView = null;

	private MediaPlayer player = null;
	
	/** 本次实时聊天好友信息 */
	private UserEntity friendEntity = null;
	
	/**
	 * Static, so it is shared by every instance. Whichever onCreate or cleanup ran last decides
	 * its value.
	 */
	private static boolean showing = false;

	/** 本对话框当前是否正在显示。 */
	public static boolean isDialogShowing()
	{
		return showing;
	}
	
	public VoiceCallComeDialog(Activity activity, String uid)
	{
		// The dialog style comes from resources; views are bound in onCreate, not here.
		super(activity, R.style.voice_call_dialog);

		this.activity = activity;
		this.friendUid = uid;
	}

	/**
	 * Reject and timeout close through here and send an abort. Accepting and the caller's cancel
	 * close through finishDialog instead.
	 */
	@Override
	public void dismiss()
	{
		//////// just as finish() BEGIN //////
		this.unregisterObserver();
		// The observer is unregistered before cleanup, so a late remote cancel cannot reach a
		// dialog that is closing.
		this.cleanup(false);
		//////// just as finish() END //////
		
		super.dismiss();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		////// just as init() BEGIN /////
		showing = true;
		////// just as init() END /////
		
		////// just as onCreate() BEGIN /////
		this.initUi();
		////// just as onCreate() END /////
		
		////// 设置窗口可延伸到屏幕之外 BEGIN ///// 
		try
		{
			// FLAG_LAYOUT_NO_LIMITS lets the window extend beyond the screen bounds. Any exception
			// is only logged and the dialog still opens.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, 
					WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
		}
		////// 设置窗口可延伸到屏幕之外 END /////
		
		this.registerObserver();
	}
	
	@Override
	public void show() {
		super.show();
		// Dialog.show() runs onCreate on first show, so rejectBtn already exists by the time a
		// denial clicks it.
		this.registerPermissionObserver();//动态权限监听器
	}
	
	// 注册两个观察者监听动态权限的响应事件（授权的和拒绝的）
	private void onPermissionDenied(Observable o, Object arg)
	{
		// Unchecked cast: the argument is expected to be the list of denied permission names.
		List<String> denied = (List<String>) arg;
		// MessageFormat puts the list's toString() into the resource string's placeholder.
		String hint = MessageFormat.format(this.activity.getResources().getString(R.string.rb_permission_fail_to_cancel),denied);// 格式化提示文字和被拒绝的权限列表
		
		Log.w(TAG, "[动态权限onDenied]" + hint);
		WidgetUtils.showToastLong(this.activity, hint, WidgetUtils.ToastType.WARN);
		// The click runs respond(false), which dismisses the dialog and sends the abort.
		this.rejectBtn.performClick();
	}
	private static void onPermissionGranted(Observable o, Object arg)
	{
	}
	private void registerPermissionObserver()
	{
		Observer ppObserverDenied = (obs, obj)->{
			onPermissionDenied(obs, obj);
		};
		
		Observer ppObserverGranted = (obs, obj) ->{
			onPermissionGranted(obs, obj);
		};	
		PermissionHelper.requestPermissions(this.activity,ppObserverGranted, ppObserverDenied, true);
	}

	/**
	 * Runs on the main thread right after respond(true) has started the background accept, so the
	 * outcome is not yet known.
	 */
	protected void onAccepted()
	{

	}

	/**
	 * Called from doInBackground on the worker thread, only when the code is 0, and before
	 * onPostExecute.
	 */
	protected void onAcceptCommitted()
	{

	}

	/**
	 * Called after finishDialog has already closed the dialog.
	 */
	protected void onAcceptFailed()
	{

	}

	/**
	 * Called after respond(false), which has already dismissed the dialog and started the abort.
	 */
	protected void onRejected()
	{

	}

	/**
	 * 实例化界面UI.
	 */
	private void initUi()
	{
		// bindViews must run first, because bindClickListeners dereferences the buttons it finds.
		this.bindViews();
		this.bindClickListeners();
	}

	private void bindClickListeners()
	{
		this.rejectBtn.setOnClickListener(v -> {
			this.onRejectClick(v);
		});
		this.acceptBtn.setOnClickListener(v -> {
			this.onAcceptClick(v);
		});
	}

	private void bindViews()
	{
		// The content view is set inside onCreate, so the findViewById calls below can find their
		// views.
		this.setContentView(R.layout.voice_call_come_dialog);
		// 设置触摸屏幕窗口外的时候该窗口是不能取消
		this.setCanceledOnTouchOutside(false);

		this.nickNameView = this
				.findViewById(R.id.chatting_real_time_voice_request_come_dialog_nickNameView);
		this.rejectBtn = this
				.findViewById(R.id.chatting_real_time_voice_request_come_dialog_rejectBtn);
		this.acceptBtn = this
				.findViewById(R.id.chatting_real_time_voice_request_come_dialog_acceptBtn);
		this.avatarView = this
				.findViewById(R.id.chatting_real_time_voice_request_come_dialog_target_avatarView);

		// null for a caller who is not in the friend cache. respond() looks the uid up again and
		// does not read this field.
		this.friendEntity = MyApplication.getInstance().getAppContainer().getFriendCache()
				.getUserByUid(this.friendUid);
		
		if (this.friendEntity != null)
		{
			ImageLoader.loadImageFromContext(this.activity,
					this.friendEntity.getUser_uid(),
					this.friendEntity.getUserAvatarFileName(), this.avatarView, 50,
					R.drawable.default_avatar_yuan_100_3x, true, false);

			this.nickNameView.setText(this.friendEntity.getNickname());
		}

		// 铃声播放器
		this.player = SoundPlayer.playCallingSound(this.activity, this.friendUid);
	}

	private void onRejectClick(View v)
	{
		this.respond(false);
		
		this.onRejected();
	}

	private void onAcceptClick(View v)
	{
		this.respond(true);
		
		this.onAccepted();
	}

	private void onRemoteCancel(Observable o, Object arg)
	{
		// showHint plays the end sound and shows a toast.
		this.showHint(this.activity.getString(R.string.real_time_chat_be_request_cancel));

		// The caller already cancelled, so the dialog closes without sending an abort.
		this.finishDialog();
	}

	/**
	 * Accepting a friend who is offline only shows a toast; a caller not in the friends list is
	 * answered.
	 */
	private void respond(boolean accept)
	{
		UserEntity currenUserEntity = MyApplication.getInstance().getAppContainer().getFriendCache()
				.getUserByUid(this.friendUid);

		// This label is only logged, and only when an accept succeeds.
		final String actionStr = accept ? "[Accepted.]" : "[Refused.]";
		// Example: a known friend who is offline, with accept = true, gives false || false ||
		// false. The else branch then shows a toast and leaves the dialog open and ringing. A
		// reject always takes this first branch.
		if (currenUserEntity == null || currenUserEntity.isOnline() || !accept)
		{
			if (accept)
			{
				new AsyncTask2()
				{
					@Override
					protected void onPostExecute(Object result)
					{
						this.onAcceptResult((Integer) result);
					}

					@Override
					protected void onPreExecute()
					{
						// Runs on the main thread before the send, so the ringing stops even if
						// the send is slow.
						try
						{
							if (player != null)
							{
								player.stop();
							}
						}
						catch (Exception e)
						{
							Log.w(TAG, e);
						}
					}

					@Override
					protected Integer doInBackground(Object... paramsNotUsed)
					{
						// The friend is activated in the cache before the accept is sent, whatever
						// the send's result turns out to be.
						MyApplication.getInstance().getAppContainer().getFriendCache()
								.activateFriend(friendUid);

						int code = RealTimeVoiceCommands.sendRealTimeVoiceAccept(activity, friendUid,
								MyApplication.getInstance().getAppContainer().getLocalUserInfo().getUser_uid());
						if (code == 0)
							onAcceptCommitted();
						return code;
					}

					protected void onAcceptResult(Integer code)
					{
						if (code == 0)
						{
							// 同意成功
							Log.d(TAG, actionStr);

							// Closes through finishDialog, so no abort follows a successful
							// accept.
							finishDialog();
						}
						else
						{
							// On failure the hint is shown, then the dialog closes without an
							// abort, then the onAcceptFailed hook runs.
							showHint(activity.getString(R.string.real_time_chat_be_request_agree_faild));

							finishDialog();
							
							onAcceptFailed();
						}
					}
				}.execute();
			}
			else
			{
				// Rejecting goes through dismiss(), which runs cleanup(false) and so sends the
				// abort.
				this.dismiss();
			}
		}
		else
		{
			// This branch is reached only when the cache entry is non-null, so bindViews has
			// already filled the nickname view.
			WidgetUtils.showToast(this.activity,
					this.nickNameView.getText() + " is offline.", WidgetUtils.ToastType.INFO);
		}
	}

	public void showHint(String hint)
	{
		// Unlike the two activities, every hint here plays the end sound and appears as a toast;
		// there is no hint view.
		SoundPlayer.playEndSound(this.activity);

		WidgetUtils.showToast(this.activity, hint, WidgetUtils.ToastType.INFO);
	}

	// ***************************** 超时无任何操作后自动挂断计时器 BEGIN
	// ********************************
	/** 30秒无操作的超时计时器 */
	private TimeoutTimer timeoutTimer = new TimeoutTimer(
			30 * 1000)
	{
		@Override
		protected void onTimeout()
		{

			// Fires after 30000 ms. dismiss() then sends the abort.
			WidgetUtils.showToastLong(activity,
					activity.getString(R.string.real_time_chat_be_request_timeout),
					WidgetUtils.ToastType.WARN);
			dismiss();
		}
	};

	// ***************************** 超时无任何操作后自动挂断计时器 END
	// **********************************

	/** 结束语音聊天并关闭对话框（不发送拒绝消息） */
	public void finishDialog()
	{
		//////// just as finish() BEGIN //////
		this.unregisterObserver();
		// cleanup(true) skips the abort. super.dismiss() avoids this class's dismiss(), which
		// would call cleanup(false).
		this.cleanup(true);
		//////// just as finish() END //////
		
		super.dismiss();
	}

	/**
	 * 结束通话界面时做的清理工作。
	 */
	public void cleanup(boolean accept)
	{
		// 取消超时计时器
		if (this.timeoutTimer != null)
		{
			// Nulling the field makes a repeated cleanup skip the cancel.
			this.timeoutTimer.cancel();
			this.timeoutTimer = null;
		}

		try
		{
			// 铃声停止
			if (this.player != null)
			{
				this.player.stop();
			}
		}
		catch (Exception e)
		{
			Log.w(VoiceCallComeDialog.TAG, e);
		}

		// 用finish()方法关闭界面时，发送拒绝邀请消息
		if(!accept)
		{
			// Sent asynchronously; its hint and call record follow after the dialog has already
			// closed.
			this.sendAbortRequest();
		}
		
		System.out.println("DDDDDDDDDDDD_finish时finishNotSendReject？"+accept);

		// This reset runs on both close paths, because dismiss() and finishDialog() both call
		// cleanup.
		showing = false;
	}

	/***
	 * 发送终止实时聊天消息请求.
	 */
	private void sendAbortRequest()
	{
		new AsyncTask2()
		{
			@Override
			protected Integer doInBackground(Object... paramsNotUsed)
			{
				int code = RealTimeVoiceCommands.sendRealTimeVoiceAbort(activity, friendUid,
						MyApplication.getInstance().getAppContainer().getLocalUserInfo().getUser_uid(), false, -1);
				
				return code;
			}

			protected void onAbortResult(Integer code)
			{
				// A call record is saved only when the abort was delivered; on failure only the
				// failure hint is shown.
				if (code == 0)
				{
					showHint(activity.getString(R.string.real_time_chat_be_request_abort));

					ContactPayloadParser.sendVoipRecord(MyApplication.getInstance(), friendUid,
							new VoipRecordMeta(0, 1), null);
				}
				else
				{
					showHint(activity.getString(R.string.real_time_chat_be_request_abort_faild));
				}
			}

			@Override
			protected void onPostExecute(Object result)
			{
				this.onAbortResult((Integer) result);
			}
		}.execute();
	}

	/**
	 * 注册对方取消语音请求的观察者.
	 */
	protected void registerObserver()
	{
		// The receiver holds a single voice-cancel observer: setting this one replaces any earlier
		// one, and unregisterObserver sets the slot to null.
		MyApplication.getInstance().getAppContainer().getImMessageReceiver().setVoiceCallCancelObserver(this.observer);
	}

	/**
	 * 取消注册对方取消语音请求的观察者.
	 */
	protected void unregisterObserver()
	{
		MyApplication.getInstance().getAppContainer().getImMessageReceiver().setVoiceCallCancelObserver(null);
	}
	
	/** 对方取消语音请求的观察者. */
	private Observer observer = (o, arg)->{
		// A field initialiser, so the observer exists before onCreate calls registerObserver.
		onRemoteCancel(o, arg);
	};
}
