/*
 * Holds one process-wide Session, created by the first get and reused afterwards. The Session
 * keeps the application context, a config map filled once with the seller account and two checkout
 * URLs derived from the server address, and a ShopData for the device catalogue. The user id is
 * not stored but read from the app container on each call.
 */
package com.selsatec.mall;

import android.content.Context;

import com.evaserver.chat.http.logic.dto.UserEntity;
import com.evaserver.mall.shop.dto.Device;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The mall's state: the shop catalogue, the payment settings and the server address.
 */
public class SessionContext {
	private static SessionContext instance;

	private final Session session;

	private SessionContext(Context appContext) {
		session = new Session(appContext);
	}

	/**
	 * synchronized so that two threads calling first cannot create two instances; the application
	 * context is kept so the singleton does not hold an Activity alive.
	 */
	public static synchronized SessionContext get(Context context) {
		if (instance == null)
			instance = new SessionContext(context.getApplicationContext());
		return instance;
	}

	public Session getSession() {
		return session;
	}

	public static class Session {
		private final Context appContext;
		private final Map<String, String> config = new HashMap<>();
		private final ShopData shopData = new ShopData();

		Session(Context appContext) {
			this.appContext = appContext;
			config.put("__seller_acount__", appContext.getString(R.string.mall_seller_account));
			// Fixed at construction from the server address; e.g. an address S gives S +
			// "/paypal/express_checkout".
			config.put("__express_check_out_url__", getServerUrl() + "/paypal/express_checkout");
			config.put("__express_check_out_return_url__", getServerUrl() + "/paypal/express_checkout_return");
		}

		public String getUserId() {
			UserEntity user = MyApplication.getInstance().getAppContainer().getLocalUserInfo();
			// Null when no user is logged in.
			return user == null ? null : user.getUser_uid();
		}

		public Map<String, String> getConfig() {
			return config;
		}

		public ShopData getShopData() {
			return shopData;
		}

		public Context getAppContext() {
			return appContext;
		}

		public String getServerUrl() {
			return appContext.getString(R.string.http_server_url);
		}
	}

	public static class ShopData {
		private final ArrayList<Device> devices = new ArrayList<>();
		private boolean initialized = false;

		public boolean isInitialized() {
			return initialized;
		}

		public ArrayList<Device> getDevices() {
			return devices;
		}

		/**
		 * Replaces the contents in place, so a list already obtained from getDevices shows the new
		 * catalogue; isInitialized stays false until the first call.
		 */
		public synchronized void setDevices(ArrayList<Device> loaded) {
			devices.clear();
			devices.addAll(loaded);
			initialized = true;
		}
	}
}
