/*
 * Static helpers for the settings database: look up the _id of a matching row, or count rows
 * matching a selection.
 */
package com.qualcomm.qti.qdma.authmgr.providers;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.qualcomm.qti.qdma.util.OptInOutHelper;

public class DBUtils {
    public static final String[] PROJECTION_FOR_ID = {SMQSettingsSchema.COL_ID};

    /**
     * Queries only the _id column and returns it from the first matching row, or 0 when no row
     * matches.
     */
    public static long getId(SQLiteDatabase db, String table, String whereClause,
            String[] whereArgs) {
        Cursor cursor = db.query(table, PROJECTION_FOR_ID, whereClause, whereArgs, null, null,
                null);
        if (OptInOutHelper.isCursorEmpty(cursor)) {
            return 0;
        }
        try {
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
            return 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Delegates to DatabaseUtils.queryNumEntries; query is a WHERE clause without the keyword, and
     * null counts every row.
     */
    public static long numberEntries(SQLiteDatabase db, String table, String query,
            String[] args) {
        return DatabaseUtils.queryNumEntries(db, table, query, args);
    }
}
