/*
 * Stores, reads, counts and deletes one-to-one chat messages in chat_msg, keyed by the local
 * account in _acount_uid and the peer in _uid, and also runs keyword search across both chat
 * tables. saveMessage writes a Message through insertMessage, and loadRecentMessages reads rows
 * back through queryMessages. Both search methods query the database from dbHelper directly, with
 * the keyword bound as a LIKE pattern and the account taken from the logged-in user. The 180-day
 * window on _update_time splits rows the same way for loading, counting and pruning.
 */
package app.chatdb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.search.model.MsgDetailContentDTO;
import com.selsatec.chat.logic.search.model.MsgSummaryContentDTO;
import com.selsatec.chat.utils.DialogToastUtils;
import com.evaserver.chat.im.dto.MsgType;
import com.evaserver.chat.im.dto.QuoteMeta;
import com.evaserver.chat.im.dto.RevokedMeta;

import java.util.ArrayList;

import util.StringUtils;

/** 
 * 单聊信息记录的数据库操作对象。
 */
public class PrivateChatMsgDao extends BaseMsgDao
{
	private static final String TAG = "PrivateChatMsgDao";

	private static PrivateChatMsgDao instance = null;
	
	private PrivateChatMsgDao(Context context)
	{
		super(context);
	}  
	
	public static PrivateChatMsgDao getInstance(Context context)
	{
		// Created lazily and then shared; the Context from the first call is kept and later ones
		// are ignored.
		if(instance == null)
			instance = new PrivateChatMsgDao(context);
		return instance;
	}
	

	/**
	 * 插入单个对象
	 * @param localUserId
	 * @param receiverId
	 * @param senderId
	 * @param senderDisplayName
	 * @param date
	 * @param text
	 * @param msgType
	 * @param fingerPrint
	 * @param quoteMeta 引用信息
	 * @return
	 */
	private long insertMessage(String localUserId, String receiverId
			, String senderId, String senderDisplayName
			, long date, String text, String msgType, String fingerPrint
			, QuoteMeta quoteMeta) {
		// 创建存放数据的ContentValues对象
		ContentValues values = new ContentValues();
		values.put("_acount_uid", localUserId);
		values.put("_uid", receiverId);
		// 插入表中
		values.put("senderId", senderId);
		values.put("senderDisplayName", senderDisplayName);
		values.put("date", date);
		values.put("text", text);
		values.put("msgType", msgType);
		// Private rows store only their own fingerprint; no finger_print_of_parent value is
		// written.
		values.put("finger_print_of_protocal", fingerPrint);
		// 引用信息
		values.put("quote_fp", quoteMeta.getQuote_fp());
		// quoteMeta must not be null. saveMessage passes the Message itself, so these columns hold
		// the message's own quote fields.
		values.put("quote_sender_uid", quoteMeta.getQuote_sender_uid());
		values.put("quote_sender_nick", quoteMeta.getQuote_sender_nick());
		values.put("quote_status", quoteMeta.getQuote_status());
		values.put("quote_content", quoteMeta.getQuote_content());
		values.put("quote_type", quoteMeta.getQuote_type());

		// 调用父类方法返回
		return super.insertRow(getTableName(), null, values);
	}
	
	/**
	 * 查询指定的单聊消息列表。
	 * @param beUserUid 本地用户的uid
	 * @param condition
	 * @return Cursor
	 */
	private Cursor queryMessages(String beUserUid, String condition) {
		// The column order fixes the cursor indices in loadRecentMessages:
		// finger_print_of_protocal is index 4, msgType is index 5 and the quote fields are 6 to
		// 11.
		return super.queryRows(
				 new String[]{"senderId", "senderDisplayName", "date"
						 , "text", "finger_print_of_protocal", "msgType"
						 , "quote_fp", "quote_sender_uid","quote_sender_nick","quote_status","quote_content",
						 "quote_type"
							 },
				"_acount_uid='"+beUserUid+"'" + (condition==null?"":" and "+condition)
				);
	}
	
	@Override
	public String getTableName()
	{
		return "chat_msg";
	}
	
	//////////////////////////////////// 以下为"据聊信息"记录业务相关的数据库操作方法 ///begin/////////////////////////////////////////////
	
	/**
	 * 查询该用户所有聊天消息的总记录数。
	 * @param beUserUid 本地用户的uid
	 * @param uid
	 * @return 该用户所有聊天消息的总记录数
	 */
	public long countByUid(String beUserUid, String uid) {
		String whereCauseString = "_acount_uid='"+beUserUid+"' and _uid='" + uid + "'";
		// 调用父类方法查询
		return super.countRows(getTableName(), whereCauseString);
	}
	

	/**
	 * 查询该指定finger_print_of_protocal消息的总记录数。
	 * @param beUserUid 本地用户的uid
	 * @return 该用户所有聊天消息的总记录数
	 */
	public long countByFingerPrint(String beUserUid, String fingerPrintOfProtocal) {
		// sqlEscapeString quotes the fingerprint and doubles any quote inside it, so it is
		// embedded as a SQL string literal.
		String whereCauseString = "_acount_uid='"+beUserUid+"' and finger_print_of_protocal=" + DatabaseUtils.sqlEscapeString(fingerPrintOfProtocal);
		// 调用父类方法查询
		return super.countRows(getTableName(), whereCauseString);
	}
	
	/**
	 * 查询该用户与指定用户180天前（已过期）的聊天消息记录数。
	 */
	public long countExpiredByUid(String beUserUid ,String uid) {
		// Expired means _update_time at or before the current date minus 180 days. This is the
		// complement of the > in loadRecentMessages, so a boundary row is counted here and never
		// loaded.
		String whereSub = "_update_time<=datetime('"+DialogToastUtils.getCurrentDate()+"','-180 day')";
		String whereCauseString = "_acount_uid='"+beUserUid+"' and _uid='" + uid + "' and " + whereSub;
		// 调用父类方法查询
		return super.countRows(getTableName(), whereCauseString);
	}
	
	/**
	 * 查询该用户最近180天内的聊天记录（按时间倒序）。
	 * @param beUserUid 本地用户的uid
	 * @param uid 
	 * @return ArrayList
	 */
	public ArrayList<Message> loadRecentMessages(String beUserUid, String uid){
		ArrayList<Message> data = new ArrayList<Message>();

		String whereSub = "_update_time>datetime('"+DialogToastUtils.getCurrentDate()+"','-180 day')";
		// queryMessages prepends the account filter. The ordering clause sits at the end of this
		// condition text, so any extra filter must be placed before " order by".
		String whereCauseString = "_uid='" + uid + "' and " + whereSub + " " + " order by date desc";

		// 调用父类方法查询数据库记录
		Cursor cursor = queryMessages(beUserUid, whereCauseString);
		// With no matching rows moveToFirst leaves the cursor after the last row, so an empty list
		// comes back.
		cursor.moveToFirst(); 
		while(cursor.isAfterLast()==false){
			Message cme = new Message();
			cme.setSenderId(cursor.getString(0));
			cme.setSenderDisplayName(cursor.getString(1));
			cme.setDate(cursor.getLong(2));
			cme.setText(cursor.getString(3));
			cme.setFingerPrintOfProtocal(cursor.getString(4));
			// msgType was written as a decimal string, so it is parsed back; a null or bad value
			// gives -1, while quote status and quote type default to 0.
			cme.setMsgType(StringUtils.parseInt(cursor.getString(5), -1));

			//引用的消息
			cme.setQuote_fp(cursor.getString(6));
			cme.setQuote_sender_uid(cursor.getString(7));
			cme.setQuote_sender_nick(cursor.getString(8));
			cme.setQuote_status(StringUtils.parseInt(cursor.getString(9), 0));
			cme.setQuote_content(cursor.getString(10));
			cme.setQuote_type(StringUtils.parseInt(cursor.getString(11), 0));

			// 将刚刚加载的数据库记录设置为“正常”状态（因为读取过来的每一条记录都肯定是“已经发送成功”了的，否则就不会现实到界面上）
			cme.setSendStatus(1);
			cme.setSendStatusSecondary(0);

			// 标识下载
			cme.getDownloadStatus().setStatus(0);

			data.add(cme);
			cursor.moveToNext();
		}
		// 释放掉查询指针
		cursor.close();
		
		return data;
	}
	
	/**
	 * 保存一条聊天消息到本地Sqllite中。
	 * @param beUserUid
	 * @param uid
	 * @param beUserMsg
	 * @return
	 */
	public long saveMessage(String beUserUid, String uid, Message beUserMsg) {
		if(beUserMsg != null ) {
			// A null or String text is accepted. Any other type is logged and gives -1, as does a
			// null message.
			if(beUserMsg.getText() == null
					|| beUserMsg.getText() instanceof String) {
				return insertMessage(beUserUid, uid, beUserMsg.getSenderId()
						, beUserMsg.getSenderDisplayName(), beUserMsg.getDate()
						, (beUserMsg.getText()==null?null:beUserMsg.getText().toString())
						, String.valueOf(beUserMsg.getMsgType()), beUserMsg.getFingerPrintOfProtocal()
						, beUserMsg);
			}
			else{
				Log.w(PrivateChatMsgDao.class.getSimpleName(), "未知的text类型："+beUserMsg.getText());
				return -1;
			}
		}
		return -1;
	}	
	
	
	/**
	 * 搜索聊天消息。
	 * @param searchResultChatType
	 * @param uidOrGid
	 * @param keyword
	 * @return MsgDetailContentDTO的列表
	 */
	public ArrayList<MsgDetailContentDTO> searchMessages(int searchResultChatType, String uidOrGid, String keyword) {
		// Returns at most 100 matching rows from a single conversation, newest first. The list
		// stays empty when the keyword is empty, no user is logged in, or the chat type is neither
		// 0 nor 1.
		ArrayList<MsgDetailContentDTO> rets = new ArrayList<MsgDetailContentDTO>();

		// 当前登录的用户uid
		String localUid = MyApplication.getInstance().getAppContainer().getLocalUserInfo().getUser_uid();

		// The account filter comes from the logged-in user rather than a parameter, so results
		// always belong to the current account.
		if (!StringUtils.isEmpty(keyword, true) && localUid != null) {
			String columns[] ;
			StringBuilder whereBuilder;
			String table;
			// Type 0 searches chat_msg by _uid and type 1 searches groupchat_msg by _gid. Only
			// rows with msgType 0 are searched, and the first column becomes each DTO's dataId.
			if(searchResultChatType==0) {
				columns = new String[]{ "_uid", "senderId", "senderDisplayName", "date"
						, "text", "finger_print_of_protocal" } ;
				whereBuilder = new StringBuilder();
				whereBuilder.append("_acount_uid='"+localUid+"' and _uid='" + uidOrGid + "' AND msgType=0 AND text like ?");
				table = "chat_msg";
			}
			else if(searchResultChatType==1){
				columns = new String[]{ "_gid", "senderId", "senderDisplayName", "date"
						, "text", "finger_print_of_protocal" } ;
				whereBuilder = new StringBuilder();
				whereBuilder.append("_acount_uid='"+localUid+"' and _gid='" + uidOrGid + "' AND msgType=0 AND text like ?");
				table = "groupchat_msg";
			}
			else {
				Log.w(TAG, "searchSomeoneMessages()时，无效的searchResultChatType="+searchResultChatType);
				return rets;
			}

			String limitString="100";

			// queryString is built only for the log line; the query that actually runs is the
			// db.query below, with the same table, columns, where text, order and limit.
			String queryString =
					SQLiteQueryBuilder.buildQueryString(false, table, columns, whereBuilder.toString(), null, null, "date DESC", limitString);
			Log.i(TAG, "searchSomeoneMessages()方法内组织完成的SQL="+queryString);

			// 关键字以参数绑定，避免其中的引号等字符破坏SQL
			String[] selectionArgs = new String[]{"%" + keyword + "%"};

			SQLiteDatabase db = dbHelper.getDatabase(false);
			// The single ? takes "%keyword%", so a keyword abc matches any text that contains abc
			// anywhere.
			Cursor cursor = db.query(table, columns, whereBuilder.toString(), selectionArgs, null, null, "date DESC", limitString);

			// 按遍历查询结果构建MsgDetailContentDTO对象并存放到集合中，以便于外层使用
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {
				MsgDetailContentDTO cp = new MsgDetailContentDTO();
				cp.setChatType(searchResultChatType);
				// Each detail row stands for one hit, so resultCount is fixed at 1;
				// searchMessageSummaries reports per-conversation counts instead.
				cp.setResultCount(1);

				cp.setDataId(cursor.getString(0));
				cp.setSenderId(cursor.getString(1));
				cp.setSenderDisplayName(cursor.getString(2));
				cp.setDate(cursor.getLong(3));
				cp.setText(cursor.getString(4));
				cp.setFp(cursor.getString(5));

				Log.w(TAG, "** cp.toString()="+cp.toString());

				rets.add(cp);
				cursor.moveToNext();
			}
			// 释放掉查询指针
			cursor.close();
		}
		else {
			Log.w(TAG, "searchSomeoneMessages()时，无效的参数：keyword=" + keyword + ", uidOrGid=" + uidOrGid + ", localUid=" + localUid);
		}

		return rets;
	}

	/**
	 * 统计所有单聊天+群聊天的包含关键字的聊天信息
	 * @param keyword
	 * @return
	 */
	public ArrayList<MsgSummaryContentDTO> searchMessageSummaries(final String keyword, int resultCount) {
		// Returns one summary per private or group conversation that has msgType 0 messages
		// containing the keyword, newest first. The list is empty when the keyword is empty or no
		// user is logged in.
		ArrayList<MsgSummaryContentDTO> rets = new ArrayList<MsgSummaryContentDTO>();

		// 当前登录的用户uid
		String localUid = MyApplication.getInstance().getAppContainer().getLocalUserInfo().getUser_uid();

		// 关键字和uid都是有/效的，则游标查询
		if (!StringUtils.isEmpty(keyword, true) && localUid != null) {
			String columns[] = new String[]{"chatType", "cnt", "dataId", "date", "text", "fp"};
			// Each half groups its matching rows per conversation and counts them, and UNION ALL
			// keeps both halves, tagged 0 for private and 1 for group. date, text and fp sit
			// beside count() without aggregation, so SQLite takes them from one row of the group.
			// For example, three hits with one friend and two in one group give rows (0, 3,
			// friendUid, …) and (1, 2, groupGid, …).
			String subQuery = "("
					+ "\t\tSELECT 0 as chatType, count(_uid) AS cnt, _uid as dataId, date, text, finger_print_of_protocal as fp"
					+ "\t\tFROM chat_msg "
					+ "\t\tWHERE _acount_uid='"+localUid+"' AND msgType=0 AND text like ? "
					+ "\t\tGROUP BY _uid "
					+ "\t\tUNION all "
					+ "\t\tSELECT 1 as chatType, count(_gid) AS cnt, _gid as dataId, date, text, finger_print_of_protocal as fp"
					+ "\t\tFROM groupchat_msg "
					+ "\t\tWHERE _acount_uid='"+localUid+"' AND msgType=0 AND text like ? "
					+ "\t\tGROUP BY _gid "
					+ ")";

			// Built only for logging; the query that runs is the db.query below.
			String queryString = SQLiteQueryBuilder.buildQueryString(false, subQuery, columns, null, null, null, "date DESC", null);
			Log.i(TAG, "本次searchAllMessagesSummery()方法内组织完成的SQL="+queryString);

			// 关键字以参数绑定，避免其中的引号等字符破坏SQL
			String likeKeyword = "%" + keyword + "%";
			// Both ? placeholders, one in each half of the union, are filled in order with the
			// same pattern.
			String[] selectionArgs = new String[]{likeKeyword, likeKeyword};

			// The parenthesised subquery is passed as the table name, so db.query selects the six
			// aliased columns from it and sorts the combined rows by date.
			SQLiteDatabase db = dbHelper.getDatabase(false);

			// 查询聊天记录的聊天明显
			Cursor cursor = db.query(subQuery, columns, null, selectionArgs, null, null, "date DESC");

			// 遍历结果构建对象
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {
				MsgSummaryContentDTO cp = new MsgSummaryContentDTO();
				// The indices follow the columns array: chatType 0, cnt 1, dataId 2, date 3, text
				// 4, fp 5.
				cp.setChatType(cursor.getInt(0));
				cp.setResultCount(cursor.getInt(1));
				cp.setDataId(cursor.getString(2));
				cp.setDate(cursor.getLong(3));
				cp.setText(cursor.getString(4));
				cp.setFp(cursor.getString(5));

				Log.w(TAG, "** cp.toString()="+cp.toString());

				rets.add(cp);
				cursor.moveToNext();
			}

			// 释放掉查询指针
			cursor.close();

		} else {
			Log.w(TAG, "searchAllMessagesSummery()时，无效的参数：keyword=" + keyword + ", localUid=" + localUid);
		}

		return rets;
	}
	
	/**
	 * 删除该用户与指定用户的全部聊天记录。
	 */
	public long removeHistory(String beUserUid, String uid) {
		return deleteRows(getTableName(), "_acount_uid=? and _uid=?", new String[]{beUserUid, uid});
	}

	/**
	 * 删除该用户与指定用户180天前（已过期）的聊天记录。
	 */
	public long pruneHistory(String beUserUid, String uid) {
		// Deletes the rows countExpiredByUid counts, binding the current date into
		// datetime(?,'-180 day').
		return deleteRows(getTableName(), "_acount_uid=? and _uid=? and _update_time<=datetime(?,'-180 day')"
				, new String[]{beUserUid, uid, DialogToastUtils.getCurrentDate()});
	}

	//////////////////////////////////// 以上为"据聊信息"记录业务相关的数据库操作方法 ///END////////////////////////////////////////

	public long markRevoked(String beUserUid, String finger_print_of_protocal, RevokedMeta revokedMeta){
		// Step one matches the revoked row by its own finger_print_of_protocal, sets msgType to
		// TYPE_REVOKE and stores the revoke metadata JSON as its text.
		ContentValues values = new ContentValues();
		// 标识为消息撤回类型消息
		values.put("msgType", String.valueOf(MsgType.TYPE_REVOKE));
		// 用户操作类的数据，通常用于需要个性化显示的数据
		values.put("text", RevokedMeta.toJSON(revokedMeta));

		String whereCausePart1 = "finger_print_of_protocal=" + DatabaseUtils.sqlEscapeString(finger_print_of_protocal);
		String whereCause = "_acount_uid='"+beUserUid+"' and " + whereCausePart1;
		Log.i(TAG, "********************************** updateForRevoke-单聊 START");
		Log.i(TAG, "【消息撤回 1/2开始】updateForRevoke时where="+whereCause);
		long ret = super.updateRows(getTableName(), values, whereCause);

		Log.i(TAG, "【消息撤回 1/2完成】影响行数="+ret);

		// 引用了被撤回消息的消息，其引用状态设为1
		values = new ContentValues();
		// Step two sets quote_status 1 on every row that quotes the revoked fingerprint. It runs
		// even when step one matched nothing, and only step one's count is returned.
		values.put("quote_status", 1);
		String whereCausePart3 = "quote_fp=" + DatabaseUtils.sqlEscapeString(finger_print_of_protocal);
		whereCause = "_acount_uid='"+beUserUid+"' and " + whereCausePart3;
		Log.i(TAG, "【消息撤回 2/2开始】updateForRevoke时where="+whereCause);
		long ret3 = super.updateRows(getTableName(), values, whereCause);
		Log.i(TAG, "【消息撤回 2/2完成】影响行数="+ret3);

		Log.i(TAG, "********************************** updateForRevoke-单聊 END");
		return ret;
	}




}
