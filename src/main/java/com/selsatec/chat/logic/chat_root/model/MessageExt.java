/*
 * Builds the Message objects the chat screens show. The createChatMsgEntity_OUTGO_* factories all
 * go through createOutgoing, which stamps the local user as sender, the current time, the type and
 * the protocol fingerprint; each factory then adds either plain text or a meta object as the
 * payload. prepareChatMessageData_incoming fills the same fields from sender, content and date
 * given by the caller. parseMessageContentPreview turns a type and content into the one-line text
 * shown for a message.
 */
package com.selsatec.chat.logic.chat_root.model;

import android.content.Context;

import com.evaserver.chat.http.logic.dto.UserEntity;
import com.evaserver.chat.im.dto.MsgType;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;

public class MessageExt
{
	/**
	 * Text messages carry their body through setText; the other outgoing kinds below pass a meta
	 * object to setTextObject instead.
	 */
	public static Message createChatMsgEntity_OUTGO_TEXT(String text, String fingerPrint)
	{
		Message message = createOutgoing(MsgType.TYPE_TEXT, fingerPrint);
		message.setText(text);
		return message;
	}

	public static Message createChatMsgEntity_OUTGO_FILE(FileMeta meta, String fingerPrint)
	{
		Message message = createOutgoing(MsgType.TYPE_FILE, fingerPrint);
		message.setTextObject(meta);
		return message;
	}

	public static Message createChatMsgEntity_OUTGO_SHORTVIDEO(FileMeta meta, String fingerPrint)
	{
		Message message = createOutgoing(MsgType.TYPE_SHORTVIDEO, fingerPrint);
		message.setTextObject(meta);
		return message;
	}

	public static Message createChatMsgEntity_OUTGO_LOCATION(LocationMeta meta, String fingerPrint)
	{
		Message message = createOutgoing(MsgType.TYPE_LOCATION, fingerPrint);
		message.setTextObject(meta);
		return message;
	}

	public static Message createChatMsgEntity_OUTGO_CONTACT(ContactMeta meta, String fingerPrint)
	{
		Message message = createOutgoing(MsgType.TYPE_CONTACT, fingerPrint);
		message.setTextObject(meta);
		return message;
	}

	/**
	 * Shared by every outgoing factory. When no local user info is available, sender id and
	 * display name stay unset and the message is still built.
	 */
	private static Message createOutgoing(int msgType, String fingerPrint)
	{
		Message message = new Message();
		UserEntity localUser = MyApplication.getInstance().getAppContainer().getLocalUserInfo();
		if(localUser != null)
		{
			message.setSenderId(localUser.getUser_uid());
			message.setSenderDisplayName(localUser.getNickname());
		}
		// The send time comes from the device clock at creation, in milliseconds since the epoch.
		message.setDate(System.currentTimeMillis());
		message.setMsgType(msgType);
		message.setFingerPrintOfProtocal(fingerPrint);
		return message;
	}

	/**
	 * Unlike createOutgoing, the date here is the caller's value, so an incoming message keeps the
	 * time it was given rather than the time it was built.
	 */
	public static Message prepareChatMessageData_incoming(String senderId, String senderDisplayName
			, String content, Context context, long date, int msgType)
	{
		Message message = new Message();
		message.setSenderId(senderId);
		message.setSenderDisplayName(senderDisplayName);
		message.setText(content);
		message.setDate(date);
		message.setMsgType(msgType);
		// Every incoming message gets send status 1; the outgoing factories above never set a send
		// status.
		message.setSendStatus(1);
		return message;
	}

	/** The text a notification or a conversation row shows for a message of this type. */
	public static String parseMessageContentPreview(Context context, String content, int msgType)
	{
		int resId;
		switch (msgType)
		{
			case MsgType.TYPE_IMAGE:
				resId = R.string.msg_preview_image;
				break;
			case MsgType.TYPE_VOICE:
				resId = R.string.msg_preview_voice;
				break;
			case MsgType.TYPE_GIFT_SEND:
				resId = R.string.msg_preview_gift;
				break;
			case MsgType.TYPE_FILE:
				resId = R.string.msg_preview_file;
				break;
			case MsgType.TYPE_SHORTVIDEO:
				resId = R.string.msg_preview_shortvideo;
				break;
			case MsgType.TYPE_CONTACT:
				resId = R.string.msg_preview_contact;
				break;
			case MsgType.TYPE_LOCATION:
				resId = R.string.msg_preview_location;
				break;
			case MsgType.TYPE_VOIP_RECORD:
				resId = R.string.msg_preview_voip_record;
				break;
			case MsgType.TYPE_REVOKE:
				resId = R.string.msg_preview_revoked;
				break;
			// Types without a fixed label, such as plain text, fall through and show their own
			// content; a TYPE_IMAGE message, by contrast, always shows the msg_preview_image
			// string whatever its content holds.
			default:
				return content;
		}
		return context.getString(resId);
	}
}
