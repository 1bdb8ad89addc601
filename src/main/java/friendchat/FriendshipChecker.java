package friendchat;

import android.app.Activity;

/**
 * The real-time voice call IM commands between friends and the parsers of their payloads. The send
 * methods return 0 when the packet went out.
 */
public class FriendshipChecker {

	/** Asks toUid for a voice call. */
	public static int sendFriendRequest(Activity activity, String toUid, String fromUid, boolean needQoS, int chatType) {
		throw new UnsupportedOperationException();
	}

	/** Cancels a voice call request, or ends the call in progress. */
	public static int checkFriendship(Activity activity, String toUid, String fromUid) {
		throw new UnsupportedOperationException();
	}

	/** Refuses the voice call toUid asked for. */
	public static int sendRealTimeVoiceAbort(Activity activity, String toUid, String fromUid, boolean needQoS, int chatType) {
		throw new UnsupportedOperationException();
	}

	public static String parseVoiceCallRequestUid(String payload) {
		throw new UnsupportedOperationException();
	}

	public static String parseVoiceCallCancelUid(String payload) {
		throw new UnsupportedOperationException();
	}

	public static String parseVoiceCallAcceptedUid(String payload) {
		throw new UnsupportedOperationException();
	}

	public static String parseVoiceChatExitUid(String payload) {
		throw new UnsupportedOperationException();
	}
}
