// Stands in for the real-time AV SDK's device check: every device is supported.
package net.x52im.rainbowav.sdk.util;

public class DeviceUtil {
	public static int getDeviceVideoSupport() {
		return 0;
	}
}
