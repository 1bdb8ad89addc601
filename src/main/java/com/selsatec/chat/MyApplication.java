/*
 * The Application object: it stores itself as a static singleton and sets up Firebase, activity
 * tracking and the app container at startup. isAppInForeground relies on the tracker that is
 * registered here.
 */
package com.selsatec.chat;

import android.app.Application;

import com.google.firebase.FirebaseApp;

import app.util.ActivityTracker;
import core.AppContainer;

public class MyApplication extends Application {

	/**
	 * -1 until SplashActivity sets 1. Still -1 in a main screen means the process was restarted
	 * without passing through the splash (e.g. after a crash).
	 */
	public static int startupState = -1;

	private static MyApplication instance = null;

	private AppContainer appContainer = null;

	public static MyApplication getInstance() {
		// This is null until onCreate has run.
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The instance is set first, so anything that onCreate builds can already reach it.
		instance = this;
		FirebaseApp.initializeApp(this);
		registerActivityLifecycleCallbacks(ActivityTracker.getInstance());
		// The container is built last, after Firebase and the tracker are ready.
		appContainer = new AppContainer(this);
	}

	public AppContainer getAppContainer() {
		return appContainer;
	}

	public boolean isAppInForeground() {
		return ActivityTracker.getInstance().isForeground();
	}
}
