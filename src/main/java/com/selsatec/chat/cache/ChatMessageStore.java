/*
 * Keeps the main-screen conversation list in memory, writes every change to the alarms table, and
 * re-sorts after each change so pinned records come first and the rest run newest first. Mutating
 * methods first call ensureLoaded, which reloads the list whenever the table's account uid differs
 * from the one it was loaded for, so records of two accounts are never mixed. A record is found by
 * its type and data id. Chat types 4, 8 and 9 map to the private or group message cache, which
 * removing a record or deleting messages also clears.
 */
package com.selsatec.chat.cache;

import android.content.Context;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.sqlite.AlarmsHistoryTable;
import com.evaserver.chat.http.logic.dto.GroupEntity;
import com.evaserver.chat.im.dto.MsgBody4Group;
import com.evaserver.chat.im.dto.MsgType;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Observable;

import alarm.AlarmRecord;
import app.chatdb.GroupChatMsgDao;
import app.chatdb.PrivateChatMsgDao;
import util.StringUtils;

/**
 * 首页会话（"alarms"）列表：每个会话一条记录，以(类型, id)区分，存储于SQLite表alarms_history.
 * 类型：1 加好友请求，2 好友通知，4 好友聊天，6 帮助，7 在线问答，8 临时聊天，9 群聊（"-1"为世界频道）.
 * 列表有变化时通知观察者（观察者在任意线程被调用；loadAlarms不通知）.
 */
public class ChatMessageStore extends Observable
{
	/**
	 * The same list object is handed out by getAlarmList and changed in place, so its changes go
	 * through methods that hold this store's monitor.
	 */
	private final ArrayList<AlarmRecord> alarms = new ArrayList<>();

	/**
	 * Account uid the list was last loaded for; it is null until loadAlarms runs, and ensureLoaded
	 * compares against it.
	 */
	private String loadedForUid = null;

	public static boolean isSystemDefined(int alarmType)
	{
		// Types 1, 6 and 7 are the friend-request, help and Q&A entries of the type table above.
		return alarmType == 1 || alarmType == 6 || alarmType == 7;
	}

	public ArrayList getAlarmList()
	{
		return alarms;
	}

	/**
	 * 从SQLite重新加载当前登录用户的会话列表（首次加载时补上帮助和在线问答两条）.
	 */
	public synchronized void loadAlarms(Context context)
	{
		AlarmsHistoryTable table = AlarmsHistoryTable.getInstance(context);
		// The uid is recorded before the records are read, so ensureLoaded does not reload again
		// for the same account.
		loadedForUid = table.getAccountUid();
		ArrayList<AlarmRecord> records = table.findRecords(AlarmsHistoryTable.FindHistotyType.IncludeAll);
		alarms.clear();
		alarms.addAll(records);
		// The help and Q&A records are added only for a logged-in account; because save with isNew
		// both appends and inserts the row, later loads find them and add no duplicates.
		if(loadedForUid != null)
		{
			if(getRecord(6, null) == null)
				save(context, newRecord(6, null, context.getString(R.string.alarm_help_title), context.getString(R.string.alarm_help_content)), true);
			if(getRecord(7, null) == null)
				save(context, newRecord(7, null, context.getString(R.string.main_alarms_list_view_qna_title), context.getString(R.string.alarm_qna_content)), true);
		}
		// Records come from the table unsorted relative to this order, so sorting is needed even
		// when nothing was added.
		sort();
	}

	private void ensureLoaded(Context context)
	{
		String uid = AlarmsHistoryTable.getInstance(context).getAccountUid();
		// A null uid, as when logged out, never triggers a reload, so whatever list was loaded
		// stays.
		if(uid != null && !uid.equals(loadedForUid))
			loadAlarms(context);
	}

	public synchronized AlarmRecord getRecord(int alarmType, String dataId)
	{
		int index = findAlarmIndex(alarmType, dataId);
		return index == -1 ? null : alarms.get(index);
	}

	/**
	 * Returns -1 when there is no such record.
	 */
	public synchronized int findAlarmIndex(int alarmType, String dataId)
	{
		for(int i = 0; i < alarms.size(); i++)
		{
			AlarmRecord r = alarms.get(i);
			// A null dataId matches only records whose dataId is null: getRecord(6, null) finds
			// the help record but not a type-6 record with an id.
			if(r.getAlarmType() == alarmType && (dataId == null ? r.getDataId() == null : dataId.equals(r.getDataId())))
				return i;
		}
		return -1;
	}

	/**
	 * 全部会话的未读数之和.
	 */
	public synchronized int getUnreadCount()
	{
		int count = 0;
		for(AlarmRecord r : alarms)
			count += Math.max(0, StringUtils.parseInt(r.getFlagNum(), 0));
		return count;
	}

	public String getAvatarFileName(int alarmType, String dataId)
	{
		AlarmRecord r = getRecord(alarmType, dataId);
		return r == null ? null : r.getAvatarFileName();
	}

	public boolean isChatTop(int alarmType, String dataId)
	{
		AlarmRecord r = getRecord(alarmType, dataId);
		return r != null && r.isAlwaysTop();
	}

	/**
	 * 更新（没有则新建）一个会话的最后一条消息.
	 *
	 * @param unreadIncrement 累加到该会话未读数上的值
	 */
	public synchronized void updateChatConversation(Context context, int alarmType, String dataId, String title
			, String content, long time, int unreadIncrement, boolean atMe)
	{
		ensureLoaded(context);
		AlarmRecord r = getRecord(alarmType, dataId);
		boolean isNew = (r == null);
		if(isNew)
			r = newRecord(alarmType, dataId, title, content);
		else
		{
			// A blank title keeps the stored title, but the content is always replaced.
			if(!StringUtils.isEmpty(title, true))
				r.setTitle(title);
			r.setAlarmContent(content);
		}
		// A time of 0 or less stands for now, which also moves the conversation to the top of the
		// unpinned part after sorting.
		r.setDate(time > 0 ? time : System.currentTimeMillis());
		// Adds to the parsed count: a stored "2" with an increment of 1 becomes "3"; an increment
		// of 0 keeps the count but still refreshes date and content.
		r.setFlagNum(String.valueOf(StringUtils.parseInt(r.getFlagNum(), 0) + unreadIncrement));
		// The at-me flag is only ever set here; resetUnreadCount and clearConversation clear it.
		if(atMe)
			r.setAtMe(true);
		save(context, r, isNew);
		sort();
		notifyChanged();
	}

	public void updateGroupConversation(int msgType, String gid, String localUid, String senderNick
			, String content, long time, int unreadCount, boolean isAtMe)
	{
		Context context = MyApplication.getInstance();
		GroupEntity g = MyApplication.getInstance().getAppContainer().getGroupCache().findGroup(gid);
		// Non-text messages are shown as the generic non-text string, not their raw payload.
		String text = describe(context, msgType, content);
		// An unknown group yields a null title, which keeps an existing record's title; the
		// sender's nickname, when present, prefixes the text as "nick: text".
		updateChatConversation(context, 9, gid, g == null ? null : g.getG_name()
				, StringUtils.isEmpty(senderNick, true) ? text : senderNick + ": " + text, time, unreadCount, isAtMe);
	}

	public void updateWorldChatConversation(MsgBody4Group body, int unreadCount)
	{
		Context context = MyApplication.getInstance();
		String text = describe(context, body.getTy(), body.getM());
		// The world channel uses the group cache's world group name as title and 0 as time, so the
		// date becomes now, and it never sets at-me.
		updateChatConversation(context, 9, body.getT(), GroupCache.createWorldGroup().getG_name()
				, StringUtils.isEmpty(body.getNickName(), true) ? text : body.getNickName() + ": " + text, 0, unreadCount, false);
	}

	/**
	 * 本地用户在群里发出消息后，以该消息更新群会话.
	 */
	public static void updateLastMessage(Context context, int msgType, String gid, String gname, String content)
	{
		// Passes an unread increment of 0 and no sender prefix, so the user's own message updates
		// the preview without raising the count.
		MyApplication.getInstance().getAppContainer().getChatMessageStore()
				.updateChatConversation(context, 9, gid, gname, describe(context, msgType, content), 0, 0, false);
	}

	/**
	 * 新建或更新一个会话（标题和头像），未读数和内容不变.
	 */
	public synchronized void insertOrUpdateChat(int alarmType, String dataId, String title, String avatarFileName, boolean notify)
	{
		Context context = MyApplication.getInstance();
		ensureLoaded(context);
		AlarmRecord r = getRecord(alarmType, dataId);
		boolean isNew = (r == null);
		if(isNew)
			r = newRecord(alarmType, dataId, title, "");
		else if(!StringUtils.isEmpty(title, true))
			r.setTitle(title);
		// The avatar is always overwritten, even with null, while a blank title keeps the old one.
		r.setAvatarFileName(avatarFileName);
		save(context, r, isNew);
		sort();
		// Save and sort always happen; notify only controls whether observers hear about it.
		if(notify)
			notifyChanged();
	}

	/**
	 * 以最新的一条加好友请求更新"加好友请求"会话.
	 *
	 * @param accumulate true时unread累加到原未读数上，否则取代之
	 */
	public synchronized void updateFriendRequestItem(String uid, String nickname, long time, int unread
			, boolean notify, boolean accumulate)
	{
		Context context = MyApplication.getInstance();
		ensureLoaded(context);
		AlarmRecord r = getRecord(1, null);
		boolean isNew = (r == null);
		if(isNew)
			r = newRecord(1, null, context.getString(R.string.alarm_friend_request_title), "");
		// The content is rebuilt from the format string with the latest requester's nickname each
		// time.
		r.setAlarmContent(MessageFormat.format(context.getString(R.string.alarm_friend_request_content), nickname));
		r.setDate(time > 0 ? time : System.currentTimeMillis());
		// With a stored "2" and unread 1, accumulating gives "3"; otherwise the count becomes "1".
		r.setFlagNum(String.valueOf(accumulate ? StringUtils.parseInt(r.getFlagNum(), 0) + unread : unread));
		save(context, r, isNew);
		sort();
		if(notify)
			notifyChanged();
	}

	public void addNewFriendNotice(Context context, String uid, String nickname)
	{
		updateChatConversation(context, 2, uid, nickname
				, MessageFormat.format(context.getString(R.string.alarm_new_friend_content), nickname), 0, 1, false);
	}

	public void addFriendRejectedNotice(String uid, String nickname)
	{
		Context context = MyApplication.getInstance();
		updateChatConversation(context, 2, uid, nickname
				, MessageFormat.format(context.getString(R.string.alarm_friend_rejected_content), nickname), 0, 1, false);
	}

	public synchronized void resetUnreadCount(int alarmType, String dataId, int count, boolean notify)
	{
		Context context = MyApplication.getInstance();
		ensureLoaded(context);
		AlarmRecord r = getRecord(alarmType, dataId);
		if(r == null)
			return;
		// A missing record is left alone; the list is not re-sorted because the date does not
		// change.
		r.setFlagNum(String.valueOf(count));
		r.setAtMe(false);
		save(context, r, false);
		if(notify)
			notifyChanged();
	}

	public void setAlarmRead(Context context, AlarmRecord alarm, boolean read)
	{
		if(alarm != null)
			resetUnreadCount(alarm.getAlarmType(), alarm.getDataId(), read ? 0 : 1, true);
	}

	/**
	 * 会话置顶/取消置顶（会话不存在且要置顶时新建之）.
	 */
	public static void setChatTop(Context context, boolean top, int alarmType, String dataId, String title)
	{
		MyApplication.getInstance().getAppContainer().getChatMessageStore().setTop(context, top, alarmType, dataId, title);
	}

	private synchronized void setTop(Context context, boolean top, int alarmType, String dataId, String title)
	{
		ensureLoaded(context);
		AlarmRecord r = getRecord(alarmType, dataId);
		if(r == null)
		{
			// Unpinning a conversation that does not exist does nothing, while pinning creates it
			// with empty content.
			if(!top)
				return;
			r = newRecord(alarmType, dataId, title, "");
			save(context, r, true);
		}
		r.setAlwaysTop(top);
		// The pin flag is written by its own table call, after save has made sure the row exists.
		AlarmsHistoryTable.getInstance(context).saveAlwaysTopFlag(r);
		sort();
		notifyChanged();
	}

	/**
	 * 清空会话的内容和未读数（会话保留）.
	 */
	public static void clearConversation(Context context, int alarmType, String dataId, boolean save, boolean notify)
	{
		ChatMessageStore store = MyApplication.getInstance().getAppContainer().getChatMessageStore();
		// Locks the store's own monitor, the same lock its synchronized methods use, so this
		// static helper cannot interleave with them.
		synchronized (store)
		{
			store.ensureLoaded(context);
			AlarmRecord r = store.getRecord(alarmType, dataId);
			if(r == null)
				return;
			r.setAlarmContent("");
			r.setFlagNum("0");
			r.setAtMe(false);
			if(save)
				store.save(context, r, false);
		}
		// Observers are notified after the lock is released, outside the synchronized block.
		if(notify)
			store.notifyChanged();
	}

	/**
	 * 删除index处的会话（remove为false时只保存它）；聊天会话的内存消息随之丢弃，消息记录仍留在SQLite.
	 */
	public synchronized void updateAlarmRecord(Context context, int index, boolean remove)
	{
		// An index out of range is ignored without any notification.
		if(index < 0 || index >= alarms.size())
			return;
		AlarmRecord r = alarms.get(index);
		if(remove)
		{
			alarms.remove(index);
			AlarmsHistoryTable.getInstance(context).deleteRecord(r);
			// Only chat types have a message cache; their in-memory messages are dropped while the
			// SQLite message rows stay.
			BaseMessageCache cache = messageCacheOf(r.getAlarmType());
			if(cache != null && r.getDataId() != null)
				cache.resetMessages(context, r.getDataId());
		}
		else
			save(context, r, false);
		notifyChanged();
	}

	public void removeGroupChat(String gid)
	{
		// Group chats are type 9; a missing record leaves everything unchanged.
		int index = findAlarmIndex(9, gid);
		if(index != -1)
			updateAlarmRecord(MyApplication.getInstance(), index, true);
	}

	/**
	 * 删除与指定对象的全部聊天消息（内存及SQLite），返回删除的SQLite记录数.
	 */
	public int deleteMessages(int alarmType, String dataId)
	{
		Context context = MyApplication.getInstance();
		String acct = AlarmsHistoryTable.getInstance(context).getAccountUid();
		if(acct == null || dataId == null)
			return 0;
		BaseMessageCache cache = messageCacheOf(alarmType);
		if(cache == null)
			return 0;
		// The rows are counted before removeMessages deletes them, since afterwards the count
		// would be 0; type 9 counts group messages, every other type counts private ones.
		long count = alarmType == 9 ? GroupChatMsgDao.getInstance(context).countByGid(acct, dataId)
				: PrivateChatMsgDao.getInstance(context).countByUid(acct, dataId);
		cache.removeMessages(context, dataId);
		// The conversation stays in the list, emptied and saved, but observers are not notified
		// here; callers follow up with refreshAfterDelete.
		clearConversation(context, alarmType, dataId, true, false);
		// The long count is narrowed to int for the return value.
		return (int) count;
	}

	/**
	 * 删除消息后刷新会话列表.
	 *
	 * @param reload true时从SQLite重新加载列表
	 * @param notify true时通知观察者
	 * @param evenIfNoneDeleted false时没有删除任何记录就什么也不做
	 */
	public void refreshAfterDelete(Context context, int deletedCount, boolean reload, boolean notify, boolean evenIfNoneDeleted)
	{
		// With deletedCount 0 and evenIfNoneDeleted false nothing happens; with deletedCount 3 the
		// reload and notify flags apply.
		if(deletedCount <= 0 && !evenIfNoneDeleted)
			return;
		if(reload)
			loadAlarms(context);
		if(notify)
			notifyChanged();
	}

	private static BaseMessageCache messageCacheOf(int alarmType)
	{
		// Type 9 maps to the group cache, 4 and 8 to the private cache, and every other type to
		// null.
		if(alarmType == 9)
			return MyApplication.getInstance().getAppContainer().getGroupMessageCache();
		if(alarmType == 4 || alarmType == 8)
			return MyApplication.getInstance().getAppContainer().getChatMessageCache();
		return null;
	}

	private static String describe(Context context, int msgType, String content)
	{
		// Only text and system-info messages keep their content; every other type becomes the
		// generic non-text string.
		return msgType == MsgType.TYPE_TEXT || msgType == MsgType.TYPE_SYSTEM_INFO ? content : context.getString(R.string.alarm_content_non_text);
	}

	private static AlarmRecord newRecord(int alarmType, String dataId, String title, String content)
	{
		AlarmRecord r = new AlarmRecord();
		r.setAlarmType(alarmType);
		r.setDataId(dataId);
		r.setTitle(title);
		r.setAlarmContent(content);
		r.setDate(System.currentTimeMillis());
		// A new record starts with unread "0" and the current time as its date.
		r.setFlagNum("0");
		return r;
	}

	private void save(Context context, AlarmRecord r, boolean isNew)
	{
		AlarmsHistoryTable table = AlarmsHistoryTable.getInstance(context);
		// A new record is appended in memory and inserted as a row; an existing one is only
		// updated, since it is already in the list. Callers sort afterwards.
		if(isNew)
		{
			alarms.add(r);
			table.insertRecord(r);
		}
		else
			table.updateRecord(r);
	}

	private void sort()
	{
		// Pinned records come before unpinned ones, and within each group the larger date comes
		// first, so a pinned record dated 1 precedes an unpinned record dated 9.
		Collections.sort(alarms, (a, b) -> a.isAlwaysTop() != b.isAlwaysTop()
				? (a.isAlwaysTop() ? -1 : 1) : Long.compare(b.getDate(), a.getDate()));
	}

	private void notifyChanged()
	{
		// java.util.Observable ignores notifyObservers unless setChanged was called first.
		setChanged();
		notifyObservers();
	}
}
