/*
 * Wraps an EncryptedSharedPreferences file behind a process-wide singleton; its keys and values
 * are encrypted under an AES-256 GCM master key. The instance-level get and put dispatch on the
 * Java type of the value. The static helpers build fixed key names on top of them for the
 * logged-in user's key pair and per-friend shared keys. Every method catches its own exceptions,
 * so failures surface only as logs and default returns.
 */
package com.selsatec.chat.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import util.StringUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class EncryptedPrefs {

    private static final String TAG = "EncryptedPrefs";

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built object to
     * other threads.
     */
    private static volatile EncryptedPrefs instance;

    /**
     * Stays null if the constructor fails; get and put then throw inside their try blocks and fall
     * back to logging.
     */
    private SharedPreferences prefs;


    public static EncryptedPrefs getInstance(Context context) {
        if (instance == null) {
            synchronized (EncryptedPrefs.class) {
                if (instance == null) {
                    // The application context is kept so the singleton does not hold on to an
                    // activity.
                    instance = new EncryptedPrefs(context.getApplicationContext());
                }
            }
        }
        return instance;
    }


    private EncryptedPrefs(Context context) {
        try {
            // 初始化主密钥
            MasterKey masterKey = new MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();
            // 初始化加密后的 SharedPreferences
            this.prefs = EncryptedSharedPreferences.create(
                    context,
                    "app_encrypted_prefs",
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (GeneralSecurityException | IOException e) {
            // A failure here is only logged; the instance is still created and cached.
            Log.e(TAG, "【Failed to initialize EncryptedSharedPreferences】：" + e);
        }
    }


    // 获取加密 SharedPreferences
    // 封装的 get 方法，接收类型参数以控制返回值
    public Object get(String key, Class c, Object defaultValue) {
        // Each branch casts defaultValue to the requested type. A mismatched default, a null
        // default for a numeric or Boolean type, or a stored value of another type therefore
        // throws into the catch, which returns defaultValue. For example, get(k, Integer.class, 5)
        // with nothing stored returns 5.
        try {
            if (c.equals(String.class)) {
                return c.cast(prefs.getString(key, (String) defaultValue)); // 返回 String
            } else if (c.equals(Integer.class)) {
                return c.cast(prefs.getInt(key, (Integer) defaultValue)); // 返回 Integer
            } else if (c.equals(Boolean.class)) {
                return c.cast(prefs.getBoolean(key, (Boolean) defaultValue)); // 返回 Boolean
            } else if (c.equals(Long.class)) {
                return c.cast(prefs.getLong(key, (Long) defaultValue)); // 返回 Long
            } else if (c.equals(Float.class)) {
                return c.cast(prefs.getFloat(key, (Float) defaultValue)); // 返回 Float
            } else {
                Log.w(TAG, "Unsupported type: " + c.getName());
                return defaultValue; // 返回默认值
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in get method", e);
            return defaultValue;
        }
    }

    // 封装的 put 方法，按值的类型存储
    public void put(String key, Object value) {
        // Each value opens its own editor and apply() writes asynchronously; a null value throws
        // on getClass() and is only logged.
        try {
            if (value instanceof String) {
                prefs.edit().putString(key, (String) value).apply(); // 存储 String
            } else if (value instanceof Integer) {
                prefs.edit().putInt(key, (Integer) value).apply(); // 存储 Integer
            } else if (value instanceof Boolean) {
                prefs.edit().putBoolean(key, (Boolean) value).apply(); // 存储 Boolean
            } else if (value instanceof Long) {
                prefs.edit().putLong(key, (Long) value).apply(); // 存储 Long
            } else if (value instanceof Float) {
                prefs.edit().putFloat(key, (Float) value).apply(); // 存储 Float
            } else {
                Log.w(TAG, "Unsupported type: " + value.getClass().getName());
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in put method", e);
        }
    }



    // ========================================================================================================


    /**
     * 保存本地登录用户针对某个好友的密钥。
     *
     * @param context    上下文
     * @param friendUid  好友的uid
     * @param combinedSharedKey 要保存的密钥
     */
    public static void setLocalUserToFriendPublicKey(Context context, String friendUid, String combinedSharedKey){
        if (context != null && !StringUtils.isEmpty(friendUid, true) && !StringUtils.isEmpty(combinedSharedKey, true)) {
            try {
                // The key embeds the friend uid, e.g. friend 42 maps to __l_u_to_42__, giving one
                // entry per friend.
                getInstance(context).put("__l_u_to_" + friendUid + "__", combinedSharedKey);
            } catch (Exception e) { // 忽略异常
                Log.e(TAG, "Error setLocalUserToFriendPublicKey", e);
            }
        }
    }

    /**
     * 获取本地登录用户针对某个好友保存的密钥。
     * @param context    上下文
     * @param friendUid  好友的uid
     * @return 保存的密钥，没有或出错时返回空字符串
     */
    public static String getLocalUserToFriendPublicKey(Context context, String friendUid) {

        if (context != null && !StringUtils.isEmpty(friendUid, true)) {
            Log.d(TAG, "............. 正在获取 __l_u_to_" + friendUid + "__的值");
           try {
                // A missing entry yields "" rather than null, matching the other failure returns.
                return (String) getInstance(context).get("__l_u_to_" + friendUid + "__", String.class, "");
            }catch (Exception e) {
               Log.e(TAG, "Error getLocalUserToFriendPublicKey", e);
               return "";
           }
        }
        return "";
    }

    /**
     * 获取当前登录用户的公私密钥对。
     *
     * @param context 上下文
     * @return 返回本地登录用户的生成包含公私密钥对的map，如果没有则返回一个空的map
     */
    public static Map getLocalUserKeyPair(Context context) {

        if (context != null) {
            try {
                // 当前已存在的公私钥
                String publicKey = (String) getInstance(context).get("__l_u_p_b_k__", String.class,"");
                String privateKey = (String) getInstance(context).get("__l_u_p_r_k__", String.class,"");

                // 验证获取的公钥和私钥是否为空
                if (!StringUtils.isEmpty(publicKey) && !StringUtils.isEmpty(privateKey)) {
                    Map currLocalUserKeyPair = new HashMap();
                    currLocalUserKeyPair.put("pbk", publicKey);  // 本地登陆用户公钥
                    currLocalUserKeyPair.put("prk", privateKey);  // 本地登陆用户私钥
                    return currLocalUserKeyPair;
                }
            } catch (Exception e) { // 忽略异常
                Log.e(TAG, "Error retrieving key pair", e);
            }
        }
        // Collections.emptyMap is immutable, so callers cannot add keys to the returned map.
        return Collections.emptyMap();
    }

    /**
     * 设置当前登录用户的公私密钥对。
     *
     * @param context 上下文
     */
    public static void setLocalUserKeyPair(Context context, Map currLocalUserKeyPair){
        if (context != null && currLocalUserKeyPair != null && !currLocalUserKeyPair.isEmpty()) {
            try {
                // Missing entries default to "", so an absent pbk or prk ends in the warning
                // branch; a non-String value throws ClassCastException into the catch.
                String pbk = (String) ObjectUtils.orDefault(currLocalUserKeyPair.get("pbk"), "");
                String prk = (String) ObjectUtils.orDefault(currLocalUserKeyPair.get("prk"), "");
                // 验证获取的公钥和私钥是否为空
                if (!StringUtils.isEmpty(pbk, true) && !StringUtils.isEmpty(prk, true)) {
                    // 设置密钥对
                    EncryptedPrefs encryptedPrefs = getInstance(context);
                    // The two keys are written with separate apply calls, so they are not one
                    // atomic edit.
                    encryptedPrefs.put("__l_u_p_b_k__", pbk);
                    encryptedPrefs.put("__l_u_p_r_k__", prk);
                    Log.d(TAG, "localUserKeyPair set successfully.");
                } else {
                    Log.w(TAG, "One or both of the keys are empty.");
                }
            } catch (Exception e) {
                Log.e(TAG, "Error setting key pair: " + e.getMessage());
            }
        }
    }


    /**
     * 获取当前登录用户的私钥。
     * @param context 上下文
     * @return 私钥，出错时返回null
     */
    public static String getLocalUserPrivateKey(Context context) {
       if (context != null) {
            try {
                // A missing key returns "" while a null context returns null, so callers see two
                // different empty results.
                return (String) getInstance(context).get("__l_u_p_r_k__", String.class, "");
            } catch (Exception e) { // 忽略异常
                Log.e(TAG, "Error retrieving private key", e);
            }
        }
        return null;
    }
}
