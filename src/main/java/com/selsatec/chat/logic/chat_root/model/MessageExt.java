package com.selsatec.chat.logic.chat_root.model;

import android.content.Context;

import com.evaserver.chat.http.logic.dto.UserEntity;
import com.evaserver.chat.im.dto.MsgType;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;

public class MessageExt
{
	public static Message createChatMsgEntity_OUTGO_TEXT(String text, String fingerPrint)
	{
		Message m = createOutgoing(MsgType.TYPE_TEXT, fingerPrint);
		m.setText(text);
		return m;
	}

	public static Message createChatMsgEntity_OUTGO_FILE(FileMeta meta, String fingerPrint)
	{
		Message m = createOutgoing(MsgType.TYPE_FILE, fingerPrint);
		m.setTextObject(meta);
		return m;
	}

	public static Message createChatMsgEntity_OUTGO_SHORTVIDEO(FileMeta meta, String fingerPrint)
	{
		Message m = createOutgoing(MsgType.TYPE_SHORTVIDEO, fingerPrint);
		m.setTextObject(meta);
		return m;
	}

	public static Message createChatMsgEntity_OUTGO_LOCATION(LocationMeta meta, String fingerPrint)
	{
		Message m = createOutgoing(MsgType.TYPE_LOCATION, fingerPrint);
		m.setTextObject(meta);
		return m;
	}

	public static Message createChatMsgEntity_OUTGO_CONTACT(ContactMeta meta, String fingerPrint)
	{
		Message m = createOutgoing(MsgType.TYPE_CONTACT, fingerPrint);
		m.setTextObject(meta);
		return m;
	}

	private static Message createOutgoing(int msgType, String fingerPrint)
	{
		Message m = new Message();
		UserEntity localUser = MyApplication.getInstance().getAppContainer().getLocalUserInfo();
		if(localUser != null)
		{
			m.setSenderId(localUser.getUser_uid());
			m.setSenderDisplayName(localUser.getNickname());
		}
		m.setDate(System.currentTimeMillis());
		m.setMsgType(msgType);
		m.setFingerPrintOfProtocal(fingerPrint);
		return m;
	}

	public static Message prepareChatMessageData_incoming(String senderId, String senderDisplayName
			, String content, Context context, long date, int msgType)
	{
		Message m = new Message();
		m.setSenderId(senderId);
		m.setSenderDisplayName(senderDisplayName);
		m.setText(content);
		m.setDate(date);
		m.setMsgType(msgType);
		m.setSendStatus(1);
		return m;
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
			default:
				return content;
		}
		return context.getString(resId);
	}
}
