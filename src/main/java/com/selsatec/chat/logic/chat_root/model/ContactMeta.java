/*
 * Card payload of contact messages; Message parses TYPE_CONTACT text back into it with Gson.
 */
package com.selsatec.chat.logic.chat_root.model;

import java.io.Serializable;

/** A friend card (type 1) or a group card (type 2): the uid or gid and the name shown. */
public class ContactMeta implements Serializable
{
	/**
	 * 1 for a friend or 2 for a group, as chosen in handleTargetChooseResult.
	 */
	private int type;
	private String uid;
	private String nickName;

	public ContactMeta(int type, String uid, String nickName)
	{
		this.type = type;
		this.uid = uid;
		this.nickName = nickName;
	}

	public int getType()
	{
		return type;
	}

	public String getUid()
	{
		return uid;
	}

	public String getNickName()
	{
		return nickName;
	}
}
