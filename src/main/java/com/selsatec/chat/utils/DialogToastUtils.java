/*
 * Static UI and session helpers for the chat app. They cover alerts and an unrecoverable-error
 * dialog (both posted to the UI thread through TaskRunner), a custom toast with an icon, and the
 * logout flow back to the login screen. They also answer small queries about the date, the cache
 * directory, the current user and the device language. The alert's button leads into
 * redirectToLogin, whose logout callback turns auto-login off through PreferenceStore and starts
 * the login screen as a new task.
 */
package com.selsatec.chat.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.util.ActivityTracker;
import app.util.ArrayUtils;

import app.concurrent.TaskRunner;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialogs;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.main.LoginActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;

public abstract class DialogToastUtils {

    public static final String TAG = "DialogToastUtils";

    public static void redirectToLogin(Context c) {
        // Logout runs against the application instance. restartLoginActivity is the callback
        // handed in, so the login screen opens only when logoutAndExit invokes it.
        LoginActivity.logoutAndExit(MyApplication.getInstance(), false,
                (observable, data) -> restartLoginActivity(c, observable, data));
    }

    public static void showUnrecoverableErrorDialog(Context c) {
        TaskRunner.runOnUiThread(() -> showUnrecoverableErrorDialogInternal(c));
    }

    public static String getCurrentDate(){
        // A new formatter on each call keeps SimpleDateFormat, which is not thread-safe, from
        // being shared between threads. Fields are zero-padded in the default locale.
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
        return sf.format(new Date());
    }

    public static File getAppCacheDir() {
        return getExternalCacheDirOrFallback(MyApplication.getInstance());
    }

    /**
     * Returns the external cache directory, or the internal one when external storage gives null.
     * Any exception is logged and yields null, so callers must handle a null result.
     */
    public static File getExternalCacheDirOrFallback(Context c) {
        File f = null;
        try {
            f = c.getExternalCacheDir();
            if (f == null) {
                f = c.getCacheDir();
            }
        } catch (Exception e) {
            Log.w(TAG, e);
            f = null;
        }
        return f;
    }

    public static long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static boolean isUserInList(String[] allowedUsers) {
        boolean ret = false;
        try {
            String uid = MyApplication.getInstance().getAppContainer().getLocalUserInfo().getUser_uid();
            // A "0" entry admits every user. {"0"} returns true for anyone, while {"42","7"}
            // returns true only when the local uid is "7". A null local user makes getUser_uid
            // throw; that is caught and leaves the result false.
            ret = ArrayUtils.contains(allowedUsers, "0") || ArrayUtils.contains(allowedUsers, uid);
        } catch (Exception e) {
            Log.w(TAG, e);
        }
        return ret;
    }

    public static boolean isChineseLanguage() {
        String language = Locale.getDefault().getLanguage();
        System.out.println("[DEBUG] 此设备的语言是(getLanguage)：" + language);
        // Short-circuit order means LocaleUtils.isChinaRegion is consulted only when the language
        // code is zh, in any letter case.
        return language != null && language.equalsIgnoreCase("zh")
                && LocaleUtils.isChinaRegion();
    }

    public static boolean isSystemUser(String uid) {
        // Calling equals on the literal makes a null uid return false rather than throw.
        return "10000".equals(uid);
    }

    private static void restartLoginActivity(Context c, Observable observable,
                                             Object data) {
        PreferenceStore.setAutoLogin(c, false);
        Context appContext = MyApplication.getInstance();
        Intent i = ActivityIntents.logoutLoginIntent(appContext);
        // setFlags replaces any flags the intent already carried. NEW_TASK is required because the
        // activity is started from the application context, not from an activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(i);
    }

    private static void showUnrecoverableErrorDialogInternal(Context c) {
        try {
            // The OK button goes through LoginOnClickListener, which logs out with its flag set to
            // true. A failure while building or showing the dialog is only logged.
            new AlertDialogs.AlertDialogBuilder(c)
                    .setTitle(c.getResources().getString(R.string.general_prompt))
                    .setMessage("很遗憾，出现不可恢复故障，请退出APP后再试。")
                    .setPositiveButton(c.getResources().getString(R.string.general_ok), new LoginOnClickListener(c)).show();
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    private static void showAlertInternal(Context c, String message, String title) {
        try {
            Activity activity = ActivityTracker.getCurrentActivity();
            // With no foreground activity there is nothing to attach a dialog to. The message
            // falls back to a warning toast, and auto-login is left unchanged.
            if (activity ==null) {
                WidgetUtils.showToast(c, message, WidgetUtils.ToastType.WARN);
            }
            else {
                PreferenceStore.setAutoLogin(c, false);
                // Confirming calls redirectToLogin, and touches outside the dialog do not dismiss
                // it.
                new AlertDialogs.AlertDialogBuilder(activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(c.getString(R.string.general_got_it),
                                (dialog, which) -> onUnrecoverableErrorConfirmed(c, dialog, which)).show()
                        .setCanceledOnTouchOutside(false);
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    private static void onUnrecoverableErrorConfirmed(Context c, DialogInterface dialog, int which) {
        redirectToLogin(c);
    }

    public static void showAlert(Context c, String title, String message) {
        // showAlert takes the title before the message, while showAlertInternal takes the message
        // first; the arguments are swapped here to match.
        TaskRunner.runOnUiThread(() -> showAlertInternal(c, message, title));
    }

    public static void showToastResId(Context context, boolean isOK,
                                        int strResId, int duration) {
        // The duration goes straight to Toast, so pass Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
        showToastText(context, isOK, context.getString(strResId), duration);
    }

    public static void showToastText(Context context, boolean isOK,
                                       String text, int duration) {
        // Inflated with no parent because the toast supplies its own window. Toast needs a thread
        // with a Looper, so call this from the UI thread.
        View root = LayoutInflater.from(context).inflate(
                R.layout.common_toast, null);
        TextView toastText = (TextView) root
                .findViewById(R.id.common_toast_text);
        toastText.setText(text);
        ImageView toastImg = (ImageView) root
                .findViewById(R.id.common_toast_icon);
        // 设置图标
        int drawableId = isOK ? R.drawable.common_toast_image_right
                : R.drawable.common_toast_image_wrong;
        toastImg.setImageDrawable(context.getResources().getDrawable(
                drawableId));

        Toast toast = new Toast(context);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(duration);
        toast.setView(root);
        toast.show();
    }
}
