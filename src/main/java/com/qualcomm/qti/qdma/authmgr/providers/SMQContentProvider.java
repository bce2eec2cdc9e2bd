/*
 * Exposes the service's SQLite tables through a ContentProvider. Each operation matches the URI
 * with SMQContract.URI_MATCHER, turns it into a table name through UriHelper and runs against the
 * database from ServiceStatusOpenHelper; two join URIs instead return cursors built by that
 * helper. Inserts and updates notify observers of the request URI, deletes do not. call()
 * dispatches method names defined in SMQContract to IsvSetDB removals or to a license install
 * through IsvService.
 */
package com.qualcomm.qti.qdma.authmgr.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.app.ApplicationManager;
import com.qualcomm.qti.qdma.authmgr.isvInterface.IsvSetDB;
import com.qualcomm.qti.qdma.authmgr.providers.SMQContract.SMQPfmCollectorsContract;
import com.qualcomm.qti.qdma.authmgr.providers.SMQContract.SMQPfmIsvAppsContract;
import com.qualcomm.qti.qdma.authmgr.providers.SMQContract.SMQPfmOwnerContract;
import com.qualcomm.qti.qdma.authmgr.providers.SMQContract.SMQSettingsContract;
import com.qualcomm.qti.qdma.authmgr.services.IsvService;

public class SMQContentProvider extends ContentProvider{
    private static final String LOG_TAG = "SMQContentProvider";

    /**
     * Set in onCreate from the shared ServiceStatusOpenHelper instance; every operation below
     * relies on onCreate having run.
     */
    private ServiceStatusOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = ServiceStatusOpenHelper.getInstance(getContext());
        Log.d(LOG_TAG, "onCreate");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Unregistered URIs match as UriMatcher.NO_MATCH (-1), fall through the switch and yield a
        // null cursor.
        int uri_matcher = SMQContract.URI_MATCHER.match(uri);

        StringBuffer logMsg = new StringBuffer("query uri: ");
        logMsg.append(uri.toString()).append(", selection: ").append(selection)
                .append(", uri_matcher: ").append(uri_matcher);
        Log.d(LOG_TAG, logMsg.toString());

        SQLiteDatabase db = mHelper.getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        Cursor c = null;
        switch (uri_matcher) {
            case SMQSettingsContract.TABLE_CODE:
            case SMQPfmOwnerContract.TABLE_CODE:
            case SMQPfmCollectorsContract.TABLE_CODE:
            // The four table codes share one path; UriHelper maps exactly these codes, so
            // tableName is non-null here.
            case SMQPfmIsvAppsContract.TABLE_CODE: {
                String tableName = UriHelper.getTableNameFromUri(uri);
                Log.d(LOG_TAG, "query tableName: " + tableName);
                if (tableName != null) {
                    qb.setTables(tableName);
                    c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                }
            }
            break;
            // Only selection is passed to the join helpers; projection, selectionArgs and
            // sortOrder are not used for join URIs.
            case SMQContract.TABLE_JOIN_ISVAPP_LICENSE: {
                c = mHelper.getCursorIvsAppsByLicense(db, selection);
            }
            break;
            case SMQContract.TABLE_JOIN_ISVAPP_COLLECTOR: {
                c = mHelper.getCursorIvsAppsByCollector(db, selection);
            }
            break;
        }
        return c;
    }

    @Override
    public String getType(Uri uri) {
        int uri_matcher = SMQContract.URI_MATCHER.match(uri);
        switch (uri_matcher) {
            case SMQSettingsContract.TABLE_CODE: {
                return SMQSettingsContract.CONTENT_TYPE;
            }
            case SMQPfmOwnerContract.TABLE_CODE: {
                return SMQPfmOwnerContract.CONTENT_TYPE;
            }
            case SMQPfmCollectorsContract.TABLE_CODE: {
                return SMQPfmCollectorsContract.CONTENT_TYPE;
            }
            case SMQPfmIsvAppsContract.TABLE_CODE: {
                return SMQPfmIsvAppsContract.CONTENT_TYPE;
            }
        }
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        // Join and unknown URIs give a null table name, so nothing is inserted and null is
        // returned.
        String tableName = UriHelper.getTableNameFromUri(uri);
        if (tableName != null) {
            // SQLiteDatabase.insert returns -1 on failure, which getUriForId turns into a null
            // result without notifying.
            long id = db.insert(tableName, null, values);
            Log.d(LOG_TAG, "insert uri: " + uri.toString() + ", id: " + id);
            return getUriForId(id, uri);
        }
        return null;
    }

    /**
     * For id 5 on .../Collectors it returns .../Collectors/5, but observers are notified on the
     * table URI passed in, not on the item URI.
     */
    private Uri getUriForId(long id, Uri uri) {
        if (id > 0) {
            Uri itemUri = ContentUris.withAppendedId(uri, id);
            Log.d(LOG_TAG, "getUriForId uri: " + uri.toString() + ", called notify");
            getContext().getContentResolver().notifyChange(uri, null);
            return itemUri;
        }

        Log.w(LOG_TAG, "getUriForId uri: " + uri.toString() + "do not called notify");
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int deletedRowCount = 0;
        String tableName = UriHelper.getTableNameFromUri(uri);
        if (tableName != null) {
            deletedRowCount = db.delete(tableName, selection, selectionArgs);
        }

        return deletedRowCount;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int count = 0;
        String tableName = UriHelper.getTableNameFromUri(uri);

        StringBuffer logMsg = new StringBuffer("update uri: ");
        logMsg.append(uri.toString()).append(", tableName: ").append(tableName)
        .append(", values: ").append(values);
        Log.d(LOG_TAG, logMsg.toString());

        if (tableName != null) {
            // Observers are notified whenever a table was addressed, even when count is 0.
            count = db.update(tableName, values, selection, selectionArgs);
            Log.d(LOG_TAG, "update uri: " + uri.toString() + " called notify");
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }


    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Log.d(LOG_TAG, "call method: " + method);
        if (SMQContract.KILL_ALL_COLLECTORS.equals(method)) {
            killAllCollectors();
        } else if (SMQContract.KILL_COLLECTORS.equals(method)) {
            killCollectors(arg);
        } else if (SMQContract.TURNON_COLLECTORS.equals(method)) {
            turnOnCollectors(arg);
        } else if (SMQContract.RM_ISVAPP.equals(method)) {
            removeIsvApp(arg);
        }
        return null;
    }

    private void killAllCollectors() {
        Log.d(LOG_TAG, "killAllCollectors");
        IsvSetDB isvDbHandle = IsvSetDB.getInstance();
        isvDbHandle.rmDBAllCollectors(ApplicationManager.getContext());
    }

    private void killCollectors(String list) {
        Log.d(LOG_TAG, "killCollectors, list: " + list);
        IsvSetDB isvDbHandle = IsvSetDB.getInstance();
        isvDbHandle.rmDBCollectors(ApplicationManager.getContext(), list);
    }

    /**
     * Picks the caller package from OptedStatusHandle.checkQccUI, takes a copy of that package's
     * SHA-256 signature hash, and installs a license for list under the fixed serial below, using
     * the hash as caller identity.
     */
    private void turnOnCollectors(String list) {
        Log.d(LOG_TAG, "turnOnCollectors, list: " + list);
        String pkg_name;
        if (OptedStatusHandle.checkQccUI()) {
            pkg_name = "com.qualcomm.qti.smq";
        } else {
            pkg_name = "com.qti.qcc";
        }

        byte[] callerHash = IsvService.getSignatureSha256(pkg_name).clone();
        String licenseSerial = "6200973500040802880"; // Default license serial.

        IsvService.authPfmLicenseInstall(pkg_name, list, licenseSerial,
                                callerHash, callerHash.length, 2, pkg_name, 0);
    }

    private void removeIsvApp(String isvApp) {
        Log.d(LOG_TAG, "removeIsvApp, isvApp: " + isvApp);
        IsvSetDB isvDbHandle = IsvSetDB.getInstance();
        isvDbHandle.rmDBIsvApp(ApplicationManager.getContext(), isvApp);
    }
}
