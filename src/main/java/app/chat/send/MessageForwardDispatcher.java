/*
 * Resends or forwards a stored message to a group, choosing by its type the sender that matches
 * its content. Text, location and contact go back through GroupMessageSender, which gives each a
 * new fingerprint. Images, voice, files and short videos go to their media senders with a local
 * path rebuilt from the stored text or FileMeta. The isForward flag relaxes the outgoing-only
 * check and is passed on to the media senders.
 */
package app.chat.send;

import android.app.Activity;
import android.content.Context;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.ContactMeta;
import com.selsatec.chat.logic.chat_root.model.FileMeta;
import com.selsatec.chat.logic.chat_root.model.LocationMeta;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.sendimg.PreviewAndSendActivity;
import com.evaserver.chat.im.dto.MsgType;
import com.evaserver.chat.im.dto.QuoteMeta;

import java.io.File;
import java.util.Observer;

import app.filesend.FileSender;
import app.filesend.FileUploader;
import chat.shortvideo.ShortVideoSender;
import constants.ChatTypes;
import mediasend.ImageSender;

public abstract class MessageForwardDispatcher {

    /**
     * 重发消息
     */
    public static void resendMessage(Activity context,Message sourceMessage,String toId){
        // No observer is passed, so nothing is told when a resend finishes.
        dispatchForward(context,false, sourceMessage, toId,null);
    }

    /**
     * @param isForward 是否为转发（否则为重发）
     */
    public static void dispatchForward(Activity context,boolean isForward, Message sourceMessage, String toGroupId, Observer o){
        // Only the sender's own messages can be resent, while a forward accepts incoming ones; a
        // null message or an incoming resend stops with an alert.
        if(sourceMessage == null || (!isForward && !sourceMessage.isOutgoing())){
            WidgetUtils.showAlert(context,context.getResources().getString(R.string.general_prompt),
                    "数据不完整，无法进行消息" + (isForward?"转发":"重发") + "！");
            return;
        }

        // Seven types are handled; any other shows an alert and sends nothing.
        switch (sourceMessage.getMsgType()){
            case MsgType.TYPE_TEXT:
                forwardText(context,toGroupId,sourceMessage.getText(),isForward?null:sourceMessage,o);
                break;
            // An image's or voice message's text is its file's name, in the chat files' folder.
            case MsgType.TYPE_VOICE:
                forwardVoice(context,isForward,toGroupId,new File(FileUploader.chatFileDir(context),sourceMessage.getText()).getPath(),o);
                break;
            case MsgType.TYPE_IMAGE:
                forwardImage(context,isForward,toGroupId,new File(FileUploader.chatFileDir(context),sourceMessage.getText()).getPath(),o);
                break;
            case MsgType.TYPE_FILE:
                // getTextObject must hold a FileMeta for types 5 and 6, a LocationMeta for 8 and a
                // ContactMeta for 7. Otherwise the cast fails. A received file has no local path:
                // its name stands in, the file being on the server already.
                FileMeta meta = (FileMeta) sourceMessage.getTextObject();
                forwardFile(context,isForward,toGroupId,meta.getFilePath() != null ? meta.getFilePath() : meta.getFileName(),meta.getFileMd5(),meta.getFileLength(),o);
                break;
            case MsgType.TYPE_LOCATION:
                LocationMeta locationMeta = (LocationMeta) sourceMessage.getTextObject();
                forwardLocation(context,toGroupId,locationMeta,o);
                break;
            case MsgType.TYPE_CONTACT:
                ContactMeta contactMeta = (ContactMeta) sourceMessage.getTextObject();
                forwardContact(context,toGroupId,contactMeta,o);
                break;
            case MsgType.TYPE_SHORTVIDEO:
                FileMeta fileMeta = (FileMeta) sourceMessage.getTextObject();
                // As for files, a null local path falls back to the file name; no length is passed
                // for a short video.
                forwardShortVideo(context,isForward,toGroupId,fileMeta.getFilePath() != null ? fileMeta.getFilePath() : fileMeta.getFileName(),fileMeta.getFileMd5(),o);
                break;

            default:
                String msg = "暂时不支持" + (isForward?"转发":"重发") + "类型为" + sourceMessage.getMsgType() + "的消息！";
                WidgetUtils.showAlert(context,context.getResources().getString(R.string.general_prompt),
                        msg);
                return;
        }
    }

    //转发一张图片
    private static void forwardImage(Context context,boolean isForward,String toGroupId,String imgPath,Observer o){
        // Unlike the other types, an image goes to PreviewAndSendActivity.showForSend rather than
        // a sender class.
        PreviewAndSendActivity.showForSend(context,
                isForward,toGroupId,null,
                ChatTypes.GROUP_CHAT,imgPath,o);
    }

    private static void forwardVoice(Context context, boolean isForward, String toGroupId, String filePath, Observer o){
        ImageSender.send(context,
                isForward,toGroupId,null,
                ChatTypes.GROUP_CHAT, filePath,o);
    }

    private static void forwardFile(Context context, boolean isForward, String toGroupId, String filePath, String fileMd5, long fileLength, Observer o){
        FileSender.sendFileInternal(context,
                isForward,toGroupId, null,ChatTypes.GROUP_CHAT,
                filePath,fileMd5,fileLength,o);
    }

    private static void forwardShortVideo(Context context, boolean isForward, String toGroupId, String filePath, String fileMd5,  Observer o){
        ShortVideoSender.sendVideoWithObserver(context,
                isForward,toGroupId, null,ChatTypes.GROUP_CHAT,
                filePath,fileMd5,o);
    }

    private static void forwardText(Activity context,String toId, String text, QuoteMeta quoteMeta,Observer o){
        // No @ users are sent; sendQuotedText makes a new fingerprint and stores the sent copy on
        // success.
        GroupMessageSender.sendQuotedText(context,toId,text,null,quoteMeta,o);
    }

    private static void forwardContact(Activity context,String toGroupId,ContactMeta msgData,Observer o){
        // The forwarded contact gets a newly generated fingerprint, and the observer receives the
        // stored copy.
        GroupMessageSender.sendContactMessage(context,toGroupId,msgData,o);
    }
    private static void forwardLocation(Activity context,String toGroupId,LocationMeta msgData,Observer o){
        GroupMessageSender.sendLocationMessage(context,toGroupId,msgData,o);
    }



}
