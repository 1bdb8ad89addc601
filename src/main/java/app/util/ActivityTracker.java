/*
 * Tracks activities in two ways: screens added by hand to a list that release and finishAll close,
 * and lifecycle callbacks that keep the resumed activity and a count of started ones. The
 * callbacks arrive only once the instance is registered with the application.
 */
package app.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * The screens to close on exit or logout, the activity in front and whether the app is visible.
 */
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {

	private static final ActivityTracker instance = new ActivityTracker();

	/**
	 * Strong references; a screen stays in the list until removeActivity or release.
	 */
	private final ArrayList<Activity> activities = new ArrayList<>();

	/**
	 * Weak, so a finished activity can be collected, after which get returns null.
	 */
	private WeakReference<Activity> currentActivity = new WeakReference<>(null);

	/**
	 * e.g. moving from A to B, B starts (count 2) before A stops (count 1), so the count stays
	 * above 0 across screen changes.
	 */
	private int startedCount = 0;

	public static ActivityTracker getInstance() {
		return instance;
	}

	public static Activity getCurrentActivity() {
		return instance.currentActivity.get();
	}

	public boolean isForeground() {
		return startedCount > 0;
	}

	public void addActivity(Activity activity) {
		if (!activities.contains(activity))
			activities.add(activity);
	}

	public void removeActivity(Activity activity) {
		activities.remove(activity);
	}

	/**
	 * Finishes every tracked screen.
	 */
	public void release() {
		// Iterates a copy, since finish may lead to removeActivity on the same list.
		for (Activity a : new ArrayList<>(activities))
			a.finish();
		activities.clear();
	}

	/**
	 * Finishes every tracked screen and the calling one, which closes the app.
	 */
	public void finishAll(Context context) {
		release();
		if (context instanceof Activity)
			((Activity) context).finish();
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
		startedCount++;
	}

	@Override
	public void onActivityResumed(Activity activity) {
		currentActivity = new WeakReference<>(activity);
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
		startedCount--;
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		// Cleared only when the destroyed activity is the one held, so destroying a background
		// screen keeps the current one.
		if (currentActivity.get() == activity)
			currentActivity = new WeakReference<>(null);
	}
}
