/*
 * Caches guest-chat messages and routes incoming guest bodies into the shared receive path with
 * alarm type 8, so they are deduplicated, previewed and notified as guest messages.
 */
package guestchat;

import android.content.Context;

import com.evaserver.chat.im.dto.MsgBody4Guest;
import com.evaserver.chat.im.dto.QuoteMeta;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.chat_root.model.Message;

import friendchat.FriendMessageSender;

/**
 * Stores the messages of a guest (temporary) chat with a non-friend.
 */
public class GuestMessageStore {

	public static Message saveChatMessage(Context context, String guestUid, Message message) {
		MyApplication.getInstance().getAppContainer().getChatMessageCache().appendMessage(context, guestUid, message);
		return message;
	}

	public static void receiveGuestMessage(Context context, String fingerPrint, MsgBody4Guest body, long time,
			boolean needUpdateUI, boolean needPlaySound, QuoteMeta quoteMeta) {
		// The sender uid comes from the body's F field, and the sender's nickname serves as both
		// the stored name and the conversation title.
		FriendMessageSender.receiveChatMessage(context, 8, fingerPrint, body.getF(), body.getNickName(), body.getNickName(),
				body.getM(), time, needPlaySound, body.getTy(), quoteMeta);
	}
}
