// Stands in for the vendor real-time AV engine's audio controller: calls succeed, no media.
package com.vc.core;

import android.content.Context;

public class VcController {
	private static final VcController instance = new VcController();

	public boolean mMicphone;
	public boolean mSound;

	public static VcController getInstance() {
		return instance;
	}

	public void init(Context context) {
	}

	public boolean initAudio(Context context, int mode) {
		return true;
	}

	public void startAudio() {
	}

	public void uninit() {
	}
}
