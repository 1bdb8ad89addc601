/*
 * Adds one read-only string field, upbk, to the user entity.
 */
package com.selsatec.chat.dto;

import com.evaserver.chat.http.logic.dto.UserEntity;

public class UserEntityExtend extends UserEntity
{
	private String upbk;

	public String getUpbk()
	{
		return upbk;
	}
}
