/*
 * A read-only message record: no field has a setter, so nothing here assigns them. It also carries
 * the quote fields inherited from QuoteMeta, which have setters.
 */
package com.evaserver.chat.http.logic.dto;

import com.evaserver.chat.im.dto.QuoteMeta;

/** A message kept by the server while its receiver was offline; chat_type "2" is a group message. */
public class OfflineMsgDTO extends QuoteMeta
{
	private String chat_type;
	/**
	 * An int kind code; chat_type, by contrast, is kept as a string.
	 */
	private int msg_type;
	private String user_uid;
	private String nickName;
	private String friend_user_uid;
	private String group_id;
	private String group_name;
	private String msg_content;
	private String msg_content2;
	private String parent_fp;
	/**
	 * Stays null unless a value is deserialized into it, so check it before iterating.
	 */
	private String[] be_at;
	private String history_time2;

	public String getChat_type()
	{
		return chat_type;
	}

	public int getMsg_type()
	{
		return msg_type;
	}

	public String getUser_uid()
	{
		return user_uid;
	}

	public String getNickName()
	{
		return nickName;
	}

	public String getFriend_user_uid()
	{
		return friend_user_uid;
	}

	public String getGroup_id()
	{
		return group_id;
	}

	public String getGroup_name()
	{
		return group_name;
	}

	public String getMsg_content()
	{
		return msg_content;
	}

	public String getMsg_content2()
	{
		return msg_content2;
	}

	public String getParent_fp()
	{
		return parent_fp;
	}

	public String[] getBe_at()
	{
		return be_at;
	}

	public String getHistory_time2()
	{
		return history_time2;
	}
}
