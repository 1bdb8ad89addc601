/*
 * Stores alarm notices for the logged-in account in the alarms_history table through the
 * BaseMsgDao helpers. Each public method first fetches the account uid from getAccountUid and
 * returns -1, 0 or an empty list when it is null. Rows are keyed by account, alarm type (stored as
 * the text of an int) and dataId. Writes go through private builders that assemble ContentValues
 * and WHERE text. findRecords reads rows back into AlarmRecord objects, with flag columns written
 * as "1" or null.
 */
package com.selsatec.chat.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import alarm.AlarmRecord;
import util.StringUtils;

import app.chatdb.BaseMsgDao;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 告警提示的历史数据库。
 */
public class AlarmsHistoryTable extends BaseMsgDao {

    private static final String TAG = "AlarmsHistoryTable";

    /**
     * Selects which rows findRecords returns, based on whether is_always_top is null.
     */
    public enum FindHistotyType {
        OnlyAlwaysTopRecords, // 仅置顶的。
        OnlyNotAlwaysTopRecords, // 仅非置顶的。
        IncludeAll // 不限制。
    }

    private static AlarmsHistoryTable instance = null;

    /**
     * Lazily creates one shared table object; the Context passed on the first call is the one
     * kept, and later ones are ignored.
     */
    public static AlarmsHistoryTable getInstance(Context context) {
        if (instance == null)
            instance = new AlarmsHistoryTable(context);
        return instance;
    }

    private AlarmsHistoryTable(Context context) {
        super(context);
    }

    @Override
    public String getTableName() {
        return "alarms_history";
    }

    // 转义SQL字符串字面量中的单引号
    private static String escapeSql(String value) {
        // Doubles single quotes so a value can sit inside a '...' literal, e.g. O'Neil becomes
        // O''Neil.
        return value == null ? null : value.replace("'", "''");
    }

    private String buildWhereClause(String accountUid, String alarmType, String dataId) {
        // A null alarmType or dataId drops that condition, so the clause then matches every row of
        // the account, or every dataId of the given type.
        String whereClause = "_acount_uid='" + escapeSql(accountUid) + "'"
                + (alarmType == null ? "" : " and alarmType='" + escapeSql(alarmType) + "'")
                + (dataId == null ? "" : " and dataId='" + escapeSql(dataId) + "'")
                ;
        return whereClause;
    }

    private long insertValues(String accountUid, String alarmType, String dataId, String title
            , String alarmContent, long date, String flagNum, boolean isAtMe) {
        ContentValues values = new ContentValues();
        values.put("_acount_uid", accountUid);
        values.put("alarmType", alarmType);
        values.put("dataId", dataId);
        values.put("title", title);
        values.put("alarm_content", alarmContent);
        values.put("date", date);
        values.put("flag_num", flagNum);
        // A false flag becomes null rather than "0"; is_always_top is not written on insert.
        values.put("is_at_me", isAtMe == true ? "1" : null);
        return insertRow("alarms_history", null, values);
    }

    private Cursor queryRecords(String accountUid, String whereClause) {
        // findRecords reads these by position, so reordering this array changes which column each
        // getter receives.
        String[] columns = new String[]{
                "alarmType"
                , "dataId"
                , "title"
                , "alarm_content"
                , "date"
                , "flag_num"
                , "extra_string1"
                , "is_always_top"
                , "is_at_me"
        };

        // The account condition is always prepended; findRecords passes its ORDER BY inside
        // whereClause, so it ends up at the tail of this text.
        String where = "_acount_uid='" + escapeSql(accountUid) + "'"
                + (whereClause == null ? "" : " and " + whereClause);

        return queryRows(columns, where);
    }

    private long updateAlwaysTopFlag(String accountUid, boolean alwaysTopFlag, String type, String id) {
        ContentValues values = new ContentValues();
        // Unpinning stores null, which the "is null" filter in findRecords treats as not pinned.
        values.put("is_always_top", alwaysTopFlag == true ? "1" : null);
        // The timestamp is formatted in the device's default time zone.
        values.put("_update_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));// 添加更新时间。

        return updateRows("alarms_history"
                , values
                , buildWhereClause(accountUid, type, id));
    }

    private long updateRecordFields(String accountUid
            , String title, String alarmContent, long time, String flagNum, boolean alwaysTopFlag, boolean isAtMe, String type, String id) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("alarm_content", alarmContent);
        values.put("date", time);
        values.put("flag_num", flagNum);
        values.put("is_always_top", alwaysTopFlag == true ? "1" : null);
        values.put("is_at_me", isAtMe == true ? "1" : null);
        values.put("_update_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));// 添加更新时间。

        return updateRows("alarms_history"
                , values
                , buildWhereClause(accountUid, type, id));
    }

    public long clearFlags() {
        String accountUid = getAccountUid();
        if (accountUid == null)
            return -1;
        ContentValues values = new ContentValues();
        // Both type and id are null in the clause, so every row of the account is reset; "0" in
        // is_at_me reads as false because findRecords treats only "1" as true.
        values.put("flag_num", "0");
        values.put("is_at_me", "0");
        return updateRows("alarms_history"
                , values
                , buildWhereClause(accountUid, null, null));
    }

    public long countRecords(int type, String id) {
        String accountUid = getAccountUid();
        if (accountUid == null)
            return 0;
        // Counts rows for one alarm type and dataId of the account; the int type needs no
        // escaping, and id goes through escapeSql.
        String whereClause = "_acount_uid='" + escapeSql(accountUid) + "' and alarmType='" + type + "' and dataId='" + escapeSql(id) + "'";
        return countRows("alarms_history", whereClause);
    }


    public ArrayList findRecords(FindHistotyType type) {
        ArrayList records = new ArrayList();

        String accoutnUid = getAccountUid();
        if (accoutnUid == null)
            return records;

        String whereClause = "";
        switch (type) {
            case OnlyAlwaysTopRecords:
                whereClause = " is_always_top is not null order by date asc";
                break;
            case OnlyNotAlwaysTopRecords:
                whereClause = " is_always_top is null order by date asc";
                break;
            case IncludeAll:
                // 1=1 keeps the text valid after the " and " that queryRecords puts in front,
                // while still ordering oldest first.
                whereClause = " 1=1 order by date asc";
                break;
        }

        Cursor cur = queryRecords(accoutnUid, whereClause);
        // On an empty cursor moveToFirst leaves it after the last row, so the loop body never
        // runs.
        cur.moveToFirst();
        while (!cur.isAfterLast()) {
            try {
                AlarmRecord record = new AlarmRecord();
                // A non-numeric alarmType falls back to 0.
                record.setAlarmType(StringUtils.parseInt(cur.getString(0), 0));
                record.setDataId(cur.getString(1));
                record.setTitle(cur.getString(2));
                record.setAlarmContent(cur.getString(3));
                record.setDate(cur.getLong(4));
                record.setFlagNum(cur.getString(5));

                cur.getString(6);

                record.setAlwaysTop("1".equals(cur.getString(7)));
                record.setAtMe("1".equals(cur.getString(8)));
                records.add(record);

                Log.i(TAG, record.toString());

            } catch (Exception e) {
                // A row that fails to map is logged and skipped; moveToNext sits outside the try,
                // so the loop still advances.
                Log.e(TAG, e.getMessage(), e);
            }
            cur.moveToNext();
        }
        cur.close();
        return records;
    }

    public long insertRecord(AlarmRecord record) {
        String accountUid = getAccountUid();
        if (accountUid == null)
            return -1;

        if (record != null) {
            // The type is saved as its decimal string, matching how the update and delete paths
            // compare it.
            return insertValues(accountUid, String.valueOf(record.getAlarmType()), record.getDataId(), record.getTitle()
                    , record.getAlarmContent(), record.getDate(), record.getFlagNum(), record.isAtMe());
        }

        return -1;
    }

    /**
     * 更新置顶标识。
     */
    public long saveAlwaysTopFlag(AlarmRecord record) {
        String accountUid = getAccountUid();
        if (accountUid == null)
            return -1;

        if (record != null) {
            return updateAlwaysTopFlag(accountUid, record.isAlwaysTop(), String.valueOf(record.getAlarmType()), record.getDataId());
        }

        return -1;
    }

    /**
     * 更新record。
     */
    public long updateRecord(AlarmRecord record) {
        String accountUid = getAccountUid();
        if (accountUid == null)
            return -1;

        if (record != null) {
            return updateRecordFields(accountUid
                    , record.getTitle(), record.getAlarmContent(), record.getDate(), record.getFlagNum(), record.isAlwaysTop(), record.isAtMe(), String.valueOf(record.getAlarmType()), record.getDataId());
        }

        return -1;
    }

    /**
     * 删除record。Returns -1 when there is no account or no record.
     */
    public long deleteRecord(AlarmRecord record) {
        String accountUid = getAccountUid();
        if (accountUid == null || record == null)
            return -1;
        // SQL "= ?" never matches NULL, so a record without a dataId needs the separate "is null"
        // form.
        if (record.getDataId() == null)
            return deleteRows(getTableName(), "_acount_uid=? and alarmType=? and dataId is null"
                    , new String[]{accountUid, String.valueOf(record.getAlarmType())});
        return deleteRows(getTableName(), "_acount_uid=? and alarmType=? and dataId=?"
                , new String[]{accountUid, String.valueOf(record.getAlarmType()), record.getDataId()});
    }
}
