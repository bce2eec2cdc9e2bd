/*
 * Builds the User-Agent header value for a transfer request from a slash-separated context string
 * taken from the active job. When the context has at least 18 fields, selected fields are
 * overwritten: seconds since boot, a fixed UA version, the request source, and "-" for several
 * others. The fields are then rejoined and suffixed with a throttling flag, the app's version
 * name, the device id read from the management tree, and a correlator. A null context yields only
 * version, device id and correlator. Any exception makes the method return the context unchanged.
 */
package com.qualcomm.qti.qdma.transfer;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.qualcomm.qti.innodme.DMEFacade;
import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.app.ApplicationManager;
import com.qualcomm.qti.qdma.filedelivery.RequestAcceptPolicy;
import com.qualcomm.qti.qdma.job.QDMAJobManager;

import java.util.ArrayList;
import java.util.List;

public class QDMATransferUserAgent {
    private static final String LOG_TAG = "TransferUserAgent";

    /**
     * Zero-based positions of fields in the slash-separated context; makeUserAgent overwrites
     * several of them by these indexes.
     */
    private int IDX_ELEMENT_OS = 0;
    private int IDX_ELEMENT_OS_VER = 1;
    private int IDX_ELEMENT_MANUFACTURER = 2;
    private int IDX_ELEMENT_MODEL = 3;
    private int IDX_ELEMENT_CHIPSET = 4;
    private int IDX_ELEMENT_CARRIER = 5;
    private int IDX_ELEMENT_UA_STRING = 6;
    private int IDX_ELEMENT_PCID = 7;
    private int IDX_ELEMENT_TAC_IMEI = 8;
    private int IDX_ELEMENT_CHIPSET_SERIAL = 9;
    private int IDX_ELEMENT_MCC_MNC = 10;
    private int IDX_ELEMENT_BRAND = 11;
    private int IDX_ELEMENT_AP_BOOT_TIME = 12;
    private int IDX_ELEMENT_MP_BOOT_TIME = 13;
    private int IDX_ELEMENT_SW_IMAGES = 14;
    private int IDX_ELEMENT_XTRA_VER = 15;
    private int IDX_ELEMENT_CONN_TYPE = 16;
    private int IDX_ELEMENT_QDMA_DATA_REQ = 17;
    private int IDX_ELEMENT_SECURITY_PATCH_LEV = 18;
    private int IDX_ELEMENT_CELLULAR_SECURITY_FLAG = 19;

    /**
     * Evaluates to 18: the minimum field count for any rewriting, and the count that must be
     * exceeded before slot 18 is touched.
     */
    private int IDX_ELEMENT_END = IDX_ELEMENT_SECURITY_PATCH_LEV;
    private int IDX_ELEMENT_END_4_0 = IDX_ELEMENT_CELLULAR_SECURITY_FLAG + 1;

    /**
     * Management-tree path read through DMEFacade; its value becomes the device-id field of every
     * result.
     */
    private final String QDMA_DEVICE_ID_URI = "./DevInfo/DevId";

    private final String QDMA_VERSION_NODE = "./DevInfo/Ext/Qcc/Version";

    /**
     * Written into the UA-string slot (index 6) of every rewritten context.
     */
    private final String QCC14_LANAI_XTRA_FR90896_UAS_VER = "QCX3.2";

    public QDMATransferUserAgent() {
    }

    /**
     * The correlator is always the last field, and requestSrc fills slot 17 (or "-" when null); on
     * success the result is the rewritten context plus four suffix fields.
     */
    public String makeUserAgent(String contextStr, String corrleator, int connType,
                                                            String requestSrc) {

        StringBuffer userAgent = new StringBuffer();
        String strQDMADevId;
        Context ctx = ApplicationManager.getContext();

        try {
            QDMAJobManager jobManager = QDMAJobManager.getInstance();
            int runningJobType = jobManager.getJobActiveRunningType();

            // A failed package lookup throws into the catch below, so the caller gets contextStr
            // back unchanged.
            String strQDMAVer = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
            Log.v(LOG_TAG, "makeUserAgent, strVer = " + strQDMAVer);
            strQDMADevId = DMEFacade.mtreeGetNative(QDMA_DEVICE_ID_URI);
            Log.v(LOG_TAG, "makeUserAgent, strDevId = " + strQDMADevId);

            if (contextStr != null) {

                // String.split drops trailing empty strings, so "a/b//" gives 2 elements; a
                // context ending in empty fields can fall below 18 and skip rewriting.
                String[] elements = contextStr.split("/");
                int eleCnt = elements.length;
                String replacedStr = contextStr;
                Log.v(LOG_TAG, "makeUserAgent, eleCnt = " + eleCnt);
                // With fewer than 18 fields the context is used as given and only the suffix is
                // added.
                if (eleCnt >= IDX_ELEMENT_END) {
                    // Integer division by 1000, e.g. 3,725,400 ms since boot gives "3725".
                    long apBootTimeSec = SystemClock.elapsedRealtime() / 1000; // ms
                    // to sec
                    elements[IDX_ELEMENT_AP_BOOT_TIME] = Long.toString(apBootTimeSec);
                    elements[IDX_ELEMENT_UA_STRING] = QCC14_LANAI_XTRA_FR90896_UAS_VER;
                    elements[IDX_ELEMENT_CHIPSET_SERIAL] = "-";
                    elements[IDX_ELEMENT_BRAND] = "-";
                    elements[IDX_ELEMENT_MP_BOOT_TIME] = "-";
                    elements[IDX_ELEMENT_SW_IMAGES] = "-";
                    elements[IDX_ELEMENT_CONN_TYPE] = "-";
                    elements[IDX_ELEMENT_QDMA_DATA_REQ] = (requestSrc != null) ? requestSrc : "-";

                    // Only contexts with more than 18 elements also get the security patch level
                    // blanked, and only those with more than 19 the cellular security flag.
                    if (eleCnt > IDX_ELEMENT_END) {
                        elements[IDX_ELEMENT_SECURITY_PATCH_LEV] = "-";
                        if (eleCnt > IDX_ELEMENT_CELLULAR_SECURITY_FLAG) {
                            elements[IDX_ELEMENT_CELLULAR_SECURITY_FLAG] = "-";
                        }
                    }

                    // Rejoining keeps the same field count and order, so only the overwritten
                    // slots differ from the input.
                    int idx = 0;
                    List<String> list = new ArrayList<String>();
                    for (String ew : elements) {
                        idx++;
                        list.add(ew);
                    }
                    replacedStr = TextUtils.join("/", list);
                }

                Log.v(LOG_TAG, "makeUserAgent, replacedStr = " + replacedStr);


                // "1" when throttling is disabled by RequestAcceptPolicy, otherwise "0".
                String strThrottlingStatus = "0";
                if(RequestAcceptPolicy.isThrottlingDisabled(ctx)) {
                    strThrottlingStatus = "1";
                }
                Log.v(LOG_TAG, "makeUserAgent, strThrottlingStatus = " + strThrottlingStatus);


                // Result layout: context/throttle/version/devId/correlator.
                userAgent.append(replacedStr)
                        .append("/").append(strThrottlingStatus)
                        .append("/").append(strQDMAVer)
                        .append("/").append(strQDMADevId)
                        .append("/").append(corrleator);
                Log.i(LOG_TAG, "makeUserAgent, userAgent = " + userAgent.toString());
            } else {
                // Without a context no throttling flag is added, giving version/devId/correlator.
                userAgent.append(strQDMAVer)
                        .append("/").append(strQDMADevId)
                        .append("/").append(corrleator);
            }

        } catch (Exception e) {
            Log.i(LOG_TAG, e.getMessage());
            // A failure at any step returns the raw context, which may be null, instead of a
            // partial string.
            return contextStr;
        }

        return userAgent.toString();
    }

}
