/*
 * Specializes BaseMessageCache for group chats. The in-memory lists per group id come from
 * getMessages and messagesMap, and persistence goes through GroupChatMsgDao, keyed by the
 * logged-in user and the group id. Every DAO access opens the DAO, does its work, logs exceptions
 * and closes it in finally, and is skipped without a logged-in user. appendMessage trims the
 * in-memory list before handing over to the base class, which keeps the list bounded. saveMessage
 * does not store world chat messages.
 */
package com.selsatec.chat.cache;

import android.content.Context;
import android.util.Log;

import com.selsatec.android.ArrayListObservable;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.evaserver.chat.http.logic.dto.GroupEntity;
import com.evaserver.chat.http.logic.dto.UserEntity;

import java.util.ArrayList;

import app.chatdb.GroupChatMsgDao;
import utils.ReflectUtils;

public class GroupMessageCache extends BaseMessageCache
{
	// 标记日志用的
	private static String TAG = "GroupMessageCache";
	
	/**
	 * 是否应该trim消息列表（每页10行，超过5页即溢出）.
	 * 
	 * @return true表示应该trim了，false则表示还没到trim的时机
	 */
	private boolean isTrimNeeded(Context context, String gid)
	{
		ArrayListObservable msgList = this.getMessages(context,gid);
		// Integer division decides the trim: 59 messages give 5 pages and no trim, while 60 give 6
		// pages and a trim.
		int displayPage = (msgList.getDataList().size() / 10);
		boolean trimNeeded = displayPage > 5;

		return trimNeeded;
	}

	/**
	 * 删除此消息列表头部（即最旧的）的消息，只保留最新的50条.
	 */
	private void trimMessages(Context context, String gid)
	{
		ArrayListObservable msgList = this.getMessages(context,gid);
		
		Log.d(TAG, "【群聊】trim前的消息总数="+this.getMessages(context,gid).getDataList().size()+"[1]");
		
		// From 60 messages this removes indices 0 to 9, the oldest ten, leaving 50. removeRange is
		// protected in ArrayList, so it is called by reflection on the backing list, and no
		// observer is notified.
		int rowsWillTrim = msgList.getDataList().size() - 50;
		// 通过反射调用ArrayList.removeRange一次性删除头部的旧消息
		if(rowsWillTrim > 0)
			ReflectUtils.invokeMethod(ArrayList.class, 
				msgList.getDataList(), "removeRange", new Class[]{int.class, int.class}, 
				new Object[]{0, rowsWillTrim}, true);
		
		Log.d(TAG, "【群聊】trim后的消息总数="+this.getMessages(context,gid).getDataList().size()+"[2]");
	}
	
	@Override
	protected void removeHistoryFromDb(Context context,String gid)
	{
		UserEntity lu = MyApplication.getInstance().getAppContainer().getLocalUserInfo();
		// Without a logged-in user or a group id, nothing is removed.
		if(lu == null || gid == null)
			return;

		GroupChatMsgDao gcmDao = null;
		try
		{
			gcmDao = GroupChatMsgDao.getInstance(context);
			gcmDao.open();
			gcmDao.removeHistory(lu.getUser_uid(), gid);
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
		}
		finally
		{
			try
			{
				if(gcmDao != null)
					gcmDao.close();
			}
			catch (Exception e2)
			{}
		}
	}
	
	@Override
	protected void resetHistoryInDb(Context context,String gid)
	{
		UserEntity lu = MyApplication.getInstance().getAppContainer().getLocalUserInfo();
		// Without a logged-in user or a group id, nothing is reset.
		if(lu == null || gid == null)
			return;

		GroupChatMsgDao gcmDao = null;
		try
		{
			gcmDao = GroupChatMsgDao.getInstance(context);
			gcmDao.open();
			// This calls pruneHistory rather than removeHistory, so what stays stored is decided
			// by the DAO.
			gcmDao.pruneHistory(lu.getUser_uid(), gid);
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
		}
		finally
		{
			try
			{
				if(gcmDao != null)
					gcmDao.close();
			}
			catch (Exception e2)
			{}
		}
	}

	@Override
	protected void loadMessagesFromDb(Context context,
			ArrayListObservable toObservableMessage, String gid)
	{
		// 若没有指定ArrayListObservable对象则无意义，直接返回即可：
		if(toObservableMessage == null)
			return;
		
		UserEntity lu = MyApplication.getInstance().getAppContainer().getLocalUserInfo();
		if(lu == null)
			return;

		GroupChatMsgDao gcmDao = null;
		try
		{
			gcmDao = GroupChatMsgDao.getInstance(context);
			gcmDao.open();
			// Stored history is pruned before the recent messages are read.
			gcmDao.pruneHistory(lu.getUser_uid(), gid);
			ArrayList<Message> al = gcmDao.loadRecentGroupMessages(lu.getUser_uid(), gid);
			if(al != null && al.size() > 0){
				// 从列表尾部向前，依次以后一条消息为参照恢复每条消息的临时状态
				for(int i = al.size() - 1; i >= 0; i--)
				{
					Message curr = al.get(i);
					// prev is the message after curr in the loaded list, or null for the last one.
					// Because the loop runs backwards, prev's state is restored before curr's.
					Message prev = (i==al.size()-1?null:al.get(i+1));
					restoreTransientState(curr, prev);
				}
				// Each message is inserted at index 0 without notifying, which reverses the loaded
				// order and puts it ahead of existing items: [A, B, C] over [X] becomes [C, B, A,
				// X].
				for(Message m : al)
					toObservableMessage.add(0, m, false);
			}
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
		}
		finally
		{
			try
			{
				if(gcmDao != null)
					gcmDao.close();
			}
			catch (Exception e2)
			{}
		}
	}

	@Override
	public void appendMessage(Context context, String gid,
			Message message)
	{
		//是否需要剔除头部的旧消息：
		boolean trimNeeded = this.isTrimNeeded(context, gid);
		Log.d(TAG, "【群聊】当前消息总数="+this.getMessages(context,gid).getDataList().size() +", 允许的每页行数=10, 最大页数=5, 是否溢出？"+trimNeeded);
		// Trimming happens before the new message is added, so a list of 60 becomes 50 and then
		// 51.
		if(trimNeeded)
			this.trimMessages(context, gid);

		super.appendMessage(context, gid, message);
	}
	
	/**
	 * 存储单条消息（SQLite），世界频道的消息不存储.
	 * */
	@Override
	protected void saveMessage(Context context, String gid,
			Message message)
	{
		boolean isWorldChat = GroupEntity.isWorldChat(gid);
		if(!isWorldChat)
		{
			UserEntity lu = MyApplication.getInstance().getAppContainer().getLocalUserInfo();
			if(lu == null)
				return;

			GroupChatMsgDao gcmDao = null;
			try
			{
				gcmDao = GroupChatMsgDao.getInstance(context);
				gcmDao.open();
				gcmDao.saveGroupMessage(lu.getUser_uid(), gid, message);
			}
			catch (Exception e)
			{
				Log.w(TAG, e);
			}
			finally
			{
				try
				{
					if(gcmDao != null)
						gcmDao.close();
				}
				catch (Exception e2)
				{}
			}
		}
	}
	
	public Message findParentMessage(String groupId, String targetFingerPrint)
	{
		// Returns the first message in the group's in-memory list whose parent fingerprint equals
		// the target. A null target, an unknown group or an empty list gives null. Only memory is
		// searched, not the database.
		if(targetFingerPrint != null)
		{
			Message result = null;
			ArrayListObservable ls = this.messagesMap.get(groupId);
			if(ls != null && ls.getDataList().size() > 0)
			{
				for(Message m : (ArrayList<Message>) ls.getDataList())
				{
					if(targetFingerPrint.equals(m.getFingerPrintOfParent()))
					{
						result = m;
						break;
					}
				}
			}
			return result;
		}
		return null;
	}
}
