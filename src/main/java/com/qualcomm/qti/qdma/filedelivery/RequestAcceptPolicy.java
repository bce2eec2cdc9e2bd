/*
 * Rations file uploads and downloads per client by keeping a SQLite table of past requests and
 * accepting a new one only while its count and byte total inside a time window stay under limits
 * held in the device-protected "pci" preferences. request() prunes expired rows and checks the
 * rest, start() inserts a pending row with status 0, and update() on completion sets status 200
 * with the size or deletes the row. The updateQDMAFileSession overloads gather session details
 * from transfer metadata or the management tree, call update() and broadcast the result to the
 * package stored with the request. Static fields also track the first immediate XTRA request and
 * an XTRA/integrity progress state.
 */
package com.qualcomm.qti.qdma.filedelivery;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.qualcomm.qti.innodme.DMEFacade;
import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.app.ApplicationManager;
import com.qualcomm.qti.qdma.app.Config;
import com.qualcomm.qti.qdma.dropbox.Dropbox;
import com.qualcomm.qti.qdma.transfer.QDMATransferMetaHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * All members are static, so one request table, one database handle and one set of progress flags
 * serve the whole process; every method except isThrottlingDisabled and getItemFromFile takes the
 * class lock, either as a synchronized static method or through a synchronized block on the class.
 */
public class RequestAcceptPolicy {
    private static final String LOG_TAG = "RequestAcceptPolicy";

    /**
     * Name of the database file in the app's private storage; a different name would open a
     * separate, empty table and lose all recorded history.
     */
    private static final String strRAPDB = "qdma_rapdb_5.1";

    /**
     * Lazily opened by openDatabase() and set back to null by close() and removeDatabase(), so the
     * next database access reopens the file and recreates the table if needed.
     */
    private static SQLiteDatabase db = null;
    /**
     * Category strings stored in the category column. For client 200 the category is derived from
     * the request key and picks which limit and interval preferences apply; every non-XTRA
     * category of client 200 is also stored under client id "200_<category>" so its rows are
     * counted apart from plain XTRA rows.
     */
    private static final String RAP_CATEGORY_XTRA      = "XTRA";
    private static final String RAP_CATEGORY_INT       = "INT";
    private static final String RAP_CATEGORY_QTR       = "QCC";
    private static final String RAP_CATEGORY_NAVIC_EPH = "NAVIC_EPH";
    /**
     * Keys in the "pci" preference file. The limit and interval keys are written by request() when
     * a caller passes both values and are read back as the settings when it passes -1; this class
     * only reads the enable flag, the allowed-byte cap and the integrity duration.
     */
    public static final String RAP_THROTTLING_ALLOWED_BYTES = "throttling_allowed_bytes";
    public static final String RAP_THROTTLING_ENABLE = "throttling_enable";
    public static final String RAP_QTR_LIMIT = "RAPQTRLimt";
    public static final String RAP_QTR_INTERVAL = "RAPQTRInterval";
    public static final String RAP_XTRA_IMMEDIATE_LIMIT = "RAPXTRAImmediateLimt";
    public static final String RAP_XTRA_IMMEDIATE_INTERVAL = "RAPXTRAImmediateInterval";
    public static final String RAP_XTRA_PERIODIC_LIMIT = "RAPXTRAPeriodicLimt";
    public static final String RAP_XTRA_PERIODIC_INTERVAL = "RAPXTRAPeriodicInterval";
    public static final String RAP_XTRA_INTEGRITY_LIMIT = "RAPXTRAIntegrityLimt";
    public static final String RAP_XTRA_INTEGRITY_INTERVAL = "RAPXTRAIntegrityInterval";
    public static final String RAP_XTRA_NAVIC_LIMIT = "RAPXTRANavicLimt";
    public static final String RAP_XTRA_NAVIC_INTERVAL = "RAPXTRANavicInterval";
    public static final String RAP_XTRA_INTEGRITY_DURATION = "RAPXTRAIntegrityDuration";
    public static final String RAP_RECEIVED_FIRST_IMMEDIATE_REQUEST = "RAPReceivedFirstXTRAImmediateRequest";
    /**
     * Epoch seconds of the last successful XTRA download that was neither integrity nor NAVIC,
     * written by update() and compared by request() against the integrity duration; a missing
     * value reads as 0.
     */
    private static final String RAP_XTRA_LAST_REFRESHED_DATE_SECONDS = "rap_xtra_last_refreshed_date_seconds";

    /**
     * Opens or creates the database file once and makes sure the QDMA_RAPDB table exists,
     * returning true when a handle is ready. Any exception leaves the handle null and returns
     * false, and the callers then skip their work, with request() accepting the request.
     */
    private static boolean openDatabase(Context ctx) {
        synchronized (RequestAcceptPolicy.class) {
            try {
                if (db != null) {
                    return true;
                }
                db = ctx.openOrCreateDatabase(strRAPDB, Context.MODE_PRIVATE, null);
                if (db != null) {
                    // Columns: app id and client id of the requester, file name, version, request
                    // key, category, request type (0 selects the immediate limits in request(),
                    // above 0 the periodic ones), size in bytes, start date in epoch seconds and
                    // status (0 pending, 200 completed).
                    String strTable = "CREATE TABLE IF NOT EXISTS " +
                            "QDMA_RAPDB(appid VARCHAR, clientid VARCHAR, name VARCHAR, " +
                            "version VARCHAR, reqkey VARCHAR, category VARCHAR, reqtype INTEGER, size BIGINT, date BIGINT, status INTEGER);";
                    db.execSQL(strTable);
                    Log.d(LOG_TAG, strRAPDB);
                    return true;
                } else {
                    // A null handle without an exception means the file could not be opened;
                    // deleting it lets the next call start from a fresh file.
                    ctx.deleteDatabase(strRAPDB);
                    return false;
                }
            } catch (Exception e) {
                android.util.Log.e(LOG_TAG, e.toString(), e);
                db = null;
                return false;
            }
        }
    }

    /**
     * Closes the shared handle and deletes the file, wiping every recorded request; the next
     * openDatabase() creates an empty table. Used when a query yields a null cursor and, in
     * update(), when a needed column is missing.
     */
    public synchronized static void removeDatabase(Context ctx) {
        Log.d(LOG_TAG, "removeDatabase");
        try {
            close();
            ctx.deleteDatabase(strRAPDB);
            db = null;
        } catch (Exception e) {
            android.util.Log.e(LOG_TAG, e.toString(), e);
        }
    }

    /**
     * Does nothing when no handle is open, so it may be called repeatedly; finish() calls it after
     * dumping the table.
     */
    public static synchronized void close() {
        if (db != null) {
            db.close();
            db = null;
        }
    }

    /**
     * One day in seconds (86400), the default window for most categories and the default integrity
     * hold-off.
     */
    private static final int RAP_THROTTLING_1DAY_SECONDS = 24 * 60 * 60;

    /**
     * Progress of the first immediate XTRA request: NONE until request() or start() sees one, RECV
     * once it has been let through uncounted, DONE after its completion or once the persisted flag
     * shows one was already received. The field itself is not persisted, so after a restart
     * request() uses the preference flag to move straight to DONE.
     */
    public static final int RAP_FIRST_IMMEDIATE_REQUEST_STATUS_NONE = 0;
    private static final int RAP_FIRST_IMMEDIATE_REQUEST_STATUS_RECV = 1;
    private static final int RAP_FIRST_IMMEDIATE_REQUEST_STATUS_DONE = 2;
    private static int nFirstImmediateReqStatus = RAP_FIRST_IMMEDIATE_REQUEST_STATUS_NONE; //for XTRA download
    /**
     * Download size handed from the size-taking updateQDMAFileSession overload to the
     * four-argument one for the duration of a single call; it is 0 otherwise, so other download
     * completions record size 0.
     */
    private static long m_lDownloadFileSize = 0;

    /**
     * Progress of an XTRA update run. The ordering matters: checks of > NONE mean a run is in
     * progress and > START mean a completion has already been recorded, so new values must keep
     * this order.
     */
    private static final int RAP_XTRA_UPDATE_STATUS_NONE = 0;
    private static final int RAP_XTRA_UPDATE_STATUS_START = 1;
    private static final int RAP_XTRA_UPDATE_STATUS_XTRA_ONLY = 2;
    private static final int RAP_XTRA_UPDATE_STATUS_INTEGRITY_ONLY = 3;
    private static final int RAP_XTRA_UPDATE_STATUS_ALL = 4;

    private static int nXTRAUpdateStatus = RAP_XTRA_UPDATE_STATUS_NONE;
    /**
     * True while the current run is an integrity run or has just completed only integrity;
     * receivedXTRARequest() uses it to refuse overlapping requests.
     */
    private static boolean bXTRAIntegrityUpdated = false; //to know if integrity is updated
    /**
     * Category of the most recent start() call for a client id beginning with 200, or "none";
     * update() relies on it to choose the stored client id and to treat a completion as integrity
     * or NAVIC when the key alone does not show it.
     */
    private static String m_strXTRACategory = "none";
    /**
     * Request file name recorded by receivedXTRARequest() for integrity requests, refused
     * integrity requests or unreadable files; cleared by finish().
     */
    public static String m_strIntFileName = null;

    /**
     * Exact key that selects the NAVIC_EPH category; the integrity checks instead use substring
     * tests on the key.
     */
    private static final String RAP_NAVIC_KEY = "xtra3Mi_eph.bin";

    /**
     * Set by each request() call when the passed limit is 0 or the enable preference is off;
     * isThrottlingDisabled() ORs it with the preference so the start() and update() calls that
     * follow skip recording. finish() clears it.
     */
    private static boolean bThrottlingDisabled = false;

    /**
     * Derives the category from the request key for client 200: a key containing "xtra3int" or
     * "xtra3Mint" is INT, the exact NAVIC key is NAVIC_EPH, anything else is XTRA; any other
     * client or a null key is QCC. For example key "xtra3Mint.bin" from client 200 gives INT.
     * Limit and interval -1 make the check use the stored settings.
     */
    static synchronized boolean request(Context ctx, long lClientId, boolean bIsUploadRequest, int nReqType, String strKey) {
        String strCategory = RAP_CATEGORY_QTR;
        if (strKey != null && lClientId == Integer.parseInt("200")) {
            if (strKey.contains("xtra3int") || strKey.contains("xtra3Mint")) {
                strCategory = RAP_CATEGORY_INT;
            } else if (strKey.equals(RAP_NAVIC_KEY)) {
                strCategory = RAP_CATEGORY_NAVIC_EPH;
            } else {
                strCategory = RAP_CATEGORY_XTRA;
            }
        }
        return request(ctx, lClientId, bIsUploadRequest, nReqType, strCategory, -1, -1);
    }

    /**
     * Decides whether a request may proceed, returning true to accept. A non-negative limit and
     * interval are first saved as the category's new settings; then the first-immediate-XTRA
     * exemption, the disable switches, the integrity hold-off, pruning of expired rows and finally
     * the count and byte checks over completed rows run in that order. Storage failures accept the
     * request rather than block it.
     */
    static boolean request(Context ctx, long lClientId, boolean bIsUploadRequest, int nReqType, String strCategory, int nLimit, long lInterval) {
        synchronized (RequestAcceptPolicy.class) {
            StringBuffer logMsg = new StringBuffer(">> REQUEST() invoked, clientid=");
            logMsg.append(lClientId).append(", upload=").append(bIsUploadRequest)
                  .append(", nReqType=").append(nReqType).append(", category=").append(strCategory)
                  .append(", limit=").append(nLimit).append(", interval=").append(lInterval);
            Log.i(LOG_TAG, logMsg.toString());

            Config.getInstance().getTestConfig(ctx);
            String strClientId = String.valueOf(lClientId);
            String strCat = strCategory;
            // Only client 200 may choose a category; every other client, or a null category, is
            // throttled as QCC.
            if (!strClientId.equals("200") || strCategory == null) {
                strCat = RAP_CATEGORY_QTR;
            }

            // Device-protected storage keeps these preferences readable before the user unlocks
            // the device, and every access to "pci" in this class opens it this way.
            Context directBootContext = ctx.createDeviceProtectedStorageContext();
            SharedPreferences prefsPCI = directBootContext.getSharedPreferences("pci", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefsPCI.edit();
            // Both values must be non-negative to be stored; -1 in either leaves the stored
            // settings alone. Example: XTRA with request type 0, limit 5 and interval 3600 writes
            // RAPXTRAImmediateLimt=5 and RAPXTRAImmediateInterval=3600, which the lookup below
            // then reads back.
            if (nLimit > -1 && lInterval > -1) {
                try {
                    switch (strCat) {
                        case RAP_CATEGORY_XTRA:
                            if (nReqType == 0) {
                                edit.putInt(RAP_XTRA_IMMEDIATE_LIMIT, nLimit);
                                edit.putLong(RAP_XTRA_IMMEDIATE_INTERVAL, lInterval);
                            } else {
                                edit.putInt(RAP_XTRA_PERIODIC_LIMIT, nLimit);
                                edit.putLong(RAP_XTRA_PERIODIC_INTERVAL, lInterval);
                            }
                            break;
                        case RAP_CATEGORY_INT:
                            edit.putInt(RAP_XTRA_INTEGRITY_LIMIT, nLimit);
                            edit.putLong(RAP_XTRA_INTEGRITY_INTERVAL, lInterval);
                            break;
                        case RAP_CATEGORY_QTR:
                            edit.putInt(RAP_QTR_LIMIT, nLimit);
                            edit.putLong(RAP_QTR_INTERVAL, lInterval);
                            break;
                        case RAP_CATEGORY_NAVIC_EPH:
                            edit.putInt(RAP_XTRA_NAVIC_LIMIT, nLimit);
                            edit.putLong(RAP_XTRA_NAVIC_INTERVAL, lInterval);
                            break;
                        // Other client-200 categories get keys built from the category name, e.g.
                        // category "ABC" uses "RAPXTRAABCLimit" and "RAPXTRAABCInterval", matching
                        // the lookup further down.
                        default:
                            if (strClientId.equals("200")) {
                                edit.putInt("RAPXTRA" + strCat + "Limit", nLimit);
                                edit.putLong("RAPXTRA" + strCat + "Interval", lInterval);
                            } else {
                                Log.e(LOG_TAG, "[ERROR] Unexpected category, cid=" + strClientId + " category=" + strCat);
                                return false;
                            }
                    }
                    // commit() writes before returning; any exception while saving the settings
                    // rejects the request.
                    edit.commit();
                } catch (Exception e) {
                    android.util.Log.e(LOG_TAG, e.toString(), e);
                    return false;
                }
            }

            // Reset on every call, so a limit of 0 disables throttling only until the next
            // request() or finish().
            bThrottlingDisabled = false;
            if (nLimit == 0) {
                Log.i(LOG_TAG, "Disabled throttling by thrtlLimit=0");
                bThrottlingDisabled = true;
            }

            // The enable preference counts as true when absent.
            if (!prefsPCI.getBoolean(RAP_THROTTLING_ENABLE, true)) {
                Log.i(LOG_TAG, "Disabled throttling by test config");
                bThrottlingDisabled = true;
            }

            // The first immediate XTRA request a device sends is let through without counting. The
            // persisted flag makes this happen once across restarts: if unset it is set now and an
            // immediate request returns true at once, while a periodic one marks the exemption
            // spent and continues. This runs before the disable check, so the exemption is used up
            // even when throttling is off.
            if (getFirstImmediateReqStatus() == RAP_FIRST_IMMEDIATE_REQUEST_STATUS_NONE &&
                    strCat.equals(RAP_CATEGORY_XTRA)) {
                if (!prefsPCI.getBoolean(RAP_RECEIVED_FIRST_IMMEDIATE_REQUEST, false)) {
                    edit.putBoolean(RAP_RECEIVED_FIRST_IMMEDIATE_REQUEST, true).apply();
                    if (nReqType == 0) {
                        setFirstImmediateReqStatus(RAP_FIRST_IMMEDIATE_REQUEST_STATUS_RECV);
                        Log.i(LOG_TAG, "Not counting first xtra immediate request");
                        return true;
                    } else {
                        setFirstImmediateReqStatus(RAP_FIRST_IMMEDIATE_REQUEST_STATUS_DONE);
                    }
                } else {
                    setFirstImmediateReqStatus(RAP_FIRST_IMMEDIATE_REQUEST_STATUS_DONE);
                }
            }

            // With throttling off every request is accepted without touching the database.
            if (bThrottlingDisabled) {
                return true;
            }

            // An INT request using stored settings is refused while the last XTRA refresh is
            // younger than the integrity duration (default one day). Example: refreshed at 1000 s,
            // now 40000 s, elapsed 39000 < 86400, so rejected; with no recorded refresh the stored
            // 0 makes the elapsed time the whole epoch and the check passes.
            if (nLimit == -1 && lInterval == -1 && strCat.equals(RAP_CATEGORY_INT)) {
                long currentTime = System.currentTimeMillis() / 1000;
                long lastUpdateTime = prefsPCI.getLong(RAP_XTRA_LAST_REFRESHED_DATE_SECONDS, 0);
                long timeElapsed = currentTime - lastUpdateTime;
                long duration = prefsPCI.getLong(RAP_XTRA_INTEGRITY_DURATION, RAP_THROTTLING_1DAY_SECONDS);
                if (timeElapsed < duration) {
                    StringBuffer sTmpBuffer = new StringBuffer("Rejected; XTRA has been refreshed ");
                    sTmpBuffer.append(timeElapsed).append(" seconds ago / ").append(duration);
                    Log.i(LOG_TAG, sTmpBuffer.toString());
                    return false;
                }
            }

            long lSizeSum = 0;
            int nCount = 0;
            // The byte sum covers every completed row of the client, of any request type, and is
            // checked for uploads as well as downloads.
            long lMaxBytes = prefsPCI.getLong(RAP_THROTTLING_ALLOWED_BYTES, 2 * 1024 * 1024 * 3L); //6M bytes
            long lIntervalSetting = 0;
            int nLimitSetting = 0;

            // Defaults per category: XTRA immediate 3 per 172800 s, XTRA periodic 1 per 86400 s,
            // INT 3 per 86400 s, QCC 3 per 172800 s, NAVIC_EPH 96 per 86400 s, other client-200
            // categories 3 per 86400 s.
            switch (strCat) {
                case RAP_CATEGORY_XTRA:
                    if (nReqType == 0) {
                        nLimitSetting = prefsPCI.getInt(RAP_XTRA_IMMEDIATE_LIMIT, 3);
                        lIntervalSetting = prefsPCI.getLong(RAP_XTRA_IMMEDIATE_INTERVAL, 2 * RAP_THROTTLING_1DAY_SECONDS); //2 days
                    } else if (nReqType > 0) {
                        nLimitSetting = prefsPCI.getInt(RAP_XTRA_PERIODIC_LIMIT, 1);
                        lIntervalSetting = prefsPCI.getLong(RAP_XTRA_PERIODIC_INTERVAL, RAP_THROTTLING_1DAY_SECONDS);
                    } else {
                        Log.e(LOG_TAG, "[ERROR] Request Type is < 0");
                        return false;
                    }
                    break;
                case RAP_CATEGORY_INT:
                    // Non-XTRA client-200 categories are counted under "200_<category>", the same
                    // client id start() stores them with; the other such cases below do the same.
                    strClientId = "200_" + strCat;
                    nLimitSetting = prefsPCI.getInt(RAP_XTRA_INTEGRITY_LIMIT, 3);
                    lIntervalSetting = prefsPCI.getLong(RAP_XTRA_INTEGRITY_INTERVAL, RAP_THROTTLING_1DAY_SECONDS);
                    break;
                case RAP_CATEGORY_QTR:
                    nLimitSetting = prefsPCI.getInt(RAP_QTR_LIMIT, 3);
                    lIntervalSetting = prefsPCI.getLong(RAP_QTR_INTERVAL, 2 * RAP_THROTTLING_1DAY_SECONDS); //2 days
                    break;
                case RAP_CATEGORY_NAVIC_EPH:
                    strClientId = "200_" + strCat;
                    nLimitSetting = prefsPCI.getInt(RAP_XTRA_NAVIC_LIMIT, 4 * 24);
                    lIntervalSetting = prefsPCI.getLong(RAP_XTRA_NAVIC_INTERVAL, RAP_THROTTLING_1DAY_SECONDS);
                    break;
                default:
                    if (strClientId.equals("200")) {
                        strClientId = "200_" + strCat;
                        nLimitSetting = prefsPCI.getInt("RAPXTRA" + strCat + "Limit", 3);
                        lIntervalSetting = prefsPCI.getLong("RAPXTRA" + strCat + "Interval", RAP_THROTTLING_1DAY_SECONDS);
                    } else {
                        Log.e(LOG_TAG, "[ERROR] Unexpected category, cid=" + strClientId + " category=" + strCat);
                        return false;
                    }
            }

            // Extended mode loosens the limits: the byte cap is raised to at least 5 GiB
            // (5368709120), the window is cut to at most 14400 s and the count limit is multiplied
            // by 100. Example: XTRA immediate 3 per 172800 s becomes 300 per 14400 s. The cast
            // requires the application context to be an ApplicationManager.
            ApplicationManager appMgr = (ApplicationManager) ApplicationManager.getContext();
            if(appMgr.getQccExtMode()){
                if(lMaxBytes < (5L * 1024 * 1024 * 1024)){
                    lMaxBytes = 5L * 1024 * 1024 * 1024; //5G
                }
                if(lIntervalSetting > (4 * 60 * 60)){
                    lIntervalSetting = 4 * 60 * 60; //4 hours
                }
                nLimitSetting *= 100;
            }

            // Pruning uses the final window, so only rows inside it remain for the count below; it
            // opens the database itself.
            removeOldRecords(ctx, strCat, nReqType, lIntervalSetting);

            Cursor c = null;
            // An unusable database accepts the request, since there is nothing to count against.
            if (!openDatabase(ctx)) {
                return true;
            }

            try {
                // Only completed rows (status 200) of this client id count; pending rows written
                // by start() with status 0 are not included.
                c = db.rawQuery("SELECT * FROM QDMA_RAPDB WHERE clientid=? AND status='" + 200 + "'",
                        new String[]{strClientId});
                // A null cursor wipes the table and accepts.
                if (c == null) {
                    removeDatabase(ctx);
                    return true;
                } else {
                    StringBuffer logMsg2 = new StringBuffer("getCount()=");
                    logMsg2.append(c.getCount()).append(", limit=").append(nLimitSetting).append(", interval=")
                          .append(lIntervalSetting);
                    Log.d(LOG_TAG, logMsg2.toString());
                }

                // Walks the rows once: sizes are summed for every row and checked against the byte
                // cap, while the count applies only to downloads and only to rows of the same kind
                // (type 0 with type 0, above 0 with above 0). The check nCount >= limit rejects
                // once the existing rows reach the limit, so with limit 3 two earlier rows still
                // allow a third request and three earlier rows refuse it.
                if (c.getCount() > 0 && c.moveToFirst()) {
                    do {
                        int nRTIdx = c.getColumnIndex("reqtype");
                        int nSZIdx = c.getColumnIndex("size");
                        int nReqTypeValue;
                        long lSizeValue;
                        // Missing columns accept the request instead of counting.
                        if (nRTIdx >= 0 && nSZIdx >= 0) {
                            nReqTypeValue = c.getInt(nRTIdx);
                            lSizeValue = c.getLong(nSZIdx);
                        } else {
                            Log.e(LOG_TAG, "[ERROR] getColumnIndex value < 0");
                            c.close();
                            return true;
                        }
                        lSizeSum += lSizeValue;
                        if (lSizeSum > lMaxBytes) {
                            StringBuffer logMsg3 = new StringBuffer("Aborted, Total data usage ");
                            logMsg3.append(lSizeSum).append(" > allowed ").append(lMaxBytes).append(" bytes");
                            Log.w(LOG_TAG, logMsg3.toString());
                            c.close();
                            return false;
                        }
                        if (!bIsUploadRequest) {
                            if (nReqType == 0 && nReqTypeValue == 0) {
                                nCount++;
                                if (nCount >= nLimitSetting) {
                                    StringBuffer logMsg3 = new StringBuffer("Aborted, Req > ");
                                    logMsg3.append(nLimitSetting).append(" per ").append(lIntervalSetting).append(" seconds");
                                    Log.i(LOG_TAG, logMsg3.toString());
                                    c.close();
                                    // Dumps the table to the log in debug builds so the rejection
                                    // can be traced.
                                    display(ctx);
                                    return false;
                                }
                            } else if (nReqType > 0 && nReqTypeValue > 0) {
                                nCount++;
                                if (nCount >= nLimitSetting) {
                                    StringBuffer logMsg3 = new StringBuffer("Aborted, Req > ");
                                    logMsg3.append(nLimitSetting).append(" per ").append(lIntervalSetting).append(" seconds");
                                    Log.i(LOG_TAG, logMsg3.toString());
                                    c.close();
                                    display(ctx);
                                    return false;
                                }
                            }
                        }
                    } while (c.moveToNext());
                }
                c.close();
            } catch (Exception e) {
                android.util.Log.e(LOG_TAG, e.toString(), e);
                if (c != null) {
                    c.close();
                }
            }
        }
        return true;
    }

    /**
     * Returns the app id of this client's newest row that has one, or null when the database
     * cannot open, no such row exists or the query fails. Rows are matched on the plain decimal
     * client id, so rows stored as "200_<category>" are not searched. The text "null" is excluded
     * because insert() stores a null app id through String.valueOf as that text.
     */
    private static synchronized String getAppId(Context ctx, long lClientId) {
        if (!openDatabase(ctx)) {
            return null;
        }
        // The app id that start() stored for this client's latest request that carried one.
        try (Cursor c = db.rawQuery("SELECT appid FROM QDMA_RAPDB WHERE clientid=? AND appid<>? ORDER BY rowid DESC LIMIT 1",
                new String[]{String.valueOf(lClientId), "null"})) {
            return c.moveToFirst() ? c.getString(0) : null;
        } catch (Exception e) {
            android.util.Log.e(LOG_TAG, e.toString(), e);
            return null;
        }
    }

    /**
     * Completes an upload record. Among pending rows with this client id and name, the first whose
     * request type matches in kind decides the action: status 200 marks every row with that client
     * id and name as 200, any other status deletes the pending rows for them. The size stays what
     * start() recorded. Nothing happens when throttling is disabled, matching start(), which then
     * inserts no row.
     */
    private static synchronized void update(Context ctx, long lClientId, String strName, int nReqType, int nStatus) {
        StringBuffer logMsg = new StringBuffer(">> update() invoked, clientid=");
        logMsg.append(lClientId).append(", strName=").append(strName)
              .append(", nReqType=").append(nReqType).append(", nStatus=").append(nStatus);
        Log.i(LOG_TAG, logMsg.toString());

        if (isThrottlingDisabled(ctx)) {
            Log.d(LOG_TAG, "Disabled throttling, skip updating");
            return;
        }
        Cursor c = null;
        if (!openDatabase(ctx)) {
            return;
        }

        String strClientId = String.valueOf(lClientId);
        try {
            c = db.rawQuery("SELECT * FROM QDMA_RAPDB WHERE status='0' AND clientid=? AND name=?",
                    new String[]{strClientId, String.valueOf(strName)});
            // A null cursor wipes the whole table.
            if (c == null) {
                removeDatabase(ctx);
                return;
            }

            if (c.getCount() > 0) {
                if (c.moveToFirst()) {
                    do {
                        int nReqTypeValue;
                        int nRTIdx = c.getColumnIndex("reqtype");
                        if (nRTIdx >= 0) {
                            nReqTypeValue = c.getInt(nRTIdx);
                        } else {
                            // A missing column wipes the table, so later checks start from an
                            // empty history.
                            Log.e(LOG_TAG, "[ERROR] reqtype value < 0");
                            c.close();
                            removeDatabase(ctx);
                            return;
                        }
                        // Type 0 completions match only type 0 rows and the others only rows above
                        // 0; a mismatch leaves the row pending for removeOldRecords() to age out.
                        if ((nReqType == 0 && nReqTypeValue == 0) || (nReqType > 0 && nReqTypeValue > 0)) {
                            Log.d(LOG_TAG, "updating record, cid=" + strClientId + ", status=" + nStatus);
                            if (nStatus == 200) {
                                db.execSQL("UPDATE QDMA_RAPDB SET status='" + nStatus + "' WHERE clientid=? AND name=?",
                                        new Object[]{strClientId, String.valueOf(strName)});
                            } else {
                                db.execSQL("DELETE FROM QDMA_RAPDB WHERE status='0' AND clientid=? AND name=?",
                                        new Object[]{strClientId, String.valueOf(strName)});
                            }
                            break;
                        }
                    } while (c.moveToNext());
                }
            } else {
                Log.d(LOG_TAG, "no record found for client id " + strClientId);
            }
            c.close();
        } catch (Exception e) {
            android.util.Log.e(LOG_TAG, e.toString(), e);
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Completes a download record. For client 200 it first advances the XTRA progress state,
     * stamps the refresh time on a successful XTRA download and skips the first immediate XTRA
     * download, which start() never recorded. Then the pending row with the same stored client id
     * and version whose key or name matches is set to 200 with the given size, or deleted on any
     * other status.
     */
    private static synchronized void update(Context ctx, long lClientId, String strName, String strVersion, String strKey, int nReqType, long lSize, int nStatus) {
        boolean isDownloadSuccess = false;
        StringBuffer logMsg = new StringBuffer(">> update() invoked, clientid=");
        logMsg.append(lClientId).append(", strName=").append(strName).
                append(", strVersion=").append(strVersion).append(", strKey=").append(strKey).append(", nReqType=").append(nReqType).
                append(", lSize=").append(lSize).append(", nStatus=").append(nStatus);
        Log.i(LOG_TAG, logMsg.toString());

        Context directBootContext = ctx.createDeviceProtectedStorageContext();
        SharedPreferences prefsPCI = directBootContext.getSharedPreferences("pci", Context.MODE_PRIVATE);
        if (lClientId == Integer.parseInt("200")) {
            // && binds tighter than ||, so the completion counts as integrity when the key names
            // an integrity file or when the last start() category was INT, even with a null key.
            // Integrity completion moves NONE or START to INTEGRITY_ONLY with the flag set, and
            // XTRA_ONLY to ALL with the flag cleared; INTEGRITY_ONLY and ALL stay as they are.
            if (strKey != null && (strKey.contains("xtra3int") || strKey.contains("xtra3Mint")) ||
                    m_strXTRACategory.equals(RAP_CATEGORY_INT)) {
                switch (nXTRAUpdateStatus) {
                    case RAP_XTRA_UPDATE_STATUS_NONE:
                    case RAP_XTRA_UPDATE_STATUS_START:
                        nXTRAUpdateStatus = RAP_XTRA_UPDATE_STATUS_INTEGRITY_ONLY;
                        bXTRAIntegrityUpdated = true;
                        break;
                    case RAP_XTRA_UPDATE_STATUS_XTRA_ONLY:
                        nXTRAUpdateStatus = RAP_XTRA_UPDATE_STATUS_ALL;
                        bXTRAIntegrityUpdated = false;
                        break;
                }
            } else {
                // Any other completion, failed ones included, moves NONE or START to XTRA_ONLY and
                // INTEGRITY_ONLY to ALL; only the refresh stamp below depends on success.
                bXTRAIntegrityUpdated = false;
                isDownloadSuccess = nStatus == 200 && !RAP_NAVIC_KEY.equals(strKey)
                        && !m_strXTRACategory.equals(RAP_CATEGORY_NAVIC_EPH);
                switch (nXTRAUpdateStatus) {
                    case RAP_XTRA_UPDATE_STATUS_NONE:
                    case RAP_XTRA_UPDATE_STATUS_START:
                        nXTRAUpdateStatus = RAP_XTRA_UPDATE_STATUS_XTRA_ONLY;
                        break;
                    case RAP_XTRA_UPDATE_STATUS_INTEGRITY_ONLY:
                        nXTRAUpdateStatus = RAP_XTRA_UPDATE_STATUS_ALL;
                        break;
                }
            }
            Log.d(LOG_TAG, "xtra status=" + nXTRAUpdateStatus + ", integrity updated=" + bXTRAIntegrityUpdated);

            // Only a successful download that is neither integrity nor NAVIC ephemeris updates the
            // refresh time. request() reads
            // that time to hold back INT requests.
            if (isDownloadSuccess &&
                    (nXTRAUpdateStatus == RAP_XTRA_UPDATE_STATUS_XTRA_ONLY
                            || nXTRAUpdateStatus == RAP_XTRA_UPDATE_STATUS_ALL)) {
                SharedPreferences.Editor edit = prefsPCI.edit();
                edit.putLong(RAP_XTRA_LAST_REFRESHED_DATE_SECONDS, System.currentTimeMillis() / 1000L);
                edit.apply();
            }

            // The first immediate XTRA download was not inserted by start(), so there is no row to
            // update; this also applies while the status is still NONE, and it marks the exemption
            // DONE.
            if (nReqType == 0 && m_strXTRACategory.equals(RAP_CATEGORY_XTRA)
                    && getFirstImmediateReqStatus() <= RAP_FIRST_IMMEDIATE_REQUEST_STATUS_RECV) {
                Log.i(LOG_TAG, "Not updating first xtra immediate request");
                setFirstImmediateReqStatus(RAP_FIRST_IMMEDIATE_REQUEST_STATUS_DONE);
                return;
            }
        }

        // With throttling off start() inserted nothing, so there is no row to complete.
        if (isThrottlingDisabled(ctx)) {
            Log.i(LOG_TAG, "Disabled throttling, skip updating");
            return;
        }

        Cursor c = null;
        if (!openDatabase(ctx)) {
            return;
        }

        String strClientId = String.valueOf(lClientId);
        // Must map the client id the same way start() did; it uses the category of the most recent
        // start() call, not one derived from this key.
        if (strClientId.equals("200") && !m_strXTRACategory.equals(RAP_CATEGORY_XTRA)) {
            strClientId = "200_" + m_strXTRACategory;
        }
        try {
            c = db.rawQuery("SELECT * FROM QDMA_RAPDB WHERE status='0' AND clientid=? AND version=?",
                    new String[]{strClientId, String.valueOf(strVersion)});
            if (c == null) {
                removeDatabase(ctx);
                return;
            }

            if (c.getCount() > 0) {
                if (c.moveToFirst()) {
                    do {
                        int nRKIdx = c.getColumnIndex("reqkey");
                        int nRTIdx = c.getColumnIndex("reqtype");
                        int nSIdx = c.getColumnIndex("status");
                        String strReqKey;
                        int nReqTypeValue;
                        int nStatusValue;
                        if (nRKIdx >= 0 && nRTIdx >= 0 && nSIdx >= 0) {
                            strReqKey = c.getString(nRKIdx);
                            nReqTypeValue = c.getInt(nRTIdx);
                            nStatusValue = c.getInt(nSIdx);
                        } else {
                            Log.e(LOG_TAG, "[ERROR] getColumnIndex value < 0");
                            c.close();
                            removeDatabase(ctx);
                            return;
                        }
                        // A row matches when the incoming key starts with the stored request key
                        // or contains the file name, and the request types match in kind. Example:
                        // stored key "abc" matches incoming "abc.bin". A null key matches nothing,
                        // so such completions leave pending rows for removeOldRecords().
                        if (strKey != null && (strKey.startsWith(strReqKey) ||
                                (strName != null && strKey.contains(strName))) &&
                                ((nReqType == 0 && nReqTypeValue == 0) || (nReqType > 0 && nReqTypeValue > 0))) {
                            Log.d(LOG_TAG, "updating record, cid=" + strClientId + ", status=" + nStatus);
                            if (nStatus == 200) {
                                // On success the name, size and status 200 are written to every
                                // row with this client id, version and request key that has the
                                // matched row's status, which is 0 here; the size is what
                                // request() later sums against the byte cap.
                                db.execSQL("UPDATE QDMA_RAPDB SET name=?,size='" + lSize + "',status='" + nStatus + "' WHERE status='" + nStatusValue + "' AND clientid=? AND version=? AND reqkey=?",
                                        new Object[]{String.valueOf(strName), strClientId, String.valueOf(strVersion), String.valueOf(strReqKey)});
                            } else {
                                db.execSQL("DELETE FROM QDMA_RAPDB WHERE status='0' AND clientid=? AND version=? AND reqkey=?",
                                        new Object[]{strClientId, String.valueOf(strVersion), String.valueOf(strReqKey)});
                            }
                            // Only the first matching row decides the action, although the
                            // statements above can touch several rows with identical keys.
                            break;
                        }
                    } while (c.moveToNext());
                }
            } else {
                Log.d(LOG_TAG, "no record found for client id " + strClientId);
            }
            c.close();
        } catch (Exception e) {
            android.util.Log.e(LOG_TAG, e.toString(), e);
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Derives the category from the key exactly as request() and start() do, comparing the client
     * id as text.
     */
    private static synchronized void insert(Context ctx, String strAppId, String strClientId, String strName,
                                            String strVersion, String strKey, int nReqType, long lSize, long lDate, int nStatus) {
        String strCategory = RAP_CATEGORY_QTR;
        if (strKey != null && strClientId.equals("200")) {
            if (strKey.contains("xtra3int") || strKey.contains("xtra3Mint")) {
                strCategory = RAP_CATEGORY_INT;
            } else if (strKey.equals(RAP_NAVIC_KEY)) {
                strCategory = RAP_CATEGORY_NAVIC_EPH;
            } else {
                strCategory = RAP_CATEGORY_XTRA;
            }
        }
        insert(ctx, strAppId, strClientId, strName, strVersion, strKey, strCategory, nReqType, lSize, lDate, nStatus);
    }

    /**
     * Appends one row. Text values go through String.valueOf, so a null becomes the text "null";
     * numbers are placed into the statement text. Failures are logged and the row is simply not
     * recorded.
     */
    private static synchronized void insert(Context ctx, String strAppId, String strClientId, String strName, String strVersion,
                                            String strKey, String strCategory, int nReqType, long lSize, long lDate, int nStatus) {
        if (!openDatabase(ctx)) {
            return;
        }

        try {
            db.execSQL("INSERT INTO QDMA_RAPDB VALUES(?,?,?,?,?,?,'" + nReqType + "','" + lSize
                    + "','" + lDate + "','" + nStatus + "');",
                    new Object[]{String.valueOf(strAppId), String.valueOf(strClientId), String.valueOf(strName),
                            String.valueOf(strVersion), String.valueOf(strKey), String.valueOf(strCategory)});
        } catch (Exception e) {
            android.util.Log.e(LOG_TAG, e.toString(), e);
        }
    }

    /**
     * Same key-to-category rule as request(); the category decides the stored client id and which
     * limits later count the row.
     */
    public static synchronized boolean start(Context ctx, String strAppId, long lClientId, String strName,
                                             String strVersion, String strKey, int nReqType, long lSize, long lDate, boolean bIsUploadRequest) {
        String strCategory = RAP_CATEGORY_QTR;
        if (strKey != null && lClientId == Integer.parseInt("200")) {
            if (strKey.contains("xtra3int") || strKey.contains("xtra3Mint")) {
                strCategory = RAP_CATEGORY_INT;
            } else if (strKey.equals(RAP_NAVIC_KEY)) {
                strCategory = RAP_CATEGORY_NAVIC_EPH;
            } else {
                strCategory = RAP_CATEGORY_XTRA;
            }
        }
        return start(ctx, strAppId, lClientId, strName, strVersion, strKey, strCategory, nReqType, lSize, lDate, bIsUploadRequest);
    }

    /**
     * Records the start of an accepted transfer as a pending row (status 0) dated in seconds from
     * the millisecond lDate, and remembers its category for update(). It returns true on every
     * path, so the result carries no decision.
     */
    public static synchronized boolean start(Context ctx, String strAppId, long lClientId, String strName,
                                             String strVersion, String strKey, String strCategory, int nReqType, long lSize, long lDate, boolean bIsUploadRequest) {
        StringBuffer logMsg = new StringBuffer("start() ");
        logMsg.append(strAppId).append(", ").append(lClientId).append(", ").
                append(strName).append(", ").append(strVersion).append(", ").append(strKey).
                append(", ").append(strCategory).append(", ").append(nReqType).
                append(", ").append(lSize).append(", ").append(lDate / 1000);
        Log.i(LOG_TAG, logMsg.toString());

        String strClientId = String.valueOf(lClientId);
        String strCat = strCategory;
        // Client 200 keeps its plain id only for XTRA; other categories become "200_<category>",
        // e.g. INT becomes "200_INT". Other clients, or a null category, are stored as QCC.
        if (strClientId.equals("200") && strCategory != null) {
            if (!strCategory.equals(RAP_CATEGORY_XTRA)) {
                strClientId = "200_" + strCategory;
            }
        } else {
            strCat = RAP_CATEGORY_QTR;
        }

        if (strClientId.startsWith("200")) {
            m_strXTRACategory = strCat;
        } else {
            m_strXTRACategory = "none";
        }

        Log.i(LOG_TAG, "strClientId=" + strClientId + ", m_strXTRACategory=" + m_strXTRACategory);

        // The first immediate XTRA request is not recorded, matching its exemption in request();
        // the status is set to RECV so update() skips its completion as well.
        if (nReqType == 0 && strCat.equals(RAP_CATEGORY_XTRA)
                && getFirstImmediateReqStatus() <= RAP_FIRST_IMMEDIATE_REQUEST_STATUS_RECV) {
            setFirstImmediateReqStatus(RAP_FIRST_IMMEDIATE_REQUEST_STATUS_RECV);
            Log.i(LOG_TAG, "Not recording first xtra immediate request");
            return true;
        }

        if (isThrottlingDisabled(ctx)) {
            Log.i(LOG_TAG, "Disabled throttling, skip recording");
        } else {
            // Dates are stored in seconds to match the current time used by removeOldRecords() and
            // display().
            insert(ctx, strAppId, strClientId, strName, strVersion, strKey, strCat, nReqType, lSize, lDate / 1000L, 0);
        }
        return true;
    }

    /**
     * Deletes rows of one category older than lInterval seconds before request() counts. For XTRA,
     * type 0 rows are aged only when the caller's type is 0, while rows above 0 are aged on every
     * call; for other categories every row is aged with the caller's window. Example: interval
     * 86400, row dated 1000, now 90000 gives a difference of 89000, so the row is deleted.
     */
    private static synchronized void removeOldRecords(Context ctx, String strCategory, int nRT, long lInterval) {
        if (!openDatabase(ctx)) {
            return;
        }

        Cursor c = null;
        try {
            c = db.rawQuery("SELECT rowid, * FROM QDMA_RAPDB WHERE category=?", new String[]{String.valueOf(strCategory)});
            if (c == null) {
                removeDatabase(ctx);
                return;
            }
            if (c.getCount() == 0) {
                c.close();
                return;
            }

            if (c.moveToFirst()) {
                // Current time in seconds, the same unit start() stores in the date column.
                long lCurrTimeMs = System.currentTimeMillis() / 1000L;
                do {
                    long lRowId = c.getLong(c.getColumnIndex("rowid"));
                    long lDate = c.getLong(c.getColumnIndex("date"));
                    long lDiff = lCurrTimeMs - lDate;
                    int nReqType = c.getInt(c.getColumnIndex("reqtype"));
                    int nStatus = c.getInt(c.getColumnIndex("status"));
                    // Only pending and completed rows are aged here.
                    if (nStatus == 0 || nStatus == 200) {
                        if ((strCategory.equals(RAP_CATEGORY_XTRA) && nReqType == 0 && nRT == 0) || (nReqType > 0
                                && nRT > 0)) {
                            if (lDiff > lInterval) {
                                db.execSQL("DELETE FROM QDMA_RAPDB WHERE rowid=?", new Object[]{lRowId});
                                Log.d(LOG_TAG, "Removing old record for XTRA download, diff=" + lDiff);
                            }
                        } else if (!strCategory.equals(RAP_CATEGORY_XTRA) || nReqType > 0) {
                            if (lDiff > lInterval) {
                                db.execSQL("DELETE FROM QDMA_RAPDB WHERE rowid=?", new Object[]{lRowId});
                                Log.d(LOG_TAG, "Removing old record for " + strCategory + ", diff=" + lDiff);
                            }
                        }
                    } else {
                        // A row with any other status removes every row of that status, in all
                        // categories, not only this one.
                        db.execSQL("DELETE FROM QDMA_RAPDB WHERE status='" + nStatus + "'");
                        Log.d(LOG_TAG, "Delete record, status=" + nStatus);
                    }
                } while (c.moveToNext());
            }
            c.close();
        } catch (Exception e) {
            android.util.Log.e(LOG_TAG, e.toString(), e);
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Returns the text after the first "<item>=" found in the file, or null when the file is null
     * or no line contains it. Example: the line "version=7" with item "version" gives "7". A
     * missing file throws from the stream constructor to the caller; read errors after opening are
     * logged and yield null.
     */
    private static String getItemFromFile(File file, String strItem) throws IOException {
        String item = null;

        if (file == null) {
            return null;
        }

        FileInputStream fInput = new FileInputStream(file);
        BufferedReader bufRd = new BufferedReader(new InputStreamReader(fInput, StandardCharsets.UTF_8));
        try {
            String readLine;
            while ((readLine = bufRd.readLine()) != null) {
                int idx = readLine.indexOf(strItem + "=");
                if (idx > -1) {
                    item = readLine.substring(strItem.length() + idx + 1);
                    break;
                }
            }
        } catch (IOException e) {
            android.util.Log.e(LOG_TAG, e.toString(), e);
        } finally {
            bufRd.close();
            fInput.close();
        }

        return item;
    }

    /**
     * Debug builds only: logs every row whose client id starts with "200", with its age in
     * seconds; i numbers only the logged rows.
     */
    public static synchronized void display(Context ctx) {
        if (!Config.IS_DEBUG_BUILD) {
            return;
        }

        Cursor c = null;
        if (!openDatabase(ctx)) {
            Log.w(LOG_TAG, "[WARNING] failed to open rapdb");
            return;
        }

        try {
            c = db.rawQuery("SELECT * FROM QDMA_RAPDB", null);
            if (c == null) {
                removeDatabase(ctx);
                return;
            }

            Log.d(LOG_TAG, "-- RAP Database --");
            if (c.getCount() == 0) {
                Log.d(LOG_TAG, "no record to display");
            } else if (c.moveToFirst()) {
                int i = 0;
                do {
                    String strClientId = c.getString(c.getColumnIndex("clientid"));
                    String strVersion;
                    String strCategory;
                    int nReqType;
                    long lSize;
                    long lDate;
                    int nStatus;
                    if (strClientId.startsWith("200")) {
                        strVersion = c.getString(c.getColumnIndex("version"));
                        strCategory = c.getString(c.getColumnIndex("category"));
                        nReqType = c.getInt(c.getColumnIndex("reqtype"));
                        lSize = c.getLong(c.getColumnIndex("size"));
                        lDate = c.getLong(c.getColumnIndex("date"));
                        nStatus = c.getInt(c.getColumnIndex("status"));
                        long nDiffSec = (System.currentTimeMillis() / 1000L) - lDate;
                        StringBuffer sTmpBuffer = new StringBuffer();
                        sTmpBuffer.append(i).append(" cid=").append(strClientId).append(", ver=").append(strVersion)
                                .append(", cat=").append(strCategory).append(", reqtype=").append(nReqType)
                                .append(", size=").append(lSize).append(", date=").append(lDate)
                                .append("(").append(nDiffSec).append("), status=").append(nStatus);
                        Log.d(LOG_TAG, sTmpBuffer.toString());
                        i++;
                    }
                } while (c.moveToNext());
            }
            c.close();
        } catch (Exception e) {
            android.util.Log.e(LOG_TAG, e.toString(), e);
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Handles a transfer that expired, reporting status 407. The path prefix chooses upload or
     * download handling; a path under neither root does nothing. The app id is looked up before
     * update() because a non-200 status deletes the pending row, which may be the one carrying it.
     * The broadcast goes only to that package, and the method returns true on every path.
     */
    public static synchronized boolean updateQDMAFileSession(Context ctx, String expiredPath, long lClientId, String strName) {
        Log.d(LOG_TAG, "updateQccFileSession - expiredPath:" + expiredPath);
        int nStatus = 407; //Request Timeout

        if (expiredPath.startsWith(Dropbox.getInstance().getUploadPath())) {
            StringBuffer logMsg = new StringBuffer("updateQccFileSession - lClientId:");
            logMsg.append(lClientId).append(",strName: ").append(strName);
            Log.d(LOG_TAG, logMsg.toString());
            String strReqType = QDMATransferMetaHandler.getElementValueFromMeta(expiredPath, "requestType");
            // A missing request type defaults to 0; a non-numeric one throws NumberFormatException
            // to the caller.
            int nReqType = 0;
            if (strReqType != null) {
                nReqType = Integer.parseInt(strReqType);
            }

            String strAppId = getAppId(ctx, lClientId);
            update(ctx, lClientId, strName, nReqType, nStatus);
            if (strAppId != null && !strAppId.equals("null")) {
                Intent intent;
                intent = new Intent("com.qualcomm.qti.qdma.intent.action.QDMA_FILE_UPLOAD_RESULT_TIMEOUT");
                intent.putExtra("clientid", lClientId);
                intent.putExtra("name", strName);
                intent.putExtra("resultcode", nStatus);
                intent.setPackage(strAppId);
                FileDeliveryService.sendBroadcast(ctx, intent);
            }
        } else if (expiredPath.startsWith(Dropbox.getInstance().getDownloadPath())) {
            Log.d(LOG_TAG, "updateQccFileSession - lClientId:" + lClientId);
            String strVersion = QDMATransferMetaHandler.getElementValueFromMeta(expiredPath, "version");
            Log.d(LOG_TAG, "updateQccFileSession - strVersion:" + strVersion);
            String strKey = QDMATransferMetaHandler.getElementValueFromMeta(expiredPath, "key");
            Log.d(LOG_TAG, "updateQccFileSession - strKey:" + strKey);

            String strReqType = QDMATransferMetaHandler.getElementValueFromMeta(expiredPath, "requestType");
            int nReqType = 0;
            if (strReqType != null) {
                nReqType = Integer.parseInt(strReqType);
            }

            String strAppId = getAppId(ctx, lClientId);
            // Size 0 is passed because a 407 status deletes the row rather than storing a size.
            update(ctx, lClientId, strName, strVersion, strKey, nReqType, 0, nStatus);
            if (strAppId != null && !strAppId.equals("null")) {
                Intent intent = new Intent("com.qualcomm.qti.qdma.intent.action.QDMA_FILE_DOWNLOAD_RESULT_TIMEOUT");
                intent.putExtra("clientid", lClientId);
                intent.putExtra("name", strName);
                intent.putExtra("version", strVersion);
                intent.putExtra("reqkey", strKey);
                intent.putExtra("resultcode", nStatus);
                intent.setPackage(strAppId);
                FileDeliveryService.sendBroadcast(ctx, intent);
            }
        }
        return true;
    }

    /**
     * Same expiry handling, but the client id, name, version and key come from the transfer
     * metadata. A missing or non-numeric client id makes Long.parseLong throw to the caller. The
     * download branch passes a null name, so only the key prefix can match the pending row.
     */
    public static synchronized void updateQDMAFileSession(Context ctx, String expiredPath) {
        Log.d(LOG_TAG, "updateQccFileSession - expiredPath:" + expiredPath);
        int nStatus = 407; //Request Timeout

        if (expiredPath.startsWith(Dropbox.getInstance().getUploadPath())) {
            String sClientId = QDMATransferMetaHandler.getElementValueFromMeta(expiredPath, "clientID");
            Log.d(LOG_TAG, "updateQccFileSession - sClientId:" + sClientId);
            long lClientId = Long.parseLong(sClientId);
            String strName = QDMATransferMetaHandler.getElementValueFromMeta(expiredPath, "name");
            Log.d(LOG_TAG, "updateQccFileSession - strName:" + strName);
            String strReqType = QDMATransferMetaHandler.getElementValueFromMeta(expiredPath, "requestType");
            int nReqType = 0;
            if (strReqType != null) {
                nReqType = Integer.parseInt(strReqType);
            }

            String strAppId = getAppId(ctx, lClientId);
            update(ctx, lClientId, strName, nReqType, nStatus);

            if (strAppId != null && !strAppId.equals("null")) {
                Intent intent;
                intent = new Intent("com.qualcomm.qti.qdma.intent.action.QDMA_FILE_UPLOAD_RESULT_TIMEOUT");
                intent.putExtra("clientid", lClientId);
                intent.putExtra("name", strName);
                intent.putExtra("resultcode", nStatus);
                intent.setPackage(strAppId);
                FileDeliveryService.sendBroadcast(ctx, intent);
            }
        } else if (expiredPath.startsWith(Dropbox.getInstance().getDownloadPath())) {
            String sClientId = QDMATransferMetaHandler.getElementValueFromMeta(expiredPath, "clientID");
            Log.d(LOG_TAG, "updateQccFileSession - sClientId:" + sClientId);
            long lClientId = Long.parseLong(sClientId);
            String strVersion = QDMATransferMetaHandler.getElementValueFromMeta(expiredPath, "version");
            Log.d(LOG_TAG, "updateQccFileSession - strVersion:" + strVersion);
            String strKey = QDMATransferMetaHandler.getElementValueFromMeta(expiredPath, "key");
            Log.d(LOG_TAG, "updateQccFileSession - strKey:" + strKey);

            String strReqType = QDMATransferMetaHandler.getElementValueFromMeta(expiredPath, "requestType");
            int nReqType = 0;
            if (strReqType != null) {
                nReqType = Integer.parseInt(strReqType);
            }

            String strAppId = getAppId(ctx, lClientId);
            update(ctx, lClientId, null, strVersion, strKey, nReqType, 0, nStatus);
            if (strAppId != null && !strAppId.equals("null")) {
                Intent intent = new Intent("com.qualcomm.qti.qdma.intent.action.QDMA_FILE_DOWNLOAD_RESULT_TIMEOUT");
                intent.putExtra("clientid", lClientId);
                intent.putExtra("version", strVersion);
                intent.putExtra("reqkey", strKey);
                intent.putExtra("resultcode", nStatus);
                intent.setPackage(strAppId);
                FileDeliveryService.sendBroadcast(ctx, intent);
            }
        }
    }

    /**
     * Splits a result list of "node:status" pairs joined by ";" and completes each one. Example:
     * "1:200;2:404" completes node 1 with 200 and node 2 with 404. Entries reading "null" or
     * lacking a colon are skipped, and anything after a second colon is ignored.
     */
    public static synchronized void updateQDMAFileSession(Context ctx, String execUrl, String cResult) {
        if (execUrl == null || cResult == null) {
            return;
        }
        Log.d(LOG_TAG, "-- cResult=" + cResult);
        String[] nodeAndResult = cResult.split(";");
        for (String aNodeAndResult : nodeAndResult) {
            if (aNodeAndResult == null || aNodeAndResult.equals("null")) {
                continue;
            }

            String[] strNodeAndStatus = aNodeAndResult.split(":");
            if (strNodeAndStatus.length < 2) {
                continue;
            }

            String strNode = strNodeAndStatus[0];
            String strStatus = strNodeAndStatus[1];
            updateQDMAFileSession(ctx, execUrl, strNode, strStatus);
        }
    }

    /**
     * Passes the download size through the static field because the four-argument overload has no
     * size parameter; the class lock held across the nested call keeps other threads from seeing
     * or changing it, and it is reset to 0 afterwards.
     */
    public static synchronized void updateQDMAFileSession(Context ctx, String execUrl, String strNode, String strStatus, int size) {
        m_lDownloadFileSize = size;
        updateQDMAFileSession(ctx, execUrl, strNode, strStatus);
        m_lDownloadFileSize = 0;
    }

    /**
     * Completes one session node read from the management tree under execUrl. A URL containing
     * "./Qcc/File/U" is an upload; every other URL is handled as a download. A non-numeric status
     * throws NumberFormatException to the caller.
     */
    public static synchronized void updateQDMAFileSession(Context ctx, String execUrl, String strNode, String strStatus) {
        boolean bIsUploadSession = false;

        if (execUrl.contains("./Qcc/File/U")) {
            Log.d(LOG_TAG, "updateQccFileSession - upload session");
            bIsUploadSession = true;
        } else if (execUrl.contains("./Qcc/File/D")) {
            Log.d(LOG_TAG, "updateQccFileSession - download session");
        }

        int nStatus = Integer.parseInt(strStatus);

        if (bIsUploadSession) {
            // The client id comes from the node's C leaf and, when that is missing or 0, from its
            // A leaf; the later parse uses whichever string was read last, so with the A leaf
            // missing the id stays at the C value or 0.
            String strClientId = DMEFacade.mtreeGetNative(execUrl + "/" + strNode + "/C");
            long lClientId = 0;
            if (strClientId != null) {
                lClientId = Long.parseLong(strClientId);
            }
            if (lClientId == 0) {
                strClientId = DMEFacade.mtreeGetNative(execUrl + "/" + strNode + "/A");
            }
            if (strClientId != null) {
                lClientId = Long.parseLong(strClientId);
            }

            String strName = DMEFacade.mtreeGetNative(execUrl + "/" + strNode + "/N");
            String strReqType = DMEFacade.mtreeGetNative(execUrl + "/" + strNode + "/RT");
            // Uploads default to request type 1 when the RT leaf is missing, which update()
            // matches against rows of type above 0; downloads default to 0.
            int nReqType = 1;
            if (strReqType != null) {
                nReqType = Integer.parseInt(strReqType);
            }

            StringBuffer logMsg = new StringBuffer("-- lClientId=");
            logMsg.append(lClientId).append(", strName=").append(strName).append(", nReqType=")
                    .append(nReqType).append(", status=").append(nStatus);
            Log.d(LOG_TAG, logMsg.toString());

            String strAppId = getAppId(ctx, lClientId);
            update(ctx, lClientId, strName, nReqType, nStatus);

            // Status 200 broadcasts success, 407 timeout and any other status failure, to the
            // package stored with the request.
            if (strAppId != null && !strAppId.equals("null")) {
                Intent intent;
                if (nStatus == 200) {
                    intent = new Intent("com.qualcomm.qti.qdma.intent.action.QDMA_FILE_UPLOAD_RESULT_SUCCESSFUL");
                } else if (nStatus == 407) {
                    intent = new Intent("com.qualcomm.qti.qdma.intent.action.QDMA_FILE_UPLOAD_RESULT_TIMEOUT");
                } else {
                    intent = new Intent("com.qualcomm.qti.qdma.intent.action.QDMA_FILE_UPLOAD_RESULT_FAIL");
                }
                intent.putExtra("clientid", lClientId);
                intent.putExtra("name", strName);
                intent.putExtra("resultcode", nStatus);
                intent.setPackage(strAppId);
                FileDeliveryService.sendBroadcast(ctx, intent);
            }
        } else {
            String strClientId = DMEFacade.mtreeGetNative(execUrl + "/" + strNode + "/C");
            long lClientId = 0;
            if (strClientId != null) {
                lClientId = Long.parseLong(strClientId);
            }
            String strName = DMEFacade.mtreeGetNative(execUrl + "/" + strNode + "/N");
            String strVersion = DMEFacade.mtreeGetNative(execUrl + "/" + strNode + "/V");
            String strKey = DMEFacade.mtreeGetNative(execUrl + "/" + strNode + "/K");

            String strReqType = DMEFacade.mtreeGetNative(execUrl + "/" + strNode + "/RT");
            int nReqType = 0;
            if (strReqType != null) {
                nReqType = Integer.parseInt(strReqType);
            }

            StringBuffer logMsg = new StringBuffer("lClientId=");
            logMsg.append(lClientId).append(", strName=").append(strName).append(", nReqType=")
                    .append(nReqType).append(", strVersion=").append(strVersion).append(", strKey=")
                    .append(strKey).append(", size=").append(m_lDownloadFileSize);
            Log.i(LOG_TAG, logMsg.toString());
            String strAppId = getAppId(ctx, lClientId);
            // m_lDownloadFileSize is non-zero only when called through the size-taking overload;
            // otherwise a successful download is recorded with size 0 and adds nothing toward the
            // byte cap.
            update(ctx, lClientId, strName, strVersion, strKey, nReqType, m_lDownloadFileSize, nStatus);

            if (strAppId != null && !strAppId.equals("null")) {
                Intent intent;
                if (nStatus == 200) {
                    intent = new Intent("com.qualcomm.qti.qdma.intent.action.QDMA_FILE_DOWNLOAD_RESULT_SUCCESSFUL");
                } else if (nStatus == 407) {
                    intent = new Intent("com.qualcomm.qti.qdma.intent.action.QDMA_FILE_DOWNLOAD_RESULT_TIMEOUT");
                } else {
                    intent = new Intent("com.qualcomm.qti.qdma.intent.action.QDMA_FILE_DOWNLOAD_RESULT_FAIL");
                }
                intent.putExtra("clientid", lClientId);
                intent.putExtra("name", strName);
                intent.putExtra("version", strVersion);
                intent.putExtra("reqkey", strKey);
                intent.putExtra("resultcode", nStatus);
                intent.setPackage(strAppId);
                FileDeliveryService.sendBroadcast(ctx, intent);
            }
        }
    }

    public static synchronized int getFirstImmediateReqStatus() {
        return nFirstImmediateReqStatus;
    }

    /**
     * Accepts any int; this class interprets only the NONE, RECV and DONE values.
     */
    public static synchronized void setFirstImmediateReqStatus(int nStatus) {
        nFirstImmediateReqStatus = nStatus;
    }

    public static synchronized boolean isXTRAIntegrityUpdated() {
        Log.d(LOG_TAG, "isXTRAIntegrityUpdated()=" + bXTRAIntegrityUpdated);
        return bXTRAIntegrityUpdated;
    }

    /**
     * Resets only the progress status; the integrity flag keeps its value.
     */
    public static synchronized void resetXTRAUpdateStatus() {
        nXTRAUpdateStatus = RAP_XTRA_UPDATE_STATUS_NONE;
    }

    /**
     * Applies an external event to the progress state. Events 801 and 802 set START only while the
     * status is NONE or START, so they cannot undo a recorded completion, and 801 also clears the
     * integrity flag. Events 803, 807, 812, 813 and 815 reset the status to NONE, and 804 resets
     * it and clears the flag; any other event changes nothing.
     */
    public static synchronized void handleXTRAEvent(int event) {
        Log.d(LOG_TAG, "handleXTRAEvent(), event=" + event);
        switch (event) {
            case 801:
                if (nXTRAUpdateStatus > RAP_XTRA_UPDATE_STATUS_START) {
                    return;
                }
                nXTRAUpdateStatus = RAP_XTRA_UPDATE_STATUS_START;
                bXTRAIntegrityUpdated = false;
                break;
            case 802:
                if (nXTRAUpdateStatus > RAP_XTRA_UPDATE_STATUS_START) {
                    return;
                }
                nXTRAUpdateStatus = RAP_XTRA_UPDATE_STATUS_START;
                break;
            case 803:
                nXTRAUpdateStatus = RAP_XTRA_UPDATE_STATUS_NONE;
                break;
            case 804:
                nXTRAUpdateStatus = RAP_XTRA_UPDATE_STATUS_NONE;
                bXTRAIntegrityUpdated = false;
                break;
            case 807:
            case 812:
            case 813:
            case 815:
                nXTRAUpdateStatus = RAP_XTRA_UPDATE_STATUS_NONE;
                break;
            default:
                break;
        }
        Log.d(LOG_TAG, "xtra status=" + nXTRAUpdateStatus + ", integrity updated=" + bXTRAIntegrityUpdated);
    }

    /**
     * Reads an XTRA request file from client 200's download directory and decides whether to start
     * a run, returning false when an overlapping run makes it ignore the request. An unreadable
     * file, or one without a numeric requestType, resets the state, records the file name, deletes
     * the integrity request file and returns true. A file without a key or version, or with a
     * negative type, returns true without touching the state.
     */
    public static synchronized boolean receivedXTRARequest(String strFileName) {
        StringBuffer logMsg = new StringBuffer("receivedXTRARequest() file=");
        logMsg.append(strFileName).append(", nXTRAUpdateStatus=").append(nXTRAUpdateStatus);
        Log.d(LOG_TAG, logMsg.toString());
        File fileRequest = new File(Dropbox.getInstance().getClientDownloadDirectory("200").getAbsolutePath() + File.separatorChar + strFileName);
        String strVersion;
        String strKey;
        int nReqType;
        String strCategory;
        try {
            strVersion = getItemFromFile(fileRequest, "version");
            strKey = getItemFromFile(fileRequest, "key");
            nReqType = Integer.parseInt(getItemFromFile(fileRequest, "requestType"));
            strCategory = getItemFromFile(fileRequest, "throttleCategory");
        } catch (Exception e) {
            android.util.Log.e(LOG_TAG, e.toString(), e);
            nXTRAUpdateStatus = RAP_XTRA_UPDATE_STATUS_NONE;
            bXTRAIntegrityUpdated = false;
            m_strIntFileName = strFileName;
            FileDeliveryService.deleteIntegrityReqFile();
            return true;
        }

        if (strKey != null && strVersion != null && nReqType >= 0) {
            // Integrity requests, by key or by a throttleCategory of INT, are refused while any
            // run is in progress; if that run is not an integrity one the file name is recorded
            // and the integrity request file is deleted. Otherwise the run starts with the
            // integrity flag set.
            if (strKey.contains("xtra3int") || strKey.contains("xtra3Mint") ||
                    (strCategory != null && strCategory.equals(RAP_CATEGORY_INT))) {
                if (nXTRAUpdateStatus > RAP_XTRA_UPDATE_STATUS_NONE) {
                    if (isXTRAIntegrityUpdated()) {
                        Log.w(LOG_TAG, "Integrity job is already running, ignored");
                    } else {
                        Log.w(LOG_TAG, "XTRA job is already running, ignored");
                        m_strIntFileName = strFileName;
                        FileDeliveryService.deleteIntegrityReqFile();
                    }
                    return false;
                }
                nXTRAUpdateStatus = RAP_XTRA_UPDATE_STATUS_START;
                bXTRAIntegrityUpdated = true;
                m_strIntFileName = strFileName;
            } else {
                // Other requests are refused only while an integrity run is in progress, in which
                // case the XTRA request file is deleted. A type 0 request then sets START, any
                // other type resets to NONE, and the integrity flag is cleared.
                if (nXTRAUpdateStatus > RAP_XTRA_UPDATE_STATUS_NONE) {
                    StringBuffer sTmpBuffer = new StringBuffer("xtra status=");
                    sTmpBuffer.append(nXTRAUpdateStatus).append(", integrity updated=").append(bXTRAIntegrityUpdated);
                    Log.d(LOG_TAG, sTmpBuffer.toString());
                    if (isXTRAIntegrityUpdated()) {
                        Log.w(LOG_TAG, "Integrity job is already running, ignored");
                        FileDeliveryService.deleteXTRAReqFile();
                        return false;
                    }
                }
                if (nReqType == 0) {
                    nXTRAUpdateStatus = RAP_XTRA_UPDATE_STATUS_START;
                } else {
                    nXTRAUpdateStatus = RAP_XTRA_UPDATE_STATUS_NONE;
                }
                bXTRAIntegrityUpdated = false;
            }
            StringBuffer sTmpBuffer = new StringBuffer("xtra status=");
            sTmpBuffer.append(nXTRAUpdateStatus).append(", integrity updated=").append(bXTRAIntegrityUpdated);
            Log.d(LOG_TAG, sTmpBuffer.toString());
        }
        return true;
    }

    /**
     * Ends the current run by clearing both the progress status and the integrity flag.
     */
    public static synchronized void downloadDone() {
        nXTRAUpdateStatus = RAP_XTRA_UPDATE_STATUS_NONE;
        bXTRAIntegrityUpdated = false;
        StringBuffer sTmpBuffer = new StringBuffer("downloadDone status=");
        sTmpBuffer.append(nXTRAUpdateStatus).append(", integrity updated=").append(bXTRAIntegrityUpdated);
        Log.d(LOG_TAG, sTmpBuffer.toString());
    }

    /**
     * Closes out a session: resets the progress status and the per-request disable flag, clears
     * the recorded integrity file name, turns a RECV exemption into DONE, dumps the table in debug
     * builds and closes the database, which the next access reopens. The integrity flag is left as
     * it is.
     */
    public static synchronized void finish(Context ctx) {
        nXTRAUpdateStatus = RAP_XTRA_UPDATE_STATUS_NONE;
        bThrottlingDisabled = false;

        StringBuffer sTmpBuffer = new StringBuffer("finish() xtra status=");
        sTmpBuffer.append(nXTRAUpdateStatus).append(", integrity updated=").append(bXTRAIntegrityUpdated);
        Log.d(LOG_TAG, sTmpBuffer.toString());

        m_strIntFileName = null;
        if (getFirstImmediateReqStatus() == RAP_FIRST_IMMEDIATE_REQUEST_STATUS_RECV) {
            setFirstImmediateReqStatus(RAP_FIRST_IMMEDIATE_REQUEST_STATUS_DONE);
        }
        boolean isFirstXTRAImmediateDLDone = getFirstImmediateReqStatus() == RAP_FIRST_IMMEDIATE_REQUEST_STATUS_DONE;
        Log.d(LOG_TAG, "first XTRA DL done=" + isFirstXTRAImmediateDLDone);

        display(ctx);
        close();
    }

    /**
     * Public entry to the download completion, for callers that already hold the client id,
     * version, key, size and status.
     */
    public static synchronized void updateQDMAFileSession(Context ctx, long lClientId, String strName,
                                                          String strVersion, String strKey, int nReqType, long lSize, int nStatus) {
        update(ctx, lClientId, strName, strVersion, strKey, nReqType, lSize, nStatus);
    }

    /**
     * Same decision logic as receivedXTRARequest(String), except the request file is read from the
     * app's own files directory; the boolean is not read and only selects this overload.
     */
    public synchronized static boolean receivedXTRARequest(String strFileName, boolean test) {
        StringBuffer logMsg = new StringBuffer("receivedXTRARequest(test) file=");
        logMsg.append(strFileName).append(", nXTRAUpdateStatus=").append(nXTRAUpdateStatus);
        Log.d(LOG_TAG, logMsg.toString());
        String QdmaFilePath = ApplicationManager.getContext().getFilesDir().getAbsolutePath();
        File qdmaFile = new File(QdmaFilePath, strFileName);
        String strVersion;
        String strKey;
        int nReqType;
        String strCategory;
        try {
            strVersion = getItemFromFile(qdmaFile, "version");
            strKey = getItemFromFile(qdmaFile, "key");
            nReqType = Integer.parseInt(getItemFromFile(qdmaFile, "requestType"));
            strCategory = getItemFromFile(qdmaFile, "throttleCategory");
        } catch (Exception e) {
            android.util.Log.e(LOG_TAG, e.toString(), e);
            nXTRAUpdateStatus = RAP_XTRA_UPDATE_STATUS_NONE;
            bXTRAIntegrityUpdated = false;
            m_strIntFileName = strFileName;
            FileDeliveryService.deleteIntegrityReqFile();
            return true;
        }

        if (strKey != null && strVersion != null && nReqType >= 0) {
            if (strKey.contains("xtra3int") || strKey.contains("xtra3Mint") ||
                    (strCategory != null && strCategory.equals(RAP_CATEGORY_INT))) {
                if (nXTRAUpdateStatus > RAP_XTRA_UPDATE_STATUS_NONE) {
                    if (isXTRAIntegrityUpdated()) {
                        Log.w(LOG_TAG, "Integrity job is already running, ignored");
                    } else {
                        Log.w(LOG_TAG, "XTRA job is already running, ignored");
                        m_strIntFileName = strFileName;
                        FileDeliveryService.deleteIntegrityReqFile();
                    }
                    return false;
                }
                nXTRAUpdateStatus = RAP_XTRA_UPDATE_STATUS_START;
                bXTRAIntegrityUpdated = true;
                m_strIntFileName = strFileName;
            } else {
                if (nXTRAUpdateStatus > RAP_XTRA_UPDATE_STATUS_NONE) {
                    StringBuffer sTmpBuffer = new StringBuffer("xtra status=");
                    sTmpBuffer.append(nXTRAUpdateStatus).append(", integrity updated=").append(bXTRAIntegrityUpdated);
                    Log.d(LOG_TAG, sTmpBuffer.toString());
                    if (isXTRAIntegrityUpdated()) {
                        Log.w(LOG_TAG, "Integrity job is already running, ignored");
                        FileDeliveryService.deleteXTRAReqFile();
                        return false;
                    }
                }
                if (nReqType == 0) {
                    nXTRAUpdateStatus = RAP_XTRA_UPDATE_STATUS_START;
                } else {
                    nXTRAUpdateStatus = RAP_XTRA_UPDATE_STATUS_NONE;
                }
                bXTRAIntegrityUpdated = false;
            }
            StringBuffer sTmpBuffer = new StringBuffer("xtra status=");
            sTmpBuffer.append(nXTRAUpdateStatus).append(", integrity updated=").append(bXTRAIntegrityUpdated);
            Log.d(LOG_TAG, sTmpBuffer.toString());
        }
        return true;
    }

    /**
     * True when the enable preference is false or the last request() disabled throttling. It takes
     * no lock; start() and both update() methods consult it to skip recording.
     */
    public static boolean isThrottlingDisabled(Context ctx) {
        Context directBootContext = ctx.createDeviceProtectedStorageContext();
        return !directBootContext.getSharedPreferences("pci", Context.MODE_PRIVATE).getBoolean(RAP_THROTTLING_ENABLE, true) || bThrottlingDisabled;
    }

}
