/*
 * Chat message model whose payload lives in text, as plain text or as JSON. getTextObject parses
 * that JSON lazily into the class picked by msgType and caches the result in a transient field, so
 * a deserialized copy parses again on first use. setText and setMsgType drop the cache, and
 * setTextObject writes the object back as JSON, which keeps the text and the object in step.
 */
package com.selsatec.chat.logic.chat_root.model;

import com.evaserver.chat.im.dto.MsgType;
import com.evaserver.chat.im.dto.QuoteMeta;
import com.google.gson.Gson;
import com.selsatec.chat.MyApplication;

import java.io.Serializable;

/**
 * One chat message. sendStatus: 0 sending, 1 sent (acked), 2 lost; sendStatusSecondary tracks the
 * upload of a file-like message (3 = uploaded).
 */
public class Message extends QuoteMeta
{
	private String senderId;
	private String senderDisplayName;
	private long date;
	private String text;
	private int msgType;
	private String fingerPrintOfProtocal;
	private String fingerPrintOfParent;
	private int sendStatus;
	private int sendStatusSecondary;
	private boolean forwardOutgoing;
	/**
	 * Created with the message and never replaced; callers change its status in place.
	 */
	private final DownloadStatus downloadStatus = new DownloadStatus();
	/**
	 * Transient, so it is not serialized; it is rebuilt from text when needed.
	 */
	private transient Object textObject;

	public boolean isOutgoing()
	{
		// Decided from senderId by the app container rather than stored.
		return MyApplication.getInstance().getAppContainer().isLocalUser(senderId);
	}

	/**
	 * The text parsed by message type: a FileMeta for files and short videos, a ContactMeta, a
	 * LocationMeta or a VoipRecordMeta; the text itself for the other types.
	 */
	public Object getTextObject()
	{
		// Parses only once, and a null text stays null. Types with no class come back as the raw
		// text string.
		if(textObject == null && text != null)
		{
			Class<?> textClass = textClassOf(msgType);
			// A new Gson is made on each parse. Text that is not JSON of that class is not caught
			// here.
			textObject = textClass == null ? text : new Gson().fromJson(text, textClass);
		}
		return textObject;
	}

	void setTextObject(Object textObject)
	{
		this.textObject = textObject;
		// Setting null clears the text too.
		this.text = textObject == null ? null : new Gson().toJson(textObject);
	}

	private static Class<?> textClassOf(int msgType)
	{
		switch (msgType)
		{
			// File and short video share FileMeta.
			case MsgType.TYPE_FILE:
			case MsgType.TYPE_SHORTVIDEO:
				return FileMeta.class;
			case MsgType.TYPE_CONTACT:
				return ContactMeta.class;
			case MsgType.TYPE_LOCATION:
				return LocationMeta.class;
			case MsgType.TYPE_VOIP_RECORD:
				return VoipRecordMeta.class;
			default:
				return null;
		}
	}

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

	public long getDate()
	{
		return date;
	}

	public void setDate(long date)
	{
		this.date = date;
	}

	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text;
		// Drops the cached object so that the next getTextObject parses the new text.
		this.textObject = null;
	}

	public int getMsgType()
	{
		return msgType;
	}

	public void setMsgType(int msgType)
	{
		this.msgType = msgType;
		// A new type may need a different class, so the cache is dropped here too.
		this.textObject = null;
	}

	public String getFingerPrintOfProtocal()
	{
		return fingerPrintOfProtocal;
	}

	public void setFingerPrintOfProtocal(String fingerPrintOfProtocal)
	{
		this.fingerPrintOfProtocal = fingerPrintOfProtocal;
	}

	public String getFingerPrintOfParent()
	{
		return fingerPrintOfParent;
	}

	public void setFingerPrintOfParent(String fingerPrintOfParent)
	{
		this.fingerPrintOfParent = fingerPrintOfParent;
	}

	public int getSendStatus()
	{
		return sendStatus;
	}

	public void setSendStatus(int sendStatus)
	{
		this.sendStatus = sendStatus;
	}

	public void setSendStatusSecondary(int sendStatusSecondary)
	{
		this.sendStatusSecondary = sendStatusSecondary;
	}

	public boolean isForwardOutgoing()
	{
		return forwardOutgoing;
	}

	public void setForwardOutgoing(boolean forwardOutgoing)
	{
		this.forwardOutgoing = forwardOutgoing;
	}

	public DownloadStatus getDownloadStatus()
	{
		return downloadStatus;
	}

	public static class DownloadStatus implements Serializable
	{
		private int status;

		public int getStatus()
		{
			return status;
		}

		public void setStatus(int status)
		{
			this.status = status;
		}
	}
}
