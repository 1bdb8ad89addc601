/*
 * Builds and sends the IM packets of a one-to-one friend chat and reads the payloads that arrive.
 * Call commands carry only the sender's uid through sendCallCommand. Chat messages go through
 * sendMessage, which stores the message and then calls sendStoredMessage; that method encrypts
 * text and hands a MsgBodyRoot to FriendMessageSender.sendBody with typeu 3. Card taps decode a
 * ContactMeta JSON and open a chat or a join screen, chosen from the friend and group caches. The
 * parse methods only trim or decode the payload strings that the receiving code passes in.
 */
package friendchat;

import android.app.Activity;
import android.content.Context;

import com.evaserver.chat.http.logic.dto.UserEntity;
import com.google.gson.Gson;
import com.evaserver.chat.im.dto.QuoteMeta;
import com.selsatec.chat.dto.UserEntityExtend;
import com.selsatec.chat.logic.chat_root.model.FileMeta;
import com.selsatec.chat.logic.chat_root.model.VoipRecordMeta;

import java.util.Observer;

import com.evaserver.chat.im.dto.MsgBodyRoot;
import com.evaserver.chat.im.dto.MsgType;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.chat_root.model.ContactMeta;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.MessageExt;
import com.selsatec.chat.utils.ActivityIntents;
import com.selsatec.chat.network.im.MessageSender;

import app.util.MessageCipher;
import core.AppContainer;
import net.x52im.mobileimsdk.server.protocal.Protocal;
import util.StringUtils;

/**
 * The one-to-one IM commands between friends (chat messages, video calls, call records) and the
 * parsers of their payloads. The send methods return 0 when the packet went out.
 */
public class ContactPayloadParser {

	/**
	 * The call commands differ only in typeu (17 invite, 18 cancel, 20 refuse, 19 accept, 14 exit,
	 * 15 to audio, 16 to video); each returns the code from MessageSender.sendMessage.
	 */
	public static int sendVideoCallInvite(Activity activity, String toUid, String fromUid) {
		return sendCallCommand(activity, toUid, fromUid, 17);
	}

	public static int sendVideoCallCancel(Activity activity, String toUid, String fromUid) {
		return sendCallCommand(activity, toUid, fromUid, 18);
	}

	public static int sendVideoCallRefuse(Activity activity, String toUid, String fromUid) {
		return sendCallCommand(activity, toUid, fromUid, 20);
	}

	public static int sendVideoCallAccept(Activity activity, String toUid, String fromUid) {
		return sendCallCommand(activity, toUid, fromUid, 19);
	}

	public static int sendVideoChatExit(Context context, String toUid, String fromUid) {
		return sendCallCommand(context, toUid, fromUid, 14);
	}

	public static int sendSwitchToAudio(Context context, String toUid, String fromUid) {
		return sendCallCommand(context, toUid, fromUid, 15);
	}

	public static int sendSwitchToVideo(Context context, String toUid, String fromUid) {
		return sendCallCommand(context, toUid, fromUid, 16);
	}

	/** A call command's payload is the sender's uid. */
	static int sendCallCommand(Context context, String toUid, String fromUid, int typeu) {
		// needQoS is false here, unlike the chat bodies sent through sendBody; the receiver gets
		// fromUid as the whole payload.
		return MessageSender.sendMessage(context, toUid, fromUid, false, typeu);
	}

	public static void sendVoipRecord(Context context, String friendUid, VoipRecordMeta meta, Observer sentObserver) {
		// The meta travels as JSON text. The type is then switched from text to TYPE_VOIP_RECORD,
		// so sendStoredMessage sends that JSON unencrypted through bodyText.
		Message message = MessageExt.createChatMsgEntity_OUTGO_TEXT(new Gson().toJson(meta), Protocal.genFingerPrint());
		message.setMsgType(MsgType.TYPE_VOIP_RECORD);
		sendMessage(context, friendUid, message, sentObserver);
	}

	/** Sends the stored file or short-video message with this fingerprint once its file is uploaded. */
	public static void sendFile(Activity activity, String toUid, FileMeta meta, String fingerPrint, Observer sentObserver) {
		// The stored message decides between file and short video; without one the body is typed
		// TYPE_FILE. The body carries the uploaded meta's JSON and no quote.
		Message stored = MyApplication.getInstance().getAppContainer().getChatMessageCache().getGhostMessages().get(fingerPrint);
		FriendMessageSender.sendBody(activity, 3, toUid, titleOf(toUid),
				body(stored == null ? MsgType.TYPE_FILE : stored.getMsgType(), new Gson().toJson(meta), null), fingerPrint, sentObserver);
	}

	/** Stores and sends a message of any type whose text is already set (fingerprint, quote) to a friend. */
	public static void sendMessage(Context context, String toUid, Message message, Observer sentObserver) {
		// Storing comes first, so the message is in the chat cache before sendBody looks for it by
		// fingerprint to preview it or mark it failed.
		FriendMessageSender.saveChatMessage(context, toUid, message);
		sendStoredMessage(context, toUid, message, sentObserver);
	}

	/** Sends the stored message (e.g. once its file is uploaded); text is encrypted when the friend's key is known. */
	public static void sendStoredMessage(Context context, String toUid, Message message, Observer sentObserver) {
		// Only text is encrypted; other types go through bodyText, which drops a file's local
		// path. If encryptForFriend gives null, sendBody sends nothing and returns -1. The message
		// itself is the quote argument, which compiles because Message is a QuoteMeta.
		String m = message.getMsgType() == MsgType.TYPE_TEXT ? MessageCipher.encryptForFriend(context, toUid, message.getText()) : FriendMessageSender.bodyText(message);
		FriendMessageSender.sendBody(context, 3, toUid, titleOf(toUid), body(message.getMsgType(), m, message), message.getFingerPrintOfProtocal(), sentObserver);
	}

	/** Sends the failed message to the friend again. */
	public static void resendMessage(Context context, String toUid, Message message, Observer sentObserver) {
		String m = message.getMsgType() == MsgType.TYPE_TEXT ? MessageCipher.encryptForFriend(context, toUid, message.getText()) : FriendMessageSender.bodyText(message);
		// Builds the body the way sendStoredMessage does but does not store the message again;
		// resendChatMessage re-registers it under its old fingerprint.
		FriendMessageSender.resendChatMessage(context, 3, toUid, titleOf(toUid), body(message.getMsgType(), m, message), message, sentObserver);
	}

	static MsgBodyRoot body(int ty, String m, QuoteMeta quoteMeta) {
		// Only type, text and quote are set; sendBody adds the sender uid, nickname and receiver.
		MsgBodyRoot body = new MsgBodyRoot();
		body.setTy(ty);
		body.setM(m);
		body.setQuoteMeta(quoteMeta);
		return body;
	}

	private static String titleOf(String uid) {
		// Null when uid is not in the friend cache; the conversation is then titled with null.
		UserEntity friend = MyApplication.getInstance().getAppContainer().getFriendCache().getUserByUid(uid);
		return friend == null ? null : friend.getNickNameWithRemark();
	}

	/** Blank text is not sent. */
	public static void sendPlainText(Activity activity, String toUid, String text, QuoteMeta quoteMeta, Observer sentObserver) {
		if (StringUtils.isEmpty(text, true))
			return;
		// Each send gets a new fingerprint, which ties the stored message to its send result.
		Message message = MessageExt.createChatMsgEntity_OUTGO_TEXT(text, Protocal.genFingerPrint());
		message.setQuoteMeta(quoteMeta);
		sendMessage(activity, toUid, message, sentObserver);
	}

	/** A friend card opens the chat with that user when a friend, else the guest chat. */
	public static void openFriendCard(Activity activity, String friendUid, String fromUid, String payload, Observer observer) {
		// The payload is a ContactMeta JSON; malformed JSON makes Gson throw JsonSyntaxException.
		ContactMeta card = new Gson().fromJson(payload, ContactMeta.class);
		AppContainer container = MyApplication.getInstance().getAppContainer();
		// Tapping one's own card opens nothing.
		if (container.isLocalUser(card.getUid()))
			return;
		activity.startActivity(container.getFriendCache().isFriend(card.getUid())
				? ActivityIntents.friendChattingIntent(activity, card.getUid())
				: ActivityIntents.tempChattingIntent(activity, card.getUid(), card.getNickName()));
	}

	/** A group card opens the group's chat when the user is a member, else the group's join screen (joined by card). */
	public static void openGroupCard(Activity activity, String friendUid, String fromUid, String payload, Observer observer) {
		ContactMeta card = new Gson().fromJson(payload, ContactMeta.class);
		// Membership is judged by the group cache alone: a group missing from it opens the join
		// screen.
		activity.startActivity(MyApplication.getInstance().getAppContainer().getGroupCache().findGroup(card.getUid()) != null
				? ActivityIntents.groupChattingIntent(activity, card.getUid(), card.getNickName())
				: ActivityIntents.joinGroupIntent(activity, card.getUid(), 2));
	}

	public static String parseOnlineUid(String payload) {
		// The uid payloads are trimmed of surrounding whitespace, and a null payload gives null.
		return payload == null ? null : payload.trim();
	}

	public static String parseOfflineUid(String payload) {
		return payload == null ? null : payload.trim();
	}

	public static UserEntity parseFriendRequest(String payload) {
		// Gson maps the JSON fields onto UserEntity; fields the JSON lacks keep their default
		// values.
		return new Gson().fromJson(payload, UserEntity.class);
	}

	public static UserEntityExtend parseFriendAccepted(String payload) {
		return new Gson().fromJson(payload, UserEntityExtend.class);
	}

	public static UserEntityExtend parseFriendRejected(String payload) {
		return new Gson().fromJson(payload, UserEntityExtend.class);
	}

	public static String parseVideoChatExitUid(String payload) {
		return payload == null ? null : payload.trim();
	}

	public static String parseSwitchToAudioUid(String payload) {
		return payload == null ? null : payload.trim();
	}

	public static String parseSwitchToVideoUid(String payload) {
		return payload == null ? null : payload.trim();
	}

	public static String parseVideoCallRequestUid(String payload) {
		return payload == null ? null : payload.trim();
	}

	public static String parseVideoCallCancelUid(String payload) {
		return payload == null ? null : payload.trim();
	}

	public static String parseVideoCallAcceptedUid(String payload) {
		return payload == null ? null : payload.trim();
	}

	public static String extractUserId(String payload) {
		return payload == null ? null : payload.trim();
	}

	public static String extractMessageText(String payload) {
		// Returned exactly as received and untrimmed, unlike the uid extractors.
		return payload;
	}
}
