/*
 * Wraps NotificationHelper.showNotification, adding the app-message-tone preference read from
 * PreferenceStore and returning the helper's NotificationManager.
 */
package com.selsatec.chat.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import app.util.NotificationHelper;

/**
 * 显示系统消息通知Manager.
 */
public abstract class NotificationFacade {


    /**
     * 统一生成notification时调用的方法.
     */
    public static NotificationManager buildNotification(int notificationID,
                                                        Context cxt, Intent targetIntent, int icon, String title,
                                                        String content, String message, boolean issystemNotify, boolean isVibrate,
                                                        boolean isLed) {
        // Passed inverted in the argument after isVibrate: tone enabled sends false there, tone
        // disabled sends true.
        final boolean msgTone = PreferenceStore.isAppMessageToneEnabled(cxt);  // 是否启用"应用程序消息音"（有声音）

        // notificationID是为消息对应一个唯一Id
        return NotificationHelper.showNotification(notificationID, cxt, targetIntent, icon, title,
                content, message, issystemNotify, isVibrate, !msgTone,
                isLed);
    }
}
