// Stands in for the real-time AV SDK's network check: the network is always usable.
package net.x52im.rainbowav.sdk.util;

import android.content.Context;

public class NetworkUtil {
	public static boolean isNetSupport(Context context) {
		return true;
	}

	public static String getApn(Context context) {
		return "wifi";
	}
}
