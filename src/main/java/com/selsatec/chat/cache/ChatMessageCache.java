/*
 * Stores one-to-one chat messages through PrivateChatMsgDao, always scoped to the local user's
 * uid, which is read afresh at every call, so every database step is skipped while nobody is
 * logged in. Loading first prunes the partner's history, then restores the transient state from
 * newest to oldest, and finally puts each message at the head of the list. markRevoked rewrites
 * the matching message and flags messages quoting it, then updates the database and asks the open
 * screen to redraw.
 */
package com.selsatec.chat.cache;

import android.content.Context;
import android.util.Log;

import com.selsatec.android.ArrayListObservable;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.evaserver.chat.http.logic.dto.UserEntity;

import java.util.ArrayList;

import com.evaserver.chat.im.dto.MsgType;
import com.evaserver.chat.im.dto.RevokedMeta;

import app.chatdb.PrivateChatMsgDao;

/**
 * 单聊（好友及临时聊天）消息缓存，以对方uid为key，存储于SQLite表chat_msg.
 */
public class ChatMessageCache extends BaseMessageCache
{
	private static final String TAG = "ChatMessageCache";

	/**
	 * Returns null when the app container has no local user; every database method below uses that
	 * as its stop condition.
	 */
	private String localUid()
	{
		UserEntity localUser = MyApplication.getInstance().getAppContainer().getLocalUserInfo();
		return localUser == null ? null : localUser.getUser_uid();
	}

	@Override
	protected void removeHistoryFromDb(Context context, String uid)
	{
		String acct = localUid();
		// Without an account or a partner uid there is no row to touch, so the call quietly does
		// nothing.
		if(acct == null || uid == null)
			return;
		try
		{
			PrivateChatMsgDao.getInstance(context).removeHistory(acct, uid);
		}
		catch (Exception e)
		{
			// Database errors are logged as warnings and swallowed, so the caller carries on as if
			// the call had succeeded.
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
			// Pruning runs before the read, so the loaded set is already the trimmed history.
			dao.pruneHistory(acct, uid);
			ArrayList<Message> messages = dao.loadRecentMessages(acct, uid);
			// Walks from the last element to the first and passes the following element as
			// reference, with null for the last; with three messages, index 2 gets null, index 1
			// gets element 2 and index 0 gets element 1.
			for(int i = messages.size() - 1; i >= 0; i--)
				restoreTransientState(messages.get(i), i == messages.size() - 1 ? null : messages.get(i + 1));
			// Each message is inserted at index 0 without notification, so the list ends up in
			// reverse of the DAO order: [a, b, c] becomes [c, b, a].
			for(Message m : messages)
				toObservableMessage.add(0, m, false);
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
		}
	}

	/**
	 * 标记指定指纹的消息为已撤回（内存及SQLite）.
	 */
	public void markRevoked(Context context, String uid, String fingerPrint)
	{
		ArrayListObservable list = getMessages(context, uid);
		for(Object o : list.getDataList())
		{
			Message m = (Message) o;
			// The revoked message becomes a revoke-type message whose text is the JSON of an empty
			// RevokedMeta, and messages quoting it get quote_status 1; a null fingerprint matches
			// nothing in memory.
			if(fingerPrint != null && fingerPrint.equals(m.getFingerPrintOfProtocal()))
			{
				m.setMsgType(MsgType.TYPE_REVOKE);
				m.setText(RevokedMeta.toJSON(new RevokedMeta()));
			}
			else if(fingerPrint != null && fingerPrint.equals(m.getQuote_fp()))
				m.setQuote_status(1);
		}
		String acct = localUid();
		// The in-memory change and the redraw happen even when no user is logged in; only the
		// database update needs the account.
		if(acct != null)
			PrivateChatMsgDao.getInstance(context).markRevoked(acct, fingerPrint, new RevokedMeta());
		notifyDataChanged();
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
