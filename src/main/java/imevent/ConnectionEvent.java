/*
 * Callbacks for the IM connection: the login result, a closed connection, and a kick-out.
 */
package imevent;

import net.x52im.mobileimsdk.server.protocal.s.PKickoutInfo;

public interface ConnectionEvent {
	void onConnectResult(int returnCode);

	void onConnectionClosed(int errorCode);

	void onKickout(PKickoutInfo kickoutInfo);
}
