// Stands in for the real-time AV SDK's account holder.
package net.x52im.rainbowav.sdk;

public class AccountManager {
	public static long myAccount = 0L;
}
