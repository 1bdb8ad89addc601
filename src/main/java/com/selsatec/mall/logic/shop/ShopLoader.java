/*
 * Fetches the mall's device catalogue through HttpRestHelper. DeviceLoadTask calls onLoadStarted,
 * queries in the background, then on success stores the list in its ShopData and calls
 * onDataLoaded. onLoadFinished follows in every case.
 */
package com.selsatec.mall.logic.shop;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.evaserver.framework.dto.DataFromClient;
import com.evaserver.framework.dto.DataFromServer;
import com.evaserver.mall.shop.dto.Device;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.mall.SessionContext;

import java.util.ArrayList;

public abstract class ShopLoader {
	private static final String TAG = "ShopLoader";

	/**
	 * Loads the device catalogue into the shop data; the callbacks run on the UI thread.
	 */
	public abstract static class DeviceLoadTask extends AsyncTask<Void, Void, ArrayList<Device>> {
		private final SessionContext.ShopData shopData;

		public DeviceLoadTask(Activity activity, SessionContext.ShopData shopData) {
			this.shopData = shopData;
		}

		protected abstract void onDataLoaded();

		protected abstract void onLoadFinished();

		protected abstract void onLoadStarted();

		@Override
		protected void onPreExecute() {
			onLoadStarted();
		}

		@Override
		protected ArrayList<Device> doInBackground(Void... params) {
			try {
				return queryDevices();
			} catch (Exception e) {
				Log.w(TAG, e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(ArrayList<Device> devices) {
			// A failed load leaves the stored devices and the initialized flag as they were.
			if (devices != null) {
				shopData.setDevices(devices);
				onDataLoaded();
			}
			// Runs after success and failure alike, so whatever onLoadStarted opened can always be
			// closed.
			onLoadFinished();
		}
	}

	private static ArrayList<Device> queryDevices() {
		DataFromServer answer = HttpRestHelper.send(DataFromClient.n().setProcessorId(8002).setJobDispatchId(2).setActionId(0));
		// The return value is parsed as a JSON array of Device and copied into an ArrayList, since
		// fastjson's parseArray is typed only as a List.
		return answer.isSuccess() ? new ArrayList<>(JSON.parseArray((String) answer.getReturnValue(), Device.class)) : null;
	}
}
