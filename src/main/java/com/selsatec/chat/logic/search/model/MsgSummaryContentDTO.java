/*
 * Mutable serializable bean that is filled through setters and read back through getters. toString
 * lists every field except text, so logging a result does not print the message body.
 */
package com.selsatec.chat.logic.search.model;

import java.io.Serializable;

/** Messages of one chat that match a search: chatType 0 is a friend or guest chat, 1 a group chat. */
public class MsgSummaryContentDTO implements Serializable
{
	private int chatType;
	private int resultCount;
	private String dataId;
	private long date;
	private String text;
	private String fp;

	public int getChatType()
	{
		return chatType;
	}

	public void setChatType(int chatType)
	{
		this.chatType = chatType;
	}

	public int getResultCount()
	{
		return resultCount;
	}

	public void setResultCount(int resultCount)
	{
		this.resultCount = resultCount;
	}

	public String getDataId()
	{
		return dataId;
	}

	public void setDataId(String dataId)
	{
		this.dataId = dataId;
	}

	public long getDate()
	{
		return date;
	}

	public void setDate(long date)
	{
		this.date = date;
	}

	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text;
	}

	public String getFp()
	{
		return fp;
	}

	public void setFp(String fp)
	{
		this.fp = fp;
	}

	@Override
	public String toString()
	{
		// getClass() gives the runtime class, so a MsgDetailContentDTO prints under its own name
		// with these same fields and without its sender fields.
		return getClass().getSimpleName() + "[chatType=" + chatType + ", resultCount=" + resultCount
				+ ", dataId=" + dataId + ", date=" + date + ", fp=" + fp + "]";
	}
}
