/*
 * Keeps the logged-in user's friend list as an observable list, plus a map from friend uid to its
 * extend object, and keeps the two in step. The list is filled by replaceFriends in one of two
 * ways: on the calling thread through refreshFriendsSync, which calls requestFriendList and parses
 * the JSON reply, or in the background through FriendListTask in refreshFriendsAsync. insertFriend
 * and removeEntry change the list and the map together. List changes made through them notify
 * observers. Lookups by uid scan the list in order, so the first matching entry wins.
 */
package com.selsatec.chat.cache;

import android.content.Context;
import android.util.Log;

import com.selsatec.android.ArrayListObservable;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.dto.UserEntityExtend;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.utils.DialogToastUtils;
import com.evaserver.chat.http.logic.dto.UserEntity;
import com.evaserver.framework.dto.DataFromServer;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import app.chat.tasks.FriendListTask;

/**
 * 类描述：好友列表缓存类
 * */
public class FriendCache
{
	// 标记日志
	private static final String TAG = "FriendCache";
	// 好友列表数据缓存
	protected final ArrayListObservable friends = new ArrayListObservable();
	// 好友扩展数据缓存（以好友uid为key）
	protected ConcurrentHashMap extendMap = new ConcurrentHashMap<>();

	/**
	 * 从后台（即服务器后台）获取最新的好友列表.
	 * 此方法会请求http网络.
	 */
	public static DataFromServer requestFriendList(Context context)
	{
		DataFromServer dfs = null;
		UserEntity loginedUser = MyApplication.getInstance().getAppContainer().getLocalUserInfo();
		// With no logged-in user, an error dialog is shown and
		// DataFromServer.createDefaultFailed() is returned without any HTTP request.
		if (loginedUser == null)
		{
			DialogToastUtils.showUnrecoverableErrorDialog(context);
			return DataFromServer.createDefaultFailed();
		}
		else
			dfs = HttpRestHelper.queryFriendList(loginedUser.getUser_uid());
		return dfs;
	}

	/**
	 * 删除指定index位置和指定uid的好友，同时将其从扩展数据缓存中删除。
	 * @param index
	 *            ：要删除的好友在好友列表中的索引位置
	 * @param uid
	 *            ：要删除的好友的uid
	 * @param callNotifyNow
	 *            ：是否立即通知观察者
	 * @return 如果好友在好友列表中被成功删除了则返回true，否则返回false。
	 * @see #removeFriend(String)
	 */
	private boolean removeEntry(int index, String uid, boolean callNotifyNow)
	{
		// The map entry is removed even when the list removal returns null, so the result reflects
		// only the list.
		boolean removed_friends = (this.friends.remove(index, callNotifyNow) != null);
		this.extendMap.remove(uid);
		return removed_friends;
	}

	/**
	 * 在好友列表中查找指定uid的好友.
	 * @return 找到则返回该好友对象，否则返回null
	 */
	public UserEntity getUserByUid(String uid)
	{
		if(this.friends != null)
		{
			for(UserEntity temp : (ArrayList<UserEntity>)this.friends.getDataList())
			{
				if(temp.getUser_uid().equals(uid))
					return temp;
			}
		}
		return null;
	}
	
	/**
	 * 获取好友的extend（扩展数据，与聊天相关，例如未读信息数等）.
	 * @param uid 好友的uid
	 * @return 如果指定uid的扩展数据存在则返回其对象，否则返回null。
	 */
	public UserEntityExtend getFriendExtend(String uid)
	{
		return (UserEntityExtend)this.extendMap.get(uid);
	}
	
	/**
	 * Returns the position of the first friend with this uid, or -1; removeFriend and insertFriend
	 * treat -1 as absent.
	 */
	public int indexOfUser(String userUid)
	{
		if(this.friends != null)
		{
			for(int i = 0; i < this.friends.getDataList().size(); i++)
			{
				if(((UserEntity)this.friends.get(i))
					.getUser_uid().equals(userUid))
					return i;
			}
		}
		return -1;
	}

	/**
	 * 返回本缓存中的好友列表数据的直接引用（主要用于内部或外部的业务逻辑）.
	 * */
	public ArrayListObservable getFriends(Context context, boolean tryToRefreshAll)
	{
		// With tryToRefreshAll the HTTP request runs on the calling thread before returning; on
		// failure the old list is returned unchanged.
		if(tryToRefreshAll)
			refreshFriendsSync(context);

		return friends;
	}
	
	public boolean isFriend(String uid)
	{
		if(this.friends != null)
		{
			for(UserEntity temp : (ArrayList<UserEntity>)this.friends.getDataList())
			{
				if(temp.getUser_uid().equals(uid))
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Marks a cached friend online, e.g. when his call is accepted: only an online user can call.
	 */
	public void activateFriend(String uid)
	{
		// Only the cached entity changes; no observer is notified.
		UserEntity u = getUserByUid(uid);
		if(u != null)
			u.online();
	}

	public boolean hasExtend(String uid)
	{
		return this.extendMap.containsKey(uid);
	}
	
	public void setAllOffline()
	{
		if(this.friends != null)
		{
			for(UserEntity u : (ArrayList<UserEntity>)this.friends.getDataList())
			{
				// Each cached entity is flagged in place, and no observer is notified.
				u.offline();
			}
		}
	}
	
	public void insertFriend(int index, UserEntityExtend newFriend)
	{
		String nfUid = newFriend.getUser_uid();
		if(this.isFriend(nfUid))
		{
			// The old entry is removed first, with notification, so the requested index applies to
			// the shortened list: inserting B at 2 into [A, B, C] gives [A, C] and then [A, C, B].
			int oldIndex = this.indexOfUser(nfUid);
			if(oldIndex != -1)
				this.removeFriendAt(oldIndex, nfUid);
			Log.d(TAG, nfUid + "已存在好友列表中，本次将先将老的从数据模型中删除后，再继续正常逻辑。");
		}
		
		this.friends.add(index, newFriend, true);
		// 同时记入扩展数据缓存
		this.extendMap.put(nfUid, newFriend);
	}
	
	public void addFriend(UserEntityExtend newFriend)
	{
		// New friends go to the front of the list.
		this.insertFriend(0, newFriend);
	}
	
	public void replaceFriends(Context context, ArrayList<UserEntity> allFriends)
	{
		// The list is swapped without notifying, then a single update carrying the last element is
		// sent; an empty list sends none.
		this.friends.setDataList(allFriends, false);
		
		if(!this.friends.getDataList().isEmpty())
		{
			// 通知观察者更新UI
			ArrayListObservable.UpdateDataToObserver info = 
					new ArrayListObservable.UpdateDataToObserver(
						ArrayListObservable.UpdateTypeToObserver.unknow,
						this.friends.get(this.friends.getDataList().size() - 1));
			this.friends.notifyUpdate(info);
		}
		
		// Every non-null element must be a UserEntityExtend or the cast throws.
		this.extendMap.clear();
		for(UserEntity u : allFriends)
		{
			if(u != null)
				this.extendMap.put(u.getUser_uid(), (UserEntityExtend)u);
		}
	}

	public void refreshFriendsAsync(Context context)
	{
		Log.i(FriendCache.TAG, "异步刷新好友列表数据中...");
		// The callback replaces the list when FriendListTask delivers its result; this method
		// returns at once.
		new FriendListTask(context)
		{
			@Override
			protected void onFriendsLoaded(ArrayList friends)
			{
				replaceFriends(context, friends);
			}
		}.execute();
	}

	public boolean refreshFriendsSync(Context context)
	{
		DataFromServer dfs = FriendCache.requestFriendList(context);
		// A null reply counts as failure, and the cache is only replaced on success.
		boolean success = (dfs != null && dfs.isSuccess());
		if (success)
		{
			Log.i(FriendCache.TAG, "同步刷新好友列表数据中...");
			String json = (String) dfs.getReturnValue();
			ArrayList<UserEntity> temp = HttpRestHelper.parseFriendList(json);
			replaceFriends(context, temp);
		}
		return success;
	}
	
	public boolean removeFriendAt(int index, String uid)
	{
		return removeEntry(index, uid, true);
	}

	public boolean removeFriend(String uid)
	{
		int index = indexOfUser(uid);
		// An unknown uid gives -1 and returns false without touching the list or the map.
		return index != -1 && this.removeFriendAt(index, uid);
	}

	public int friendCount()
	{
		return this.friends.getDataList().size();
	}
}
