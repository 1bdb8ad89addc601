/*
 * Each instance posts one delayed callback when it is built. cancel can remove it only because the
 * same Runnable object is kept in a field and not rebuilt on each call.
 */
package async;

import android.os.Handler;
import android.os.Looper;

/**
 * Calls onTimeout on the main thread once the given time has passed since construction, unless
 * cancelled first.
 */
public abstract class TimeoutTimer {

	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable timeoutRunnable = this::onTimeout;

	public TimeoutTimer(long timeoutMillis) {
		handler.postDelayed(timeoutRunnable, timeoutMillis);
	}

	protected abstract void onTimeout();

	public void cancel() {
		handler.removeCallbacks(timeoutRunnable);
	}
}
