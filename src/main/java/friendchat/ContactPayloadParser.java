package friendchat;

import android.app.Activity;
import android.content.Context;

import com.evaserver.chat.http.logic.dto.UserEntity;
import com.evaserver.chat.im.dto.QuoteMeta;
import com.selsatec.chat.dto.UserEntityExtend;
import com.selsatec.chat.logic.chat_root.model.FileMeta;
import com.selsatec.chat.logic.chat_root.model.VoipRecordMeta;

import java.util.Observer;

/**
 * The one-to-one IM commands between friends (chat messages, video calls, call records) and the
 * parsers of their payloads. The send methods return 0 when the packet went out.
 */
public class ContactPayloadParser {

	public static int sendVideoCallInvite(Activity activity, String toUid, String fromUid) {
		throw new UnsupportedOperationException();
	}

	public static int sendVideoCallCancel(Activity activity, String toUid, String fromUid) {
		throw new UnsupportedOperationException();
	}

	public static int sendVideoCallRefuse(Activity activity, String toUid, String fromUid) {
		throw new UnsupportedOperationException();
	}

	public static void sendVoipRecord(Context context, String friendUid, VoipRecordMeta meta, Observer sentObserver) {
		throw new UnsupportedOperationException();
	}

	public static void sendFile(Activity activity, String toUid, FileMeta meta, String fingerPrint, Observer sentObserver) {
		throw new UnsupportedOperationException();
	}

	public static void sendPlainText(Activity activity, String toUid, String text, QuoteMeta quoteMeta, Observer sentObserver) {
		throw new UnsupportedOperationException();
	}

	public static void openFriendCard(Activity activity, String friendUid, String fromUid, String payload, Observer observer) {
		throw new UnsupportedOperationException();
	}

	public static void openGroupCard(Activity activity, String friendUid, String fromUid, String payload, Observer observer) {
		throw new UnsupportedOperationException();
	}

	public static String parseOnlineUid(String payload) {
		throw new UnsupportedOperationException();
	}

	public static String parseOfflineUid(String payload) {
		throw new UnsupportedOperationException();
	}

	public static UserEntity parseFriendRequest(String payload) {
		throw new UnsupportedOperationException();
	}

	public static UserEntityExtend parseFriendAccepted(String payload) {
		throw new UnsupportedOperationException();
	}

	public static UserEntityExtend parseFriendRejected(String payload) {
		throw new UnsupportedOperationException();
	}

	public static String parseVideoChatExitUid(String payload) {
		throw new UnsupportedOperationException();
	}

	public static String parseSwitchToAudioUid(String payload) {
		throw new UnsupportedOperationException();
	}

	public static String parseSwitchToVideoUid(String payload) {
		throw new UnsupportedOperationException();
	}

	public static String parseVideoCallRequestUid(String payload) {
		throw new UnsupportedOperationException();
	}

	public static String parseVideoCallCancelUid(String payload) {
		throw new UnsupportedOperationException();
	}

	public static String parseVideoCallAcceptedUid(String payload) {
		throw new UnsupportedOperationException();
	}

	public static String extractUserId(String payload) {
		throw new UnsupportedOperationException();
	}

	public static String extractMessageText(String payload) {
		throw new UnsupportedOperationException();
	}
}
