package com.qualcomm.qti.qdma.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.filedelivery.RequestAcceptPolicy;
import com.qualcomm.qti.qdma.util.DeviceProvisionedObserver;
import com.qualcomm.qti.qdma.util.OptInOutHandler;
import com.qualcomm.qti.qdma.util.QDMAEmbargoesList;

public class BootReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = "BootReceiver";
    private DeviceProvisionedObserver mProvisionedObserver;
    /**
     * Set when LOCKED_BOOT_COMPLETED is handled, so the ACTION_BOOT_COMPLETED that follows is
     * dropped once. Static: each broadcast reaches a new receiver object.
     */
    private static boolean bReceivedDirectBootIntent = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        ApplicationManager appMgr = (ApplicationManager) ApplicationManager.getContext();

        if (!appMgr.isOkToRun()) {
            return;
        }
        // After boot processing finishes, every later boot intent is ignored and the pairing flag
        // is cleared.
        if (appMgr.getBootProcessed()) {
            Log.v(LOG_TAG, "appMgr.getBootProcessed() == true, return from here.");
            bReceivedDirectBootIntent = false;
            return;
        }
        if (intent == null || intent.getAction() == null) {

            return;
        }
        String action = intent.getAction();

        if (Intent.ACTION_BOOT_COMPLETED.equals(action)
                || Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(action)) {

            Log.i(LOG_TAG, action + " intent received");

            if (bReceivedDirectBootIntent) {
                bReceivedDirectBootIntent = false;
                // need to handle Receiving both intent ACTION_LOCKED_BOOT_COMPLETED and
                // ACTION_BOOT_COMPLETED as once
                return;
            }

            // Remember a received ACTION_LOCKED_BOOT_COMPLETED so that a following
            // ACTION_BOOT_COMPLETED is not handled a second time
            if (Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(action)) {
                bReceivedDirectBootIntent = true;
            }

            // Each step has its own try, so a failure in one still lets the later steps run.
            try {
                QDMAEmbargoesList embargoesList = new QDMAEmbargoesList(context);
                // On a device in a regulated area, app_status is left untouched.
                if (!embargoesList.QDMAEmbargoesIsDeviceInRegulatedArea()) {
                    // if device is not embargoed start QDMA if app_status is ON
                    Log.d(LOG_TAG, "Blacklist Network is empty, no validation required");
                    OperationMode opMode = OperationMode.getInstance();
                    OptInOutHandler dbHandler = new OptInOutHandler(context);
                    boolean appStatusSet = dbHandler.getAppStatusOptInOut();

                    Log.i(LOG_TAG, "appStatusSet =" + appStatusSet);

                    // app_status is made to follow whether the QDMA UI is enabled, and is written
                    // only when the stored value differs.
                    if (opMode.bQDMAUIEnabled(context)) {
                        if (appStatusSet == false) {
                            Log.i(LOG_TAG, "set app_status true");
                            dbHandler.changeSettingsAsync("app_status", true);
                        } else {
                            Log.i(LOG_TAG, "already set app_status ");
                        }
                    } else {
                        // QDMA UI is not enabled, hence set app_status to false.
                        if (appStatusSet) {
                            Log.i(LOG_TAG, "set app_status false");
                            dbHandler.changeSettingsAsync("app_status", false);
                        }
                    }
                }
            } catch (Exception e) {
                android.util.Log.e(LOG_TAG, e.toString(), e);
            }

            /**
             * Set RAPReceivedFirstXTRAImmediateRequest preference to false and set the status to
             * 0 on bootup.
             */

            try {
                // Device-protected storage is readable before the user unlocks, which
                // LOCKED_BOOT_COMPLETED requires. Mode 0 is MODE_PRIVATE, and commit writes
                // synchronously.
                SharedPreferences preferences = context.createDeviceProtectedStorageContext()
                        .getSharedPreferences("pci", 0);
                // Setting FirstImmediateRequest Status to 0
                RequestAcceptPolicy.setFirstImmediateReqStatus(0);
                // set pref value
                preferences.edit()
                        .putBoolean("RAPReceivedFirstXTRAImmediateRequest",
                                false)
                        .commit();
            } catch (Exception e) {
                android.util.Log.e(LOG_TAG, e.toString(), e);
            }

            try {
                OperationMode opMode = OperationMode.getInstance();
                // if device is not provisioned, register provisionObserver and return
                if (opMode.prepareProvisioned(context)) {
                    mProvisionedObserver = new DeviceProvisionedObserver(context,
                            Handler.createAsync(Looper.myLooper()));
                    mProvisionedObserver.register();
                    return;
                } else {
                    // device is provisioned, finish boot processing
                    ActiveCareService accService = ActiveCareService.getInstance();
                    accService.checkAIOFreq(true);
                    // Marked only after checkAIOFreq returns; if it throws, the flag stays false
                    // and the next boot intent retries.
                    appMgr.setBootProcessed(true);
                }
            } catch (Exception e) {
                android.util.Log.e(LOG_TAG, e.toString(), e);
            }

        } else {
            Log.e(getClass().getSimpleName(), "Received unexpected intent " + intent.toString());
        }
        return;
    }
}
