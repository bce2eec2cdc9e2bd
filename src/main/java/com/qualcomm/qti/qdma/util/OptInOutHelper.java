package com.qualcomm.qti.qdma.util;

import android.content.Context;
import android.database.Cursor;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.authmgr.providers.SMQContract.SMQSettingsContract;

/**
 * Reads the smq_settings rows (key, value) through the SMQ provider.
 */
public class OptInOutHelper {
    private static final String LOG_TAG = "OptInOutHelper";
    private static final String SELECTION_KEY = SMQSettingsContract.COL_KEY + "=?";

    private Context mContext;

    public OptInOutHelper(Context context) {
        mContext = context;
    }

    /**
     * True when smq_settings holds a row for key.
     */
    public boolean isKeyValid(String key) {
        Cursor cursor = null;
        try {
            cursor = querySetting(key);
            return !isCursorEmpty(cursor);
        } catch (Exception e) {
            Log.e(LOG_TAG, "isKeyValid: " + e.toString());
            return false;
        } finally {
            checkCursorAndClose(cursor);
        }
    }

    /**
     * True when the first row for key holds 1. A missing key reads as false; call isKeyValid first.
     */
    public boolean getDBValue(String key) {
        Cursor cursor = null;
        try {
            cursor = querySetting(key);
            if (!isCursorEmpty(cursor) && cursor.moveToFirst()) {
                return cursor.getInt(cursor.getColumnIndexOrThrow(SMQSettingsContract.COL_VALUE)) == 1;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "getDBValue: " + e.toString());
        } finally {
            checkCursorAndClose(cursor);
        }
        return false;
    }

    private Cursor querySetting(String key) {
        return mContext.getContentResolver().query(SMQSettingsContract.CONTENT_URI,
                new String[] {SMQSettingsContract.COL_VALUE}, SELECTION_KEY, new String[] {key},
                null);
    }

    /**
     * A null cursor counts as empty. The cursor is not closed.
     */
    public static boolean isCursorEmpty(Cursor cursor) {
        return cursor == null || cursor.getCount() == 0;
    }

    /**
     * Closes the cursor; null or already closed is fine.
     */
    public static void checkCursorAndClose(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }
}
