// Stands in for the IM SDK's protocol packet: its type, its fingerprint and the fingerprint generator.
package net.x52im.mobileimsdk.server.protocal;

import java.util.UUID;

public class Protocal {
	private final int type;
	private final String fp;

	public Protocal(int type, String fp) {
		this.type = type;
		this.fp = fp;
	}

	public static String genFingerPrint() {
		return UUID.randomUUID().toString();
	}

	public int getType() {
		return type;
	}

	public String getFp() {
		return fp;
	}
}
