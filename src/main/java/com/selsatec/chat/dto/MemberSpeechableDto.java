/*
 * Carries a group id and a list of user ids as a serializable payload; it has getters only, so its
 * fields are filled without setters.
 */
package com.selsatec.chat.dto;

import java.io.Serializable;
import java.util.List;

/** The group command telling that a member may (or may no longer) speak: who may speak while all are muted. */
public class MemberSpeechableDto implements Serializable
{
	private String gid;
	private List<String> speechableUserList;

	public String getGid()
	{
		return gid;
	}

	public List<String> getSpeechableUserList()
	{
		return speechableUserList;
	}
}
