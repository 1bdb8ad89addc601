package guestchat;

import android.app.Activity;

import com.evaserver.chat.im.dto.MsgBody4Guest;
import com.evaserver.chat.im.dto.QuoteMeta;
import com.google.gson.Gson;
import com.selsatec.chat.logic.chat_root.model.FileMeta;

import java.util.Observer;

/**
 * Sends the messages of a guest (temporary) chat with a non-friend, and builds and parses their
 * bodies.
 */
public class GroupChatFiles {

	public static MsgBody4Guest constructGuestMsgBody(int ty, String fromUid, String fromNickname, String toUid, String content) {
		MsgBody4Guest body = new MsgBody4Guest();
		body.setTy(ty);
		body.setF(fromUid);
		body.setNickName(fromNickname);
		body.setT(toUid);
		body.setM(content);
		return body;
	}

	public static MsgBody4Guest parseGuestMsg(String json) {
		return new Gson().fromJson(json, MsgBody4Guest.class);
	}

	public static void sendTextMessage(Activity activity, String toUid, String toNickname, String text, QuoteMeta quoteMeta, Observer sentObserver) {
		throw new UnsupportedOperationException();
	}

	public static void sendFileMessage(Activity activity, String toUid, String toNickname, String fileUrl, String fileTitle, Observer sentObserver) {
		throw new UnsupportedOperationException();
	}

	public static void sendVideoMessage(Activity activity, String toUid, String toNickname, String fileUrl, String fileTitle, Observer sentObserver) {
		throw new UnsupportedOperationException();
	}

	public static void sendFile(Activity activity, String toUid, String toNickname, FileMeta meta, String fingerPrint, Observer sentObserver) {
		throw new UnsupportedOperationException();
	}
}
