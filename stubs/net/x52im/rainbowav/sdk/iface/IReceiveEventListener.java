// Stands in for the real-time AV SDK's event callback.
package net.x52im.rainbowav.sdk.iface;

public interface IReceiveEventListener {
	void onReceiveEvent(int type, long user, byte[] data);
}
