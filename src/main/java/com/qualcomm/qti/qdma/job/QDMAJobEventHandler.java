/*
 * Handles job lifecycle events on the main looper by driving QDMAJobManager and QDMAJobService,
 * and defines the event, mode, status and source codes shared by the job classes. Each Message
 * carries the event code in what, the job type in arg1 and, for end or failure events, a result
 * code in arg2. Events whose arg1 is 1 to 5 are first passed to RequestAcceptPolicy. Start events
 * launch sessions, and interval and wait events restart the job's cycle in a chosen mode. End
 * events record a final status, then resume or restore the periodic job of type 5.
 */
package com.qualcomm.qti.qdma.job;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.app.ApplicationManager;
import com.qualcomm.qti.qdma.filedelivery.FileDeliveryService;
import com.qualcomm.qti.qdma.filedelivery.RequestAcceptPolicy;

public class QDMAJobEventHandler extends Handler {

    private static final String LOG_TAG = "JobEventHandler";
    /**
     * Lower bound for the arg1 check in handleMessage: only values above this and up to 5 are
     * passed to RequestAcceptPolicy.
     */
    public static final int ON_DEMAND_TYPE = 0;

    /**
     * Event codes carried in Message.what; codes with no case in handleMessage get no handling
     * beyond the policy forwarding.
     */
    public static final int QDMA_JOB_EVENT_START_PERIODIC_SESSION = 801;
    public static final int QDMA_JOB_EVENT_START_ON_DEMAND_SESSION = 802;
    public static final int QDMA_JOB_EVENT_START_PERIODIC_INTERVAL = 803;
    public static final int QDMA_JOB_EVENT_DONE_PERIODIC_INTERVAL = 804;
    public static final int QDMA_JOB_EVENT_START_CYCLE_CONNECTION_WAIT_TIME = 805;
    public static final int QDMA_JOB_EVENT_START_CYCLE_CONNECTION_WAIT_MAX_TIME = 806;
    public static final int QDMA_JOB_EVENT_CYCLE_END = 807;
    public static final int QDMA_JOB_EVENT_DONE_PERIODIC_SESSION = 808;
    public static final int QDMA_JOB_EVENT_DONE_ON_DEMAND_SESSION = 809;
    public static final int QDMA_JOB_EVENT_JOB_LEVEL_RETRY = 810;
    public static final int QDMA_JOB_EVENT_START_JOB_LEVEL_RETRY_INTERVAL = 811;
    public static final int QDMA_JOB_EVENT_JOB_LEVEL_RETRY_FAILED = 812;
    public static final int QDMA_JOB_EVENT_JOB_DELIVERY_FAILED = 813;
    public static final int QDMA_JOB_EVENT_JOB_CANCELED = 814;
    public static final int QDMA_JOB_EVENT_JOB_RESTRICTED_FAILED = 815;
    public static final int QDMA_JOB_EVENT_START_PERIODIC_NEW_INTERVAL = 816;
    public static final int QDMA_JOB_EVENT_JOB_MAX_TIME = 817;

    /**
     * Modes passed as the third argument of runQDMAJobCycleStart; this handler uses RESET for the
     * connection wait, RESUME for the maximum wait and RETRY elsewhere.
     */
    public static final int QDMA_JOB_PERIODIC_RESET = 0;
    public static final int QDMA_JOB_PERIODIC_RESUME  = 1;
    public static final int QDMA_JOB_PERIODIC_RESTART = 2;
    public static final int QDMA_JOB_PERIODIC_RETRY = 3;
    public static final int QDMA_JOB_PERIODIC_START_WITH_LAST_SUCCEED = 4;
    public static final int QDMA_JOB_PERIODIC_RESUME_AFTER_NAVIC_INT = 5;

    /**
     * Progress codes given to setQDMAJobProgressStatus by the wait and new-interval events.
     */
    public static final int QDMA_JOB_PROGRESS_STATUS_SESSION_START = 700;
    public static final int QDMA_JOB_PROGRESS_STATUS_CONN_WAIT = 701;
    public static final int QDMA_JOB_PROGRESS_STATUS_MAX_WAIT = 702;
    public static final int QDMA_JOB_PROGRESS_STATUS_RETRY = 703;
    public static final int QDMA_JOB_PROGRESS_STATUS_DENIED = 704;
    public static final int QDMA_JOB_PROGRESS_STATUS_START_PERIODIC_INTERVEL = 705;

    // Job STATUS CODE
    public static final int QDMA_JOB_STATUS_CODE_OK = 0;
    /**
     * Final status codes for setQDMAJobFinalStatus. ERR_DENIED is recorded here when an interval
     * ends while a session runs, and by QDMAJobConnWait for jobs passed over.
     */
    public static final int QDMA_JOB_STATUS_CODE_ERR_EXCEED_JOBMAXWAITTIME = 461;
    public static final int QDMA_JOB_STATUS_CODE_INVALID_REQUEST = 462;
    public static final int QDMA_JOB_STATUS_CODE_NO_EXIST_JOB = 463;
    public static final int QDMA_JOB_STATUS_CODE_ERR_EXCEED_MAX_REQ_CNT = 464;
    public static final int QDMA_JOB_STATUS_CODE_ERR_ACCEPT_POLICY = 465;
    public static final int QDMA_JOB_STATUS_CODE_ERR_GENERATE_MATA = 466;
    public static final int QDMA_JOB_STATUS_CODE_ERR_DM_FAILED = 467;
    public static final int QDMA_JOB_STATUS_CODE_ERR_RESTRICTED = 468;
    public static final int QDMA_JOB_STATUS_CODE_ERR_DENIED = 469;
    public static final int QDMA_JOB_STATUS_CODE_ERR_QDMA_INIT_FAILED = 470;
    public static final int QDMA_JOB_STATUS_CODE_OP_MODE_4_BLOCK = 471;

    /**
     * Client ID whose saved request file is restored and resubmitted after an on-demand job ends;
     * QDMAJobConnWait also records denials under it.
     */
    public static final String XTRA_CLIENT_ID = "200";
    public static final String XTRA_LEGACY_ID = "1.1";
    public static final String XTRA4_0_ID = "2.1";
    public static final String XTRA4_5_ID = "2.2";
    public static final String XTRA5_0_ID = "13.0";
    public static final String xtraQsm = "5845";
    public static final String xtraInt = "5854";
    public static final String xtraNavic = "5856";
    public static final String xtraImmediate = "5849";
    // on demand, start_stamp
    public static final String onDemand= "65535";
    public static final String startStamp = "7353";
    public static final String newPeriodic = "7880";

    // job source categorize
    public static final String QDMA_JOB_REQUEST_SOURCE_BOOTUP_REQ = "B";
    public static final String QDMA_JOB_REQUEST_SOURCE_AUTO_DL_AP = "A";
    /**
     * Stored by the connection-wait event through setQDMAJobReqSrc.
     */
    public static final String QDMA_JOB_REQUEST_SOURCE_DL_WIFI = "W";
    public static final String QDMA_JOB_REQUEST_SOURCE_ON_DEMAND_MP = "M";


    public static final int QDMA_JOB_AIO_NONE = 0;
    public static final int QDMA_JOB_AIO_START = 1;
    public static final int QDMA_JOB_AIO_DL_ONLY_START = 2;
    public static final int QDMA_JOB_AIO_UP_ONLY_START = 3;
    public static final int QDMA_JOB_AIO_DL_SCANNING = 4;
    public static final int QDMA_JOB_AIO_DL_RUNNING = 5;
    public static final int QDMA_JOB_AIO_DL_STATUS = 6;
    public static final int QDMA_JOB_AIO_UP_SCANNING = 7;
    public static final int QDMA_JOB_AIO_UP_RUNNUNG = 8;
    public static final int QDMA_JOB_AIO_UP_STATUS = 9;
    // DELIVERY JOB TYPE
    public static final int QDMA_JOB_DL_PERIODIC_CI_TYPE = 9;
    public static final int QDMA_JOB_DL_FILE_DELIVERY_TYPE = 11;
    public static final int QDMA_JOB_DL_FIRST_BOOT_TYPE = 14;
    // maximum retry count
    public static final int MAX_RETRY_CNT = 3;
    /**
     * Request type passed to QDMAJobService.runQDMAJobReq when the periodic request is resubmitted
     * after an on-demand job ends.
     */
    public static final int PERIODIC_TYPE = 1;

    /**
     * Binding to the main looper runs every event on the main thread in posting order, whichever
     * thread sends it.
     */
    public QDMAJobEventHandler() {
        super(Looper.getMainLooper());
    }
    @Override
    public void handleMessage(Message msg) {
        Context context = ApplicationManager.getContext();
        if (msg == null) {
            return;
        }
        // Forwarding happens before the switch for every event code. For example, what 804 with
        // arg1 5 reaches the policy first, then the interval handling.
        if(msg.arg1 > ON_DEMAND_TYPE && msg.arg1 <= 5) {
            RequestAcceptPolicy.handleXTRAEvent(msg.what);
        }

        QDMAJobManager jobManager = QDMAJobManager.getInstance();
        int jobType;
        int result;

        switch (msg.what){
            case QDMA_JOB_EVENT_START_PERIODIC_SESSION:
                jobType = msg.arg1;
                Log.i(LOG_TAG, "JOB_EVENT_START_PERIODIC_SESSION , jobType: " + jobType);
                jobManager.runQdmaJobDeliverySessionStart(context, jobType);
                break;

            case QDMA_JOB_EVENT_START_ON_DEMAND_SESSION:
                jobType = msg.arg1;
                Log.i(LOG_TAG, "JOB_EVENT_START_ON_DEMAND_SESSION , jobType: " + jobType);
                jobManager.runQdmaJobOnDemandSessionStart(context, jobType);
                break;

            case QDMA_JOB_EVENT_START_PERIODIC_INTERVAL:
                jobType = msg.arg1;
                Log.i(LOG_TAG, "JOB_EVENT_START_PERIODIC_INTERVAL , jobType: " + jobType);
                jobManager.runQDMAJobCycleStart(context, jobType, QDMA_JOB_PERIODIC_RETRY);
                break;

            case QDMA_JOB_EVENT_DONE_PERIODIC_INTERVAL:
                jobType = msg.arg1;
                Log.i(LOG_TAG, "JOB_EVENT_DONE_PERIODIC_INTERVAL , jobType: " + jobType);
                // An interval that ends while the job's session still runs does not start another.
                // The job is closed as denied and its cycle restarted in retry mode; otherwise the
                // interval-done session starts.
                if(jobManager.isJobRunning(jobType)){
                    Log.i(LOG_TAG, "active session already existed ... discard periodic interval");
                    jobManager.setQDMAJobFinalStatus(context, jobType, false,
                            QDMA_JOB_STATUS_CODE_ERR_DENIED);
                    jobManager.runQDMAJobCycleStart(context, jobType, QDMA_JOB_PERIODIC_RETRY);
                } else{
                    jobManager.runQdmaJobIntervalDoneSessionStart(context, jobType);
                }

                break;

            case QDMA_JOB_EVENT_START_CYCLE_CONNECTION_WAIT_TIME:
                jobType = msg.arg1;
                Log.i(LOG_TAG, "JOB_EVENT_START_CYCLE_CONNECTION_WAIT_TIME , jobType: " + jobType);
                // Progress status is set only for job types below 5, but type 5 still restarts its
                // cycle in reset mode. The request source is recorded after the restart.
                if(jobType < 5)
                    jobManager.setQDMAJobProgressStatus(context, jobType,
                            QDMA_JOB_PROGRESS_STATUS_CONN_WAIT);

                jobManager.runQDMAJobCycleStart(context, jobType, QDMA_JOB_PERIODIC_RESET);
                jobManager.setQDMAJobReqSrc(jobType, QDMA_JOB_REQUEST_SOURCE_DL_WIFI);
                break;

            case QDMA_JOB_EVENT_START_CYCLE_CONNECTION_WAIT_MAX_TIME:
                jobType = msg.arg1;
                Log.i(LOG_TAG, "JOB_EVENT_START_CYCLE_CONNECTION_WAIT_MAX_TIME , jobType: " + jobType);
                // As with the connection wait, type 5 skips the progress status but still resumes
                // its cycle.
                if(jobType < 5)
                    jobManager.setQDMAJobProgressStatus(context, jobType,
                            QDMA_JOB_PROGRESS_STATUS_MAX_WAIT);
                jobManager.runQDMAJobCycleStart(context, jobType, QDMA_JOB_PERIODIC_RESUME);
                break;

            case QDMA_JOB_EVENT_CYCLE_END:
            case QDMA_JOB_EVENT_JOB_DELIVERY_FAILED:
            case QDMA_JOB_EVENT_JOB_RESTRICTED_FAILED:
                jobType = msg.arg1;
                result = msg.arg2;
                StringBuffer logMsg = new StringBuffer();
                logMsg.append("EVENT_CYCLE_END /JOB_DELIVERY_FAILED/JOB_RESTRICTED_FAILED ");
                logMsg.append(", jobType: ");
                logMsg.append(jobType);
                logMsg.append(", result:");
                logMsg.append(result);
                Log.i(LOG_TAG, logMsg.toString());

                // For all three events, run state returns to JOB_STATUS_NONE before any final
                // status is written.
                jobManager.setQDMAJobRunState(jobType, QDMAJobManager.JOB_STATUS_NONE);

                // Type 5 is treated as the periodic job. A plain cycle end only records the final
                // status; a delivery or restricted failure also resumes and restarts the type 5
                // cycle in retry mode.
                if( jobType == 5){
                    jobManager.setQDMAJobFinalStatus(context, jobType,false, result);

                    if(msg.what != QDMA_JOB_EVENT_CYCLE_END) {
                        Log.i(LOG_TAG, "periodic case - set next PeriodicInterval");

                        jobManager.periodicSetresume();
                        jobManager.runQDMAJobCycleStart(context, 5,
                                QDMA_JOB_PERIODIC_RETRY);
                    }else {
                        Log.i(LOG_TAG, "periodic job CYCLE_END");
                    }

                }else { // onDemand Job Type
                    // For other job types the integrity request file is deleted and the final
                    // status recorded. Periodic work then continues either by resuming an existing
                    // periodic request or by resubmitting the restored XTRA_CLIENT_ID request as a
                    // periodic type 5 job. A null file means no periodic job is started.
                    FileDeliveryService.deleteIntegrityReqFile();
                    Log.i(LOG_TAG, "on-demand case - restore req and set nextPeriodic");
                    jobManager.setQDMAJobFinalStatus(context, jobType,false, result);

                    if(jobManager.isPresentPeriodicReq()) {
                        jobManager.periodicSetresume();
                        jobManager.runQDMAJobCycleStart(context, 5,
                                QDMA_JOB_PERIODIC_RETRY);
                    }
                    else {
                        String reqfile = QDMAJobService.reStoreReqFile(XTRA_CLIENT_ID);
                        if(reqfile != null) {
                            QDMAJobService.runQDMAJobReq(jobManager, XTRA_CLIENT_ID,
                                    reqfile, null, PERIODIC_TYPE, 5);
                        } else {
                            Log.i(LOG_TAG, "after on-demand done, there is no any periodic job");
                        }
                    }
                }
                break;

            case QDMA_JOB_EVENT_DONE_ON_DEMAND_SESSION:
                // Here arg1 is a client ID, not a job type. It is turned into its decimal string,
                // e.g. 200 becomes "200", and its request file restored; the returned file name is
                // not used.
                String clientId = String.valueOf(msg.arg1);
                Log.i(LOG_TAG, "JOB_EVENT_DONE_ON_DEMAND_SESSION , clientId: " + clientId);
                QDMAJobService.reStoreReqFile(clientId);
                break;

            case QDMA_JOB_EVENT_START_PERIODIC_NEW_INTERVAL:
                jobType = msg.arg1;
                Log.i(LOG_TAG, "JOB_EVENT_START_PERIODIC_NEW_INTERVAL , jobType: " + jobType);
                // Unlike the wait events, progress status is set here for any job type.
                jobManager.setQDMAJobProgressStatus(context, jobType,
                        QDMA_JOB_PROGRESS_STATUS_START_PERIODIC_INTERVEL);
                jobManager.runQDMAJobCycleStart(context, jobType, QDMA_JOB_PERIODIC_RETRY);
                break;
            case QDMA_JOB_EVENT_JOB_MAX_TIME:
                jobType = msg.arg1;
                Log.i(LOG_TAG, "QDMA_JOB_EVENT_JOB_MAX_TIME , jobType: " + jobType);
                // Passes mode 12, which matches none of the QDMA_JOB_PERIODIC_* values 0 to 5
                // defined above.
                jobManager.runQDMAJobCycleStart(context, jobType, 12);
                break;

        }
    }
}
