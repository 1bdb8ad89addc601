/*
 * Inherits every group field and update from GroupEntity, so it can be stored or merged like any
 * group.
 */
package com.evaserver.chat.im.dto;

import com.evaserver.chat.http.logic.dto.GroupEntity;

/** The group I was invited into, with the nickname of who invited me. */
public class CMDBody4MyselfBeInvitedGroupResponse extends GroupEntity
{
	private String initveBeNickName;

	public String getInitveBeNickName()
	{
		return initveBeNickName;
	}
}
