/*
 * Immutable pair of a found group and an int match type; both are set once in the constructor and
 * are only read afterwards.
 */
package com.selsatec.chat.logic.search.model;

import com.evaserver.chat.http.logic.dto.GroupEntity;

/** A group found by a search; matchType tells what matched the keyword. */
public class GroupSearchResult
{
	private final GroupEntity groupEntity;
	private final int matchType;

	public GroupSearchResult(GroupEntity groupEntity, int matchType)
	{
		this.groupEntity = groupEntity;
		this.matchType = matchType;
	}

	public GroupEntity getGroupEntity()
	{
		return groupEntity;
	}

	public int getMatchType()
	{
		return matchType;
	}
}
