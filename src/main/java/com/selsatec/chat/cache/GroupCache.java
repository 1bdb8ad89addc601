/*
 * Holds the groups the logged-in user has joined as an observable list, and offers static helpers
 * that read the logged-in user and this cache through MyApplication. The list is replaced
 * wholesale in one of two ways: by refreshGroupsSync, which queries and parses the group list on
 * the calling thread, or by refreshGroupsAsync through GroupListTask. refreshGroup refreshes a
 * single group in the background, then updates or removes the cached entry. Lookups scan the list
 * by group id in order. The per-group image timestamp set by touchImageTimestamp is read back by
 * getGroupImageTag as an image cache signature.
 */
package com.selsatec.chat.cache;

import android.content.Context;
import android.util.Log;

import com.selsatec.android.ArrayListObservable;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.dto.GroupEntityExtend;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.utils.DialogToastUtils;
import com.evaserver.chat.http.logic.dto.GroupEntity;
import com.evaserver.chat.http.logic.dto.UserEntity;
import com.evaserver.framework.dto.DataFromServer;

import java.util.ArrayList;

import app.chat.tasks.GroupListTask;
import app.util.AsyncTask2;
import util.StringUtils;

public class GroupCache
{	
	private static final String TAG = "GroupCache";
	
	/** 当前登陆用户所属的群组列表（即已经加入的群） */
	private ArrayListObservable groups = 
			new ArrayListObservable();
	
	
	public static GroupEntity createWorldGroup()
	{
		// Builds a detached entity with the world chat id; it is not added to the cached list.
		GroupEntity ge = new GroupEntity();
		ge.setG_id(GroupEntity.WORLD_CHAT_GID);
		ge.setG_name("世界频道");
		return ge;
	}
	
	public static DataFromServer requestGroupList(Context context)
	{
		DataFromServer dfs = null;
		UserEntity loginedUser = MyApplication.getInstance().getAppContainer().getLocalUserInfo();
		// With no logged-in user, an error dialog is shown and a default failed result is returned
		// instead of querying.
		if(loginedUser == null)
		{
			DialogToastUtils.showUnrecoverableErrorDialog(context);
			return DataFromServer.createDefaultFailed();
		}
		else
			dfs = HttpRestHelper.queryGroupList(loginedUser.getUser_uid());
		return dfs;
	}
	
	public static String getDisplayNickname(Context context, String nickname_ingroup)
	{
		// A blank in-group nickname falls back to the logged-in user's nickname, or to an empty
		// string when nobody is logged in.
		if (StringUtils.isEmpty(nickname_ingroup, true))
		{
			UserEntity loginedUser = MyApplication.getInstance().getAppContainer().getLocalUserInfo();
			nickname_ingroup = loginedUser != null ? loginedUser.getNickname() : "";
		}
		return nickname_ingroup;
	}
	
	public static String getNicknameInGroup(Context context, String g_id)
	{
		String out = null;
		// Any exception from the lookup is logged and null is returned. A group missing from the
		// cache falls back to the user's own nickname.
		try
		{
			GroupEntity g = MyApplication.getInstance().getAppContainer().getGroupCache().findGroup(g_id);
			out = g != null ?
					getDisplayNickname(context, g.getNickname_ingroup()):
					getDisplayNickname(context, null);
		}
		catch(Exception e)
		{
			Log.w(TAG, e);
		}
		return out;
	}
	
	/**
	 * preferred wins unless it is empty; then fallback is returned as it is, even if it is empty too.
	 */
	public static String pickNonBlank(String fallback, String preferred)
	{
		String picked = preferred;
		if (StringUtils.isEmpty(preferred, true))
		{
			picked = fallback;
		}
		return picked;
	}
	
	/**
	 * Requires a logged-in user: getLocalUserInfo() is dereferenced without a check.
	 */
	public static boolean isSelf(String ownerId)
	{
		return (MyApplication.getInstance().getAppContainer().getLocalUserInfo()
				.getUser_uid().equals(ownerId));
	}
	
	public static boolean isGroupOwner(String g_id)
	{
		GroupEntity g = MyApplication.getInstance().getAppContainer().getGroupCache().findGroup(
			g_id);
		// A group that is not cached is never reported as owned; for a cached one, isSelf needs a
		// logged-in user.
		return (g != null && isSelf(g.getG_owner_user_uid()));
	}
	
	public boolean isValidIndex(int index)
	{
		// Accepts 0 through size-1; with an empty list every index, -1 included, is invalid.
		return index >= 0 && index <= (this.groups.getDataList().size() - 1);
	}
	
	public String getGroupImageTag(String g_id)
	{
		String out = null;
		GroupEntity g = findGroup(g_id);
		// The timestamp is turned into a string only when it is positive. Groups never touched
		// therefore give null, and ImageLoader then sets no signature.
		if(g != null && g.getGroupImageUpdateTimestamp() > 0)
		{
			out = ""+g.getGroupImageUpdateTimestamp();
		}
		return out;
	}
	
	public GroupEntityExtend findGroup(String g_id)
	{
		GroupEntityExtend found = null;
		if(this.groups != null)
		{
			for(GroupEntityExtend g : (ArrayList<GroupEntityExtend>)this.groups.getDataList())
			{
				if(g.getG_id().equals(g_id))
				{
					found = g;
					break;
				}
			}
		}
		return found;
	}
	
	public ArrayListObservable getGroups(Context context, boolean tryToRefreshAll)
	{
		// With tryToRefreshAll the HTTP request runs on the calling thread; on failure the current
		// list is returned unchanged.
		if(tryToRefreshAll)
			this.refreshGroupsSync(context);
		
		return groups;
	}
	
	public int indexOfGroup(String gid)
	{
		if(this.groups != null)
		{
			for(int i = 0; i < this.groups.getDataList().size(); i++)
			{
				if(((GroupEntity)this.groups.get(i))
					.getG_id().equals(gid))
					return i;
			}
		}
		return -1;
	}
	
	public boolean containsGroup(String g_id)
	{
		if(this.groups != null)
		{
			for(GroupEntity temp : (ArrayList<GroupEntity>)this.groups.getDataList())
			{
				if(temp.getG_id().equals(g_id))
					return true;
			}
		}
		return false;
	}
	
	/**
	 * 将群头像的更新时间戳置为当前时间（该时间戳用作群头像加载时的签名）.
	 */
	public void touchImageTimestamp(GroupEntity g)
	{
		if(g != null)
		{
			// A new timestamp changes the signature from getGroupImageTag, so the next load uses a
			// new Glide cache key instead of the previously cached image.
			g.setGroupImageUpdateTimestamp(System.currentTimeMillis());
			Log.v(TAG, "注意：正在刷新群id=" + g.getG_id() + ", gname="
					+ g.getG_name() + " 的GroupImageUpdateTimestamp！");
		}
	} 
	
	public void insertGroup(int index, GroupEntityExtend newGroup)
	{
		// If the id is already listed, the given index is ignored and the entry replaces the
		// existing group at its position.
		if(this.containsGroup(newGroup.getG_id()))
		{
			int existing = indexOfGroup(newGroup.getG_id());
			// The removal is silent, so observers see one notification, from the add, for the
			// swap.
			this.groups.remove(existing, false);
			this.groups.add(existing, newGroup, true);
		}
		else
			this.groups.add(index, newGroup, true);
	}
	
	public void addGroup(GroupEntityExtend newGroup)
	{
		// New groups go to the front unless their id is already listed.
		this.insertGroup(0, newGroup);
	}
	
	public void replaceGroups(ArrayList<GroupEntityExtend> allGroups)
	{
		// The list is swapped without notifying, then one add-type update with the last element is
		// sent; an empty list sends no update.
		this.groups.setDataList(allGroups, false);
		
		if(this.groups.getDataList().size() > 0)
		{
			// 通知观察者更新UI
			GroupEntityExtend g = (GroupEntityExtend) this.groups.get(this.groups.getDataList().size() - 1);
			ArrayListObservable.UpdateDataToObserver info = new ArrayListObservable.UpdateDataToObserver(
					ArrayListObservable.UpdateTypeToObserver.add, g);
			this.groups.notifyUpdate(info);
		}
	}
	
	public void updateGroup(GroupEntity newGroupInfo)
	{
		if(newGroupInfo != null)
		{
			GroupEntity g = findGroup(newGroupInfo.getG_id());
			// Only groups already cached are updated, in place through GroupEntity.update; unknown
			// ids are ignored.
			if(g != null)
				g.update(newGroupInfo);
		}
	}

	/**
	 * 从服务端重新查询指定群的信息：仍在群内则更新缓存，否则从缓存中删除.
	 */
	public void refreshGroup(String g_id)
	{
		UserEntity lu = MyApplication.getInstance().getAppContainer().getLocalUserInfo();
		// Returns at once with no logged-in user; otherwise the query runs in doInBackground, off
		// the calling thread.
		if(lu == null)
			return;
		new AsyncTask2()
		{
			@Override
			protected Object doInBackground(Object... params)
			{
				return HttpRestHelper.queryGroupInfo(g_id, lu.getUser_uid());
			}

			@Override
			protected void onPostExecute(Object result)
			{
				DataFromServer dfs = (DataFromServer) result;
				// A failed or unparsable reply leaves the cache as it is; otherwise the reply's
				// own membership flag decides between update and removal.
				if(dfs == null || !dfs.isSuccess())
					return;
				GroupEntityExtend g = HttpRestHelper.parseGroupEntityExtend((String) dfs.getReturnValue());
				if(g == null)
					return;
				if(g.myselfIsInGroup())
					updateGroup(g);
				else
					removeGroup(g.getG_id());
			}
		}.execute();
	}

	public void refreshGroupsAsync(Context context)
	{
		new GroupListTask(context)
		{
			@Override
			protected void onGroupsLoaded(ArrayList groups)
			{
				replaceGroups(groups);
			}
		}.execute();
	}

	public boolean refreshGroupsSync(Context context)
	{
		boolean success = false;
		DataFromServer dfs = GroupCache.requestGroupList(context);
		// A null reply counts as failure, and the list is only replaced on success.
		success = (dfs != null && dfs.isSuccess());
		if (success)
		{
			String json = (String) dfs.getReturnValue();
			ArrayList<GroupEntityExtend> temp = HttpRestHelper.parseGroupList(json);
			replaceGroups(temp);
		}
		return success;
	}
	
	public boolean removeGroupAt(int index, boolean callNotifyNow)
	{
		// Rejects the -1 from indexOfGroup as well as stale positions, returning false for them.
		if(this.isValidIndex(index))
		{
			boolean removed = (this.groups.remove(index, callNotifyNow) != null);
			return removed;
		}
		return false;
	}

	public boolean removeGroup(String g_id)
	{
		return this.removeGroupById(g_id, true);
	}

	public boolean removeGroupById(String g_id, boolean callNotifyNow)
	{
		// An unknown id yields -1, which removeGroupAt rejects.
		return this.removeGroupAt(indexOfGroup(g_id), callNotifyNow);
	}

	public int groupCount()
	{
		return this.groups.getDataList().size();
	}
}
