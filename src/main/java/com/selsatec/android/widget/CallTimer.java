/*
 * Counts elapsed call time on the activity's main thread and reports it as mm:ss once a second.
 * start resets and begins the count; stop freezes the duration.
 */
package com.selsatec.android.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.SystemClock;

import java.util.Locale;

public abstract class CallTimer {

	private final Handler handler;
	private long startTime;
	private long duration;
	private boolean running;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (!running)
				return;
			// The count uses elapsedRealtime, so changing the wall clock does not shift it.
			duration = SystemClock.elapsedRealtime() - startTime;
			long seconds = duration / 1000;
			// For example, 125000 ms gives 125 s, shown as "02:05". Minutes past 99 simply grow
			// wider.
			onTimeUpdate(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
			// The task reschedules itself. Stopping works because of both the running flag and
			// removeCallbacks.
			handler.postDelayed(this, 1000);
		}
	};

	public CallTimer(Activity activity) {
		handler = new Handler(activity.getMainLooper());
	}

	public void start() {
		startTime = SystemClock.elapsedRealtime();
		duration = 0;
		running = true;
		handler.post(tick);
	}

	public void stop() {
		// The final duration is only taken while running, so a second stop keeps the first value.
		if (running)
			duration = SystemClock.elapsedRealtime() - startTime;
		running = false;
		handler.removeCallbacks(tick);
	}

	public long getDuration() {
		return duration;
	}

	protected abstract void onTimeUpdate(String display);
}
