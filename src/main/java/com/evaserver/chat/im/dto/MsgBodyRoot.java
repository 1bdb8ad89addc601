/*
 * Gson maps the fields ty, f, t, m and nickName to JSON keys of the same names, so renaming a
 * field changes the format.
 */
package com.evaserver.chat.im.dto;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/** The JSON body of an IM chat message: type, sender uid, target id, content and sender nickname. */
public class MsgBodyRoot extends QuoteMeta
{
	private int ty;
	private String f;
	private String t;
	private String m;
	private String nickName;

	/** Null when the text is not a message body. */
	public static MsgBodyRoot parseFromSender(String json)
	{
		try
		{
			// Always builds a MsgBodyRoot, so subclass keys such as parentFp are dropped. Null or
			// empty text also gives null.
			return new Gson().fromJson(json, MsgBodyRoot.class);
		}
		catch (JsonParseException e)
		{
			return null;
		}
	}

	public int getTy()
	{
		return ty;
	}

	public void setTy(int ty)
	{
		this.ty = ty;
	}

	public String getF()
	{
		return f;
	}

	public void setF(String f)
	{
		this.f = f;
	}

	public String getT()
	{
		return t;
	}

	public void setT(String t)
	{
		this.t = t;
	}

	public String getM()
	{
		return m;
	}

	public void setM(String m)
	{
		this.m = m;
	}

	public String getNickName()
	{
		return nickName;
	}

	public void setNickName(String nickName)
	{
		this.nickName = nickName;
	}
}
