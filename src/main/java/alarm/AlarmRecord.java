/*
 * Holds one conversation-list entry as plain fields with getters and setters and no logic of its
 * own; toString gives a one-line form for logs.
 */
package alarm;

/**
 * One row of the conversation ("alarms") list. alarmType: 1 friend request, 2 add-friend reply,
 * 4 friend chat, 6 help, 7 online Q&amp;A, 8 temporary chat, 9 group chat; dataId is the uid or gid.
 */
public class AlarmRecord
{
	private int alarmType;
	private String dataId;
	private String title;
	private String alarmContent;
	private long date;
	/**
	 * Stored as a String; no conversion to a number is made here.
	 */
	private String flagNum;
	/**
	 * A plain flag; this class applies no ordering from it.
	 */
	private boolean alwaysTop;
	private boolean atMe;
	private String avatarFileName;

	public int getAlarmType()
	{
		return alarmType;
	}

	public void setAlarmType(int alarmType)
	{
		this.alarmType = alarmType;
	}

	public String getDataId()
	{
		return dataId;
	}

	public void setDataId(String dataId)
	{
		this.dataId = dataId;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getAlarmContent()
	{
		return alarmContent;
	}

	public void setAlarmContent(String alarmContent)
	{
		this.alarmContent = alarmContent;
	}

	public long getDate()
	{
		return date;
	}

	public void setDate(long date)
	{
		this.date = date;
	}

	public String getFlagNum()
	{
		return flagNum;
	}

	public void setFlagNum(String flagNum)
	{
		this.flagNum = flagNum;
	}

	public boolean isAlwaysTop()
	{
		return alwaysTop;
	}

	public void setAlwaysTop(boolean alwaysTop)
	{
		this.alwaysTop = alwaysTop;
	}

	public boolean isAtMe()
	{
		return atMe;
	}

	public void setAtMe(boolean atMe)
	{
		this.atMe = atMe;
	}

	public String getAvatarFileName()
	{
		return avatarFileName;
	}

	public void setAvatarFileName(String avatarFileName)
	{
		this.avatarFileName = avatarFileName;
	}

	@Override
	public String toString()
	{
		// Leaves out alarmContent and avatarFileName, so those never appear in text built from it.
		return "AlarmRecord[type=" + alarmType + ", dataId=" + dataId + ", title=" + title + ", date=" + date
				+ ", flagNum=" + flagNum + ", top=" + alwaysTop + ", atMe=" + atMe + "]";
	}
}
