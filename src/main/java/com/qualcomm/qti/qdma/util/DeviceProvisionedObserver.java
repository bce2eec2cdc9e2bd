/*
 * Tracks the global DEVICE_PROVISIONED setting and reacts when it turns on. The constructor seeds
 * the static currentProvisioned from the setting. register attaches the observer once per process
 * through a static flag. onChange compares the new value with the stored one: a change to 1 runs
 * the AIO frequency check and marks boot as processed, while 0 is only recorded.
 */
package com.qualcomm.qti.qdma.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.app.ActiveCareService;
import com.qualcomm.qti.qdma.app.ApplicationManager;

public class DeviceProvisionedObserver extends ContentObserver {
    private static final String LOG_TAG = "DeviceProvisioned";
    /**
     * Static, so once any instance has registered, register on every other instance returns early.
     */
    private static boolean isRegistered = false;
    // 0: false, 1: true
    public static int currentProvisioned = 0;

    private Context mContext;
    private final ContentResolver mResolver;

    public DeviceProvisionedObserver(Context context, Handler handler) {
        super(handler);
        mContext = context;
        mResolver = mContext.getContentResolver();
        // Global.getInt(cr, name) return 0 if not found
        currentProvisioned = Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.DEVICE_PROVISIONED, 0);
        Log.i(LOG_TAG, "DeviceProvisionedObserver, currentProvisioned : " + currentProvisioned);
    }

    public void register() {
        if (isRegistered) {
            // already registered
            return;
        }
        Log.i(LOG_TAG, "register");
        mResolver.registerContentObserver(
                Settings.Global.getUriFor(Settings.Global.DEVICE_PROVISIONED), false, this);
        isRegistered = true;
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        super.onChange(selfChange, uri);
        Log.i(LOG_TAG, "onChange uri : " + uri.toString());
        ApplicationManager appMgr = (ApplicationManager) ApplicationManager.getContext();
        if (Settings.Global.getUriFor(Settings.Global.DEVICE_PROVISIONED).equals(uri)) {
            // Global.getInt(cr, name) return 0 if not found
            int nProvisioned = Settings.Global.getInt(mContext.getContentResolver(),
                    Settings.Global.DEVICE_PROVISIONED, 0);
            // Requiring a change keeps the boot work from running again when the setting is
            // rewritten as 1; a 1 with currentProvisioned already 1 falls through to the last
            // branch.
            if (currentProvisioned != nProvisioned && nProvisioned == 1) {
                Log.i(LOG_TAG, "Settings.Global.DEVICE_PROVISIONED 1");
                currentProvisioned = nProvisioned;
                // Boot Event

                // check ao
                ActiveCareService.getInstance().checkAIOFreq();

                // internal flag set
                appMgr.setBootProcessed(true);
            } else if (nProvisioned == 0) {
                Log.i(LOG_TAG, "Settings.Global.DEVICE_PROVISIONED 0");
                currentProvisioned = nProvisioned;
                // internal flag set
                isRegistered = true;
            } else {
                Log.i(LOG_TAG, "already DEVICE_PROVISIONED set");
            }
        }
    }
}
