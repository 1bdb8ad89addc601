/*
 * Posts a message or call notification on the "default_1" channel. Before each post,
 * getNotificationManager creates that channel on Android O and later. buildNotification sets the
 * content and the click intent. showNotification then adds the ticker, auto-cancel and alert
 * defaults, and posts under the given id. The lock state is read in both methods: a locked screen
 * makes the content public and adds vibration and lights. A call posted while the screen is locked
 * is also shown as a full-screen intent.
 */
package app.util;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public abstract class NotificationHelper {

    public static NotificationManager showNotification(int id, Context context, Intent targetIntent, int iconResId, String tickerTextStr, String titleStr, String textStr, boolean justTopLevel, boolean goUrgent, boolean isMute, boolean isCall) {
        NotificationManager mNotificationManager = NotificationBuilder.getNotificationManager(context);


        // When muted, nothing is posted or cancelled, but the manager is still returned.
        if (!isMute) {
            if (justTopLevel) {
                // An older notification with the same id is removed first, so the new one is
                // posted fresh rather than updating it in place.
                mNotificationManager.cancel(id);
            }

            // The notification id doubles as the PendingIntent request code. FLAG_UPDATE_CURRENT
            // lets a later post with the same id replace the earlier intent's extras, and
            // FLAG_IMMUTABLE stops receivers from changing it.
            Notification mNotification = NotificationBuilder.buildNotification(context, PendingIntent.getActivity(context, id, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE), titleStr, textStr, iconResId, isCall);
            mNotification.tickerText = tickerTextStr;
            mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
            if (goUrgent) {
                mNotification.defaults = Notification.DEFAULT_ALL;
            }

            // 锁屏时候的提示，开启震动和指示灯
            boolean isLock = ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
            if (isLock) {
                // This uses OR, so when goUrgent has already set DEFAULT_ALL, those defaults are
                // kept.
                mNotification.defaults |= Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
            }

            mNotificationManager.notify(id, mNotification);
        }
        return mNotificationManager;
    }

    public abstract static class NotificationBuilder {

        public static Notification buildNotification(Context context, PendingIntent pendingIntent, String titleStr, String textStr, int iconResId, boolean isCall) {
            // The channel id must stay the same as the one created in getNotificationManager, or
            // the notification has no matching channel on Android O and later.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "default_1").setContentTitle(titleStr)
                    .setContentText(textStr)
                    .setContentIntent(pendingIntent) // contentIntent用于指定点击通知后显示的界面
                    .setSmallIcon(iconResId)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setCategory(isCall ? Notification.CATEGORY_CALL : Notification.CATEGORY_MESSAGE);

            // 判断当前手机是否锁屏了
            boolean isLock = ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
            if (isLock) {
                // 0：在锁定屏幕上不显示消息内容。
                // 1：显示所有通知信息。
                mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

                // 仅用于call，有全屏提示
                if (isCall) {
                    // 全屏提示
                    mBuilder.setFullScreenIntent(pendingIntent, true);
                }
            }
            return mBuilder.build();
        }

        public static NotificationManager getNotificationManager(Context context) {
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created only where the platform has channels, which is API 26 (O) and
            // later. It runs on every call, before the notification is posted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("default_1", "Default Channel", NotificationManager.IMPORTANCE_HIGH);
                //开启指示灯，如果设备有的话。
                channel.enableLights(true);
                //设置指示灯颜色
                channel.setLightColor(Color.RED);
                //设置是否应在通知列表中显示此渠道的通知
                channel.setShowBadge(true);
                //设置是否应在锁定屏幕上显示此频道的通知
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                mNotificationManager.createNotificationChannel(channel);
            }
            return mNotificationManager;
        }
    }
}
