/*
 * Adds the sender's id and display name to the per-chat summary through plain setters; all other
 * fields and toString come from MsgSummaryContentDTO.
 */
package com.selsatec.chat.logic.search.model;

/** One matching message, with its sender. */
public class MsgDetailContentDTO extends MsgSummaryContentDTO
{
	private String senderId;
	private String senderDisplayName;

	public String getSenderId()
	{
		return senderId;
	}

	public void setSenderId(String senderId)
	{
		this.senderId = senderId;
	}

	public String getSenderDisplayName()
	{
		return senderDisplayName;
	}

	public void setSenderDisplayName(String senderDisplayName)
	{
		this.senderDisplayName = senderDisplayName;
	}
}
