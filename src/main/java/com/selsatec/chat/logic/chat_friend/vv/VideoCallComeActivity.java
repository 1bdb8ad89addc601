/*
 * Shows an incoming video call invitation from the friend whose uid comes from the launching
 * intent, plays a ringtone, and lets the user accept or reject. Accepting runs AcceptTask, which
 * stops the ringtone and sends the accept off the main thread. If that send succeeds it opens the
 * incoming video session, and either way it closes through endCall, so no refusal is sent. Closing
 * through finish(), whether from the reject button, a denied permission or the system, runs
 * cleanup(false), which sends a refusal in the background and saves a call record if that
 * succeeds. The caller's cancel reaches this screen only between onResume and onPause, because
 * that is when its observer is installed in the message receiver.
 */
package com.selsatec.chat.logic.chat_friend.vv;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.AsyncTask2;
import async.TimeoutTimer;
import app.call.P2PManager;
import friendchat.ContactPayloadParser;
import permission.PermissionHelper;
import app.image.StatusBarHelper;

import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.ImageLoader;
import com.selsatec.chat.logic.chat_root.model.VoipRecordMeta;
import com.selsatec.chat.utils.ActivityIntents;
import com.selsatec.chat.utils.SoundPlayer;
import com.evaserver.chat.http.logic.dto.UserEntity;
import com.evaserver.framework.dto.DataFromServer;

import java.text.MessageFormat;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * 视频聊天接收界面。
 */
public class VideoCallComeActivity extends DataLoadableActivity
{
	/** 日志标签 */
	static final String TAG = VideoCallComeActivity.class.getSimpleName();

	/** 好友昵称 */
	private TextView nickNameView = null;
	/**
	 * The single status line; each showHint call overwrites the previous text.
	 */
	private TextView hintView =null;
	private View acceptBtn = null;
	private View rejectBtn = null;
	private ImageView avatarView = null;
	
	/**
	 * Ringtone from SoundPlayer; both AcceptTask.onPreExecute and cleanup stop it, each inside
	 * try/catch so a failing stop is only logged.
	 */
	MediaPlayer player = null;

	/**
	 * Used as the friend-cache key, and parsed with Long.parseLong when an accept succeeds, so a
	 * non-numeric uid throws NumberFormatException at that point.
	 */
	String friendUid = null;

	@Override
	protected void onAfterCreate()
	{
	}

	@Override
	protected void onPreInit()
	{
		// onInitData uses this uid for the cache lookup and the ringtone.
		friendUid = ActivityIntents.readFriendUidForInit(this.getIntent());
	}

	@Override
	protected void onPostInit()
	{
		// The buttons are looked up in onInitData; if either is null, setting its listener here
		// throws NullPointerException.
		this.acceptBtn.setOnClickListener(v -> this.onAcceptClick(v));
		this.rejectBtn.setOnClickListener(v -> this.onRejectClick(v));
	}

	@Override
	protected void onInitData(Bundle savedInstanceState)
	{
		setContentView(R.layout.video_call_come_activity_v9);

		// 设置标题
		this.setTitle(this.getResString(R.string.video_call_come_asking));

		this.nickNameView = (TextView)this.findViewById(R.id.video_call_come_friendNickNameView);
		this.hintView = (TextView)this.findViewById(R.id.video_call_come_hintView);
		this.acceptBtn = this.findViewById(R.id.video_call_come_acceptBtn);
		this.rejectBtn = this.findViewById(R.id.video_call_come_rejectBtn);

		this.avatarView = this.findViewById(R.id.voipcall_avatarView);
		// Returns null for a caller who is not in the friend cache; the avatar and nickname then
		// keep their layout defaults.
		UserEntity ue = MyApplication.getInstance().getAppContainer().getFriendCache().getUserByUid(this.friendUid);
		if (ue != null)
		{
			ImageLoader.loadImageFromContext(this, ue.getUser_uid(),
					ue.getUserAvatarFileName(), this.avatarView, 60,
					R.drawable.default_avatar_yuan_50_3x, true, false);

			this.nickNameView.setText(ue.getNickname());
		}
		
		// The false argument shows the hint without playing a sound.
		this.showHint(this.getResString(R.string.video_call_come_invite_to), false);

		// 铃声播放器
		this.player = SoundPlayer.playCallingSound(this, this.friendUid);

		// queryData returns null and refreshToView is empty, so this class supplies no data to the
		// load.
		this.loadData(false);
		
		// Permissions are requested only after the views are bound, because the denial handler
		// clicks rejectBtn.
		this.registerPermissionObserver();// 动态权限监听器注册
	}

	@Override
	protected DataFromServer queryData(String... otherParams)
	{
		return null;
	}

	@Override
	protected void refreshToView(Object dataFromServer)
	{
	}


	
	// ***************************** 辅助工作线程类 BEGIN
	// **********************************************
	/**
	 * 接受视频聊天邀请的异步任务。
	 */
	class AcceptTask extends AsyncTask2
	{
		final VideoCallComeActivity owner;

		/**
		 * 构造函数。
		 */
		AcceptTask(VideoCallComeActivity owner)
		{
			super();
			this.owner = owner;
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// The result is the Integer that doInBackground returned.
			this.onAcceptResult((Integer) result);
		}

		@Override
		protected void onPreExecute()
		{
			// Runs on the main thread before the send starts, so the ringing stops at once even if
			// the network call is slow.
			try
			{
				if (owner.player != null)
				{
					owner.player.stop();
				}
			}
			catch (Exception e)
			{
				Log.w(VideoCallComeActivity.TAG, e);
			}
		}

		@Override
		protected Integer doInBackground(Object... paramsNotUsed)
		{
			// A code of 0 counts as success in onAcceptResult; any other value is treated as
			// failure.
			return ContactPayloadParser.sendVideoCallAccept(owner.getActivity(), owner.friendUid,
					MyApplication.getInstance().getAppContainer().getLocalUserInfo().getUser_uid());
		}

		protected void onAcceptResult(Integer code)
		{
			if (code == 0)
			{
				UserEntity ue = MyApplication.getInstance().getAppContainer().getFriendCache()
						.getUserByUid(owner.friendUid);

				// A caller not in the friends list is answered without a nickname.
				P2PManager.openIncomingVideo(owner.getActivity(), 2, Long.parseLong(owner.friendUid), ue != null ? ue.getNickname() : null);

				// The hint is set just before endCall closes the screen.
				owner.showHint(owner.getResString(R.string.video_call_come_received), false);
			}
			else
			{
				// 提示出错哦
				owner.showHint(owner.getResString(R.string.video_call_come_receive_failure), false);
			}
		
			// 结束本Activity
			owner.endCall();
		}
	}
	// ***************************** 辅助工作线程类 END
	// **********************************************

	/**
	 * 本类构造函数。
	 */
	public VideoCallComeActivity()
	{
		super();
	}

	@Override
	public void finish()
	{
		// Every close through finish() sends a refusal; endCall calls super.finish() directly, so
		// it skips this override.
		this.cleanup(false);
		super.finish();
	}

	/**
	 * 结束通话界面时做的清理工作。
	 */
	public void cleanup(boolean finishNotSendReject)
	{
		// 取消超时计时器
		if (this.timeoutTimer != null)
		{
			// Nulling the field makes a second cleanup skip the cancel.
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
			Log.w(VideoCallComeActivity.TAG, e);
		}

		// 用finish()方法关闭界面时，发送邀请拒绝消息
		if(!finishNotSendReject)
		{
			// The refusal goes out asynchronously, and its result is handled after the finish has
			// started.
			this.sendRefuse();
		}
	}

	/**
	 * 发送拒绝邀请消息。
	 */
	private void sendRefuse()
	{
		new AsyncTask2()
		{
			@Override
			protected void onPostExecute(Object result)
			{
				this.onRefuseResult((Integer) result);
			}

			@Override
			protected Integer doInBackground(Object... paramsNotUsed)
			{
				int code = ContactPayloadParser.sendVideoCallRefuse(getActivity(), friendUid,
						MyApplication.getInstance().getAppContainer().getLocalUserInfo().getUser_uid());

				return code;
			}

			protected void onRefuseResult(Integer code)
			{
				// A call record is saved only when the refusal was delivered; on failure only the
				// hint changes.
				if (code == 0)
				{
					// 提示
					showHint(getResString(R.string.video_call_come_refuse_invite), false);

					// 保存本次通话记录
					ContactPayloadParser.sendVoipRecord(
							MyApplication.getInstance(), friendUid,
							new VoipRecordMeta(1, 1), null);
				}
				else
				{
					showHint(getResString(R.string.video_call_come_send_refuse_failure), false);
				}
			}

		}.execute();
	}

	/** 结束视频聊天并关闭界面（不发送拒绝消息） */
	public void endCall()
	{
		// cleanup(true) skips the refusal. super.finish() avoids this class's finish(), which
		// would call cleanup(false) and send one.
		this.cleanup(true);
		super.finish();
	}

	/**
	 * 显示当前提示信息。
	 * 
	 * @param hint
	 *            提示信息
	 *            @param playSound true表示本新提示需要伴随声音，否则没有声音
	 */
	public void showHint(String hint, boolean playSound)
	{
		// Every caller in this class passes false, so no end sound is played from here.
		if (playSound)
			SoundPlayer.playEndSound(this.getActivity());
		this.hintView.setText(hint);
	}
	
	// ***************************** 超时无任何操作后自动挂断计时器 BEGIN
	// ********************************
	/** 30秒无操作的超时计时器 */
	private TimeoutTimer timeoutTimer = new TimeoutTimer(
			30 * 1000)
	{
		// Fires after 30 * 1000 = 30000 ms. It closes through endCall, so a timeout sends no
		// refusal.
		@Override
		protected void onTimeout()
		{
			WidgetUtils.showToastLong(getActivity(),
					getResString(R.string.video_call_come_ask_time_out),
					WidgetUtils.ToastType.WARN);
			endCall();
		}
	};
	// ***************************** 超时无任何操作后自动挂断计时器 END
	// **********************************

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The status bar flags are applied before super.onCreate runs the base activity's setup.
		StatusBarHelper.setTranslucentStatusBar(this, true);
		StatusBarHelper.setLightStatusBar(this, true);
		super.onCreate(savedInstanceState);
	}
	private void onAcceptClick(View v)
	{
		new AcceptTask(VideoCallComeActivity.this).execute();
	}
	private void onRejectClick(View v)
	{
		// Rejecting is just finish(), which sends the refusal through cleanup(false).
		this.finish();
	}
	private void onRemoteCancel(Observable o, Object arg)
	{
		// The caller has already cancelled, so the screen closes through endCall without sending a
		// refusal.
		this.showHint(this.getResString(R.string.video_call_come_cancle_ask), false);
		endCall();	
	}
	
	// 注册两个观察者监听动态权限的响应事件（授权的和拒绝的）
	private void onPermissionDenied(Observable o, Object arg)
	{
		// Unchecked cast: the argument is expected to be the list of denied permission names.
		List<String> denied = (List<String>) arg;
		// MessageFormat puts the list's toString() into the resource string's placeholder.
		String hint = MessageFormat.format(getResString(R.string.rb_permission_fail_to_cancel),denied);// 格式化提示文字和被拒绝的权限列表
		
		Log.w(TAG, "[动态权限onDenied]" + hint);
		WidgetUtils.showToastLong(getActivity(), hint, WidgetUtils.ToastType.WARN);
		// The click runs onRejectClick, then finish(), which sends the refusal.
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
		
		PermissionHelper.requestPermissions(this.getActivity(),ppObserverGranted, ppObserverDenied, true);
	}


	@Override
	protected void onPause()
	{
		super.onPause();

		// Clears the receiver's observer slot, so a cancel that arrives while paused does not
		// reach this screen.
		MyApplication.getInstance().getAppContainer().getImMessageReceiver().setVideoCallCancelObserver(null);
		
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Installs the observer into the receiver's single slot, replacing whatever was there
		// before.
		MyApplication.getInstance().getAppContainer().getImMessageReceiver().setVideoCallCancelObserver(this.remoteCancelObserver);
	}
	
	/** 对方取消视频请求的观察者 */
	private Observer remoteCancelObserver = (o, arg)->{
		// Initialised during construction, so it is already set when onResume first reads it.
		onRemoteCancel(o, arg);
	};
	
	
}
