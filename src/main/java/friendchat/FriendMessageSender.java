package friendchat;

import android.content.Context;

import com.evaserver.chat.im.dto.MsgBodyRoot;
import com.evaserver.chat.im.dto.QuoteMeta;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.dto.UserEntityExtend;
import com.selsatec.chat.logic.chat_root.model.Message;

/**
 * Stores the messages of a one-to-one chat with a friend.
 */
public class FriendMessageSender {

	public static Message saveChatMessage(Context context, String friendUid, Message message) {
		MyApplication.getInstance().getAppContainer().getChatMessageCache().appendMessage(context, friendUid, message);
		return message;
	}

	/** packet is the whole message body JSON as the friend sent it. */
	public static void receiveFriendMessage(Context context, String fingerPrint, UserEntityExtend friend, String packet,
			long time, boolean needUpdateUI, boolean needPlaySound) {
		MsgBodyRoot body = MsgBodyRoot.parseFromSender(packet);
		receiveFriendMessage(context, fingerPrint, friend, body == null ? packet : body.getM(), time, needUpdateUI,
				needPlaySound, body == null ? 0 : body.getTy(), body);
	}

	public static void receiveFriendMessage(Context context, String fingerPrint, UserEntityExtend friend, String content,
			long time, boolean needUpdateUI, boolean needPlaySound, int msgType, QuoteMeta quoteMeta) {
		throw new UnsupportedOperationException();
	}
}
