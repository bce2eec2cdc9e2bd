/*
 * Coordinates the app's management jobs: messages posted to a main-looper handler carry a short
 * job code in `what`, and the handler either hands job codes 16, 11, 10 and 9 to the application
 * manager's job queue or starts them at once. `startJob` runs gate checks on the main thread and
 * then starts a `ProcessSessionRequest` worker. That worker takes the manager's shared session
 * lock, initialises the native engine, prepares per-job data and starts the native session. Its
 * `finally` block always posts job code 13, which runs any queued job or arms a one-shot exit
 * alarm. The static `RunningMainJobType` is set when a job starts and reset to 0 on each early
 * exit; code 13 reads it to decide whether the app is idle.
 */
package com.qualcomm.qti.qdma.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.qualcomm.qti.innodme.DMEFacade;
import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qcceventlog.EventLogger;
import com.qualcomm.qti.qcceventlog.QCCEventLog;
import com.qualcomm.qti.qdma.authmgr.isvInterface.IsvSetDB;
import com.qualcomm.qti.qdma.collector.Collector;
import com.qualcomm.qti.qdma.dme.DMENativeInterface;
import com.qualcomm.qti.qdma.filedelivery.FileDeliveryService;
import com.qualcomm.qti.qdma.filedelivery.RequestAcceptPolicy;
import com.qualcomm.qti.qdma.hb.http.QDMACookieManager;
import com.qualcomm.qti.qdma.job.JobUtils;
import com.qualcomm.qti.qdma.job.QDMAJobManager;
import com.qualcomm.qti.qdma.job.QDMAJobService;
import com.qualcomm.qti.qdma.mgmtree.MgmTreeService;
import com.qualcomm.qti.qdma.transfer.QDMATransferCCPScheduler;
import com.qualcomm.qti.qdma.transfer.QDMATransferCleanUp;
import com.qualcomm.qti.qdma.transfer.SingleDownload;
import com.qualcomm.qti.qdma.util.CensusData;
import com.qualcomm.qti.qdma.util.DebugConf;
import com.qualcomm.qti.qdma.util.PeriodicCI;
import com.qualcomm.qti.qdma.util.QDMAEmbargoesList;
import com.qualcomm.qti.qdma.util.QccLicenseListGen;
import com.qualcomm.qti.qdma.util.Time;

import java.nio.ByteBuffer;

public class ActiveCareService {

    private static final String LOG_TAG = "ActiveCareService";
    /**
     * Built when the class loads and bound to the main looper, so every `handleMessage`, and each
     * `startJob` it calls, runs on the main thread.
     */
    private static jobMainHandler mJobMainHandler = new jobMainHandler();
    /**
     * Created eagerly; `getInstance` only returns this object, and the instance is used only by
     * the two `checkAIOFreq` methods.
     */
    private static ActiveCareService mInstance = new ActiveCareService();
    /**
     * Job code of the job being started or run, or 0 when none is. The main thread writes it in
     * `startJob` and the code-13 handler, and the worker thread writes it for code 12.
     */
    public static short RunningMainJobType = 0;
    //To exit gracefully if there is no activity on a given time
    private static final int exitAlarmReqCode = 9898;
    /**
     * This equals 600000 ms. `exitAlarm` uses it by default, and also when the debug configuration
     * returns 0.
     */
    private static final long exitAlarmInterval = 10 * 60 * 1000L;  //in ms 10 minutes

    public static ActiveCareService getInstance() {
        return mInstance;
    }

    /**
     * Returns true only when the installed package's versionName contains the exact text
     * "QCC-TR-UI.13". It returns false for any other version string, a null versionName or a
     * missing package, so the name overstates the check.
     */
    private static boolean isQccTrUiVer2XorHigher (Context context) {
        boolean ret = false;
        String qcctruiVer = null;
        try{
            // A missing package throws NameNotFoundException, which is caught and logged, so `ret`
            // stays false.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.qualcomm.qti.smq", 0);
            qcctruiVer = packageInfo.versionName;
            if(qcctruiVer!= null && qcctruiVer.contains("QCC-TR-UI.13")) {
                Log.i(LOG_TAG,"qcc-tr-ui 13 version or higher");
                ret = true;
            } else {
                Log.i(LOG_TAG, "qcc-tr-ui 2.x");
            }
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            Log.i(LOG_TAG,"QCC-TR-UI uninstalled");
        }
        Log.i(LOG_TAG,"isQccTrUiVer2XorHigher: " + ret);
        return ret;
    }

    /**
     * Reads a version string from the management tree and pulls one integer from its second ';'
     * segment. For example, "x;QCC-TRD-V12-r1" splits into "x" and "QCC-TRD-V12-r1", and then into
     * QCC, TRD, V12 and r1; "V12" is the first token that holds a V and a digit, so the result is
     * 12. The result is 0 for a null value, fewer than two segments, fewer than two '-' tokens or
     * no matching token.
     */
    private static int getQccTrdVersion() {
        int qccTrdVer = 0;
        String strQccTrdMajor = null;
        String strQccTrdNum = null;
        String qccVer;
        qccVer = DMEFacade.mtreeGetNative("./DevInfo/Ext/Qcc/Version");
        Log.d(LOG_TAG,"getQccTrdVersion qccVer: " + qccVer);
        if (qccVer != null) {
            String[] splitQccVer = qccVer.split(";");
            if (splitQccVer.length > 1) {
               for(String ver : splitQccVer) {
                Log.d(LOG_TAG,"getQccTrdVersion splitQccVer: " + ver);
               }
               // Only the segment at index 1 is examined; any later ';' segments are ignored.
               String[] splitQccTrd = splitQccVer[1].split("-");
               if (splitQccTrd.length > 1) {
                 for(String str : splitQccTrd) {
                   // Tokens are scanned in order and the first match wins. Each token is tested
                   // for "V" before "EXT", and both tests are case-sensitive, so "v3" does not
                   // match.
                   if (str.contains("V") && str.matches(".*\\d.*")) {
                       strQccTrdMajor = str;
                       break;
                   } else if (str.contains("EXT") && str.matches(".*\\d.*")) {
                       strQccTrdMajor = str;
                       break;
                   }
                 }
               }
            }
        }
        if (strQccTrdMajor != null ) {
            // Drops every non-digit character, so "EXT3b" gives "3". A matched token always holds
            // a digit, so the result is never empty here.
            strQccTrdNum = strQccTrdMajor.replaceAll("[^\\d]", "");
            Log.d(LOG_TAG,"getQccTrdVersion strQccTrdMajor: " + strQccTrdMajor +
                  ", num: " + strQccTrdNum);
        }
        if (strQccTrdNum != null && strQccTrdNum.matches("\\d+")) {
            qccTrdVer = Integer.parseInt(strQccTrdNum);
        }
        Log.i(LOG_TAG,"getQccTrdVersion qccTrdVer: " + qccTrdVer);
        return qccTrdVer;
    }

    /**
     * The one-time block runs only until the manager's flag is set; the flag is set after the
     * block finishes. The QCC TRD version is re-read and stored on every call, including calls
     * after the first.
     */
    private static void initListCalled(Context context) {
        ApplicationManager appMgr = ApplicationManager.getInstance();
        Log.i(LOG_TAG,"initListCalled: " +appMgr.getAppInitListCalled());
        if (!appMgr.getAppInitListCalled()) {
            OperationMode opMode = OperationMode.getInstance();

            /* Device is in restricted mode, then
             * - Disable QdmaStats
             * - Delete all records from dropBox
             * - Enable EssentialQdmaStats
             *else
             * - Enable QdmaStats
             */
            if (opMode.isRestrictedState(context)) {
                Collector.forceDisableQdmaStatsD(context);
                QDMATransferCleanUp.cleanAllMeta();
                Collector.enableEssentialQdmaStatsD(context);
            } else {
                Collector.enableQdmaStatsD(context);
            }
            //At application start, forcibly read the op_mode nodes
            opMode.runOperationMode(context);
            // The default CDF is dropped only when the QDMA UI is installed and
            // `isQccTrUiVer2XorHigher` returns false.
            if (opMode.isQDMAUIInstalled(context) && !isQccTrUiVer2XorHigher(context)) {
               //Older QCC-TR-UI: drop the default CDF with value "101"
                DMENativeInterface.droppingDefaultCDF(context, "101", null);
            }
            opMode.isQccUiInstalled(context);
            // The flag is set last, so an exception earlier in the block leaves it clear and the
            // block runs again on the next call.
            appMgr.setAppInitListCalled();
        }
        int ver = getQccTrdVersion();
        appMgr.setQccTrdVersion(ver);
    }

    /**
     * Used only by handler code 14. Unlike the two-argument form, it neither reports a failure nor
     * calls `initListCalled`.
     */
    private static void engineInit(Context ctx) {
        Log.i(LOG_TAG, "engineInit");
        ApplicationManager appMgr = ApplicationManager.getInstance();
        if(appMgr.isDMEInitialzed() == false) {
            boolean bDMEInit = DMENativeInterface.initStartEngine(ctx);
            appMgr.setDMEInitialzedFlag(bDMEInit);
            if (bDMEInit == false){
                Log.e(LOG_TAG, "DME initialize failed.");
        }
    }
    }

    /**
     * Starts the native engine only if the manager records it as not yet initialised, and stores
     * the result so later calls skip the start. When a file-delivery job (code 11) fails to start
     * the engine, the failure is also reported to the job manager.
     */
    private static void engineInit(Context ctx, short mainJobType) {
        Log.i(LOG_TAG, "engineInit mainJobType: " + mainJobType);
        ApplicationManager appMgr = ApplicationManager.getInstance();
        if(appMgr.isDMEInitialzed() == false) {
            boolean bDMEInit = DMENativeInterface.initStartEngine(ctx);
            appMgr.setDMEInitialzedFlag(bDMEInit);
            if (bDMEInit == false){
                Log.e(LOG_TAG, "DME initialize failed.");
                // file delivery download job: report the engine init failure
                if (mainJobType == 11) {
                    QDMAJobManager jobManager = new QDMAJobManager();
                    int activeJobType = jobManager.getJobActiveRunningType();
                    jobManager.sendQDMAJobEventToHandler(813,
                            activeJobType, 470);
                }
            }
        }
        // Runs whether or not the engine started, so the op-mode setup and the version refresh
        // still take place after a failed init.
        initListCalled(ctx);
    }

    /**
     * Always closes the ISV database, runs GC and marks the management-tree session as not
     * running. The native engine is shut down only when it is initialised and no QDMA transfer is
     * flagged as running.
     */
    public static void engineExit() {
        Log.i(LOG_TAG, "engineExit");
        IsvSetDB cmdSetDB = IsvSetDB.getInstance();
        cmdSetDB.dbClose();
        ApplicationManager appMgr = ApplicationManager.getInstance();
        if (appMgr.isDMEInitialzed() == true) {
           // While a transfer is running, the engine and its initialised flag are left as they
           // are, so a later `engineInit` will not start it again.
           if (ApplicationManager.getCheckRunningQDMATransfer() == false) {
             //shutdown native engine
             try {
                DMENativeInterface.exitEngine();
                Log.i(LOG_TAG, "DMEEngine deinitialized");
             } catch (Exception e) {
                e.printStackTrace();
             }
             appMgr.setDMEInitialzedFlag(false);
           }
        }
        Runtime rt = Runtime.getRuntime();
        rt.gc();
        MgmTreeService.setSessionRunning(false);
    }

    /**
     * Runs on the main thread from the handler. It sets `RunningMainJobType` first, then applies
     * per-job gates, and every gate that stops the job resets the type to 0. Jobs that pass are
     * handed to a new worker thread. Code 11 can instead finish here through a direct single
     * download.
     */
    private static void startJob(Context ctx, short mainJob, String extraStr) {
        RunningMainJobType = mainJob;

        ApplicationManager appMgr = ApplicationManager.getInstance();
        Config appConf = Config.getInstance();
        // The app config is re-initialised on every job start, before any gate runs.
        appConf.initConfig(ctx);

        Log.i(LOG_TAG, "startJob mainJob: " + mainJob);
        switch (mainJob) {
            case 16:
                Log.i(LOG_TAG, "IPTH_SESSION_TYPE_NEW_SERVER_ADDR_CHECK");
                break;
                // AIO registration gates, checked in this order: provisioning, embargo
                // restriction, op-mode restriction, network availability, then
                // `PeriodicCI.checkDateTime` with argument 4. Both restriction branches reschedule
                // the periodic job so that a later state change is picked up.
                case 9:
                QCCEventLog.sendEvent("qti.qcc.system",
                        "AIORegistrationStart", EventLogger.EventType.DEBUG, ByteBuffer.allocate(0));
                OperationMode opMode = OperationMode.getInstance();
                if (opMode.prepareProvisioned(ApplicationManager.getContext())) {
                    Log.i(LOG_TAG,"need a device_provisioned - skip AIO job");
                    RunningMainJobType = 0;
                    return;
                } else if (opMode.isRestrictedEmbargoesState(ctx, true)) {
                    // Reschedule the job to periodically check for state change
                    PeriodicCI.schedule(ctx);
                    RunningMainJobType = 0;
                    return;
                } else if (opMode.opModeRestricted(ctx)) {
                    Log.i(LOG_TAG,"OptMode restricted - skip AIO job");
                    PeriodicCI.schedule(ctx);
                    RunningMainJobType = 0;
                    return;
                }
                // Check if network is available
                if (!PeriodicCI.checkNetwork(ctx)) {
                    RunningMainJobType = 0;
                    return;
                }
                // check last DL time
                if (!PeriodicCI.checkDateTime(ctx, 4)) {
                    RunningMainJobType = 0;
                    return;
                }
                break;

                case 11:
                    // Every file-delivery path either reports to the job manager and returns, or
                    // ends in a download or a session. `prepareProvisioned`'s result is ignored
                    // here, unlike in case 9.
                    opMode = OperationMode.getInstance();
                    Log.i(LOG_TAG, "DEVICE_INITIATED_FILE_DELIVERY_DOWNLOAD_ACTION");
                    opMode.prepareProvisioned(ctx);
                    if (opMode.isRestrictedEmbargoesState(ctx)) {
                        QDMAJobManager jobManager = QDMAJobManager.getInstance();
                        int activeJobType = jobManager.getJobActiveRunningType();
                        Log.i(LOG_TAG, "File delivery session restricted - activeJobType : " + activeJobType);
                        // Reports event 815 with reason 468 for the active job type, then clears
                        // the running type.
                        jobManager.sendQDMAJobEventToHandler(815,
                                activeJobType, 468);
                        RunningMainJobType = 0;
                        QCCEventLog.sendEvent("qti.qcc.system",
                                "FileDeliverySessionStart", EventLogger.EventType.DEBUG,
                                ByteBuffer.allocate(0));
                        return;
                    } else if (opMode.opModeRestricted(ctx)) {
                        QDMAJobManager jobManager = new QDMAJobManager();
                        int activeJobType = jobManager.getJobActiveRunningType();
                        jobManager.sendQDMAJobEventToHandler(815, activeJobType,
                                471);
                        Log.i(LOG_TAG, "XTRA do not start  - restricted");
                        RunningMainJobType = 0;
                        return;
                    } else {
                        QDMAJobManager jobManager = QDMAJobManager.getInstance();
                        int activeJobType = jobManager.getJobActiveRunningType();

                        // A result of 466 or 465 stops the job with event 813; any other value
                        // lets the download go ahead.
                        int ret = FileDeliveryService.checkRAPReq(ctx, activeJobType);
                        Log.i(LOG_TAG, "checkRAPReq ret = " + ret);
                        if (ret == 466 ||
                            ret == 465) {
                            Log.i(LOG_TAG, "rap error - activeJobType : " + activeJobType);
                            jobManager.sendQDMAJobEventToHandler(813,
                                    activeJobType, ret);
                            Log.d(LOG_TAG,"Do not send IPTH_SESSION_TYPE_FILE_DELIVERY_DOWNLOAD session");
                            RunningMainJobType = 0;
                            return;
                        } else {
                            // Clears the cookies and sets the CCP init preference before choosing
                            // between a direct download and a session.
                            QDMACookieManager httpCookie = QDMACookieManager.getInstance();
                            httpCookie.QDMACleanupCookie();
                            QDMATransferCCPScheduler.setCCPInitSharedPref(ctx);
                            String keyStr = jobManager.getQDMAJobKey(activeJobType);
                            JobUtils jobUtil = JobUtils.getInstance(appMgr.getApplicationContext());
                            // While the job's timer has not expired, the file is fetched with a
                            // single download and no session thread is started.
                            if (!jobUtil.isTimedExpired(activeJobType, keyStr)) {
                                jobManager.setQDMAJobRunState(activeJobType, QDMAJobManager.JOB_STATUS_SESSION_START);
                                String key = jobManager.getQDMAJobKey(activeJobType);
                                String version = jobManager.getQDMAJobVersion(activeJobType);
                                String throttleCategory = jobManager.getQDMAJobThrottCategory(activeJobType);
                                // The policy result is only logged; the download goes ahead in
                                // both cases.
                                if (RequestAcceptPolicy.start(ctx, null, 200L, null, version, key,
                                        throttleCategory, 0, 0L, Time.getCurrentTime_TimeZoneAware(),
                                        false)) {
                                    Log.i(LOG_TAG, "RequestAcceptPolicy.start succeed");
                                } else {
                                    Log.i(LOG_TAG, "RequestAcceptPolicy.start fail");
                                }
                                SingleDownload mdlReq = SingleDownload.getInstance(ApplicationManager.getContext());
                                String url = jobUtil.getUrl(activeJobType);
                                appMgr.setLastSessionType(17);
                                // On a failed request, event 813 with code 462 is reported, and
                                // job code 13 is posted so the queue or exit logic runs.
                                if (mdlReq.downloadReq(url) == false) {
                                    Log.e(LOG_TAG, "singleDL faild");
                                    jobManager.sendQDMAJobEventToHandler(813,
                                            activeJobType, 462);
                                    RunningMainJobType = 0;
                                    appMgr.sendMainJob((short) 13, null);
                                }
                                Log.i(LOG_TAG, "IPTH_SESSION_TYPE_SINGLE_DOWNLOAD done");
                                // Returns whether the request succeeded or failed.
                                // `RunningMainJobType` stays 11 after a successful request.
                                return;
                            }
                            // An expired timer leaves the switch here, so the job goes on to a
                            // full session on the worker thread.
                            break;
                        }
                    }

                default:
                    break;
            }
        ProcessSessionRequest processSessionRequest;
        processSessionRequest = new ProcessSessionRequest(ctx, mainJob, extraStr);
        // The session work runs off the main thread, so the handler is not blocked while the
        // worker waits for the session lock.
        new Thread(processSessionRequest).start();
        Log.i(LOG_TAG, "startJob done ");
    }

    /**
     * One instance is created for each started job. `run` prepares and starts a native session for
     * the job code given to it.
     */
    private static class ProcessSessionRequest implements Runnable {

        short mainJob = 0;
        Context context;
        private ApplicationManager appMgr = null;
        String extParam;

        private ProcessSessionRequest(Context ctx, short job, String extStr) {
            Log.i(LOG_TAG, "ProcessSessionRequest() job: " + job + ", extStr:" + extStr);
            mainJob = job;
            extParam = extStr;
            appMgr = ApplicationManager.getInstance();
            context = ctx;
        }

        /**
         * The manager's `mQccSessionLock` serialises sessions across worker threads. The `finally`
         * block always releases the lock and posts job code 13, even when preparation throws.
         */
        @Override
        synchronized public void run() {
            byte[] bytedata = null;
            SessionInfo sess;
            short startSessionType = 0;
            int sessionInitiator = 0;

            Log.v(LOG_TAG, "run()");
            Log.v(LOG_TAG, "mQccSessionLock wait for lock... ");
            appMgr.mQccSessionLock.lock();
            Log.v(LOG_TAG, "mQccSessionLock locked ");

            try {
                Thread thread = Thread.currentThread();
                // Exceptions thrown on this worker thread go to `AppUncaughtExceptionHandler`.
                thread.setUncaughtExceptionHandler(new AppUncaughtExceptionHandler());

                OperationMode opMode = OperationMode.getInstance();
                // An unlisted job code leaves the session type and initiator at 0, and the session
                // is still created and started with those values.
                switch (mainJob) {
                    case 16:
                    case 9:
                        DMENativeInterface.initInterface();
                        engineInit(context, mainJob);
                        QDMATransferCCPScheduler.setCCPInitSharedPref(context);
                        CensusData censusData = CensusData.getInstance();
                        String strFwV = censusData.getDisplay();
                        if(strFwV != null) {
                            // Stores the firmware display string under "sw_ver" in the
                            // device-protected "pci" preferences. It writes only when the stored
                            // value differs, and never when `getDisplay` returns null.
                            Context deviceProtectedContext = context.createDeviceProtectedStorageContext();
                            SharedPreferences preferencesPCI = deviceProtectedContext.getSharedPreferences("pci", Context.MODE_PRIVATE);
                            String strFwV_prev = preferencesPCI.getString("sw_ver", null);
                            if(strFwV.equals(strFwV_prev) == false) {
                                SharedPreferences.Editor editor = preferencesPCI.edit();
                                editor.putString("sw_ver", strFwV);
                                editor.apply();
                            }
                        }
                        // The periodic-CI status is set to start before the census data and
                        // license checks run.
                        PeriodicCI.setStatus(PeriodicCI.PCI_STATUS_START);
                        censusData.genLicenseList();
                        censusData.genClientState();
                        censusData.genXtraDlStatus();
                        //Notify QCC-TR-UI
                        opMode.sendNotification(context, OperationMode.notiTypeQCC_TR_UI);

                        startSessionType = mainJob;
                        sessionInitiator = 2;
                        QDMACookieManager httpCookie = QDMACookieManager.getInstance();
                        httpCookie.QDMACleanupCookie();
                        appMgr.setQccTrdVersion(appMgr.getQccTrdVersion());
                        QDMATransferCleanUp.quotaCleanupDropBox();
                        QDMATransferCleanUp.cleanExpiredMeta(context);
                        QDMAEmbargoesList embargoesList =
                                new QDMAEmbargoesList(context);
                        embargoesList.updateEmbargoesRequest(context);
                        QccLicenseListGen pfmDataGen = QccLicenseListGen.getmInstance();
                        pfmDataGen.qccCheckLicenseExpiredIsv(context);
                        pfmDataGen.qccCheckInstalledIsv(context);
                    break;

                    case 11:
                        DMENativeInterface.initInterface();
                        engineInit(context, mainJob);
                        opMode.sendNotification(context, OperationMode.notiTypeQCC_UI);
                        startSessionType = mainJob;
                        sessionInitiator = 2;
                    break;

                    case 10:
                        engineInit(context, mainJob);
                        startSessionType = mainJob;
                        sessionInitiator = 2;
                    break;

                    case 12:
                        // For code 12, the string from the "dlUrl" message extra becomes the
                        // session payload. It stays null when the extra is absent.
                        if (null != extParam) {
                            bytedata = extParam.getBytes();
                        }
                        censusData = CensusData.getInstance();
                        censusData.genXtraDlStatus();
                        engineInit(context, mainJob);
                        startSessionType = mainJob;
                        sessionInitiator = 2;
                    break;
                }

                sess = new SessionInfo();
                try {
                    // A failure to build or register the session is only logged; `startSession`
                    // below is still called.
                    sess.setSessionInfo(bytedata, startSessionType, -1, sessionInitiator);
                    Log.i(LOG_TAG, "invoking initActiveSession()");
                    appMgr.initActiveSession(sess);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Exception from addSession." + e);
                }

                // Per-type bookkeeping before the native session starts. File delivery marks the
                // active job as session-started, AIO types set the all-in-one flag, and code 12
                // clears the transfer-running flag.
                if (startSessionType == 11) {
                    QDMAJobManager jobManager = QDMAJobManager.getInstance();
                    int activeJobType = jobManager.getJobActiveRunningType();
                    jobManager.setQDMAJobRunState(activeJobType, QDMAJobManager.JOB_STATUS_SESSION_START);
                    QDMAJobService.setServiceStatus(QDMAJobService.SERVICE_DELIVERY_DM_SESSION);
                } else {
                    if (startSessionType == 9 ||
                        startSessionType == 16) {
                        PeriodicCI.setAllInOneSession(true);
                    } else if (startSessionType == 12) {
                        ApplicationManager.setCheckRunningQDMATransfer(false);                    }
                }
                // Starts the native session with the same type and payload recorded in the session
                // info.
                DMENativeInterface.startSession(startSessionType, bytedata);

                // Only code 12 clears the running type here. For other types it is cleared when
                // the code-13 message is handled.
                if (startSessionType == 12) {
                    RunningMainJobType = 0;
                }
            } finally {
                // The lock is released before code 13 is posted, so the next queued job can take
                // it.
                appMgr.mQccSessionLock.unlock();
                Log.v(LOG_TAG, "mQccSessionLock unlocked ");
                appMgr.sendMainJob((short) 13, null);
            }
        }
    }

    /**
     * Same as `checkAIOFreq(false)`, the non-boot form.
     */
    public void checkAIOFreq() {
        checkAIOFreq(false);
    }

    /**
     * Always runs `initListCalled`. It then starts periodic CI only when no native session exists,
     * no session is active or queued, and the call is not for boot. If periodic CI does not
     * schedule, a CCP reschedule is set instead.
     */
    public void checkAIOFreq(boolean bBoot) {
        StringBuffer logMsg = new StringBuffer();
        ApplicationManager appMgr = ApplicationManager.getInstance();

        logMsg.append("checkAIOFreq")
                .append("\nDMENativeInterface.numberOfSessions() : ")
                .append(DMENativeInterface.numberOfSessions())
                .append("\nappMgr.isActiveSession() : ")
                .append(appMgr.isActiveSession())
                .append("\nappMgr.getQueuedSessionsCount() : ")
                .append(appMgr.getQueuedSessionsCount());
        Log.v(LOG_TAG, logMsg.toString());

        initListCalled(appMgr.getApplicationContext());

        // With `bBoot` true, nothing is scheduled here, even when the app is idle.
        if (DMENativeInterface.numberOfSessions() == 0 && !appMgr.isActiveSession() &&
            0 == appMgr.getQueuedSessionsCount() && !bBoot) {
            Log.i(LOG_TAG,"Nothing to do");
            if (PeriodicCI.start(appMgr.getApplicationContext())) {
               // PeriodicCI set new schedule
            } else {
               // PeriodicCI not scheduled, set next CCP re-schedule
               QDMATransferCCPScheduler.setCCPReSchedule(appMgr.getApplicationContext());
            }
        }

        return;
    }

    /**
     * Arms a one-shot broadcast to `exitReceiver` after the exit delay. Any earlier alarm with the
     * same request code is cancelled first, so only one is pending. A null context returns at
     * once.
     */
    static private void exitAlarm(Context context) {

        if(context == null) {
            Log.e(LOG_TAG, "exitAlarm- app context null");
            return;
        }

        Log.i(LOG_TAG, "set exitAlarm");
        exitStopAlarm(context);

        AlarmManager am=(AlarmManager)context.getSystemService(
                           Context.ALARM_SERVICE);
        Intent monitorIntent=new Intent(context,
                                        exitReceiver.class);
        PendingIntent monitorOperation=PendingIntent.getBroadcast(context,
                             exitAlarmReqCode, monitorIntent,
                             PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_MUTABLE);

        // When `DMENativeInterface.IS_QUALCOMM_DEVICE` is set, the delay comes from the debug
        // configuration, and a value of 0 falls back to 600000 ms.
        long exitAlarmTime = exitAlarmInterval;
        if(DMENativeInterface.IS_QUALCOMM_DEVICE) {
            DebugConf debugConf = DebugConf.getInstance();
            exitAlarmTime = debugConf.getExitAlarmTimeFromConf();
            if (exitAlarmTime == 0) exitAlarmTime = exitAlarmInterval;
        }
        // Uses ELAPSED_REALTIME, a non-wakeup type, so a delay that ends while the device sleeps
        // is delivered when the device next wakes.
        am.set( AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime()+exitAlarmTime,
                monitorOperation);
    }

    /**
     * Rebuilds the PendingIntent with the same component and request code that `exitAlarm` uses,
     * so the match finds the pending alarm. It then cancels that PendingIntent, which also cancels
     * any alarm set with it.
     */
    static private void exitStopAlarm(Context context) {
        Log.d(LOG_TAG, "exitStopAlarm");
        AlarmManager systemService = (AlarmManager)context.getSystemService(
                Context.ALARM_SERVICE);
        Intent intent = new Intent(context, exitReceiver.class);
        PendingIntent senderPi = PendingIntent.getBroadcast(context,
                exitAlarmReqCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_MUTABLE);
        // Any exception from `cancel` is logged and ignored.
        if (senderPi != null) {
            try {
                senderPi.cancel();
            }catch (Exception ex) {
                Log.e(LOG_TAG, "exitStopAlarm cancel failed :" + ex.toString());
            }
        }
    }

    /**
     * Other code posts job messages here, with the job code in `Message.what`.
     */
    public static Handler getJobMainHandler() { return mJobMainHandler; }

    /**
     * Dispatches job codes: 16, 11, 10 and 9 go through the job queue; 12 starts at once; 13 runs
     * after a job; 14 only initialises the engine; 15 tries to exit. Unknown codes are ignored.
     */
    private static final class jobMainHandler extends Handler {
        public jobMainHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            short mainJob;
            ApplicationManager appMgr;

            appMgr = ApplicationManager.getInstance();
            // `what` is narrowed to short, so codes outside the short range would wrap.
            mainJob = (short)msg.what;

            Log.i(LOG_TAG, "handleMessage: " + mainJob);
            switch (mainJob)
            {
                case 16:
                case 11:
                case 10:
                case 9:
                    // The job is started here only when `addJobQueue` returns false; otherwise it
                    // is left to the queue.
                    if(! appMgr.addJobQueue(mainJob)) {
                        startJob(ApplicationManager.getContext(), mainJob, null);
                    }
                    break;

                case 12:
                    // Code 12 skips the queue and passes the "dlUrl" extra, which may be null, to
                    // the worker.
                    String statusExt = msg.getData().getString("dlUrl");
                    startJob(ApplicationManager.getContext(), mainJob, statusExt);
                    break;

                case 13:
                    Log.i(LOG_TAG, "RUNNING_DONE RunningMainJobType: " + RunningMainJobType);
                    Runtime rt = Runtime.getRuntime();
                    rt.gc();
                    // The exit alarm is armed only when `runQueue` starts nothing and no job type
                    // is recorded. If a queued job starts, the alarm is not armed.
                    if((appMgr.runQueue() == false) && (RunningMainJobType == 0))  {
                        exitAlarm(ApplicationManager.getContext());
                    } else {
                        Log.v(LOG_TAG, "run pending session");
                    }
                    // Cleared in both branches, so a job type set by a job that `runQueue` started
                    // inside its call is wiped as well.
                    RunningMainJobType = 0;
                    break;

                case 14:
                    engineInit(ApplicationManager.getContext());
                    break;

                case 15:
                    Log.i(LOG_TAG, "_APP_EXIT RunningMainJobType: " + RunningMainJobType);
                    // Exit is attempted only when `runQueue` returns false. When it returns true,
                    // or `exitApp` declines, the exit alarm is armed so the exit is retried later.
                    if(appMgr.runQueue() == false) {
                        if (!appMgr.exitApp()) {
                            //exitApp skipped, set the alarm to retry the exit later
                            Log.i(LOG_TAG, "skip exitApp - set exitAlarm");
                            exitAlarm(ApplicationManager.getContext());
                        }
                    } else {
                        Log.i(LOG_TAG, "skip exitApp cause running session and set exitAlarm");
                        exitAlarm(ApplicationManager.getContext());
                    }
                    break;

                default:
                    break;
            }
        }
    }
}
