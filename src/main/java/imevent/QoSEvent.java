/*
 * Callbacks for an acknowledged packet and for packets that timed out unacknowledged.
 */
package imevent;

import java.util.ArrayList;

public interface QoSEvent {
	void onAckReceived(String ackFingerPrint);

	void onUnrealtimePacketsTimeout(ArrayList lostPackets);
}
