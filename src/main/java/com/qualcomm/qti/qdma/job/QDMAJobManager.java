/*
 * Tracks download jobs in a static map keyed by job-type code, one record per type. Each record is
 * built from a key=value request file or a parsed JobRequest and then moved through the
 * JOB_STATUS_* run states. The record moves forward when runQDMAJobCycleStart,
 * checkQDMAJobSchedulerDone and the session-start methods are called with its type; they post
 * numbered events to the handler QDMAJobService returns, arm QDMAJobScheduler timers or start
 * QDMAJobConnWait. Results are reported by creating status files, named from the job's fields,
 * under the dropbox download path's "/200/" subdirectory. The code here persists only the periodic
 * job, through PersistentStore and a target time in device-protected SharedPreferences. Every
 * lookup does nothing or returns a default until setQdmaJobFromReq has stored the job, and the map
 * and JOB_ACTIVE_RUNNING_TYPE are static, so every caller of the singleton shares them.
 */
package com.qualcomm.qti.qdma.job;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.qualcomm.qti.innodme.DMEFileService;
import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.app.ApplicationException;
import com.qualcomm.qti.qdma.app.ApplicationManager;
import com.qualcomm.qti.qdma.constants.QDMAFileTransferContants;
import com.qualcomm.qti.qdma.dropbox.Dropbox;
import com.qualcomm.qti.qdma.filedelivery.RequestAcceptPolicy;
import com.qualcomm.qti.qdma.util.NetworkStat;
import com.qualcomm.qti.qdma.util.PersistentStore;
import com.qualcomm.qti.qdma.util.QDMAFileElementsStore;
import com.qualcomm.qti.qdma.util.Time;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All job state lives in static fields, so the instance from getInstance carries only
 * SPLASHCHAR_CNT_FROM_CONTEXT; two instances would still see the same map and active type.
 */
public class QDMAJobManager {
    static final int compansateTimeMS = 2 * 60 * 1000;      /* 2 minutes */
    static final int TWO_HOURS = 2 * 60 * 60;               /* 2 hours */
    /**
     * Used only by calPeriodicSchedule: when a resumed periodic target is 300 seconds away or
     * closer, 300 seconds are added to it, so 120 s left becomes 420 s while 1,000 s left stays
     * 1,000 s.
     */
    static final int MIM_PERIODIC_SEC = 300;                /* Interval limit - 5min (5 * 60) */
    /**
     * A job's connType below this value names one specific network that must equal
     * NetworkStat.getActiveNetwork; a value of 2 or more accepts whatever network is available.
     */
    static final int JOB_ANY_CONNTYPE = 2;                  /* 2: any network connection is avail */

    /**
     * Kept in milliseconds: isJobRunning compares it with millisecond differences, while
     * runQDMAJobCycleStart divides it by 1000 and compares the result with a connect wait in
     * seconds.
     */
    static final int FIVE_SECS = 5 * 1000;                  /* 5 seconds */

    /* TCO Request Framework */
    public static final int JOB_ONDMAND_TYPE_NONE = 0;      /*
                                                             * 0: immediate - as-soon-as-possible
                                                             * download
                                                             */
    public static final int JOB_ONDMAND_TYPE_XTRA = 1;      /* xtra data */
    /**
     * The job-type codes double as keys of qdmaJobStore, so a new request of a type replaces the
     * stored one of that type; deleteJobReqFile relies on every on-demand code being below
     * JOB_ONDMAND_TYPE_PERIODIC.
     */
    public static final int JOB_ONDMAND_TYPE_NAVIC = 2;     /* navic eph data */
    public static final int JOB_ONDMAND_TYPE_INT = 3;       /* INT eph data */
    public static final int JOB_ONDMAND_TYPE_QSM = 4;       /* QSM download */
    /**
     * The periodic type is the one record written to PersistentStore and the one whose interval is
     * resumed across restarts.
     */
    public static final int JOB_ONDMAND_TYPE_PERIODIC = 5;  /* 5: periodic */

    public static final String TYPE_CATEGORY_XTRA = "XTRA";
    public static final String TYPE_CATEGORY_QSM = "QSM";
    public static final String TYPE_CATEGORY_NAVIC = "NAVIC_EPH";
    public static final String TYPE_CATEGORY_INT = "INT";

    /**
     * Type of the job holding the current session. The setQDMAJobFinalStatus overloads that take a
     * job type reset it to JOB_ONDMAND_TYPE_NONE, after which isJobRunning finds no active job.
     */
    public static int JOB_ACTIVE_RUNNING_TYPE;
    /**
     * Default transaction id: a request without one keeps 0, and getQDMAJobTransactionID returns 0
     * for a type with no stored job.
     */
    public static final long gTransactionId = 0;

    /* JOB manager QDMAJobstore */
    private static HashMap<Integer, Object> qdmaJobStore = new HashMap<Integer, Object>();

    /* run state - for ondemand request */
    public static final int JOB_STATUS_NONE = 0;            /* Job stored; pending processing */
    /**
     * The run states are compared numerically as well as by equality: isJobRunning tests the range
     * 7 to 9, and the cancel methods remove a job below 9 but only flag it from 9 up, so
     * renumbering changes those decisions.
     */
    public static final int JOB_STATUS_CONNTYPE_WAIT = 1;   /* wait till connection type requested */
    public static final int JOB_STATUS_MAX_WAIT = 2;        /* or wait till job wait-timer expiry */
    public static final int JOB_STATUS_PERIODIC_INTERVAL_START = 3;
    public static final int JOB_STATUS_PERIODIC_INTERVAL = 4;
    public static final int JOB_STATUS_PERIODIC_RETRY_INTERVAL_START = 5;
    public static final int JOB_STATUS_PERIODIC_RETRY_INTERVAL = 6;
    public static final int JOB_STATUS_SESSION_WAIT_ONDMAND = 7;
    public static final int JOB_STATUS_SESSION_START_INTENT = 8;
    /**
     * From this state on, the cancel methods keep the record and only set its cancel flag instead
     * of removing it.
     */
    public static final int JOB_STATUS_SESSION_START = 9;
    public static final int JOB_STATUS_SESSION_DOWNLOAD_START = 10;
    public static final int JOB_STATUS_SESSION_DOWNLOAD_REPLACED_RESULT = 11;
    public static final int JOB_STATUS_EXCEED_JOB_MAX = 12;

    /**
     * Name of the SharedPreferences file opened from the device-protected storage context by both
     * runQDMAJobCycleStart and calPeriodicSchedule; they must use the same name to share the
     * target time.
     */
    private static String mSharedPrefrences = "periodicPref";
    /**
     * The value under this key is an absolute time in seconds since the epoch, not milliseconds.
     */
    public static final String PERIODIC_TARGET_TIME = "periodic_targettime";

    private static final String LOG_TAG = "JobManager";
    private static QDMAJobManager mInstance = null;
    /**
     * A context string must contain exactly this many '/' characters for its last segment to be
     * taken as the request source; any other count leaves the source null.
     */
    private int SPLASHCHAR_CNT_FROM_CONTEXT = 17;

    /**
     * Lazily creates the one instance; synchronized so that two first calls at once cannot build
     * two instances.
     */
    public static synchronized QDMAJobManager getInstance() {
        if (mInstance == null) {
            mInstance = new QDMAJobManager();
        }
        return mInstance;
    }

    /**
     * Reads the request file at reqPath line by line in a fixed order: the first line is
     * discarded, then version, key, request type, max wait, connection type, connection timer,
     * context, periodicity, and optionally transaction id, throttle category, limit and interval.
     * Each value is the text after the first '='. It then stores a job under jobType; for the
     * periodic type it also persists the record and may delete the previous request file.
     */
    public void setQdmaJobFromReq(Context context, String clientID, String reqPath,
            int jobType, String retKey) {

        String version = null;
        String key = null;
        int requestType = 1;
        int jobMaxWaitTimeSec = 0;
        int connectType = JOB_ANY_CONNTYPE;
        int connectWaitTimerSec = 0;
        int periodicIntervalSec = 0;
        String contextStr = null;
        long transactionID = QDMAJobManager.gTransactionId;

        /* TCO framework */
        String thrtCategory = null;
        int throtlLimit = 0;
        int thrtlInterval = 0;

        // Keeps only the file name: "/data/x/req1" gives "req1"; a path with no '/' is kept whole
        // because lastIndexOf returns -1 and the substring starts at 0.
        String reqFileName = reqPath.substring(reqPath.lastIndexOf("/") + 1);

        StringBuffer logMsg = new StringBuffer("setJobFromReq clientID:");
        logMsg.append(clientID).append(", reqName:").append(reqFileName)
                .append(", retKey:").append(retKey).append(", jobType:").append(jobType);
        Log.i(LOG_TAG, logMsg.toString());

        // try-with-resources closes the reader even when a line is missing or a number fails to
        // parse.
        try (BufferedReader br = new BufferedReader(new FileReader(reqPath))) {

            // The first line carries no field and is skipped.
            br.readLine();
            String str_version = br.readLine();
            // A line without '=' gives indexOf -1, so the whole line becomes the value; a missing
            // line makes readLine return null and the substring call throws, ending parsing.
            version = str_version.substring(str_version.indexOf("=") + 1);
            String str_key = br.readLine();
            key = str_key.substring(str_key.indexOf("=") + 1);
            String str_request_type = br.readLine();
            // A non-numeric value throws NumberFormatException, which the outer catch handles;
            // every later field then keeps its default (requestType 1, timers 0, connectType 2).
            requestType = Integer.parseInt(str_request_type.substring(str_request_type
                    .indexOf("=") + 1));
            String str_request_timer = br.readLine();
            jobMaxWaitTimeSec = Integer.parseInt(str_request_timer.substring(str_request_timer
                    .indexOf("=") + 1));
            String str_conn_type = br.readLine();
            connectType = Integer.parseInt(str_conn_type.substring(str_conn_type.indexOf("=") + 1));
            String str_conn_timer = br.readLine();
            connectWaitTimerSec = Integer.parseInt(str_conn_timer.substring(str_conn_timer
                    .indexOf("=") + 1));
            String str_contextStr = br.readLine();
            contextStr = str_contextStr.substring(str_contextStr.indexOf("=") + 1);
            String str_periodicity = br.readLine();
            periodicIntervalSec = Integer.parseInt(str_periodicity
                    .substring(str_periodicity.indexOf("=") + 1));

            // The transaction id and the throttle lines are optional: end of file yields null and
            // the defaults stay.
            String str_transactionID = br.readLine();
            if (str_transactionID != null) {
                // A line containing "@" marks the field as unset, so the default transaction id 0
                // is kept.
                if (str_transactionID.contains("@")) {
                    Log.i(LOG_TAG, "transactionID not used");
                } else {
                    transactionID = Long.parseLong(str_transactionID
                            .substring(str_transactionID.indexOf("=") + 1));
                }
            }

            /* TCO */
            String str_thrtlCategory = br.readLine();
            if (str_thrtlCategory != null) {
                if (str_thrtlCategory.contains("@")) {
                    Log.d(LOG_TAG, "thrtCategory not used");
                } else {
                    thrtCategory = str_thrtlCategory
                            .substring(str_thrtlCategory.indexOf("=") + 1);
                    Log.d(LOG_TAG, "thrtCategory:" + thrtCategory);
                }
            }
            String str_thrtlLimit = br.readLine();
            if (str_thrtlLimit != null) {
                if (str_thrtlLimit.contains("@")) {
                    Log.d(LOG_TAG, "str_thrtlLimit not used");
                } else {
                    // Parsed in its own try so that a bad throttle limit leaves it 0 without
                    // aborting the throttle interval that follows.
                    try {
                        throtlLimit = Integer.parseInt(str_thrtlLimit.substring(str_thrtlLimit
                                .indexOf("=") + 1));
                        Log.d(LOG_TAG, "throtlLimit:" + throtlLimit);
                    } catch (NumberFormatException e) {
                        Log.w(LOG_TAG, "setJobFromReq-Exception: " + e.toString());
                    }
                }
            }
            String str_thrtlInterval = br.readLine();
            if (str_thrtlInterval != null) {
                if (str_thrtlInterval.contains("@")) {
                    Log.d(LOG_TAG, "str_thrtlInterval not used");
                } else {
                    try {
                        thrtlInterval = Integer.parseInt(str_thrtlInterval
                                .substring(str_thrtlInterval.indexOf("=") + 1));
                        Log.d(LOG_TAG, "thrtlInterval:" + thrtlInterval);
                    } catch (NumberFormatException e) {
                        Log.w(LOG_TAG, "setJobFromReq-Exception: " + e.toString());
                    }
                }
            }
            /* close */
            br.close();
            StringBuffer logMsg2 = new StringBuffer("ver:");
            logMsg2.append(version).append(", key:").append(key).append(", requestType:")
                    .append(requestType)
                    .append(", jobMaxWaitTime:").append(jobMaxWaitTimeSec)
                    .append(", connType:").append(connectType)
                    .append(", connTimer:").append(connectWaitTimerSec)
                    .append(", context:").append(context)
                    .append(", periodicInterval:").append(periodicIntervalSec)
                    .append(", tnxId:").append(transactionID)
                    .append(", Category:").append(thrtCategory)
                    .append(", throttleLimit:").append(throtlLimit)
                    .append(", throttleInterval:").append(thrtlInterval);
            Log.i(LOG_TAG, logMsg2.toString());

        } catch (Exception e) {
            // Any failure while reading, whether I/O, a missing mandatory line or a bad number, is
            // only logged; the job below is still built from whatever was read before the failure.
            Log.w(LOG_TAG, "setJobFromReq-Exception: " + e.toString());
        }

        String reqSource = null;
        if (contextStr != null) {
            /* 17 is default splash cnt for context */
            int splashCnt = contextStr.length() - contextStr.replace("/", "").length();
            Log.i(LOG_TAG, "splashCnt for contentStr = " + splashCnt);
            // Only exactly 17 slashes select a source; with 16 or 18 reqSource stays null and the
            // stored job has no request source.
            if (splashCnt == SPLASHCHAR_CNT_FROM_CONTEXT) {
                try {
                    // Takes the text after the last '/'; a context ending in '/' yields an empty
                    // source.
                    reqSource = contextStr.substring(contextStr.lastIndexOf('/') + 1);
                } catch (Exception e) {
                    Log.w(LOG_TAG, "setJobFromReq-Exception: " + e.toString());
                }
            }
        }
        Log.i(LOG_TAG, "reqSource = " + reqSource);

        // A jobType outside 1 to 5, including 0, matches no case, so nothing is stored and no file
        // is touched.
        switch (jobType) {
            case JOB_ONDMAND_TYPE_XTRA:
            case JOB_ONDMAND_TYPE_NAVIC:
            case JOB_ONDMAND_TYPE_INT:
            case JOB_ONDMAND_TYPE_QSM:
                // An on-demand request always replaces any earlier job of its type; the earlier
                // one is dropped without a final status and its request file is left in place.
                if (!qdmaJobStore.isEmpty() && qdmaJobStore.containsKey(jobType)) {
                    /* not keep previous job */
                    Log.i(LOG_TAG, "clear on-demand job");
                    qdmaJobStore.remove(jobType);
                }

                QDMAJobSetData jobData = new QDMAJobSetData(clientID, version, key, requestType,
                        jobMaxWaitTimeSec, connectType, connectWaitTimerSec, contextStr,
                        periodicIntervalSec, transactionID, retKey, reqFileName,
                        jobType, thrtCategory, throtlLimit, thrtlInterval);
                // Every new record starts with run state NONE and zeroed remaining interval and
                // timing fields, which runQDMAJobCycleStart treats as a fresh start.
                jobData.setRunState(JOB_STATUS_NONE);
                jobData.setRemainedIntervalSec(0);
                jobData.setJobReqSrc(reqSource);
                jobData.setPeriodIntervalStartMs(0);
                jobData.setPeriodIntervalArrivetMs(0);
                jobData.setPeriodIntervalSessionStartMsMs(0);

                // On-demand jobs live only in memory; nothing is written to PersistentStore for
                // them.
                qdmaJobStore.put(jobType, jobData);

                break;

            case JOB_ONDMAND_TYPE_PERIODIC:
                // A periodic request for an already stored periodic job is either an interval
                // change or a restart, decided by comparing the stored and requested intervals.
                if (!qdmaJobStore.isEmpty() && qdmaJobStore.containsKey(jobType)) {
                    QDMAJobSetData origJobData = ((QDMAJobSetData) qdmaJobStore.get(jobType));
                    Log.i(LOG_TAG, "compare periodic interval: "
                            + origJobData.getPeriodicIntervalSec() + ", current: "
                            + periodicIntervalSec);
                    // Interval changed: the old request file is deleted from the client download
                    // directory, and a new record replaces both the map entry and the persisted
                    // copy.
                    if (origJobData.getPeriodicIntervalSec() != periodicIntervalSec) {
                        /* remove previous job : update periodic interval */
                        deleteJobReqFile(origJobData.getClientID(), origJobData.getReqFileName());
                        qdmaJobStore.remove(jobType);

                        QDMAJobSetData jobData2 = new QDMAJobSetData(clientID, version, key, requestType,
                                jobMaxWaitTimeSec, connectType, connectWaitTimerSec, contextStr,
                                periodicIntervalSec, transactionID, retKey, reqFileName,
                                jobType, thrtCategory, throtlLimit, thrtlInterval);
                        jobData2.setRunState(JOB_STATUS_NONE);
                        jobData2.setRemainedIntervalSec(0);
                        jobData2.setJobReqSrc(reqSource);
                        jobData2.setPeriodIntervalStartMs(0);
                        jobData2.setPeriodIntervalArrivetMs(0);
                        jobData2.setPeriodIntervalSessionStartMsMs(0);

                        qdmaJobStore.put(jobType, jobData2);
                        persistReplaceQdmaJobSet(jobData2);
                        Log.i(LOG_TAG, "update periodic");
                    } else {
                        /* consider as restart */
                        Log.i(LOG_TAG, "continue periodic");
                        // Same interval is treated as a restart: the stored record is kept, with
                        // its original request file name, retKey and other fields, and only its
                        // remaining interval is refreshed, so the new request's other values are
                        // not used.
                        long remaindedInterval = 0;
                        TimeZone t = TimeZone.getDefault();
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeZone(t);
                        long nCurrTimeMs = calendar.getTimeInMillis();
                        // If the stored arrival time is 0 because the interval was never
                        // scheduled, the difference is negative and the remaining interval becomes
                        // 0, which makes runQDMAJobCycleStart use the full periodic interval.
                        remaindedInterval = origJobData.getPeriodIntervalArriveMs() - nCurrTimeMs;
                        if (remaindedInterval > 0) {
                            Log.i(LOG_TAG, "continue periodic remaindedInterval: "
                                    + remaindedInterval);
                            // The division truncates: 90,500 ms gives 90 s.
                            origJobData.setRemainedIntervalSec((int) (remaindedInterval / 1000));
                        } else {
                            origJobData.setRemainedIntervalSec(0);
                        }
                        qdmaJobStore.put(jobType, origJobData);
                        persistReplaceQdmaJobSet(origJobData);
                    }
                } else {
                    // No periodic job in memory: the record is added to PersistentStore rather
                    // than replaced.
                    Log.i(LOG_TAG, "new periodic interval :" + reqFileName);
                    QDMAJobSetData jobData2 = new QDMAJobSetData(clientID, version, key, requestType,
                            jobMaxWaitTimeSec, connectType, connectWaitTimerSec, contextStr,
                            periodicIntervalSec, transactionID, retKey, reqFileName,
                            jobType, thrtCategory, throtlLimit, thrtlInterval);
                    jobData2.setRunState(JOB_STATUS_NONE);
                    jobData2.setRemainedIntervalSec(0);
                    jobData2.setJobReqSrc(reqSource);
                    jobData2.setPeriodIntervalStartMs(0);
                    jobData2.setPeriodIntervalArrivetMs(0);
                    jobData2.setPeriodIntervalSessionStartMsMs(0);
                    qdmaJobStore.put(jobType, jobData2);
                    persistAddQdmaJobSet(jobData2);
                }
                break;
        }
    }
    /**
     * Same job handling as the file-based overload, but every field comes from an already parsed
     * JobRequest. Its periodic branch differs: it always builds a new record from the request, and
     * on an unchanged interval it carries over only the remaining time until the old arrival.
     */
    public void setQdmaJobFromReq(Context context, String clientID,
            int jobType, JobRequest reqStruct) {

        StringBuffer logMsg = new StringBuffer("setJobFromReq clientID:");
        logMsg.append(clientID)
                .append(", jobType:").append(jobType);
        Log.i(LOG_TAG, logMsg.toString());

        String reqSource = null;
        // getContext may return null, in which case no request source is derived.
        String contextStr = reqStruct.getContext();
        if (contextStr != null) {
            /* 17 is default splash cnt for context */
            int splashCnt = contextStr.length() - contextStr.replace("/", "").length();
            Log.i(LOG_TAG, "splashCnt for contentStr = " + splashCnt);
            if (splashCnt == SPLASHCHAR_CNT_FROM_CONTEXT) {
                try {
                    reqSource = contextStr.substring(contextStr.lastIndexOf('/') + 1);
                } catch (Exception e) {
                    Log.w(LOG_TAG, "setJobFromReq-Exception: " + e.toString());
                }
            }
        }
        Log.i(LOG_TAG, "reqSource = " + reqSource);

        switch (jobType) {
            case JOB_ONDMAND_TYPE_XTRA:
            case JOB_ONDMAND_TYPE_NAVIC:
            case JOB_ONDMAND_TYPE_INT:
            case JOB_ONDMAND_TYPE_QSM:
                if (!qdmaJobStore.isEmpty() && qdmaJobStore.containsKey(jobType)) {
                    /* not keep previous job */
                    Log.i(LOG_TAG, "clear on-demand job");
                    qdmaJobStore.remove(jobType);
                }

                QDMAJobSetData jobData = new QDMAJobSetData(clientID, reqStruct.getVersion(), reqStruct.getKey(),
                        reqStruct.getReqType(), reqStruct.getReqTimer(),
                        reqStruct.getConnType(), reqStruct.getConnTimer(), contextStr,
                        reqStruct.getPeriodicInterval(), reqStruct.getTransactionID(),
                        reqStruct.getHashKey(), reqStruct.getReqFileName(),
                        jobType, reqStruct.getThroCategory(),
                        reqStruct.getThroLimit(), reqStruct.getThroInterval());
                jobData.setRunState(JOB_STATUS_NONE);
                jobData.setRemainedIntervalSec(0);
                jobData.setJobReqSrc(reqSource);
                jobData.setPeriodIntervalStartMs(0);
                jobData.setPeriodIntervalArrivetMs(0);
                jobData.setPeriodIntervalSessionStartMsMs(0);

                qdmaJobStore.put(jobType, jobData);

                break;

            case JOB_ONDMAND_TYPE_PERIODIC:
                if (!qdmaJobStore.isEmpty() && qdmaJobStore.containsKey(jobType)) {
                    int periodicIntervalSec = 0;
                    QDMAJobSetData origJobData = ((QDMAJobSetData) qdmaJobStore.get(jobType));
                    // The new request's interval is what the stored record is compared against
                    // below.
                    periodicIntervalSec = reqStruct.getPeriodicInterval();
                    Log.i(LOG_TAG, "compare periodic interval: "
                            + origJobData.getPeriodicIntervalSec()
                            + ", current: " + reqStruct.getPeriodicInterval());
                    /* remove previous job : update periodic interval */
                    qdmaJobStore.remove(jobType);
                    
                    // The replacement is built before the comparison so both branches can adjust
                    // it; the old record is still held in origJobData for its file name and
                    // arrival time.
                    QDMAJobSetData jobData2 = new QDMAJobSetData(clientID, reqStruct.getVersion(), reqStruct.getKey(),
                            reqStruct.getReqType(), reqStruct.getReqTimer(),
                            reqStruct.getConnType(), reqStruct.getConnTimer(), contextStr,
                            periodicIntervalSec, reqStruct.getTransactionID(),
                            reqStruct.getHashKey(), reqStruct.getReqFileName(),
                            jobType, reqStruct.getThroCategory(),
                            reqStruct.getThroLimit(), reqStruct.getThroInterval());

                    // Changed interval: the old request file is deleted and all timing fields of
                    // the new record start from zero.
                    if (origJobData.getPeriodicIntervalSec() != periodicIntervalSec) {
                        deleteJobReqFile(origJobData.getClientID(), origJobData.getReqFileName());
                        jobData2.setRunState(JOB_STATUS_NONE);
                        jobData2.setRemainedIntervalSec(0);
                        jobData2.setJobReqSrc(reqSource);
                        jobData2.setPeriodIntervalStartMs(0);
                        jobData2.setPeriodIntervalArrivetMs(0);
                        jobData2.setPeriodIntervalSessionStartMsMs(0);
                        Log.i(LOG_TAG, "update periodic");
                    } else {
                        /* consider as restart */
                        Log.i(LOG_TAG, "continue periodic");
                        // Unchanged interval: the remaining time is computed from the old record's
                        // arrival, for example arrival 60,000 ms after now gives 60 s, and 0 when
                        // the arrival has already passed.
                        long remaindedInterval = 0;
                        TimeZone t = TimeZone.getDefault();
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeZone(t);
                        long nCurrTimeMs = calendar.getTimeInMillis();
                        long arriveInterval = origJobData.getPeriodIntervalArriveMs();
                        remaindedInterval = arriveInterval - nCurrTimeMs;

                        if (remaindedInterval > 0) {
                            Log.i(LOG_TAG, "continue periodic remaindedInterval: "
                                    + remaindedInterval);
                            jobData2.setRemainedIntervalSec((int) (remaindedInterval / 1000));
                        } else {
                            jobData2.setRemainedIntervalSec(0);
                        }
                    }
                    // Both periodic branches store the new record and overwrite the persisted
                    // copy.
                    qdmaJobStore.put(jobType, jobData2);
                    persistReplaceQdmaJobSet(jobData2);
                } else {
                    // First periodic request: added to PersistentStore, not replaced.
                    Log.i(LOG_TAG, "new periodic interval");
                    QDMAJobSetData jobData2 = new QDMAJobSetData(clientID, reqStruct.getVersion(), reqStruct.getKey(),
                            reqStruct.getReqType(), reqStruct.getReqTimer(),
                            reqStruct.getConnType(), reqStruct.getConnTimer(), contextStr,
                            reqStruct.getPeriodicInterval(), reqStruct.getTransactionID(),
                            reqStruct.getHashKey(), reqStruct.getReqFileName(),
                            jobType, reqStruct.getThroCategory(),
                            reqStruct.getThroLimit(), reqStruct.getThroInterval());
                    jobData2.setRunState(JOB_STATUS_NONE);
                    jobData2.setRemainedIntervalSec(0);
                    jobData2.setJobReqSrc(reqSource);
                    jobData2.setPeriodIntervalStartMs(0);
                    jobData2.setPeriodIntervalArrivetMs(0);
                    jobData2.setPeriodIntervalSessionStartMsMs(0);
                    qdmaJobStore.put(jobType, jobData2);
                    persistAddQdmaJobSet(jobData2);
                }
                break;
        }
    }

    /**
     * Writes the static field read by every isJobRunning call; the final-status overloads that
     * take a job type reset it to JOB_ONDMAND_TYPE_NONE.
     */
    public void setJobActiveRunningType(int type) {
        JOB_ACTIVE_RUNNING_TYPE = type;
        Log.i(LOG_TAG, "setJobActiveRunningType: " + JOB_ACTIVE_RUNNING_TYPE);
    }

    public int getJobActiveRunningType() {
        Log.i(LOG_TAG, "getJobActiveRunningType: " + JOB_ACTIVE_RUNNING_TYPE);
        return JOB_ACTIVE_RUNNING_TYPE;
    }

    /**
     * jobType is only logged; the answer depends on reqType and on the job stored under
     * JOB_ACTIVE_RUNNING_TYPE. For reqType 1 it is true when that job is in state 7, 8 or 9, or
     * when it is itself a reqType 1 job whose arrival is under 5 s away. For other reqType values
     * the states checked depend on whether the active job is the periodic one.
     */
    public boolean isJobRunning(int reqType, int jobType) {
        boolean ret = false;
        QDMAJobSetData activeJob = null;
        int jobStatus = JOB_STATUS_NONE;

        StringBuffer logMsg = new StringBuffer("isJobRunning reqType: ");
        logMsg.append(reqType).append(", jobType:").append(jobType);
        Log.i(LOG_TAG, logMsg.toString());
        if (reqType == 1) {
            /* periodic interval coming. whether the active job is runnig or not */
            if (!qdmaJobStore.isEmpty() && qdmaJobStore.containsKey(JOB_ACTIVE_RUNNING_TYPE)) {
                activeJob = ((QDMAJobSetData) qdmaJobStore.get(JOB_ACTIVE_RUNNING_TYPE));
                jobStatus = activeJob.getRunState();
                Log.i(LOG_TAG, "activeJob present: " + JOB_ACTIVE_RUNNING_TYPE
                        + " activeJob Status: " + jobStatus);
                // States 7, 8 and 9 count as running; from DOWNLOAD_START on the session is no
                // longer reported here.
                if (jobStatus >= JOB_STATUS_SESSION_WAIT_ONDMAND
                        && jobStatus < JOB_STATUS_SESSION_DOWNLOAD_START) {
                    ret = true;
                    Log.d(LOG_TAG, "isJobRunning() -- active session already running .");
                }
                if (activeJob.getReqType() == 1) {
                    long nCurrMs = 0;
                    long periodicArrive = 0;
                    TimeZone t = TimeZone.getDefault();
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeZone(t);
                    nCurrMs = calendar.getTimeInMillis();
                    periodicArrive = activeJob.getPeriodIntervalArriveMs();
                    Log.i(LOG_TAG, "isJobRunning() nCurrMs: " + nCurrMs
                            + " ,periodicArrive: " + periodicArrive);
                    // Arrival must still be ahead of now by less than 5,000 ms: 3,000 ms ahead
                    // gives true, 6,000 ms ahead or an arrival already passed gives false.
                    if (periodicArrive > nCurrMs
                            && (periodicArrive - nCurrMs) < FIVE_SECS) {
                        Log.d(LOG_TAG, "isJobRunning() periodic -- remainedInterval under 5sec");
                        ret = true;
                    }
                }
            } else {
                /* there is no active job */
                Log.i(LOG_TAG, "periodic coming and there is no active periodic job");
                ret = false;
            }
        } else {
            if (!qdmaJobStore.isEmpty() && qdmaJobStore.containsKey(JOB_ACTIVE_RUNNING_TYPE)) {
                activeJob = ((QDMAJobSetData) qdmaJobStore.get(JOB_ACTIVE_RUNNING_TYPE));
                jobStatus = activeJob.getRunState();
                Log.i(LOG_TAG, "activeJob present: " + JOB_ACTIVE_RUNNING_TYPE
                        + " activeJob Status: " + jobStatus);
                // A waiting on-demand job in MAX_WAIT also blocks a new request, while for the
                // periodic job only the session states count.
                if (JOB_ACTIVE_RUNNING_TYPE != JOB_ONDMAND_TYPE_PERIODIC) {
                    if (jobStatus == JOB_STATUS_MAX_WAIT
                            || jobStatus == JOB_STATUS_SESSION_WAIT_ONDMAND
                            || jobStatus == JOB_STATUS_SESSION_START_INTENT
                            || jobStatus == JOB_STATUS_SESSION_START) {
                        ret = true;
                        Log.d(LOG_TAG, "isJobRunning() -- active session already existed .");
                    }
                } else {
                    if (jobStatus == JOB_STATUS_SESSION_WAIT_ONDMAND
                            || jobStatus == JOB_STATUS_SESSION_START_INTENT
                            || jobStatus == JOB_STATUS_SESSION_START) {
                        ret = true;
                        Log.d(LOG_TAG, "isJobRunning() -- active session already existed ..");
                    }
                }
            } else {
                Log.i(LOG_TAG, "there is no activejob");
                ret = false;
            }
        }
        StringBuffer logMsg2 = new StringBuffer("isJobRunning reqType: ");
        logMsg2.append(reqType)
                .append(", jobType:").append(jobType)
                .append(", ret:").append(ret);
        Log.i(LOG_TAG, logMsg2.toString());
        return ret;
    }

    /**
     * Variant used when a periodic interval arrives; it differs from the reqType-based check by
     * also treating a non-periodic active job in DOWNLOAD_START as running. jobType is only
     * logged.
     */
    public boolean isJobRunning(int jobType) {
        boolean ret = false;
        QDMAJobSetData activeJob = null;
        int jobStatus = JOB_STATUS_NONE;
        /* this is for periodic interval coming */
        Log.i(LOG_TAG, "isJobRunning when periodic interval coming, jobType: " + jobType);
        if (!qdmaJobStore.isEmpty() && qdmaJobStore.containsKey(JOB_ACTIVE_RUNNING_TYPE)) {
            activeJob = ((QDMAJobSetData) qdmaJobStore.get(JOB_ACTIVE_RUNNING_TYPE));
            jobStatus = activeJob.getRunState();
            StringBuffer logMsg = new StringBuffer("periodic interval coming, ");
            logMsg.append("activeJob present: ")
                    .append(JOB_ACTIVE_RUNNING_TYPE)
                    .append(", activeJob Status: ").append(jobStatus);
            Log.i(LOG_TAG, logMsg.toString());
            if (JOB_ACTIVE_RUNNING_TYPE != JOB_ONDMAND_TYPE_PERIODIC) {
                if (jobStatus == JOB_STATUS_MAX_WAIT
                        || jobStatus == JOB_STATUS_SESSION_WAIT_ONDMAND
                        || jobStatus == JOB_STATUS_SESSION_START_INTENT
                        || jobStatus == JOB_STATUS_SESSION_START
                        || jobStatus == JOB_STATUS_SESSION_DOWNLOAD_START) {

                    ret = true;
                    Log.d(LOG_TAG, "periodic interval coming, but active session already existed .");
                }
            } else {
                if (jobStatus == JOB_STATUS_SESSION_WAIT_ONDMAND
                        || jobStatus == JOB_STATUS_SESSION_START_INTENT
                        || jobStatus == JOB_STATUS_SESSION_START) {
                    ret = true;
                    Log.d(LOG_TAG,
                            "periodic interval coming, but active session already existed ..");
                }
            }
        } else {
            Log.i(LOG_TAG, "periodic interval coming, there is no activejob");
            ret = false;
        }
        StringBuffer logMsg = new StringBuffer("periodic interval coming, ");
        logMsg.append("jobType ").append(jobType).append(", ret: ")
                .append(ret);
        Log.i(LOG_TAG, logMsg.toString());
        return ret;
    }

    /**
     * True whenever a periodic record is in memory, whatever its run state.
     */
    public boolean isPresentPeriodicReq(){
    if (!qdmaJobStore.isEmpty() && qdmaJobStore.containsKey(JOB_ONDMAND_TYPE_PERIODIC)) {
        Log.i(LOG_TAG, "PresentPeriodicReq");
        return true;
      } else {
        Log.i(LOG_TAG, "PeriodicReq is not present");
        return false;
    }
}

    public boolean isPresentReq(int jobType){
    Log.i(LOG_TAG, "isPresentReq: "+jobType);
    if (!qdmaJobStore.isEmpty() && qdmaJobStore.containsKey(jobType)) {
        Log.i(LOG_TAG, "job is present");
        return true;
      } else {
        Log.i(LOG_TAG, "job is not present");
        return false;
    }
}

    /**
     * When the previous job was XTRA or periodic, the periodic interval is restarted from its full
     * length and true is returned after posting event 803. For any other previous type, the result
     * of calPeriodicSchedule decides. Returns false when no periodic job is stored.
     */
    public boolean runPeriodicIntervalAfterJobDone(Context context, int previousJobType) {
        long nCurrTimeSec = 0;
        long nArriveTimeSec = 0;
        int periodicSec = 0;
        int runState;
        long sessionStartSec = 0;
        QDMAJobSetData periodicJobResumeData = null;
        int debugJobType = -1;
        String retKey = null;

        TimeZone t = TimeZone.getDefault();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(t);

        // Debug pass only: logs each stored key with its job type and retKey; it changes nothing.
        if (!qdmaJobStore.isEmpty()) {
            Iterator<Integer> iterator = qdmaJobStore.keySet().iterator();
            while (iterator.hasNext()) {
                int key = iterator.next();
                QDMAJobSetData debugJob = (QDMAJobSetData) qdmaJobStore.get(key);
                debugJobType = debugJob.getJobType();
                retKey = debugJob.getRetKey();
                Log.d(LOG_TAG, "runPeriodicIntervalAfterJobDone debug , key:" + key
                        + ", debugJobType:" + debugJobType + ", retKey:" + retKey);
            }
        }

        if (!qdmaJobStore.isEmpty() && qdmaJobStore.containsKey(JOB_ONDMAND_TYPE_PERIODIC)) {
            periodicJobResumeData = ((QDMAJobSetData) qdmaJobStore.get(JOB_ONDMAND_TYPE_PERIODIC));
            nCurrTimeSec = calendar.getTimeInMillis();
            periodicSec = periodicJobResumeData.getPeriodicIntervalSec();
            runState = periodicJobResumeData.getRunState();
            sessionStartSec = periodicJobResumeData.getPeriodIntervalStartMs();
            nArriveTimeSec = periodicJobResumeData.getPeriodIntervalArriveMs();
            sessionStartSec = periodicJobResumeData.getPeriodIntervalSessionStartMs();

            // Clearing the remaining interval means the next PERIODIC_INTERVAL_START in
            // runQDMAJobCycleStart schedules the full periodic interval rather than a leftover.
            if (previousJobType == JOB_ONDMAND_TYPE_XTRA ||
                    previousJobType == JOB_ONDMAND_TYPE_PERIODIC) {
                Log.i(LOG_TAG, "runPeriodicIntervalAfterJobDone - periodic interval restart");
                periodicJobResumeData.setRemainedIntervalSec(0);
                qdmaJobStore.put(JOB_ONDMAND_TYPE_PERIODIC, periodicJobResumeData);
                persistReplaceQdmaJobSet(periodicJobResumeData);
                // The handler receives the periodic type in arg1 and 0 in arg2.
                sendQDMAJobEventToHandler(803, JOB_ONDMAND_TYPE_PERIODIC, 0);
                return true;
            }

            /* other previous job types: resume the stored periodic schedule */
            return calPeriodicSchedule(context);
        } else {
            Log.i(LOG_TAG, "no periodic job on job list");
            return false;
        }
    }

    /**
     * Recomputes the periodic job's remaining seconds from its stored arrival time so the next
     * interval start picks up where the schedule left off.
     */
    public void periodicSetresume() {
        long nCurrTimeMs = 0;
        long periodicSec = 0;
        int runState = JOB_STATUS_NONE;
        long nArriveTimeMs = 0;
        long remaindedInterval = 0;
        QDMAJobSetData periodicJobResumeData = null;

        TimeZone t = TimeZone.getDefault();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(t);

        if (!qdmaJobStore.isEmpty() && qdmaJobStore.containsKey(JOB_ONDMAND_TYPE_PERIODIC)) {
            periodicJobResumeData = ((QDMAJobSetData) qdmaJobStore.get(JOB_ONDMAND_TYPE_PERIODIC));
            nCurrTimeMs = calendar.getTimeInMillis();
            periodicSec = periodicJobResumeData.getPeriodicIntervalSec();
            runState = periodicJobResumeData.getRunState();
            nArriveTimeMs = periodicJobResumeData.getPeriodIntervalArriveMs();
            // Example: arrival 1,000,045,000 ms and now 1,000,000,000 ms give 45,000 ms, stored as
            // 45 s.
            remaindedInterval = nArriveTimeMs - nCurrTimeMs;
            StringBuffer logMsg = new StringBuffer("periodicSetresume , nCurrTimeMs:");
            logMsg.append(nCurrTimeMs).append(", arrive:")
                    .append(nArriveTimeMs)
                    .append(", remainded:").append(remaindedInterval);
            Log.i(LOG_TAG, logMsg.toString());
            // When the arrival has passed, the record is left untouched, so its remaining interval
            // keeps its previous value.
            if (remaindedInterval > 0) {
                // Same truncation as in setQdmaJobFromReq.
                periodicJobResumeData.setRemainedIntervalSec((int) (remaindedInterval / 1000));
                qdmaJobStore.put(JOB_ONDMAND_TYPE_PERIODIC, periodicJobResumeData);
                persistReplaceQdmaJobSet(periodicJobResumeData);
            } else {
                /* already interval end time was passed */
                Log.i(LOG_TAG, "periodicSetresume - periodic already exceed, need to restart");
            }
        } else {
            Log.i(LOG_TAG, "periodicSetresume - no periodic job on job list");
        }
    }

    /**
     * reqType above 0 only posts event 816 for the job; reqType 0 marks the on-demand job as
     * waiting for its session and then either posts 802 when the required network is there, or
     * arranges a wait, or writes a progress status when waiting is not allowed.
     */
    public void runQDMAJob(Context context, String clientID, int reqType, int jobType) {
        StringBuffer logMsg = new StringBuffer("runJob , jobType:");
        logMsg.append(jobType).append(", reqType:").append(reqType);
        Log.i(LOG_TAG, logMsg.toString());

        if (!qdmaJobStore.isEmpty() && qdmaJobStore.containsKey(jobType)) {
            QDMAJobSetData jobData = ((QDMAJobSetData) qdmaJobStore.get(jobType));
            if (reqType > JOB_ONDMAND_TYPE_NONE) {
                /* periodic data store */
                Log.i(LOG_TAG, "runJob, periodicType");
                sendQDMAJobEventToHandler(816, jobType, 0);
            } else {
                /* on-demand data */
                Log.i(LOG_TAG, "On-Demand type ");
                getLastSucceedTime(jobType);
                String transID = Long.toString(jobData.getTransactionID());

                ApplicationManager appMgr = (ApplicationManager) context.getApplicationContext();
                Log.i(LOG_TAG, "on-demand req proceed as normal");
                // The state is set before the network check so that an isJobRunning call made
                // during the wait already sees the job as busy.
                jobData.setRunState(JOB_STATUS_SESSION_WAIT_ONDMAND);
                Log.d(LOG_TAG, "setRunState - JOB_STATUS_SESSION_WAIT_ONDMAND, jobType: "
                        + jobType);

                // Waiting is needed when no network is up, or when a specific type (0 or 1) is
                // required and a different one is active; with connType 2 only availability
                // matters, so connType 1 with network type 0 active waits, while connType 2 does
                // not.
                if (!NetworkStat.isNetworkAvail(context) ||
                        (NetworkStat.getActiveNetwork(context) != jobData.getConnType()
                        && jobData.getConnType() < JOB_ANY_CONNTYPE)) {
                    /* just trigger Job Connectivity and waiting for specific connections */
                    if (jobData.getReqJobMaxWaitSec() > 0) {
                        // The job is marked active before event 806 is posted, so the wait it
                        // starts is visible to isJobRunning.
                        setJobActiveRunningType(jobType);

                        sendQDMAJobEventToHandler(806, jobType, 0);
                    } else if (RequestAcceptPolicy.isXTRAIntegrityUpdated()) {
                        Log.d(LOG_TAG, "Return 461 for Integrity request");

                        // Reached only when the request allows no waiting and RequestAcceptPolicy
                        // reports the integrity flag; the status goes out as a progress file with
                        // code 461.
                        setQDMAJobProgressStatus(context, clientID, jobData.getVersion(),
                                jobData.getRetKey(), transID, 461);
                    } else {
                        Log.e(LOG_TAG, "On-Demand type, connType=2 but "
                                + "both network unavailable and JabMaxWaitTime are 0 - invalid req");

                        // No waiting allowed and no integrity flag: a progress file with code 462
                        // is written and no event is posted.
                        setQDMAJobProgressStatus(context, clientID, jobData.getVersion(),
                                jobData.getRetKey(), transID, 462);
                    }
                } else {
                    Log.i(LOG_TAG, "given network available");
                    sendQDMAJobEventToHandler(802, jobType, 0);
                }
                // jobData is the same object already held in the map, so this put only re-stores
                // it.
                qdmaJobStore.put(jobType, jobData);
            }
        } else {
            Log.d(LOG_TAG, "runJob  - JobStore empty");
        }
    }

    /**
     * Advances the stored job according to currentJobState as passed in, not the state stored on
     * the record, so the caller decides which step runs. nCurrTimeSec is the current time in whole
     * seconds and all expiries below are absolute seconds.
     */
    public void runQDMAJobCycleStart(Context context, int jobType, int currentJobState) {
        long nCurrTimeSec = 0;

        Log.i(LOG_TAG, "runJobCycleStart ");

        if (!qdmaJobStore.isEmpty() && qdmaJobStore.containsKey(jobType)) {
            QDMAJobSetData jobData = ((QDMAJobSetData) qdmaJobStore.get(jobType));
            TimeZone t = TimeZone.getDefault();
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeZone(t);
            nCurrTimeSec = calendar.getTimeInMillis()/1000;

            Log.i(LOG_TAG, "runJobCycleStart currentJobState:" + currentJobState);

            switch (currentJobState) {
                case JOB_STATUS_NONE:
                case JOB_STATUS_SESSION_START:
                    // Same network test as in runQDMAJob: no network, or a specific required type
                    // that differs from the active one.
                    if (!NetworkStat.isNetworkAvail(context)
                            || (NetworkStat.getActiveNetwork(context) !=
                            jobData.getConnType()
                            && jobData.getConnType() < JOB_ANY_CONNTYPE) ) {
                        int checkJobTimeout = jobData.getConnWaitTimeSec();
                        long expiredMaxWaitTimeSec = 0;
                        int checkSec = 0;
                        // A connect wait longer than 5 s first waits for the specific network
                        // type; otherwise the job goes straight to the overall max wait. For
                        // example, connWait 30 arms a 30 s timer in CONNTYPE_WAIT, while connWait
                        // 5 arms the max wait in MAX_WAIT.
                        if (checkJobTimeout > FIVE_SECS / 1000) {
                            checkSec = checkJobTimeout;
                            jobData.setRunState(JOB_STATUS_CONNTYPE_WAIT);
                            Log.d(LOG_TAG, "setRunState - JOB_STATUS_CONNTYPE_WAIT, jobType: "
                                    + jobType);
                        } else {
                            checkSec = jobData.getReqJobMaxWaitSec();
                            jobData.setRunState(JOB_STATUS_MAX_WAIT);
                            Log.d(LOG_TAG, "setRunState - JOB_STATUS_MAX_WAIT, jobType: "
                                    + jobType);
                        }
                        // Absolute expiry handed to the scheduler alongside the relative seconds,
                        // for example now 1,000 s plus 30 gives 1,030.
                        expiredMaxWaitTimeSec = nCurrTimeSec + checkSec;
                        QDMAJobScheduler.addSetScheduler(context, jobType, checkSec,
                                expiredMaxWaitTimeSec, 0);
                        /* wait for connection count */
                        QDMAJobConnWait.setConnectWait(context, jobType, jobData.getConnType());
                        // The connection watcher is started after it is configured with the job
                        // type and required network.
                        QDMAJobConnWait.start();
                    } else {
                        Log.i(LOG_TAG, "connType is available ");
                        // Request type 0 posts 802 and any other request type posts 801.
                        if (jobData.getReqType() == JOB_ONDMAND_TYPE_NONE) {
                            sendQDMAJobEventToHandler(802, jobType, 0);
                        } else {
                            sendQDMAJobEventToHandler(801, jobType, 0);
                        }
                    }
                    break;
                // Entered after the connection-type timer expires; from here any available network
                // is enough.
                case JOB_STATUS_CONNTYPE_WAIT:
                    /* connection type wait is over - any connection is enough now */
                    if (NetworkStat.isNetworkAvail(context)) {
                        Log.i(LOG_TAG, "any connection is available , reqType : "
                                + jobData.getReqType());
                        if (jobData.getReqType() == JOB_ONDMAND_TYPE_NONE) {
                            sendQDMAJobEventToHandler(802, jobType, 0);
                        } else {
                            sendQDMAJobEventToHandler(801, jobType, 0);
                        }
                    } else {
                        int waitSec;
                        // For non-immediate requests the connect wait already used part of the max
                        // wait, so only the rest is scheduled: max 120 s and connect 30 s give 90
                        // s; immediate requests get the full max wait.
                        if (jobData.getReqType() > JOB_ONDMAND_TYPE_NONE) {
                            waitSec = jobData.getReqJobMaxWaitSec() - jobData.getConnWaitTimeSec();
                        } else {
                            waitSec = jobData.getReqJobMaxWaitSec();
                        }
                        long waitExpiredTimeSec = nCurrTimeSec + waitSec;
                        Log.d(LOG_TAG, "setRunState - JOB_STATUS_MAX_WAIT, jobType: "
                                + jobType);
                        jobData.setRunState(JOB_STATUS_MAX_WAIT);
                        QDMAJobScheduler.addSetScheduler(context, jobType, waitSec,
                                waitExpiredTimeSec, 0);
                        // The watcher now accepts any connection instead of the specific type.
                        QDMAJobConnWait.setConnectWait(context, jobType, JOB_ANY_CONNTYPE);
                        QDMAJobConnWait.start();
                    }
                    break;
                case JOB_STATUS_MAX_WAIT:
                case JOB_STATUS_PERIODIC_INTERVAL_START:
                    /* validate jobType --note to check reqType */
                    if (jobType != JOB_ONDMAND_TYPE_PERIODIC) {
                        Log.e(LOG_TAG, "periodic req but job type is different "
                                + "so do not trigger the periodic, type:" + jobType);
                        return;
                    }
                    int nextDeadline = 0;
                    long expiredMaxWaitTimeSec = 0;

                    // A leftover remaining interval is used once, for example 90 s after a
                    // restart; otherwise the full periodic interval, for example 3,600 s, is
                    // scheduled.
                    if (jobData.getRemainedIntervalSec() != 0) {
                        nextDeadline = jobData.getRemainedIntervalSec();
                        Log.i(LOG_TAG, "use remainedInterval scheTimeSec :" + nextDeadline);
                    } else {
                        nextDeadline = jobData.getPeriodicIntervalSec();
                    }
                    // Start and arrival are stored in milliseconds built from whole seconds, so
                    // their last three digits are always 0.
                    jobData.setPeriodIntervalStartMs(nCurrTimeSec * 1000);
                    expiredMaxWaitTimeSec = nCurrTimeSec + nextDeadline;

                    Log.d(LOG_TAG, "setRunState - JOB_STATUS_PERIODIC_INTERVAL, jobType: "
                            + jobType);
                    jobData.setRunState(JOB_STATUS_PERIODIC_INTERVAL);
                    // This arrival time is what periodicSetresume, isJobRunning and the restart
                    // paths of setQdmaJobFromReq subtract the current time from.
                    jobData.setPeriodIntervalArrivetMs(expiredMaxWaitTimeSec * 1000);
                    // The record is persisted before the timer is armed, so a restart after this
                    // point finds the new arrival time.
                    persistReplaceQdmaJobSet(jobData);
                    // Only the interval-start path records the target time in preferences;
                    // calPeriodicSchedule later reads it to resume.
                    if (currentJobState == JOB_STATUS_PERIODIC_INTERVAL_START) {
                        Log.d(LOG_TAG, "set periodic target : "
                                + expiredMaxWaitTimeSec);
                        // Device-protected storage keeps the preference readable before the user
                        // unlocks the device, where credential-protected storage would not be.
                        Context directBootContext = context.createDeviceProtectedStorageContext();
                        SharedPreferences prefs = directBootContext.getSharedPreferences(
                                mSharedPrefrences, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putLong(PERIODIC_TARGET_TIME, expiredMaxWaitTimeSec);
                        // commit writes synchronously, so the target is on disk before the
                        // scheduler call below.
                        editor.commit();
                    }

                    QDMAJobScheduler.addSetScheduler(context, jobType, nextDeadline,
                            expiredMaxWaitTimeSec, 0);
                    break;
                // After the deadline has passed only network availability is checked, whatever
                // type was requested.
                case JOB_STATUS_EXCEED_JOB_MAX:
                    /* once exceed deadline - only check connection type */
                    if (NetworkStat.isNetworkAvail(context)) {
                        /* wait timer was done - check again network connection type */
                        Log.i(LOG_TAG, "any connection is available , reqType : "
                                + jobData.getReqType());
                        if (jobData.getReqType() == JOB_ONDMAND_TYPE_NONE) {
                            sendQDMAJobEventToHandler(802, jobType, 0);
                        } else {
                            sendQDMAJobEventToHandler(801, jobType, 0);
                        }
                    } else {
                        /* need to return error - response 461 */
                        setQDMAJobFinalStatus(context, jobType, false, 461);
                    }
                    break;
            }
            // Every case except the early return re-stores the record, including the run-state
            // changes made above.
            qdmaJobStore.put(jobType, jobData);
        } else {
            Log.d(LOG_TAG, "runJobCycleStart - there is no any job");
        }
    }

    /**
     * Called when a scheduler timer fires: the stored run state picks the follow-up event. NONE
     * posts 805, PERIODIC_INTERVAL posts 804, CONNTYPE_WAIT posts 806 and MAX_WAIT posts 817 with
     * 461 in arg2; any other state posts nothing.
     */
    public void checkQDMAJobSchedulerDone(Context context, int jobType) {
        Log.i(LOG_TAG, "checkJobSchedulerDone, jobType:" + jobType);
        if (!qdmaJobStore.isEmpty() && qdmaJobStore.containsKey(jobType)) {
            QDMAJobSetData jobData = ((QDMAJobSetData) qdmaJobStore.get(jobType));
            Log.i(LOG_TAG, "checkJobSchedulerDone, state:" + jobData.getRunState());
            switch (jobData.getRunState()) {
                case JOB_STATUS_NONE:
                    sendQDMAJobEventToHandler(805, jobType, 0);
                    break;
                case JOB_STATUS_PERIODIC_INTERVAL:
                    sendQDMAJobEventToHandler(804, jobType, 0);
                    break;
                case JOB_STATUS_CONNTYPE_WAIT:
                    sendQDMAJobEventToHandler(806, jobType, 0);
                    break;
                case JOB_STATUS_MAX_WAIT:
                    sendQDMAJobEventToHandler(817, jobType, 461);
                    break;
                default:
                    break;
            }
        } else {
            Log.d(LOG_TAG, "there is no valid job ");
        }
    }

    /**
     * Handles the end of a periodic or retry interval. The remaining interval is cleared first so
     * the following interval runs full length. A wrong run state only logs.
     */
    public void runQdmaJobIntervalDoneSessionStart(Context context, int jobType) {
        Log.i(LOG_TAG, "runJobIntervalDoneSessionStart, jobType:" + jobType);

        if (!qdmaJobStore.isEmpty() && qdmaJobStore.containsKey(jobType)) {
            QDMAJobSetData jobData = ((QDMAJobSetData) qdmaJobStore.get(jobType));
            long currentTime = Time.getCurrentTime_TimeZoneAware();
            jobData.setRemainedIntervalSec(0);
            // Besides a wrong state, && binds tighter than ||: no network always posts 805, while
            // a mismatched specific type posts 805 only when the connect wait is nonzero;
            // otherwise the session starts with 801.
            if (jobData.getRunState() != JOB_STATUS_PERIODIC_INTERVAL &&
                    jobData.getRunState() != JOB_STATUS_PERIODIC_RETRY_INTERVAL) {
                Log.d(LOG_TAG, "runState is wrong ");
            } else if (!NetworkStat.isNetworkAvail(context)
                    || (NetworkStat.getActiveNetwork(context) != jobData.getConnType()
                    && jobData.getConnType() < JOB_ANY_CONNTYPE)
                    && jobData.getConnWaitTimeSec() != 0) {
                sendQDMAJobEventToHandler(805, jobType, 0);
            } else {
                Log.i(LOG_TAG, "connType is available ");
                // The session start is recorded only when the session is actually started.
                jobData.setPeriodIntervalSessionStartMsMs(currentTime);
                sendQDMAJobEventToHandler(801, jobType, 0);
            }
            qdmaJobStore.put(jobType, jobData);
        } else {
            Log.d(LOG_TAG, "there is no valid job ");
        }
    }

    /**
     * Starts a delivery session for the job: state becomes SESSION_START_INTENT, current metadata
     * of client "200" is removed, progress 700 is written, the job becomes the active type and the
     * delivery service is started. A missing job does nothing.
     */
    public void runQdmaJobDeliverySessionStart(Context context, int jobType) {
        Log.i(LOG_TAG, "runJobDeliverySessionStart, jobType:" + jobType);
        String transID = null;

        if (!qdmaJobStore.isEmpty() && qdmaJobStore.containsKey(jobType)) {

            QDMAJobSetData jobData = ((QDMAJobSetData) qdmaJobStore.get(jobType));
            Log.d(LOG_TAG, "setRunState - JOB_STATUS_SESSION_START_INTENT, jobType: " + jobType);
            jobData.setRunState(JOB_STATUS_SESSION_START_INTENT);
            QDMAJobService.removeCurrentMetaFromClientID(context, "200");

            try {
                transID = Long.toString(jobData.getTransactionID());
            } catch (Exception e) {
                Log.w(LOG_TAG, "runJobDeliverySessionStart-Exception: " + e.toString());
            }

            // The progress file name uses client "200" rather than the job's own client id;
            // transID is "null" in the name if the conversion above had failed.
            setQDMAJobProgressStatus(context, "200", jobData.getVersion(),
                    jobData.getRetKey(), transID, 700);
            // Marking the job active before starting delivery makes isJobRunning report it as busy
            // from this point on.
            setJobActiveRunningType(jobType);
            sendFileDeliverySession(context);
            qdmaJobStore.put(jobType, jobData);
        }
    }

    /**
     * Same steps as runQdmaJobDeliverySessionStart, except that the client metadata is removed
     * after the transaction id is read.
     */
    public void runQdmaJobOnDemandSessionStart(Context context, int jobType) {
        Log.i(LOG_TAG, "runJobOnDemandSessionStart, jobType:" + jobType);
        String transID = null;

        if (!qdmaJobStore.isEmpty() && qdmaJobStore.containsKey(jobType)) {

            QDMAJobSetData jobData = ((QDMAJobSetData) qdmaJobStore.get(jobType));
            Log.d(LOG_TAG, "setRunState - JOB_STATUS_SESSION_START_INTENT, jobType: " + jobType);
            jobData.setRunState(JOB_STATUS_SESSION_START_INTENT);
            try {
                transID = Long.toString(jobData.getTransactionID());
            } catch (Exception e) {
                Log.w(LOG_TAG, "runJobOnDemandSessionStart-Exception: " + e.toString());
            }
            QDMAJobService.removeCurrentMetaFromClientID(context, "200");
            setQDMAJobProgressStatus(context, "200", jobData.getVersion(),
                    jobData.getRetKey(), transID, 700);
            setJobActiveRunningType(jobType);
            sendFileDeliverySession(context);
            qdmaJobStore.put(jobType, jobData);
        }
    }

    public int getQDMAJobReqType(int jobType) {
        int requestType = 255; // 0xFF: no such job
        if (!qdmaJobStore.isEmpty() && qdmaJobStore.containsKey(jobType)) {
            QDMAJobSetData jobData = ((QDMAJobSetData) qdmaJobStore.get(jobType));
            requestType = jobData.getReqType();
        }

        Log.i(LOG_TAG, "runJobGetReqType ret: " + requestType);
        return requestType;
    }

    /**
     * Overwrites the run state of a stored job; a missing job is only logged.
     */
    public void setQDMAJobRunState(int jobType, int jobRunState) {
        if (!qdmaJobStore.isEmpty() && qdmaJobStore.containsKey(jobType)) {
            QDMAJobSetData jobData = ((QDMAJobSetData) qdmaJobStore.get(jobType));
            StringBuffer logMsg = new StringBuffer("setJobRunState jobType: ");
            logMsg.append(jobType).append(", jobRunState:")
                    .append(jobRunState);
            Log.i(LOG_TAG, logMsg.toString());
            jobData.setRunState(jobRunState);
            qdmaJobStore.put(jobType, jobData);
        } else {
            Log.d(LOG_TAG, "setJobRunState not exist any job");
        }
    }

    /**
     * A missing job returns 0, the same value as JOB_STATUS_NONE, so callers cannot tell the two
     * apart.
     */
    public int getQDMAJobRunState(int jobType) {
        int runState = JOB_STATUS_NONE;

        if (!qdmaJobStore.isEmpty() && qdmaJobStore.containsKey(jobType)) {
            QDMAJobSetData jobData = ((QDMAJobSetData) qdmaJobStore.get(jobType));
            runState = jobData.getRunState();
        }
        Log.i(LOG_TAG, "getJobRunState : " + runState);
        return runState;
    }

    /**
     * Writes the final status file for a stored job. The name is
     * "clientId-version-retKey-transactionId-status", for example "200-2-abc-7-200", or with
     * "cancel" in place of the transaction id for a cancelled request. Any status other than 200
     * also sends a dump event. The active job type is reset even when the job is missing or the
     * write throws.
     */
    public void setQDMAJobFinalStatus(Context context, int jobType, boolean cancelReq, int status) {
        try {
            if (!qdmaJobStore.isEmpty() && qdmaJobStore.containsKey(jobType)) {
                QDMAJobSetData jobData = ((QDMAJobSetData) qdmaJobStore.get(jobType));
                long transactionID = jobData.getTransactionID();

                StringBuffer statusFileBuilder = new StringBuffer();
                if (cancelReq == true) {
                    statusFileBuilder.append(jobData.getClientID()).append("-")
                            .append(jobData.getVersion()).append("-")
                            .append(jobData.getRetKey()).append("-")
                            .append("cancel").append("-").append(status);
                } else {
                    statusFileBuilder.append(jobData.getClientID()).append("-")
                            .append(jobData.getVersion()).append("-")
                            .append(jobData.getRetKey()).append("-")
                            .append(transactionID).append("-").append(status);
                }

                Log.i(LOG_TAG, "setJobFinalStatus statusFileName: " + statusFileBuilder.toString());

                // The status file is created empty: null content with length 0.
                DMEFileService.createFileToSystemDropboxNative(
                        Dropbox.getInstance().getDownloadPath() + "/200/"
                                + statusFileBuilder.toString(), null, 0);

                ApplicationManager appMgr = (ApplicationManager) context.getApplicationContext();
                if (status != 200) {
                    appMgr.sendDumpEvent(status, "XTRA_ERR");
                }
            } else {
                Log.d(LOG_TAG, "setJobFinalStatus not exist any job");
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, "setJobFinalStatus-Exception: " + e.toString());
        }

        setJobActiveRunningType(JOB_ONDMAND_TYPE_NONE);
    }

    /**
     * Same naming as the overload without an HTTP code, but the file holds httpResp as 4
     * big-endian bytes, ByteBuffer's default order; 404 becomes 00 00 01 94.
     */
    public void setQDMAJobFinalStatus(Context context, int jobType, boolean cancelReq, int retStatus, int httpResp) {
        try {
            if (!qdmaJobStore.isEmpty() && qdmaJobStore.containsKey(jobType)) {
                QDMAJobSetData jobData = ((QDMAJobSetData) qdmaJobStore.get(jobType));
                long transactionID = jobData.getTransactionID();

                StringBuffer statusFileBuilder = new StringBuffer();
                if (cancelReq == true) {
                    statusFileBuilder.append(jobData.getClientID()).append("-")
                            .append(jobData.getVersion()).append("-")
                            .append(jobData.getRetKey()).append("-")
                            .append("cancel").append("-").append(retStatus);
                } else {
                    statusFileBuilder.append(jobData.getClientID()).append("-")
                            .append(jobData.getVersion()).append("-")
                            .append(jobData.getRetKey()).append("-")
                            .append(transactionID).append("-").append(retStatus);
                }

                Log.i(LOG_TAG, "setJobFinalStatus statusFileName: " + statusFileBuilder.toString());
                ByteBuffer statusByte = ByteBuffer.allocate(4);
                statusByte.putInt(httpResp);

                DMEFileService.createFileToSystemDropboxNative(
                        Dropbox.getInstance().getDownloadPath() + "/200/"
                                + statusFileBuilder.toString(),
                        statusByte.array(), statusByte.array().length);

                ApplicationManager appMgr = (ApplicationManager) context.getApplicationContext();
                if (retStatus != 200) {
                    appMgr.sendDumpEvent(retStatus, "XTRA_ERR");
                }
            } else {
                Log.d(LOG_TAG, "setJobFinalStatus not exist any job");
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, "setJobFinalStatus-IOException: " + e.toString());
        }
        // As in the other job-type overload, the reset is outside the try and happens on every
        // path.
        setJobActiveRunningType(JOB_ONDMAND_TYPE_NONE);
    }

    /**
     * Builds the name from explicit values without looking up a job, so it also works after the
     * job was removed. The cancel form keeps the transaction id:
     * "clientId-version-key-tx-cancel-status". Unlike the job-type overloads, it leaves the active
     * job type unchanged.
     */
    public void setQDMAJobFinalStatus(Context context, String clientID, boolean cancelReq,
            String version, String key, long transactionId, int status) {
        try {
            StringBuffer logMsg = new StringBuffer("setJobFinalStatus, version: ");
            logMsg.append(version)
                    .append(", key: ").append(key)
                    .append(", tnx: ").append(transactionId);
            Log.i(LOG_TAG, logMsg.toString());

            StringBuffer statusFileBuilder = new StringBuffer();
            if (cancelReq == true) {
                statusFileBuilder.append(clientID).append("-").append(version)
                        .append("-").append(key).append("-").append(transactionId).append("-")
                        .append("cancel").append("-").append(status);
            } else {
                statusFileBuilder.append(clientID).append("-").append(version)
                        .append("-").append(key).append("-").append(transactionId).append("-")
                        .append(status);
            }

            Log.i(LOG_TAG, "setJobFinalStatus statusFileName: " + statusFileBuilder.toString());

            DMEFileService.createFileToSystemDropboxNative(
                    Dropbox.getInstance().getDownloadPath() + "/200/"  + statusFileBuilder.toString(),
                    null, 0);

            ApplicationManager appMgr = (ApplicationManager) context.getApplicationContext();
            if (status != 200) {
                appMgr.sendDumpEvent(status, "XTRA_failed");
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, "setJobFinalStatus-Exception: " + e.toString());
        }
    }

    /**
     * Writes an empty progress file named "clientId-version-retKey-progress-transactionId-status"
     * for a stored job; a missing job is only logged.
     */
    public void setQDMAJobProgressStatus(Context context, int jobType, int status) {
        try {
            if (!qdmaJobStore.isEmpty() && qdmaJobStore.containsKey(jobType)) {
                QDMAJobSetData jobData = ((QDMAJobSetData) qdmaJobStore.get(jobType));

                StringBuffer statusFileBuilder = new StringBuffer();
                statusFileBuilder.append(jobData.getClientID()).append("-")
                        .append(jobData.getVersion()).append("-")
                        .append(jobData.getRetKey()).append("-")
                        .append("progress").append("-").append(jobData.getTransactionID())
                        .append("-").append(status);

                Log.i(LOG_TAG, "setJobProgressStatus statusFileName: "
                        + statusFileBuilder.toString());

                DMEFileService.createFileToSystemDropboxNative(
                        Dropbox.getInstance().getDownloadPath() + "/200/"
                                + statusFileBuilder.toString(), null, 0);
            } else {
                Log.d(LOG_TAG, "setJobProgressStatus not exist any job");
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, "setJobProgressStatus-Exception: " + e.toString());
        }
    }

    /**
     * Same progress name built from explicit strings; a null transId or key is appended as the
     * text "null".
     */
    public void setQDMAJobProgressStatus(Context context, String clientID, String version,
            String key, String transId, int status) {
        try {
            StringBuffer statusFileBuilder = new StringBuffer();
            statusFileBuilder.append(clientID).append("-")
                    .append(version).append("-")
                    .append(key).append("-")
                    .append("progress").append("-").append(transId)
                    .append("-").append(status);

            Log.i(LOG_TAG, "setJobProgressStatus statusFileName: " + statusFileBuilder.toString());

            DMEFileService.createFileToSystemDropboxNative(Dropbox.getInstance().getDownloadPath()
                    + "/200/" + statusFileBuilder.toString(), null, 0);
        } catch (Exception e) {
            Log.w(LOG_TAG, "setJobProgressStatus-Exception: " + e.toString());
        }
    }

    /**
     * Stores a result code on the job record; a missing job is only logged.
     */
    public void setQDMAJobStatus(int jobType, int resultState) {
        if (!qdmaJobStore.isEmpty() && qdmaJobStore.containsKey(jobType)) {
            QDMAJobSetData jobData = ((QDMAJobSetData) qdmaJobStore.get(jobType));
            Log.i(LOG_TAG, "setJobStatus jobType: " + jobType + ", resultState: " + resultState);
            jobData.setJobStatus(resultState);
            qdmaJobStore.put(jobType, jobData);
        } else {
            Log.d(LOG_TAG, "setJobStatus not exist any job");
        }
    }

    /**
     * 463 is returned when no job of that type is stored.
     */
    public int getQDMAJobStatus(int jobType) {
        int jobStatus = 463;
        if (!qdmaJobStore.isEmpty() && qdmaJobStore.containsKey(jobType)) {
            QDMAJobSetData jobData = ((QDMAJobSetData) qdmaJobStore.get(jobType));
            jobStatus = jobData.getJobStatus();
        }

        Log.i(LOG_TAG, "getJobStatus jobStatus: " + jobStatus);
        return jobStatus;
    }

    /**
     * Sets the cancel flag to 1 on the stored record; the session code is expected to read it back
     * through getQDMAJobCancel.
     */
    public void setQDMAJobCancel(int jobType) {
        if (!qdmaJobStore.isEmpty() && qdmaJobStore.containsKey(jobType)) {
            QDMAJobSetData jobData = ((QDMAJobSetData) qdmaJobStore.get(jobType));
            Log.i(LOG_TAG, "setJobCancel jobType: " + jobType);
            jobData.setCancelJob(1);
            qdmaJobStore.put(jobType, jobData);
        } else {
            Log.d(LOG_TAG, "setJobCancel not exist any job");
        }
    }

    /**
     * 0 means not cancelled, and is also returned when no job is stored.
     */
    public int getQDMAJobCancel(int jobType) {
        int jobCancel = 0;
        if (!qdmaJobStore.isEmpty() && qdmaJobStore.containsKey(jobType)) {
            QDMAJobSetData jobData = ((QDMAJobSetData) qdmaJobStore.get(jobType));
            jobCancel = jobData.getCancleJob();
        }

        Log.i(LOG_TAG, "getJobCancel jobCancel: " + jobCancel);
        return jobCancel;
    }

    /**
     * Changes the in-memory interval without writing the record to PersistentStore, and stores the
     * new value in QDMAFileElementsStore under id "7880"; an IOException there is logged and the
     * in-memory change stays.
     */
    public void setQDMAJobPeriodicInterval(int jobType, int newIntervalSec) {
        if (!qdmaJobStore.isEmpty() && qdmaJobStore.containsKey(jobType)) {
            QDMAJobSetData jobData = ((QDMAJobSetData) qdmaJobStore.get(jobType));
            StringBuffer logMsg = new StringBuffer("setJobPeriodicInterval jobType: ");
            logMsg.append(jobType).append(", newIntervalSec:").append(newIntervalSec);
            Log.i(LOG_TAG, logMsg.toString());
            jobData.setPeriodicIntervalSec(newIntervalSec);

            qdmaJobStore.put(jobType, jobData);
            try {
                QDMAFileElementsStore fileelementsStore =
                        QDMAFileElementsStore.getmInstance();
                fileelementsStore.storeTSData("7880",
                        Integer.toString(newIntervalSec), 0);
            } catch (IOException e) {
                Log.w(LOG_TAG, "setJobPeriodicInterval-IOException: " + e.toString());
            }
        } else {
            Log.d(LOG_TAG, "setJobPeriodicInterval not exist any job");
        }
    }

    public int getQDMAJobPeriodicInterval(int jobType) {
        int getInterval = 0;
        if (!qdmaJobStore.isEmpty() && qdmaJobStore.containsKey(jobType)) {
            QDMAJobSetData jobData = ((QDMAJobSetData) qdmaJobStore.get(jobType));
            getInterval = jobData.getPeriodicIntervalSec();
        }

        Log.i(LOG_TAG, "getJobPeriodicInterval: " + getInterval);
        return getInterval;
    }

    /**
     * Appends code to the stored request source unless the source already contains it: "A" plus
     * "B" gives "AB", while adding "B" to "AB" changes nothing. A null stored source stays null.
     */
    public void setQDMAJobReqSrc(int jobType, String code) {
        StringBuffer logMsg = new StringBuffer("setJobReqSrc jobType: ");
        logMsg.append(jobType).append(", code:").append(code);
        Log.i(LOG_TAG, logMsg.toString());

        if (!qdmaJobStore.isEmpty() && qdmaJobStore.containsKey(jobType)) {
            QDMAJobSetData jobData = ((QDMAJobSetData) qdmaJobStore.get(jobType));
            String storedCode = jobData.getJobReqSrc();

            // contains is a substring test, so a code already present inside a longer source is
            // not appended again.
            if ((storedCode != null) && (storedCode.contains(code) == false)) {
                jobData.setJobReqSrc(storedCode + code);
            }

            qdmaJobStore.put(jobType, jobData);
        } else {
            Log.d(LOG_TAG, "setJobReqSrc not exist any job");
        }
    }

    /**
     * Recomputes the request source from the stored context string, as setQdmaJobFromReq does,
     * undoing codes appended by setQDMAJobReqSrc: "AB" goes back to "A". A null stored source is
     * left null, and a context without exactly 17 slashes leaves the source unchanged.
     */
    public void restoreQDMAJobReqSrc(int jobType) {
        if (!qdmaJobStore.isEmpty() && qdmaJobStore.containsKey(jobType)) {
            QDMAJobSetData jobData = ((QDMAJobSetData) qdmaJobStore.get(jobType));
            Log.i(LOG_TAG, "restoreJobReqSrc jobType: " + jobType);
            
            String contextStr = jobData.getContextStr();
            if (contextStr != null) {
                /* 17 is default splash cnt for context */
                int splashCnt = contextStr.length() - contextStr.replace("/", "").length();
                if (splashCnt == SPLASHCHAR_CNT_FROM_CONTEXT) {
                    String reqSource = contextStr.substring(contextStr.lastIndexOf('/') + 1);

                    if ((jobData.getJobReqSrc() != null)
                            && (jobData.getJobReqSrc().equals(reqSource) == false)) {
                        Log.i(LOG_TAG, "restoreJobReqSrc set : " + reqSource);
                        jobData.setJobReqSrc(reqSource);
                        qdmaJobStore.put(jobType, jobData);
                    } else {
                        Log.i(LOG_TAG, "same req source");
                    }
                }
            } else {
                Log.d(LOG_TAG, "restoreJobReqSrc contextStr = null");
            }

        } else {
            Log.d(LOG_TAG, "restoreJobReqSrc not exist any job");
        }
    }

    /**
     * Returns null when no job is stored or the job has no request source.
     */
    public String getQDMAJobReqSrc(int jobType) {
        String storedCode = null;

        if (!qdmaJobStore.isEmpty() && qdmaJobStore.containsKey(jobType)) {
            QDMAJobSetData jobData = ((QDMAJobSetData) qdmaJobStore.get(jobType));
            storedCode = jobData.getJobReqSrc();
        }

        Log.i(LOG_TAG, "getJobReqSrc : " + storedCode);

        return storedCode;
    }

    /**
     * Cancels every stored job whose retKey equals retKey. Jobs in states 0 to 8 are removed; jobs
     * in a session state from 9 on keep running with their cancel flag set. The request file of
     * each match is deleted, and a cancel status with code 200 is written even when nothing
     * matched. tnxId must parse as a long, or parseLong throws out of this method before the
     * status file is written.
     */
    public void cancelRequest(Context context, String clientId, String retKey, String version,
            String tnxId) {
        String getKey = null;
        QDMAJobSetData jobData = null;

        Log.i(LOG_TAG, "cancelRequest retKey:" + retKey);

        if (!qdmaJobStore.isEmpty()) {
            Iterator<Map.Entry<Integer, Object>> it = qdmaJobStore.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Integer, Object> entry = it.next();
                jobData = (QDMAJobSetData) entry.getValue();
                getKey = jobData.getRetKey();
                Log.i(LOG_TAG, "cancelRequest getKey:" + getKey);

                if (getKey != null && getKey.equals(retKey)) {
                    int findJob = jobData.getJobType();
                    Log.i(LOG_TAG, "cancelRequest findJob: " + findJob);
                    // Timers and the connection watcher are stopped for every match, including
                    // jobs that are only flagged below.
                    QDMAJobScheduler.cancelScheduler(context, findJob);
                    QDMAJobConnWait.stop();
                    if (jobData.getRunState() >= JOB_STATUS_NONE
                            && jobData.getRunState() < JOB_STATUS_SESSION_START) {
                        Log.i(LOG_TAG, "cancelRequest remove the job");
                        /* clean up for periodic interval */
                        if (jobData.getJobType() == JOB_ONDMAND_TYPE_PERIODIC) {
                            Log.i(LOG_TAG, "cancelRequest periodic");
                            QDMAJobService
                                    .removeCurrentMetaFromClientID(context, jobData.getClientID());

                            QDMAJobService.removeStoredReqFile(jobData.getClientID());
                            QDMAJobService.cleanReqClientSubDir(jobData.getClientID());
                            // Only the periodic job has a persisted copy to clear.
                            persistRemoveQdmaJobSet();
                        }
                        // Removing through the iterator keeps the iteration valid; the put in the
                        // other branch reuses an existing key, which is not a structural change
                        // either.
                        it.remove();
                    } else if (jobData.getRunState() >= JOB_STATUS_SESSION_START) {
                        Log.i(LOG_TAG, "cancelRequest set cancelFlag");
                        jobData.setCancelJob(1);
                        qdmaJobStore.put(findJob, jobData);
                    }
                    deleteJobReqFile(jobData.getClientID(), jobData.getReqFileName());
                }
            }
        } else {
            Log.i(LOG_TAG, "setJobRunState not exist job");
        }
        setQDMAJobFinalStatus(
                context, clientId, true, version, retKey,
                Long.parseLong(tnxId), 200);
    }

    /**
     * Removes the periodic job before its session starts, or only flags it once a session is
     * running. The scheduler, connection wait and the given client's stored files are cleaned up
     * whether or not a periodic job existed. A cancel status with code 200 is written last, and
     * tnxId must parse as a long.
     */
    public void cancelQDMAJobPeriodic(Context context, String clientId,
            String retKey, String version, String tnxId) {
        Log.i(LOG_TAG, "cancelJobPeriodic clientId: " + clientId);

        if (!qdmaJobStore.isEmpty() && qdmaJobStore.containsKey(JOB_ONDMAND_TYPE_PERIODIC)) {
            QDMAJobSetData jobData = ((QDMAJobSetData) qdmaJobStore.get(JOB_ONDMAND_TYPE_PERIODIC));

            // The map can hold a null value only if one was put explicitly; the check just avoids
            // dereferencing it.
            if (jobData != null) {
                int jobRunState = jobData.getRunState();
                if (jobRunState >= JOB_STATUS_NONE &&
                        jobRunState < JOB_STATUS_SESSION_START) {
                    Log.i(LOG_TAG, "cancelRequest remove the job");
                    qdmaJobStore.remove(JOB_ONDMAND_TYPE_PERIODIC);
                    persistRemoveQdmaJobSet();
                } else if (jobRunState >= JOB_STATUS_SESSION_START) {
                    Log.i(LOG_TAG, "cancelRequest set cancelFlag");
                    jobData.setCancelJob(1);
                    qdmaJobStore.put(JOB_ONDMAND_TYPE_PERIODIC, jobData);
                }
            } else {
                Log.w(LOG_TAG, "periodic jobData is empty");
            }
        } else {
            Log.w(LOG_TAG, "there is no periodic job on jobStore");
        }

        // Runs whether or not a periodic job was found, so stale timers and files of that client
        // are cleared too.
        QDMAJobScheduler.cancelScheduler(context, JOB_ONDMAND_TYPE_PERIODIC);
        QDMAJobConnWait.stop();
        QDMAJobService.removeCurrentMetaFromClientID(context, clientId);
        QDMAJobService.removeStoredReqFile(clientId);
        QDMAJobService.cleanReqClientSubDir(clientId);

        setQDMAJobFinalStatus(
                context, clientId, true, version, retKey,
                Long.parseLong(tnxId), 200);
    }

    /**
     * Removes the job of that type. The persisted job set is cleared only for the periodic type.
     */
    public void cancelQDMAJob(Context context, int jobType) {
        Log.i(LOG_TAG, "cancelJob jobType: " + jobType);

        if (!qdmaJobStore.isEmpty() && qdmaJobStore.containsKey(jobType)) {
            QDMAJobSetData jobData = ((QDMAJobSetData) qdmaJobStore.get(jobType));

            /* schedule and connection wait exist only for periodic */
            if (jobType == JOB_ONDMAND_TYPE_PERIODIC) {
                QDMAJobService.removeStoredReqFile(jobData.getClientID());
                QDMAJobScheduler.cancelScheduler(context, jobType);
                QDMAJobConnWait.stop();
            }
            // Client metadata and the request subdirectory are cleaned for every job type, using
            // the job's own client id.
            QDMAJobService.removeCurrentMetaFromClientID(context, jobData.getClientID());
            QDMAJobService.cleanReqClientSubDir(jobData.getClientID());
            qdmaJobStore.remove(jobType);
            if (jobType == JOB_ONDMAND_TYPE_PERIODIC) {
                persistRemoveQdmaJobSet();
            }
        } else {
            Log.i(LOG_TAG, "there is no exist job");
        }
    }

    /**
     * Drops every job of every type, cleans the given client's stored files and clears the
     * persisted record. It does not cancel scheduler timers or the connection watcher.
     */
    public void disabledQdmaJob(Context context, String clientID) {
        Log.i(LOG_TAG, "disabledJob clientID: " + clientID);

        if (!qdmaJobStore.isEmpty()) {
            qdmaJobStore.clear();
        } else {
            Log.i(LOG_TAG, "disabledJob - there is no exist job");
        }
        QDMAJobService.removeCurrentMetaFromClientID(context, clientID);
        QDMAJobService.removeStoredReqFile(clientID);
        QDMAJobService.cleanReqClientSubDir(clientID);
        persistRemoveQdmaJobSet();
    }
    
    /* clears all jobs, then restores the periodic job from a .bak request if one exists */
    public void clearQDMAJob(String clientID) {
        // Drops every job and the persisted record, then rebuilds a periodic job from the first
        // ".bak" request file found in the client's directory, if that file verifies.
        Log.i(LOG_TAG, "clearJob clientID: " + clientID);

        if (!qdmaJobStore.isEmpty()) {
            qdmaJobStore.clear();
        } else {
            Log.i(LOG_TAG, "clearJob - there is no exist job");
        }
        persistRemoveQdmaJobSet();

        // The backup directory is the application's files directory plus clientID; listFiles gives
        // no guaranteed order, so with several .bak files the one picked is not fixed.
        String QdmaFileDir = ApplicationManager.getContext().getFilesDir().getAbsolutePath();
        File StoreDir = new File(QdmaFileDir, clientID);
        File bak_file = null;
        if (StoreDir.exists()) {
            File[] mDirList = StoreDir.listFiles(); /* files without any filter */
            if (mDirList != null && mDirList.length > 0) {
                for (File entryFile : mDirList) {
                    if (entryFile.getName().endsWith(".bak")) {
                        Log.i(LOG_TAG, "clearJob bak_file: " + entryFile.toString());
                        bak_file = entryFile;
                        break;
                    }
                }
            }
        }
        if (bak_file != null && bak_file.exists()) {
            Log.i(LOG_TAG, "clearJob - set backup job");
            // The backup is parsed into a JobRequest and its verifiedReq result decides between
            // restoring it and deleting it.
            JobRequest reqBak = new JobRequest(bak_file.getAbsolutePath(), true);
            if (reqBak.verifiedReq()) {
                // Type 5 is JOB_ONDMAND_TYPE_PERIODIC, so the restored record always replaces the
                // periodic slot.
                QDMAJobSetData jobData2 = new QDMAJobSetData(
                         clientID, reqBak.getVersion(), reqBak.getKey(),
                         reqBak.getReqType(), reqBak.getReqTimer(),
                         reqBak.getConnType(), reqBak.getConnTimer(), reqBak.getContext(),
                         reqBak.getPeriodicInterval(), reqBak.getTransactionID(),
                         reqBak.getHashKey(), reqBak.getReqFileName(), 5,
                         reqBak.getThroCategory(), reqBak.getThroLimit(), reqBak.getThroInterval());
                jobData2.setRunState(JOB_STATUS_NONE);
                jobData2.setRemainedIntervalSec(0);
                // With a null source, neither setQDMAJobReqSrc nor restoreQDMAJobReqSrc will
                // change it later, since both act only on a non-null stored source.
                jobData2.setJobReqSrc(null);
                jobData2.setPeriodIntervalStartMs(0);
                jobData2.setPeriodIntervalArrivetMs(0);
                jobData2.setPeriodIntervalSessionStartMsMs(0);
                qdmaJobStore.put(JOB_ONDMAND_TYPE_PERIODIC, jobData2);
                persistAddQdmaJobSet(jobData2);
            } else {
                Log.i(LOG_TAG, "clearJob - invalid bak -- removed");
                // An unverifiable backup is deleted so that later calls do not try it again.
                bak_file.delete();
            }
        }

    }

    /**
     * The getters below all read the stored record of the given type and return a fixed default
     * when none is stored: 0 for numbers, "" for most strings and null for the context.
     */
    public long getQDMAJobTransactionID(int jobType) {
        long transactionID = QDMAJobManager.gTransactionId;
        if (!qdmaJobStore.isEmpty() && qdmaJobStore.containsKey(jobType)) {
            QDMAJobSetData jobData = ((QDMAJobSetData) qdmaJobStore.get(jobType));
            transactionID = jobData.getTransactionID();
        }

        StringBuffer logMsg = new StringBuffer("getJobTransactionID: ");
        logMsg.append(transactionID);
        Log.i(LOG_TAG, logMsg.toString());

        return transactionID;
    }

    public String getQDMAJobRetKey(int jobType) {
        String retkey = "";
        if (!qdmaJobStore.isEmpty() && qdmaJobStore.containsKey(jobType)) {
            QDMAJobSetData jobData = ((QDMAJobSetData) qdmaJobStore.get(jobType));
            retkey = jobData.getRetKey();
        }
        Log.i(LOG_TAG, "getRetKey: " + retkey);

        return retkey;
    }

    public String getQDMAJobVersion(int jobType) {
        String version = "";
        if (!qdmaJobStore.isEmpty() && qdmaJobStore.containsKey(jobType)) {
            QDMAJobSetData jobData = ((QDMAJobSetData) qdmaJobStore.get(jobType));
            version = jobData.getVersion();
        }
        Log.i(LOG_TAG, "getVersion: " + version);

        return version;
    }

    public String getQDMAJobContext(int jobType) {
        String jobContextStr = null;
        if (!qdmaJobStore.isEmpty() && qdmaJobStore.containsKey(jobType)) {
            QDMAJobSetData jobData = ((QDMAJobSetData) qdmaJobStore.get(jobType));
            jobContextStr = jobData.getContextStr();
        }
        Log.i(LOG_TAG, "getJobContext: " + jobContextStr);

        return jobContextStr;
    }

    public String getQDMAJobKey(int jobType) {
        String key = "";
        if (!qdmaJobStore.isEmpty() && qdmaJobStore.containsKey(jobType)) {
            QDMAJobSetData jobData = ((QDMAJobSetData) qdmaJobStore.get(jobType));
            key = jobData.getKey();
        }
        Log.i(LOG_TAG, "getJobKey: " + key);

        return key;
    }

    public String getQDMAJobClientId(int jobType) {
        String clientId = "";
        if (!qdmaJobStore.isEmpty() && qdmaJobStore.containsKey(jobType)) {
            QDMAJobSetData jobData = ((QDMAJobSetData) qdmaJobStore.get(jobType));
            clientId = jobData.getClientID();
        }
        Log.d(LOG_TAG, "getJobClientId: " + clientId);

        return clientId;
    }

    /**
     * The default 0 is below JOB_ANY_CONNTYPE, so a caller using it for a missing job would be
     * asking for a specific network type.
     */
    public int getQDMAJobConnType(int jobType) {
        int connType = 0;
        if (!qdmaJobStore.isEmpty() && qdmaJobStore.containsKey(jobType)) {
            QDMAJobSetData jobData = ((QDMAJobSetData) qdmaJobStore.get(jobType));
            connType = jobData.getConnType();
        }
        Log.d(LOG_TAG, "getJobConnType: " + connType);

        return connType;
    }

    public int getQDMAJobReqTimer(int jobType) {
        int reqTimer = 0;
        if (!qdmaJobStore.isEmpty() && qdmaJobStore.containsKey(jobType)) {
            QDMAJobSetData jobData = ((QDMAJobSetData) qdmaJobStore.get(jobType));
            reqTimer = jobData.getReqJobMaxWaitSec();
        }
        Log.d(LOG_TAG, "getJobReqTimer: " + reqTimer);

        return reqTimer;
    }

    public int getQDMAJobConnTimer(int jobType) {
        int connTimer = 0;
        if (!qdmaJobStore.isEmpty() && qdmaJobStore.containsKey(jobType)) {
            QDMAJobSetData jobData = ((QDMAJobSetData) qdmaJobStore.get(jobType));
            connTimer = jobData.getConnWaitTimeSec();
        }
        Log.d(LOG_TAG, "getJobConnTimer: " + connTimer);

        return connTimer;
    }

    public String getQDMAJobThrottCategory(int jobType) {
        String throttCategory = "";
        if (!qdmaJobStore.isEmpty() && qdmaJobStore.containsKey(jobType)) {
            QDMAJobSetData jobData = ((QDMAJobSetData) qdmaJobStore.get(jobType));
            throttCategory = jobData.getThrottleCategory();
        }
        Log.d(LOG_TAG, "getJobThrottCategory: " + throttCategory);

        return throttCategory;
    }

    public int getQDMAJobThrotLimit(int jobType) {
        int throttLimit = 0;
        if (!qdmaJobStore.isEmpty() && qdmaJobStore.containsKey(jobType)) {
            QDMAJobSetData jobData = ((QDMAJobSetData) qdmaJobStore.get(jobType));
            throttLimit = jobData.getThrottleLimit();
        }
        Log.i(LOG_TAG, "getJobThrotLimit: " + throttLimit);

        return throttLimit;
    }

    public int getQDMAJobThrotInterval(int jobType) {
        int throttInterval = 0;
        if (!qdmaJobStore.isEmpty() && qdmaJobStore.containsKey(jobType)) {
            QDMAJobSetData jobData = ((QDMAJobSetData) qdmaJobStore.get(jobType));
            throttInterval = jobData.getThrottleInterval();
        }
        Log.i(LOG_TAG, "getJobThrotInterval: " + throttInterval);

        return throttInterval;
    }

    /**
     * Deletes the request file of the stored job from the given client's download directory. An
     * on-demand job (type below 5) is also removed from the map, while the periodic record stays
     * for its next interval. Nothing happens when no job of that type is stored.
     */
    public void deleteJobReqFile(String clientId, int jobType) {
        Log.i(LOG_TAG, "deleteJobReqFile type: " + jobType);
        if (!qdmaJobStore.isEmpty() && qdmaJobStore.containsKey(jobType)) {
           QDMAJobSetData jobData = ((QDMAJobSetData) qdmaJobStore.get(jobType));
            /* only the periodic job is kept */
            if (jobType < JOB_ONDMAND_TYPE_PERIODIC) {
                Log.i(LOG_TAG, "deleteJobReqFile remove current finished immediate job: " + jobType);
                qdmaJobStore.remove(jobType);
            }
            String reqFileName = jobData.getReqFileName();
            Log.i(LOG_TAG, "deleteJobReqFile reqFileName: " + reqFileName);
            // The directory comes from the clientId argument, not from the job's own client id.
            File fileReq = new File(Dropbox.getInstance().getClientDownloadDirectory(clientId).getAbsolutePath(),
                                reqFileName);
                // delete req file
            if (fileReq.exists() && !fileReq.delete()) {
                Log.w(LOG_TAG, "Failed to delete file, " + fileReq.getName());
            }
        }
    }

    /**
     * Deletes a request file by name without touching the job map; a file that is already gone is
     * skipped by the exists check.
     */
    public void deleteJobReqFile(String clientId, String filename) {
        String reqFileName = filename;
        Log.i(LOG_TAG, "deleteJobReqFile reqFileName: " + reqFileName);
        File fileReq = new File(Dropbox.getInstance().getClientDownloadDirectory(clientId).getAbsolutePath(),
                                reqFileName);
        // delete req file
        if (fileReq.exists() && !fileReq.delete()) {
            Log.w(LOG_TAG, "already removed: " + fileReq.getName());
        }
    }

    /**
     * A version is non-legacy only when its first run of digits is a number above 1. "v2.0" gives
     * 2 and false, "1.5" gives 1 and true, "10" gives false, and text without digits gives true. A
     * null version or a number too large for int throws inside the try and leaves the default
     * true.
     */
    public boolean isLegacyReq(String version) {
        boolean ret = true; /* legacy as default */

        Log.i(LOG_TAG, "isLegacyReq version: " + version);
        try {
            Pattern regex = Pattern.compile("\\d+");
            Matcher regexMatcher = regex.matcher(version);

            if (regexMatcher.find()) {
                Log.d(LOG_TAG, "isLegacyReq regexMatcher: " + regexMatcher.group());
                if (Integer.parseInt(regexMatcher.group()) > 1) {
                    ret = false;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.i(LOG_TAG, "isLegacyReq ret: " + ret);
        return ret;
    }

    /**
     * Reads the last success time stored for the job type in QDMAFileElementsStore; each on-demand
     * type reads its own id.
     */
    public String getLastSucceedTime(int jobType) {
        String lsTime = null;

        try {
            QDMAFileElementsStore storeInstance = QDMAFileElementsStore.getmInstance();
            String xtraTypeId = "200";
            // Types without their own id here read the default id. Any failure returns null.
            switch (jobType) {
                case JOB_ONDMAND_TYPE_XTRA:
                    xtraTypeId = "5849";
                    break;
                case JOB_ONDMAND_TYPE_NAVIC:
                    xtraTypeId = "5856";
                    break;
                case JOB_ONDMAND_TYPE_INT:
                    xtraTypeId = "5854";
                    break;
                case JOB_ONDMAND_TYPE_QSM:
                    xtraTypeId = "5845";
                    break;
            }
            lsTime = storeInstance.getTSData(xtraTypeId, 0);
        } catch (Exception e) {
            Log.w(LOG_TAG, "runQDMAJob-Exception: " + e.toString());
        }

        StringBuffer logMsg = new StringBuffer("getLastSucceedTime jobType: ");
        logMsg.append(jobType).append(", lsTime:").append(lsTime);
        Log.i(LOG_TAG, logMsg.toString());

        return lsTime;
    }

    /**
     * Resumes the periodic schedule from the target time saved in preferences. A missing target
     * reads as 0 and a passed target gives a difference of 0 or less; both return false so the
     * caller restarts the interval. Otherwise it writes a new target, arms the scheduler with the
     * interval and the difference, sets state PERIODIC_INTERVAL, persists the record and returns
     * true.
     */
    public boolean calPeriodicSchedule(Context context) {
        Log.i(LOG_TAG, "calPeriodicSchedule");
        long nCurrTimeSec = 0;
        long nTargetSec = 0;
        long nDiffSec = 0;
        int periodicSec = 0;
        QDMAJobSetData periodicJobResumeData = null;

        TimeZone t = TimeZone.getDefault();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(t);
        nCurrTimeSec = calendar.getTimeInMillis()/1000;
        Context directBootContext = context.createDeviceProtectedStorageContext();
        SharedPreferences prefs = directBootContext.getSharedPreferences(
                mSharedPrefrences, Context.MODE_PRIVATE);
        // getLong returns 0 when the key was never written, which always yields a negative
        // difference.
        nTargetSec = prefs.getLong(PERIODIC_TARGET_TIME, 0);
        nDiffSec = nTargetSec - nCurrTimeSec;
        Log.i(LOG_TAG, "calPeriodicSchedule, nTarget: " + nTargetSec
                + ", nCurr: " + nCurrTimeSec + ", nDiffSec: " + nDiffSec );

        if (!qdmaJobStore.isEmpty() && qdmaJobStore.containsKey(JOB_ONDMAND_TYPE_PERIODIC)) {
            periodicJobResumeData = ((QDMAJobSetData) qdmaJobStore.get(JOB_ONDMAND_TYPE_PERIODIC));
            periodicSec = periodicJobResumeData.getPeriodicIntervalSec();
            // A target exactly now also counts as passed and is not resumed.
            if (nDiffSec <= 0) {
                Log.i(LOG_TAG, "calPeriodicSchedule - reStart periodic schedule");
                return false;
            } else {
                /* recalculate periodic sched arrived time for later update */
		if (nDiffSec <= MIM_PERIODIC_SEC) {
			nDiffSec = MIM_PERIODIC_SEC + nDiffSec;
		}
                Log.i(LOG_TAG, "calPeriodicSchedule - resume periodic schedule");
                SharedPreferences.Editor editor = prefs.edit();
                // Saving the adjusted target keeps a later calPeriodicSchedule call consistent
                // with the timer armed here: target 120 s away becomes now + 420.
                editor.putLong(PERIODIC_TARGET_TIME, nCurrTimeSec + nDiffSec);
                editor.commit();
                // Passes the full interval and its absolute end together with the adjusted time to
                // the target as the last argument.
                QDMAJobScheduler.addSetScheduler(
                        context, JOB_ONDMAND_TYPE_PERIODIC, periodicSec,
                        nCurrTimeSec + periodicSec, nDiffSec);
                periodicJobResumeData.setRunState(JOB_STATUS_PERIODIC_INTERVAL);
                persistReplaceQdmaJobSet(periodicJobResumeData);
                return true;
            }
        } else {
            Log.i(LOG_TAG, "calPeriodicSchedule - no periodicJob");
            return false;
        }
    }

    /* persist */
    public boolean persistAddQdmaJobSet(Object addObj) {

        // Every persist method uses the same fixed key, so the store holds at most one job record,
        // and only periodic records are passed to these methods here. A failure is logged and
        // reported as false.
        boolean ret = true;

        Log.d(LOG_TAG, "persistAddJobSet ");
        /* Set qdma job */
        try {
            PersistentStore.add(QDMAFileTransferContants.serialVersionUIDForQDMAJobManagerID,
                    addObj);
        } catch (ApplicationException appException) {
            Log.w(LOG_TAG, appException.toString());
            ret = false;
        }
        return ret;
    }

    /**
     * Overwrites the record under the shared key; false when PersistentStore throws
     * ApplicationException.
     */
    public boolean persistReplaceQdmaJobSet(Object addObj) {

        boolean ret = true;

        Log.d(LOG_TAG, "persistReplaceJobSet ");
        /* Set qdma job */
        try {
            PersistentStore.replace(QDMAFileTransferContants.serialVersionUIDForQDMAJobManagerID,
                    addObj);
        } catch (ApplicationException appException) {
            Log.w(LOG_TAG, appException.toString());
            ret = false;
        }
        return ret;
    }

    /**
     * Clears the single persisted record; callers use it whether or not a periodic job existed.
     */
    public boolean persistRemoveQdmaJobSet() {

        boolean ret = true;

        Log.d(LOG_TAG, "persistRemoveJobSet ");
        /* Remove qdma job */
        try {
            PersistentStore.remove(QDMAFileTransferContants.serialVersionUIDForQDMAJobManagerID);
        } catch (ApplicationException appException) {
            Log.w(LOG_TAG, appException.toString());
            ret = false;
        }
        return ret;
    }

    /**
     * Returns what PersistentStore holds under the shared key, or null when it throws
     * ApplicationException.
     */
    public Object persistGetQdmaJobSet() {

        Object getResponseObj = null;

        Log.d(LOG_TAG, "persistGetJobSet ");
        /* Get qdma job */
        try {
            getResponseObj = PersistentStore
                    .get(QDMAFileTransferContants.serialVersionUIDForQDMAJobManagerID);
        } catch (ApplicationException appException) {
            Log.w(LOG_TAG, appException.toString());
        }

        return getResponseObj;
    }

    /**
     * Packs the event into what, the job type into arg1 and the result into arg2. When
     * QDMAJobService has no handler, the message is only logged and not sent.
     */
    public void sendQDMAJobEventToHandler(int Event, int jobType, int result){
        Message msg = Message.obtain();
        Handler hdl = QDMAJobService.getQDMAJobEventHandler();
        msg.what = Event;
        msg.arg1 = jobType;
        msg.arg2 = result;
        if (hdl != null) {
            hdl.sendMessage(msg);
        } else {
             Log.w(LOG_TAG, "sendJobEventToHandler failed handler ");
        }
    }

    /**
     * ClientId is parsed into arg1, so it must be a decimal int or parseInt throws; key, version
     * and transaction id travel in the message's Bundle under the names shown.
     */
    public void sendQDMAJobEventToHandler(int Event, String ClientId, int result,
            String key, String version, String tnx){
        Message msg = Message.obtain();
        Handler hdl = QDMAJobService.getQDMAJobEventHandler();
        Bundle bData = new Bundle();
        bData.putString("key", key);
        bData.putString("version", version);
        bData.putString("transactionID", tnx);
        msg.what = Event;
        msg.arg1 = Integer.parseInt(ClientId);
        msg.arg2 = result;
        msg.setData(bData);
        if (hdl != null) {
            hdl.sendMessage(msg);
        } else {
            Log.w(LOG_TAG, "sendJobEventToHandler failed handler ");
        }
    }

    /**
     * Marks the service as delivery-started before asking ApplicationManager to run main job 11,
     * so the status is already set when that job starts.
     */
    private void sendFileDeliverySession(Context context) {
        QDMAJobService.setServiceStatus(QDMAJobService.SERVICE_DELIVERY_START);
        ApplicationManager.getInstance().sendMainJob((short) 11, null);
    }
}
