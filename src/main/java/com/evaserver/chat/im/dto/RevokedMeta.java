/*
 * Has no fields, so toJSON writes any instance as "{}".
 */
package com.evaserver.chat.im.dto;

import com.google.gson.Gson;

import java.io.Serializable;

/** Stands in the text of a recalled message. */
public class RevokedMeta implements Serializable
{
	public static String toJSON(RevokedMeta meta)
	{
		return new Gson().toJson(meta);
	}
}
