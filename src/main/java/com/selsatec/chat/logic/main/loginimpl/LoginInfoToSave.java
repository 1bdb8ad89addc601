/*
 * Converts the login form's name, password and auto-login flag to and from JSON with Gson, with
 * the field names serving as the JSON keys.
 */
package com.selsatec.chat.logic.main.loginimpl;

import com.google.gson.Gson;

/**
 * The login form's values kept in the preferences for the next start.
 */
public class LoginInfoToSave {
	private String loginName;
	private String loginPsw;
	private boolean autoLogin;

	public LoginInfoToSave(String loginName, String loginPsw, boolean autoLogin) {
		this.loginName = loginName;
		this.loginPsw = loginPsw;
		this.autoLogin = autoLogin;
	}

	/**
	 * Gson fills the fields directly, so renaming a field breaks reading JSON saved before.
	 */
	public static LoginInfoToSave fromJSON(String json) {
		return new Gson().fromJson(json, LoginInfoToSave.class);
	}

	public static String toJSON(LoginInfoToSave info) {
		return new Gson().toJson(info);
	}

	public String getLoginName() {
		return loginName;
	}

	public String getLoginPsw() {
		return loginPsw;
	}

	public boolean isAutoLogin() {
		return autoLogin;
	}

	public void setAutoLogin(boolean autoLogin) {
		this.autoLogin = autoLogin;
	}
}
