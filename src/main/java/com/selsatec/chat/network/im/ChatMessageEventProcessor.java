/*
 * Turns the chat server's real-time messages and commands into local effects: friend presence,
 * one-to-one chat and gifts, friend requests, video and voice call signalling, guest chat, group
 * chat and group system commands. Every member is static, so the class is never instantiated and
 * callers go straight to the handler for the message type. Each handler parses its payload with a
 * parser helper and looks the contact or group up in the shared caches reached through
 * MyApplication's AppContainer. It then updates that cached object in place before notifying
 * others, so observers, broadcasts, notices and notifications see the new state. A message whose
 * friend, group or call screen is not found is logged and dropped.
 */
package com.selsatec.chat.network.im;

import android.content.Context;
import android.util.Log;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.dto.GroupEntityExtend;
import com.selsatec.chat.dto.MemberSpeechableDto;
import com.selsatec.chat.dto.SharedPreferencesChangedDto;
import com.selsatec.chat.dto.UserEntityExtend;
import com.selsatec.chat.logic.chat_friend.gift.model.GiftInPackageMeta;
import com.selsatec.chat.logic.chat_friend.gift.model.GiftsMeta;
import com.selsatec.chat.utils.SoundPlayer;
import com.evaserver.chat.http.logic.dto.GroupEntity;
import com.evaserver.chat.http.logic.dto.UserEntity;
import com.evaserver.chat.im.dto.CMDBody4GroupNameChangedNotification;
import com.evaserver.chat.im.dto.CMDBody4MyselfBeInvitedGroupResponse;
import com.evaserver.chat.im.dto.MsgBody4Group;
import com.evaserver.chat.im.dto.MsgBody4Guest;
import com.evaserver.chat.im.dto.MsgBodyRoot;
import com.evaserver.chat.im.dto.MsgType;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import core.AppContainer;

import java.text.MessageFormat;
import java.util.Observable;
import java.util.Observer;

import friendchat.ContactPayloadParser;
import friendchat.FriendMessageSender;
import friendchat.RealTimeVoiceCommands;

import app.chat.send.GroupMessageSender;
import app.chat.send.GroupNoticeSender;

import app.call.CallScreen;

import app.chat.tasks.OfflineMessageTask;
import app.chat.tasks.PublicKeyQueryTask;

import guestchat.GuestMessageStore;
import guestchat.GuestMessageSender;

import util.StringUtils;

import com.selsatec.chat.cache.GroupCache;
import com.selsatec.chat.utils.BroadcastUtils;
import com.selsatec.chat.utils.NotificationShower;
import com.selsatec.chat.logic.chat_friend.gift.GiftManager;

/**
 * 实时消息(MT=xxx)事件的业务逻辑
 */
public abstract class ChatMessageEventProcessor {

    /**
     * TAG.
     */
    private final static String TAG = "ChatMessageEventProcessor";

    /**
     * 好友上线后异步刷新好友的PBK.
     *
     * @param context
     * @param fidentify
     */
    private static void refreshFriendPbk(final Context context, String fidentify) {
        // Runs when a friend comes online; the query below runs in the background, so this method
        // returns at once.
        Log.i(TAG, "好友上线了" + "--" + "》开始异步刷新好友的PBK");

        // The loaded key is only logged here; any storing of it happens inside PublicKeyQueryTask.
        new PublicKeyQueryTask(context) {
            @Override
            protected void onPublicKeyLoaded(String result) {
                Log.i(TAG, "好友上线了" + "--" + "》异步刷新好友的PBK成功: pbk=" + result);
            }
        }.execute(fidentify);
    }

    /**
     * notifyGiftObservers.
     * @param giftObserver
     * @param targetUid
     * @param giftGArrayInfoInPackage
     * @param secondGiftObserver
     * @param o
     * @param arg
     */
    private static void notifyGiftObservers(Observer giftObserver, String targetUid, GiftInPackageMeta giftGArrayInfoInPackage, Observer secondGiftObserver, Observable o, Object arg) {
        // Both observers get the same two-element array, the gift id first and the package meta
        // second, and either may be null. Here the package has just been preloaded, so the gift is
        // not added to it again.
        if(giftObserver != null) {
            giftObserver.update(o, new Object[]{targetUid, giftGArrayInfoInPackage});
        }
        if(secondGiftObserver != null) {
            secondGiftObserver.update(o, new Object[]{targetUid, giftGArrayInfoInPackage});
        }
    }

    /**
     * gift.receivedNewGift && notifyChatGiftObservers.
     * @param targetUid
     * @param giftGArrayInfoInPackage
     * @param giftObserver
     * @param secondGiftObserver
     * @param o
     * @param arg
     */
    private static void applyGiftAndNotify(String targetUid, GiftInPackageMeta giftGArrayInfoInPackage, Observer giftObserver, Observer secondGiftObserver, Observable o, Object arg) {
        // The cast requires GiftLoadTask to pass a GiftsMeta as the observer argument; anything
        // else throws ClassCastException. The gift is added to the package before either observer
        // is told, so both see the updated package.
        giftGArrayInfoInPackage.receivedNewGift(((GiftsMeta) arg).getGift(targetUid));
        if(giftObserver != null) {
            giftObserver.update(o, new Object[]{targetUid, giftGArrayInfoInPackage});

        }
        if(secondGiftObserver != null) {
            secondGiftObserver.update(o, new Object[]{targetUid, giftGArrayInfoInPackage});
        }
    }

    /**
     * The raw payload, not the parsed uid, is handed to the key query. The offline-message fetch
     * below runs even when the friend is missing from the cache.
     */
    public static void handleFriendOnlineIgnoreResult(final Context context, String payload) {
        // 异步刷新好友的PBK
        refreshFriendPbk(context, payload);

        String friendUid = ContactPayloadParser.parseOnlineUid(payload);
        UserEntityExtend friendEntity = MyApplication.getInstance().getAppContainer().getFriendCache().getFriendExtend(friendUid);
        // A null entity means the uid is not in the friend cache; only the online flag update is
        // skipped.
        if(friendEntity != null) {
            friendEntity.online();
        }

        // 异步获取该好友的离线消息
        new OfflineMessageTask(context).execute(friendUid);
    }

    public static void handleFriendOfflineIgnoreResult(String payload) {
        // Unlike going online, nothing asynchronous is started here; only the cached friend's flag
        // changes.
        String friendUid = ContactPayloadParser.parseOfflineUid(payload);
        UserEntityExtend friendEntity = MyApplication.getInstance().getAppContainer().getFriendCache().getFriendExtend(friendUid);
        if(friendEntity != null) {
            friendEntity.offline();
        }
    }

    /**
     * Messages from anyone outside the friend cache are dropped after a warning. Everything else
     * is stored through FriendMessageSender with the same arguments, whether or not it is a gift.
     */
    public static void handleOneToOneChatIgnoreResult(Context context, String fromFriendUid, String messageId, String originalPacketContent, Observer giftObserver, Observer secondGiftObserver) {
        UserEntityExtend friendEntityOfCurrentMsg = MyApplication.getInstance().getAppContainer().getFriendCache().getFriendExtend(fromFriendUid);
        if(friendEntityOfCurrentMsg == null) {
            // 正常情况下这个分支是不应该存在的，否则说明本好友已经不在我的好友列表里了！
            Log.w(TAG, "来自userid=" + fromFriendUid + "的一对一聊天消息虽收到，但此此人不在好友列表中，本条消息处将被忽略！");
        } else {
            // A null parse result falls into the plain branch, so an unreadable body is still
            // stored as an ordinary message.
            MsgBodyRoot fullMsgBody = MsgBodyRoot.parseFromSender(originalPacketContent);
            // 礼物消息
            if(fullMsgBody != null && fullMsgBody.getTy() == MsgType.TYPE_GIFT_SEND) {
                // For a gift message the M field of the body carries the gift id, and that id is
                // what the gift loader looks up.
                final String giftId = fullMsgBody.getM();
                FriendMessageSender.receiveFriendMessage(context, messageId, friendEntityOfCurrentMsg, originalPacketContent, 0L, true, true);
                // The message is stored first, so the gift lookup starts only after the message
                // exists locally.
                loadReceivedGift(context, giftId, giftObserver, secondGiftObserver);
            } else {
                FriendMessageSender.receiveFriendMessage(context, messageId, friendEntityOfCurrentMsg, originalPacketContent, 0L, true, true);
            }
        }
    }

    private static void loadReceivedGift(Context context, String giftId, Observer giftObserver, Observer secondGiftObserver) {
        // The package is fetched without forcing a reload (false); its isHasLoaded flag decides
        // which task runs.
        final GiftInPackageMeta giftGArrayInfoInPackage = GiftManager.getInstance().getGiftInPackageMeta(false, context);
        if(!giftGArrayInfoInPackage.isHasLoaded()) {
            // 礼物包裹尚未加载：先加载，完成后通知观察者
            Observer chatGiftObserver = (o, arg) -> notifyGiftObservers(giftObserver, giftId, giftGArrayInfoInPackage, secondGiftObserver, o, arg);
            // Preloading fills the package itself, so the callback only passes it on to the
            // observers.
            new GiftManager.GiftPreloadTask(context, false).execute(giftGArrayInfoInPackage, chatGiftObserver);
        } else {
            // 礼物包裹已加载：取得礼物数据后把收到的礼物加入包裹再通知观察者
            Observer chatGiftObserver = (o, arg) -> applyGiftAndNotify(giftId, giftGArrayInfoInPackage, giftObserver, secondGiftObserver, o, arg);
            // Gift definitions come from the gifts meta, and applyGiftAndNotify adds the received
            // gift to the package when the task calls back.
            new GiftManager.GiftLoadTask(context, false).execute(GiftManager.getInstance().getGiftsMeta(false), chatGiftObserver);
        }
    }

    public static void handleAddFriendRequestIgnoreResult(Context context, String payload) {
        AppContainer application = MyApplication.getInstance().getAppContainer();
        // The requester's nickname and uid are read right away, so the payload must parse to a
        // non-null UserEntity.
        UserEntity requester = ContactPayloadParser.parseFriendRequest(payload);
        Log.d(TAG, "收到了来自" + requester.getNickname() + "(" + requester.getUser_uid() + ")的加好友请求！！！");

        // 在系统通知栏提醒
        NotificationShower.showFriendRequestNotification(context, requester);

        // A missing or non-numeric ex10 value becomes 0 instead of throwing; "abc" gives 0L.
        long ex10 = StringUtils.parseLong(requester.getEx10(), 0L);
        // The request item is written before the count is read on the next line, so the count
        // includes this request.
        application.getChatMessageStore().updateFriendRequestItem(requester.getUser_uid(), requester.getNickname(), ex10, 1, true, true);
        // The unread count is taken from the flag number of record 1 in the message store. A
        // missing or non-numeric flag gives 0; "3" gives 3.
        application.setFriendRequestUnreadCount(StringUtils.parseInt(application.getChatMessageStore().getRecord(1, null).getFlagNum(), 0), true);
    }

    public static void handleFriendAcceptedResult(Context context, String payload) {
        AppContainer application = MyApplication.getInstance().getAppContainer();
        // The accepted friend is parsed straight into the extended entity type, so it can go into
        // the friend cache without conversion.
        UserEntityExtend friend = ContactPayloadParser.parseFriendAccepted(payload);
        String friendUid = friend.getUser_uid();
        String friendNickname = friend.getNickname();
        Log.d(TAG, "新好友" + friend.getNickname() + "(" + friend.getUser_uid() + ")已成功添加在好友列表中，可以聊天了！");

        // 把新好友添加到缓存列表中
        application.getFriendCache().addFriend(friend);

        // 消息提醒音
        SoundPlayer.playNewFriendSound(context);

        // 在系统通知栏提醒
        NotificationShower.showFriendAddSuccessNotification(context, friendNickname, friendUid);

        application.getChatMessageStore().addNewFriendNotice(context, friendUid, friendNickname);
    }

    public static void handleFriendRejectedResult(Context context, String payload) {
        AppContainer application = MyApplication.getInstance().getAppContainer();
        // The rejecting contact is not added to any cache; only a sound, a notification and a
        // stored notice follow.
        UserEntityExtend contact = ContactPayloadParser.parseFriendRejected(payload);
        String friendUid = contact.getUser_uid();
        String friendNickname = contact.getNickname();
        Log.d(TAG, friendNickname + "(" + friendUid + ")拒绝了你的加好友请求哦！");

        // 消息提醒音
        SoundPlayer.playPromptSound(context);

        NotificationShower.showFriendRejectNotification(context, contact);
        application.getChatMessageStore().addFriendRejectedNotice(friendUid, friendNickname);
    }

    public static void handleVideoChatExitIgnoreResult(Context context, String payload) {
        AppContainer application = MyApplication.getInstance().getAppContainer();
        // The uid is only used for logging when no call screen is open.
        String friendUid = ContactPayloadParser.parseVideoChatExitUid(payload);

        // 对方主动退出视频窗口，自已肯定也要退出相应Activity
        final CallScreen currentVideoActivity = application.getCurrentVideoActivity();
        // Only the single call screen held by AppContainer is closed, whichever friend sent the
        // exit command.
        if(currentVideoActivity != null) {
            currentVideoActivity.showExitMessage(context.getString(R.string.partnet_exit_talk), true);
            currentVideoActivity.finish();
        } else
            Log.d(TAG, "收到了来自" + friendUid + "的视频聊天：结束本次音视频聊天指令.");
    }

    /**
     * Switching applies to the currently open call screen; the sender's uid is not compared with
     * that call's partner.
     */
    public static void handleVideoToAudioSwitchIgnoreResult(Context context, String payload) {
        AppContainer application = MyApplication.getInstance().getAppContainer();
        String friendUid = ContactPayloadParser.parseSwitchToAudioUid(payload);

        // 当前打开的实时视频聊天界面对象
        final CallScreen currentVideoActivity = application.getCurrentVideoActivity();
        // Passing true mirrors the remote side's switch, the same flag used for the other switch
        // direction below.
        if(currentVideoActivity != null)
            currentVideoActivity.switchToAudioOnly(true);
        else
            Log.d(TAG, "收到了来自" + friendUid + "的视频聊天：切换到纯音频聊天模式.");
    }

    public static void handleAudioToVideoSwitchIgnoreResult(Context context, String payload) {
        AppContainer application = MyApplication.getInstance().getAppContainer();
        String friendUid = ContactPayloadParser.parseSwitchToVideoUid(payload);

        // 当前打开的实时视频聊天界面对象
        final CallScreen currentVideoActivity = application.getCurrentVideoActivity();
        // If no call screen is open, the switch command is only logged.
        if(currentVideoActivity != null)
            currentVideoActivity.switchToAudioAndVideo(true);
        else
            Log.d(TAG, "收到了来自" + friendUid + "的视频聊天：切换回音视频聊天模式.");
    }

    /**
     * The observer gets the caller's uid only when the app is in the foreground; in the background
     * a notification is shown even if an observer exists.
     */
    public static void handleVideoCallRequestIgnoreResult(Context context, String payload, Observer od) {
        AppContainer application = MyApplication.getInstance().getAppContainer();
        String friendUid = ContactPayloadParser.parseVideoCallRequestUid(payload);
        // A null uid means the payload could not be parsed, and nothing is shown.
        if(friendUid != null) {
            boolean isAppInForeground = MyApplication.getInstance().isAppInForeground();
            // App在前台且有观察者时直接弹出ui界面
            if(isAppInForeground && od != null) {
                Log.w(TAG, "！！！收到了好友的[实时视频]聊天请求，聊天观察者对象不为null，直接通过弹出ui界面通知用户了。");
                // The Observable argument is null, so the observer must read only the uid
                // argument.
                od.update(null, friendUid);
                return;
            }
            Log.w(TAG, "！！！收到了好友的[实时视频]聊天请求，但聊天观察者对象为null，只能用Notification的方式通知用户了（isAppInForeground=" + isAppInForeground + "）！");
            UserEntity friend = application.getFriendCache().getUserByUid(friendUid);
            // A caller missing from the friend cache is labelled "null(" plus the uid plus ")";
            // uid 1001 shows as "null(1001)".
            NotificationShower.showVideoVoiceChatRequestNotification(context, friendUid, friend != null ? friend.getNickNameWithRemark() : "null(" + friendUid + ")");
        } else {
            Log.w(TAG, "收到了好友的[实时视频]聊天请求，但传过来的UID=" + friendUid + ",这中间肯定出错了！");
        }
    }

    public static void handleVideoCallCancelIgnoreResult(Context context, String payload, Observer od) {
        // Cancellation needs no foreground check; it goes only to the given observer, with the
        // sender's uid.
        String friendUid = ContactPayloadParser.parseVideoCallCancelUid(payload);
        if(od != null) {
            od.update(null, friendUid);
        } else {
            Log.d(TAG, "收到了来自" + friendUid + "的取消视频聊天请求，但videoCallOutObserver==null，无法通知上层界面!");
        }
    }

    public static void handleVideoCallAcceptedIgnoreResult(Context context, String payload, Observer od) {
        System.out.println("NTMD:\u6536\u5230\u62d2\u7edd\u4e86\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01");
        // The parsed uid is used only in the log line below.
        String friendUid = ContactPayloadParser.parseVideoCallAcceptedUid(payload);
        // Type 20 is the callee's refusal: the observer receives 0 (refused); an accept (type 19) gives 1.
        if(od != null) {
            // The observer receives the integer 0 whatever the payload contains.
            od.update(null, 0);
        } else {
            Log.d(TAG, "收到了来自" + friendUid + "的同意视频聊天请求，但videoCallOutObserver==null，无法进入视频聊天!");
        }
    }

    /**
     * Two observers are tried in order while the app is in the foreground; only the first non-null
     * one is notified. In the background, or with both null, a notification is shown instead.
     */
    public static void handleVoiceCallRequestIgnoreResult(Context context, String payload, Observer od, Observer od2) {
        AppContainer application = MyApplication.getInstance().getAppContainer();
        String friendUid = RealTimeVoiceCommands.parseVoiceCallRequestUid(payload);
        // As with video calls, a null uid means parsing failed and the request is dropped after a
        // warning.
        if(friendUid != null) {
            boolean isAppInForeground = MyApplication.getInstance().isAppInForeground();
            // App在前台时优先交给观察者弹出ui界面
            if(isAppInForeground) {
                if(od != null) {
                    Log.w(TAG, "！！收到了好友的[实时语音]聊天请求，聊天观察者对象不为null，直接通过弹出ui界面通知用户了。");
                    od.update(null, friendUid);
                    // Returning here keeps od2 and the notification from firing as well.
                    return;
                }
                if(od2 != null) {
                    Log.w(TAG, "！！收到了好友的[实时语音]聊天请求，聊天观察者对象不为null，直接通过弹出ui界面通知用户了。");
                    od2.update(null, friendUid);
                    return;
                }
            }
            Log.w(TAG, "！！收到了好友的[实时语音]聊天请求，但聊天观察者对象为null，只能用Notification的方式通知用户了（isAppInForeground=" + isAppInForeground + "）！");
            UserEntity accountTarget = application.getFriendCache().getUserByUid(friendUid);
            // The notification falls back to the same "null(uid)" label as the video request when
            // the caller is missing from the friend cache.
            NotificationShower.showRealTimeChatRequestNotification(context, friendUid, accountTarget != null ? accountTarget.getNickNameWithRemark() : "null(" + friendUid + ")");
        } else {
            Log.w(TAG, "收到了好友的[实时语音]聊天请求，但传过来的UID=" + friendUid + ",这中间肯定出错了！");
        }
    }

    public static void handleVoiceCallCancelIgnoreResult(Context context, String payload, Observer od) {
        // Unlike the request handler, this one ignores the foreground state and has no fallback
        // notification.
        String friendUid = RealTimeVoiceCommands.parseVoiceCallCancelUid(payload);
        if(od != null) {
            od.update(null, friendUid);
        } else {
            Log.d(TAG, "收到了来自" + friendUid + "的取消实时语音聊天请求，但realTimeVoiceCallComeObserver==null，无法通知上层界面!");
        }
    }

    public static void handleVoiceCallAcceptedIgnoreResult(Context context, String payload, Observer od) {
        String friendUid = RealTimeVoiceCommands.parseVoiceCallAcceptedUid(payload);
        // Type 34 is the callee's refusal: the observer receives 0 (refused); an accept (type 33) gives 1.
        if(od != null) {
            // As in the video case, the observer receives the integer 0 and the uid only reaches
            // the log.
            od.update(null, 0);
        } else {
            Log.d(TAG, "收到了来自" + friendUid + "的同意实时语音聊天请求，但realTimeVoiceCallOutObserver==null，无法进入实时语音聊天!");
        }
    }

    public static void handleVoiceChatExitIgnoreResult(Context context, String payload) {
        AppContainer application = MyApplication.getInstance().getAppContainer();
        String friendUid = RealTimeVoiceCommands.parseVoiceChatExitUid(payload);

        // 对方主动退出通话窗口，自已肯定也要退出相应Activity
        final CallScreen currentVideoActivity = application.getCurrentVideoActivity();
        if(currentVideoActivity != null) {
            currentVideoActivity.showExitMessage(context.getString(R.string.partnet_exit_talk), true);
            currentVideoActivity.finish();
        } else
            Log.d(TAG, "收到了来自" + friendUid + "的实时语音聊天：结束本次实时语音聊天指令.");
    }

    // ------------------------------------------------------------------- 未归纳
    public static void handleGuestMessageIgnoreResult(Context context, String fingerPrint, String pChatContent) {
        // The guest body is parsed once for logging and again for storage, so parsing must have no
        // side effects.
        Log.d(TAG, GuestMessageSender.parseGuestMsg(pChatContent).toString());
        MsgBody4Guest guestMessage = GuestMessageSender.parseGuestMsg(pChatContent);

        // The parsed guest body is passed in two argument positions; nothing here checks it for
        // null.
        GuestMessageStore.receiveGuestMessage(context, fingerPrint, guestMessage, 0L, true, true, guestMessage);
    }

    /**
     * Group chat bodies name the target group in field T. World chat gets a freshly built group
     * object; any other group must already be in the group cache or the message is dropped.
     */
    public static void handleGroupChatMessageIgnoreResult(Context context, String fingerPrint, String pChatContent) {
        AppContainer application = MyApplication.getInstance().getAppContainer();

        Log.d(TAG, GroupMessageSender.parseGroupChatMsg(pChatContent).toString());

        MsgBody4Group groupMessage = GroupMessageSender.parseGroupChatMsg(pChatContent);
        String t = groupMessage.getT();
        GroupEntity gEntity = null;
        // world group.
        if (GroupEntity.isWorldChat(t)) {
            // The world group is built anew on each message instead of being looked up, so it does
            // not need to be in the group cache.
            gEntity = GroupCache.createWorldGroup();
        } else {
            gEntity = application.getGroupCache().findGroup(t);
        }


        if(gEntity != null) {
            // 析出群聊消息中的各个有效信息
            final String gid = gEntity.getG_id();
            final String gname = gEntity.getG_name();
            // The message's fingerprint is passed on here, while the system-command handlers below
            // pass null.
            GroupNoticeSender.receiveGroupMessage(context, fingerPrint, gid, gname
                    , groupMessage
                    , 0L, true, true, groupMessage);
        } else {
            Log.w(TAG, "来自userid=" + groupMessage.getF() + "的群聊消息虽收到，但目标群" + t + "并不在我的群列表里，本条群消息将被忽略！！");
        }
    }

    /**
     * Stores the command as a group notice, with no fingerprint and no group reload afterwards;
     * MT48 to MT50 add a reload.
     */
    public static void handleGroupSysCmdMT47IgnoreResult(Context context, String pFromUserFid, String pChatContent) {
        AppContainer application = MyApplication.getInstance().getAppContainer();

        MsgBody4Group groupMessage = GroupMessageSender.parseGroupChatMsg(pChatContent);
        Log.d(TAG, groupMessage != null ? groupMessage.toString() : null);

        // The target group is resolved from T the same way as for ordinary group chat.
        String t = groupMessage.getT();
        GroupEntity gEntity;
        // world group.
        if (GroupEntity.isWorldChat(t)) {
            gEntity = GroupCache.createWorldGroup();
        } else {
            gEntity = application.getGroupCache().findGroup(t);
        }

        if(gEntity != null) {
            // The group id and name come from the resolved entity, not from the message body.
            GroupNoticeSender.receiveGroupMessage(context, null, gEntity.getG_id(), gEntity.getG_name()
                    , groupMessage
                    , 0L, true, true, groupMessage);
        } else {
            Log.w(TAG, "来自userid=" + pFromUserFid + "的群聊系统MT47指令/通知虽收到，但目标群" + t + "并不在我的群列表里，本条群消息将被忽略！！");
        }
    }

    /**
     * Same flow as MT47, plus a reload of the group from its id after the notice is stored.
     */
    public static void handleGroupSysCmdMT48IgnoreResult(Context context, String pFromUserFid, String pChatContent) {
        AppContainer application = MyApplication.getInstance().getAppContainer();

        MsgBody4Group groupMessage = GroupMessageSender.parseGroupChatMsg(pChatContent);
        Log.d(TAG, groupMessage != null ? groupMessage.toString() : null);

        String t = groupMessage.getT();
        // Resolves world chat and cached groups in one expression, with the same outcome as the
        // if/else form in the other handlers.
        GroupEntity gEntity = GroupEntity.isWorldChat(t) ? GroupCache.createWorldGroup() : application.getGroupCache().findGroup(t);

        if(gEntity != null) {
            GroupNoticeSender.receiveGroupMessage(context, null, gEntity.getG_id(), gEntity.getG_name()
                    , groupMessage
                    , 0L, true, true, groupMessage);
            // After the notice, MT48, MT49 and MT50 reload the group by id. For world chat, the
            // freshly built group's id is what gets passed on.
            application.getGroupCache().refreshGroup(gEntity.getG_id());
        } else {
            Log.w(TAG, "来自userid=" + pFromUserFid + "的群聊系统MT48指令/通知虽收到，但目标群" + t + "并不在我的群列表里，本条群消息将被忽略！！");
        }
    }

    /**
     * Handled the same way as MT48: the notice is stored, then the group is reloaded.
     */
    public static void handleGroupSysCmdMT49IgnoreResult(Context context, String pFromUserFid, String pChatContent) {
        AppContainer application = MyApplication.getInstance().getAppContainer();

        MsgBody4Group groupMessage = GroupMessageSender.parseGroupChatMsg(pChatContent);
        Log.d(TAG, groupMessage != null ? groupMessage.toString() : null);

        String t = groupMessage.getT();
        GroupEntity gEntity;
        // world group.
        if (GroupEntity.isWorldChat(t)) {
            gEntity = GroupCache.createWorldGroup();
        } else {
            gEntity = application.getGroupCache().findGroup(t);
        }

        if(gEntity != null) {
            GroupNoticeSender.receiveGroupMessage(context, null, gEntity.getG_id(), gEntity.getG_name()
                    , groupMessage
                    , 0L, true, true, groupMessage);
            // The group cache is reached through the singleton again; it is the same cache as the
            // local variable application.
            MyApplication.getInstance().getAppContainer().getGroupCache().refreshGroup(gEntity.getG_id());
        } else {
            Log.w(TAG, "来自userid=" + pFromUserFid + "的群聊系统MT49指令/通知虽收到，但目标群" + t + "并不在我的群列表里，本条群消息将被忽略！！");
        }
    }

    /**
     * Handled the same way as MT48 and MT49.
     */
    public static void handleGroupSysCmdMT50IgnoreResult(Context context, String pFromUserFid, String pChatContent) {
        AppContainer application = MyApplication.getInstance().getAppContainer();

        MsgBody4Group groupMessage = GroupMessageSender.parseGroupChatMsg(pChatContent);
        Log.d(TAG, groupMessage != null ? groupMessage.toString() : null);

        String t = groupMessage.getT();
        GroupEntity gEntity;
        // world group.
        if (GroupEntity.isWorldChat(t)) {
            gEntity = GroupCache.createWorldGroup();
        } else {
            gEntity = application.getGroupCache().findGroup(t);
        }

        if(gEntity != null) {
            GroupNoticeSender.receiveGroupMessage(context, null, gEntity.getG_id(), gEntity.getG_name()
                    , groupMessage
                    , 0L, true, true, groupMessage);
            // The reload happens only when the group was resolved; unknown groups get neither a
            // notice nor a reload.
            MyApplication.getInstance().getAppContainer().getGroupCache().refreshGroup(gEntity.getG_id());
        } else {
            Log.w(TAG, "来自userid=" + pFromUserFid + "的群聊系统MT50指令/通知虽收到，但目标群" + t + "并不在我的群列表里，本条群消息将被忽略！！");
        }
    }

    /**
     * Runs when this user has been added to a group. The command becomes a cached group, a join
     * notification and a system notice in that group's chat.
     */
    public static void handleGroupInviteAcceptedIgnoreResult(Context context, String payload) {
        AppContainer application = MyApplication.getInstance().getAppContainer();

        CMDBody4MyselfBeInvitedGroupResponse inviteCmd = GroupMessageSender.parseBeInvitedCmd(payload);

        Log.d(TAG, inviteCmd != null ? inviteCmd.toString() : null);

        if(inviteCmd != null )
        {
            // 通过JSON转换成群信息对象
            Gson gson = new Gson();
            // Gson writes the command to JSON and reads it back as a GroupEntityExtend, so only
            // fields whose JSON names match GroupEntityExtend's fields carry over; the rest are
            // left at their defaults.
            GroupEntityExtend group = gson.fromJson(gson.toJson(inviteCmd), new TypeToken<GroupEntityExtend>() {}.getType());

            // The group is cached before the notification and the notice, so opening either can
            // find it.
            application.getGroupCache().addGroup(group);

            NotificationShower.showJoinGroupNotification(context, group.getG_name(), group.getG_id());
            // 生成一条“xxx邀请你加入群聊”
            final String msg = MessageFormat.format(context.getResources().getString(R.string.invitation_to_group_chat), inviteCmd.getInitveBeNickName());
            GroupNoticeSender.sendGroupSystemNotice(context, group.getG_id(), group.getG_name()
                    , msg, 0L, true, true);
        }
        else
        {
            Log.w(TAG, "来自gid=null的加群成功后通知，但ge==null，本条通知将被忽略！！");
        }
    }

    /**
     * Applies a group rename from the server to the cached group, then posts a system notice and a
     * broadcast with the resulting name.
     */
    public static void handleGroupNameChangedIgnoreResult(Context context, String payload) {
        AppContainer application = MyApplication.getInstance().getAppContainer();

        CMDBody4GroupNameChangedNotification groupNameChangedBean = GroupMessageSender.parseGroupNameChangedCmd(payload);

        Log.d(TAG, groupNameChangedBean != null ? groupNameChangedBean.toString() : null);

        final String gid = groupNameChangedBean.getGid();
        // Renames reach only groups already in the cache; the world-chat special case is not used
        // here.
        GroupEntity ge =  application.getGroupCache().findGroup(gid);
        if(ge != null) {
            // A blank new name leaves the cached name as it was, and the notice and broadcast then
            // carry the old name.
            if (!StringUtils.isEmpty(groupNameChangedBean.getNnewGroupName(), true)) {
                ge.setG_name(groupNameChangedBean.getNnewGroupName());
            }
            // The notice text comes ready-made in the command; it is not built from the new name.
            String message = groupNameChangedBean.getNotificationContent();

            // 生成一条群名被修改的系统通知
            GroupNoticeSender.sendGroupSystemNotice(context, ge.getG_id(), ge.getG_name(), message, 0L, true, true);

            // The broadcast uses the application object as its Context and sends the name read
            // back from the entity, which may be the unchanged one.
            BroadcastUtils.sendGroupNameChanged(MyApplication.getInstance(), ge.getG_id(), ge.getG_name());
        } else {
            Log.w(TAG, "来自gid=" + gid + "的群名被改通知，但ge==null，本条通知将被忽略！！");
        }
    }

    /**
     * The command type must be a subtype of MemberSpeechableDto, since it is passed to
     * applySpeechableChange below; a mute-all change therefore also replaces the speechable member
     * list.
     */
    public static void handleMuteAllChangedIgnoreResult(Context context, String payload) {
        SharedPreferencesChangedDto cmd = GroupMessageSender.parseSharedPreferencesChangedCmd(payload);
        GroupEntityExtend ge = MyApplication.getInstance().getAppContainer().getGroupCache().findGroup(cmd.getGid());
        if(ge != null) {
            // The cached group is updated first, so the notice below reads the new preference
            // value back from the group.
            ge.setShared_preferences(cmd.getShared_preferences());
            GroupNoticeSender.sendMuteNotice(context, ge.getG_id(), ge.getG_name(), ge.getShared_preferences());
            // Runs after the mute notice, so the notice is posted before the member-list broadcast
            // goes out.
            applySpeechableChange(context, ge, cmd);
        } else {
            Log.w(TAG, "来自gid=" + cmd.getGid() + "的全员禁言变更通知，但ge==null，本条通知将被忽略！！");
        }
    }

    public static void handleMemberSpeechableChangedIgnoreResult(Context context, String payload) {
        // Only the member list changes here; unlike the mute-all handler, no chat notice is
        // written.
        MemberSpeechableDto cmd = GroupMessageSender.parseMemberSpeechableChangedCmd(payload);
        GroupEntityExtend ge = MyApplication.getInstance().getAppContainer().getGroupCache().findGroup(cmd.getGid());
        if(ge != null) {
            applySpeechableChange(context, ge, cmd);
        } else {
            Log.w(TAG, "来自gid=" + cmd.getGid() + "的群成员发言权限变更通知，但ge==null，本条通知将被忽略！！");
        }
    }

    /**
     * Shared by both speech-permission handlers. The list is stored in the cached group before the
     * broadcast, so receivers that read the cache see the new list.
     */
    private static void applySpeechableChange(Context context, GroupEntityExtend ge, MemberSpeechableDto cmd) {
        ge.setSpeechableUserList(cmd.getSpeechableUserList());
        BroadcastUtils.sendGroupMemberSpeechableChanged(context, ge.getG_id(), cmd.getSpeechableUserList());
    }

}
