/*
 * Callbacks for a received data message and for a server error.
 */
package imevent;

public interface MessageEvent {
	void onRecvMessage(String fingerPrintOfProtocal, String fromUserId, String dataContent, int typeu);

	void onServerError(int errorCode, String errorMsg);
}
