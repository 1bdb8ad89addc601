/*
 * Carries a login request: the login name and password, plus device details and OS type. The
 * device fields can only be written; no getters read them back.
 */
package com.evaserver.framework.dto;

import java.io.Serializable;

public class LoginInfo2 implements Serializable {
	private String loginName;
	private String loginPsw;
	private String deviceInfo;
	private String osType;

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public String getLoginPsw() {
		return loginPsw;
	}

	public void setLoginPsw(String loginPsw) {
		this.loginPsw = loginPsw;
	}

	public void setDeviceInfo(String deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	public void setOsType(String osType) {
		this.osType = osType;
	}
}
