/*
 * Places an outgoing video call. While it builds its views, it registers a P2P event listener,
 * starts the ringtone and sends the invite in the background. The friend's answer arrives through
 * replyObserver, which is installed only while the screen is resumed. A refusal shows a hint and a
 * toast, an acceptance starts the video call, and any other value shows an alert; each case then
 * closes through endCall. Closing through finish() (the end button or the system) runs
 * cleanup(false), which unregisters the listener, cancels the timer, stops the ringtone and sends
 * a cancel. endCall, a failed invite and the timeout close without sending a cancel.
 */
package com.selsatec.chat.logic.chat_friend.vv;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.AsyncObserver;
import app.util.AsyncTask2;
import async.TimeoutTimer;
import app.call.P2PManager;
import friendchat.ContactPayloadParser;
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
import java.util.Observable;

import net.x52im.rainbowav.sdk.iface.IReceiveEventListener;

/**
 * 视频聊天呼出界面。
 */
public class VideoCallOutActivity extends DataLoadableActivity
{
	/** 日志标签 */
	private static final String TAG = VideoCallOutActivity.class.getSimpleName();

	/** 好友昵称 */
	private TextView nickNameView = null;
	/**
	 * The single status line that showHint overwrites.
	 */
	private TextView hintView =null;
	private View endBtn = null;
	private ImageView avatarView = null;
	
	/**
	 * Ringtone; cleanup stops it inside try/catch, so a failing stop is only logged.
	 */
	private MediaPlayer player = null;

	/**
	 * Read from the intent in onPreInit. It is parsed with Long.parseLong when the friend accepts,
	 * so a non-numeric uid throws NumberFormatException at that point.
	 */
	private String friendUid = null;

	@Override
	protected void onAfterCreate()
	{
	}

	@Override
	protected void onPreInit()
	{
		this.friendUid = ActivityIntents.readFriendUidForInit(this.getIntent());
	}

	@Override
	protected void onPostInit()
	{
		// The button is found in onInitData; the listener is attached here afterwards.
		this.endBtn.setOnClickListener(v -> this.onEndClick(v));
	}

	@Override
	protected void onInitData(Bundle savedInstanceState)
	{
		setContentView(R.layout.video_call_out_activity_v9);

		// 设置标题
		this.setTitle(this.getResString(R.string.video_call_out_inviting));

		this.nickNameView = (TextView)this.findViewById(R.id.video_call_out_friendNickNameView);
		this.hintView = (TextView)this.findViewById(R.id.video_call_out_hintView);
		this.endBtn = this.findViewById(R.id.video_call_out_endBtn);

		this.avatarView = this.findViewById(R.id.voipcall_avatarView);
		// null for a uid that is not in the friend cache; the views then keep their layout
		// defaults.
		UserEntity ue = MyApplication.getInstance().getAppContainer().getFriendCache().getUserByUid(this.friendUid);
		if (ue != null)
		{
			ImageLoader.loadImageFromContext(this, ue.getUser_uid(),
					ue.getUserAvatarFileName(), this.avatarView, 60,
					R.drawable.default_avatar_yuan_100_3x, true, false);

			this.nickNameView.setText(ue.getNickname());
		}

		// 注册P2P回应事件观察者
		this.p2pListener = new P2pEventListener(this);
		// Registered before the invite goes out; cleanup unregisters it on every close path.
		P2PManager.getInstance(this).getP2PController().registryRequestEventListener(this.p2pListener);

		// 铃声播放器
		this.player = SoundPlayer.playCallingSound(this, this.friendUid);

		// 发邀请
		this.sendInvite();

		// queryData returns null and refreshToView is empty, so the load carries no data from this
		// class.
		this.loadData(false);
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

	private void onEndClick(View v)
	{
		this.finish();
	}
	
	/**
	 * 别人同意（或拒绝）了你发出的视频聊天请求，刷新界面。
	 * <p>
	 * <b>特别注意：</b>此处理方法必须在当前界面处于<b>活动期</b>才会被调用。
	 * 
	 * @param code
	 *            0表示好友拒绝了你的视频聊天请求，1表示好友同意了你的视频聊天请求
	 */
	private AsyncObserver replyObserver = new AsyncObserver()
	{
		@Override
		public void onObservableChanged(Observable observalbe, Object code)
		{
			// Reply values: 0 means refused and 1 means accepted; any other value is shown in an
			// alert. Every branch then ends with endCall, so no cancel is sent.
			int reply = (Integer) code;

			// 0表示好友拒绝了你的视频聊天请求
			if (reply == 0)
			{
				// The only showHint call in this class that passes true and plays the end sound.
				showHint(getResString(R.string.video_call_out_invite_refused), true);

				// “好友拒绝了你的视频聊天请求”提示
				WidgetUtils.showToast(
						VideoCallOutActivity.this,
						getResString(R.string.video_call_out_invite_refused),
						WidgetUtils.ToastType.INFO);
			}
			// 1表示好友同意了你的视频聊天请求
			else if (reply == 1)
			{
				Log.d(VideoCallOutActivity.TAG, "好友同意了你的视频请求！");

				UserEntity ue = MyApplication.getInstance().getAppContainer().getFriendCache().getUserByUid(friendUid);

				// friendUid is converted to a long for P2PManager.startVideoCall.
				P2PManager.startVideoCall(VideoCallOutActivity.this, 2, Long.parseLong(friendUid),ue.getNickname());
			}
			else
			{
				// The unexpected code is formatted into the alert text through MessageFormat.
				WidgetUtils.showAlert(getActivity(),
						MessageFormat.format(getResString(R.string.video_call_out_respone_unkown), code));
			}

			// 结束本Activity
			endCall();
		}
	};
		
	/** 取消呼叫 */
	private void sendCancel()
	{
		// Runs only from cleanup(false); the cancel is sent off the main thread.
		new AsyncTask2()
		{
			@Override
			protected void onPostExecute(Object result)
			{
				this.onCancelResult((Integer) result);
			}

			@Override
			protected Integer doInBackground(Object... paramsNotUsed)
			{
				// The recipient uid is taken from the cached friend entity, not from friendUid
				// directly.
				UserEntity ue = MyApplication.getInstance().getAppContainer().getFriendCache()
						.getUserByUid(friendUid);

				int code = ContactPayloadParser.sendVideoCallCancel(getActivity(), ue.getUser_uid(),
						MyApplication.getInstance().getAppContainer().getLocalUserInfo().getUser_uid());

				return code;
			}

			protected void onCancelResult(Integer code)
			{
				// A call record is saved only when the cancel was delivered.
				if (code == 0)
				{
					// 提示
					showHint(getResString(R.string.video_call_out_cancle_invite), false);

					// 保存本次通话记录
					ContactPayloadParser.sendVoipRecord(
							MyApplication.getInstance(), friendUid,
							new VoipRecordMeta(1, 0), null);
				}
				else
				{
					// On failure the message is both logged and shown as a toast; the hint line is
					// left as it was.
					Log.w(VideoCallOutActivity.class.getSimpleName(),
							getResString(R.string.video_call_out_send_cancle_failure));

					WidgetUtils.showToast(VideoCallOutActivity.this, getResString(R.string.video_call_out_send_cancle_failure),
							WidgetUtils.ToastType.WARN);
				}
			}

		}.execute();
	}
	
	
	// ***************************** 超时无任何操作后自动挂断计时器 BEGIN
	// ********************************
	/** 30秒无操作的超时计时器 */
	private TimeoutTimer timeoutTimer = new TimeoutTimer(
			30 * 1000)
	{
		// Fires after 30000 ms. The record is saved directly because endCall sends no cancel.
		@Override
		protected void onTimeout()
		{
			// 保存本次通话记录
			ContactPayloadParser.sendVoipRecord(
					MyApplication.getInstance(), friendUid,
					new VoipRecordMeta(1, 2), null);

			WidgetUtils.showToastLong(VideoCallOutActivity.this,
					getResString(R.string.video_call_out_invite_time_out),
					WidgetUtils.ToastType.WARN);
			endCall();
		}
	};
	// ***************************** 超时无任何操作后自动挂断计时器 END
	// **********************************

	/** 结束视频聊天并关闭界面（不发送取消消息） */
	public void endCall()
	{
		// super.finish() bypasses this class's finish(), which would call cleanup(false) and send
		// a cancel.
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
		// Only the refused reply passes true.
		if (playSound)
			SoundPlayer.playEndSound(this);
		this.hintView.setText(hint);
	}

	/**
	 * 发送视频聊天邀请。
	 */
	private void sendInvite()
	{
		// This is the platform AsyncTask used as a raw type, so onPostExecute receives an Object
		// and casts it to Integer.
		new AsyncTask()
		{
			@Override
			protected Integer doInBackground(Object... paramsNotUsed)
			{
				// The invite is addressed to the uid stored on the cached friend entity.
				UserEntity ue = MyApplication.getInstance().getAppContainer().getFriendCache().getUserByUid(friendUid);

				int code = ContactPayloadParser.sendVideoCallInvite(getActivity(), ue.getUser_uid(),
						MyApplication.getInstance().getAppContainer().getLocalUserInfo().getUser_uid());

				return code;
			}

			// If the invite was not sent, the screen closes through endCall, so no cancel follows
			// an invite that never went out.
			protected void onInviteResult(Integer code)
			{
				// 发送成功
				if (code == 0)
				{
					// 提示
					showHint(getResString(R.string.video_call_out_wait_respone), false);
				}
				// 发送失败
				else
				{
					// 提示
					showHint(getResString(R.string.video_call_out_send_invite_failure), false);
					
					// “请求发送失败提示”提示
					WidgetUtils.showToast(getActivity(),
							getResString(R.string.video_call_out_send_invite_failure),
							WidgetUtils.ToastType.WARN);
					// 结束本Activity
					endCall();
				}
			}

			@Override
			protected void onPostExecute(Object result)
			{
				this.onInviteResult((Integer) result);
			}
		}.execute();
	}

	/**
	 * P2P事件侦听器（如与对方p2p连接成功或失败的事件）。
	 */
	public static class P2pEventListener implements IReceiveEventListener
	{
		/**
		 * Set by the activity's onPause and onResume. While true, incoming events are dropped, not
		 * queued.
		 */
		private boolean paused = false;

		public void setPaused(boolean paused)
		{
			this.paused = paused;
		}

		/**
		 * The no-argument Handler binds to the looper of the thread that creates the listener. The
		 * activity creates it in onInitData, so handleMessage runs on the main thread.
		 */
		private Handler handler = null;
		private Activity activity = null;

		public P2pEventListener(Activity activity)
		{
			this.activity = activity;

			this.handler = new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{
					// Reads the sender id from the bundle, with 0 as the default if the key is
					// missing.
					long user = msg.getData().getLong("fromAccount", 0L);

					// msg.what is the event type passed unchanged from onReceiveEvent. Two types
					// are logged and every other type is ignored.
					switch (msg.what)
					{
						case 20:
						{
							Log.d(VideoCallOutActivity.TAG,
									"DEBUG: 与对方p2p连接成功!");
							break;
						}
						case -2:
						{
							Log.d(VideoCallOutActivity.TAG,
									"DEBUG: 与对方p2p连接失败!");
							break;
						}
						default:
							break;
					}
				}
			};
		}

		@Override
		public void onReceiveEvent(int type, long user, byte[] data)
		{
			// 正处于不可见状态，直接退出
			if (this.paused)
				return;

			// Repackages the event into a Message so the handler processes it on its own looper
			// thread.
			Message msg = new Message();
			msg.what = type;

			Bundle bundle = new Bundle();
			bundle.putLong("fromAccount", user);
			bundle.putByteArray("detail", data);
			msg.setData(bundle);

			this.handler.sendMessage(msg);
		}
	}

	
	/**
	 * null until onInitData assigns it, which is why onPause and onResume check it first.
	 */
	private VideoCallOutActivity.P2pEventListener p2pListener = null;

	@Override
	public void finish()
	{
		// Any close through finish() sends a cancel; this is the path the end button takes.
		this.cleanup(false);
		super.finish();
	}

	/**
	 * 结束通话界面时做的清理工作。
	 */
	public void cleanup(boolean finishNotSendCnacle)
	{
		// 注销P2P回应事件观察者
		P2PManager.getInstance(this).getP2PController().unRegistryRequestEventListener(this.p2pListener);

		// 取消超时计时器
		if (this.timeoutTimer != null)
		{
			// Nulling the field lets a repeated cleanup skip the cancel.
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
			Log.w(VideoCallOutActivity.TAG, e);
		}

		// 用finish()方法关闭界面时，发送取消消息
		if(!finishNotSendCnacle)
		{
			// The cancel is sent asynchronously; its hint and record are produced after the close
			// has begun.
			this.sendCancel();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The status bar flags are applied before the base activity's onCreate runs.
		StatusBarHelper.setTranslucentStatusBar(this, true);
		StatusBarHelper.setLightStatusBar(this, true);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onPause()
	{
		// The reply observer is cleared before super.onPause, so replies that arrive while paused
		// do not reach this screen.
		MyApplication.getInstance().getAppContainer().getImMessageReceiver().setVideoCallOutObserver(null);
		
		if (this.p2pListener != null)
			this.p2pListener.setPaused(true);
		
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		// The observer is reinstalled into the receiver's single slot, and the listener is
		// unpaused before super.onResume runs.
		MyApplication.getInstance().getAppContainer().getImMessageReceiver().setVideoCallOutObserver(this.replyObserver);
		
		if (this.p2pListener != null)
			this.p2pListener.setPaused(false);
		
		super.onResume();
	}
}
