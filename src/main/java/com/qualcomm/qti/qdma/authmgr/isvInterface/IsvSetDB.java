/*
 * Keeps the ISV license, app and collector tables in step with license events and package
 * removals, routing database work through the ServiceStatusOpenHelper singleton. The database
 * methods fetch that helper with the application context, take its writable database and make one
 * helper call. The delete and opt-out methods then pass IsvLicenseTbl, IsvAppTbl and Collectors to
 * getTableAllCulumns when DMENativeInterface.IS_QUALCOMM_DEVICE is set. registerEvent installs a
 * static package-removal receiver that routes each fully removed package name into
 * checkIsvAppUninstalled. The collectorMonitoring overloads only log each collector's opted and
 * campaign state, under that same device flag.
 */
package com.qualcomm.qti.qdma.authmgr.isvInterface;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.app.ApplicationManager;
import com.qualcomm.qti.qdma.authmgr.providers.OptedStatusHandle;
import com.qualcomm.qti.qdma.authmgr.providers.ServiceStatusOpenHelper;
import com.qualcomm.qti.qdma.collector.Collector;
import com.qualcomm.qti.qdma.dme.DMENativeInterface;

import java.util.ArrayList;
import java.util.List;

public class IsvSetDB {
    private static final String LOG_TAG = "IsvSetDB";

    /**
     * Holds the one package-removal receiver so unregisterEvent can remove it; null while none is
     * registered.
     */
    private static BroadcastReceiver IsvRmReceiver = null;
    /**
     * Created eagerly at class load, so getInstance never returns null.
     */
    private static IsvSetDB mInstance = new IsvSetDB();

    public static IsvSetDB getInstance() {
        return mInstance;
    }

    public static void registerEvent(Context ctx) {
        // Drops any earlier receiver first, so repeated calls leave exactly one registered.
        unregisterEvent(ctx);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
        // Package broadcasts carry a package: URI, so without this scheme the filter would match
        // none of them.
        filter.addDataScheme("package");

        IsvRmReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                String pkgName;

                // Only this action is in the filter, and the check keeps the receiver limited to
                // full removals.
                if (Intent.ACTION_PACKAGE_FULLY_REMOVED.equals(action)) {
                    // For a URI such as package:com.example.app the scheme-specific part is
                    // com.example.app, the bare package name.
                    pkgName = intent.getData().getSchemeSpecificPart();
                    Log.d(LOG_TAG, "Received action: " + action + " , pkgName: " + pkgName);

                    IsvSetDB cmdSetDB = IsvSetDB.getInstance();
                    // The receiver's own context is ignored; the lookup runs with the application
                    // context.
                    cmdSetDB.checkIsvAppUninstalled(ApplicationManager.getContext(), pkgName);
                }
            }
        };
        ctx.registerReceiver(IsvRmReceiver, filter, Context.RECEIVER_EXPORTED);

    }

    public static void unregisterEvent(Context ctx) {
        // With a null ctx the reference is still cleared, but no unregisterReceiver call is made.
        if (IsvRmReceiver != null) {
            if (ctx != null) {
                ctx.unregisterReceiver(IsvRmReceiver);
            }
            IsvRmReceiver = null;
        }
    }

    /**
     * Returns -1 only when table or caller is null; otherwise it returns 0 once the update has
     * been handed to the helper, whatever the helper did.
     */
    public int updateSingleColumn(Context context, String table, String caller,
        String updateField, String changeValue) {

        Log.d(LOG_TAG, "updateSingleColumn() table: " + table +
                ", caller: " + caller + ", field: " + updateField + ", value: " + changeValue);

        if ((table == null) || (caller == null)) {
            Log.e(LOG_TAG, "updateSingleColumn - cmd is wrong");
            return -1;
        }

        ServiceStatusOpenHelper OpenHelper = ServiceStatusOpenHelper.getInstance(
                                                    ApplicationManager.getContext());
        SQLiteDatabase db = OpenHelper.getWritableDatabase();

        OpenHelper.updateSingleColumn(db, table, caller, updateField, changeValue);
        return 0;
    }

    /**
     * Looks up the license serial number stored for an app hash in the license table and returns
     * the helper's result unchanged.
     */
    public String getLicenseSNfromDB(Context context, String ISV_app_hash) {
        ServiceStatusOpenHelper OpenHelper = ServiceStatusOpenHelper.getInstance(
                                                    ApplicationManager.getContext());
        SQLiteDatabase db = OpenHelper.getWritableDatabase();

        Log.d(LOG_TAG, "getLicenseSNfromDB isvHash: " + ISV_app_hash);
        return OpenHelper.getLicenseSNFromLicenseTbl(db, ISV_app_hash);
    }

    public void disabledCollectors(Context context, String isvApp, String collectorList) {

        ServiceStatusOpenHelper OpenHelper = ServiceStatusOpenHelper.getInstance(
                                                    ApplicationManager.getContext());
        SQLiteDatabase db = OpenHelper.getWritableDatabase();

        //Update collectors to remove opt-in
        OpenHelper.rmOptInCollectors(db, isvApp, collectorList, true);

        Log.d(LOG_TAG, "disabledCollectors done - db status");
        // The same three getTableAllCulumns calls follow each change in the methods below and run
        // only when IS_QUALCOMM_DEVICE is true.
        if (DMENativeInterface.IS_QUALCOMM_DEVICE) {
            OpenHelper.getTableAllCulumns(db, "IsvLicenseTbl");
            OpenHelper.getTableAllCulumns(db, "IsvAppTbl");
            OpenHelper.getTableAllCulumns(db, "Collectors");
        }
    }

    //remove DB table of LicenseTble/AppTble/CollectorTble
    public void rmDBAllCollectors(Context context) {
        ServiceStatusOpenHelper OpenHelper = ServiceStatusOpenHelper.getInstance(
                                                    ApplicationManager.getContext());
        SQLiteDatabase db = OpenHelper.getWritableDatabase();

        OpenHelper.deleteAllTable(db);

        Log.d(LOG_TAG, "rmDBAllCollectors done - db status");
        if (DMENativeInterface.IS_QUALCOMM_DEVICE) {
            OpenHelper.getTableAllCulumns(db, "IsvLicenseTbl");
            OpenHelper.getTableAllCulumns(db, "IsvAppTbl");
            OpenHelper.getTableAllCulumns(db, "Collectors");
        }
    }

    public void rmDBCollectors(Context context, String collectorList) {
        Log.d(LOG_TAG, "rmDBCollectors() collectors: " + collectorList);

        ServiceStatusOpenHelper OpenHelper = ServiceStatusOpenHelper.getInstance(
                ApplicationManager.getContext());
        SQLiteDatabase db = OpenHelper.getWritableDatabase();

        OpenHelper.deleteCollectors(db, collectorList);

        Log.d(LOG_TAG, "rmDBCollectors done - db status");
        if (DMENativeInterface.IS_QUALCOMM_DEVICE) {
            OpenHelper.getTableAllCulumns(db, "IsvLicenseTbl");
            OpenHelper.getTableAllCulumns(db, "IsvAppTbl");
            OpenHelper.getTableAllCulumns(db, "Collectors");
        }
    }

    public void rmDBIsvApp(Context context, String isvApp) {
        Log.d(LOG_TAG, "rmDBIsvApp() isvApp: " + isvApp);

        ServiceStatusOpenHelper OpenHelper = ServiceStatusOpenHelper.getInstance(
                ApplicationManager.getContext());
        SQLiteDatabase db = OpenHelper.getWritableDatabase();

        // Deletes by package name, the same call checkIsvAppUninstalled makes once the package has
        // a nonzero pid.
        OpenHelper.deleteIsvApp(db, isvApp);

        Log.d(LOG_TAG, "rmDBIsvApp done - db status");
        if (DMENativeInterface.IS_QUALCOMM_DEVICE) {
            OpenHelper.getTableAllCulumns(db, "IsvLicenseTbl");
            OpenHelper.getTableAllCulumns(db, "IsvAppTbl");
            OpenHelper.getTableAllCulumns(db, "Collectors");
        }
    }

    //search the DB for the uninstalled package and remove its IsvApp item
    public void checkIsvAppUninstalled(Context context, String pkgName) {
        Log.d(LOG_TAG, "checkIsvAppUninstalled() pkgName: " + pkgName);

        ServiceStatusOpenHelper OpenHelper = ServiceStatusOpenHelper.getInstance(
                                                    ApplicationManager.getContext());
        SQLiteDatabase db = OpenHelper.getWritableDatabase();

        // Only a nonzero pid from getIsvAppPid leads to deleting the package's ISV app entry; when
        // it returns 0 the package is logged as not an ISV app and the database is left untouched.
        if (OpenHelper.getIsvAppPid(db, pkgName) != 0L) {
            OpenHelper.deleteIsvApp(db, pkgName);
            Log.d(LOG_TAG, "checkIsvAppUninstalled done - db status");
            if (DMENativeInterface.IS_QUALCOMM_DEVICE) {
                OpenHelper.getTableAllCulumns(db, "IsvLicenseTbl");
                OpenHelper.getTableAllCulumns(db, "IsvAppTbl");
                OpenHelper.getTableAllCulumns(db, "Collectors");
            }
        } else {
            Log.d(LOG_TAG, "checkIsvAppUninstalled() pkgName: " + pkgName + " is not isvApp");
        }
    }

    //Debug logging of collector state
    public void collectorMonitoring(String collectorList) {
        if (DMENativeInterface.IS_QUALCOMM_DEVICE) {
            // The list is split on commas with no trimming, so for "3,7,abc" collectors 3 and 7
            // are logged, while "abc" or an entry like " 7" with a leading space fails the
            // digit-only test and is skipped.
            String[]  arrCollDirList = collectorList.split(",");
            OptedStatusHandle optedHandler = OptedStatusHandle.getInstance();

            for (String id: arrCollDirList) {
                if (id.matches("\\d+")) {
                    // A digit string beyond int range, such as "3000000000", still matches \d+ and
                    // makes parseInt throw NumberFormatException.
                    int collId = Integer.parseInt(id);
                    int optedval = optedHandler.getOptedState(collId);
                    Log.d(LOG_TAG, "COLLECTOR_INFO collector: " + id +
                            ", opted: " + OptedStatusHandle.convertOptedValue(optedval));
                    // collectorOptedInfo repeats the device-flag check and passes the collector id
                    // to the helper's collectorDbInfo.
                    collectorOptedInfo(collId);
                    Log.d(LOG_TAG, "COLLECTOR_INFO collector: " + id +
                            ", campStatus: " + Collector.getCampStatus(collId));
                }
            }
        }
    }

    public void collectorMonitoring(List<Integer> collectorList) {
        // Logs the same as the string overload but with ids already parsed; an empty list is
        // skipped before the singleton is fetched.
        if (DMENativeInterface.IS_QUALCOMM_DEVICE && (!collectorList.isEmpty())) {
            OptedStatusHandle optedHandler = OptedStatusHandle.getInstance();

            for (int id: collectorList) {
                int optedval = optedHandler.getOptedState(id);
                Log.d(LOG_TAG, "COLLECTOR_INFO collector: " + id +
                        ", opted: " + OptedStatusHandle.convertOptedValue(optedval));
                collectorOptedInfo(id);
                Log.d(LOG_TAG, "COLLECTOR_INFO collector: " + id +
                        ", campStatus: " + Collector.getCampStatus(id));
            }
        }
    }

    /**
     * Does nothing unless IS_QUALCOMM_DEVICE is set; otherwise hands the id to collectorDbInfo on
     * a writable database.
     */
    public void collectorOptedInfo(int collectorId) {

        if (DMENativeInterface.IS_QUALCOMM_DEVICE) {
            ServiceStatusOpenHelper OpenHelper = ServiceStatusOpenHelper.getInstance(
                                                        ApplicationManager.getContext());
            SQLiteDatabase db = OpenHelper.getWritableDatabase();

            OpenHelper.collectorDbInfo(db, collectorId);
        }
    }

    /**
     * Returns false only when isvApp is null; any other input is written through
     * setPfmlicenseInfo, and true is returned once that call comes back.
     */
    public boolean setDBfromPfmLicense(Context context, String isvApp, String collectorList,
            long expire_date, ArrayList<String> DIDs, String License_SN, String pfm_ISV_app_id,
            int optIntype, String iV_app_name, String ISV_app_hash) {
        if (isvApp == null) {
            Log.e(LOG_TAG, "setDBfromPfmLicense - license is wrong");
            return false;
        }

        ServiceStatusOpenHelper OpenHelper = ServiceStatusOpenHelper.getInstance(
                ApplicationManager.getContext());
        SQLiteDatabase db = OpenHelper.getWritableDatabase();

        OpenHelper.setPfmlicenseInfo(db, isvApp, collectorList, expire_date,
                                    DIDs, License_SN, pfm_ISV_app_id, optIntype,
                                    iV_app_name, ISV_app_hash);

        Log.d(LOG_TAG, "setDBfromPfmLicense-- done - db status");

        return true;
    }

    /**
     * Closes the helper's writable database only if it reports open; the other methods here fetch
     * it again through getWritableDatabase on their next call.
     */
    public void dbClose() {
        ServiceStatusOpenHelper OpenHelper =  ServiceStatusOpenHelper.getInstance(
                                                    ApplicationManager.getContext());
        SQLiteDatabase db = OpenHelper.getWritableDatabase();

        boolean dbOpened = db.isOpen();

        if (dbOpened) {
            Log.i(LOG_TAG, "dbClose()");
            db.close();
        }
    }
}
