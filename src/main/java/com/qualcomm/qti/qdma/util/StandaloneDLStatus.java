/*
 * Keeps download outcome statistics in a local SQLite database and turns them into a JSON report.
 * A successful download is placed in a fixed elapsed-seconds range label, and the success table
 * keeps one counter row per label. Each failure is appended as its own row holding a timestamp in
 * seconds, a status and a connection type. Callers get the shared helper from getInstance, record
 * outcomes with updateSuccess and updateFailure, and trim the failure log with limitedEntry or
 * keepLastFailureEntries. genJsonFromDb reads both tables back as JSON, while the shows methods
 * only write rows to the log.
 */
package com.qualcomm.qti.qdma.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.JsonWriter;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.app.ApplicationManager;
import com.qualcomm.qti.qdma.authmgr.providers.DBUtils;
import com.qualcomm.qti.qdma.job.JobUtils;

import java.io.StringWriter;
import java.util.Calendar;
import java.util.TimeZone;

public class StandaloneDLStatus extends SQLiteOpenHelper{
    private static final String LOG_TAG = "dlStatus";
    private static final String STR_DB_NAME = "statusReport.db";
    private static final int DB_VERSION = 1;

    private static final String STR_DL_SUCCESS_TBL = "statusSuccess";
    private static final String STR_DL_FAILURE_TBL = "statusFailure";

    private static final String QUERY_SORT_LIMITED = "DELETE FROM " + STR_DL_FAILURE_TBL + " WHERE " + BaseColumns._ID + " NOT IN (SELECT " + BaseColumns._ID + " FROM " + STR_DL_FAILURE_TBL + " ORDER BY " + BaseColumns._ID + " DESC LIMIT ";
    private static final String QUERY_DEL_LIMITED = BaseColumns._ID + " NOT IN (SELECT " + BaseColumns._ID + " FROM " + STR_DL_FAILURE_TBL + " ORDER BY " + BaseColumns._ID + " DESC LIMIT ";

    private static final String KEY_DL_TIMESTAMP = "ts";
    private static final String KEY_DL_STATUS    = "ds";
    private static final String KEY_DL_CONNTYPE = "ct";

    /**
     * durationR holds a range label, and durationT holds the number of downloads counted under
     * that label, which updateSuccess increments, rather than a time.
     */
    private static final String KEY_DL_DURATION_RANGE = "durationR";
    private static final String KEY_DL_DURATION_Time = "durationT";

    /**
     * Range labels are stored in durationR and reused verbatim as JSON keys in the SC array; LTnS
     * covers elapsed times up to and including n seconds, and GT60S covers anything above 60.
     */
    private static final String KEY_DL_LT1S   = "DLCountLT1S";
    private static final String KEY_DL_LT5S   = "DLCountLT5S";
    private static final String KEY_DL_LT10S  = "DLCountLT10S";
    private static final String KEY_DL_LT20S  = "DLCountLT20S";
    private static final String KEY_DL_LT30S  = "DLCountLT30S";
    private static final String KEY_DL_LT60S  = "DLCountLT60S";
    private static final String KEY_DL_GT60S  = "DLCountGT60S";

    /**
     * Top-level JSON keys under which genJsonFromDb writes the success-count array and the
     * failure-record array.
     */
    private static final String KEY_JSON_SC = "SC";
    private static final String KEY_JSON_FAILURE_STATUS_ARRAY = "status";

    /**
     * Success table: updateSuccess inserts a label only when no row for it exists, so the table
     * holds at most one row per range label.
     */
    private static final String CREATE_DL_SUCCESS_TBL = "CREATE TABLE IF NOT EXISTS " + STR_DL_SUCCESS_TBL +
            "(" +
            BaseColumns._ID + " INTEGER PRIMARY KEY, " +
            KEY_DL_DURATION_RANGE + " TEXT, " +
            KEY_DL_DURATION_Time + " INTEGER" +
            ")";

    /**
     * Failure table: one row per recorded failure; newer rows get larger _ID values, which the
     * trimming queries rely on when they order by _ID DESC.
     */
    private static final String CREATE_DL_FAILURE_TBL = "CREATE TABLE IF NOT EXISTS " + STR_DL_FAILURE_TBL +
            "(" +
            BaseColumns._ID + " INTEGER PRIMARY KEY, " +
            KEY_DL_TIMESTAMP + " INTEGER, " +
            KEY_DL_STATUS + " INTEGER, " +
            KEY_DL_CONNTYPE + " INTEGER" +
            ")";

    private static StandaloneDLStatus mInstance = null;
    private static Context mContext = null;

    /**
     * Lazily builds the single shared helper; synchronized so that two concurrent first calls
     * cannot create two instances. Later calls ignore their context argument and return the
     * instance built from the first one.
     */
    public static synchronized StandaloneDLStatus getInstance(Context context){
        if (mInstance == null){
            mInstance = new StandaloneDLStatus(context);
            mContext = context;
        }

        return mInstance;

    }

    /**
     * Only registers the file name and version; the file and its tables are created through
     * onCreate on the first getReadableDatabase or getWritableDatabase call.
     */
    public StandaloneDLStatus(Context context){
        super(context, STR_DB_NAME, null, DB_VERSION);
        Log.v(LOG_TAG,"StandaloneDLStatus: " + STR_DB_NAME + ", " + DB_VERSION);

    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion){
        super.onDowngrade(db,oldVersion,newVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase db){ //must be implement
        Log.v(LOG_TAG,"onCreate");
        db.execSQL(CREATE_DL_FAILURE_TBL);
        db.execSQL(CREATE_DL_SUCCESS_TBL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion,int newVersion){
    }

    /**
     * startDuration must be an epoch-millisecond value from the same clock as getCurrUtcTime.
     * Example: start 10000 and now 16500 give 6500 ms, diff 6.5 and label DLCountLT10S. A later
     * 6.5-second download finds that row and raises its count from 1 to 2.
     */
    public void updateSuccess(long startDuration){
        long nCurrUtc = getCurrUtcTime();
        Log.v(LOG_TAG,"updateSuccess start: "+ startDuration + " end: "+ nCurrUtc);

        long diff_duration = (nCurrUtc - startDuration);
        double diff = 0;
        // A zero or negative elapsed time, as from a clock set back, is logged and dropped without
        // being counted.
        if (diff_duration <= 0){
            Log.w(LOG_TAG,"updateSuccess diff time under 0, start: "+ startDuration + " end: "+ nCurrUtc);
            return;
        }
        // durations under one second stay at 0 and fall into the lowest range
        if (diff_duration >= 1000 ){
            diff = diff_duration / 1000.0;
        }

        Log.v(LOG_TAG,"updateSuccess diff: "+ diff);

        // Opened outside the try block, so a failure to open the database propagates to the caller
        // instead of being swallowed.
        SQLiteDatabase db = getWritableDatabase();

        try {
            ContentValues values = new ContentValues();
            String strRange;
            // The boundaries are inclusive: exactly 5.0 seconds goes to DLCountLT5S, while 5.001
            // seconds goes to DLCountLT10S.
            if (diff <= 1){
                strRange = KEY_DL_LT1S;
            } else if (diff <= 5){
                strRange = KEY_DL_LT5S;
            } else if (diff <= 10) {
                strRange = KEY_DL_LT10S;
            } else if (diff <= 20) {
                strRange = KEY_DL_LT20S;
            } else if (diff <= 30) {
                strRange = KEY_DL_LT30S;
            } else if (diff <= 60) {
                strRange = KEY_DL_LT60S;
            } else {
                strRange = KEY_DL_GT60S;
            }

            // The code treats 0 as "no row for this label yet" and only inserts in that case.
            long rangeId = getSuccRowId(db,strRange);
            Log.v(LOG_TAG, "updateSuccess strRange: " + strRange +", rangeId: " + rangeId);
            if(rangeId != 0){
                // The current count is read and then written back plus one; if getSuccCnt finds no
                // row it returns 0, so the stored count becomes 1.
                int cnt = getSuccCnt(db,rangeId);
                Log.v(LOG_TAG, "updateSuccess update");
                values.put(KEY_DL_DURATION_Time, cnt + 1); //update range cnt info
                db.update(STR_DL_SUCCESS_TBL,values, BaseColumns._ID + "="
                        + rangeId, null);
            } else {
                Log.v(LOG_TAG, "updateSuccess insert");
                values.put(KEY_DL_DURATION_RANGE, strRange);
                values.put(KEY_DL_DURATION_Time, 1);
                db.insertOrThrow(STR_DL_SUCCESS_TBL, null, values);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Each call adds a row and never trims the table; callers bound its size with limitedEntry or
     * keepLastFailureEntries.
     */
    public void updateFailure(int status, int connType){
        // Converts milliseconds to whole seconds before storing.
        long nCurrUtc = getCurrUtcTime()/1000;

        Log.v(LOG_TAG,"updateFailure, timestamp: "+ nCurrUtc + " ,status: " + status + " ,connType: "+ connType);

        SQLiteDatabase db = getWritableDatabase();

        try {
            ContentValues values = new ContentValues();

            values.put(KEY_DL_TIMESTAMP, nCurrUtc);
            values.put(KEY_DL_STATUS, status);
            values.put(KEY_DL_CONNTYPE, connType);

            long id = db.insertOrThrow(STR_DL_FAILURE_TBL, null, values);
            Log.v(LOG_TAG,"updateFailure() id: "+ id);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Keeps only the newest limit failure rows by _ID. Example: ids 1 to 10 with limit 3 keep rows
     * 8, 9 and 10. A limit of 0 empties the subquery and deletes every row, while a negative limit
     * means no limit in SQLite and deletes nothing.
     */
    public void limitedEntry(int limit){
        SQLiteDatabase db = getWritableDatabase();

        String queryStr;

        try {
            queryStr = "DELETE FROM " + STR_DL_FAILURE_TBL + " WHERE " + BaseColumns._ID +
                    " NOT IN (SELECT " + BaseColumns._ID + " FROM " + STR_DL_FAILURE_TBL + " ORDER BY " +
                    BaseColumns._ID + " DESC LIMIT " + limit + ")";

            Log.v(LOG_TAG,"limitedEntry queryStr: "+ queryStr);
            db.execSQL(queryStr);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Empties both tables but keeps their schema; the _ID values of later failure rows keep
     * ordering correctly for trimming.
     */
    public void cleanupAllRecords(){
        SQLiteDatabase db = getWritableDatabase();
        try {
            Log.v(LOG_TAG,"cleanupAllRecords");
            db.delete(STR_DL_FAILURE_TBL,null,null);
            db.delete(STR_DL_SUCCESS_TBL,null,null);

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Gives the same result as limitedEntry, with the NOT IN condition passed as the where clause
     * of delete instead of as a raw DELETE statement.
     */
    public void keepLastFailureEntries(int limit){
        SQLiteDatabase db = getWritableDatabase();

        String queryStr;

        try {
            queryStr = BaseColumns._ID + " NOT IN (SELECT " + BaseColumns._ID + " FROM " + STR_DL_FAILURE_TBL + " ORDER BY " +
                    BaseColumns._ID + " DESC LIMIT " + limit + ")";

            Log.v(LOG_TAG,"keepLastFailureEntries queryStr: "+ queryStr);
            db.delete(STR_DL_FAILURE_TBL,queryStr,null);

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Only writes each success row to the verbose log and returns nothing; the cursor is closed in
     * finally even when reading fails.
     */
    public void showsAllSuccessStatus(){
        SQLiteDatabase db = getWritableDatabase();
        String selectQuery;
        Cursor c = null;
        try {
            selectQuery = "SELECT  * FROM " + STR_DL_SUCCESS_TBL;
            c = db.rawQuery(selectQuery, null);

            if (!OptInOutHelper.isCursorEmpty(c)) {
                if (c.moveToFirst()) {
                    do {
                        int id = c.getInt(c.getColumnIndex(BaseColumns._ID));
                        String strRange = c.getString(c
                                .getColumnIndex(KEY_DL_DURATION_RANGE));
                        int nRangeCnt = c.getInt(c.getColumnIndex(KEY_DL_DURATION_Time));
                        Log.v(LOG_TAG, "success id:"+ id +", " + strRange + ": " + nRangeCnt);


                    } while (c.moveToNext());
                }
            } else{
                Log.e(LOG_TAG,"showsAllSuccessStatus() cursorEmpty !!: ");
            }
        }  catch (Exception e){
            e.printStackTrace();
        } finally {
            OptInOutHelper.checkCursorAndClose(c);
        }
    }

    /**
     * Logs every failure row; showsAllStatus below runs the same query and differs only in its log
     * prefix.
     */
    public void showsAllFailureStatus(){
        SQLiteDatabase db = getWritableDatabase();
        String selectQuery;
        Cursor c = null;
        try {
            selectQuery = "SELECT  * FROM " + STR_DL_FAILURE_TBL;
            c = db.rawQuery(selectQuery, null);

            if (!OptInOutHelper.isCursorEmpty(c)) {
                if (c.moveToFirst()) {
                    do {
                        int id = c.getInt(c.getColumnIndex(BaseColumns._ID));
                        int timestamp = c.getInt(c
                                .getColumnIndex(KEY_DL_TIMESTAMP));
                        int status = c.getInt(c.getColumnIndex(KEY_DL_STATUS));
                        int connType = c.getInt(c.getColumnIndex(KEY_DL_CONNTYPE));
                        Log.v(LOG_TAG, "failure Status id: "+ id + ", timestamp: "+ timestamp + " ,status: " + status + " ,connType: "+ connType);

                    } while (c.moveToNext());
                }
            } else{
                Log.e(LOG_TAG,"showsAllStatus() cursorEmpty !!: ");
            }
        }  catch (Exception e){
            e.printStackTrace();
        } finally {
            OptInOutHelper.checkCursorAndClose(c);
        }
    }

    public void showsAllStatus(){
        SQLiteDatabase db = getWritableDatabase();
        String selectQuery;
        Cursor c = null;
        try {
            selectQuery = "SELECT  * FROM " + STR_DL_FAILURE_TBL;
            c = db.rawQuery(selectQuery, null);

            if (!OptInOutHelper.isCursorEmpty(c)) {
                if (c.moveToFirst()) {
                    do {
                        int id = c.getInt(c.getColumnIndex(BaseColumns._ID));
                        int timestamp = c.getInt(c
                                .getColumnIndex(KEY_DL_TIMESTAMP));
                        int status = c.getInt(c.getColumnIndex(KEY_DL_STATUS));
                        int connType = c.getInt(c.getColumnIndex(KEY_DL_CONNTYPE));
                        Log.v(LOG_TAG, "All Status id: "+ id + ", timestamp: "+ timestamp + " ,status: " + status + " ,connType: "+ connType);

                    } while (c.moveToNext());
                }
            } else{
                Log.e(LOG_TAG,"showsAllStatus() cursorEmpty !!: ");
            }
        }  catch (Exception e){
            e.printStackTrace();
        } finally {
            OptInOutHelper.checkCursorAndClose(c);
        }
    }

    /**
     * Builds an object with FD, LD and FC taken from JobUtils, then SC as an array of single-key
     * objects such as {"DLCountLT5S":3}, then status as an array of {ts, ds, ct} objects. The
     * database is read but not changed.
     */
    public String genJsonFromDb() {
        // Fallback returned when any step throws; on success it is replaced by the writer's
        // output.
        String jsonStr="{\"FC\":\"0\",\"SC\":\"0\",\"status\":[]}";
        StringWriter sw = new StringWriter();
        JsonWriter writer = new JsonWriter(sw);
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor c1 = null;
        Cursor c2 = null;
        JobUtils jobUtil = JobUtils.getInstance(ApplicationManager.getContext());
        String successQuery = "SELECT  * FROM " + STR_DL_SUCCESS_TBL;
        String failureQuery = "SELECT  * FROM " + STR_DL_FAILURE_TBL;

        try {
            writer.beginObject();
            writer.name("FD").value(jobUtil.getTimeFD());
            writer.name("LD").value(jobUtil.getTimeLD());
            writer.name("FC").value(jobUtil.getCountFC());

            c1 = db.rawQuery(successQuery, null);
            // one object per duration range with its count
            if (c1.moveToFirst()) {
                writer.name(KEY_JSON_SC);
                writer.beginArray();
                do {
                    int sId = c1.getInt(c1.getColumnIndex(BaseColumns._ID));
                    String strRange = c1.getString(c1
                            .getColumnIndex(KEY_DL_DURATION_RANGE));
                    int nRangeCnt = c1.getInt(c1.getColumnIndex(KEY_DL_DURATION_Time));
                    Log.v(LOG_TAG, "success id:" + sId + ", " + strRange + ": " + nRangeCnt);
                    writer.beginObject();
                    writer.name(strRange).value(nRangeCnt);
                    writer.endObject();
                } while (c1.moveToNext());
                writer.endArray();
            }

            c2 = db.rawQuery(failureQuery, null);
            if (c2.moveToFirst()){
                writer.name(KEY_JSON_FAILURE_STATUS_ARRAY);
                writer.beginArray();
                do {
                    int fId = c2.getInt(c2.getColumnIndex(BaseColumns._ID));
                    int timestamp = c2.getInt(c2.getColumnIndex(KEY_DL_TIMESTAMP));
                    int status = c2.getInt(c2.getColumnIndex(KEY_DL_STATUS));
                    int connType = c2.getInt(c2.getColumnIndex(KEY_DL_CONNTYPE));
                    Log.v(LOG_TAG, new StringBuilder()
                            .append("failure id: ").append(fId).append(", timestamp: ").append(timestamp)
                            .append(" ,status: ").append(status).append(" ,connType: ").append(connType).toString());
                    writer.beginObject();
                    writer.name(KEY_DL_TIMESTAMP).value(timestamp);
                    writer.name(KEY_DL_STATUS).value(status);
                    writer.name(KEY_DL_CONNTYPE).value(connType);
                    writer.endObject();
                } while (c2.moveToNext());
                writer.endArray();
            }
            writer.endObject();
            // Closing the writer finishes the JSON into the StringWriter, which is only read after
            // the try block completes without error.
            writer.close();
        } catch (Exception e){
            e.printStackTrace();
            // Partial output already written to sw is discarded, and the fixed fallback string is
            // returned instead.
            return jsonStr;
        }finally {
            OptInOutHelper.checkCursorAndClose(c1);
            OptInOutHelper.checkCursorAndClose(c2);
        }
        jsonStr = sw.toString();
        Log.v(LOG_TAG, "genJsonFromDb: " + jsonStr);
        return jsonStr;

    }

    /**
     * Returns epoch milliseconds; setting the UTC zone does not change the millisecond value, only
     * how calendar fields would be read.
     */
    private long getCurrUtcTime(){
        TimeZone t = TimeZone.getTimeZone("UTC");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(t);
        long currTime = calendar.getTimeInMillis();
        return currTime;
    }

    /**
     * Returns the stored count for the given row id, or 0 when no row matches or the column cannot
     * be found.
     */
    private int getSuccCnt(SQLiteDatabase db , long id){
        int cnt = 0;

        String where = BaseColumns._ID + "=?";
        String[] whereArgs = new String[] {
                Long.toString(id)
        };
        String[] columns = new String[] {
                KEY_DL_DURATION_Time
        };

        Cursor cursor = db.query(STR_DL_SUCCESS_TBL, columns, where, whereArgs, null, null, null);
        try {
            if (cursor.moveToFirst()){
                cnt = cursor.getInt(cursor.getColumnIndex(KEY_DL_DURATION_Time));
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } finally {
            OptInOutHelper.checkCursorAndClose(cursor);
        }
        Log.v(LOG_TAG,"getSuccCnt: "+ cnt);
        return cnt;

    }

    /**
     * Looks up the row id for a range label through DBUtils.getId; updateSuccess takes a result of
     * 0 to mean that no row exists yet.
     */
    private long getSuccRowId(SQLiteDatabase db, String range){
        String whereClause = KEY_DL_DURATION_RANGE + "=?";
        String[] whereArgs = new String[] {
                range
        };
        return DBUtils.getId(db, STR_DL_SUCCESS_TBL, whereClause, whereArgs);
    }
}
