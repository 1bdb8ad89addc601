/*
 * Returns one ServiceBinder, created with the service, from every onBind; a client in the same
 * process casts it and calls getService to reach this very instance.
 */
package com.selsatec.chat.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Bound by the main screen for as long as it lives, so that the app keeps running in the
 * background while logged in.
 */
public class GeniusService extends Service {

	private final IBinder binder = new ServiceBinder();

	public class ServiceBinder extends Binder {
		public GeniusService getService() {
			return GeniusService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
