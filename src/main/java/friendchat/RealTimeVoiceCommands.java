/*
 * Sends the voice-call signalling packets between friends and reads their uid payloads. Request
 * and abort go straight to MessageSender with the caller's needQoS. Cancel, accept and end reuse
 * ContactPayloadParser.sendCallCommand, which always sends without QoS. Every packet's payload is
 * fromUid.
 */
package friendchat;

import android.app.Activity;

import com.selsatec.chat.network.im.MessageSender;

/**
 * The real-time voice call IM commands between friends and the parsers of their payloads. The send
 * methods return 0 when the packet went out.
 */
public class RealTimeVoiceCommands {

	/** Asks toUid for a voice call. */
	public static int sendRealTimeVoiceRequest(Activity activity, String toUid, String fromUid, boolean needQoS, int chatType) {
		// typeu 31 with fromUid as the payload; QoS is whatever the caller asks for.
		return MessageSender.sendMessage(activity, toUid, fromUid, needQoS, 31);
	}

	/** Cancels a voice call request. */
	public static int sendRealTimeVoiceCancel(Activity activity, String toUid, String fromUid) {
		// typeu 32, 33 and 35 for cancel, accept and end all go out without QoS.
		return ContactPayloadParser.sendCallCommand(activity, toUid, fromUid, 32);
	}

	/** Refuses the voice call toUid asked for. */
	public static int sendRealTimeVoiceAbort(Activity activity, String toUid, String fromUid, boolean needQoS, int chatType) {
		return MessageSender.sendMessage(activity, toUid, fromUid, needQoS, 34);
	}

	/** Accepts the voice call toUid asked for. */
	public static int sendRealTimeVoiceAccept(Activity activity, String toUid, String fromUid) {
		return ContactPayloadParser.sendCallCommand(activity, toUid, fromUid, 33);
	}

	/** Ends the voice call in progress. */
	public static int sendRealTimeVoiceEnd(Activity activity, String toUid, String fromUid) {
		return ContactPayloadParser.sendCallCommand(activity, toUid, fromUid, 35);
	}

	public static String parseVoiceCallRequestUid(String payload) {
		// All four parsers go through ContactPayloadParser.extractUserId, which trims the payload
		// and keeps null as null.
		return ContactPayloadParser.extractUserId(payload);
	}

	public static String parseVoiceCallCancelUid(String payload) {
		return ContactPayloadParser.extractUserId(payload);
	}

	public static String parseVoiceCallAcceptedUid(String payload) {
		return ContactPayloadParser.extractUserId(payload);
	}

	public static String parseVoiceChatExitUid(String payload) {
		return ContactPayloadParser.extractUserId(payload);
	}
}
