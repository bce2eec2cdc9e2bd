/*
 * Collects device, telephony and network facts as strings for a census report, and puts "unknown"
 * wherever a source returns nothing. Most getters query Build, TelephonyManager or NetworkStat on
 * each call. The per-SIM getters walk up to three slots and join their results with ";". Three
 * JSON payloads work differently: each gen method builds its text and stores it in a static field,
 * and the matching getter only returns that stored text, so it yields null until its gen method
 * has run at least once.
 */
package com.qualcomm.qti.qdma.util;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.app.ApplicationManager;
import com.qualcomm.qti.qdma.job.JobUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CensusData {
    private static final String LOG_TAG = "CensusData";
    /**
     * Only slot indices 0, 1 and 2 are probed by the per-SIM getters; any higher slot is never
     * reported.
     */
    private static final int MAX_POSSIBLE_SIMS = 3;
    public static final String UNKNOWN = "unknown";
    public static final String ISVListVersion = "1";

    /**
     * Eagerly created shared instance; the cached JSON lives in static fields, so every instance
     * would see the same values anyway.
     */
    private static CensusData censusData = new CensusData();

    private static String genLicenseList;
    private static String genClientState;
    private static String getXtraDlStatus = null;

    public static CensusData getInstance() {
        return censusData;
    }

    public String getChipset() {
        return Build.BOARD;
    }

    public String getDevice() {
        return Build.DEVICE;
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Reads the type allocation code for the default slot and maps a null result to "unknown".
     */
    public String getTAC() {
        TelephonyManager telephonyManager = (TelephonyManager)ApplicationManager.getContext().
                getSystemService(Context.TELEPHONY_SERVICE);
        String strTac = telephonyManager.getTypeAllocationCode();
        if (strTac == null) {
            strTac = UNKNOWN;
        }
        return strTac;
    }

    /**
     * Always reports "unknown"; no serial source is queried.
     */
    public String getChipsetSerial() {
        return UNKNOWN;
    }

    public String getServingOperatorName() {
        TelephonyManager telephonyManager = (TelephonyManager)ApplicationManager.getContext().
                getSystemService(Context.TELEPHONY_SERVICE);
        String val = telephonyManager.getNetworkOperatorName();
        // An empty operator name is treated like null, so the report never carries a blank field.
        if (val == null || val.length() < 1) {
            val = UNKNOWN;
        }
        return val;
    }

    // GSM: 'mcc|mnc' built from the network operator numeric; other phone types report unknown
    public String getServingOperator() {
        String val = UNKNOWN;
        TelephonyManager telephonyManager = (TelephonyManager)ApplicationManager.getContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        int phoneType = telephonyManager.getPhoneType();
        switch (phoneType)
        {
            case TelephonyManager.PHONE_TYPE_GSM:
                String strSPNO = telephonyManager.getNetworkOperator();
                if (strSPNO != null && strSPNO.length() > 0) {
                    val = strSPNO;
                    // Example: "310260" becomes "310|260"; a numeric of three characters or fewer
                    // is returned unchanged.
                    if (strSPNO.length() > 3) { // separate mcc and mnc
                        StringBuilder sb = new StringBuilder(strSPNO);
                        sb.insert(3, "|");
                        val = sb.toString();
                    }
                }
                break;
            default:
        }
        return val;
    }

    public String getSimOperatorName() {
        TelephonyManager telephonyManager = (TelephonyManager)ApplicationManager.getContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        SubscriptionManager sm = (SubscriptionManager) ApplicationManager.getContext()
                .getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        List<String> list = new ArrayList<>();
        int simState;

        // Each slot is checked twice, first by its slot state and then by the state of the
        // TelephonyManager bound to its first subscription; a slot failing either check adds
        // nothing to the list.
        for (int i = 0; i < MAX_POSSIBLE_SIMS; i++) {
            simState = telephonyManager.getSimState(i);
            if (simState == TelephonyManager.SIM_STATE_UNKNOWN ||
                    simState == TelephonyManager.SIM_STATE_ABSENT) {
                continue;
            }
            int[] sub_ids = sm.getSubscriptionIds(i);
            if (sub_ids == null || sub_ids.length <= 0) {
                Log.i(LOG_TAG, "getSimOperatorName getSubscriptionIds failed");
                continue;
            }
            // Only the first subscription id of the slot is used.
            TelephonyManager specifiedTm = telephonyManager.createForSubscriptionId(sub_ids[0]);
            if (specifiedTm != null) {
                if (specifiedTm.getSimState() == TelephonyManager.SIM_STATE_UNKNOWN ||
                        specifiedTm.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
                    continue;
                }
                // A null carrier name still adds "unknown", so the joined result keeps one entry
                // per usable slot, for example "A;unknown".
                CharSequence spNameCS = specifiedTm.getSimCarrierIdName();
                if (spNameCS == null) {
                    Log.i(LOG_TAG, "getSimOperatorName, specifiedTm operator name unknown");
                    list.add(UNKNOWN);
                } else {
                    StringBuffer sbuff = new StringBuffer("getSimOperatorName(");
                    sbuff.append(i).append(") , operator : ").append(spNameCS.toString());
                    Log.i(LOG_TAG, sbuff.toString());
                    list.add(spNameCS.toString());
                }
            }
        }

        if (!list.isEmpty()){
            // "unknown" is returned only when no slot contributed, not when every entry is itself
            // "unknown".
            return TextUtils.join(";", list);
        }
        return UNKNOWN;
    }

    public String getSimOperator() {
        TelephonyManager telephonyManager = (TelephonyManager)ApplicationManager.getContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        SubscriptionManager sm = (SubscriptionManager) ApplicationManager.getContext()
                .getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        List<String> list = new ArrayList<>();
        int simState;

        for (int i = 0; i < MAX_POSSIBLE_SIMS; i++) {
            simState = telephonyManager.getSimState(i);
            if (simState == TelephonyManager.SIM_STATE_UNKNOWN ||
                simState == TelephonyManager.SIM_STATE_ABSENT) {
                continue;
            }
            int[] sub_ids = sm.getSubscriptionIds(i);
            if (sub_ids == null || sub_ids.length <= 0) {
                Log.i(LOG_TAG, "getSimOperator getSubscriptionIds failed");
                continue;
            }
            TelephonyManager specifiedTm = telephonyManager.createForSubscriptionId(sub_ids[0]);
            String mcc, mnc;
            if (specifiedTm != null) {
                if (specifiedTm.getSimState() == TelephonyManager.SIM_STATE_UNKNOWN ||
                    specifiedTm.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
                    continue;
                }

                String operator = specifiedTm.getSimOperator();
                if (operator != null && !operator.isEmpty()) {
                    // The first three characters are taken as the MCC and the rest as the MNC, so
                    // "46001" becomes "460|01".
                    mcc = operator.substring(0, 3);
                    mnc = operator.substring(3);
                    StringBuffer sbuff = new StringBuffer("getSimOperator(");
                    sbuff.append(i)
                         .append(") , mcc : ")
                         .append(mcc)
                         .append(") , mnc : ")
                         .append(mnc);
                    Log.i(LOG_TAG, sbuff.toString());
                    list.add(mcc + "|" + mnc);
                } else {
                    Log.i(LOG_TAG, "getSimOperator, specifiedTm operator is null");
                    // An empty entry keeps the slot's position in the joined string, giving for
                    // example "310|260;" when the second usable slot has no operator.
                    list.add("");
                }
            }
        }

        if (!list.isEmpty()){
            return TextUtils.join(";", list);
        }
        return UNKNOWN;
    }

    public String getDisplay() {
        return Build.DISPLAY;
    }

    public String getLocalTime() {
        // The English locale keeps the digits and field text the same whatever the device language
        // is.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ",
                Locale.ENGLISH);
        return dateFormat.format(new Date());
    }

    public String getActiveNetworkInfo() {
        String type = NetworkStat.getActiveNetworkInfo();
        if (type == null){
            type = UNKNOWN;
        }
        return type;
    }

    public String getSystemElapsedRealtime() {
        // Converts milliseconds since boot to whole seconds by truncating division: 125999 ms
        // gives "125".
        return String.valueOf(SystemClock.elapsedRealtime()/1000L);
    }

    /**
     * Encodes roaming as the strings "1" or "0" rather than as a boolean.
     */
    public String isRoaming() {
        if (NetworkStat.isRoaming()) {
            return "1";
        } else {
            return "0";
        }
    }

    public String getLicenseList() {
        return genLicenseList;
    }
    /**
     * Builds the license list JSON from the opt-in database rows with version "1" and caches it
     * for getLicenseList.
     */
    public void genLicenseList() {
        Log.d(LOG_TAG, "genLicenseList");
        OptInOutHandler dbHandler = new OptInOutHandler(ApplicationManager.getContext());
        QccLicenseListGen pfmDataGen = QccLicenseListGen.getmInstance();

        ArrayList<pfmLicenseList> isvlist = dbHandler.getPfmLicenseDB();
        String generatedJsonData = pfmDataGen.qccIsvListData(isvlist, ISVListVersion);
        // A null result and an invalid result get different fallbacks, "empty" and "unknown", and
        // both are tagged with version "1".
        if (generatedJsonData != null) {
            if (pfmDataGen.validJsonFormat(generatedJsonData)) {
                genLicenseList = generatedJsonData;
            } else {
                Log.e(LOG_TAG, "invalid json, " + generatedJsonData);
                // The fallback text is {"version":"1","licenseList":"unknown"}.
                genLicenseList = "{\"version\":\"" + ISVListVersion + "\",\"" +
                        "licenseList\":\"unknown\"}";
            }
        } else {
            genLicenseList = "{\"version\":\"" + ISVListVersion + "\",\"" +
                    "licenseList\":\"empty\"}";
        }
    }

    public String getClientState() {
        return genClientState;
    }

    /**
     * Caches the collector list JSON for getClientState; when validation fails, the cache gets a
     * version "1" document with an empty collectorList array instead.
     */
    public void genClientState() {
        Log.d(LOG_TAG, "genClientState");
        QccCollectorsInfo collectorsInfo = QccCollectorsInfo.getmInstance();
        String generatedJsonData = collectorsInfo.getJsonCollectorList();
        if (collectorsInfo.validJsonFormat(generatedJsonData)) {
            genClientState = generatedJsonData;
        } else {
            genClientState = "{\"version\":\"" + ISVListVersion + "\",\"" +
                    "collectorList\":[]}";
        }
    }
    /**
     * Reads the download status JSON from the status store first and only then calls cleanup on
     * the store and on the job counters, so the cached string holds what the store had before
     * cleanup.
     */
    public void genXtraDlStatus() {
        Log.d(LOG_TAG, "genXtraDlStatus");
        StandaloneDLStatus dlStatus = StandaloneDLStatus.getInstance(ApplicationManager.getContext());
        getXtraDlStatus = dlStatus.genJsonFromDb();
        //clean up dl_status db
        dlStatus.cleanupAllRecords();
        // cleanup job cnt
        JobUtils jobUtil = JobUtils.getInstance(ApplicationManager.getContext());
        jobUtil.cleanupCnts();
    }
    /**
     * Returns the string cached by the last genXtraDlStatus call, or null if that method has not
     * run.
     */
    public String getXtraDlStatus() {
        StandaloneDLStatus.getInstance(ApplicationManager.getContext());
        return getXtraDlStatus;
    }
}
