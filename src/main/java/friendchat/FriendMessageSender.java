/*
 * Keeps the chat cache, the conversation list and the IM packets of one-to-one chats in step.
 * Outgoing messages are stored by saveChatMessage. sendBody then fills in sender and receiver,
 * refreshes the conversation preview, sends the JSON body with QoS, and marks a failure on the
 * cached message found under the fingerprint. Incoming bodies are parsed, decrypted when marked
 * encrypted, and passed to receiveChatMessage, which drops duplicates by fingerprint, stores the
 * message, updates the conversation and alerts the user. Guest chats use the same paths with typeu
 * 43 and alarm type 8.
 */
package friendchat;

import android.content.Context;

import com.evaserver.chat.http.logic.dto.UserEntity;
import com.evaserver.chat.im.dto.MsgBodyRoot;
import com.evaserver.chat.im.dto.MsgType;
import com.evaserver.chat.im.dto.QuoteMeta;
import com.google.gson.Gson;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.cache.ChatMessageCache;
import com.selsatec.chat.dto.UserEntityExtend;
import com.selsatec.chat.logic.chat_root.model.FileMeta;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.MessageExt;
import com.selsatec.chat.network.im.MessageSender;
import com.selsatec.chat.utils.NotificationShower;
import com.selsatec.chat.utils.PreferenceStore;
import com.selsatec.chat.utils.SoundPlayer;

import java.util.Observer;

import app.chatdb.PrivateChatMsgDao;
import app.util.MessageCipher;
import core.AppContainer;

/**
 * Stores the messages of a one-to-one chat with a friend, and sends and receives the message bodies
 * of the one-to-one chats (typeu 3 friend, 43 guest).
 */
public class FriendMessageSender {

	public static Message saveChatMessage(Context context, String friendUid, Message message) {
		// Returns the same message so callers can go on using it after it is cached.
		MyApplication.getInstance().getAppContainer().getChatMessageCache().appendMessage(context, friendUid, message);
		return message;
	}

	/** The message's text as it goes to the other side: a file's device path stays here. */
	public static String bodyText(Message message) {
		// For example, a FileMeta holding a device path becomes JSON of name, MD5 and length with
		// the path null; any other content returns the stored text.
		Object content = message.getTextObject();
		if (!(content instanceof FileMeta))
			return message.getText();
		FileMeta meta = (FileMeta) content;
		return new Gson().toJson(new FileMeta(meta.getFileName(), meta.getFileMd5(), meta.getFileLength(), null));
	}

	/** Sends the failed outgoing message again under its fingerprint. */
	public static int resendChatMessage(Context context, int typeu, String toUid, String title, MsgBodyRoot body,
			Message message, Observer sentObserver) {
		ChatMessageCache cache = MyApplication.getInstance().getAppContainer().getChatMessageCache();
		// Status 0 replaces the failed status 2 that sendBody set. Putting the message back under
		// its fingerprint lets sendBody find it and mark it failed again if this send also fails.
		message.setSendStatus(0);
		cache.getGhostMessages().put(message.getFingerPrintOfProtocal(), message);
		cache.notifyDataChanged();
		return sendBody(context, typeu, toUid, title, body, message.getFingerPrintOfProtocal(), sentObserver);
	}

	/**
	 * Sends the body of the stored outgoing message with this fingerprint to toUid with QoS and shows it as the
	 * conversation's last message; a body with no text (its encryption failed) is not sent, and it or a packet that
	 * cannot go out marks the message failed. The observer gets the send code (0 sent).
	 */
	public static int sendBody(Context context, int typeu, String toUid, String title, MsgBodyRoot body, String fingerPrint,
			Observer sentObserver) {
		AppContainer container = MyApplication.getInstance().getAppContainer();
		UserEntity me = container.getLocalUserInfo();
		// Needs a logged-in user: with no local user this throws NullPointerException.
		body.setF(me.getUser_uid());
		body.setNickName(me.getNickname());
		body.setT(toUid);
		ChatMessageCache cache = container.getChatMessageCache();
		Message message = cache.getGhostMessages().get(fingerPrint);
		// The preview uses the cached message's own text, so an encrypted friend message is
		// previewed as plaintext; with no cached message it falls back to the body text.
		String shown = message != null ? message.getText() : body.getM();
		// typeu 43 (guest) gives alarm type 8, and any other typeu gives 4.
		container.getChatMessageStore().updateChatConversation(context, typeu == 43 ? 8 : 4, toUid, title,
				MessageExt.parseMessageContentPreview(context, shown, body.getTy()), System.currentTimeMillis(), 0, false);
		// A body with no text yields -1 and nothing is sent.
		int code = body.getM() == null ? -1 : MessageSender.sendMessage(context, toUid, new Gson().toJson(body), true, fingerPrint, typeu);
		// A failure is marked only when a message is cached under this fingerprint; the observer
		// and the caller get the code either way.
		if (code != 0 && message != null) {
			message.setSendStatus(2);
			cache.onPacketLost(fingerPrint);
			cache.notifyDataChanged();
		}
		if (sentObserver != null)
			sentObserver.update(null, code);
		return code;
	}

	/** packet is the whole message body JSON as the friend sent it. */
	public static void receiveFriendMessage(Context context, String fingerPrint, UserEntityExtend friend, String packet,
			long time, boolean needUpdateUI, boolean needPlaySound) {
		// When the packet is not a parsable body, the whole packet becomes the content, with type
		// 0 and no quote.
		MsgBodyRoot body = MsgBodyRoot.parseFromSender(packet);
		receiveFriendMessage(context, fingerPrint, friend, body == null ? packet : body.getM(), time, needUpdateUI,
				needPlaySound, body == null ? 0 : body.getTy(), body);
	}

	public static void receiveFriendMessage(Context context, String fingerPrint, UserEntityExtend friend, String content,
			long time, boolean needUpdateUI, boolean needPlaySound, int msgType, QuoteMeta quoteMeta) {
		String uid = friend.getUser_uid();
		// Only text that carries the cipher mark is decrypted, with the mark stripped first; plain
		// text passes through unchanged.
		if (msgType == MsgType.TYPE_TEXT && MessageCipher.isEncrypted(content))
			content = MessageCipher.decrypt(context, uid, MessageCipher.stripMark(content));
		// Alarm type 4; the title shown is the nickname with remark, while the stored name is the
		// plain nickname.
		receiveChatMessage(context, 4, fingerPrint, uid, friend.getNickname(), friend.getNickNameWithRemark(), content, time,
				needPlaySound, msgType, quoteMeta);
	}

	/**
	 * Stores a message from uid (once per fingerprint) and shows it as the conversation's last message (alarm type 4
	 * friend, 8 guest); unless its chat is open, counts it unread and tells the user with the message sound and a
	 * notification. A revoke (type 91, content = the revoked message's fingerprint) marks that message revoked.
	 */
	public static void receiveChatMessage(Context context, int alarmType, String fingerPrint, String uid, String nickname,
			String title, String content, long time, boolean needPlaySound, int msgType, QuoteMeta quoteMeta) {
		AppContainer container = MyApplication.getInstance().getAppContainer();
		// Needs a logged-in user; the account uid limits the duplicate check to this user's rows.
		String acct = container.getLocalUserInfo().getUser_uid();
		// A revoke is not stored as a message, and it is neither deduplicated nor counted unread.
		if (msgType == MsgType.TYPE_REVOKE) {
			container.getChatMessageCache().markRevoked(context, uid, content);
			container.getChatMessageStore().updateChatConversation(context, alarmType, uid, title,
					MessageExt.parseMessageContentPreview(context, content, msgType), time, 0, false);
			return;
		}
		// A fingerprint already in the database drops the packet; a null fingerprint is never
		// checked.
		if (fingerPrint != null && PrivateChatMsgDao.getInstance(context).countByFingerPrint(acct, fingerPrint) > 0)
			return;
		Message message = MessageExt.prepareChatMessageData_incoming(uid, nickname, content, context,
				time > 0 ? time : System.currentTimeMillis(), msgType);
		message.setFingerPrintOfProtocal(fingerPrint);
		message.setQuoteMeta(quoteMeta);
		container.getChatMessageCache().appendMessage(context, uid, message);
		boolean open = uid.equals(container.getCurrentChattingUid());
		String preview = MessageExt.parseMessageContentPreview(context, content, msgType);
		container.getChatMessageStore().updateChatConversation(context, alarmType, uid, title, preview, message.getDate(),
				open ? 0 : 1, false);
		// The tone setting is looked up by the sender's uid.
		if (needPlaySound && !open && PreferenceStore.isGroupMessageToneEnabled(context, uid)) {
			SoundPlayer.playMsgSound(context);
			// Alarm type 4 gets a friend chat notification, and any other type gets a guest one.
			if (alarmType == 4)
				NotificationShower.showTextChatNotification(context, uid, title, preview);
			else
				NotificationShower.showTempChatNotification(context, msgType, content, uid, nickname);
		}
	}
}
