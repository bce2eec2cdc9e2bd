/*
 * Reads the Widevine DRM security level and writes it to a vendor dropbox file, but only if a
 * vendor HAL check passes. A fixed-rate timer opens a fresh MediaDrm on each run, reads its
 * "securityLevel" property and writes it as UTF-8 bytes. The timer is cancelled after a nonzero
 * write result, an unsupported-scheme or IO error, or more than 30 runs. The timer thread and
 * these methods share mMediaDrm and mTimer.
 */
package com.qualcomm.qti.qdma.collector;

import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;

import com.qualcomm.qti.innodme.DMEFacade;
import com.qualcomm.qti.innodme.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class WidevineCollector {

    private static final String LOG_TAG = "WidevineCollector";

    /* UUID for the Widevine DRM scheme */
    private static final UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);
    private static final String WIDEVINE_STATS_FILENAME = "wvstats.tmp";
    private static final int WIDEVINE_RETRY = 30;
    private static final int WIDEVINE_RETRY_INTERVAL_MS = 1000;

    private MediaDrm mMediaDrm = null;
    private java.util.Timer mTimer = null;
    /**
     * Counts timer runs across all outcomes; it is never reset.
     */
    private int nRetry = 0;
    private static WidevineCollector mInstance = null;

    private WidevineCollector() {
        Log.d(LOG_TAG, "WidevineCollector()");
    }

    /**
     * Creates the single instance on the first call and returns it afterwards.
     */
    public static WidevineCollector getInstance() {
        if (mInstance == null) {
            mInstance = new WidevineCollector();
        }
        return mInstance;
    }

    public void getSecurityLevel() {
        try {
            //If qccvndhal is not found, stop execution in this module.
            if (!DMEFacade.checkQCCVendorHalNative()) {
                Log.i(LOG_TAG, "qccvndhal is not found, stop collecting security level");
                return;
            }
        } catch (Exception e) {
            android.util.Log.e(LOG_TAG, e.toString(), e);
            return;
        }
        final TimerTask task = new TimerTask() {
            @Override
            public void run() {
                try {
                    // Closes any MediaDrm left by the previous run, so each run holds at most one
                    // open instance.
                    release(); /* release if MediaDrm exists */
                    mMediaDrm = new MediaDrm(WIDEVINE_UUID);
                    Log.i(LOG_TAG, "mMediaDrm=" + mMediaDrm);
                    if (setSecurityLevel() != 0) {
                        stop();
                    }
                } catch (UnsupportedSchemeException | IOException e) {
                    android.util.Log.e(LOG_TAG, e.toString(), e);
                    stop();
                } catch (IllegalStateException e) {
                    android.util.Log.e(LOG_TAG, e.toString(), e);
                } finally {
                    // Pre-increment means the 31st run raises nRetry to 31, which exceeds 30 and
                    // cancels the timer.
                    if (++nRetry > WIDEVINE_RETRY) {
                        stop();
                    }
                }
            }
        };

        mTimer = new java.util.Timer();
        // The first run starts immediately, then repeats every 1000 ms.
        mTimer.scheduleAtFixedRate(task, 0, WIDEVINE_RETRY_INTERVAL_MS);
    }

    private void release() {
        if (mMediaDrm != null) {
            try {
                mMediaDrm.close();
            } catch (Exception e) {
                android.util.Log.e(LOG_TAG, e.toString(), e);
            } finally {
                // Cleared even when close throws, so later calls do not reuse a failed instance.
                mMediaDrm = null;
            }
        }
    }

    /**
     * Both steps check for null, so repeated calls do nothing extra.
     */
    private void stop() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        release();
    }

    private int setSecurityLevel() throws IOException {
        String strSecurityLevel = mMediaDrm.getPropertyString("securityLevel");
        // A null or empty property is replaced with "none", so the written payload is never empty.
        if (strSecurityLevel == null || strSecurityLevel.length() < 1) {
            strSecurityLevel = "none";
        }
        byte[] securityLevel = strSecurityLevel.getBytes(StandardCharsets.UTF_8);
        return DMEFacade.WriteDataToVendorDropboxNative("/data/vendor/qcc/shared/3/" + WIDEVINE_STATS_FILENAME,
                securityLevel, securityLevel.length, false);
    }
}
