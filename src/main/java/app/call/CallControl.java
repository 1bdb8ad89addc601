/*
 * Contract for controlling one call: start it toward a peer, report whether it is active, stop it,
 * and expose its layout and listener.
 */
package app.call;

import android.view.ViewGroup;

import net.x52im.rainbowav.sdk.iface.IReceiveEventListener;

public interface CallControl {
	void start(boolean isReceive, String peerUid, int chatType);

	ViewGroup getOperationLayout();

	boolean isActive();

	void stop(boolean isForce);

	IReceiveEventListener getCallListener();
}
