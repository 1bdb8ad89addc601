/*
 * Serializable description of one call's outcome; the two-argument constructor leaves duration at
 * 0, for records that are not completed calls.
 */
package com.selsatec.chat.logic.chat_root.model;

import java.io.Serializable;

/**
 * voipType: 0 voice, 1 video. recordType: 0 caller cancelled, 1 callee refused, 2 no answer,
 * 3 call completed (with its duration).
 */
public class VoipRecordMeta implements Serializable
{
	private int voipType;
	private int recordType;
	private long duration;

	public VoipRecordMeta(int voipType, int recordType)
	{
		this(voipType, recordType, 0);
	}

	public VoipRecordMeta(int voipType, int recordType, long duration)
	{
		this.voipType = voipType;
		this.recordType = recordType;
		this.duration = duration;
	}

	public int getVoipType()
	{
		return voipType;
	}
}
