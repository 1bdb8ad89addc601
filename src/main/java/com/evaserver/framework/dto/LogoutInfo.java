/*
 * Carries a logout request as strings: the user id, device details and OS type. All three are
 * write-only.
 */
package com.evaserver.framework.dto;

import java.io.Serializable;

public class LogoutInfo implements Serializable {
	private String uid;
	private String deviceInfo;
	private String osType;

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setDeviceInfo(String deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	public void setOsType(String osType) {
		this.osType = osType;
	}
}
