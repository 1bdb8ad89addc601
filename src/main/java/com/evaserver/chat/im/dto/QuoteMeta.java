/*
 * The quote part shared by message bodies and offline messages: the quoted message's fingerprint,
 * sender uid and nick, status, content and type. Subclasses inherit these fields, so Gson and Java
 * serialization include them with each subclass. setQuoteMeta copies a whole quote from another
 * instance in one call.
 */
package com.evaserver.chat.im.dto;

import java.io.Serializable;

public class QuoteMeta implements Serializable
{
	private String quote_fp;
	private String quote_sender_uid;
	private String quote_sender_nick;
	private int quote_status;
	private String quote_content;
	private int quote_type;

	public void setQuoteMeta(QuoteMeta q)
	{
		// A null source is ignored and leaves the current quote in place, so passing null never
		// clears it.
		if(q == null)
			return;
		// Copies all six fields, nulls and zeros included, so a source with no quote clears one
		// that was set.
		this.quote_fp = q.quote_fp;
		this.quote_sender_uid = q.quote_sender_uid;
		this.quote_sender_nick = q.quote_sender_nick;
		this.quote_status = q.quote_status;
		this.quote_content = q.quote_content;
		this.quote_type = q.quote_type;
	}

	public String getQuote_fp()
	{
		return quote_fp;
	}

	public void setQuote_fp(String quote_fp)
	{
		this.quote_fp = quote_fp;
	}

	public String getQuote_sender_uid()
	{
		return quote_sender_uid;
	}

	public void setQuote_sender_uid(String quote_sender_uid)
	{
		this.quote_sender_uid = quote_sender_uid;
	}

	public String getQuote_sender_nick()
	{
		return quote_sender_nick;
	}

	public void setQuote_sender_nick(String quote_sender_nick)
	{
		this.quote_sender_nick = quote_sender_nick;
	}

	public int getQuote_status()
	{
		return quote_status;
	}

	public void setQuote_status(int quote_status)
	{
		this.quote_status = quote_status;
	}

	public String getQuote_content()
	{
		return quote_content;
	}

	public void setQuote_content(String quote_content)
	{
		this.quote_content = quote_content;
	}

	public int getQuote_type()
	{
		return quote_type;
	}

	public void setQuote_type(int quote_type)
	{
		this.quote_type = quote_type;
	}
}
