/*
 * Applies QoS results to the pending ghost messages of the one-to-one chat cache and the group
 * message cache, both keyed by packet fingerprint. An ack sets the matching message's send status
 * to 1, refreshes the cache and reports onAckConfirmed. A lost packet of Protocal type 2 sets
 * status 2 and reports onPacketLost. The lost-packet methods also remove each handled packet from
 * the shared list, which lets QoSEventListener pass only the chat step's leftovers to the group
 * step.
 */
package com.selsatec.chat.network.im;

import android.content.Context;
import android.util.Log;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.cache.BaseMessageCache;
import com.selsatec.chat.logic.chat_root.model.Message;

import core.AppContainer;

import java.util.ArrayList;

import net.x52im.mobileimsdk.server.protocal.Protocal;

public abstract class QoSHelper {
    private final static String TAG = "QoSHelper";

    /**
     * Returns true only when the group cache exists and holds a ghost message with this
     * fingerprint; a missing cache gives false, so the caller moves on to its next target.
     */
    public static boolean confirmGroupAck(Context c, String pFingerPrint){
        boolean rets = false;

        BaseMessageCache pCache = MyApplication.getInstance().getAppContainer().getGroupMessageCache();
        if(pCache != null){
            // 在群聊待决消息中查找应答包对应的消息
           Message g = pCache.getGhostMessages().get(pFingerPrint);
            if(g != null){
                rets = true;
                g.setSendStatus(1);
                pCache.notifyDataChanged();

                Log.d(TAG, "\u3010QoS\u3011[BBS/\u7fa4\u804a]"+"\u6307\u7eb9\u662f"+pFingerPrint+"\u7684\u5e94\u7b54\u5305\u5728\u5f85\u51b3\u804a\u5929\u6d88\u606fghost\u5217\u8868\u91cc\uff0c\u672c\u6b21\u6210\u529f\u5339\u914d\u5230\u5e94\u7b54\u5305\u76ee\u6807\u54e6.");
            }
            else{
                Log.w(TAG, "\u3010QoS\u3011[BBS/\u7fa4\u804a]"+"\u6307\u7eb9\u662f"+pFingerPrint+"\u7684\u5e94\u7b54\u5305\u4e0d\u5728\u5f85\u51b3\u804a\u5929\u6d88\u606fghost\u5217\u8868\u91cc.");
            }

            if(rets){
                pCache.onAckConfirmed(pFingerPrint);
            }
        }

        return rets;
    }



    /**
     * Called before confirmGroupAck by QoSEventListener, so a fingerprint present in both caches
     * is confirmed only here.
     */
    public static boolean confirmChatAck(Context c, String pFingerPrint) {
        boolean rs = false;

        final AppContainer container = MyApplication.getInstance().getAppContainer();
        Message m = container.getChatMessageCache().getGhostMessages().get(pFingerPrint);
        if (m != null) {
            rs = true;
            m.setSendStatus(1);
            container.getChatMessageCache().notifyDataChanged();

            Log.d(TAG, "\u3010QoS\u3011[\u6b63\u5f0f\u804a\u5929]" + "\u6307\u7eb9\u662f" + pFingerPrint + "\u7684\u5e94\u7b54\u5305\u5728\u5f85\u51b3\u804a\u5929\u6d88\u606fghost\u5217\u8868\u91cc\uff0c\u672c\u6b21\u6210\u529f\u5339\u914d\u5230\u5e94\u7b54\u5305\u76ee\u6807\u54e6.");
        } else {
            Log.w(TAG, "\u3010QoS\u3011[\u6b63\u5f0f\u804a\u5929]" + "\u6307\u7eb9\u662f" + pFingerPrint + "\u7684\u5e94\u7b54\u5305\u4e0d\u5728\u5f85\u51b3\u804a\u5929\u6d88\u606fghost\u5217\u8868\u91cc.");
        }

        if (rs) {
            container.getChatMessageCache().onAckConfirmed(pFingerPrint);
        }

        return rs;
    }

    /**
     * Handles only packets of Protocal type 2 whose fingerprint is in the chat ghost map; other
     * types, unmatched fingerprints and null entries stay in the list.
     */
    public static void handleChatLostPackets(Context c, ArrayList lostPackets){
        final AppContainer container = MyApplication.getInstance().getAppContainer();
        boolean isCacheDataChanged = false;
        // Walking from the end keeps remove(i) from shifting entries not yet visited: with 3
        // packets, removing index 2 leaves indices 0 and 1 in place for the next steps.
        for(int i = lostPackets.size() - 1; i >= 0; --i){
            final Protocal p = (Protocal)lostPackets.get(i);
            if(p != null) {
                boolean processed = false;

                if(p.getType() == 2) {
                    Log.d(TAG, "\u3010QoS\u3011[\u6b63\u5f0f\u804a\u5929]====\u5f53\u524d\u5f85\u51b3\u6d88\u606fghost\u5217\u8868\u4e2d\u5171\u6709"+container.getChatMessageCache().getGhostMessages().size()+"\u6761\u672a\u51b3\u7684\u6d88\u606f=====");

                    final Message ml = container.getChatMessageCache().getGhostMessages().get(p.getFp());
                    if(ml != null) {
                        // The status changes here, but notifyDataChanged waits until after the
                        // loop, so listeners are told once however many packets match.
                        ml.setSendStatus(2);

                        isCacheDataChanged = true;
                        processed = true;
                        Log.d(TAG, "\u3010QoS\u3011[\u6b63\u5f0f\u804a\u5929]"+ "\u6307\u7eb9\u662f" + p.getFp() + "\u7684\u4e22\u5305\u5728\u5f85\u51b3\u6d88\u606fghost\u5217\u8868\u91cc\uff0c\u672c\u6b21\u6210\u529f\u5339\u914d\u5230\u4e22\u5305\u76ee\u6807\u54e6.");
                    } else {
                        Log.w(TAG, "\u3010QoS\u3011[\u6b63\u5f0f\u804a\u5929]" + "\u6307\u7eb9\u662f" + p.getFp() + "\u7684\u4e22\u5305\u4e0d\u5728AllFriendsMessagesGhostForNoReceived\u7684\u6d88\u606f\u8bb0\u5f55\u91cc.");
                    }
                } else {
                    Log.w(TAG, "\u3010QoS\u3011[\u6b63\u5f0f\u804a\u5929]" + "\u76ee\u524d\u4e0d\u80fd\u652f\u6301\u534f\u8bae\u7c7b\u578b=" + p.getType() + "\u7684\u4e22\u5305\u5904\u7406\u54e6~\uff01\uff01");
                }

                if(processed) {
                    // remove(int) deletes by index on this raw ArrayList, and this removal keeps
                    // the packet away from the group handler that runs next.
                    lostPackets.remove(i);
                    container.getChatMessageCache().onPacketLost(p.getFp());
                }
            }
        }

        if(isCacheDataChanged) {
            container.getChatMessageCache().notifyDataChanged();
        }
    }



    /**
     * Same pass as handleChatLostPackets, run on the group cache; a null group cache leaves the
     * list untouched.
     */
    public static void handleGroupLostPackets(Context c, ArrayList lostPackets){
        BaseMessageCache pCache = MyApplication.getInstance().getAppContainer().getGroupMessageCache();
        if(pCache == null) return;

        boolean isCacheDataChanged = false;
        for(int i = lostPackets.size() - 1; i >= 0; --i){
            Protocal p = (Protocal)lostPackets.get(i);
            if(p != null){
                boolean processed = false;

                if (p.getType() == 2) {
                    Log.d(TAG, "\u3010QoS\u3011[BBS/\u7fa4\u804a]====\u5f53\u524d\u5f85\u51b3\u6d88\u606fghost\u5217\u8868\u4e2d\u5171\u6709" + pCache.getGhostMessages().size() + "\u6761\u672a\u51b3\u7684\u6d88\u606f=====");

                    Message m = pCache.getGhostMessages().get(p.getFp());
                    if (m != null) {
                        m.setSendStatus(2);

                        isCacheDataChanged = true;
                        processed = true;

                        Log.d(TAG, "\u3010QoS\u3011[BBS/\u7fa4\u804a]\u6307\u7eb9\u662f" + p.getFp() + "\u7684\u4e22\u5305\u5728\u5f85\u51b3\u6d88\u606fghost\u5217\u8868\u91cc\uff0c\u672c\u6b21\u6210\u529f\u5339\u914d\u5230\u4e22\u5305\u76ee\u6807\u54e6.");
                    } else {
                        Log.w(TAG, "\u3010QoS\u3011[BBS/\u7fa4\u804a]\u6307\u7eb9\u662f" + p.getFp() + "\u7684\u4e22\u5305\u4e0d\u5728" +
                                "AllFriendsMessagesGhostForNoReceived\u7684\u6d88\u606f\u8bb0\u5f55\u91cc.");
                    }
                } else {
                    Log.w(TAG, "\u3010QoS\u3011[BBS/\u7fa4\u804a]\u76ee\u524d\u4e0d\u80fd\u652f\u6301\u534f\u8bae\u7c7b\u578b=" + p.getType() + "\u7684\u4e22\u5305\u5904\u7406\u54e6~\uff01\uff01");
                }

                if (processed) {
                    lostPackets.remove(i);
                    // onPacketLost is called once per matched packet, while notifyDataChanged
                    // below runs at most once per call.
                    pCache.onPacketLost(p.getFp());
                }
            }
        }

        if(isCacheDataChanged){
            pCache.notifyDataChanged();
        }
    }

}
