package com.selsatec.chat.cache;

import android.content.Context;
import android.util.Log;

import com.selsatec.android.ArrayListObservable;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.evaserver.chat.http.logic.dto.UserEntity;

import java.util.ArrayList;

import app.chatdb.PrivateChatMsgDao;

/**
 * 单聊（好友及临时聊天）消息缓存，以对方uid为key，存储于SQLite表chat_msg.
 */
public class ChatMessageCache extends BaseMessageCache
{
	private static final String TAG = "ChatMessageCache";

	private String localUid()
	{
		UserEntity lu = MyApplication.getInstance().getAppContainer().getLocalUserInfo();
		return lu == null ? null : lu.getUser_uid();
	}

	@Override
	protected void removeHistoryFromDb(Context context, String uid)
	{
		String acct = localUid();
		if(acct == null || uid == null)
			return;
		try
		{
			PrivateChatMsgDao.getInstance(context).removeHistory(acct, uid);
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
		}
	}

	@Override
	protected void resetHistoryInDb(Context context, String uid)
	{
		String acct = localUid();
		if(acct == null || uid == null)
			return;
		try
		{
			PrivateChatMsgDao.getInstance(context).pruneHistory(acct, uid);
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
		}
	}

	@Override
	protected void loadMessagesFromDb(Context context, ArrayListObservable toObservableMessage, String uid)
	{
		String acct = localUid();
		if(toObservableMessage == null || acct == null)
			return;
		try
		{
			PrivateChatMsgDao dao = PrivateChatMsgDao.getInstance(context);
			dao.pruneHistory(acct, uid);
			ArrayList<Message> al = dao.loadRecentMessages(acct, uid);
			for(int i = al.size() - 1; i >= 0; i--)
				restoreTransientState(al.get(i), i == al.size() - 1 ? null : al.get(i + 1));
			for(Message m : al)
				toObservableMessage.add(0, m, false);
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
		}
	}

	@Override
	protected void saveMessage(Context context, String uid, Message message)
	{
		String acct = localUid();
		if(acct == null)
			return;
		try
		{
			PrivateChatMsgDao.getInstance(context).saveMessage(acct, uid, message);
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
		}
	}
}
