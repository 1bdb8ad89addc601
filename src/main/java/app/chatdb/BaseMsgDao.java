/*
 * Gives the DAOs of the chat tables one shared SQLite database through the DBHelper singleton,
 * which creates the chat_msg, groupchat_msg and alarms_history tables the first time the file is
 * made. Subclasses name their table and use the protected helpers, each of which fetches the
 * database from the helper on every call. open and close only take or drop an extra reference on
 * it, and getAccountUid gives the uid of the logged-in user.
 */
package app.chatdb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.selsatec.chat.MyApplication;
import com.evaserver.chat.http.logic.dto.UserEntity;

/**
 * 聊天记录等本地数据表的DAO基类，所有表共用一个数据库文件。
 */
public abstract class BaseMsgDao
{
	/**
	 * The same helper for every DAO in the process, since getInstance returns one instance.
	 */
	protected final DBHelper dbHelper;

	/**
	 * Non-null only between open and close; one reference per DAO however often open is called.
	 */
	private SQLiteDatabase openedDb = null;

	public BaseMsgDao(Context context)
	{
		this.dbHelper = DBHelper.getInstance(context);
	}

	public abstract String getTableName();

	/**
	 * Null when no local user is set.
	 */
	public String getAccountUid()
	{
		UserEntity localUser = MyApplication.getInstance().getAppContainer().getLocalUserInfo();
		return localUser == null ? null : localUser.getUser_uid();
	}

	/**
	 * 在open()与close()之间持有数据库的一个引用；数据库由DBHelper在进程内保持打开，供所有DAO共用.
	 */
	public synchronized void open()
	{
		if(openedDb == null)
		{
			openedDb = dbHelper.getDatabase(true);
			// acquireReference keeps the database object from being fully closed until the
			// matching releaseReference in close.
			openedDb.acquireReference();
		}
	}

	public synchronized void close()
	{
		// Calling close without open, or twice, does nothing.
		if(openedDb != null)
		{
			openedDb.releaseReference();
			openedDb = null;
		}
	}

	protected long insertRow(String table, String nullColumnHack, ContentValues values)
	{
		// Returns the new row id; SQLiteDatabase.insert returns -1 when the insert fails.
		return dbHelper.getDatabase(true).insert(table, nullColumnHack, values);
	}

	protected Cursor queryRows(String[] columns, String where)
	{
		// Only queryRows uses getTableName; the other helpers take the table as an argument. No
		// where arguments are bound, so any values must already be written into the where string.
		return dbHelper.getDatabase(false).query(getTableName(), columns, where, null, null, null, null);
	}

	protected long updateRows(String table, ContentValues values, String where)
	{
		return dbHelper.getDatabase(true).update(table, values, where, null);
	}

	protected long countRows(String table, String where)
	{
		// A null where counts every row of the table.
		return DatabaseUtils.queryNumEntries(dbHelper.getDatabase(false), table, where);
	}

	protected long deleteRows(String table, String where, String[] whereArgs)
	{
		return dbHelper.getDatabase(true).delete(table, where, whereArgs);
	}

	public static class DBHelper extends SQLiteOpenHelper
	{
		private static DBHelper instance = null;

		private DBHelper(Context context)
		{
			// Keeps only the application context, so the singleton holds no activity; the file is
			// chat_msg.db at version 1.
			super(context.getApplicationContext(), "chat_msg.db", null, 1);
		}

		static synchronized DBHelper getInstance(Context context)
		{
			// synchronized, so two threads cannot each make a helper.
			if(instance == null)
				instance = new DBHelper(context);
			return instance;
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			// Runs once, when the database file is first made; _update_time takes the local date
			// and time at insert unless a value is given.
			db.execSQL("CREATE TABLE chat_msg (_id INTEGER PRIMARY KEY AUTOINCREMENT, _acount_uid TEXT, _uid TEXT"
					+ ", senderId TEXT, senderDisplayName TEXT, date INTEGER, text TEXT, msgType TEXT"
					+ ", finger_print_of_protocal TEXT, quote_fp TEXT, quote_sender_uid TEXT, quote_sender_nick TEXT"
					+ ", quote_status INTEGER, quote_content TEXT, quote_type INTEGER"
					+ ", _update_time TEXT DEFAULT (datetime('now','localtime')))");
			db.execSQL("CREATE TABLE groupchat_msg (_id INTEGER PRIMARY KEY AUTOINCREMENT, _acount_uid TEXT, _gid TEXT"
					+ ", senderId TEXT, senderDisplayName TEXT, date INTEGER, text TEXT, msgType TEXT"
					+ ", finger_print_of_protocal TEXT, finger_print_of_parent TEXT, quote_fp TEXT, quote_sender_uid TEXT"
					+ ", quote_sender_nick TEXT, quote_status INTEGER, quote_content TEXT, quote_type INTEGER"
					+ ", _update_time TEXT DEFAULT (datetime('now','localtime')))");
			db.execSQL("CREATE TABLE alarms_history (_id INTEGER PRIMARY KEY AUTOINCREMENT, _acount_uid TEXT"
					+ ", alarmType TEXT, dataId TEXT, title TEXT, alarm_content TEXT, date INTEGER, flag_num TEXT"
					+ ", extra_string1 TEXT, is_always_top TEXT, is_at_me TEXT"
					+ ", _update_time TEXT DEFAULT (datetime('now','localtime')))");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
		}

		public SQLiteDatabase getDatabase(boolean writable)
		{
			// SQLiteOpenHelper opens and caches the database, and the first call may run onCreate.
			return writable ? getWritableDatabase() : getReadableDatabase();
		}
	}
}
