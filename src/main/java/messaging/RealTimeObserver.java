/*
 * An AsyncObserver fed the caller's uid as a String. It opens a VoiceCallComeDialog, and the
 * dialog's accept hook starts the call through CallControl on the UI thread.
 */
package messaging;

import android.app.Activity;

import com.selsatec.chat.logic.chat_friend.vv.VoiceCallComeDialog;

import net.x52im.rainbowav.sdk.iface.IReceiveEventListener;

import java.util.Observable;

import app.call.CallControl;
import app.concurrent.TaskRunner;
import app.util.AsyncObserver;

/**
 * Told of an incoming voice call (the caller's uid): shows the answer dialog, and starts the
 * call once it is accepted. A call already running or ringing is not disturbed.
 */
public class RealTimeObserver extends AsyncObserver {

	private final Activity activity;
	private final CallControl callControl;

	public RealTimeObserver(Activity activity, IReceiveEventListener callListener, CallControl callControl) {
		this.activity = activity;
		this.callControl = callControl;
	}

	@Override
	protected void onObservableChanged(Observable observable, Object data) {
		final String uid = (String) data;
		// Ignored when the uid is null, a call is active or an answer dialog is already up, so a
		// second caller during a call gets no dialog.
		if (uid == null || callControl.isActive() || VoiceCallComeDialog.isDialogShowing())
			return;
		new VoiceCallComeDialog(activity, uid) {
			@Override
			protected void onAcceptCommitted() {
				// The call starts only after the user accepts; dismissing the dialog starts
				// nothing from here.
				TaskRunner.runOnUiThread(() -> callControl.start(true, uid, 0));
			}
		}.show();
	}
}
