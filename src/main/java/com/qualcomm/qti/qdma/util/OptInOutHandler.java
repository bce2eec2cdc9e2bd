/*
 * Reads and changes the opt-in/opt-out state, collector status and ISV license data kept in the
 * service database. Single-value lookups go through a fresh OptInOutHelper key check for each
 * call. Settings writes go to the smq_settings table through the shared ServiceStatusOpenHelper,
 * as a query followed by an insert or an update. License, app and collector listings read content
 * provider URIs or raw queries into lists and maps, and they swallow exceptions so callers get
 * partial or empty results. The collector enable and disable paths split a semicolon-separated id
 * list, send an event, update OptedStatusHandle and the Collector uploaders, then pass the raw
 * list to IsvSetDB.
 */
package com.qualcomm.qti.qdma.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qcceventlog.EventLogger;
import com.qualcomm.qti.qcceventlog.QCCEventLog;
import com.qualcomm.qti.qcceventlog.QccsEvents;
import com.qualcomm.qti.qdma.app.ApplicationManager;
import com.qualcomm.qti.qdma.authmgr.isvInterface.IsvSetDB;
import com.qualcomm.qti.qdma.authmgr.providers.OptedStatusHandle;
import com.qualcomm.qti.qdma.authmgr.providers.ServiceStatusOpenHelper;
import com.qualcomm.qti.qdma.authmgr.services.IsvService;
import com.qualcomm.qti.qdma.collector.Collector;
import com.qualcomm.qti.qdma.constants.OptInOutProductConstants;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OptInOutHandler {

    private final String LOG_TAG = "OptInOutHandler";
    /**
     * Name of the preferences file that saveDBInSharedPersistence writes to; it is static but not
     * final.
     */
    private static String mSharedPreferences = "SharedPreferences";

    private Context mContext;
    /**
     * Character limit for each SrvEnable event payload; for example, a 70-character list is sent
     * as three events carrying 30, 30 and 10 characters.
     */
    private static final int MAX_CHUNK_SIZE = 30;

    public OptInOutHandler(Context context) {
        mContext = context;
    }

    /**
     * A valid key returns the stored value, while an invalid key falls back to opted in, so a
     * missing DB looks the same as an explicit opt-in; the two-argument overload keeps those cases
     * apart.
     */
    public boolean getTypeOptInOut(String key) {
        boolean isOptIn = true;
        Log.i(LOG_TAG, "getTypeOptInOut, key : " + key);
        OptInOutHelper optInOutHelper = new OptInOutHelper(mContext);
        if (optInOutHelper.isKeyValid(key)) {
            Log.d(LOG_TAG, "DB Key is valid");
            isOptIn = optInOutHelper.getDBValue(key);
            Log.d(LOG_TAG, "DB value is : " + isOptIn);
        } else {
            // Without a valid DB key only 'pii_preference' is reported as opted out.
            Log.d(LOG_TAG, "DB Key is not valid, maybe DB is not there");
            if ("pii_preference".equals(key)) {
                isOptIn = false;
            }
        }
        Log.i(LOG_TAG, "getTypeOptInOut, ret = " + isOptIn);
        return isOptIn;
    }

    // Returns 2 when the DB value is set, 1 when it is not, 0 when the key is not valid.
    public int getTypeOptInOut(String key,int mode) {
        int ret;
        Log.i(LOG_TAG, "getTypeOptInOut, key : " + key);
        OptInOutHelper optInOutHelper = new OptInOutHelper(mContext);
        if (optInOutHelper.isKeyValid(key)) {
            Log.d(LOG_TAG, "DB Key is valid");
            boolean isOptIn = optInOutHelper.getDBValue(key);
            Log.d(LOG_TAG, "DB value is : " + isOptIn);
            // For example, a stored true gives 2 and a stored false gives 1, so 0 can only mean
            // the key check failed.
            ret = isOptIn? 2: 1;
        } else {
            Log.d(LOG_TAG, "DB Key is not valid, maybe DB is not there");
            ret = 0;
        }
        Log.i(LOG_TAG, "getTypeOptInOut, ret = " + ret);
        return ret;
    }

    /**
     * Unlike getTypeOptInOut, a missing "app_status" key counts as off rather than on.
     */
    public boolean getAppStatusOptInOut() {
        boolean isAppStatusOn = false;
        Log.i(LOG_TAG, "getAppStatusOptInOut");
        OptInOutHelper optInOutHelper = new OptInOutHelper(mContext);
        if (optInOutHelper.isKeyValid("app_status")) {
            Log.d(LOG_TAG, "AppStatus is valid");
            isAppStatusOn = optInOutHelper.getDBValue("app_status");
            Log.d(LOG_TAG, "AppStatus is : " + isAppStatusOn);
        } else {
            // If DB is not there AppStatus is reported as false.
            Log.d(LOG_TAG, "AppStatus is not valid, maybe DB is not there");
        }

        Log.i(LOG_TAG, "getAppStatusOptInOut, ret = " + isAppStatusOn);
        return isAppStatusOn;
    }


    /* Changes a row of the Settings table.
     * Please use this API only if you know
     * about 'smq_settings' table and its rows.
     *
     */
    public void changeSettingsAsync(String key, Boolean value) {
        // The database comes from the shared ServiceStatusOpenHelper instance built from the
        // application context, not from mContext.
        ServiceStatusOpenHelper OpenHelper =
            ServiceStatusOpenHelper.getInstance(ApplicationManager.getContext());
        SQLiteDatabase db = OpenHelper.getWritableDatabase();
        Log.d(LOG_TAG, "changeSettingsAsync, key: " + key + " /value: " + value);
        String[] cursorArgs = {key};

        // This query only tests whether a row for key exists; the cursor is closed before any
        // write, so insert or update is chosen by that test.
        Cursor c = db.query("smq_settings",
            null,  // All columns
            "key=?",
            cursorArgs, null, null, null);
        ContentValues values = new ContentValues();
        values.put("key", key);
        // A true value is stored as 1 and false as 0; a null Boolean throws NullPointerException
        // while it is unboxed here.
        values.put("value", (value) ? 1 : 0);
        boolean isEmpty = OptInOutHelper.isCursorEmpty(c);
        OptInOutHelper.checkCursorAndClose(c);
        // A failed insert is only printed, and the update's row count is ignored, so the caller
        // never learns whether the write happened.
        if (isEmpty) {
            try {
                db.insertOrThrow("smq_settings",null, values);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            db.update("smq_settings",
                values, "key=?", cursorArgs);
        }
    }


    /* Changes a row of the Settings table.
     * Please use this API only if you know
     * about 'smq_settings' table and its rows.
     *
     */
    public void changeSettingsAsync(String key, int value) {
        // The same upsert as the Boolean overload, except that the int is stored unchanged.
        ServiceStatusOpenHelper OpenHelper =
            ServiceStatusOpenHelper.getInstance(ApplicationManager.getContext());
        SQLiteDatabase db = OpenHelper.getWritableDatabase();
        Log.d(LOG_TAG, "changeSettingsAsync, key: " + key + " /value: " + value);
        String[] cursorArgs = {key};

        Cursor c = db.query("smq_settings",
            null,  // All columns
            "key=?",
            cursorArgs, null, null, null);
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        boolean isEmpty = OptInOutHelper.isCursorEmpty(c);
        OptInOutHelper.checkCursorAndClose(c);
        if (isEmpty) {
            try {
                db.insertOrThrow("smq_settings",null, values);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            db.update("smq_settings",
                values, "key=?", cursorArgs);
        }
    }



    /**
     * Builds one pfmLicenseList per row of the PFM license URI. For each license it queries the
     * ISV app join URI with the LicenseSN as the selection string and adds every joined app
     * through setAppInfoList. An exception ends both loops and returns the licenses gathered so
     * far.
     */
    public ArrayList<pfmLicenseList> getPfmLicenseDB() {
        Log.d(LOG_TAG, "getPfmLicenseDB");
        ArrayList<pfmLicenseList> pfmDataList = new ArrayList<pfmLicenseList>();
        Cursor licenseCursor = null;
        Cursor appCursor = null;
        try {
            String key = null;
            licenseCursor = mContext.getContentResolver().query(
                OptInOutProductConstants.CONTENT_PFM_LICENSE_URI,
                null, key, null, null);
            if (!OptInOutHelper.isCursorEmpty(licenseCursor) && licenseCursor.moveToFirst()) {
                do {
                    pfmLicenseList IsvLicense = new pfmLicenseList();
                    String licenseSN = licenseCursor.getString(licenseCursor
                        .getColumnIndex("LicenseSN"));
                    String isvInfo = licenseCursor.getString(licenseCursor
                        .getColumnIndex("isv_info"));
                    StringBuffer trace = new StringBuffer("getPfmLDB() ");
                    trace.append("lN :").append(licenseSN);
                    trace.append(", isvInfo :").append(isvInfo);
                    Log.d(LOG_TAG, trace.toString());

                    // Closes the previous license's app cursor before the variable is reused; the
                    // finally block closes the last one.
                    OptInOutHelper.checkCursorAndClose(appCursor);
                    appCursor = mContext.getContentResolver().query(
                    OptInOutProductConstants.CONTENT_ISV_APP_JOIN_URI,
                    null,
                        licenseSN,
                        null,
                        null
                    );
                    // A license with no joined apps is still added to the result, just with no
                    // setAppInfoList calls.
                    if (!OptInOutHelper.isCursorEmpty(appCursor) && appCursor.moveToFirst()) {
                            do {
                                IsvAppInfo isvAppInfo = new IsvAppInfo();
                                String appName = appCursor.getString(appCursor
                                    .getColumnIndex("name"));
                                int optInType = appCursor.getInt(appCursor
                                    .getColumnIndex("optinType"));
                                String appInfo = appCursor.getString(appCursor
                                    .getColumnIndex("appInfo"));
                                String appHash = appCursor.getString(appCursor
                                    .getColumnIndex("appHash"));
                                StringBuffer traceA = new StringBuffer("getPfmLDB() appInfo, ");
                                traceA.append("appName :").append(appName);
                                traceA.append(", optInType: ").append(optInType);
                                traceA.append(", appHash: ").append(appHash);
                                Log.d(LOG_TAG, traceA.toString());
                                isvAppInfo.setAppName(appName);
                                isvAppInfo.setOptInType(optInType);
                                isvAppInfo.setAppInfo(appInfo);
                                isvAppInfo.setAppHash(appHash);
                                IsvLicense.setAppInfoList(isvAppInfo);
                            } while (appCursor.moveToNext());
                    }
                    IsvLicense.setLicenseSN(licenseSN);
                    IsvLicense.setIvsinfo(isvInfo);
                    pfmDataList.add(IsvLicense);

                } while (licenseCursor.moveToNext());
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            OptInOutHelper.checkCursorAndClose(appCursor);
            OptInOutHelper.checkCursorAndClose(licenseCursor);
        }
        return pfmDataList;
    }

    /**
     * Maps each collector name to its optin_cnt; if two rows have the same name, the later row's
     * count wins.
     */
    public HashMap<String, Integer> getCollectorsInfo() {
        Log.i(LOG_TAG, "getCollectorsInfo");
        HashMap<String, Integer> collectorInfo = new HashMap<String, Integer>();
        Cursor cursor = null;
        try {
            String key = null;
            cursor = mContext.getContentResolver().query(
                OptInOutProductConstants.CONTENT_COLLECTORS_URI,
                null,
                key,
                null,
                null
            );
            if (!OptInOutHelper.isCursorEmpty(cursor) && cursor.moveToFirst()) {
                do {
                    String collector = cursor.getString(cursor
                        .getColumnIndex("collector"));
                    int optin_cnt = cursor.getInt(cursor
                        .getColumnIndex("optin_cnt"));
                    StringBuffer trace = new StringBuffer("getCollectorsInfo ");
                    trace.append("collector :").append(collector);
                    trace.append(", optinCnt: ").append(optin_cnt);
                    Log.i(LOG_TAG, trace.toString());
                    collectorInfo.put(collector, optin_cnt);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            OptInOutHelper.checkCursorAndClose(cursor);
        }
        return collectorInfo;
    }

    /**
     * Sends one SrvDisable event with the whole list. Then each purely numeric entry is mapped to
     * a collector id, its opted event is set and its uploader is disabled. For example, "5;abc;7"
     * processes 5 and 7 and skips "abc". A null rowList throws at split before anything is sent.
     */
    public void sendDisablementCollector(String rowList) {
        String[] arrCollDirList = rowList.split(";");
        OptedStatusHandle optedHandler = OptedStatusHandle.getInstance();
        QccsEvents.qccEventPayloads.Builder message = QccsEvents.qccEventPayloads.newBuilder();
        message.setCollectorStatusPayload(rowList);
        QCCEventLog.sendEvent("qti.qcc.system", "SrvDisable", EventLogger.EventType.INFO,
                ByteBuffer.wrap(message.build().toByteArray()));
        // Entries that are not all digits are skipped, including the empty string that a leading
        // ";" produces.
        for (String collector : arrCollDirList) {
            if (!collector.matches("\\d+")) {
                continue;
            }

            int collectorId = optedHandler.getCollId(collector);
            optedHandler.setOptedEvent(collectorId, 1, 1);
            Collector.disable_uploader(collectorId);
        }

        // IsvSetDB receives the full unfiltered list, so non-numeric entries reach it as well.
        IsvSetDB cmdSetDB = IsvSetDB.getInstance();
        cmdSetDB.collectorMonitoring(rowList);
    }

    /**
     * The work runs in a fixed order: send the SrvEnable events, request licenses for the
     * registered collectors, update collector monitoring in IsvSetDB, and only then enable the
     * uploaders.
     */
    public void sendEnsablementCollector(String rowList) {
        String[] arrCollDirList = rowList.split(";");
        OptedStatusHandle optedHandler = OptedStatusHandle.getInstance();

        // Long payloads are sent as several events of at most MAX_CHUNK_SIZE characters.
        if (rowList.length() > MAX_CHUNK_SIZE) {
            // Chunks are cut by character position, so an id can be split across two events; for
            // example, 31 characters give chunks 0..30 and 30..31.
            for(int i=0; i< rowList.length(); i+=MAX_CHUNK_SIZE) {
                QccsEvents.qccEventPayloads.Builder message = QccsEvents.qccEventPayloads.newBuilder();
                message.setCollectorStatusPayload(rowList.substring(i,
                                Math.min(rowList.length(),i+MAX_CHUNK_SIZE)));
                QCCEventLog.sendEvent("qti.qcc.system", "SrvEnable", EventLogger.EventType.INFO,
                ByteBuffer.wrap(message.build().toByteArray()));
            }
        } else {
                QccsEvents.qccEventPayloads.Builder message = QccsEvents.qccEventPayloads.newBuilder();
                message.setCollectorStatusPayload(rowList);
                QCCEventLog.sendEvent("qti.qcc.system", "SrvEnable", EventLogger.EventType.INFO,
                ByteBuffer.wrap(message.build().toByteArray()));
        }

        List<String> collectorNameList = new ArrayList<String>();
        for(String id: arrCollDirList) {
            if (!id.matches("\\d+")) {
                continue;
            }
            // Only ids that OptedStatusHandle reports as registered are turned on. For example,
            // ids "3;9" that are both registered become one comma-joined name list passed with
            // optType 1.
            if (optedHandler.bRegisteredCollector(id)) {
                String collectorName = optedHandler.getCollectorName(id);
                collectorNameList.add(collectorName);
            }
        }
        // When no id is registered, turnOnCollectors is not called at all.
        if (!collectorNameList.isEmpty()) {
            String enabledlist = TextUtils.join(",",collectorNameList);
            turnOnCollectors(enabledlist, 1);
        }

        IsvSetDB cmdSetDB = IsvSetDB.getInstance();
        cmdSetDB.collectorMonitoring(rowList);

        for(String id: arrCollDirList) {
            if (!id.matches("\\d+")) {
                continue;
            }
            if (optedHandler.bRegisteredCollector(id)) {
                // The digits check does not bound the length, so an id beyond int range makes
                // parseInt throw in bRegisteredCollector, after the earlier steps have already run.
                Collector.enable_uploader(Integer.parseInt(id));
            }
        }
    }

    /**
     * Returns the name column of every row at the ISV app URI, in cursor order and keeping
     * duplicates; on an exception it returns the names read so far.
     */
    public ArrayList<String> getIsvAppsList() {
        Log.d(LOG_TAG, "getIsvAppsList");
        ArrayList<String> appList = new ArrayList<String>();
        Cursor cursor = null;
        try {
            String key = null;
            cursor = mContext.getContentResolver().query(
                OptInOutProductConstants.CONTENT_ISV_APP_URI,
                null,
                key,
                null,
                null
            );
            if (!OptInOutHelper.isCursorEmpty(cursor) && cursor.moveToFirst()) {
                do {
                    String appName = cursor.getString(cursor
                        .getColumnIndex("name"));
                    Log.d(LOG_TAG, "getIsvAppsList, appName: " + appName);
                    appList.add(appName);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            OptInOutHelper.checkCursorAndClose(cursor);
        }
        return appList;
    }

    //reads the whole table and returns the License table data
    public HashMap<String, String> getLicenseExpiryList() {
        HashMap<String, String> licenseList = new HashMap<String, String>();
        ServiceStatusOpenHelper OpenHelper = ServiceStatusOpenHelper.getInstance(
            ApplicationManager.getContext());
        SQLiteDatabase db = OpenHelper.getWritableDatabase();

        ServiceStatusOpenHelper.getInstance(
                ApplicationManager.getContext());
        String selectQuery =  "SELECT  * FROM IsvLicenseTbl";
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(selectQuery, null);
            if (!OptInOutHelper.isCursorEmpty(cursor) && cursor.moveToFirst()) {
                do {
                    String licenseSN = cursor.getString(cursor
                        .getColumnIndex("LicenseSN"));
                    String expiryStr = cursor.getString(cursor
                        .getColumnIndex("expiration"));
                    licenseList.put(licenseSN, expiryStr);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            OptInOutHelper.checkCursorAndClose(cursor);
        }
        return licenseList;
    }

    /**
     * Returns the name of the first app row for the license, or "" when there is no row or the
     * lookup throws.
     */
    public String getPackageFromLicenseSN(String licenseSN) {
        Cursor cursor = null;
        String isvApp = "";
        ServiceStatusOpenHelper OpenHelper = ServiceStatusOpenHelper.getInstance(
                ApplicationManager.getContext());
        SQLiteDatabase db = OpenHelper.getWritableDatabase();
        ServiceStatusOpenHelper dbHelper = ServiceStatusOpenHelper.getInstance(
                ApplicationManager.getContext());
        try {
            cursor = dbHelper.getCursorIvsAppsByLicense(db,licenseSN);
            if (!OptInOutHelper.isCursorEmpty(cursor) && cursor.moveToFirst()) {
                isvApp = cursor.getString(cursor.getColumnIndex("name"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            OptInOutHelper.checkCursorAndClose(cursor);
        }
        Log.d(LOG_TAG, "getPackageFromLicenseSN: " + isvApp);
        return isvApp;
    }

    /**
     * A null list removes all collectors from the DB; any other list is passed to IsvSetDB so that
     * only those collectors are removed.
     */
    public void killedCollectors(String list) {
         if( list != null) {
                Log.d(LOG_TAG, "killedCollectors list: " + list);
                IsvSetDB isvDbHandle = IsvSetDB.getInstance();
                isvDbHandle.rmDBCollectors(ApplicationManager.getContext(),list);
         }else {
                IsvSetDB isvDbHandle = IsvSetDB.getInstance();
                isvDbHandle.rmDBAllCollectors(ApplicationManager.getContext());
         }
    }

    /**
     * Picks the caller package depending on checkQccUI, copies that package's SHA-256 signature,
     * and asks IsvService to install a PFM license for the comma-separated collector list. The
     * package is passed as both the caller and the last package argument, together with a fixed
     * license number string. A null list only logs.
     */
    public void turnOnCollectors(String list, int optType) {
        if (list != null) {
            String pkg_name;
            if (OptedStatusHandle.checkQccUI()) {
                pkg_name = "com.qualcomm.qti.smq";
            } else {
                pkg_name= "com.qti.qcc";
            }
            byte[] callerHash = IsvService.getSignatureSha256(pkg_name).clone();
            IsvService.authPfmLicenseInstall(pkg_name,list,"6200973500040802880",callerHash,
                    callerHash.length,optType,pkg_name,0L);
        } else {
            Log.d(LOG_TAG, "turnOnCollectors - no collectorList");
        }
    }

    /**
     * Hands the app name to IsvSetDB to remove that ISV app from the DB.
     */
    public void rmIsvApp(String isvApp) {
        Log.d(LOG_TAG, "rmIsvApp isvApp: " + isvApp);
        IsvSetDB isvDbHandle = IsvSetDB.getInstance();
        isvDbHandle.rmDBIsvApp(ApplicationManager.getContext(), isvApp);
    }

    //saves the value in device protected storage
    private void saveDBInSharedPersistence(String key, Boolean value) {
        // Device-protected storage can be read before the user unlocks the device; commit() writes
        // synchronously, and its boolean result is ignored.
        Context directBootContext = mContext.createDeviceProtectedStorageContext();
        SharedPreferences preferences = directBootContext.getSharedPreferences(
        mSharedPreferences, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }
}
