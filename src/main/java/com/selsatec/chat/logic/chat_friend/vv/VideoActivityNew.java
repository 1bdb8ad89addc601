/*
 * Runs one P2P video call screen. onCreate registers it as the app's current video screen, hooks a
 * listener into the P2P controller and then either answers or places the call. Controller events
 * are moved onto the main thread and shown as status text. The switch button and the CallScreen
 * callbacks flip between audio-only and full video, and they tell the peer only when the change
 * starts here. Every way out goes through finish(), which detaches the listener, closes the P2P
 * action and clears the current-screen registration.
 */
package com.selsatec.chat.logic.chat_friend.vv;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.TextView;

import com.selsatec.android.widget.BaseActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.VoipRecordMeta;
import com.selsatec.chat.utils.SoundPlayer;
import com.vc.core.P2PController;

import app.call.CallScreen;
import app.call.P2PManager;
import friendchat.ContactPayloadParser;

import net.x52im.rainbowav.sdk.AccountManager;
import net.x52im.rainbowav.sdk.iface.IReceiveEventListener;
import net.x52im.rainbowav.sdk.util.NetworkUtil;

/**
 * The video call in progress. Extras: "toAccount" (long, the peer), "name", "receive" (true on the
 * callee side) and "type". Hanging up (button or Back) tells the peer and leaves a call record;
 * the peer's exit closes the screen through finish().
 */
public class VideoActivityNew extends BaseActivity implements CallScreen {
	/**
	 * Event types compared in onP2pEvent; any other type leaves the status text unchanged.
	 */
	private static final int EVENT_P2P_CONNECTED = 20;
	private static final int EVENT_P2P_FAILED = -2;

	private long peerAccount;
	private String peerUid;
	private boolean audioOnly;
	/**
	 * Elapsed-realtime at creation. hangUp subtracts it to get the call length sent in the record,
	 * for example 65000 ms for a call just over a minute.
	 */
	private long startTime;
	private TextView statusView;
	private Button switchBtn;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Posting to the main looper makes onP2pEvent run on the main thread, where the views may be
	 * changed.
	 */
	private final IReceiveEventListener p2pListener = (type, user, data) -> handler.post(() -> onP2pEvent(type));

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_call_activity);

		peerAccount = getIntent().getLongExtra("toAccount", 0L);
		peerUid = String.valueOf(peerAccount);
		boolean receive = getIntent().getBooleanExtra("receive", false);
		// The call type is handed straight to the controller; it is 2 when the extra is missing.
		int type = getIntent().getIntExtra("type", 2);
		startTime = SystemClock.elapsedRealtime();

		((TextView) findViewById(R.id.video_call_nameView)).setText(getIntent().getStringExtra("name"));
		statusView = findViewById(R.id.video_call_statusView);
		statusView.setText(getResString(R.string.video_call_connecting));
		switchBtn = findViewById(R.id.video_call_switchBtn);
		switchBtn.setOnClickListener(v -> {
			if (audioOnly)
				switchToAudioAndVideo(false);
			else
				switchToAudioOnly(false);
		});
		findViewById(R.id.video_call_endBtn).setOnClickListener(v -> hangUp());

		// Registered before the call is placed; finish() undoes it.
		MyApplication.getInstance().getAppContainer().setCurrentVideoActivity(this);

		P2PController controller = P2PManager.getInstance(this).getP2PController();
		controller.registryRequestEventListener(p2pListener);
		// The callee answers with receiveAction and the caller starts with requestAction. A
		// nonzero result is shown as a failure at once, but the screen stays open.
		int code = receive
				? controller.receiveAction(AccountManager.myAccount, peerAccount, NetworkUtil.getApn(this), type, 0)
				: controller.requestAction(AccountManager.myAccount, peerAccount, NetworkUtil.getApn(this), type);
		if (code != 0)
			statusView.setText(getResString(R.string.video_call_failed));
	}

	private String myUid() {
		return MyApplication.getInstance().getAppContainer().getLocalUserInfo().getUser_uid();
	}

	private void onP2pEvent(int type) {
		// On connecting, the status shows the mode in force, so a switch to audio made before the
		// connection is kept in the text.
		if (type == EVENT_P2P_CONNECTED)
			statusView.setText(getResString(audioOnly ? R.string.video_call_audio_only : R.string.video_call_connected));
		else if (type == EVENT_P2P_FAILED)
			statusView.setText(getResString(R.string.video_call_failed));
	}

	private void hangUp() {
		// The call record is sent only when the exit notice returned 0; the screen closes either
		// way.
		if (ContactPayloadParser.sendVideoChatExit(this, peerUid, myUid()) == 0)
			ContactPayloadParser.sendVoipRecord(this, peerUid,
					new VoipRecordMeta(1, 3, SystemClock.elapsedRealtime() - startTime), null);
		finish();
	}

	@Override
	public void onBackPressed() {
		// Back hangs up instead of just leaving, so the peer is told.
		hangUp();
	}

	@Override
	public void showExitMessage(String message, boolean playSound) {
		if (playSound)
			SoundPlayer.playPromptSound(this);
		WidgetUtils.showToast(this, message, WidgetUtils.ToastType.INFO);
	}

	@Override
	public void switchToAudioOnly(boolean byPeer) {
		audioOnly = true;
		statusView.setText(getResString(R.string.video_call_audio_only));
		switchBtn.setText(R.string.video_call_switch_to_video);
		// byPeer is true when the peer asked for the change. Nothing is sent back then, which
		// keeps the two sides from echoing the switch to each other.
		if (!byPeer)
			ContactPayloadParser.sendSwitchToAudio(this, peerUid, myUid());
	}

	@Override
	public void switchToAudioAndVideo(boolean byPeer) {
		audioOnly = false;
		statusView.setText(getResString(R.string.video_call_connected));
		switchBtn.setText(R.string.video_call_switch_to_audio);
		// Same rule as in switchToAudioOnly: only a local switch is sent to the peer.
		if (!byPeer)
			ContactPayloadParser.sendSwitchToVideo(this, peerUid, myUid());
	}

	@Override
	public void finish() {
		P2PController controller = P2PManager.getInstance(this).getP2PController();
		// Every exit path, hangUp and the peer's exit alike, ends here, so the listener is always
		// removed and the P2P action closed.
		controller.unRegistryRequestEventListener(p2pListener);
		controller.closeAction(AccountManager.myAccount, peerAccount, 1);
		// Cleared only while it still points to this screen, so a newer call screen that
		// registered in the meantime is left in place.
		if (MyApplication.getInstance().getAppContainer().getCurrentVideoActivity() == this)
			MyApplication.getInstance().getAppContainer().setCurrentVideoActivity(null);
		super.finish();
	}
}
