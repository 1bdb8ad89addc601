/*
 * A serializable user profile with friend-only extras (remark, phone, description) and a live
 * status. One static Observable is shared by all instances. online and offline set the status and
 * notify every registered observer, while setLiveStatus changes it silently. The static object
 * holds each observer until it is removed, so every add needs a matching
 * removeLiveStatusChangeObs.
 */
package com.evaserver.chat.http.logic.dto;

import java.io.Serializable;
import java.util.Observable;
import java.util.Observer;

public class UserEntity implements Serializable
{
	/**
	 * java.util.Observable sends nothing unless setChanged was called first. This override calls
	 * it, so every notifyObservers reaches the observers.
	 */
	private static final Observable liveStatusObservable = new Observable()
	{
		@Override
		public void notifyObservers(Object arg)
		{
			setChanged();
			super.notifyObservers(arg);
		}
	};

	private String user_uid;
	private String user_mail;
	private String nickname;
	private String user_sex;
	private String userAvatarFileName;
	private String whatsUp;
	private String userDesc;
	private String maxFriend;
	private String register_time;
	private String latest_login_time;
	private String friendRemark;
	private String friendMobileNum;
	private String friendMoreDesc;
	private String ex10;
	/**
	 * 1 means online; any other value counts as offline in isOnline.
	 */
	private int liveStatus;

	/** Observers get the UserEntity whose live status changed as the update argument. */
	public static void addLiveStatusChangeObs(Observer observer)
	{
		liveStatusObservable.addObserver(observer);
	}

	public static void removeLiveStatusChangeObs(Observer observer)
	{
		liveStatusObservable.deleteObserver(observer);
	}

	public void online()
	{
		this.liveStatus = 1;
		// Observable calls each observer on the current thread before online returns.
		liveStatusObservable.notifyObservers(this);
	}

	public void offline()
	{
		this.liveStatus = 0;
		liveStatusObservable.notifyObservers(this);
	}

	public boolean isOnline()
	{
		return liveStatus == 1;
	}

	public int getLiveStatus()
	{
		return liveStatus;
	}

	public void setLiveStatus(int liveStatus)
	{
		// Unlike online and offline, this does not notify observers.
		this.liveStatus = liveStatus;
	}

	public boolean isMan()
	{
		// Only the exact string "1" counts. null or any other value gives false.
		return "1".equals(user_sex);
	}

	public String getNickNameWithRemark()
	{
		// A remark made only of spaces counts as none, so the nickname is used. A real remark is
		// returned untrimmed.
		return friendRemark == null || friendRemark.trim().length() == 0 ? nickname : friendRemark;
	}

	public String getUser_uid()
	{
		return user_uid;
	}

	public void setUser_uid(String user_uid)
	{
		this.user_uid = user_uid;
	}

	public String getUser_mail()
	{
		return user_mail;
	}

	public String getNickname()
	{
		return nickname;
	}

	public void setNickname(String nickname)
	{
		this.nickname = nickname;
	}

	public String getUser_sex()
	{
		return user_sex;
	}

	public void setUser_sex(String user_sex)
	{
		this.user_sex = user_sex;
	}

	public String getUserAvatarFileName()
	{
		return userAvatarFileName;
	}

	public void setUserAvatarFileName(String userAvatarFileName)
	{
		this.userAvatarFileName = userAvatarFileName;
	}

	public String getWhatsUp()
	{
		return whatsUp;
	}

	public void setWhatsUp(String whatsUp)
	{
		this.whatsUp = whatsUp;
	}

	public String getUserDesc()
	{
		return userDesc;
	}

	public void setUserDesc(String userDesc)
	{
		this.userDesc = userDesc;
	}

	public String getMaxFriend()
	{
		return maxFriend;
	}

	public String getRegister_time()
	{
		return register_time;
	}

	public String getLatest_login_time()
	{
		return latest_login_time;
	}

	public String getFriendRemark()
	{
		return friendRemark;
	}

	public void setFriendRemark(String friendRemark)
	{
		this.friendRemark = friendRemark;
	}

	public String getFriendMobileNum()
	{
		return friendMobileNum;
	}

	public void setFriendMobileNum(String friendMobileNum)
	{
		this.friendMobileNum = friendMobileNum;
	}

	public String getFriendMoreDesc()
	{
		return friendMoreDesc;
	}

	public void setFriendMoreDesc(String friendMoreDesc)
	{
		this.friendMoreDesc = friendMoreDesc;
	}

	public String getEx10()
	{
		return ex10;
	}
}
