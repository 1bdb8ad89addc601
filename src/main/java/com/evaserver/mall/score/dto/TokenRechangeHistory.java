/*
 * Holds one recharge record as plain strings, including its amount. It does no parsing or checks,
 * so any number format or null passes through as it is. The getter and setter names copy the
 * underscored field names. JSON keys therefore follow these names exactly.
 */
package com.evaserver.mall.score.dto;

import java.io.Serializable;

/** A token recharge of a user; fastjson reads and writes it through the getters and setters. */
public class TokenRechangeHistory implements Serializable
{
	private String user_uid;
	private String history_token;
	private String history_amount;
	private String appender;
	private String pay_key;

	public String getUser_uid()
	{
		return user_uid;
	}

	public void setUser_uid(String user_uid)
	{
		this.user_uid = user_uid;
	}

	public String getHistory_token()
	{
		return history_token;
	}

	public void setHistory_token(String history_token)
	{
		this.history_token = history_token;
	}

	public String getHistory_amount()
	{
		return history_amount;
	}

	public void setHistory_amount(String history_amount)
	{
		this.history_amount = history_amount;
	}

	public String getAppender()
	{
		return appender;
	}

	public void setAppender(String appender)
	{
		this.appender = appender;
	}

	public String getPay_key()
	{
		return pay_key;
	}

	public void setPay_key(String pay_key)
	{
		this.pay_key = pay_key;
	}
}
