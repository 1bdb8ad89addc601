/*
 * Gives a call screen its audio session: initSession() fetches the AudioManager, initializes the
 * shared VcController through P2PManager, and registers a headset-plug receiver on the activity.
 * While the session lives, the receiver turns the speakerphone off when a headset is plugged in
 * and back on when it is removed. Subclasses call initSession() before startAudio(), and release()
 * when the call ends.
 */
package app.call;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.util.Log;

import com.vc.core.VcController;

/**
 * Holds the audio manager, VcController and headset receiver. initSession() creates them and release()
 * tears them down.
 */
public abstract class RealTimeVoiceProvider {
	private static final String LOG_TAG = "RealTimeVoiceProvider";

	protected Activity activity = null;
	protected AudioManager audioManager = null;

	protected VcController myController;
	private HeadsetReceiver headsetReceiver = null;

	public RealTimeVoiceProvider(Activity caller) {
		this.activity = caller;
	}

	/**
	 * Returns false when initSession() has not run or initAudio fails. startAudio is called only after
	 * initAudio succeeds.
	 */
	protected boolean startAudio() {
		boolean started = false;
		if(null != myController ) {
			if ((started = myController.initAudio(activity.getApplicationContext(), 0))) {
				myController.startAudio();
			}
		}
		else
		{
			Log.e(LOG_TAG, "audioStart fail,myController is null");
		}
		return started;
	}


	protected void initSession() {
		audioManager = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);

		// getInstance(activity) refreshes P2PManager's stored context and, on first use, builds
		// the manager, which sets up the controller's network.
		myController = P2PManager.getInstance(activity).getVcController();
		myController.init(activity.getApplicationContext());

		headsetReceiver = new HeadsetReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_HEADSET_PLUG);
		activity.registerReceiver(headsetReceiver, filter);
	}

	private class HeadsetReceiver  extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG)) {
				// ACTION_HEADSET_PLUG reports 1 for plugged in; a missing extra reads as 0, which
				// turns the speaker on.
				int state = intent.getIntExtra("state", 0);
				if (state == 1) {
					Log.d(LOG_TAG, "broadcasts speakerphone off");
					audioManager.setSpeakerphoneOn(false);
				} else {
					Log.d(LOG_TAG, "broadcasts speakerphone on");
					audioManager.setSpeakerphoneOn(true);
				}
			}
		}
	}

	protected void release() {
		Log.i(LOG_TAG, "RealTimeVoiceProvider.release begin...");
		if (headsetReceiver != null) {
			// The field is nulled after unregistering, so a second release() skips
			// unregisterReceiver, which throws IllegalArgumentException for a receiver that is not
			// registered. myController is not cleared, so uninit() runs on every call.
			activity.unregisterReceiver(headsetReceiver);
			headsetReceiver = null;
		}
		if(myController != null) {
			myController.uninit();
		}
		if(audioManager != null) {
			// The speaker is turned on at the end whatever the headset state.
			audioManager.setSpeakerphoneOn(true);
			audioManager = null;
		}
		Log.i(LOG_TAG, "RealTimeVoiceProvider.release end...");
	}

}
