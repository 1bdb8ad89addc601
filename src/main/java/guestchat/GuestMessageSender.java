/*
 * Sends messages to a non-friend through the same FriendMessageSender paths as friend chats, but
 * with typeu 43 and MsgBody4Guest bodies whose text is never encrypted. New messages are stored
 * and then sent. Stored messages (after an upload) and failed ones are sent again under their
 * fingerprint. Files and videos already on the server are sent as new messages built from their
 * server MD5 and name. constructGuestMsgBody and parseGuestMsg build and read the full guest body
 * JSON.
 */
package guestchat;

import android.app.Activity;

import com.evaserver.chat.im.dto.MsgBody4Guest;
import com.evaserver.chat.im.dto.QuoteMeta;
import com.google.gson.Gson;
import com.selsatec.chat.logic.chat_root.model.FileMeta;

import java.util.Observer;

import android.content.Context;

import com.evaserver.chat.im.dto.MsgType;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.MessageExt;

import friendchat.FriendMessageSender;
import net.x52im.mobileimsdk.server.protocal.Protocal;
import util.StringUtils;

/**
 * Sends the messages of a guest (temporary) chat with a non-friend, and builds and parses their
 * bodies.
 */
public class GuestMessageSender {

	public static MsgBody4Guest constructGuestMsgBody(int ty, String fromUid, String fromNickname, String toUid, String content) {
		// Fills in sender and receiver as well, unlike body(), whose callers leave those to
		// sendBody.
		MsgBody4Guest body = new MsgBody4Guest();
		body.setTy(ty);
		body.setF(fromUid);
		body.setNickName(fromNickname);
		body.setT(toUid);
		body.setM(content);
		return body;
	}

	public static MsgBody4Guest parseGuestMsg(String json) {
		// Malformed JSON makes Gson throw JsonSyntaxException.
		return new Gson().fromJson(json, MsgBody4Guest.class);
	}

	/** Blank text is not sent. */
	public static void sendTextMessage(Activity activity, String toUid, String toNickname, String text, QuoteMeta quoteMeta, Observer sentObserver) {
		if (StringUtils.isEmpty(text, true))
			return;
		Message message = MessageExt.createChatMsgEntity_OUTGO_TEXT(text, Protocal.genFingerPrint());
		message.setQuoteMeta(quoteMeta);
		sendMessage(activity, toUid, toNickname, message, sentObserver);
	}

	/** Stores and sends a message of any type whose text is already set (fingerprint, quote) to a guest. */
	public static void sendMessage(Context context, String toUid, String toNickname, Message message, Observer sentObserver) {
		FriendMessageSender.saveChatMessage(context, toUid, message);
		sendStoredMessage(context, toUid, toNickname, message, sentObserver);
	}

	/** Sends the stored message (e.g. once its file is uploaded). */
	public static void sendStoredMessage(Context context, String toUid, String toNickname, Message message, Observer sentObserver) {
		// Non-text content goes through bodyText, which drops a file's local path; text is sent as
		// it is, with no encryption.
		FriendMessageSender.sendBody(context, 43, toUid, toNickname, body(message.getMsgType(), FriendMessageSender.bodyText(message), message),
				message.getFingerPrintOfProtocal(), sentObserver);
	}

	/** Sends the failed message to the guest again. */
	public static void resendMessage(Context context, String toUid, String toNickname, Message message, Observer sentObserver) {
		// Not stored again; resendChatMessage resets the cached message and re-registers its
		// fingerprint.
		FriendMessageSender.resendChatMessage(context, 43, toUid, toNickname, body(message.getMsgType(), FriendMessageSender.bodyText(message), message),
				message, sentObserver);
	}

	/** Sends again, as a new message, a file (msgType 5) or short video (6) that is on the server already. */
	public static void sendFileMessage(Activity activity, String toUid, String toNickname, String fileUrl, String fileTitle, Observer sentObserver) {
		sendUploaded(activity, toUid, toNickname, MsgType.TYPE_FILE, fileUrl, fileTitle, sentObserver);
	}

	public static void sendVideoMessage(Activity activity, String toUid, String toNickname, String fileUrl, String fileTitle, Observer sentObserver) {
		sendUploaded(activity, toUid, toNickname, MsgType.TYPE_SHORTVIDEO, fileUrl, fileTitle, sentObserver);
	}

	/** fileUrl is the file's MD5 on the server, fileTitle its name. */
	private static void sendUploaded(Context context, String toUid, String toNickname, int msgType, String fileUrl, String fileTitle, Observer sentObserver) {
		// Length 0 and no local path, since only the server MD5 and the name are known. A fresh
		// fingerprint makes this a new message beside any earlier one.
		FileMeta meta = new FileMeta(fileTitle, fileUrl, 0, null);
		String fp = Protocal.genFingerPrint();
		Message message = msgType == MsgType.TYPE_FILE ? MessageExt.createChatMsgEntity_OUTGO_FILE(meta, fp)
				: MessageExt.createChatMsgEntity_OUTGO_SHORTVIDEO(meta, fp);
		sendMessage(context, toUid, toNickname, message, sentObserver);
	}

	/** Sends the stored file or short-video message with this fingerprint once its file is uploaded. */
	public static void sendFile(Activity activity, String toUid, String toNickname, FileMeta meta, String fingerPrint, Observer sentObserver) {
		Message stored = MyApplication.getInstance().getAppContainer().getChatMessageCache().getGhostMessages().get(fingerPrint);
		// The stored message's type keeps a short video a short video; without a stored message
		// the body is TYPE_FILE.
		FriendMessageSender.sendBody(activity, 43, toUid, toNickname,
				body(stored == null ? MsgType.TYPE_FILE : stored.getMsgType(), new Gson().toJson(meta), null), fingerPrint, sentObserver);
	}

	private static MsgBody4Guest body(int ty, String m, QuoteMeta quoteMeta) {
		// sendBody fills in the sender, nickname and receiver later.
		MsgBody4Guest body = new MsgBody4Guest();
		body.setTy(ty);
		body.setM(m);
		body.setQuoteMeta(quoteMeta);
		return body;
	}
}
