/*
 * Wraps a single private SharedPreferences file. It holds the saved login record and per-user
 * settings such as message tones, group filter and notify flags, and the last friend refresh time.
 * Setting keys are the current user's uid followed by a constant, with the group id appended for
 * group settings, so each account keeps its own values. Only the login record uses an unprefixed
 * key. Writes use commit, so they are finished when a setter returns.
 */
package com.selsatec.chat.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.main.loginimpl.LoginInfoToSave;
import com.evaserver.chat.http.logic.dto.UserEntity;

public abstract class PreferenceStore {

	private static final String TAG = "PreferenceStore";
	
	//应用程序的登录信息保存
	private static final String __APP_L_N__ = "__app_l_n__";
	//这个用户消息提示音
	private static final String __APP_M_T__ = "__app_m_t__";
	private static final String __G_M_T__ = "__g_m_t__";
	//判断消息过滤信息
	private static final String __G_F_S__ = "__g_f_s__";
	private static final String __PREFERENCES_FILE__ = "__sharedpreferences__";
	private static final String __G_I_S_N__ = "__g_i_s_n__";
	public static final String __L_F_R_T__ = "__l_f_r_t__";

	/**
	 * 获取偏好设置
	 */
	public static SharedPreferences getPreferences(Context context,
			boolean len_privated) {
		// Every read and write in this class goes to this one file, opened in private mode.
		return context.getSharedPreferences(__PREFERENCES_FILE__,
				Context.MODE_PRIVATE);
	}

	/**
	 * 获取登录信息
	 */
	public static LoginInfoToSave getSavedLoginInfo(Context context) {
		SharedPreferences preferences = getPreferences(context, true);
		String data = preferences.getString(__APP_L_N__, null);
		// The record is stored as JSON. A missing key returns null without any parsing.
		return data != null ? LoginInfoToSave.fromJSON(data) : null;
	}

	/**
	 * 获取long偏好值
	 */
	public static long getLongPreference(Context context, String key,
                                         long defaultValue) {
		SharedPreferences sp = getPreferences(context, false);
		// Example: uid "42" with key __l_f_r_t__ reads the entry "42__l_f_r_t__".
		return sp.getLong(getCurrentUserUid() + key, defaultValue);
	}

	/**
	 * 获取上次刷新好友的时间
	 */
	public static long getLastFriendRefreshTime(Context context) {
		return getLongPreference(context, __L_F_R_T__, 0L);
	}

	/**
	 * 获取当前用户的uid
	 */
	private static String getCurrentUserUid() {
		UserEntity me = MyApplication.getInstance().getAppContainer().getLocalUserInfo();
		if (me != null) {
			return me.getUser_uid();
		}
		// With no local user the prefix is empty, so settings used while logged out all share one
		// set of unprefixed keys.
		return "";
	}
	public static boolean getBooleanPreference(Context context, String key,
                                               boolean defaultValue) {
		SharedPreferences sp = getPreferences(context, false);
		return sp.getBoolean(getCurrentUserUid() + key, defaultValue);
	}

	/**
	 * 提示音是否可用
	 */
	public static boolean isAppMessageToneEnabled(Context context) {
		return getBooleanPreference(context, __APP_M_T__, true);
	}

	/**
	 * 判断群过滤是否被设置
	 */
	public static boolean isGroupFilterSet(Context context, String targetId) {
		// The group id goes after the constant: uid "42" and group "g7" give "42__g_f_s__g7".
		// Filtering defaults to false, while the group tone and notify flags below default to
		// true.
		return getBooleanPreference(context, __G_F_S__ + targetId, false);
	}


	/**
	 * 判断群消息是否设置了提示音
	 */
	public static boolean isGroupMessageToneEnabled(Context context,
                                                    String targetId) {
		return getBooleanPreference(context, __G_M_T__ + targetId, true);
	}

	/**
	 * 判断群消息通知是否启用
	 */
	public static boolean isGroupNotifySoundEnabled(Context context,
                                                    String targetId) {
		return getBooleanPreference(context, __G_I_S_N__ + targetId, true);
	}

	public static void saveLoginInfo(Context context, LoginInfoToSave data) {
		SharedPreferences.Editor editor = getPreferences(context, true).edit();
		// A null record writes a null string, which SharedPreferences treats as removing the key.
		editor.putString(__APP_L_N__, data == null ? null : LoginInfoToSave
				.toJSON(data));
		editor.commit();
	}

	public static void setLongPreference(Context context, String key, long value) {
		SharedPreferences.Editor editor = getPreferences(context, true).edit();
		// The value is stored under whichever uid is current at call time. A later change of user
		// reads under a different prefix and does not see it.
		editor.putLong(getCurrentUserUid() + key, value);
		editor.commit();
	}

	public static void setBooleanPreference(Context context, String key,
                                            boolean value) {
		SharedPreferences.Editor editor = getPreferences(context, true).edit();
		editor.putBoolean(getCurrentUserUid() + key, value);
		editor.commit();
	}

	/**
	 * 设置提示音是否可用
	 */
	public static void setAppMessageToneEnabled(Context context,
                                                boolean isEnabled) {
		setBooleanPreference(context, __APP_M_T__, isEnabled);
	}

	/**
	 * 设置是否自动登录
	 */
	public static void setAutoLogin(Context context, boolean autoLogin) {
		try {
			// Reads the record, changes it and rewrites it. When no record exists, null is saved
			// again, so no record is created. Any failure is only logged.
			LoginInfoToSave previousLoginInfo = getSavedLoginInfo(context);
			if (previousLoginInfo != null)
				previousLoginInfo.setAutoLogin(autoLogin);
			saveLoginInfo(context, previousLoginInfo);
		} catch (Exception e) {
			Log.w(TAG, e);
		}
	}

	/**
	 * 设置群过滤
	 */
	public static void setGroupFilterEnabled(Context context, boolean isSet,
                                             String targetId) {
		setBooleanPreference(context, __G_F_S__ + targetId, isSet);
	}

	/**
	 * 设置群消息提示音
	 */
	public static void setGroupMessageToneEnabled(Context context,
                                                  boolean enabled, String targetId) {
		setBooleanPreference(context, __G_M_T__ + targetId, enabled);
	}

	/**
	 * 设置群消息通知是否可用
	 */
	public static void setGroupNotifySoundEnabled(Context context,
                                                  boolean sound, String targetId) {
		setBooleanPreference(context, __G_I_S_N__ + targetId, sound);
		Log.d(TAG, "............. 正在设置 __g_i_s_n__" + targetId + "的值："
				+ sound);
	}

	/**
	 * 设置上次刷新好友时间
	 */
	public static void setLastFriendRefreshTime(Context context, long time) {
		setLongPreference(context, __L_F_R_T__, time);
		Log.d(TAG, "............. 正在设置 __l_f_r_t__" + "的值："+ time);
	}
}
