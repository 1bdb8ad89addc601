/*
 * A serializable group record: name, owner, member count, the notice and who last changed it, the
 * local user's nickname in the group, and an int of per-group settings. Server numbers such as the
 * member count are held as strings. update copies every field except the id and the image
 * timestamp from another instance. A cached object can therefore be refreshed in place while
 * keeping its identity and local timestamp.
 */
package com.evaserver.chat.http.logic.dto;

import java.io.Serializable;

public class GroupEntity implements Serializable
{
	/**
	 * isWorldChat compares ids against this value.
	 */
	public static final String WORLD_CHAT_GID = "-1";

	private String g_id;
	private String g_name;
	private String g_owner_user_uid;
	private String g_owner_name;
	private String g_member_count;
	private String g_notice;
	private String g_notice_updateuid;
	private String g_notice_updatenick;
	private String g_notice_updatetime;
	private String nickname_ingroup;
	private String create_time;
	private int shared_preferences;
	/**
	 * transient: Java serialization skips this field, so after a serialize and deserialize round
	 * trip it reads 0.
	 */
	private transient long groupImageUpdateTimestamp;

	public static boolean isWorldChat(String gid)
	{
		// Calling equals on the constant makes a null gid return false instead of throwing.
		return WORLD_CHAT_GID.equals(gid);
	}

	public void update(GroupEntity g)
	{
		// g_id and groupImageUpdateTimestamp are left untouched, so only the details sent from the
		// server change.
		this.g_name = g.g_name;
		this.g_owner_user_uid = g.g_owner_user_uid;
		this.g_owner_name = g.g_owner_name;
		this.g_member_count = g.g_member_count;
		this.g_notice = g.g_notice;
		this.g_notice_updateuid = g.g_notice_updateuid;
		this.g_notice_updatenick = g.g_notice_updatenick;
		this.g_notice_updatetime = g.g_notice_updatetime;
		this.nickname_ingroup = g.nickname_ingroup;
		this.create_time = g.create_time;
		this.shared_preferences = g.shared_preferences;
	}

	public String getG_id()
	{
		return g_id;
	}

	public void setG_id(String g_id)
	{
		this.g_id = g_id;
	}

	public String getG_name()
	{
		return g_name;
	}

	public void setG_name(String g_name)
	{
		this.g_name = g_name;
	}

	public String getG_owner_user_uid()
	{
		return g_owner_user_uid;
	}

	public void setG_owner_user_uid(String g_owner_user_uid)
	{
		this.g_owner_user_uid = g_owner_user_uid;
	}

	public String getG_owner_name()
	{
		return g_owner_name;
	}

	public void setG_owner_name(String g_owner_name)
	{
		this.g_owner_name = g_owner_name;
	}

	public String getG_member_count()
	{
		return g_member_count;
	}

	public void setG_member_count(String g_member_count)
	{
		this.g_member_count = g_member_count;
	}

	public String getG_notice()
	{
		return g_notice;
	}

	public void setG_notice(String g_notice)
	{
		this.g_notice = g_notice;
	}

	public String getG_notice_updateuid()
	{
		return g_notice_updateuid;
	}

	public void setG_notice_updateuid(String g_notice_updateuid)
	{
		this.g_notice_updateuid = g_notice_updateuid;
	}

	public String getG_notice_updatenick()
	{
		return g_notice_updatenick;
	}

	public void setG_notice_updatenick(String g_notice_updatenick)
	{
		this.g_notice_updatenick = g_notice_updatenick;
	}

	public String getG_notice_updatetime()
	{
		return g_notice_updatetime;
	}

	public void setG_notice_updatetime(String g_notice_updatetime)
	{
		this.g_notice_updatetime = g_notice_updatetime;
	}

	public String getNickname_ingroup()
	{
		return nickname_ingroup;
	}

	public void setNickname_ingroup(String nickname_ingroup)
	{
		this.nickname_ingroup = nickname_ingroup;
	}

	/**
	 * create_time has no setter here, so only deserialization or update can give it a value.
	 */
	public String getCreate_time()
	{
		return create_time;
	}

	public int getShared_preferences()
	{
		return shared_preferences;
	}

	public void setShared_preferences(int shared_preferences)
	{
		this.shared_preferences = shared_preferences;
	}

	public long getGroupImageUpdateTimestamp()
	{
		return groupImageUpdateTimestamp;
	}

	public void setGroupImageUpdateTimestamp(long groupImageUpdateTimestamp)
	{
		this.groupImageUpdateTimestamp = groupImageUpdateTimestamp;
	}
}
