/*
 * Stores licenses, the ISV apps they cover and data collectors with their per-source opt states in
 * one SQLite file, with two link tables (license to app, app to collector) that join rows by _id.
 * Callers get a shared helper from getInstance and pass in the SQLiteDatabase themselves; no
 * method here opens, closes or begins a transaction on it. setPfmlicenseInfo writes a license, an
 * app and their link, then walks a comma list of collectors, asking OptedStatusHandle for ids and
 * transition codes and storing them through setCollectorOpted, which also keeps a per-collector
 * opt-in count. rmOptInCollectors and deleteIsvApp remove those links and lower that count, and
 * deleteIsvApp then hands the license serial and collector ids to DMEFacade.authStopCamp. Row
 * lookups go through DBUtils.getId, and every caller treats a result of 0 as no matching row.
 */
package com.qualcomm.qti.qdma.authmgr.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;

import com.qualcomm.qti.innodme.DMEFacade;
import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.dme.DMENativeInterface;
import com.qualcomm.qti.qdma.util.OptInOutHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * The framework calls onCreate the first time the file named NAME is opened, and calls onUpgrade
 * or onDowngrade when VERSION differs from the stored version. Those two only log, so a file
 * created at one VERSION keeps that table layout.
 */
public class ServiceStatusOpenHelper extends SQLiteOpenHelper {
    private static final String LOG_TAG = "ServiceStatusOpenHelper";
    /**
     * File name handed to SQLiteOpenHelper; one file holds all six tables created in onCreate.
     */
    private static final String NAME = "SMQService.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade for existing files, which only logs, so
     * new columns added to onCreate would not appear in files that already exist.
     */
    public static final int VERSION = 1;

    /* IsvLicense Table */
    private static final String LICENSE_TBL = "IsvLicenseTbl";
    /**
     * INTEGER PRIMARY KEY makes _id an alias of the SQLite rowid, so insertOrThrow returns this
     * value and the link tables store it.
     */
    private static final String LN_TBL_ID = "_id";
    /**
     * Serial used as the natural key of a license: getLicensePid, getCursorIvsAppsByLicense and
     * delItemOnTable all match on this column.
     */
    private static final String LN_TBL_LN = "LicenseSN";
    /**
     * getLicenseSNFromLicenseTbl(String) matches its argument against this column to find a
     * serial.
     */
    private static final String LN_TBL_ISV_INFORMATION = "isv_info";
    /**
     * Holds the fid list joined with commas, for example "a,b", or an empty string when
     * setPfmlicenseInfo gets no fids.
     */
    private static final String LN_TBL_FID = "fid";
    /**
     * Wall-clock milliseconds taken from Calendar when the license row is inserted.
     */
    private static final String LN_TBL_CREATED_AT = "created_at";
    /**
     * Declared TEXT; setPfmlicenseInfo stores the long expiry as its decimal string.
     */
    private static final String LN_TBL_EXPIRATION = "expiration";

    /* Isv app Table */
    private static final String ISVAPP_TBL = "IsvAppTbl";
    private static final String ISVAPP_TBL_ID = "_id";
    /**
     * App name is the lookup key for getIsvAppPid, so it is how updateSingleColumn,
     * rmOptInCollectors and deleteIsvApp find an app row.
     */
    private static final String ISVAPP_TBL_NAME = "name";
    /**
     * Integer written from the optType argument of setPfmlicenseInfo when the app row is first
     * inserted.
     */
    private static final String ISVAPP_TBL_OPT_TYPE = "optinType";
    private static final String ISVAPP_TBL_APP_INFORMATION = "appInfo";
    /**
     * Filled from the encode argument of setPfmlicenseInfo.
     */
    private static final String ISVAPP_TBL_APP_HASH = "appHash";

    /* Collector's  Table */
    private static final String COLLECTORS_TBL = "Collectors";
    private static final String COLLECTORS_TBL_ID = "_id";
    /**
     * Holds the collector's name; getCollectorId(String), deleteCollectors and
     * getCursorIvsAppsByCollector match on this column, not on the numeric id.
     */
    private static final String COLLECTORS_TBL_COLLECTOR_NAME = "collector";
    /**
     * Numeric collector id from OptedStatusHandle.getCollId; getCollectorId(int) matches on this
     * column, and most opt-state methods look collectors up this way.
     */
    private static final String COLLECTORS_TBL_COLLECTOR_ID = "collector_id";
    /**
     * Last transition code chosen by OptedStatusHandle.getNewTransStatus or
     * getPriorityOptedStatus; getCurrentTransStatus reads it back as input for the next
     * transition.
     */
    private static final String COLLECTORS_TBL_TRANS_STATUS = "trans_status";
    /**
     * Number of apps opted in to this collector: setCollectorOpted raises it for an app not yet
     * linked, and rmOptInCollectors and deleteIsvApp lower it or reset it to 0.
     */
    private static final String COLLECTORS_TBL_REF_COUNT = "optin_cnt";
    private static final String COLLECTORS_TBL_SERVER_ENABLED = "serverEnabled";
    /**
     * Per-source opt states; setCollectorOpted writes whichever column name
     * OptedStatusHandle.getOptedKey returns, and getPriorityOptedStatus ranks these four columns
     * to pick a transition code.
     */
    private static final String COLLECTORS_TBL_GLB_OPT = "glb_opt";
    private static final String COLLECTORS_TBL_ISV_OPT = "isv_opt";
    /**
     * Read by getPriorityOptedStatus, where 2 and 1 here give codes 8 and 7 when the global and
     * ISV columns are both 0.
     */
    private static final String COLLECTORS_TBL_SVR_OPT = "svr_opt";
    /**
     * Checked by bRegisteredCollector and bLtcRegistered, where any non-zero value counts as
     * registered.
     */
    private static final String COLLECTORS_TBL_LTC_DEF_OPT = "ltc_def_opt";

    /* Relation License Table */
    private static final String RELATION_LICENSE_APP_TBL = "Relation_License_App";
    private static final String RATION_TBL_ID = "_id";
    /**
     * _id of a row in IsvLicenseTbl.
     */
    private static final String RATION_TBL_LICENSE_ROW_ID = "licenseRow_id";
    /**
     * _id of a row in IsvAppTbl; deleteIsvApp and getLicenseIdFromRelationLicenseApp search on
     * this column.
     */
    private static final String RATION_TBL_APP_ROW_ID = "AppRow_id";

    /* Relation App Collector Table */
    private static final String RELATION_APP_COLLECTOR_TBL = "Relation_App_Collector";
    private static final String CO_RATION_TBL_ID = "_id";
    /**
     * _id of a row in IsvAppTbl; same column name as in the license link table.
     */
    private static final String CO_RATION_TBL_APP_ROW_ID = "AppRow_id";
    /**
     * _id of a row in the Collectors table, not the numeric collector_id.
     */
    private static final String CO_RATION_TBL_COLLECTOR_ROW_ID = "collectorRow_id";

    /**
     * Shared instance created on first getInstance call and kept for the life of the process.
     */
    private static ServiceStatusOpenHelper mInstance = null;

    /**
     * Synchronized so two threads racing on the first call cannot each build a helper; the
     * application context is stored so the helper does not hold on to an Activity or Service
     * context.
     */
    public static synchronized ServiceStatusOpenHelper getInstance(Context ctx) {
        if (mInstance == null) {
            mInstance = new ServiceStatusOpenHelper(ctx.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * Public, so code that calls it directly gets a separate helper outside the getInstance
     * singleton; the null argument selects the default CursorFactory.
     */
    public ServiceStatusOpenHelper(Context context) {
        super(context, NAME, null, VERSION);
    }

    /**
     * Runs only when the database file does not exist yet; SQLiteOpenHelper wraps it in a
     * transaction, so a failed CREATE leaves no partial schema behind.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(LOG_TAG, "onCreate");
        // smq_settings has no primary key, so the same key can appear in more than one row; no
        // column constants exist for it and deleteAllTable does not clear it.
        db.execSQL("CREATE TABLE smq_settings("
                + "key           CHAR(50)  , \n"
                + "value           INTEGER  \n"
                + ")");

        // License rows; nothing in the schema makes LicenseSN unique, so setPfmlicenseInfo checks
        // getLicensePid before inserting.
        db.execSQL("CREATE TABLE " + LICENSE_TBL   + "("
                + LN_TBL_ID                           + " INTEGER PRIMARY KEY, "
                + LN_TBL_LN                           + " TEXT, "
                + LN_TBL_ISV_INFORMATION              + " TEXT, "
                + LN_TBL_FID                          + " TEXT, "
                + LN_TBL_CREATED_AT                   + " INTEGER, "
                + LN_TBL_EXPIRATION                   + " TEXT" + ")");

        // App rows; name is not declared unique, so setPfmlicenseInfo checks getIsvAppPid before
        // inserting.
        db.execSQL("CREATE TABLE " + ISVAPP_TBL    + "("
                + ISVAPP_TBL_ID                       + " INTEGER PRIMARY KEY, "
                + ISVAPP_TBL_NAME                     + " TEXT, "
                + ISVAPP_TBL_OPT_TYPE                 + " INTEGER, "
                + ISVAPP_TBL_APP_INFORMATION          + " TEXT, "
                + ISVAPP_TBL_APP_HASH                 + " TEXT" + ")");

        // Link table with no foreign keys or unique pair constraint; setPfmlicenseInfo keeps one
        // row per license/app pair by looking it up with getRelationId first.
        db.execSQL("CREATE TABLE " + RELATION_LICENSE_APP_TBL   + "("
                + RATION_TBL_ID                       + " INTEGER PRIMARY KEY, "
                + RATION_TBL_LICENSE_ROW_ID           + " INTEGER, "
                + RATION_TBL_APP_ROW_ID               + " INTEGER" + ")");

        // One row per collector is kept by setCollectorOpted looking the collector_id up before
        // inserting; the schema itself allows duplicates.
        db.execSQL("CREATE TABLE " + COLLECTORS_TBL + "("
                + COLLECTORS_TBL_ID                   + " INTEGER PRIMARY KEY, "
                + COLLECTORS_TBL_COLLECTOR_NAME       + " TEXT, "
                + COLLECTORS_TBL_COLLECTOR_ID         + " INTEGER, "
                + COLLECTORS_TBL_TRANS_STATUS         + " INTEGER, "
                + COLLECTORS_TBL_REF_COUNT            + " INTEGER, "
                + COLLECTORS_TBL_SERVER_ENABLED       + " INTEGER, "
                + COLLECTORS_TBL_GLB_OPT              + " INTEGER, "
                + COLLECTORS_TBL_ISV_OPT              + " INTEGER, "
                + COLLECTORS_TBL_SVR_OPT              + " INTEGER, "
                + COLLECTORS_TBL_LTC_DEF_OPT          + " INTEGER" + ")");

        // App-to-collector links; deleteCollectors removes every row for a collector, while
        // delCollectorsRelationerItem removes one app/collector pair.
        db.execSQL("CREATE TABLE " + RELATION_APP_COLLECTOR_TBL   + "("
                + CO_RATION_TBL_ID                    + " INTEGER PRIMARY KEY, "
                + CO_RATION_TBL_APP_ROW_ID            + " INTEGER, "
                + CO_RATION_TBL_COLLECTOR_ROW_ID      + " INTEGER" + ")");
    }

    /**
     * Only logs, so raising VERSION leaves the existing tables and data as they were.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(LOG_TAG, "onUpgrade() upgrade db from version " + oldVersion + " to " + newVersion);
    }

    /**
     * Overriding this replaces the base class behaviour of throwing on a version downgrade, so
     * opening a file written with a higher VERSION only logs.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(LOG_TAG, "onDowngrade() downgrade db from version " + oldVersion + " to " + newVersion);
    }

    /**
     * Steps run in a fixed order because each needs row ids from the step before: license row, app
     * row, license/app link, then one collector row and one app/collector link per collector in
     * collectorList. No transaction is opened here, so an insert failure returns early and keeps
     * whatever earlier steps already wrote.
     */
    public void setPfmlicenseInfo(SQLiteDatabase db, String isvApp, String collectorList, long expireds, ArrayList<String> fids, String licenseSN,
                                  String isvInfo, int optType, String appInfo, String encode) {
        // Stays empty when fids is null or empty, so the fid column then holds "" instead of NULL;
        // ["a","b"] becomes "a,b".
        String joinedFid = "";
        StringBuffer logMsg = new StringBuffer("setPfmlicenseInfo() ");
        logMsg.append("isvApp: ").append(isvApp).append(", ln: ").append(licenseSN).append(", collectorList: ").append(collectorList);
        Log.d(LOG_TAG, logMsg.toString());

        // 0 means the serial is not stored yet and a new license row will be inserted below.
        long id = getLicensePid(db, licenseSN);

        if (fids != null && !fids.isEmpty()) {
            joinedFid = TextUtils.join(",", fids);
        }
        // Expiry is kept as text, so 86400000 is stored as "86400000".
        String expiredStr = Long.toString(expireds);
        Calendar calendar = Calendar.getInstance();
        long created_at = calendar.getTimeInMillis();

        Log.v(LOG_TAG, "setPfmlicenseInfo() LN_TBL id: " + id);

        // These values are written only when the license is new; for an existing serial the stored
        // row keeps its own isv_info, fid, created_at and expiration.
        ContentValues LN_values = new ContentValues();
        LN_values.put(LN_TBL_LN, licenseSN);
        LN_values.put(LN_TBL_ISV_INFORMATION, isvInfo);
        LN_values.put(LN_TBL_FID, joinedFid);
        LN_values.put(LN_TBL_CREATED_AT, created_at);
        LN_values.put(LN_TBL_EXPIRATION, expiredStr);

        long licenseTblRowId;
        // Existing license: the row is read only to log its serial, and its _id is reused for the
        // link below.
        if (id != 0) {
            String getLicense = "";
            String[] projection = { LN_TBL_LN, LN_TBL_CREATED_AT };
            String selection = LN_TBL_ID + "=?";
            String[] selectionArgs = { Long.toString(id) };
            Cursor cursor = db.query(
                    LICENSE_TBL,  // The table to query
                    projection,  // The array of columns to return (pass null to get all)
                    selection,  // The columns for the WHERE clause
                    selectionArgs,  // The values for the WHERE clause
                    null,  // don't group the rows
                    null,  // don't filter by row groups
                    null // The sort order
            );
            try {
                // moveToFirst is false when the row is gone, leaving getLicense empty;
                // IllegalArgumentException from getColumnIndexOrThrow-style lookups is caught so
                // the cursor is still closed in finally.
                if (cursor.moveToFirst()) {
                    getLicense    = cursor.getString(cursor.getColumnIndex(LN_TBL_LN));
                    long getCreated_at = cursor.getLong(cursor.getColumnIndex(LN_TBL_CREATED_AT));
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } finally {
                OptInOutHelper.checkCursorAndClose(cursor);
            }
            Log.v(LOG_TAG, "setPfmlicenseInfo() getLN: " + getLicense);

            licenseTblRowId = id;
        } else {
            // insertOrThrow throws instead of returning -1, so a failed insert is caught here and
            // the method stops before any app or link row is written.
            try {
                // Insert the new row, returning the primary key value of the new row
                licenseTblRowId = db.insertOrThrow(LICENSE_TBL, null, LN_values);
                Log.v(LOG_TAG, "setPfmlicenseInfo() LICENSE_TBL insert, newRowId: " + licenseTblRowId);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }

        // Apps are matched by name; 0 means the app row must be inserted.
        long isvAppId = getIsvAppPid(db, isvApp);
        Log.v(LOG_TAG, "setPfmlicenseInfo() ISVAPP_TBL id: " + isvAppId);

        ContentValues ISVAPP_values = new ContentValues();
        ISVAPP_values.put(ISVAPP_TBL_NAME, isvApp);
        ISVAPP_values.put(ISVAPP_TBL_OPT_TYPE, optType);
        ISVAPP_values.put(ISVAPP_TBL_APP_INFORMATION, appInfo);
        ISVAPP_values.put(ISVAPP_TBL_APP_HASH, encode);

        long appTblRowId;
        // An existing app row is reused as stored, so optType, appInfo and encode from this call
        // are not written to it.
        if (isvAppId != 0) {
            appTblRowId = isvAppId;
        } else {
            // On failure the method returns with the license row already written and no app row or
            // link.
            try {
                // Insert the new row, returning the primary key value of the new row
                appTblRowId = db.insertOrThrow(ISVAPP_TBL, null, ISVAPP_values);
                Log.v(LOG_TAG, "setPfmlicenseInfo() ISVAPP_TBL insert, newRowId: " + appTblRowId);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }

        // isvAppId is reused here to hold the link row id for this license/app pair, 0 when the
        // pair is not linked yet.
        isvAppId = getRelationId(db, Long.toString(licenseTblRowId), Long.toString(appTblRowId));
        Log.v(LOG_TAG, "setPfmlicenseInfo() RELATION_LICENSE_APP_TBL id: " + isvAppId);

        ContentValues RelationValues = new ContentValues();
        RelationValues.put(RATION_TBL_LICENSE_ROW_ID, licenseTblRowId);
        RelationValues.put(RATION_TBL_APP_ROW_ID, appTblRowId);

        // For an existing pair the update writes the same two ids back; otherwise one new link row
        // is inserted.
        if (isvAppId != 0) {
            String where_condition = RATION_TBL_ID + "=" + isvAppId;
            int ret = db.update(
                    RELATION_LICENSE_APP_TBL,
                    RelationValues,
                    where_condition,
                    null);
            Log.v(LOG_TAG, "setPfmlicenseInfo() relation update ret: " + ret);
        } else {
            try {
                // Insert the new row, returning the primary key value of the new row
                long rationTblRowId = db.insertOrThrow(RELATION_LICENSE_APP_TBL, null, RelationValues);
                Log.v(LOG_TAG, "setPfmlicenseInfo() RELATION_TBL insert, newRowId: " + rationTblRowId);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
        // A null list skips all collector handling; String.split drops trailing empty parts, so
        // "12,34," gives ["12","34"], while "" gives [""] and still runs the loop once.
        if (collectorList != null) {
            String[] collectors = collectorList.split(",");
            if (collectors.length > 0) {
                OptedStatusHandle optedHandler = OptedStatusHandle.getInstance();
                for (String collector : collectors) {
                    Log.d(LOG_TAG, "setPfmlicenseInfo(), collector: " + collector);
                    // Each list entry may be a name or a decimal id; OptedStatusHandle.getCollId
                    // turns it into the numeric collector_id used for lookups.
                    int collectorId = optedHandler.getCollId(collector);
                    // Returns 0 when no collector row with this collector_id exists yet.
                    int curTransStatus = getCurrentTransStatus(db, collectorId);
                    int newTransStatus;
                    // When optType is 1 and the stored transition is 1, the new code is derived
                    // from the four stored opt columns by getPriorityOptedStatus, with 2 as the
                    // fallback; every other case is decided by
                    // OptedStatusHandle.getNewTransStatus.
                    if ((optType == 1) && (curTransStatus == 1)) {
                        newTransStatus = getPriorityOptedStatus(db, collectorId, 2);
                    } else {
                        newTransStatus = optedHandler.getNewTransStatus(collectorId, optType, curTransStatus, 2);
                    }
                    // Column name that setCollectorOpted will set to 2 for this collector.
                    String optKey = optedHandler.getOptedKey(optType);

                    String collName = collector;
                    // An all-digit entry such as "12" is replaced by the name
                    // OptedStatusHandle.getCollectorName returns, so the collector column stores a
                    // name; an entry like "abc" is kept as given.
                    if (collector.matches("\\d+")) {
                        collName = optedHandler.getCollectorName(collector);
                    }

                    // Must run before the app/collector link below is inserted: setCollectorOpted
                    // raises optin_cnt only when getCollRelationId finds no link yet for this app.
                    // Returns the collector row _id, or 0 if its insert threw.
                    long optedCollectorId = setCollectorOpted(db, collName, collectorId, newTransStatus, optKey, 2, appTblRowId);
                    // The relation id looked up here is only logged; the same lookup is repeated
                    // below to choose update or insert.
                    if (optedCollectorId != 0) {
                        long relId = getCollRelationId(db, Long.toString(appTblRowId), Long.toString(optedCollectorId));
                        Log.v(LOG_TAG, "setPfmlicenseInfo() getCollRelationId relId: " + relId);
                    }
                    // save into CO_RATION_TBL to link background service and ISV-Apps.
                    ContentValues co_values = new ContentValues();
                    // The link stores row ids, not the numeric collector_id; optedCollectorId is 0
                    // when setCollectorOpted failed to insert.
                    co_values.put(CO_RATION_TBL_APP_ROW_ID, appTblRowId);
                    co_values.put(CO_RATION_TBL_COLLECTOR_ROW_ID, optedCollectorId);

                    // Existing pair gets the same two ids written back; a missing pair gets a new
                    // row.
                    long id2 = getCollRelationId(db, Long.toString(appTblRowId), Long.toString(optedCollectorId));
                    Log.v(LOG_TAG, "setPfmlicenseInfo() getCollRelationId id: " + id2);

                    if (id2 != 0) {
                        String where_condition = CO_RATION_TBL_ID + "=" + id2;
                        db.update(
                                RELATION_APP_COLLECTOR_TBL,
                                co_values,
                                where_condition,
                                null);
                    } else {
                        try {
                            // Insert the new row, returning the primary key value of the new row
                            long rationCollTblRowId = db.insertOrThrow(RELATION_APP_COLLECTOR_TBL, null, co_values);
                            Log.v(LOG_TAG, "setPfmlicenseInfo() RELATION_APP_COLLECTOR_TBL insert, newRowId: " + rationCollTblRowId);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Returning here skips every remaining collector in the list, while
                            // rows already written for earlier collectors stay.
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * For each listed collector linked to isvApp, removes that link and lowers the collector's
     * optin_cnt; when the count is 1 or less it instead resets the transition and opt columns. For
     * a count of 3 the row ends with 2; for a count of 1 it ends with 0 and a new transition code.
     * The notify flag is only logged.
     */
    public void rmOptInCollectors(SQLiteDatabase db, String isvApp, String collectorList, boolean notify) {
        StringBuffer logMsg = new StringBuffer("rmOptInCollectors() ");
        logMsg.append("isvApp: ").append(isvApp).append(", collectorList: ").append(collectorList).append(", notify: ").append(notify);
        Log.d(LOG_TAG, logMsg.toString());
        // An unknown app gives 0, and the related_Id check below then skips each collector unless
        // a link row holds app id 0.
        long isvApp_id = getIsvAppPid(db, isvApp);
        Log.d(LOG_TAG, "rmOptInCollectors() isvApp id: " + isvApp_id);

        if (collectorList != null) {
            String[] collectors = collectorList.split(",");
            if (collectors.length > 0) {
                OptedStatusHandle optedHandler = OptedStatusHandle.getInstance();
                for (String collector : collectors) {
                    int collectorId = optedHandler.getCollId(collector);
                    Log.d(LOG_TAG, "rmOptInCollectors(), collector: " + collectorId);
                    // Looks the collector up by numeric collector_id and returns its row _id, 0
                    // when absent.
                    long collectorDb_id = getCollectorId(db, collectorId);
                    Log.d(LOG_TAG, "rmOptInCollectors() collecor collectorDb_id: " + collectorDb_id);

                    long related_Id = getCollRelationId(db, Long.toString(isvApp_id), Long.toString(collectorDb_id));
                    Log.d(LOG_TAG, "rmOptInCollectors() relatedId id: " + related_Id);

                    // Both the collector row and its link to this app must exist; otherwise the
                    // collector is left untouched.
                    if ((collectorDb_id > 0) && (related_Id > 0)) {
                        // The link is deleted before the count is read; the count lives on the
                        // collector row, so the order does not change the value read.
                        delCollectorsRelationerItem(db, collectorDb_id, isvApp_id);
                        int optin_cnt = getOptinCntFromCollectors(db, collectorDb_id);
                        // More than one app still counts toward this collector, so only the count
                        // drops by one.
                        if (optin_cnt > 1) {
                            Log.d(LOG_TAG, "rmOptInCollectors() collectors update: " + collectorDb_id);
                            ContentValues collector_values = new ContentValues();
                            // The update also writes the list entry, as given, into the collector
                            // column.
                            collector_values.put(COLLECTORS_TBL_COLLECTOR_NAME, collector);
                            optin_cnt--;
                            collector_values.put(COLLECTORS_TBL_REF_COUNT, optin_cnt);

                            String where_condition = COLLECTORS_TBL_ID + "=" + collectorDb_id;
                            db.update(
                                    COLLECTORS_TBL,
                                    collector_values,
                                    where_condition,
                                    null);
                        } else {
                            Log.d(LOG_TAG, "rmOptInCollectors() UNSET the isvDB col");
                            ContentValues collector_values = new ContentValues();
                            // The transition comes from OptedStatusHandle.getNewTransStatus with
                            // the stored code as input, as in setPfmlicenseInfo but with different
                            // type and value arguments.
                            int curTransStatus = getCurrentTransStatus(db, collectorId);
                            collector_values.put(COLLECTORS_TBL_TRANS_STATUS, optedHandler.getNewTransStatus(collectorId, 3, curTransStatus, 1));
                            // Sets isv_opt to 1 and clears the count in the same update as the
                            // transition code.
                            collector_values.put(COLLECTORS_TBL_ISV_OPT, 1);
                            collector_values.put(COLLECTORS_TBL_REF_COUNT, 0);

                            String where_condition = COLLECTORS_TBL_ID + "=" + collectorDb_id;
                            db.update(
                                    COLLECTORS_TBL,
                                    collector_values,
                                    where_condition,
                                    null);
                        }
                    }
                }
            }
        }
    }


    /**
     * Update Table for a specific database column
     *  @param db The database object.
     * @param table The database table
     * @param caller The package name specifying a row.
     * @param updateField The name of the target column.
     * @param changeValue The replace value for the specified column.
     */
    public void updateSingleColumn(SQLiteDatabase db, String table, String caller, String updateField, String changeValue) {
        // The row id comes from getIsvAppPid, so caller is always looked up by name in the app
        // table and that _id is then matched in whichever table is passed.
        Log.d(LOG_TAG, "updateSingleColumn() ");
        // Unknown caller gives 0 and nothing is updated.
        long id = getIsvAppPid(db, caller);
        if (id != 0) {
            ContentValues values = new ContentValues();
            // changeValue goes in as a string; SQLite column affinity stores numeric text such as
            // "5" as an integer in an INTEGER column.
            values.put(updateField, changeValue);
            try {
                int ret = db.update(
                        table,
                        values,
                        "_id = ?",
                        new String[] { String.valueOf(id) });
                Log.d(LOG_TAG, "updateSingleColumn() " + updateField + " update ret: " + ret);
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Get cursor of installed ISV Apps by specific license.
     * @param db The database object.
     * @param licenseSN The target license.
     * @return Cursor has matching license.
     */
    public Cursor getCursorIvsAppsByLicense(SQLiteDatabase db, String licenseSN){
        Log.d(LOG_TAG, "getCursorIvsAppsByLicense() LN: " + licenseSN);
        // Joins license, link and app rows for one serial; SELECT * returns the columns of all
        // three tables, so names such as _id and AppRow_id occur more than once in the result.
        // Matching is by exact serial through a bound argument.
        Cursor c = db.rawQuery("SELECT * FROM " + LICENSE_TBL
                + " INNER JOIN " + RELATION_LICENSE_APP_TBL + " ON "
                + LICENSE_TBL + "." + LN_TBL_ID + "=" + RELATION_LICENSE_APP_TBL + "." + RATION_TBL_LICENSE_ROW_ID
                + " INNER JOIN " + ISVAPP_TBL + " ON "
                + RELATION_LICENSE_APP_TBL + "." + RATION_TBL_APP_ROW_ID + "=" + ISVAPP_TBL + "." + ISVAPP_TBL_ID
                + " WHERE " + LICENSE_TBL + "." + LN_TBL_LN + "=?", new String[] {licenseSN});

        // No matches give null instead of an empty cursor, so callers must check for null; a
        // non-null cursor is left open for the caller to close.
        if (OptInOutHelper.isCursorEmpty(c)) {
            Log.e(LOG_TAG, "getCursorIvsAppsByLicense() cursorEmpty !! : ");
            return null;
        }
        return c;
    }

    /**
     * Get cursor of specific collector installed ISV Apps.
     * @param db The database object.
     * @param collector The target collector.
     * @return Cursor has ISV App information.
     */
    public Cursor getCursorIvsAppsByCollector(SQLiteDatabase db, String collector){
        Log.d(LOG_TAG, "getCursorIvsAppsByCollector() collector: " + collector);
        // Matches the collector column, which holds the name, so passing a numeric id only matches
        // a row whose name is that text; the result carries the columns of all three joined
        // tables.
        Cursor c = db.rawQuery("SELECT * FROM " + ISVAPP_TBL
                + " INNER JOIN " + RELATION_APP_COLLECTOR_TBL + " ON "
                + ISVAPP_TBL + "." + ISVAPP_TBL_ID + "=" + RELATION_APP_COLLECTOR_TBL + "." + CO_RATION_TBL_APP_ROW_ID
                + " INNER JOIN " + COLLECTORS_TBL + " ON "
                + RELATION_APP_COLLECTOR_TBL + "." + CO_RATION_TBL_COLLECTOR_ROW_ID + "=" + COLLECTORS_TBL + "." + COLLECTORS_TBL_ID
                + " WHERE " + COLLECTORS_TBL + "." + COLLECTORS_TBL_COLLECTOR_NAME + "=?", new String[] {collector});
        // Null on no match; a returned cursor must be closed by the caller.
        if (OptInOutHelper.isCursorEmpty(c)) {
            Log.e(LOG_TAG, "getCursorIvsAppsByCollector() cursorEmpty !! : ");
            return null;
        }
        return c;
    }

    /**
     * Scans through all contents of the table.
     */
    public void getTableAllCulumns(SQLiteDatabase db, String table) {
        // Debug dump of one table to the log. table is concatenated into the SQL, not bound, so it
        // must be a table name; the string built by SQLiteQueryBuilder below is only logged, and
        // the rawQuery above is what gets read.
        String selectQuery = "SELECT  * FROM " + table;
        Log.d(LOG_TAG, "getTableAllCulumns() selectQuery: " + selectQuery);

        Cursor c = db.rawQuery(selectQuery, null);
        String queryStr = SQLiteQueryBuilder.buildQueryString(
                false, // distinct
                table,
                null, // The SELECT columns
                null, // The WHERE clause
                null, // The GROUP BY columns
                null, // The HAVING clause
                null, // The ORDER BY clause
                null);// The LIMIT clause
        Log.d(LOG_TAG, "getTableAllCulumns() queryStr: " + queryStr);

        // An empty table logs a warning and returns before the loop.
        if (OptInOutHelper.isCursorEmpty(c)) {
            Log.w(LOG_TAG, "getTableAllCulumns() cursorEmpty !!: ");
            return;
        }

        try {
            // The column set is chosen by comparing table to the five table constants; any other
            // table, such as smq_settings, is iterated without logging anything.
            if (c.moveToFirst()) {
                do {
                    if (table.equals(LICENSE_TBL)) {
                        int id = c.getInt(c.getColumnIndex(LN_TBL_ID));
                        String licenseSN = c.getString(c.getColumnIndex(LN_TBL_LN));
                        String isvInfo = c.getString(c.getColumnIndex(LN_TBL_ISV_INFORMATION));
                        String fids = c.getString(c.getColumnIndex(LN_TBL_FID));
                        long create_at = c.getLong(c.getColumnIndex(LN_TBL_CREATED_AT));
                        String expired = c.getString(c.getColumnIndex(LN_TBL_EXPIRATION));

                        StringBuffer logMsg = new StringBuffer();
                        logMsg.append("getLICENSE_TBL() id: ").append(id).append(", ln: ").append(licenseSN).append(", fids: ").append(fids);
                        logMsg.append(", isvInfo: ").append(isvInfo).append(", ca: ").append(create_at).append(", exp: ").append(expired);

                        Log.d(LOG_TAG, logMsg.toString());
                    } else if (table.equals(ISVAPP_TBL)) {
                        int id = c.getInt(c.getColumnIndex(ISVAPP_TBL_ID));
                        String isvApp = c.getString(c.getColumnIndex(ISVAPP_TBL_NAME));
                        int optinType = c.getInt(c.getColumnIndex(ISVAPP_TBL_OPT_TYPE));
                        String appInfo = c.getString(c.getColumnIndex(ISVAPP_TBL_APP_INFORMATION));
                        String appHash = c.getString(c.getColumnIndex(ISVAPP_TBL_APP_HASH));

                        StringBuffer logMsg = new StringBuffer();
                        logMsg.append("getISVAPP_TBL() id: ").append(id).append(", isvApp: ").append(isvApp);
                        logMsg.append(", optinType: ").append(optinType).append(", appInfo: ").append(appInfo);
                        logMsg.append(", appHash: ").append(appHash);

                        Log.d(LOG_TAG, logMsg.toString());
                    } else if (table.equals(RELATION_LICENSE_APP_TBL)) {
                        int id = c.getInt(c.getColumnIndex(RATION_TBL_ID));
                        int licenseIdx = c.getInt(c.getColumnIndex(RATION_TBL_LICENSE_ROW_ID));
                        int appIdx = c.getInt(c.getColumnIndex(RATION_TBL_APP_ROW_ID));
                        StringBuffer logMsg = new StringBuffer();
                        logMsg.append("getRELATION_TBL() id: ").append(id).append(", lnIdx: ").append(licenseIdx).append(", appIdx: ").append(appIdx);
                        Log.d(LOG_TAG, logMsg.toString());
                    } else if (table.equals(COLLECTORS_TBL)) {
                        int id = c.getInt(c.getColumnIndex(COLLECTORS_TBL_ID));
                        String collector = c.getString(c.getColumnIndex(COLLECTORS_TBL_COLLECTOR_NAME));
                        int collId = c.getInt(c.getColumnIndex(COLLECTORS_TBL_COLLECTOR_ID));
                        int transState = c.getInt(c.getColumnIndex(COLLECTORS_TBL_TRANS_STATUS));
                        int optin_cnt = c.getInt(c.getColumnIndex(COLLECTORS_TBL_REF_COUNT));
                        int serverEnabled = c.getInt(c.getColumnIndex(COLLECTORS_TBL_SERVER_ENABLED));
                        int glbOpt = c.getInt(c.getColumnIndex(COLLECTORS_TBL_GLB_OPT));
                        int isvOpt = c.getInt(c.getColumnIndex(COLLECTORS_TBL_ISV_OPT));
                        int srvOpt = c.getInt(c.getColumnIndex(COLLECTORS_TBL_SVR_OPT));
                        int ltcOpt = c.getInt(c.getColumnIndex(COLLECTORS_TBL_LTC_DEF_OPT));

                        StringBuffer logMsg = new StringBuffer();
                        logMsg.append("getCOLLECTORS_TBL id: ").append(id).append(", name: ").append(collector).append(", collId: ").append(collId);
                        // OptedStatusHandle.convertTransStatus and convertOptedValue turn the
                        // stored codes into log text; the server switch uses the two-argument
                        // convertOptedValue with 1 as its first argument.
                        logMsg.append(", optin_cnt: ").append(optin_cnt).append(", transState: ").append(OptedStatusHandle.convertTransStatus(transState));
                        logMsg.append(", SVR_SW: ").append(OptedStatusHandle.convertOptedValue(1, serverEnabled));
                        logMsg.append(", GLB-OPT: ").append(OptedStatusHandle.convertOptedValue(glbOpt));
                        logMsg.append(", ISV_OPT: ").append(OptedStatusHandle.convertOptedValue(isvOpt));
                        logMsg.append(", SVR-OPT: ").append(OptedStatusHandle.convertOptedValue(srvOpt));
                        logMsg.append(", LTC-DEF: ").append(OptedStatusHandle.convertOptedValue(ltcOpt));

                        Log.d(LOG_TAG, logMsg.toString());
                    } else if (table.equals(RELATION_APP_COLLECTOR_TBL)) {
                        int id = c.getInt(c.getColumnIndex(CO_RATION_TBL_ID));
                        int appIdx = c.getInt(c.getColumnIndex(CO_RATION_TBL_APP_ROW_ID));
                        int collectorIdx = c.getInt(c.getColumnIndex(CO_RATION_TBL_COLLECTOR_ROW_ID));
                        StringBuffer logMsg = new StringBuffer();
                        logMsg.append("getRELATION_APP_COL_TBL() id: ").append(id).append(", appIdx: ").append(appIdx).append(", collectorIdx: ").append(collectorIdx);
                        Log.d(LOG_TAG, logMsg.toString());
                    }
                } while (c.moveToNext());
            }
        } finally {
            // There is no catch here, so a failing getColumnIndex lookup still closes the cursor
            // and then propagates to the caller.
            OptInOutHelper.checkCursorAndClose(c);
        }
    }

    /**
     * Log all data of a collector from the collector table.
     * @param db The database object.
     * @param collectorId The target collector.
     */
    public void collectorDbInfo(SQLiteDatabase db, int collectorId) {
        // Defaults stay 0 or null in the log line if the row is gone between the id lookup and the
        // query.
        String name = null;
        int glbOpt = 0;
        int isvOpt = 0;
        int trans = 0;
        int svrOpt = 0;
        int ltcDefOpt = 0;
        int enabled = 0;
        int optin_cnt = 0;
        // collectorId is the numeric collector_id; the row _id found here is what the query below
        // selects on.
        long id = getCollectorId(db, collectorId);
        if (id != 0) {
            String selection = COLLECTORS_TBL_ID + "=?";
            String[] selectionArgs = {Long.toString(id)};
            String[] projection = {
                    COLLECTORS_TBL_COLLECTOR_NAME,
                    COLLECTORS_TBL_TRANS_STATUS,
                    COLLECTORS_TBL_REF_COUNT,
                    COLLECTORS_TBL_SERVER_ENABLED,
                    COLLECTORS_TBL_GLB_OPT,
                    COLLECTORS_TBL_ISV_OPT,
                    COLLECTORS_TBL_SVR_OPT,
                    COLLECTORS_TBL_LTC_DEF_OPT
            };
            Cursor cursor = db.query(
                    COLLECTORS_TBL,  // The table to query
                    projection,  // The array of columns to return (pass null to get all)
                    selection,  // The columns for the WHERE clause
                    selectionArgs,  // The values for the WHERE clause
                    null,  // don't group the rows
                    null,  // don't filter by row groups
                    null // The sort order
            );
            try {
                // Only the first matching row is read.
                if (cursor.moveToFirst()) {
                    name = cursor.getString(cursor.getColumnIndex(COLLECTORS_TBL_COLLECTOR_NAME));
                    trans = cursor.getInt(cursor.getColumnIndex(COLLECTORS_TBL_TRANS_STATUS));
                    optin_cnt = cursor.getInt(cursor.getColumnIndex(COLLECTORS_TBL_REF_COUNT));
                    enabled = cursor.getInt(cursor.getColumnIndex(COLLECTORS_TBL_SERVER_ENABLED));
                    glbOpt = cursor.getInt(cursor.getColumnIndex(COLLECTORS_TBL_GLB_OPT));
                    isvOpt = cursor.getInt(cursor.getColumnIndex(COLLECTORS_TBL_ISV_OPT));
                    svrOpt = cursor.getInt(cursor.getColumnIndex(COLLECTORS_TBL_SVR_OPT));
                    ltcDefOpt = cursor.getInt(cursor.getColumnIndex(COLLECTORS_TBL_LTC_DEF_OPT));
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } finally {
                OptInOutHelper.checkCursorAndClose(cursor);
            }
            StringBuffer logMsg = new StringBuffer();
            // The logged id is the numeric collectorId passed in, not the row _id.
            logMsg.append("collectorDB info id: ").append(collectorId).append(", name: ").append(name).append(", optin_cnt: ").append(optin_cnt);
            logMsg.append(", transState: ").append(OptedStatusHandle.convertTransStatus(trans));
            logMsg.append(", SVR_SW: ").append(OptedStatusHandle.convertOptedValue(1, enabled));
            logMsg.append(", GLB-OPT: ").append(OptedStatusHandle.convertOptedValue(glbOpt));
            logMsg.append(", ISV_OPT: ").append(OptedStatusHandle.convertOptedValue(isvOpt));
            logMsg.append(", SVR-OPT: ").append(OptedStatusHandle.convertOptedValue(svrOpt));
            logMsg.append(", LTC-DEF: ").append(OptedStatusHandle.convertOptedValue(ltcDefOpt));

            Log.d(LOG_TAG, logMsg.toString());
        } else {
            Log.d(LOG_TAG, "no collectorDB info: " + collectorId);
        }
    }

    /**
     * Delete all data from DB table.
     * @param db The database object.
     */
    public void deleteAllTable(SQLiteDatabase db) {
        // Each delete with a null where clause removes every row; smq_settings is left as it is.
        // Since the _id columns have no AUTOINCREMENT, new rows after an empty table start
        // numbering again from 1.
        Log.d(LOG_TAG, "deleteAllTable");
        // Five separate deletes with no transaction here, so a failure part-way leaves the later
        // tables still filled.
        db.delete(LICENSE_TBL,null, null);
        db.delete(ISVAPP_TBL, null, null);
        db.delete(RELATION_LICENSE_APP_TBL, null, null);
        db.delete(COLLECTORS_TBL, null, null);
        db.delete(RELATION_APP_COLLECTOR_TBL, null, null);
    }

    /**
     * Delete a specific collector permission.
     * @param db The database object.
     * @param collectorList The target collectors.
     */
    public void deleteCollectors(SQLiteDatabase db, String collectorList) {
        // Removes each listed collector's row and all its app links; license and app rows stay.
        // Entries are matched by name through getCollectorId(String), so "12" only removes a row
        // whose name is "12".
        Log.d(LOG_TAG, "deleteCollectors() collectorList: " + collectorList);
        if (collectorList != null) {
            // Split as in setPfmlicenseInfo: trailing empty parts are dropped, and an empty string
            // still yields one empty entry.
            String[] collectors = collectorList.split(",");
            if (collectors.length > 0) {
                for (String collector : collectors) {
                    // Uses the name overload, not the numeric collector_id one.
                    long id = getCollectorId(db, collector);
                    Log.d(LOG_TAG, "deleteCollectors(), collector: " + collector + ", id: " + id);
                    ContentValues values = new ContentValues();
                    values.put(COLLECTORS_TBL_COLLECTOR_NAME, collector);

                    if (id != 0) {
                        // The collector row goes first, then every link with its row id, so no
                        // link is left pointing at the deleted row.
                        delCollectorItem(db, id);

                        // delete the app relations as well
                        String RatioWhereClause ="collectorRow_id" + "=?";
                        // The literal column name equals CO_RATION_TBL_COLLECTOR_ROW_ID.
                        String[] RatioWhereArgs = { Long.toString(id) };
                        // Issue SQL statement.
                        db.delete(RELATION_APP_COLLECTOR_TBL, RatioWhereClause , RatioWhereArgs);
                        Log.d(LOG_TAG, "deleteCollectors(), removed");
                    } else {
                        Log.d(LOG_TAG, "deleteCollectors() " + collector + " not present");
                    }
                }
            }
        }
    }

    /**
     * Delete an ISV APP completely.
     * @param db The database object.
     * @param isvAppName The target ISV APP.
     */
    public void deleteIsvApp(SQLiteDatabase db, String isvAppName) {
        // Removes an app by name together with its collector links and license, adjusting each
        // linked collector's optin_cnt, then calls DMEFacade.authStopCamp with the license serial
        // and the numeric ids of those collectors. Nothing happens for an unknown name.
        String licenseSN = null;
        ArrayList<Integer> collectorList = new ArrayList<>();
        Log.d(LOG_TAG, "deleteIsvApp() isvAppName: " + isvAppName);

        // 0 when no app row has this name, which skips the whole method body.
        long id = getIsvAppPid(db, isvAppName);
        Log.d(LOG_TAG, "deleteIsvApp() ISVAPP_TBL id: " + id);

        if (id != 0) {
            /* Collectors linked to the app on the Relation_App_Collector table. */
            HashMap<Integer, Integer> appCollectors = new HashMap<>();

            // Keys of appCollectors are collector row ids, so a collector linked twice to this app
            // is handled once; each value is this app's own row id.
            Cursor cursor = null;
            String selection = CO_RATION_TBL_APP_ROW_ID + "=?";
            String[] selectionArgs = {Long.toString(id)};
            String[] projection = {
                    CO_RATION_TBL_COLLECTOR_ROW_ID
            };
            try {
                cursor = db.query(
                        RELATION_APP_COLLECTOR_TBL,  // The table to query
                        projection,  // The array of columns to return (pass null to get all)
                        selection,  // The columns for the WHERE clause
                        selectionArgs,  // The values for the WHERE clause
                        null,  // don't group the rows
                        null,  // don't filter by row groups
                        null // The sort order
                );
                // isCursorEmpty is checked first so moveToFirst is only called on a cursor with
                // rows; a failing query is caught and leaves the map empty.
                if (!OptInOutHelper.isCursorEmpty(cursor) && cursor.moveToFirst()) {
                    do {
                        int collectorRowId = cursor.getInt(cursor.getColumnIndex(CO_RATION_TBL_COLLECTOR_ROW_ID));
                        Log.d(LOG_TAG, "deleteIsvApp() collectorRowId: " + collectorRowId);

                        // The long row id is narrowed to int, so ids above Integer.MAX_VALUE would
                        // wrap.
                        appCollectors.put(collectorRowId, Long.valueOf(id).intValue());
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                OptInOutHelper.checkCursorAndClose(cursor);
            }
            // For each linked collector the count is lowered by one while other apps still count
            // toward it; at 1 or less isv_opt and the count are both set to 0. A count of 2
            // becomes 1; a count of 1 becomes 0.
            if (!appCollectors.isEmpty()) {
                for (Map.Entry<Integer, Integer> elem : appCollectors.entrySet()) {
                    int collDbId = elem.getKey();
                    int appId = elem.getValue();
                    // Count and numeric collector_id are read before the link is removed; a
                    // missing collector row gives 0 for both.
                    int optin_cnt = getOptinCntFromCollectors(db, collDbId);
                    // The numeric id, not the row id, is what gets passed to authStopCamp below,
                    // and a missing row adds 0 to the list.
                    int collectorId = getCollectorIdFromDB(db, collDbId);
                    collectorList.add(collectorId);

                    // Same threshold as rmOptInCollectors, but this branch does not change the
                    // transition code.
                    if (optin_cnt > 1) {
                        Log.d(LOG_TAG, "deleteIsvApp() decreasing refCnt");
                        ContentValues collector_values = new ContentValues();
                        optin_cnt--;
                        collector_values.put(COLLECTORS_TBL_REF_COUNT, optin_cnt);

                        String where_condition = COLLECTORS_TBL_ID + "=" + collDbId;
                        db.update(
                                COLLECTORS_TBL,
                                collector_values,
                                where_condition,
                                null);
                    } else {
                        Log.d(LOG_TAG, "deleteIsvApp() refCnt==0, UNSET the isvDB col");
                        ContentValues collector_values = new ContentValues();
                        // Unlike rmOptInCollectors, this path sets isv_opt to 0 and leaves
                        // trans_status as stored.
                        collector_values.put(COLLECTORS_TBL_ISV_OPT, 0);
                        collector_values.put(COLLECTORS_TBL_REF_COUNT, 0);

                        String where_condition = COLLECTORS_TBL_ID + "=" + collDbId;
                        db.update(
                                COLLECTORS_TBL,
                                collector_values,
                                where_condition,
                                null);
                    }
                    // delete the app relation as well
                    delCollectorsRelationerItem(db, collDbId, appId);
                }
            }

            // Delete License
            long licenseId = getLicenseIdFromRelationLicenseApp(db, id);
            // Only the first license link found for the app is used.
            if (licenseId > 0) {
                // Removes every license link for this app; the serial is read next, before the
                // license row itself is deleted, because authStopCamp needs it afterwards.
                delLicenseRelationerItem(db, id);
                // Row-id overload; null if the license row is already gone, which then skips the
                // authStopCamp call.
                licenseSN = getLicenseSNFromLicenseTbl(db, licenseId);
                delItem(db, LICENSE_TBL, licenseId);
            }
            // The app row goes last, after its links.
            delItem(db, ISVAPP_TBL, id);

            // call SDK if active collectors
            DMENativeInterface.initInterface();
            // Collector ids [12, 34] become "12,34", which is passed with the serial; no serial or
            // no linked collectors means no call.
            if (licenseSN != null && !collectorList.isEmpty()) {
                ArrayList<String> collListTmp = new ArrayList<>();
                for (Integer collId : collectorList) {
                    collListTmp.add(String.valueOf(collId));
                }
                String collectorListStr = String.join(",", collListTmp);
                Log.d(LOG_TAG, "collectorListStr: " + collectorListStr);
                DMEFacade.authStopCamp(licenseSN, collectorListStr);
            } else {
                Log.d(LOG_TAG, "deleteIsvApp() no active collector");
            }
        }
    }

    /**
     * Matches by app name and returns the row _id, 0 when the name is not stored.
     */
    public long getIsvAppPid(SQLiteDatabase db, String isvApp) {
        String selection = ISVAPP_TBL_NAME + "=?";
        String[] selectionArgs = { isvApp };
        return DBUtils.getId(db, ISVAPP_TBL, selection, selectionArgs);
    }

    /**
     * Despite the parameter name, the value is matched against the isv_info column; returns the
     * first matching serial, or null when none matches.
     */
    public String getLicenseSNFromLicenseTbl(SQLiteDatabase db, String isvHash) {
        String licenseSN = null;
        String selection = LN_TBL_ISV_INFORMATION + "=?";
        String[] selectionArgs = { isvHash };
        String[] projection = { LN_TBL_LN };
        Cursor cursor = db.query(
                LICENSE_TBL,  // The table to query
                projection,  // The array of columns to return (pass null to get all)
                selection,  // The columns for the WHERE clause
                selectionArgs,  // The values for the WHERE clause
                null,  // don't group the rows
                null,  // don't filter by row groups
                null // The sort order
        );
        try {
            if (cursor.moveToFirst()) {
                licenseSN = cursor.getString(cursor.getColumnIndex(LN_TBL_LN));
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } finally {
            OptInOutHelper.checkCursorAndClose(cursor);
        }
        Log.d(LOG_TAG, "getLNFromLicenseTbl() ln: " + licenseSN);
        return licenseSN;
    }

    /**
     * Looks the license up by row _id; null when the row does not exist.
     */
    public String getLicenseSNFromLicenseTbl(SQLiteDatabase db, long id) {
        String licenseSN = null;
        String selection = LN_TBL_ID + "=?";
        String[] selectionArgs = { Long.toString(id) };
        String[] projection = { LN_TBL_LN };
        Cursor cursor = db.query(
                LICENSE_TBL,            // The table to query
                projection,             // The array of columns to return (pass null to get all)
                selection,              // The columns for the WHERE clause
                selectionArgs,          // The values for the WHERE clause
                null,         // don't group the rows
                null,          // don't filter by row groups
                null                    // The sort order
        );
        try {
            if (cursor.moveToFirst()) {
                licenseSN = cursor.getString(cursor.getColumnIndex(LN_TBL_LN));
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } finally {
            OptInOutHelper.checkCursorAndClose(cursor);
        }
        Log.d(LOG_TAG, "getLNFromLicenseTbl() ln: " + licenseSN);
        return licenseSN;
    }

    /**
     * Writes name, collector_id, transition code and the optedTypeKey column for one collector,
     * updating the row found by collector_id or inserting a new one. Returns the row _id, or 0
     * when the insert threw.
     */
    public long setCollectorOpted(SQLiteDatabase db, String collectorName, int collectorId, int transStatus, String optedTypeKey, int optedValue,long appId) {
        StringBuffer logMsg = new StringBuffer();
        logMsg.append("setCollectorOpted() name: ").append(collectorName).append(", id: ").append(collectorId).append(", transition: ").append(OptedStatusHandle.convertTransStatus(transStatus)).append(", type: ").append(optedTypeKey);
        logMsg.append(", value: ").append(OptedStatusHandle.convertOptedValue(optedValue)).append(", appId: ").append(appId);
        Log.d(LOG_TAG,logMsg.toString());

        // Matches by numeric collector_id, so the name stored below can change without creating a
        // new row.
        long id = getCollectorId(db, collectorId);
        ContentValues values = new ContentValues();
        values.put(COLLECTORS_TBL_COLLECTOR_NAME, collectorName);
        values.put(COLLECTORS_TBL_COLLECTOR_ID, collectorId);
        values.put(COLLECTORS_TBL_TRANS_STATUS, transStatus);
        // optedTypeKey is used as a column name, so it must be one of the Collectors columns or
        // the update or insert fails.
        values.put(optedTypeKey, optedValue);

        // Unless the key being written is glb_opt itself or OptedStatusHandle.checkQccUI returns
        // true, glb_opt is reset to 0 on every write.
        if (!optedTypeKey.equals(COLLECTORS_TBL_GLB_OPT) && !OptedStatusHandle.checkQccUI()) {
            // not change global opted status for QCC
            values.put(COLLECTORS_TBL_GLB_OPT, 0);
        }

        // optin_cnt is kept only for isv_opt writes: a collector row with a count of 2 and no link
        // yet to appId becomes 3, a second call for the same app leaves it at 2, and a new row
        // starts at 1.
        if (optedTypeKey.equals(COLLECTORS_TBL_ISV_OPT)) {
            if (id != 0) {
                long optedCollectorId = id;
                // check target app from DB.
                if (getCollRelationId(db, Long.toString(appId), Long.toString(optedCollectorId)) == 0) {
                    // new app item..
                    int optIn_cnt = getOptinCntFromCollectors(db, id);
                    // The incremented count is written together with the other values in the
                    // update below.
                    optIn_cnt++;
                    values.put(COLLECTORS_TBL_REF_COUNT, optIn_cnt);
                    Log.d(LOG_TAG, "setCollectorOpted() optIn_cnt: " + optIn_cnt);
                }
            } else {
                // new collector data.
                values.put(COLLECTORS_TBL_REF_COUNT, 1);
                Log.d(LOG_TAG, "setCollectorOpted() optIn_cnt set 1");
            }
        }

        // An update by _id keeps the row id stable, so existing link rows stay valid.
        if (id != 0) {
            Log.d(LOG_TAG, "setCollectorOpted() updated: " + id);
            String where_condition = COLLECTORS_TBL_ID + "=" + id;
            db.update(
                    COLLECTORS_TBL,
                    values,
                    where_condition,
                    null);
        } else {
            // On failure id stays 0 from the lookup above, which callers treat as no collector
            // row.
            try {
                // Insert the new row, returning the primary key value of the new row
                id = db.insertOrThrow(COLLECTORS_TBL, null, values);
                Log.d(LOG_TAG, "setCollectorOpted() inserted new DB: " + id);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Other write keys leave optin_cnt untouched on update and NULL on insert.
        return id;
    }

    /**
     * Reads the column named by optedTypeKey for the collector with this collector_id; returns 0
     * when no such collector exists.
     */
    public int getOptedValue(SQLiteDatabase db, int collectorId, String optedTypeKey) {
        int optedValue = 0;
        long id = getCollectorId(db, collectorId);
        if (id != 0) {
            String selection = COLLECTORS_TBL_ID + "=?";
            String[] selectionArgs = { Long.toString(id) };
            String[] projection = { optedTypeKey };
            Cursor cursor = db.query(
                    COLLECTORS_TBL,            // The table to query
                    projection,             // The array of columns to return (pass null to get all)
                    selection,              // The columns for the WHERE clause
                    selectionArgs,          // The values for the WHERE clause
                    null,         // don't group the rows
                    null,          // don't filter by row groups
                    null                    // The sort order
            );
            try {
                if (cursor.moveToFirst()) {
                    optedValue = cursor.getInt(cursor.getColumnIndex(optedTypeKey));
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } finally {
                OptInOutHelper.checkCursorAndClose(cursor);
            }
        }
        return optedValue;
    }

    /**
     * Returns 0 when the collector has no row yet, which is the input setPfmlicenseInfo then gives
     * to the transition logic.
     */
    public int getCurrentTransStatus(SQLiteDatabase db, int collectorId) {
        int transStatus = 0;
        long id = getCollectorId(db, collectorId);
        if (id != 0) {
            String selection = COLLECTORS_TBL_ID + "=?";
            String[] selectionArgs = { Long.toString(id) };
            String[] projection = { COLLECTORS_TBL_TRANS_STATUS };
            Cursor cursor = db.query(
                    COLLECTORS_TBL,            // The table to query
                    projection,             // The array of columns to return (pass null to get all)
                    selection,              // The columns for the WHERE clause
                    selectionArgs,          // The values for the WHERE clause
                    null,         // don't group the rows
                    null,          // don't filter by row groups
                    null                    // The sort order
            );
            try {
                if (cursor.moveToFirst()) {
                    transStatus = cursor.getInt(cursor.getColumnIndex(COLLECTORS_TBL_TRANS_STATUS));
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } finally {
                OptInOutHelper.checkCursorAndClose(cursor);
            }
        }
        return transStatus;
    }

    /**
     * Ranks the stored global, ISV, server and LTC opt columns into a transition code, returning
     * status unchanged when no rule applies or the collector row is missing.
     */
    public int getPriorityOptedStatus(SQLiteDatabase db, int collectorId, int status) {
        // Default result when no rule below matches, for example when all four columns are 0.
        int priorityStatus = status;
        int glbOptState = 0;
        int isvOptState = 0;
        int svrOptState = 0;
        int ltcDefOptState = 0;

        // A missing row leaves all four states at 0, so the result is status unchanged.
        long id = getCollectorId(db, collectorId);

        if (id != 0) {
            String selection = COLLECTORS_TBL_ID + "=?";
            String[] selectionArgs = { Long.toString(id) };
            String[] projection = {
                    COLLECTORS_TBL_GLB_OPT,
                    COLLECTORS_TBL_ISV_OPT,
                    COLLECTORS_TBL_SVR_OPT,
                    COLLECTORS_TBL_LTC_DEF_OPT
            };
            Cursor cursor = db.query(
                    COLLECTORS_TBL,  // The table to query
                    projection,  // The array of columns to return (pass null to get all)
                    selection,  // The columns for the WHERE clause
                    selectionArgs,  // The values for the WHERE clause
                    null,  // don't group the rows
                    null,  // don't filter by row groups
                    null // The sort order
            );
            try {
                if (cursor.moveToFirst()) {
                    glbOptState = cursor.getInt(cursor.getColumnIndex(COLLECTORS_TBL_GLB_OPT));
                    isvOptState = cursor.getInt(cursor.getColumnIndex(COLLECTORS_TBL_ISV_OPT));
                    svrOptState = cursor.getInt(cursor.getColumnIndex(COLLECTORS_TBL_SVR_OPT));
                    ltcDefOptState = cursor.getInt(cursor.getColumnIndex(COLLECTORS_TBL_LTC_DEF_OPT));
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } finally {
                OptInOutHelper.checkCursorAndClose(cursor);
            }
        }
        StringBuffer logMsg = new StringBuffer();
        logMsg.append("getPriorityOptedStatus() collId: ").append(collectorId);
        logMsg.append(", GLB-OPT: ").append(OptedStatusHandle.convertOptedValue(glbOptState));
        logMsg.append(", ISV_OPT: ").append(OptedStatusHandle.convertOptedValue(isvOptState));
        logMsg.append(", SVR-OPT: ").append(OptedStatusHandle.convertOptedValue(svrOptState));
        logMsg.append(", LTC-DEF: ").append(OptedStatusHandle.convertOptedValue(ltcDefOptState));

        Log.d(LOG_TAG, logMsg.toString());

        // Global and ISV both 0: server state decides first, then LTC default, so svr 0 with ltc 2
        // gives 10, and svr 2 gives 8 whatever ltc holds.
        if ((glbOptState == 0) && (isvOptState == 0)) {
            // neither global nor ISV opted: fall back to server, then LTC default
            if (svrOptState == 2) {
                priorityStatus = 8;
            } else if (svrOptState == 1) {
                priorityStatus = 7;
            } else if (ltcDefOptState == 2) {
                priorityStatus = 10;
            } else if (ltcDefOptState == 1) {
                priorityStatus = 9;
            }
        } else if ((glbOptState != 1) && (isvOptState != 1)) {
            if (isvOptState == 2) {
                priorityStatus = 6;
            } else if (glbOptState == 2) {
                priorityStatus = 4;
            }
        } else if (isvOptState == 1) {
            // ISV 1 wins over global, so global 1 with ISV 1 gives 5.
            priorityStatus = 5;
        } else {
            // Only global is 1 here, since the ISV state is not 1.
            priorityStatus = 3;
        }
        Log.d(LOG_TAG, "getCurrentTransStatus() collectorId: " + collectorId + ", priorityStatus:" + priorityStatus);

        return priorityStatus;
    }

    /**
     * Check whether collector module registered on ltc or server graph.
     * @param db        Database handler.
     * @param collector collector id (decimal).
     * @return True if registered.
     */
    public boolean bRegisteredCollector(SQLiteDatabase db, String collector) {
        // True when ltc_def_opt is any non-zero value or svr_opt is exactly 2. An svr_opt of 1
        // alone does not count. Unknown collector ids give false.
        boolean ret = false;
        int ltcDefOptState = 0;
        int svrOptState = 0;

        // Integer.parseInt throws NumberFormatException for a collector string that is not a
        // decimal number, and nothing here catches it.
        long id = getCollectorId(db, Integer.parseInt(collector));
        if (id != 0) {
            String selection = COLLECTORS_TBL_ID + "=?";
            String[] selectionArgs = { Long.toString(id) };
            String[] projection = {
                    COLLECTORS_TBL_SVR_OPT,
                    COLLECTORS_TBL_LTC_DEF_OPT
            };
            Cursor cursor = db.query(
                    COLLECTORS_TBL,  // The table to query
                    projection,  // The array of columns to return (pass null to get all)
                    selection,  // The columns for the WHERE clause
                    selectionArgs,  // The values for the WHERE clause
                    null,  // don't group the rows
                    null,  // don't filter by row groups
                    null // The sort order
            );
            try {
                if (cursor.moveToFirst()) {
                    ltcDefOptState = cursor.getInt(cursor.getColumnIndex(COLLECTORS_TBL_LTC_DEF_OPT));
                    svrOptState = cursor.getInt(cursor.getColumnIndex(COLLECTORS_TBL_SVR_OPT));
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } finally {
                OptInOutHelper.checkCursorAndClose(cursor);
            }
            Log.d(LOG_TAG, "bRegisteredCollector() ltcDef: " + ltcDefOptState + ", srvOpt: " + svrOptState);

            if (ltcDefOptState != 0 || svrOptState == 2) {
                ret = true;
            }
        }
        Log.d(LOG_TAG, "bRegisteredCollector() collector: " + collector + " registered: " + ret);
        return ret;
    }

    /**
     * Check whether collector module registered on ltc graph.
     * @param db        Database handler.
     * @param collector collector id (decimal).
     * @return True if registered on ltc graph.
     */
    public boolean bLtcRegistered(SQLiteDatabase db, String collector) {
        // True for any non-zero ltc_def_opt, and false when no row has this id.
        boolean ret = false;
        int ltcDefOptState = 0;

        // Same parse as bRegisteredCollector, so non-decimal input throws before any query.
        long id = getCollectorId(db, Integer.parseInt(collector));
        if (id != 0) {
            String selection = COLLECTORS_TBL_ID + "=?";
            String[] selectionArgs = { Long.toString(id) };
            String[] projection = { COLLECTORS_TBL_LTC_DEF_OPT };
            Cursor cursor = db.query(
                    COLLECTORS_TBL,  // The table to query
                    projection,  // The array of columns to return (pass null to get all)
                    selection,  // The columns for the WHERE clause
                    selectionArgs,  // The values for the WHERE clause
                    null,  // don't group the rows
                    null,  // don't filter by row groups
                    null // The sort order
            );
            try {
                if (cursor.moveToFirst()) {
                    ltcDefOptState = cursor.getInt(cursor.getColumnIndex(COLLECTORS_TBL_LTC_DEF_OPT));
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } finally {
                OptInOutHelper.checkCursorAndClose(cursor);
            }
            Log.i(LOG_TAG, "bLtcRegistered() ltcDef: " + ltcDefOptState);

            if (ltcDefOptState != 0) {
                ret = true;
            }
        } else {
            Log.i(LOG_TAG, "bLtcRegistered() no db for ltcDef: " + ret);
        }
        Log.i(LOG_TAG, "bLtcRegistered() collector: " + collector + " registered: " + ret);
        return ret;
    }

    /**
     * The id parameter is the license serial, matched against LicenseSN; returns the row _id or 0.
     */
    private long getLicensePid(SQLiteDatabase db, String id) {
        String selection = LN_TBL_LN + "=?";
        String[] selectionArgs = { id };
        return DBUtils.getId(db, LICENSE_TBL, selection, selectionArgs);
    }

    /**
     * Both row ids must match for a hit; returns the link row _id, or 0 when the pair is not
     * linked.
     */
    private long getRelationId(SQLiteDatabase db, String licenseRowId, String isvAppRowId) {
        String selection = RATION_TBL_LICENSE_ROW_ID + "=? AND " + RATION_TBL_APP_ROW_ID + "=?";
        String[] selectionArgs = { licenseRowId, isvAppRowId };
        return DBUtils.getId(db, RELATION_LICENSE_APP_TBL, selection, selectionArgs);
    }

    /**
     * Matches by the collector column, which holds the name. The int overload below matches
     * collector_id instead.
     */
    private long getCollectorId(SQLiteDatabase db, String collector) {
        String selection = COLLECTORS_TBL_COLLECTOR_NAME + "=?";
        String[] selectionArgs = { collector };
        return DBUtils.getId(db, COLLECTORS_TBL, selection, selectionArgs);
    }

    /**
     * Matches collector_id, while the string overload above matches the name column; both return a
     * row _id or 0.
     */
    private long getCollectorId(SQLiteDatabase db, int collectorId) {
        String selection = COLLECTORS_TBL_COLLECTOR_ID + "=?";
        String[] selectionArgs = { Integer.toString(collectorId) };
        return DBUtils.getId(db, COLLECTORS_TBL, selection, selectionArgs);
    }

    /**
     * Returns the app/collector link row _id, or 0; setCollectorOpted uses 0 here to detect an app
     * new to the collector.
     */
    private long getCollRelationId(SQLiteDatabase db, String isvAppRowId, String collectorRowId) {
        String selection = CO_RATION_TBL_APP_ROW_ID + "=? AND " + CO_RATION_TBL_COLLECTOR_ROW_ID + "=?";
        String[] selectionArgs = { isvAppRowId, collectorRowId };
        return DBUtils.getId(db, RELATION_APP_COLLECTOR_TBL, selection, selectionArgs);
    }

    /**
     * Looks the collector up by row _id and returns its optin_cnt, 0 when the row is missing or
     * the column is NULL.
     */
    private int getOptinCntFromCollectors(SQLiteDatabase db, long _id) {
        int optIn_cnt = 0;
        String selection = COLLECTORS_TBL_ID + "=?";
        String[] selectionArgs = { Long.toString(_id) };
        String[] projection = { COLLECTORS_TBL_REF_COUNT };
        Cursor cursor = db.query(
                COLLECTORS_TBL,  // The table to query
                projection,  // The array of columns to return (pass null to get all)
                selection,  // The columns for the WHERE clause
                selectionArgs,  // The values for the WHERE clause
                null,  // don't group the rows
                null,  // don't filter by row groups
                null // The sort order
        );
        try {
            if (cursor.moveToFirst()) {
                optIn_cnt = cursor.getInt(cursor.getColumnIndex(COLLECTORS_TBL_REF_COUNT));
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } finally {
            OptInOutHelper.checkCursorAndClose(cursor);
        }
        Log.d(LOG_TAG, "getOptinCntFromCollectors() optIn_cnt: " + optIn_cnt);
        return optIn_cnt;
    }

    /**
     * Returns an empty string, not null, when no collector row has this _id.
     */
    private String getCollectorNameFromCollectors(SQLiteDatabase db, long _id) {
        String collectorName = "";
        String selection = COLLECTORS_TBL_ID + "=?";
        String[] selectionArgs = { Long.toString(_id) };
        String[] projection = { COLLECTORS_TBL_COLLECTOR_NAME };
        Cursor cursor = db.query(
                COLLECTORS_TBL,  // The table to query
                projection,  // The array of columns to return (pass null to get all)
                selection,  // The columns for the WHERE clause
                selectionArgs,  // The values for the WHERE clause
                null,  // don't group the rows
                null,  // don't filter by row groups
                null // The sort order
        );
        try {
            if (cursor.moveToFirst()) {
                collectorName = cursor.getString(cursor.getColumnIndex(COLLECTORS_TBL_COLLECTOR_NAME));
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } finally {
            OptInOutHelper.checkCursorAndClose(cursor);
        }
        Log.d(LOG_TAG, "getCollectorNameFromCollectors() collectorName: " + collectorName);
        return collectorName;
    }

    /**
     * Maps a collector row _id back to its numeric collector_id, 0 when the row is missing.
     */
    private int getCollectorIdFromDB(SQLiteDatabase db, long _id) {
        int collId = 0;
        String selection = COLLECTORS_TBL_ID + "=?";
        String[] selectionArgs = { Long.toString(_id) };
        String[] projection = { COLLECTORS_TBL_COLLECTOR_ID };
        Cursor cursor = db.query(
                COLLECTORS_TBL,  // The table to query
                projection,  // The array of columns to return (pass null to get all)
                selection,  // The columns for the WHERE clause
                selectionArgs,  // The values for the WHERE clause
                null,  // don't group the rows
                null,  // don't filter by row groups
                null // The sort order
        );
        try {
            if (cursor.moveToFirst()) {
                collId = cursor.getInt(cursor.getColumnIndex(COLLECTORS_TBL_COLLECTOR_ID));
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } finally {
            OptInOutHelper.checkCursorAndClose(cursor);
        }
        Log.d(LOG_TAG, "getCollectorIdFromDB(): " + collId);
        return collId;
    }

    /**
     * Reads serverEnabled by row _id, 0 when the row is missing.
     */
    private int getServerEnabledFromCollectors(SQLiteDatabase db, long _id) {
        int serverEnabled = 0;
        String selection = COLLECTORS_TBL_ID + "=?";
        String[] selectionArgs = { Long.toString(_id) };
        String[] projection = { COLLECTORS_TBL_SERVER_ENABLED };
        Cursor cursor = db.query(
                COLLECTORS_TBL,  // The table to query
                projection,  // The array of columns to return (pass null to get all)
                selection,  // The columns for the WHERE clause
                selectionArgs,  // The values for the WHERE clause
                null,  // don't group the rows
                null,  // don't filter by row groups
                null // The sort order
        );
        try {
            if (cursor.moveToFirst()) {
                serverEnabled = cursor.getInt(cursor.getColumnIndex(COLLECTORS_TBL_SERVER_ENABLED));
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } finally {
            OptInOutHelper.checkCursorAndClose(cursor);
        }
        Log.d(LOG_TAG, "getServerEnabledFromCollectors(): " + serverEnabled);
        return serverEnabled;
    }

    /**
     * Counts the collector links of one app through DBUtils.numberEntries.
     */
    private long getCntIsvAppOnRelationAppCollectorTbl(SQLiteDatabase db, String isvAppRowId) {
        String selection = CO_RATION_TBL_APP_ROW_ID + "=?";
        String[] selectionArgs = { isvAppRowId };
        return DBUtils.numberEntries(db, RELATION_APP_COLLECTOR_TBL, selection, selectionArgs);
    }

    /**
     * Returns the license row id of the first link for this app, 0 when the app has no license
     * link.
     */
    private long getLicenseIdFromRelationLicenseApp(SQLiteDatabase db, long app_id) {
        long licenseId = 0;
        String selection = RATION_TBL_APP_ROW_ID + "=?";
        String[] selectionArgs = { Long.toString(app_id) };
        String[] projection = { RATION_TBL_LICENSE_ROW_ID };
        Cursor cursor = db.query(
                RELATION_LICENSE_APP_TBL, // The table to query
                projection,             // The array of columns to return (pass null to get all)
                selection,              // The columns for the WHERE clause
                selectionArgs,          // The values for the WHERE clause
                null,          // don't group the rows
                null,           // don't filter by row groups
                null                    // The sort order
        );
        try {
            if (cursor.moveToFirst()) {
                licenseId = cursor.getLong(cursor.getColumnIndex(RATION_TBL_LICENSE_ROW_ID));
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } finally {
            OptInOutHelper.checkCursorAndClose(cursor);
        }
        Log.d(LOG_TAG, "getLNFromRelationLicenseApp() ln: " + licenseId);
        return licenseId;
    }

    /**
     * Removes only the one link row matching both ids.
     */
    private void delLicenseRelationerItem(SQLiteDatabase db, long licenseRowId, long isvAppRowId) {
        Log.d(LOG_TAG, "delLicenseRelationerItem() licenseRowId: " + licenseRowId + ", isvAppRowId: " + isvAppRowId);
        // Define 'where' part of query.
        String RatioWhereClause ="licenseRow_id" + "=? AND AppRow_id=?";
        // Specify arguments in placeholder order.
        String[] RatioWhereArgs = { Long.toString(licenseRowId), Long.toString(isvAppRowId) };
        // Issue SQL statement.
        db.delete(RELATION_LICENSE_APP_TBL, RatioWhereClause , RatioWhereArgs);
    }

    /**
     * Removes every license link for this app, whatever license it points to.
     */
    private void delLicenseRelationerItem(SQLiteDatabase db, long isvAppRowId) {
        Log.d(LOG_TAG, "delLicenseRelationerItem() isvAppRowId: " + isvAppRowId);
        // Define 'where' part of query.
        String RatioWhereClause ="AppRow_id" + "=?";
        // Specify arguments in placeholder order.
        String[] RatioWhereArgs = { Long.toString(isvAppRowId) };
        // Issue SQL statement.
        db.delete(RELATION_LICENSE_APP_TBL, RatioWhereClause , RatioWhereArgs);
    }

    /**
     * Argument order is collector row id first, then app row id; both are row _ids, not the
     * numeric collector_id.
     */
    private void delCollectorsRelationerItem(SQLiteDatabase db, long collectorId, long isvAppRowId) {
        Log.d(LOG_TAG, "delCollectorsRelationerItem() collectorId: " + collectorId + ", isvAppRowId : " + isvAppRowId);
        // Define 'where' part of query.
        String RatioWhereClause ="collectorRow_id" + "=? AND AppRow_id=?";
        // Specify arguments in placeholder order.
        String[] RatioWhereArgs = { Long.toString(collectorId), Long.toString(isvAppRowId) };
        // Issue SQL statement.
        db.delete(RELATION_APP_COLLECTOR_TBL, RatioWhereClause , RatioWhereArgs);
    }

    /**
     * Deletes one collector row by _id; its app links must be removed separately, as
     * deleteCollectors does.
     */
    private void delCollectorItem(SQLiteDatabase db, long collectorId) {
        Log.d(LOG_TAG, "delCollectorItem() collectorId: " + collectorId);
        // Define 'where' part of query.
        String RatioWhereClause ="_id" + "=?";
        // Specify arguments in placeholder order.
        String[] RatioWhereArgs = { Long.toString(collectorId) };
        // Issue SQL statement.
        db.delete(COLLECTORS_TBL, RatioWhereClause , RatioWhereArgs);
    }

    /**
     * Deletes one row by _id from any table; deleteIsvApp uses it for both license and app rows
     * despite the parameter name.
     */
    private void delItem(SQLiteDatabase db, String tbl, long licenseRowId) {
        Log.d(LOG_TAG, "delItem() tbl: " + tbl + ", licenseRowId: " + licenseRowId);
        // Define 'where' part of query.
        String RatioWhereClause ="_id" + "=?";
        // Specify arguments in placeholder order.
        String[] RatioWhereArgs = { Long.toString(licenseRowId) };
        // Issue SQL statement.
        db.delete(tbl, RatioWhereClause , RatioWhereArgs);
    }

    /**
     * Deletes rows by natural key: serial for the license table, name for the app table.
     */
    private void delItemOnTable(SQLiteDatabase db, String table, String selectedColumn) {
        // Define 'where' part of query.
        String RatioWhereClause = null;
        // Specify arguments in placeholder order.
        String[] RatioWhereArgs = null;
        Log.d(LOG_TAG, "delItemOnTable() table: " + table + ", selectedColumn: " + selectedColumn);

        // For any other table both stay null, and SQLiteDatabase.delete with a null where clause
        // removes every row in that table.
        if (LICENSE_TBL.equals(table)) {
            RatioWhereClause = LN_TBL_LN  + "=?";
            RatioWhereArgs = new String[] { selectedColumn };
        } else if (ISVAPP_TBL.equals(table)) {
            RatioWhereClause = ISVAPP_TBL_NAME + "=?";
            RatioWhereArgs = new String[] { selectedColumn };
        }
        // Issue SQL statement.
        db.delete(table, RatioWhereClause , RatioWhereArgs);
    }
}
