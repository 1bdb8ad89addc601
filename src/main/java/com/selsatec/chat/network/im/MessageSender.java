/*
 * Static helper that sends a text payload to a user through the shared TaskBase instance and
 * returns the code from sendData.
 */
package com.selsatec.chat.network.im;

import messaging.TaskBase;

import android.content.Context;
import android.util.Log;

import net.x52im.mobileimsdk.server.protocal.Protocal;

public abstract class MessageSender
{
    private static final String LOG_TAG = "MessageSender";

    public static int sendMessage(Context context, String To_U_ID, String message, boolean QoS, int ty)
    {
        // With QoS, a new fingerprint is generated for ack tracking; without QoS, the fingerprint
        // stays null.
        String fp = null;
        if(QoS)
        {
            fp = Protocal.genFingerPrint();
        }

        return sendMessage(context, To_U_ID, message, QoS, fp, ty);
    }

    public static int sendMessage(Context context, String To_U_ID, String message, boolean QoS, String fp, int ty)
    {
        // Stays 0 when the message is null or empty or no TaskBase instance exists; nothing is
        // sent in those cases.
        int code = 0;
        if(message != null && message.length() > 0)
        {
            TaskBase task = TaskBase.getInstance();
            if(task != null) {
                code = task.sendData(message, To_U_ID, QoS, fp, ty);
            }
        }
        else
            Log.w(LOG_TAG, "message\u4e3anull\u6216length<=0\uff0c\u8bf7\u68c0\u67e5\u53c2\u6570.");

        return code;
    }
}
