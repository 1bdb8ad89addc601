/*
 * A group message body. Its inherited t holds the group id, and it adds parentFp and the at list.
 */
package com.evaserver.chat.im.dto;

public class MsgBody4Group extends MsgBodyRoot
{
	private String parentFp;
	private String[] at;

	public static MsgBody4Group constructGroupChatMsgBody(int ty, String fromUid, String nickName
			, String gid, String content, String parentFp, String[] at)
	{
		MsgBody4Group body = new MsgBody4Group();
		body.setTy(ty);
		body.setF(fromUid);
		body.setNickName(nickName);
		body.setT(gid);
		body.setM(content);
		body.parentFp = parentFp;
		body.at = at;
		return body;
	}

	public static MsgBody4Group constructGroupSystenMsgBody(String gid, String content)
	{
		// A system notice has no sender uid, nickname, parent or mentions, so all of these are
		// null.
		return constructGroupChatMsgBody(MsgType.TYPE_SYSTEM_INFO, null, null, gid, content, null, null);
	}

	public String getParentFp()
	{
		return parentFp;
	}

	public String[] getAt()
	{
		return at;
	}
}
