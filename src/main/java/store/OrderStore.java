/*
 * Keeps a SQLite table of records, each holding a content string and a class name under an
 * auto-increment key_id. Call open() before insert, save or query, because db stays null until
 * then; close() closes the helper's database. query returns the rows oldest first, ordered by
 * key_id, and the caller must close the returned cursor.
 */
package store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Local queue of paid orders and recharges that the server has not confirmed yet.
 */
public class OrderStore {
	private static final String DB_NAME = "mall_orders.db";
	private static final String TABLE = "pending_order";

	private final Helper helper;
	private SQLiteDatabase db;

	public OrderStore(Context context) {
		// Using the application context keeps the store from holding on to an activity.
		helper = new Helper(context.getApplicationContext());
	}

	public void open() {
		db = helper.getWritableDatabase();
	}

	public void close() {
		helper.close();
	}

	public long insert(String content, String className) {
		ContentValues values = new ContentValues();
		values.put("content", content);
		values.put("cls_name", className);
		return db.insert(TABLE, null, values);
	}

	/**
	 * Called once the server has accepted the record: it leaves the queue.
	 */
	public int save(String content) {
		// Removes every row whose content equals the given string, so duplicate rows leave
		// together. It returns the number of rows removed, which is 0 when nothing matched.
		return db.delete(TABLE, "content=?", new String[] { content });
	}

	public Cursor query() {
		return db.query(TABLE, new String[] { "key_id", "content", "cls_name" }, null, null, null, null, "key_id");
	}

	private static class Helper extends SQLiteOpenHelper {
		Helper(Context context) {
			// Version 1 means onCreate builds the table the first time the database opens.
			super(context, DB_NAME, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE
					+ " (key_id INTEGER PRIMARY KEY AUTOINCREMENT, content TEXT NOT NULL, cls_name TEXT NOT NULL)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
