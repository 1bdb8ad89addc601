/*
 * Runs a voice call on the chat screen on top of the base audio session. start() sets up audio,
 * sends a request or an accept to the P2P controller, and only on success sets the shared running
 * flag, registers itself as the current call screen, shows the controls, starts the timer and
 * takes over the controller's login and request events. Controller events are packed into Messages
 * and handled on the handler's thread: type 8 starts audio, and type 18 ends the session. A local
 * end goes through confirmEnd(), stop() and stopSession(), sending an end command and a call
 * record. A peer end reaches stopSession() directly, which hands events back to P2PManager,
 * releases audio and clears the running state.
 */
package app.call;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.CallTimer;
import com.selsatec.android.widget.alert.AlertDialogs;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.ImageLoader;
import com.selsatec.chat.logic.chat_root.model.VoipRecordMeta;
import com.selsatec.chat.utils.SoundPlayer;
import com.evaserver.chat.http.logic.dto.UserEntity;
import com.vc.core.P2PController;

import java.text.MessageFormat;

import app.concurrent.TaskRunner;
import friendchat.ContactPayloadParser;
import friendchat.RealTimeVoiceCommands;

import net.x52im.rainbowav.sdk.AccountManager;
import net.x52im.rainbowav.sdk.iface.ILoginEventListener;
import net.x52im.rainbowav.sdk.iface.IReceiveEventListener;
import net.x52im.rainbowav.sdk.util.NetworkUtil;

public class RealTimeVoiceWrapper extends RealTimeVoiceProvider implements IReceiveEventListener, CallControl, CallScreen {
	private static final String LOG_TAG = "RealTimeVoiceWrapper";

	private ImageView avatarView = null;
	private TextView timerView = null;
	private ViewGroup opsLayout = null;
	private View endBtn = null;

	private CallTimer timer = null;
	private boolean receiving;
	private long peerAccount;
	private int chatType = 1;
	private RealtimeLoginListener loginListener = null;

	/**
	 * Static, so it is shared by every instance; isActive() and the guards in stop(), finish() and
	 * confirmEnd() all read this one flag.
	 */
	private static boolean running = false;

	private UserEntity peerUser = null;

	public static boolean isRunning() {
		return running;
	}

	public RealTimeVoiceWrapper(Activity caller) {
		super(caller);

		// Created here but installed on the controller only at the end of a successful start().
		this.loginListener = new RealtimeLoginListener();

		// Views come from the activity's current layout, and bindListeners() uses endBtn, so the
		// layout must already be set and initViews() must run first.
		initViews();
		bindListeners();
	}

	private void bindListeners() {
		endBtn.setOnClickListener(this::onEndClicked);
	}

	private void initViews() {
		avatarView = this.activity.findViewById(R.id.chatting_list_view_realtime_voice_avatarView);
		timerView = this.activity.findViewById(R.id.chatting_list_view_realtime_voice_timerView);

		opsLayout = this.activity.findViewById(R.id.chatting_list_view_realtime_voice_opr_sublayout);
		endBtn = this.activity.findViewById(R.id.chatting_list_view_realtime_voice_endBtn);

		timer = new CallTimer(activity) {
			@Override
			protected void onTimeUpdate(final String display) {
				timerView.setText(display);
			}
		};
	}

	private void onEndClicked(final View view) {
		// The end button always passes true, so a confirmed end also sends closeAction to the
		// peer.
		confirmEnd(true);
	}

	@Override
	public void start(boolean isReceive, String peerUid, int chatType) {
		this.receiving = isReceive;
		// A null or non-numeric peerUid throws NumberFormatException here, before initSession() has set
		// anything up.
		this.peerAccount = Long.parseLong(peerUid);

		if (isReceive) { // 肯定是本人作为被请求方
			initSession();
			int receive_status = P2PManager.getInstance(activity).getP2PController().receiveAction(AccountManager.myAccount, peerAccount, NetworkUtil.getApn(activity), this.chatType, 0);
			if (!startAudio()) {
				Toast.makeText(activity, "audioStart fail!", Toast.LENGTH_LONG)
						.show();
			}
			if (receive_status != 0) {
				Log.e(LOG_TAG, "Request or receive fail,errorCode=" + receive_status);
				Log.e(LOG_TAG, "action fail, chatType=" + this.chatType);
				// release() undoes initSession(), and the early return leaves running false, so stop()
				// and confirmEnd() do nothing afterwards.
				release();
				return;
			}
		} else {
			initSession(); // 肯定是本人作为发起方
			int request_status = P2PManager.getInstance(activity).
					getP2PController().requestAction(AccountManager.myAccount, peerAccount, NetworkUtil.getApn(activity), this.chatType);

			// These stay true until the peer accepts; handler case 8 starts audio and sets both to
			// false.
			myController.mMicphone = true;
			myController.mSound = true;

			if (request_status != 0) {
				Log.e(LOG_TAG, "Request or receive fail,errorCode=" + request_status);
				Log.e(LOG_TAG, "action fail, chatType=" + this.chatType);
				release();
				return;
			}
		}


		running = true;
		// The peer's end of the call (IM type 35) reaches the current call screen.
		MyApplication.getInstance().getAppContainer().setCurrentVideoActivity(this);

		// Shown only for a started call; stopSession() hides it again.
		opsLayout.setVisibility(View.VISIBLE);

		// 获得对方用户信息
		this.peerUser = MyApplication.getInstance().getAppContainer().getFriendCache().getUserByUid(peerUid);
		if (this.peerUser != null) {

			// loadAvatar() dereferences peerUser, so it is posted only when the friend cache knows
			// the uid.
			TaskRunner.runOnUiThread(() -> loadAvatar());
		}

		// 开始计时
		this.timer.start();

		// Registered only after running is true; stopSession() gives the login events back to
		// P2PManager and unregisters this object.
		P2PController.getInstance().setLoginEventListener(loginListener);

		// 需要注册请求的回调函数
		P2PManager.getInstance(activity).getP2PController().registryRequestEventListener(this);

	}

	private void loadAvatar() {
		ImageLoader.loadImageFromContext(activity,
				this.peerUser.getUser_uid(),
				this.peerUser.getUserAvatarFileName(),
				avatarView, 40, R.drawable.default_avatar_yuan_40_3x, true, false);
	}

	@Override
	public ViewGroup getOperationLayout() {
		return opsLayout;
	}

	@Override
	public boolean isActive() {
		return isRunning();
	}

	@Override
	public IReceiveEventListener getCallListener() {
		return this;
	}

	@Override
	public void stop(final boolean isForce) {
		// Does nothing unless a call is running, so a tap after the call ended or after a failed
		// start is ignored.
		if (this.isActive()) {
			// 记录消息
			int sendResult = RealTimeVoiceCommands.sendRealTimeVoiceEnd(this.activity, String.valueOf(peerAccount)
					, MyApplication.getInstance().getAppContainer().getLocalUserInfo().getUser_uid());
			Log.i(LOG_TAG, "停止语音聊天，发送状态信息：" + sendResult);
			// A result of 0 means the end command went out; only then is a call record with the
			// timer's duration saved. On failure a warning toast is shown, and the session still
			// closes.
			if (sendResult == 0) {
				ContactPayloadParser.sendVoipRecord(MyApplication.getInstance()
						, String.valueOf(peerAccount)
						, new VoipRecordMeta(0, 3
								, timer.getDuration()), null);
			} else {
				WidgetUtils.showToast(activity
						, activity.getString(R.string.real_time_chat_be_request_cancel_request_send_faild)
						, WidgetUtils.ToastType.WARN);
			}

			stopSession(isForce);
		}
	}

	private void stopSession(boolean isForce) {
		Log.d(LOG_TAG, "RealTimeVoiceWrapper.stop begin");

		opsLayout.setVisibility(View.GONE);

		// Done first, so the controller's login events return to P2PManager before this object is
		// unregistered and released.
		P2PManager.getInstance(activity).restoreLoginListener();
		if (isForce) {
			P2PManager.getInstance(activity).getP2PController().
					closeAction(AccountManager.myAccount, peerAccount, 1);
		}

		if (P2PManager.getInstance(activity).getP2PController() != null)
			P2PManager.getInstance(this.activity).getP2PController().unRegistryRequestEventListener(this);

		release();

		running = false;
		// Cleared only if it still points at this object, so another screen registered since then
		// is kept.
		if (MyApplication.getInstance().getAppContainer().getCurrentVideoActivity() == this)
			MyApplication.getInstance().getAppContainer().setCurrentVideoActivity(null);

		this.timer.stop();

		Log.d(LOG_TAG, "RealTimeVoiceWrapper.stop end");

	}

	@Override
	public void onReceiveEvent(int type, long userId, byte[] data) {
		// The event is copied into a Message so that handling, including UI calls, runs on the
		// handler's looper thread and not on the caller's.
		Message msg = new Message();
		msg.what = type;
		Bundle b = new Bundle();
		b.putLong("fromAccount", userId);//封装来自方帐号
		b.putByteArray("detail", data);
		msg.setData(b);
		handler.sendMessage(msg);
	}

	@Override
	public void showExitMessage(String message, boolean playSound) {
		if (playSound)
			SoundPlayer.playPromptSound(activity);
		WidgetUtils.showToast(activity, message, WidgetUtils.ToastType.INFO);
	}

	/** The peer ended the call: the session closes without notifying the peer again. */
	@Override
	public void finish() {
		// Passes false: the peer already closed, so no closeAction and no end record are sent.
		if (isActive())
			stopSession(false);
	}

	@Override
	public void switchToAudioOnly(boolean byPeer) {
	}

	@Override
	public void switchToAudioAndVideo(boolean byPeer) {
	}

	/**
	 * Shown only while running; the yes button calls stop(end), and the no button has no listener,
	 * so it only dismisses the dialog.
	 */
	public void confirmEnd(final boolean end) {
		if (isActive()) {
			new AlertDialogs.AlertDialogBuilder(activity)
					.setTitle(activity.getString(R.string.general_prompt))
					.setMessage(activity.getString(R.string.real_time_chat_end_chatting))
					.setPositiveButton(R.string.general_yes, (dialog, idx) -> {
						onConfirmEnd(end, dialog, idx);
					})
					.setNegativeButton(activity.getString(R.string.general_no), null)
					.show();
		}
	}

	private void onConfirmEnd(final boolean isForce, DialogInterface dialog, int pos) {
		// The dialog and button index are not used; only isForce is passed on.
		stop(isForce);
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that builds this object, since
	 * field initializers run during construction.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.d(LOG_TAG, "handler.handleMessage|current thread=" + Thread.currentThread());

			// A missing account reads as 0.
			long fromAccount = msg.getData().getLong("fromAccount", 0);
			switch (msg.what) {
				// 已切换到语音通话
				case 29:
					Log.d(LOG_TAG, fromAccount + "已切换到语音通话！");
					break;
				// 对方接受了请求
				case 8:
					// Its result is ignored, and unlisted event types fall through without action.
					startAudio();
					myController.mMicphone = false;
					myController.mSound = false;
					Log.d(LOG_TAG, "DEBUG：" + fromAccount + "接受了请求，语音通话中...");
					break;
				// 与对方p2p连接失败
				case -2:
					Log.d(LOG_TAG, "DEBUG: 与对方p2p连接失败!");
					break;
				// 对方结束了聊天
				case 18:
					UserEntity friend = MyApplication.getInstance().getAppContainer().getFriendCache()
							.getUserByUid(fromAccount + "");
					// A known friend adds the nickname plus a space to the message; otherwise an
					// empty string is inserted.
					String userName = friend != null ? (friend.getNickname() + " ") : "";
					WidgetUtils.showToast(activity,
							MessageFormat.format(activity.getString(R.string.real_time_chat_has_been_end), userName),
							WidgetUtils.ToastType.INFO);
					stopSession(false);
					break;
				// p2p连接成功
				case P2PController.EVENT_P2P_CONNECTED:
					Log.d(LOG_TAG, "Promt: P2P is ok, enjoy it.");
					break;
			}
		}
	};

	/**
	 * While a call runs, this replaces P2PManager's login listener on the controller.
	 * stopSession() puts P2PManager's listener back.
	 */
	private class RealtimeLoginListener implements ILoginEventListener {

		@Override
		public void onLoginSucc(long userId, byte[] data) {
			Log.i(LOG_TAG, "【VV1_for_RealtimeVoice】上报服务器成功（后台登陆重试）.");
			// Updates the shared account after a background login retry that succeeds during a
			// call.
			AccountManager.myAccount = userId;
			if (RealTimeVoiceWrapper.isRunning()) {
				// 检查网络状况
				NetworkUtil.isNetSupport(activity);
			}
		}

		@Override
		public void onLoginFail(long fromAccout, byte[] msg) {
			Log.e(LOG_TAG, "【VV1_for_RealtimeVoice】上报服务器失败（后台登陆重试）!");
		}
	}
}
