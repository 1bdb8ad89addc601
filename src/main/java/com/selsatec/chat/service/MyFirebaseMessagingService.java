/*
 * Turns incoming push messages that carry a notification body into system notifications.
 * onMessageReceived pulls out the title, body and click action, and showNotification builds the
 * notification. showNotification uses createIntent to pick the tap target. That target is the
 * splash screen when the process is backgrounded or no click action is given; otherwise it is an
 * implicit intent for that action, limited to this package. Token refreshes and deleted-message
 * callbacks are only logged.
 */
package com.selsatec.chat.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.selsatec.chat.R;
import com.selsatec.chat.logic.main.SplashActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

public class MyFirebaseMessagingService extends FirebaseMessagingService  {

    /**
     * The log tag is the simple name of GeniusService, not of this class.
     */
    static final String TAG = GeniusService.class.getSimpleName();

    // 注意：本应用进程的importance为后台（400）时才返回true
    public static boolean isAppInBackground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfoList = activityManager.getRunningAppProcesses();
        // Scans the running processes for the one named after this package; the first match
        // decides, and if none matches the app counts as not in background.
        for (ActivityManager.RunningAppProcessInfo appProcess : runningAppProcessInfoList) {
            if (appProcess.processName.equals(context.getPackageName())) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    private void showNotification(final String title, final String message, final String demoDate, String clickAction) {

        // 若应用在前台，则直接跳转页面，否则先启动splashActivity再跳转页面
        Intent intent = createIntent(clickAction);

        String channelId = this.getResources().getString(R.string.default_notification_channel_id);
        String channelName = this.getResources().getString(R.string.default_notification_channel_name);

        // NEW_TASK lets the activity start from a service context; CLEAR_TOP with SINGLE_TOP
        // reuses an existing instance of the target at the top instead of stacking another one.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if (demoDate != null && !demoDate.isEmpty()) {
            intent.putExtra("testDemo", demoDate);
        }

        // The low 8 bits of the clock give an id in 0..255, e.g. a clock value of 1234 gives 1234
        // & 255 = 210; it is both request code and notification id, so two messages that land on
        // the same value replace each other's notification.
        int notifyID = (int) (System.currentTimeMillis() & 0xFFL);
        int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        // FLAG_IMMUTABLE exists from API 23; UPDATE_CURRENT makes a matching pending intent that
        // already exists take this intent's extras.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntentFlags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notifyID, intent, pendingIntentFlags);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder;
        // Android O (API 26)及以上版本，采用下面这种方式创建通知栏
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            mBuilder = new NotificationCompat.Builder(this, channelId);
            // The channel is registered on every call, and the builder's channelId must match it
            // for the notification to appear on API 26 and up.
            mNotificationManager.createNotificationChannel(new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH));
        } else {
            // Android O以下版本
            mBuilder = new NotificationCompat.Builder(this);
        }
        if (title == null || title.isEmpty()) {
            mBuilder.setContentTitle(this.getResources().getString(R.string.app_name));
        }else {
            mBuilder.setContentTitle(title);
        }
        if (message != null && !message.isEmpty()) {
            mBuilder.setContentText(message);
        }
        // setAutoCancel removes the notification once tapped; PRIORITY_HIGH only takes effect
        // below API 26, where the channel importance is not used.
        mBuilder.setSmallIcon(R.drawable.icon)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setPriority(NotificationCompat.PRIORITY_HIGH)//设置优先级
                .setContentIntent(pendingIntent);

        Notification notification = mBuilder.build();
        mNotificationManager.notify(notifyID, notification);

    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
        Log.e(TAG, "onDeletedMessages ");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.e(TAG, "onMessageReceived: " + remoteMessage.getMessageType());
        // A push without a notification block (data only) shows nothing; a missing title becomes the app name.
        if (remoteMessage.getNotification() != null && remoteMessage.getNotification().getBody() != null) {
            String keyDemo = "";
            String messageBody = remoteMessage.getNotification().getBody();
            String messageTitle = remoteMessage.getNotification().getTitle();
            String clickAction = remoteMessage.getNotification().getClickAction();

            // keyDemo is always empty here, so showNotification adds no testDemo extra.
            showNotification(messageTitle,messageBody, keyDemo, clickAction);//动态生成通知

        }

    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.e(TAG, "new token received");
        //这里我们只输出日志
    }

    public Intent createIntent(String clickAction) {

        Intent intent;
        // A null clickAction and a backgrounded process both route through the splash screen;
        // otherwise setPackage stops the implicit action from resolving to another app's activity.
        if (isAppInBackground(this) || clickAction == null) {
            intent = new Intent(this, SplashActivity.class);

        } else {
            intent = new Intent(clickAction);
            intent.setPackage(getPackageName());
        }
        return intent;
    }
}
