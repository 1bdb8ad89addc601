/*
 * Builds centered system notices for group events and processes group messages into the local
 * cache, sounds, notifications and the conversation list. Each notice builder turns an event into
 * text and hands it to sendGroupSystemNotice, which wraps it in a system MsgBody4Group and runs it
 * through receiveGroupMessage. The events are a rename, a mute change, a join by QR code or card,
 * invites, removals and an owner transfer. receiveGroupMessage either applies a revoke to the
 * conversation entry and stops, or caches the message, then decides sound, notification and unread
 * state and updates the conversation. saveChatMessage is the separate store path used for messages
 * this device sent.
 */
package app.chat.send;

import android.content.Context;
import android.util.Log;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.MessageExt;
import com.selsatec.chat.utils.DialogToastUtils;
import com.selsatec.chat.utils.NotificationShower;
import com.selsatec.chat.utils.PreferenceStore;
import com.selsatec.chat.utils.SoundPlayer;
import com.evaserver.chat.http.logic.dto.GroupEntity;
import com.evaserver.chat.http.logic.dto.GroupMemberEntity;
import com.evaserver.chat.im.dto.MsgBody4Group;
import com.evaserver.chat.im.dto.MsgType;
import com.evaserver.chat.im.dto.QuoteMeta;

import java.text.MessageFormat;
import java.util.ArrayList;

import chatlog.ChatLogHelper;
import util.StringUtils;

/**
 * 发送通知类型消息（居中系统消息）
 */
public abstract class GroupNoticeSender {
    private final static String logTag = "GroupNoticeSender";

    /**
     * Routes a locally built system notice through the incoming-message path, so it is stored and
     * listed like a received group message. There is no fingerprint or quote. An mTime of 0 or
     * less makes the message and its conversation entry use the current time.
     */
    public static  void sendGroupSystemNotice(Context context, String gid,
            String localUserUid, String noticContent, long mTime,
            boolean needUpdateUI, boolean needToAt) {
        MsgBody4Group msgBody = MsgBody4Group.constructGroupSystenMsgBody(gid, noticContent);
        receiveGroupMessage(context, null, gid, localUserUid, msgBody, mTime, needUpdateUI, needToAt, null);
    }

    public static  void sendGroupNameChangedNotice(Context context, String gid, String gnameNew)
    {
        // The resource prefix is followed by the new name in double quotes, for example a new name
        // of Team gives the prefix then "Team".
        String noticeText = MyApplication.getInstance().getResources().getString(R.string.group_info_edit_gname_tips)+"\"" + gnameNew +"\"";
        // As with every notice here, mTime 0 means the current time, and both flags false mean no
        // sound and no notification, though the notice still counts as unread when that group is
        // not open.
        sendGroupSystemNotice(context, gid, gnameNew, noticeText, 0, false, false);
    }

    public static void sendMuteNotice(Context context, String gid, String localUserUid, Integer muted)
    {
        // Only exactly 1 picks the open_jinyan text; null, 0 or any other value picks the
        // cloture_jinyan text.
        String noticeText =  (muted == null || muted != 1 ?
                context.getResources().getString(R.string.group_notice_hint_cloture_jinyan):
                context.getResources().getString(R.string.group_notice_hint_open_jinyan));
        sendGroupSystemNotice(context, gid, localUserUid, noticeText, 0, false, false);
    }

    public static void sendJoinByScanNotice(Context context,int shareType,String inviter,String gid,String localUserUid,int membersCount)
    {

        String  message = "";
        // shareType 0 gives the QR code wording and any other value the group card wording. The
        // inviter clause is dropped when StringUtils.isEmpty(inviter, true) is true, and the count
        // clause needs a count above 0. For example, 0, inviter X and 5 members give 您通過掃描"X"分享的QR
        // 條碼加入群聊，當前群聊參與者共5人。
        if (shareType == 0)
        {
            message += "您通過掃描" + (!StringUtils.isEmpty(inviter, true)?"\""+inviter+"\"分享的" : "") + "QR 條碼加入群聊";
            if (membersCount > 0)
                message += "，當前群聊參與者共" + membersCount + "人";
        }
        else
        {
            message += "您通過" + (!StringUtils.isEmpty(inviter, true)?"\""+inviter+"\"分享的" : "") + "群名片加入群聊";
            if (membersCount > 0)
                message += "，當前群聊參與者共" + membersCount + "人";
        }
        message += "。";

        sendGroupSystemNotice(context, gid, localUserUid, message, 0, false, false);
    }

    public static void sendInviteJoinNotice(Context context, ArrayList fullMembersName,
                                                   String gid, String localUserUid)
    {
        // Elements must be GroupMemberEntity or the cast fails; a null list throws on size() and
        // an empty one sends nothing.
        int length = fullMembersName.size();
        if (length > 0)
        {
            // Only the first nickname is named: one member A gives "A", three give "A 等" 3人, which
            // fills the resource's format argument.
            String msg = (length > 1 ? "\"" + ((GroupMemberEntity)fullMembersName.get(0)).getNickname()+" 等\" "+length+"人" : "\"" + ((GroupMemberEntity)fullMembersName.get(0)).getNickname()+"\"");

            String noticeText = MyApplication.getInstance().getString(R.string.group_info_invite_join_group, msg);
            sendGroupSystemNotice(context, gid, localUserUid, noticeText, 0, false, false);
        }
    }

    public static void sendMoveOutNotice(Context context,
                                          ArrayList fullMembersName, String gid, String localUserUid)
    {
        int length = fullMembersName.size();
        if (length > 0)
        {
            // Only the first member's nickname is shown, however many were removed. MessageFormat
            // treats single quotes in the resource pattern as quoting.
            String msg = "\"" +  ((GroupMemberEntity)fullMembersName.get(0)).getNickname() +"\"";

            String noticeText = MessageFormat.format(context.getResources().getString(R.string.group_move_out_members), msg);
            sendGroupSystemNotice(context, gid, localUserUid, noticeText, 0, false, false);
        }
    }

    public static void sendOwnerTransferNotice(Context context,
            String showname, String gid, String localUserUid)
    {
        // A null name sends nothing.
        if (showname != null)
        {
            String noticeText = MessageFormat.format(context.getResources().getString(R.string.group_transfers_owner_members), showname);
            sendGroupSystemNotice(context, gid, localUserUid, noticeText, 0, false, false);
        }
    }

    /**
     * fp and quoteMeta may be null. needToAt allows the sound and needUpdateUI the notification,
     * each also gated by the group's tone setting.
     */
    public static void receiveGroupMessage(Context context, String fp, String gid,
                                                  String localUserUid4Group, MsgBody4Group msgBody4Group,
                                                  long mTime, boolean needUpdateUI, boolean needToAt, QuoteMeta quoteMeta)
    {
        // A revoke creates no chat row. It is logged, and the conversation entry is updated with
        // unread 0 and no @ flag. The method returns before the time fix below, so mTime is passed
        // as given, even 0.
        if (msgBody4Group.getTy() == MsgType.TYPE_REVOKE) {
            Log.i(logTag, "【这是消息撤回指令，马上处理撤回逻辑】 ==> msgType="+msgBody4Group.getTy()+"，fingerPrint = "+fp
                    +"，messageContent=" + msgBody4Group.getM());
            //<<=============================== 日志
            ChatLogHelper.logMessage(2, fp, gid, msgBody4Group.getM());
            //===============================<< 日志

            if(GroupEntity.isWorldChat(gid)){
                MyApplication.getInstance().getAppContainer().getChatMessageStore()
                        .updateWorldChatConversation(msgBody4Group, 0);
            }
            else {
                MyApplication.getInstance().getAppContainer().getChatMessageStore().updateGroupConversation(
                        msgBody4Group.getTy(),
                        gid,
                        localUserUid4Group,
                        msgBody4Group.getNickName(),
                        msgBody4Group.getM(),
                        mTime,
                        0, false);
            }
            return;
        }

        // A non-positive mTime is replaced by the current time, for the stored message and the
        // conversation updates below.
        if (mTime <= 0)
            mTime = DialogToastUtils.getCurrentTimeMillis();
        // If this returns null nothing is cached, but the sound, notification and conversation
        // steps below still run.
        Message chatMessageData = MessageExt.prepareChatMessageData_incoming(
                msgBody4Group.getF(),
                msgBody4Group.getNickName(),
                msgBody4Group.getM(), context,
                mTime,
                msgBody4Group.getTy());

        if (chatMessageData != null)
        {
            // fp comes from the caller and is null for local notices, while the parent fingerprint
            // comes from the body.
            chatMessageData.setFingerPrintOfProtocal(fp);
            chatMessageData.setFingerPrintOfParent(msgBody4Group.getParentFp());
            chatMessageData.setQuoteMeta(quoteMeta);
            MyApplication.getInstance().getAppContainer().getGroupMessageCache().appendMessage(context,
                    gid, chatMessageData);
        }

        // Depends only on needToAt and the tone setting, so the sound plays even while this group
        // is open.
        if (needToAt && PreferenceStore.isGroupMessageToneEnabled(context, gid)) {
            SoundPlayer.playMsgSound(context);
        }

        // 当前未在该群聊界面时计为未读
        int unreadCount = 0;
        boolean isAtMe_Sign = false;

        // With this group open, unread stays 0, the @ flag stays false and no notification is
        // shown.
        if(MyApplication.getInstance().getAppContainer().getCurrentChattingGroupId() == null
                ||!MyApplication.getInstance().getAppContainer().getCurrentChattingGroupId().equals(gid))
        {
            isAtMe_Sign = DialogToastUtils.isUserInList(msgBody4Group.getAt());

            if (needUpdateUI)
            {
                if(PreferenceStore.isGroupMessageToneEnabled(context, gid)){
                    NotificationShower.showChatMessageNotification(context,
                            GroupEntity.isWorldChat(gid),
                            msgBody4Group.getTy(),
                            msgBody4Group.getM(),
                            msgBody4Group.getNickName(),
                            gid,
                            localUserUid4Group);
                }
            }
            unreadCount = 1;
        }

        boolean worldChat = GroupEntity.isWorldChat(gid);
        //需要将聊天信息刷到聊斋界面
        if(worldChat){
            // The world chat entry is updated from the whole body; a normal group entry gets type,
            // nickname, content, the fixed time, unread count and @ flag.
            MyApplication.getInstance().getAppContainer().getChatMessageStore().updateWorldChatConversation(msgBody4Group, unreadCount);
        }
        else {
            MyApplication.getInstance().getAppContainer().getChatMessageStore().updateGroupConversation(
                    msgBody4Group.getTy(),
                    gid,
                    localUserUid4Group,
                    msgBody4Group.getNickName(),
                    msgBody4Group.getM(),
                    mTime,
                    unreadCount, isAtMe_Sign);
        }
    }

    public static Message saveChatMessage(Context context,String gid, Message message)
    {
        // The parent fingerprint is set to the message's own protocol fingerprint before
        // appending, and the same object is returned so callers can pass it to their observer.
        message.setFingerPrintOfParent(message.getFingerPrintOfProtocal());
        MyApplication.getInstance().getAppContainer().getGroupMessageCache().appendMessage(context, gid, message);
        return message;
    }
}
