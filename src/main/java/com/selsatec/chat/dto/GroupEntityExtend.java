/*
 * Adds to the group entity a flag telling whether the local user is a member and the list of user
 * ids allowed to speak, only the latter having a setter.
 */
package com.selsatec.chat.dto;

import com.evaserver.chat.http.logic.dto.GroupEntity;

import java.util.List;

public class GroupEntityExtend extends GroupEntity
{
	private boolean myself_in_group;
	private List<String> speechableUserList;

	public boolean myselfIsInGroup()
	{
		return myself_in_group;
	}

	public List<String> getSpeechableUserList()
	{
		return speechableUserList;
	}

	public void setSpeechableUserList(List<String> speechableUserList)
	{
		this.speechableUserList = speechableUserList;
	}
}
