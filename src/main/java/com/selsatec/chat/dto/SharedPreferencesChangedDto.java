/*
 * Adds one integer settings field to the speechable payload, so a single object carries the group
 * id, the speakers and the flag.
 */
package com.selsatec.chat.dto;

/** The group command telling that the group's shared settings changed: the mute-all flag (1 = on). */
public class SharedPreferencesChangedDto extends MemberSpeechableDto
{
	private int shared_preferences;

	public int getShared_preferences()
	{
		return shared_preferences;
	}
}
