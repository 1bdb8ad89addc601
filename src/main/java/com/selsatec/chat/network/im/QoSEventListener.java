/*
 * Routes QoS outcomes for sent packets, both acknowledgements and packets that timed out. An ack
 * fingerprint goes first to the one-to-one chat cache, then the group cache, then TaskBase, and
 * stops at the first one that claims it. Lost packets trigger a prompt sound and then pass through
 * the chat handler and the group handler in turn.
 */
package com.selsatec.chat.network.im;

import android.content.Context;
import android.util.Log;

import imevent.QoSEvent;
import messaging.TaskBase;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.utils.SoundPlayer;

import java.util.ArrayList;

public class QoSEventListener implements QoSEvent {
    private final static String TAG = "QoSEventListener";

    private Context context = null;

    public QoSEventListener(Context context) {
        this.context = context;
    }

    @Override
    public void onAckReceived(String ackFingerPrint) {
        if(ackFingerPrint != null) {
            boolean rs = QoSHelper.confirmChatAck(context, ackFingerPrint);
            if(!rs) {
                rs = QoSHelper.confirmGroupAck(context, ackFingerPrint);
            }
            if(!rs) {
                rs = TaskBase.getInstance().matchAck(ackFingerPrint);
            }
            if(!rs) {
                Log.d(TAG, "\u3010QoS\u3011\u6307\u7eb9\u662f" + ackFingerPrint + "\u7684\u5e94\u7b54\u5305\u6ca1\u6709\u627e\u5230\u5339\u914d\u76ee\u6807\uff0c\u610f\u5473\u7740\u76ee\u524d\u5e94\u7528\u5c42\u4e0d\u7528\u7406\u4f1a\u6b64\u7c7b\u5e94\u7b54\u5305\uff0c\u5ffd\u7565\u4e4b...");
            }
        }
    }

    @Override
    public void onUnrealtimePacketsTimeout(final ArrayList lostPackets) {
        Log.d(TAG, "\u3010QoS\u4e22\u5305\u901a\u77e5\u3011\u6536\u5230\u7cfb\u7edf\u7684\u672a\u5b9e\u65f6\u9001\u8fbe\u6d88\u606f\u901a\u77e5\uff0c\u5f53\u524d\u5171\u6709"+lostPackets.size()+"\u4e2a\u5305QoS\u4fdd\u8bc1\u673a\u5236\u7ed3\u675f\uff0c\u5224\u5b9a\u4e3a\u3010\u65e0\u6cd5\u5b9e\u65f6\u9001\u8fbe\u3011\uff01");

        // The sound plays even when the list is empty.
        SoundPlayer.playPromptSound(context);

        // The chat handler removes the packets it matches, so the size is checked again and the
        // group handler sees only what remains; e.g. of 3 lost packets with 2 matched in chat, 1
        // goes to the group cache, and if 2 of 2 match, the group step is skipped.
        if(lostPackets.size() > 0) {
            QoSHelper.handleChatLostPackets(context, lostPackets);
        }

        if(lostPackets.size() > 0) {
            QoSHelper.handleGroupLostPackets(context, lostPackets);
        }
    }
}
