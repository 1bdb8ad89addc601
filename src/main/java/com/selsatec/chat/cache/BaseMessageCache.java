/*
 * Keeps each chat partner's messages in an observable list keyed by id. Lists are filled from the
 * database by the subclass on the first getMessages and extended by appendMessage, which also
 * stores each message through saveMessage. Outgoing messages not yet at send status 1 are held by
 * fingerprint until onAckConfirmed or onPacketLost drops them. removeMessages empties the shown
 * list in place and deletes the stored history, while resetMessages forgets the list so the next
 * getMessages reloads it. One registered observer is told to redraw by notifyDataChanged.
 */
package com.selsatec.chat.cache;

import android.content.Context;

import com.selsatec.android.ArrayListObservable;
import com.selsatec.chat.logic.chat_root.model.Message;

import java.util.HashMap;
import java.util.Map;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 聊天消息的内存缓存（以聊天对象id为key），首次取用时从SQLite加载，新消息同时存入SQLite。
 * 已发出但未得到QoS应答的消息以其指纹记在ghost表里。
 */
public abstract class BaseMessageCache
{
	/**
	 * Holds one list per id, created at most once until resetMessages removes it; it is a plain
	 * HashMap, unlike the ghost map.
	 */
	protected Map<String, ArrayListObservable> messagesMap = new HashMap<>();

	/**
	 * Maps protocol fingerprint to the outgoing message still waiting for its QoS outcome; it is
	 * concurrent so the acknowledgement callbacks may remove entries from another thread.
	 */
	private final Map<String, Message> ghostMessages = new ConcurrentHashMap<>();

	private Observer refreshObserver = null;

	public ArrayListObservable getMessages(Context context, String id)
	{
		// The new list is put into the map before loading, so the loader fills the same instance
		// callers get; if loading fails, the empty list stays cached for that id.
		ArrayListObservable list = messagesMap.get(id);
		if(list == null)
		{
			list = new ArrayListObservable();
			messagesMap.put(id, list);
			loadMessagesFromDb(context, list, id);
		}
		return list;
	}

	public void appendMessage(Context context, String id, Message message)
	{
		ArrayListObservable list = getMessages(context, id);
		// Inserts at index size, i.e. at the end, with notification on so open screens show the
		// new message.
		list.add(list.getDataList().size(), message, true);
		// Only outgoing messages that have a fingerprint and are not yet at send status 1 become
		// ghosts; incoming messages are never tracked.
		if(message.isOutgoing() && message.getFingerPrintOfProtocal() != null && message.getSendStatus() != 1)
			ghostMessages.put(message.getFingerPrintOfProtocal(), message);
		// The message is added to memory before it is stored, so a failed store still leaves it on
		// screen.
		saveMessage(context, id, message);
	}

	/**
	 * 清空与指定聊天对象的全部消息（内存及SQLite）.
	 */
	public void removeMessages(Context context, String id)
	{
		ArrayListObservable list = messagesMap.get(id);
		if(list != null)
		{
			list.getDataList().clear();
			// The list object is kept and emptied rather than removed, so screens holding it see
			// it empty; the unknown update type makes observers redraw the whole list.
			list.notifyUpdate(new ArrayListObservable.UpdateDataToObserver(ArrayListObservable.UpdateTypeToObserver.unknow, null));
		}
		removeHistoryFromDb(context, id);
	}

	/**
	 * 丢弃指定聊天对象的内存消息（下次取用时重新从SQLite加载），并清理其过期的SQLite记录.
	 */
	public void resetMessages(Context context, String id)
	{
		// After this, a screen still holding the old list no longer receives appendMessage
		// updates; the next getMessages builds and loads a new one.
		messagesMap.remove(id);
		resetHistoryInDb(context, id);
	}

	/**
	 * Returns the live map itself, so removals by callers change this cache.
	 */
	public Map<String, Message> getGhostMessages()
	{
		return ghostMessages;
	}

	/**
	 * 打开的聊天界面在此登记，消息状态变化（QoS应答、丢包）后被通知刷新.
	 */
	public void setRefreshObserver(Observer refreshObserver)
	{
		this.refreshObserver = refreshObserver;
	}

	public void notifyDataChanged()
	{
		if(refreshObserver != null)
			refreshObserver.update(null, null);
	}

	public void onAckConfirmed(String fingerPrint)
	{
		ghostMessages.remove(fingerPrint);
	}

	public void onPacketLost(String fingerPrint)
	{
		ghostMessages.remove(fingerPrint);
	}

	/**
	 * 从SQLite加载的消息都已送达，不保留发送中的状态.
	 */
	protected void restoreTransientState(Message curr, Message reference)
	{
		// Both status fields are forced here whatever the reference message is, so a subclass that
		// wants to use the reference must override this.
		curr.setSendStatus(1);
		curr.setSendStatusSecondary(0);
	}

	protected abstract void removeHistoryFromDb(Context context, String id);

	protected abstract void resetHistoryInDb(Context context, String id);

	protected abstract void loadMessagesFromDb(Context context, ArrayListObservable toObservableMessage, String id);

	protected abstract void saveMessage(Context context, String id, Message message);
}
