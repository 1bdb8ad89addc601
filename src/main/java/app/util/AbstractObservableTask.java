/*
 * Forwards each update to the wrapped observer, posting it to the main looper when made with
 * isMainLooper true, or calling it at once on the caller's thread otherwise.
 */
package app.util;

import android.content.Context;
import android.os.Handler;

import java.util.Observable;
import java.util.Observer;

public abstract class AbstractObservableTask implements Observer {

	private final Handler handler;
	private final Observer observer;

	protected AbstractObservableTask(Context context, boolean isMainLooper, Observer observer) {
		// A null handler marks the direct-call case.
		this.handler = isMainLooper ? new Handler(context.getMainLooper()) : null;
		this.observer = observer;
	}

	@Override
	public void update(Observable observable, Object data) {
		if (handler != null)
			handler.post(() -> observer.update(observable, data));
		else
			observer.update(observable, data);
	}
}
