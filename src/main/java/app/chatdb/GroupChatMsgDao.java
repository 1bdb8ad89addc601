/*
 * Stores, reads, counts and deletes group chat messages in the groupchat_msg table. Every
 * operation is scoped to the local account uid in _acount_uid, and most are also scoped to a group
 * id in _gid. saveGroupMessage flattens a Message into a row through insertGroupMessage.
 * loadRecentGroupMessages turns rows back into Message objects through queryGroupMessages, so the
 * column list there and the cursor indices in the loader must stay in step. Message age is judged
 * by comparing _update_time with 180 days before DialogToastUtils.getCurrentDate(), and the
 * recent, expired-count and prune methods all split rows on that same boundary.
 */
package app.chatdb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.utils.DialogToastUtils;
import com.evaserver.chat.im.dto.MsgType;
import com.evaserver.chat.im.dto.QuoteMeta;
import com.evaserver.chat.im.dto.RevokedMeta;

import java.util.ArrayList;

import util.StringUtils;

/**
 * 群聊信息记录的数据库操作对象。
 */
public class GroupChatMsgDao extends BaseMsgDao
{
	private static final String TAG = "GroupChatMsgDao";
	
	private static GroupChatMsgDao instance = null;
	
	private GroupChatMsgDao(Context context)
	{
		super(context);
	}
	
	public static GroupChatMsgDao getInstance(Context context)
	{
		// Created lazily and then shared, so the Context given on the first call is the one the
		// DAO keeps and later arguments are ignored.
		if(instance == null)
			instance = new GroupChatMsgDao(context);
		return instance;
	}

	/**
	 * 插入群聊天的消息记录行。
	 * @param localUserId
	 * @param receiverId
	 * @param senderId
	 * @param senderDisplayName
	 * @param date
	 * @param text
	 * @param msgType
	 * @param fingerPrint
	 * @param fingerPrintOfParent
	 * @param quoteMeta 引用信息
	 * @return
	 */
	private long insertGroupMessage(String localUserId, String receiverId
			, String senderId, String senderDisplayName
			, long date, String text, String msgType, String fingerPrint
			, String fingerPrintOfParent
			, QuoteMeta quoteMeta) {
		// 创建用于存放数据库字段值的map对象
		ContentValues values = new ContentValues();
		// 存入值
		values.put("_acount_uid", localUserId);
		values.put("_gid", receiverId);
		values.put("senderId", senderId);
		values.put("senderDisplayName", senderDisplayName);
		values.put("date", date);
		values.put("text", text);
		values.put("msgType", msgType);
		values.put("finger_print_of_protocal", fingerPrint);
		values.put("finger_print_of_parent", fingerPrintOfParent);
		// 引用信息
		values.put("quote_fp", quoteMeta.getQuote_fp());
		// quoteMeta is dereferenced without a check, so it must not be null; saveGroupMessage
		// passes the Message itself, so these columns come from the message's own quote fields.
		values.put("quote_sender_uid", quoteMeta.getQuote_sender_uid());
		values.put("quote_sender_nick", quoteMeta.getQuote_sender_nick());
		values.put("quote_status", quoteMeta.getQuote_status());
		values.put("quote_content", quoteMeta.getQuote_content());
		values.put("quote_type", quoteMeta.getQuote_type());

		// 调用父类的insert方法返回
		return super.insertRow(getTableName(), null, values);
	}
	
	/**
	 * 查询指定的群聊聊天的消息数据行。
	 * @param beUserUid 本地用户的uid
	 * @param condition
	 * @return Cursor
	 */
	private Cursor queryGroupMessages(String beUserUid, String condition) {
		// Every query is prefixed with the account filter, and condition is appended after " and "
		// or dropped when null. The column order here fixes the cursor indices in
		// loadRecentGroupMessages: finger_print_of_parent is index 5, msgType is index 6 and the
		// quote fields are 7 to 12.
		return super.queryRows(
				 new String[]{"senderId", "senderDisplayName", "date"
						 , "text", "finger_print_of_protocal"
						 , "finger_print_of_parent", "msgType"
						 , "quote_fp", "quote_sender_uid","quote_sender_nick","quote_status","quote_content",
						 "quote_type"
					},
				"_acount_uid='"+beUserUid+"'" + (condition==null?"":" and "+condition)
				);
	}

	@Override
	public String getTableName()
	{
		return "groupchat_msg";
	}
	
	//////////////////////////////////// 以下为"群聊天信息"记录业务相关的数据库操作方法 ///begin////////////////////////////////////////
	
	/**
	 * 查询该用户所有聊天消息的总记录数。
	 * @param beUserUid 本地用户的uid
	 * @param groupUid
	 * @return 该用户所有聊天消息的总记录数
	 */
	public long countByGid(String beUserUid, String groupUid) {
		String whereCauseString = "_acount_uid='"+beUserUid+"' and _gid='" + groupUid + "'";
		// 调用父类方法查询
		return super.countRows(getTableName(), whereCauseString);
	}
	
	/**
	 * 查询该指定finger_print_of_protocal消息的总记录数。
	 * @param beUserUid 本地用户的uid
	 * @param fingerPrintOfProtocal
	 * @return 该用户所有聊天消息的总记录数
	 */
	public long countByFingerPrint(String beUserUid, String fingerPrintOfProtocal) {
		// sqlEscapeString wraps the fingerprint in single quotes and doubles any quote inside it,
		// so the value is embedded as a SQL string literal.
		String whereCauseString = "_acount_uid='"+beUserUid+"' and finger_print_of_protocal=" + DatabaseUtils.sqlEscapeString(fingerPrintOfProtocal);
		// 调用父类方法查询
		return super.countRows(getTableName(), whereCauseString);
	}
	
	/**
	 * 查询该用户在指定群里180天前（已过期）的聊天消息记录数。
	 */
	public long countExpiredByGid(String beUserUid, String groupUid) {
		// A row counts as expired when _update_time is at or before the current date minus 180
		// days. This <= is the exact complement of the > in loadRecentGroupMessages, so a row
		// sitting on the boundary is counted as expired and is never loaded.
		String whereSub = "_update_time<=datetime('"+DialogToastUtils.getCurrentDate()+"','-180 day')";
		String whereCauseString = "_acount_uid='"+beUserUid+"' and _gid='" + groupUid + "' and " + whereSub;
		// 调用父类方法查询
		return countRows(getTableName(), whereCauseString);
	}
	
	/**
	 * 查询该用户在指定群里最近180天内的聊天记录（按时间倒序）。
	 * @param beUserUid 本地用户的uid
	 * @param groupUid
	 * @return ArrayList
	 */
	public ArrayList<Message> loadRecentGroupMessages(String beUserUid, String groupUid){
		ArrayList<Message> data = new ArrayList<Message>();

		String whereSub = "_update_time>datetime('"+DialogToastUtils.getCurrentDate()+"','-180 day')";
		// The account filter is added by queryGroupMessages. The ordering clause rides at the end
		// of this condition text, so any extra filter must go before " order by".
		String whereCauseString = "_gid='" + groupUid + "' and " + whereSub + " " + " order by date desc";

		// 调用父类方法查询数据库记录
		Cursor cursor = queryGroupMessages(beUserUid, whereCauseString);
		// On an empty result moveToFirst leaves the cursor after the last row, so the loop body
		// never runs and an empty list is returned.
		cursor.moveToFirst(); 
		while(cursor.isAfterLast()==false){
			Message cme = new Message();
			cme.setSenderId(cursor.getString(0));
			cme.setSenderDisplayName(cursor.getString(1));
			cme.setDate(cursor.getLong(2));
			cme.setText(cursor.getString(3));
			cme.setFingerPrintOfProtocal(cursor.getString(4));
			cme.setFingerPrintOfParent(cursor.getString(5));
			// msgType is stored as text by saveGroupMessage, so it is parsed back here; a null or
			// unparsable value becomes -1, while quote status and quote type below default to 0.
			cme.setMsgType(StringUtils.parseInt(cursor.getString(6), -1));

			//引用的消息
			cme.setQuote_fp(cursor.getString(7));
			cme.setQuote_sender_uid(cursor.getString(8));
			cme.setQuote_sender_nick(cursor.getString(9));
			cme.setQuote_status(StringUtils.parseInt(cursor.getString(10), 0));
			cme.setQuote_content(cursor.getString(11));
			cme.setQuote_type(StringUtils.parseInt(cursor.getString(12), 0));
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
	 * @param beUserUid 本地用户的uid
	 * @param groupUid
	 * @param beUserMsg
	 * @return
	 */
	public  long saveGroupMessage(String beUserUid, String groupUid, Message beUserMsg) {
		if(beUserMsg != null ) {
			// Only a null or String text can be stored. Any other text type is logged and rejected
			// with -1, the same result a null message gets.
			if(beUserMsg.getText() == null || beUserMsg.getText() instanceof String) {
				return insertGroupMessage(beUserUid, groupUid, beUserMsg.getSenderId()
						, beUserMsg.getSenderDisplayName(), beUserMsg.getDate()
						, (beUserMsg.getText()==null?null:beUserMsg.getText().toString())
						, String.valueOf(beUserMsg.getMsgType()), beUserMsg.getFingerPrintOfProtocal()
						, beUserMsg.getFingerPrintOfParent()
						, beUserMsg);
			}
			else{
				Log.w(GroupChatMsgDao.class.getSimpleName(), "未知的text类型："+beUserMsg.getText());
				return -1;
			}
		}
		return -1;
	}	
	
	/**
	 * 删除该用户在指定群里的全部聊天记录。
	 */
	public long removeHistory(String beUserUid, String groupUid) {
		return deleteRows(getTableName(), "_acount_uid=? and _gid=?", new String[]{beUserUid, groupUid});
	}

	/**
	 * 删除该用户在指定群里180天前（已过期）的聊天记录。
	 */
	public long pruneHistory(String beUserUid, String groupUid) {
		// Deletes exactly the rows countExpiredByGid counts: the current date is bound into
		// datetime(?,'-180 day'), and rows at or before that moment are removed.
		return deleteRows(getTableName(), "_acount_uid=? and _gid=? and _update_time<=datetime(?,'-180 day')"
				, new String[]{beUserUid, groupUid, DialogToastUtils.getCurrentDate()});
	}

	//////////////////////////////////// 以上为"群聊天信息"记录业务相关的数据库操作方法 ///END////////////////////////////////////////

	/**
	 * 更新消息的撤销状态
	 *
	 * @param beUserUid
	 * @param finger_print_of_protocal
	 * @param revokedMeta
	 * @return
	 */
	public long markGroupRevoked(String beUserUid, String finger_print_of_protocal, RevokedMeta revokedMeta){
		// Step one turns the message into a revoke record: msgType becomes TYPE_REVOKE and text
		// becomes the revoke metadata serialised as JSON.
		ContentValues values = new ContentValues();
		// 标识为消息撤回类型消息
		values.put("msgType", String.valueOf(MsgType.TYPE_REVOKE));
		// 用户操作类的数据，通常用于需要个性化显示的数据
		values.put("text", RevokedMeta.toJSON(revokedMeta));

		// The group revoke matches rows by finger_print_of_parent, while the quote update below
		// matches quote_fp against the same value.
		String whereCausePart1 = "finger_print_of_parent=" + DatabaseUtils.sqlEscapeString(finger_print_of_protocal);
		String whereCause = "_acount_uid='"+beUserUid+"' and " + whereCausePart1;
		Log.i(TAG, "********************************** updateForRevoke-群聊 START");
		Log.i(TAG, "【消息撤回-群聊 1/2开始】updateForRevoke时where="+whereCause);
		long ret = super.updateRows(getTableName(), values, whereCause);
		Log.i(TAG, "【消息撤回-群聊 1/2完成】影响行数="+ret);

		// 引用了被撤回消息的消息，其引用状态设为1
		values = new ContentValues();
		// Step two sets quote_status 1 on every message of this account whose quote_fp equals the
		// revoked fingerprint. The two updates run separately, and only step one's row count is
		// returned.
		values.put("quote_status", 1);
		String whereCausePart3 = "quote_fp=" + DatabaseUtils.sqlEscapeString(finger_print_of_protocal);
		whereCause = "_acount_uid='"+beUserUid+"' and " + whereCausePart3;
		Log.i(TAG, "【消息撤回-群聊 2/2开始】updateForRevoke时where="+whereCause);
		long ret3 = super.updateRows(getTableName(), values, whereCause);
		Log.i(TAG, "【消息撤回-群聊 2/2完成】影响行数="+ret3);

		Log.i(TAG, "********************************** updateForRevoke-群聊 END");
		return ret;
	}
}
