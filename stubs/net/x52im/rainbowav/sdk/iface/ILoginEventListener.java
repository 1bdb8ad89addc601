// Stands in for the real-time AV SDK's login callback.
package net.x52im.rainbowav.sdk.iface;

public interface ILoginEventListener {
	void onLoginSucc(long userId, byte[] data);

	void onLoginFail(long userId, byte[] data);
}
