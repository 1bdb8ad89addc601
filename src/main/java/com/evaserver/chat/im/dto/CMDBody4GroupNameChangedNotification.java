/*
 * The body of a group-renamed notice: the group, its new name and the text to show. Its fields
 * have only getters.
 */
package com.evaserver.chat.im.dto;

public class CMDBody4GroupNameChangedNotification
{
	private String gid;
	private String nnewGroupName;
	private String notificationContent;

	public String getGid()
	{
		return gid;
	}

	public String getNnewGroupName()
	{
		return nnewGroupName;
	}

	public String getNotificationContent()
	{
		return notificationContent;
	}
}
