/*
 * Sends group chat messages of each content kind and parses the JSON bodies of group commands and
 * messages the server pushes. Each public send method turns its payload into a content string and
 * goes through sendMessage or sendGroupMessage. The content is raw text, a file name, or Gson JSON
 * of a meta object. Those two methods drop empty content and check that the target is the world
 * chat or a cached group, then build, serialize and send a MsgBody4Group on an AsyncTask. The
 * caller's observer is wrapped in a private callback that runs on the main thread only when the
 * send returns code 0; at that point the text, location and contact senders also store a local
 * copy through GroupNoticeSender.saveChatMessage.
 */
package app.chat.send;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.ChatMessageStore;
import com.selsatec.chat.cache.GroupCache;
import com.selsatec.chat.logic.chat_root.model.ContactMeta;
import com.selsatec.chat.logic.chat_root.model.FileMeta;
import com.selsatec.chat.logic.chat_root.model.LocationMeta;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.MessageExt;
import com.selsatec.chat.network.im.MessageSender;
import com.evaserver.chat.http.logic.dto.GroupEntity;
import com.evaserver.chat.im.dto.CMDBody4GroupNameChangedNotification;
import com.evaserver.chat.im.dto.CMDBody4MyselfBeInvitedGroupResponse;
import com.evaserver.chat.im.dto.MsgBody4Group;
import com.evaserver.chat.im.dto.MsgType;
import com.evaserver.chat.im.dto.QuoteMeta;
import com.evaserver.chat.im.dto.RevokedMeta;
import com.google.gson.Gson;

import java.util.List;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;

import net.x52im.mobileimsdk.server.protocal.Protocal;

/**
 * 群聊消息的发送，以及服务端群聊指令的解析。
 */

public abstract class GroupMessageSender {
    /** 本类用于调试时的日志TAG */
    private final static String logTag = "GroupMessageSender";



    /**
     * The only caller passes the group id as specificUserUid, so the nickname is whatever
     * GroupCache.getNicknameInGroup gives for that group. The same id becomes the body's id and,
     * in sendGroupChatMsg, the packet fingerprint. The @ list is copied into a String array, so
     * its elements must be strings or toArray throws ArrayStoreException; a null list stays null.
     */
    private static MsgBody4Group buildGroupMsgBody(Context context,String id,int chatType,String specificUserUid,String content,List at_users){
        // 构造群聊消息体
        return MsgBody4Group.constructGroupChatMsgBody(chatType,
                MyApplication.getInstance().getAppContainer().getLocalUserInfo().getUser_uid(),
                GroupCache.getNicknameInGroup(context, specificUserUid),
                specificUserUid,
                content,
                id, at_users != null ? (String[]) at_users.toArray(new String[0]) : null);
    }



    /**
     * The int returned is the send's result code, handed back unchanged to the task in
     * sendGroupMessage.
     */
    private static int sendGroupChatMsg(Context context, MsgBody4Group mb, boolean appendExtra,String id){
        // 把信息转换成json
        String messageContentJSON = new Gson().toJson(mb);
        // 发送消息
        return sendRaw(context, messageContentJSON, appendExtra, id, 44);
    }

    private static int sendRaw(Context context, String originJsonText, boolean appendExtra, String fingerPrintFromMessage, int dataContentType){
        // The receiver argument is always the constant "0" here; sendGroupMessage counts only a
        // returned 0 as success.
        return MessageSender.sendMessage(context,"0", originJsonText, appendExtra, fingerPrintFromMessage, dataContentType);
    }

    /**
     * The file's FileMeta is serialized by Gson as the content, with no @ users, and id serves as
     * both body id and fingerprint. If the send fails, or the group is neither cached nor the
     * world chat, the observer is never called.
     */
    public static void sendFileMessage(final Activity context,
                                 final String specific_gid, final FileMeta fileMeta, final String id, final Observer observer)
    {
        String content = new Gson().toJson(fileMeta);

        sendMessage(context,specific_gid, MsgType.TYPE_FILE, content, null, id, (o, arg) -> onFileSent(observer, o, arg));
    }
    /**
     * Drops the Observable and argument from the send task and calls the caller's observer with
     * (null, null). The file, image, voice, short video and revoke senders therefore return no
     * message object and store no local copy.
     */
    private static void onFileSent(Observer observer,Observable o,Object arg){
        if(observer != null){
            observer.update(null,null);
        }
    }

    /**
     * Type 1 with the image's file name as content. Null or empty content sends nothing and never
     * calls the observer.
     */
    public static void sendImageMessage(final Activity context,
                                 final String specific_gid, final String content, final String id, final Observer observer)
    {
        sendMessage(context,specific_gid, MsgType.TYPE_IMAGE, content, null, id, (o, arg) -> onImageSent(observer, o, arg));
    }
    private static void onImageSent(Observer observer,Observable o,Object arg){
        if(observer != null){
            observer.update(null,null);
        }
    }

    /**
     * Type 2, and the voice file's name itself is the content.
     */
    public static void sendVoiceMessage(final Activity context,
                                 final String specific_gid, final String fileName, final String id, final Observer observer)
    {
        sendMessage(context,specific_gid, MsgType.TYPE_VOICE, fileName, null, id, (o, arg) -> onVoiceSent(observer, o, arg));
    }
    private static void onVoiceSent(Observer observer,Observable o,Object arg){
        if(observer != null){
            observer.update(null,null);
        }
    }

    public static void sendShortVideoMessage(final Activity context,
                                final String specific_gid, final FileMeta fileMeta, final String id, final Observer observer)
    {
        String content = new Gson().toJson(fileMeta);

        // Same path as sendFileMessage, with the short video type and the caller's id reused as
        // fingerprint.
        sendMessage(context,specific_gid, MsgType.TYPE_SHORTVIDEO, content, null, id, (o, arg) -> onShortVideoSent(observer, o, arg));
    }
    private static void onShortVideoSent(Observer observer,Observable o,Object arg){
        if(observer != null){
            observer.update(null,null);
        }
    }

    /**
     * Type 91 is what receiveGroupMessage handles as a revoke.
     */
    public static void sendRevokeMessage(final Activity context, final String fingerPrint, final String groupId, final RevokedMeta revokedMeta, final Observer o)
    {
        String content = new Gson().toJson(revokedMeta);
        // The revoke packet goes out under the fingerprint passed in, not a new one, with the
        // RevokedMeta JSON as content.
        sendMessage(context,groupId, MsgType.TYPE_REVOKE, content,
               null, fingerPrint, (observable, arg) -> onRevokeSent(o, observable, arg));
    }
    private static void onRevokeSent(Observer observer,Observable o,Object arg){
        if(observer != null){
            observer.update(null,null);
        }
    }

    /**
     * The text is sent as type 0. The fingerprint generated here is reused for the stored copy, so
     * the sent and stored messages share one id.
     */
    public static void sendQuotedText(final Activity context,
                               final String groupId, final String text, final List atUsers, final QuoteMeta quoteMeta, final Observer o){
        final String fp = Protocal.genFingerPrint();

        // Calls sendGroupMessage directly because sendMessage takes no quote; the quote goes into
        // the wire body, and on success also into the stored copy.
        sendGroupMessage(context,groupId, MsgType.TYPE_TEXT,
                text, atUsers, fp, quoteMeta, (observable, arg) -> onQuotedTextSent(text, fp, quoteMeta, context, groupId, o, observable, arg));
    }
    /**
     * Runs on the main thread only after a code-0 send. saveChatMessage sets the copy's parent
     * fingerprint to its own and appends it to the group message cache. The caller then gets that
     * stored message as the update argument.
     */
    private static void onQuotedTextSent(String text,String fp,QuoteMeta quoteMeta,Activity context, String groupId,Observer o,Observable observable, Object arg){
        // 发送成功后保存消息并通知观察者
        Message message = MessageExt.createChatMsgEntity_OUTGO_TEXT(text, fp);
        message.setQuoteMeta(quoteMeta);
        GroupNoticeSender.saveChatMessage(context, groupId, message);

        if(o != null){
            o.update(null,message);
        }
    }

    public static void sendLocationMessage(final Activity context, final String specific_gid, final LocationMeta content, final Observer o)
    {
        final String fp = Protocal.genFingerPrint();
        String contentJson = new Gson().toJson(content);
        sendMessage(context,specific_gid, MsgType.TYPE_LOCATION, contentJson, null, fp, (observable, arg) -> onLocationSent(context, specific_gid, content, fp, o, observable, arg));
    }
    /**
     * Stores the outgoing location built from the original LocationMeta object, not from its JSON,
     * under the same fingerprint, and passes the stored message to the caller.
     */
    private static void onLocationSent(Activity context, String groupId, LocationMeta locationMeta, String fp, Observer o, Observable observable, Object arg){
        Message message = GroupNoticeSender.saveChatMessage(context, groupId,
                MessageExt.createChatMsgEntity_OUTGO_LOCATION(locationMeta, fp));

        if(o != null){
            o.update(null,message);
        }
    }

    public static void sendContactMessage(final Activity context, final String specific_gid, final ContactMeta content, final Observer o)
    {
        final String fp = Protocal.genFingerPrint();
        String contentJson = new Gson().toJson(content);
        sendMessage(context,specific_gid, MsgType.TYPE_CONTACT, contentJson, null, fp, (observable, arg) -> onContactMessageSent(context, specific_gid, content, fp, o, observable, arg));
    }
    private static void onContactMessageSent(Activity context, String groupId,ContactMeta contactMeta,String fp,Observer o,Observable observable,Object arg){
        // As for locations: the stored contact copy shares the packet's fingerprint.
        Message message = GroupNoticeSender.saveChatMessage(context, groupId,
                MessageExt.createChatMsgEntity_OUTGO_CONTACT(contactMeta, fp));

        if(o != null){
            o.update(null,message);
        }
    }

    private static void sendMessage(Activity context, String specific_gid, int messageType, String content, List atUserList, String id, Observer o){
        sendGroupMessage(context,specific_gid,messageType,content,atUserList,id,null,o);
    }

    /**
     * Null or empty content returns at once with no toast and no callback. The group lookup runs
     * on the calling thread, and a target that is neither the world chat nor a cached group gets
     * only a warning toast.
     */
    private static void sendGroupMessage(Activity context, String specific_gid, int messageType, String content, List atUserList, String id, QuoteMeta quoteMeta, Observer o){
        if (content != null && content.length() > 0) {
            GroupEntity groupInfo = MyApplication.getInstance().getAppContainer().getGroupCache().findGroup(specific_gid);
            // For the world chat groupInfo may be null; onSendResult reads it only when the target
            // is not the world chat, and in that case it was non-null here.
            if (GroupEntity.isWorldChat(specific_gid) || groupInfo != null) {
                new AsyncTask() {
                    // The observer reaches the task through execute(o), which makes it params[0],
                    // and is kept here for onSendResult.
                    private Observer callback = null;

                    @Override
                    protected Integer doInBackground(Object... params) {
                        if (params != null) {
                            this.callback = ((Observer) params[0]);
                        }

                        MsgBody4Group mb = GroupMessageSender.buildGroupMsgBody(context, id, messageType, specific_gid, content, atUserList);
                        // Set after building, since the builder takes no quote; null is set as is.
                        mb.setQuoteMeta(quoteMeta);
                        return GroupMessageSender.sendGroupChatMsg(context, mb, true, id);
                    }

                    protected void onSendResult(Integer code) {
                        // On code 0 the observer runs first. Then, for a real group, the
                        // conversation's last message is set to the cached group name and the raw
                        // content string, which is a file name or JSON for media. Any other code
                        // is logged and shown as an error toast, and the observer is not called.
                        if (code == 0) {
                            if (this.callback != null) {
                                this.callback.update(null, null);
                            }

                            if(!GroupEntity.isWorldChat(specific_gid)){
                                ChatMessageStore.updateLastMessage(context,messageType,
                                        specific_gid, groupInfo.getG_name(),content);
                            }
                        } else {
                            Log.e(logTag, "网络发送数据失败，错误码：code=" + code);
                            WidgetUtils.showToast(context, context.getString(R.string.chat_message_send_error), WidgetUtils.ToastType.ERROR);
                        }
                    }

                    @Override
                    protected void onPostExecute(Object o) {
                        // The raw AsyncTask passes the Integer back as Object, so it is cast here
                        // on the main thread.
                        onSendResult((Integer) o);
                    }
                }.execute(o);
            } else {
                WidgetUtils.showToastLong(
                        context, context.getResources().getString(R.string.group_remove_send_message_tips), WidgetUtils.ToastType.WARN);
            }
        }
    }

    /**
     * The whole payload is printed to stdout. Malformed JSON makes Gson throw JsonSyntaxException,
     * and a null payload makes fromJson return null. requireNonNull turns that null into a
     * NullPointerException, so this method never returns null.
     */
    public static com.selsatec.chat.dto.MemberSpeechableDto parseMemberSpeechableChangedCmd(String dataContent) {
        System.out.println("!!!!!!收到服务端发过来的群聊指令member_speechable_changed："+dataContent);
        // 将接收到的json字符串解析成对象
        com.selsatec.chat.dto.MemberSpeechableDto memberSpeechableChangedCmd = new Gson().fromJson(dataContent, com.selsatec.chat.dto.MemberSpeechableDto.class);

        Objects.requireNonNull(memberSpeechableChangedCmd);

        return memberSpeechableChangedCmd;
    }

    /**
     * Unlike the member_speechable and shared_preferences parsers, there is no null check: a null
     * payload returns null.
     */
    public static CMDBody4GroupNameChangedNotification parseGroupNameChangedCmd(String dataContent) {
        System.out.println("!!!!!!收到服务端发过来的群聊指令gname_changed："+dataContent);
        // 将接收到的json字符串解析成对象
        return new Gson().fromJson(dataContent, CMDBody4GroupNameChangedNotification.class);
    }

    public static com.selsatec.chat.dto.SharedPreferencesChangedDto parseSharedPreferencesChangedCmd(String dataContent) {
        System.out.println("!!!!!!收到服务端发过来的群聊指令shared_preferences_changed："+dataContent);
        com.selsatec.chat.dto.SharedPreferencesChangedDto cmd = new Gson().fromJson(dataContent, com.selsatec.chat.dto.SharedPreferencesChangedDto.class);
        Objects.requireNonNull(cmd);

        return cmd;
    }

    public static CMDBody4MyselfBeInvitedGroupResponse parseBeInvitedCmd(String dataContent) {
        System.out.println("!!!!!!收到服务端发过来的群聊指令be_invited："+dataContent);
        // 将接收到的json字符串解析成对象
        return new Gson().fromJson(dataContent, CMDBody4MyselfBeInvitedGroupResponse.class);
    }

    /**
     * The result is returned unchecked: bad JSON throws JsonSyntaxException and a null payload
     * gives null.
     */
    public static MsgBody4Group parseGroupChatMsg(String dataContent) {
        System.out.println("!!!!!!收到服务端发过来的群聊聊天信息："+dataContent);
        // 解析收到的json数据
        return new Gson().fromJson(dataContent, MsgBody4Group.class);
    }

}
