/*
 * Reads optional debug overrides from a debug.conf file in the Dropbox configuration directory.
 * Every getter rereads the file through getStrFromConf, so an edit takes effect on the next call.
 * When the file is missing, the string getters return null. Numeric getters accept only all-digit
 * values and otherwise return 0. readLogLevel maps a level name to an android.util.Log constant
 * and falls back to INFO.
 */
package com.qualcomm.qti.qdma.util;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.dropbox.Dropbox;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class DebugConf {
    private static final String LOG_TAG = "DebugConf";
    private static final String STR_QCC_DEBUG_CONF_FILENAME = "./debug.conf";
    private static final String STR_DMSVRADDR = "DMSvrAddr";
    private static final String STR_XtraRet = "XtraTestRet";
    private static final String STR_XTRA_DL_URL = "XtraTestDlUrl";
    private static final String STR_threshold = "threshold";
    private static final String STR_failedStatus = "forceDmFailedStatus";
    private static final String STR_Manufacturer = "MANUFACTURER";
    private static final String STR_Model = "MODEL";
    private static final String STR_mcc = "mcc";
    //log level
    //    CONSOLE_LOG_LEVEL VERBOSE
    //    CONSOLE_LOG_LEVEL DEBUG
    //    CONSOLE_LOG_LEVEL INFO
    //    CONSOLE_LOG_LEVEL WARN
    //    CONSOLE_LOG_LEVEL ERROR
    private static final String STR_LOGLEVEL = "CONSOLE_LOG_LEVEL";
    /**
     * Holds the same text as STR_LOGLEVEL; readLogLevel searches for the line with one and checks
     * the line's prefix with the other.
     */
    private static final String STR_QCC_LOGLEVEL = "CONSOLE_LOG_LEVEL";
    private static final String STR_httpDMUrl = "httpDMUrl";
    private static final String STR_EXIT_ALARM_INTERVAL = "ExitAlarmInterval";
    private static final String STR_RUNNING_MODE = "RunningMode";
    private static final String STR_REGION_SERVER_INTERVAL = "RegionServerInterval";

    private static DebugConf mInstance = null;
    /**
     * Lazily creates a single shared instance; synchronized so that concurrent first calls still
     * get one object.
     */
    public static synchronized DebugConf getInstance() {
        if (mInstance == null) {
            mInstance = new DebugConf();
        }
        return mInstance;
    }

    public String getDmSvrAddr() {
        // The value is everything after the first "=" with no trimming, so "DMSvrAddr = host"
        // yields " host".
        String dmsvr = getStrFromConf(STR_DMSVRADDR, "=");
        Log.i(LOG_TAG, "getDmSvrAddr: " + (dmsvr==null?"null":dmsvr));
        return dmsvr;
    }
    public String getXtraStatus() {
        String xtraStatus = getStrFromConf(STR_XtraRet, "=");
        Log.i(LOG_TAG, "getXtraStatus: " + (xtraStatus==null?"null":xtraStatus));
        return xtraStatus;
    }
    public String getTestXtraDLUrl() {
        String xtraDLUrl = getStrFromConf(STR_XTRA_DL_URL, "=");
        Log.i(LOG_TAG, "getTestXtraDLUrl: " + (xtraDLUrl));
        return xtraDLUrl;
    }

    private String useTestDMUrl(){
        String testDmUrl = getStrFromConf(STR_httpDMUrl, "=");
        Log.i(LOG_TAG, "getTestXtraDLUrl: " + (testDmUrl));
        return testDmUrl;
    }
    public long getExitAlarmTimeFromConf() {
        long exitAlarmTime = 0;
        String str = getStrFromConf(STR_EXIT_ALARM_INTERVAL, "=");
        // The digit-only check rejects signs, spaces and empty values before parsing; an all-digit
        // value too large for a long still throws, is caught, and leaves 0.
        if (str != null && str.matches("\\d+")) {
            try {
                exitAlarmTime = Long.parseLong(str);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        Log.i(LOG_TAG, "getExitAlarmTimeFromConf: " + (exitAlarmTime));
        return exitAlarmTime;
    }
    public String getRunningModeFromConf() {
        String runningMode = getStrFromConf(STR_RUNNING_MODE, "=");
        Log.i(LOG_TAG, "getRunningModeFromConf: " + (runningMode));
        return runningMode;
    }
    /**
     * In seconds; 0 when unset.
     */
    public long getRegionServerInterval() {
        long interval = 0;
        String str = getStrFromConf(STR_REGION_SERVER_INTERVAL, "=");
        if (str != null && str.matches("\\d+")) {
            try {
                interval = Long.parseLong(str);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        Log.i(LOG_TAG, "getRegionServerInterval: " + (interval));
        return interval;
    }
    public String getThresholdFromConf() {
        String threshold = getStrFromConf(STR_threshold, "=");
        Log.i(LOG_TAG, "getThresholdFromConf: " + (threshold));
        return threshold;
    }
    /**
     * Returns the status from forceDmFailedStatus, or 0 when the key is absent or its value is not
     * all digits.
     */
    public int dmForceFailed() {
        int failedStatus = 0;
        String str = getStrFromConf(STR_failedStatus, "=");
        if (str != null && str.matches("\\d+")) {
            try {
                failedStatus = Integer.parseInt(str);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        Log.i(LOG_TAG, "dmForceFailed: " + failedStatus);
        return failedStatus;
    }
    /**
     * For "mcc=460" this returns 460; keys match by substring, so an earlier non-comment line that
     * merely contains "mcc" is picked instead.
     */
    public int getMcc() {
        int mcc = 0;
        String str = getStrFromConf(STR_mcc, "=");
        if (str != null && str.matches("\\d+")) {
            try {
                mcc = Integer.parseInt(str);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        Log.i(LOG_TAG, "getMcc: " + mcc);
        return mcc;

    }
    public String getManufacture() {
        String mfr = getStrFromConf(STR_Manufacturer, "=");
        Log.i(LOG_TAG, "getManufacture: " + (mfr));
        return mfr;
    }
    public String getModel() {
        String model = getStrFromConf(STR_Model, "=");
        Log.i(LOG_TAG, "getModel: " + (model));
        return model;
    }
    /**
     * Passes a null separator so the whole matching line comes back. For "CONSOLE_LOG_LEVEL
     * DEBUG", the line starts with the key and contains "DEBUG", which gives Log.DEBUG. Names are
     * tested in the order VERBOSE, DEBUG, INFO, WARN, ERROR and the first one found wins; a line
     * with none of them keeps INFO.
     */
    public int readLogLevel() {
        int logLevel = android.util.Log.INFO;
        String strLevel = getStrFromConf(STR_LOGLEVEL, null);
        if (strLevel != null && strLevel.startsWith(STR_QCC_LOGLEVEL)) {
            if (strLevel.contains("VERBOSE")) {
                logLevel = android.util.Log.VERBOSE;
            } else if (strLevel.contains("DEBUG")) {
                logLevel = android.util.Log.DEBUG;
            } else if (strLevel.contains("INFO")) {
                logLevel = android.util.Log.INFO;
            } else if (strLevel.contains("WARN")) {
                logLevel = android.util.Log.WARN;
            } else if (strLevel.contains("ERROR")) {
                logLevel = android.util.Log.ERROR;
            }
        }
        Log.i(LOG_TAG, "readLogLevel: " + logLevel);
        return logLevel;
    }

    /**
     * Scans lines in order, skips those starting with "#", and stops at the first line containing
     * the key anywhere. With a separator it returns the text from one character past the
     * separator's first occurrence. If the separator is absent, indexOf gives -1 and the whole
     * line is returned. Returns null when the file is missing, no line matches, or reading fails.
     */
    private String getStrFromConf(String key, String idxStr) {
        String retStr = null;
        File f = new File(Dropbox.getInstance().getConfDirectory(), STR_QCC_DEBUG_CONF_FILENAME);

        if(f.exists()) {
            BufferedReader br = null;
            try {
                br = new BufferedReader(new InputStreamReader(
                        new FileInputStream(f)));
                String str = null;
                while ((str = br.readLine()) != null) {
                    if (str.startsWith("#")) {
                        continue;
                    }
                    if (str.contains(key)) {
                        if (idxStr == null) {
                            retStr = str;
                        }
                        else {
                            retStr = str.substring(str.indexOf(idxStr) + 1);
                        }
                        break;
                    }
                }
                // Closing here and again in finally does no harm, because closing an already
                // closed BufferedReader has no effect.
                br.close();
            } catch (IOException e) {
                android.util.Log.e(LOG_TAG, e.toString(), e);
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        android.util.Log.e(LOG_TAG, e.toString(), e);
                    }
                }
            }
        }

        return retStr;
    }
}
