package com.selsatec.chat.logic.chat_root.model;

import java.io.Serializable;

/** A friend card (type 0) or a group card (type 1). */
public class ContactMeta implements Serializable
{
	private int type;

	public int getType()
	{
		return type;
	}
}
