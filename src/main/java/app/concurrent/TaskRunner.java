/*
 * Runs work either on the main thread or on a shared pool of background threads.
 */
package app.concurrent;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskRunner {

	private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

	/**
	 * A cached pool reuses idle threads and makes a new one when none is free, so tasks never wait
	 * in a queue.
	 */
	private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool();

	/**
	 * Runs at once when called on the main thread, else posts to it.
	 */
	public static void runOnUiThread(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper())
			r.run();
		else
			MAIN_HANDLER.post(r);
	}

	public static void runInBackground(Runnable r) {
		BACKGROUND.execute(r);
	}
}
