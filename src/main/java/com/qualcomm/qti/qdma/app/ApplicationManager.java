/*
 * Runs the device-management client's process: onCreate starts it only on a supported vendor
 * framework and for the system user, then sets up logging, native interfaces, job, uploader and
 * NAS services, and observers. One active session lives in the ActiveSessionInfo singleton.
 * Sessions that arrive while something is busy wait in a Vector that is mirrored into
 * PersistentStore. actionSessionFinished clears the active session and then finishes, reschedules
 * or cancels the running job according to the finished session's type. A static queue holds main
 * job types that arrive while busy, and runQueue posts the next one to ActiveCareService's job
 * handler. The static context and handler come from onCreate, so the static helpers depend on it
 * having run first, and exitApp ends the process only when nothing is pending.
 */
package com.qualcomm.qti.qdma.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.UserManager;

import com.android.volley.VolleyLog;
import com.qualcomm.qti.innodme.DMEFileService;
import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qcceventlog.EventLogger;
import com.qualcomm.qti.qcceventlog.QCCEventLog;
import com.qualcomm.qti.qdma.R;
import com.qualcomm.qti.qdma.authmgr.isvInterface.IsvSetDB;
import com.qualcomm.qti.qdma.collector.Collector;
import com.qualcomm.qti.qdma.dme.DMEFileServiceInterface;
import com.qualcomm.qti.qdma.dme.DMENativeInterface;
import com.qualcomm.qti.qdma.filedelivery.RequestAcceptPolicy;
import com.qualcomm.qti.qdma.job.QDMAJobConnWait;
import com.qualcomm.qti.qdma.job.QDMAJobManager;
import com.qualcomm.qti.qdma.job.QDMAJobService;
import com.qualcomm.qti.qdma.mgmtree.MgmTreeService;
import com.qualcomm.qti.qdma.system.EventsManager;
import com.qualcomm.qti.qdma.transfer.QDMATransferContants;
import com.qualcomm.qti.qdma.update.EmergencyCallModeListener;
import com.qualcomm.qti.qdma.uploader.UploaderReceiver;
import com.qualcomm.qti.qdma.uploader.UploaderService;
import com.qualcomm.qti.qdma.util.DebugConf;
import com.qualcomm.qti.qdma.util.OptInOutObserver;
import com.qualcomm.qti.qdma.util.PeriodicCI;
import com.qualcomm.qti.qdma.util.PersistentStore;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.Timer;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class ApplicationManager extends Application {
	/*********************************************************************************************
	 *
	 *
	 * Constants for the app.
	 *
	 *
	 ********************************************************************************************/
	private static final String LOG_TAG = "ApplicationManager";
	public static final String INITIALIZE_DME_WHEN_ACTIVECARE_SERVICE_NOT_RUNNING = "com.qualcomm.qti.qdma.INITIALIZE_DME_WHEN_ACTIVECARE_SERVICE_NOT_RUNNING";
	public static final String LOGGER_LEVEL_NODE = "./InnoPath/Custom/Configuration/Logger/loggerLevel";
	private static final short UNKNOWN = -1;

	/*********************************************************************************************
	 *
	 *
	 * Static Constants for the qccSDK.
	 *
	 *
	 ********************************************************************************************/
	public static final long serialVersionUIDForSessionsQueue = "*$0com.qualcomm.qti.qdma.app.ApplicationManager0$*"
			.hashCode();

	/**
	 * Used as the PersistentStore key for the recovery session object. String.hashCode is defined
	 * by the language, so the int value widened to long is the same on every run and the stored
	 * entry can be found again.
	 */
	public static final long serialVersionUIDForSessionInfoForDMSessionRecovery = "*$0com.qualcomm.qti.qdma.app.SessionInfoForDMSessionRecovery0$*"
			.hashCode();

	/*********************************************************************************************
	 *
	 *
	 *
	 * Data members used by the application.
	 *
	 *
	 *
	 ********************************************************************************************/
	private Vector<SessionInfo> sessionsQueue = null;

	/**
	 * Main-looper handler created in onCreate. It stays null if isOkToRun fails or before onCreate
	 * runs.
	 */
	private static Handler appHandler = null;
	/**
	 * Assigned in both isInitialUser and onCreate. Every static helper here reads it, so they fail
	 * or return null until it is set.
	 */
	private static Context mApplicationContext = null;

	/**
	 * Written only through setDMEInitialzedFlag. It is volatile so a flag set on one thread is
	 * seen by readers on others.
	 */
	private volatile boolean fDMEInitialized = false;
	private ActiveSessionInfo activeSessionInfo = null;
	/**
	 * Atomic so that setBootProcessed and getBootProcessed can be called from different threads
	 * without a lock.
	 */
	private AtomicBoolean fBootProcessed = new AtomicBoolean(false);
	/**
	 * Read in actionSessionFinished for session types 9 and 12, which act on it and then clear it.
	 */
	private volatile boolean fbFirstBootDLSess = false;
	private volatile boolean fbAppInitListCalled = false;
	/**
	 * Static, and it never takes the value 12 because setLastSessionType filters that type out.
	 */
	private static int lastSessionType = 0;

	private boolean isFeeNoticeDisplayed = false;
	private boolean isQDMAUiNoticeDisplayed = false;
	/**
	 * Set to 0 at the end of every actionSessionFinished call that does not return early to run a
	 * pending transfer.
	 */
	private int fJobStatus = 0;
	private int fQccTrdVer = 0;
	/**
	 * Written only by checkQccExtMode, which onCreate calls once. It stays false if onCreate
	 * returns early.
	 */
	private boolean m_bIsQccExtMode = false;
	private boolean fPermissionGranted = false;
	/**
	 * File name of the shared preferences that setSharedPersistence, getSharedPersistence and
	 * getFirstRunApp open in device-protected storage.
	 */
	private static String mSharedPreferences= "SharedPreferences";
	/**
	 * onCreate resets this flag to false after initialization, so only a call made after startup
	 * leaves it true.
	 */
	public void setAppInitListCalled(){
		fbAppInitListCalled = true;
	}

	public boolean getAppInitListCalled(){
		return fbAppInitListCalled;
	}

	//check whether the current user is the system user
	public boolean isInitialUser() {
		// The static context is assigned here because isOkToRun calls this method before onCreate
		// assigns it.
		mApplicationContext = getApplicationContext();
		UserManager userMan = (UserManager) mApplicationContext.getSystemService(Context.USER_SERVICE);
		// UserManager.isSystemUser is true only in the system user, so secondary users and
		// profiles get false and the app does not start for them.
		boolean isInitial = userMan.isSystemUser();
		if (!isInitial) {
			android.util.Log.w(LOG_TAG, " not initial user ");
		}
		return isInitial;
	}

	/**
	 * The vendor property is checked first, so isInitialUser runs only when the property check
	 * passes. The result is true only when both checks pass.
	 */
	public boolean isOkToRun(){
		boolean OkToRun  = false;
		if(!isVendorEnhancedFramework()) { //if ro.vendor.qti.va_aosp.support is not 1, do not run
			android.util.Log.w(LOG_TAG, " OkToRun " + OkToRun);
			return OkToRun;
		}

		if(!isInitialUser()) {
			android.util.Log.w(LOG_TAG, " OkToRun " + OkToRun);
			return OkToRun;
		}
		OkToRun = true;
		return OkToRun;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Returning here skips all setup below, so appHandler, mQccSessionLock and nasService stay
		// null in this process.
		if (!isOkToRun())
			return;
		mApplicationContext = getApplicationContext();
		// The resource string "true" selects log level 5, and any other value keeps 3. DebugConf
		// later replaces this level.
		String mDbgLogLevel = getString(R.string.STR_TURN_ON_DEBUGGING_LOG);
		int Level = 3;
		if(mDbgLogLevel != null) {
			if(mDbgLogLevel.equals("true"))
				Level = 5;
		}
		Log.initLog(mApplicationContext, Level);
		// Init Volley Log TAG
		VolleyLog.setTag("QCC:Volley");

		// Bound to the main looper, so anything posted through getHandler runs on the UI thread.
		appHandler = new Handler(Looper.getMainLooper());
		mOptInOutObserver = new OptInOutObserver(mApplicationContext);
		mOptInOutObserver.onRegisterDBObserver();
		// Public lock that other components take around session work. It exists only after this
		// line.
		mQccSessionLock = new ReentrantLock();

		//clean dl queue
		clearJobQueue();

		Log.i(LOG_TAG, "\n\n\n********** QCC Application Started ***********");
		ByteBuffer payload = ByteBuffer.wrap("QCC_Application_Start".getBytes());
		QCCEventLog.sendEvent("qti.qcc.system", "QCCAppStart", EventLogger.EventType.DEBUG, payload);

		DMEFileServiceInterface.initInterface();
		DMENativeInterface.initInterface();

		// The level read from DebugConf overrides the one chosen from the resource string above.
		DebugConf debugConf = DebugConf.getInstance();
		int gettingLevel = debugConf.readLogLevel();
		Log.updateLogLevel(gettingLevel);

		// Singleton that onTerminate releases with finish().
		nasService = QccNasService.getmInstance();
		nasService.init(mApplicationContext);

		// Deletes the request subdirectory, metadata and jobs of client "200" left from an earlier
		// run, before the job service is initialized.
		clearJobDlData();

		//create dropbox
		Collector.initialDropbox(mApplicationContext);

		QDMAJobService jobService = QDMAJobService.getInstance();
	    jobService.init(mApplicationContext);
		UploaderService.getInstance().init(mApplicationContext);
		new UploaderReceiver().startUploaderScheduler(mApplicationContext);

		// Removes both persisted session objects, so queued or recovery sessions from a previous
		// process are not resumed.
		cleanApplicationData();
		EmergencyCallModeListener.registerEvent(mApplicationContext);
		// onTerminate passes the same argument to unregisterEvent, and the two calls must stay
		// matched.
		EventsManager.registerEvent(500);
		setQDMAUINoticeDisplayed(false);
		// The return value is ignored here. The result is read later through getQccExtMode.
		checkQccExtMode();
		IsvSetDB.registerEvent(this);
		// Reset after the whole startup sequence. setAppInitListCalled sets it again later.
		fbAppInitListCalled = false;
		ActiveCareService.getInstance().checkAIOFreq();
	}

	public void setBootProcessed(boolean afBootProcessed){
		Log.v(LOG_TAG, "setBootProcessed called with parameter : " + afBootProcessed);
		fBootProcessed.set(afBootProcessed);
	}

	public boolean getBootProcessed(){
		return fBootProcessed.get();
	}

	/**
	 * Both removals share one try block, so if the first remove throws, the recovery entry is left
	 * in the store. The exception is only logged.
	 */
	private void cleanApplicationData() {
		Log.i(LOG_TAG, "cleanApplicationData: do not need to retrieve previous session");
		try {
			PersistentStore.remove(serialVersionUIDForSessionsQueue);
			PersistentStore.remove(serialVersionUIDForSessionInfoForDMSessionRecovery);
		} catch (ApplicationException appException) {
			Log.w(LOG_TAG, appException.toString());
		}
	}

	@Override
	public void onTerminate() {
		// Log.close runs before the cleanup below. Any failure in the observer or NAS teardown is
		// caught together, so an exception in the first skips the second.
		super.onTerminate();
		Log.i(LOG_TAG, "********** QCC Application Terminated ***********");
		Log.close();
		// Unregister Observer.
		try {
			// unregister DBObserver.
			if (mOptInOutObserver != null) {
				mOptInOutObserver.onUnRegisterDBObserver();
			}
			if (nasService != null) {
				nasService.finish(mApplicationContext);
			}
		}catch (Exception e){
			e.printStackTrace();
		}

		//Stop QDMA service
		QDMAJobService jobService = QDMAJobService.getInstance();
		if (jobService != null)
			jobService.stop();

		// Undoes the registrations made in onCreate, with the same argument for EventsManager.
		EmergencyCallModeListener.unregisterEvent(mApplicationContext);
		EventsManager.unregisterEvent(500);
		IsvSetDB.unregisterEvent(this);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.v(LOG_TAG,"********** QCC APPLICATION RECEIVED LOW MEMORY MSG FROM SYSTEM ***********");
	}

	/*********************************************************************************************
	 *
	 *
	 * Get the Application context.
	 *
	 *
	 ********************************************************************************************/
	public static Context getContext() {
		return mApplicationContext;
	}

	/*********************************************************************************************
	 *
	 *
	 * Get the Application Instance.
	 *
	 *
	 ********************************************************************************************/
	public static ApplicationManager getInstance() {
		// Casts the stored application context back to this class. Calling this before
		// mApplicationContext is set throws NullPointerException.
		return (ApplicationManager) mApplicationContext
				.getApplicationContext();
	}

	/*********************************************************************************************
	 *
	 *
	 * Get the Application Handler.
	 *
	 *
	 ********************************************************************************************/
	public static Handler getHandler() {
		// Returns null before onCreate has run or when startup was refused.
		return appHandler;
	}

	/*********************************************************************************************
	 *
	 *
	 * Update the state of the background DM session.
	 *
	 *
	 ********************************************************************************************/
	public void updateDMSessionInfo(int DMSessionState) {
		// Only states 1 through 6 are accepted. State 6 is stored as RUNNABLE, and the others are
		// stored unchanged. Example: state 6 while action is 3 and state is 9 also resets both to
		// -1. States 0 or 7 are only logged.
		Log.v(LOG_TAG, "DM session info update requets with STATE : "
				+ DMSessionState);
		if ((DMSessionState >= 1)
				&& (DMSessionState <= 6)) {
			ActiveSessionInfo activeSessInfo = ActiveSessionInfo.getInstance();
			if (DMSessionState == 6) {
				activeSessInfo
						.setDMSessionState(ActiveSessionInfo.RUNNABLE);

				// Clear the action and state left over from a finished download.
				if (activeSessInfo.getAction() == 3
						&& activeSessInfo.getState() == 9){
					Log.i(LOG_TAG, "Reset activesession states.");
					activeSessInfo.setAction(-1);
					activeSessInfo.setState(-1);
				}
			} else {
				activeSessInfo.setDMSessionState(DMSessionState);
			}
		} else {
			Log.w(LOG_TAG, "Invalid state change for DM session.");
		}
	}

	/*********************************************************************************************
	 *
	 *
	 * Add session to queue.
	 *
	 *
	 ********************************************************************************************/
	public void addSession(SessionInfo sessionInfo) throws ApplicationException {
		// A null argument throws with code 201. Next, a stale recovery session may be finished, a
		// new recovery session may be dropped, and the new session then either becomes active or
		// joins the queue.
		Log.v(LOG_TAG, "********** addSession called ***********");
		if (sessionInfo == null) {
			throw new ApplicationException(
					"Invalid parameter for addSession.",
					201);
		}

		// The same singleton is read throughout the method, so finishing a session below changes
		// what the later checks see.
		ActiveSessionInfo activeSessInfo = ActiveSessionInfo.getInstance();

		// session type 5: recovery session
		if((DMENativeInterface.numberOfSessions() == 0) &&
				(activeSessInfo.getValid()) &&
				(sessionInfo.getSessionType() != 5)  &&
				(activeSessInfo.getSessionType() == 5)){
			Log.v(LOG_TAG,  "DM active recovery session need to be removed : ");
			actionSessionFinished(0);
			RequestAcceptPolicy.setFirstImmediateReqStatus(0);
			Log.i(LOG_TAG, "reset the first immediate req status to 0");
		}

		// A recovery session that arrives while any session is active is neither queued nor
		// activated. The only effect is to log the current session.
		if ((sessionInfo.getSessionType() == 5) &&
				activeSessInfo.getValid()) {
			Log.v(LOG_TAG,  "sessionInfo.getsessionType() == SessionInfo.IPTH_SESSION_TYPE_RECOVERY && activeSessInfo valid");
			activeSessInfo.activeSessionDescription();
			return;
		}

		// Created lazily because the branches below set the field back to null when they discard
		// the queue.
		if (sessionsQueue == null) {
			Log.v(LOG_TAG, "sessionsQueue == null");
			sessionsQueue = new Vector<SessionInfo>();
		}

		QDMAJobManager jobManager = QDMAJobManager.getInstance();
		int activeJobType = jobManager.getJobActiveRunningType();
		// Example: empty queue, no valid active session, job run state below 9 and no pending
		// transfer make the new session active at once, without queuing it.
		if ((sessionsQueue.isEmpty() && !activeSessInfo.getValid()) &&
				jobManager.getQDMAJobRunState(activeJobType) <  9 &&
				!getCheckRunningQDMATransfer()){
			Log.v(LOG_TAG, "(sessionsQueue.isEmpty() && this.activeSessionInfo == null) &&(xtar is not run state)");
			initActiveSession(sessionInfo);
			return;
		}
		else if((!activeSessInfo.getValid()) && (jobManager.getQDMAJobRunState(activeJobType) < 9) &&
				!getCheckRunningQDMATransfer()) {
			// session type 12: file delivery status
			if (sessionInfo.getSessionType() == 12) {
				// Type 12 takes this path before the stored queue is cleared, so the queue
				// survives.
				Log.v(LOG_TAG, "if sessionType is IPTH_SESSION_TYPE_FILE_DELIVERY_STATUS, will be skipped remove queue!! ");
				initActiveSession(sessionInfo);
				return;
			}
			// If remove throws, the in-memory queue and job run state are left unchanged, but the
			// new session still becomes active below.
			try{
				Log.v(LOG_TAG, "Clean session queue forcefully.");
				PersistentStore.remove(serialVersionUIDForSessionsQueue);
				sessionsQueue = null;
				jobManager.setQDMAJobRunState(activeJobType, QDMAJobManager.JOB_STATUS_NONE);
			}catch (ApplicationException appException) {
				Log.v(LOG_TAG, appException.toString());
			}
			Log.i(LOG_TAG, "no active session, no need to add session to q. ");
			initActiveSession(sessionInfo);
		}
		else {
			Log.d(LOG_TAG,
					"addSession, data for new session is=" + sessionInfo.getData());
			// Type 12 replaces the current active session directly and is never queued, even while
			// another session is active.
			if (sessionInfo.getSessionType() == 12) {
				Log.v(LOG_TAG, "if sessionType is IPTH_SESSION_TYPE_FILE_DELIVERY_STATUS, will be skipped remove queue ");
				initActiveSession(sessionInfo);
				return;
			}
			// The whole Vector is written after each add. The key is added when absent and
			// replaced otherwise.
			sessionsQueue.add(sessionInfo);
			Log.v(LOG_TAG, "Session added to queue.");
			boolean bException = false;
			Log.i(LOG_TAG, "save session queue to persistent store...");
			try {
				if (PersistentStore.get(serialVersionUIDForSessionsQueue) == null) {
					PersistentStore.add(serialVersionUIDForSessionsQueue, sessionsQueue);
				} else {
					PersistentStore.replace(serialVersionUIDForSessionsQueue, sessionsQueue);
				}
			} catch (ApplicationException appException) {
				Log.w(LOG_TAG, appException.toString());
				bException = true;
			}
			// On a store failure, every queued session is dropped, including earlier ones, and the
			// new session becomes active in place of whatever was active.
			if (bException) {
				Log.i(LOG_TAG, "exception happened during add session and use new session");
				sessionsQueue.clear();
				sessionsQueue = null;
				initActiveSession(sessionInfo);
				return;
			}
			Log.i(LOG_TAG, "save session queue to DONE");
		}
	}

	/**
	 * Returns 0 while the queue is null, which happens before the first queued add and after any
	 * branch that discards it.
	 */
	public int getQueuedSessionsCount() {
		return ((sessionsQueue == null) ? 0 : sessionsQueue.size());
	}

	/**
	 * Overwrites the singleton's fields, passing 0 for the third value, and marks it valid. It
	 * does not check for or remove an already active or queued session.
	 */
	public void initActiveSession(SessionInfo sessionInfo) throws ApplicationException {
		Log.i(LOG_TAG, "initActiveSession called.");
		ActiveSessionInfo activeSessInfo = ActiveSessionInfo.getInstance();
		activeSessInfo.setActiveSessionInfo(sessionInfo.getData(),
				sessionInfo.getSessionType(),
				0,
				sessionInfo.getServiceStartID(),
				sessionInfo.getSessionInitiator());
		activeSessInfo.setValid(true);
	}

	/*********************************************************************************************
	 *
	 *
	 * Support for DM initialization.
	 *
	 *
	 ********************************************************************************************/
	public void setDMEInitialzedFlag(boolean fDMEInitialized) {
		this.fDMEInitialized = fDMEInitialized;
	}

	public boolean isDMEInitialzed() {
		Log.d(LOG_TAG, "isDMEInitialzed: " + fDMEInitialized);
		return fDMEInitialized;
	}

	/*********************************************************************************************
	 *
	 *
	 * Get the Active Session
	 *
	 *
	 ********************************************************************************************/
	public ActiveSessionInfo getActiveSession() {
		// Returns null when no session is valid, so callers must check before use.
		ActiveSessionInfo activeSessInfo = ActiveSessionInfo.getInstance();

		if (!activeSessInfo.getValid()) {
			return null;
		}
		return activeSessInfo;
	}

	/*********************************************************************************************
	 *
	 *
	 * Check whether an Active Session exist.
	 *
	 *
	 ********************************************************************************************/
	public boolean isActiveSession() {
		boolean bActiveSession = false;
		ActiveSessionInfo activeSessInfo = ActiveSessionInfo.getInstance();

		if (activeSessInfo.getValid())
			bActiveSession = true;

		return bActiveSession;
	}

    /*********************************************************************************************
     *
     *
     * Handle the active session has ended.
     *
     *
     ********************************************************************************************/
	public void actionSessionFinished(int dmStatus) {
        // Delegates to the two-argument form with true.
        actionSessionFinished(true, dmStatus);
    }

    /*********************************************************************************************
     *
     *
     * Handle the active session has ended.
     *
     *
     ********************************************************************************************/
	public void actionSessionFinished(boolean bStopService, int dmStatus) {
		// Stays 0 when no session is valid, and then none of the type branches below run.
		int nSessionType = 0;

		ActiveSessionInfo activeSessInfo = ActiveSessionInfo.getInstance();
		if (activeSessInfo.getValid()) {
			nSessionType = activeSessInfo.getSessionType();
		}
		Log.i(LOG_TAG, "actionSessionFinished() sessionType: " + nSessionType + ", dmStatus: " + dmStatus);

		// remember the last session type (file delivery status is not saved)
		setLastSessionType(nSessionType);
		// The type is captured above because this call clears the singleton before the branches
		// run.
		activeSessInfo.cleanSessionInfo();

		//run the pending QDMA transfer if any
		QDMATransferContants mQDMATransferContants = QDMATransferContants.getInstance(mApplicationContext);
		// When a transfer is pending, it is run and the method returns at once. This skips
		// RequestAcceptPolicy.finish, the check-in update, all job handling, and the final resets
		// of AIO status and RunningMainJobType.
		if (mQDMATransferContants != null && mQDMATransferContants.getCheckQdmaTransfer()) {
			runQDMATransfer();
			return;
		}

        RequestAcceptPolicy.finish(mApplicationContext);
		/** update all in one check in */
		if (PeriodicCI.isAllInOneSession() || PeriodicCI.isReplacedCheckInFreqNode())
		{
			// The frequency is updated before schedule so the new alarm uses it. Both flags are
			// cleared so that the next session does not repeat this step.
			PeriodicCI.updateCheckInFreq(mApplicationContext);
			PeriodicCI.setAllInOneSession(false);
			PeriodicCI.schedule(mApplicationContext);
			PeriodicCI.setReplacedCheckInFreqNode(false);
			QCCEventLog.sendEvent("qti.qcc.system", "AIOSessionEnd", EventLogger.EventType.INFO, ByteBuffer.allocate(0));
			MgmTreeService.sessionFinished();
		}

		/** periodic client initiated registration session */
		if (nSessionType == 9) {
			// Type 9 acts only when the first-boot download flag is set. The flag is cleared
			// afterwards either way.
			Log.i(LOG_TAG, "actionSessionFinished() IPTH_SESSION_TYPE_PERIODIC_CLIENT_INITIATED_REGISTRATION");

			if (getbFirstBootDLSess()) {
				QDMAJobManager jobManager = QDMAJobManager.getInstance();
				int activeJobType = jobManager.getJobActiveRunningType();

				// A cancel value below 1 means the job was not cancelled. Otherwise the job is
				// cancelled through the manager and no final status is written.
				if(jobManager.getQDMAJobCancel(activeJobType) < 1) {
					// Example: dmStatus 404 records (404, 404), 403 or 468 record (468, dmStatus),
					// and 200 falls outside 400–499 and records 699.
					if (400 <= dmStatus && dmStatus <= 499) {
						if (dmStatus == 403 || dmStatus == 468){
							jobManager.setQDMAJobFinalStatus(mApplicationContext, activeJobType, false, 468, dmStatus);
						}else {
							jobManager.setQDMAJobFinalStatus(mApplicationContext, activeJobType, false, dmStatus, dmStatus);
						}
					} else {
						jobManager.setQDMAJobFinalStatus(mApplicationContext, activeJobType, false, 699);
					}
					jobManager.setQDMAJobRunState(activeJobType, QDMAJobManager.JOB_STATUS_NONE);
					Log.i(LOG_TAG, "first boot - on-demand job error happened, periodic job checking start .");

					// The request file is deleted before rescheduling. If
					// runPeriodicIntervalAfterJobDone returns false, the backed-up "200" request
					// is re-run with arguments 1 and 5. When there is no backup, the failure is
					// only logged.
					jobManager.deleteJobReqFile("200", activeJobType);
					if (!jobManager.runPeriodicIntervalAfterJobDone(mApplicationContext, activeJobType)){
						String reqFileStr = QDMAJobService.reStoreReqFile("200");
						if (reqFileStr != null) {
							Log.i(LOG_TAG, "read from backup request");
							QDMAJobService.runQDMAJobReq(jobManager, "200", reqFileStr,
									null, 1, 5);
						}else{
							Log.i(LOG_TAG, "first-boot, failure, no backup");
						}
					}
				}else{
					Log.i(LOG_TAG, "job already cancelled");
					jobManager.cancelQDMAJob(mApplicationContext, activeJobType);
				}
			}
			setbFirstBootDLSess(false);
		/** file delivery download session */
		} else if (nSessionType == 11) {
			// Type 11 records a failure status only when the job is in run state 9. State 11 and
			// any other state skip straight to the common reset, delete and reschedule below.
			Log.i(LOG_TAG, "actionSessionFinished() IPTH_SESSION_TYPE_FILE_DELIVERY_DOWNLOAD");

			QDMAJobManager jobManager = QDMAJobManager.getInstance();
			int activeJobType = jobManager.getJobActiveRunningType();
			int jobStatus = jobManager.getQDMAJobRunState(activeJobType);
			Log.i(LOG_TAG, "JobInfo - activeJobType: " + activeJobType + ", jobStatus: " + jobStatus);

			if(jobManager.getQDMAJobCancel(activeJobType) < 1) {
				if (jobStatus ==  9) {
					if (400 <= dmStatus && dmStatus <= 499) {
						if (dmStatus == 403 || dmStatus == 468){
							jobManager.setQDMAJobFinalStatus(mApplicationContext, activeJobType, false, 468, dmStatus);
						}else {
							jobManager.setQDMAJobFinalStatus(mApplicationContext, activeJobType, false, dmStatus, dmStatus);
						}
					} else {
						jobManager.setQDMAJobFinalStatus(mApplicationContext, activeJobType, false, 699);
					}
					Log.i(LOG_TAG, "periodicInterval again .");
				} else if (jobStatus ==  11) {
					Log.i(LOG_TAG, "need to set next periodicInterval - server replaced finalState, jobStatus:" + jobStatus);
				}

				// For an uncancelled job these run whatever its state was, and they use the same
				// backup fallback as type 9.
				jobManager.setQDMAJobRunState(activeJobType, QDMAJobManager.JOB_STATUS_NONE);
				jobManager.deleteJobReqFile("200", activeJobType);
				if (!jobManager.runPeriodicIntervalAfterJobDone(mApplicationContext, activeJobType)) {
					String reqFileStr = QDMAJobService.reStoreReqFile("200");
					if (reqFileStr != null) {
						Log.i(LOG_TAG, "read from backup request");
						QDMAJobService.runQDMAJobReq(jobManager, "200", reqFileStr,
								null, 1, 5);
					}else{
						Log.i(LOG_TAG, "no backup periodic");
					}
				}
			}else{
				Log.i(LOG_TAG, "job already cancelled");
				jobManager.cancelQDMAJob(mApplicationContext, activeJobType);
			}
		// file delivery status session
		} else if (nSessionType == 12) {
			Log.i(LOG_TAG, "actionSessionFinished() IPTH_SESSION_TYPE_FILE_DELIVERY_STATUS");
			// The exec URI checks only log. No intent is sent from this method.
			if (mQDMATransferContants != null && mQDMATransferContants.getExecUri().contains("./Qcc/File/D")) {
				Log.i(LOG_TAG, "send completed intent to 3rd party app and deliver the file");
			}else if (mQDMATransferContants != null && mQDMATransferContants.getExecUri().contains("./Qcc/File/U")) {
				Log.i(LOG_TAG, "send completed intent to 3rd party app about uploading done");
			}
			QDMAJobManager jobManager = QDMAJobManager.getInstance();
			int activeJobType = jobManager.getJobActiveRunningType();
			int jobStatus = jobManager.getQDMAJobRunState(activeJobType);
			Log.i(LOG_TAG, "JobInfo - activeJobType: " + activeJobType + ", jobStatus: " + jobStatus);

			if(jobManager.getQDMAJobCancel(activeJobType) < 1) {
				// The first-boot flag has priority over the job state. Otherwise only jobs in run
				// state 9 or above are handled, and lower states fall through with no action.
				if (getbFirstBootDLSess()) {
					Log.i(LOG_TAG, "first boot - download job done, periodicInterval again .");
					jobManager.setQDMAJobRunState(activeJobType, QDMAJobManager.JOB_STATUS_NONE);
					jobManager.deleteJobReqFile("200", activeJobType);
					if (!jobManager.runPeriodicIntervalAfterJobDone(mApplicationContext, activeJobType)) {
						String reqFileStr = QDMAJobService.reStoreReqFile("200");
						if (reqFileStr != null) {
							Log.i(LOG_TAG, "first boot - read from backup request");
							QDMAJobService.runQDMAJobReq(jobManager, "200", reqFileStr,
									null, 1, 5);
						}else{
							Log.i(LOG_TAG, "first-boot, done, no backup");
						}
					}
					setbFirstBootDLSess(false);
				} else if (jobStatus >= 9) {
					// Job type 5 is rescheduled without a run-state reset and without the backup
					// fallback.
					if (activeJobType == 5) {
						Log.i(LOG_TAG, "periodic job succeed, periodicInterval again .");
						jobManager.deleteJobReqFile("200", activeJobType);
						jobManager.runPeriodicIntervalAfterJobDone(mApplicationContext, activeJobType);
					// check job and session at the same time
					} else {
						if ((sessionsQueue != null) && (sessionsQueue.size() > 0)) {
							Log.i(LOG_TAG, "session is pending");
							// Only the head of the queue is inspected. It is not removed. The job
							// is reset in any case, but it is rescheduled only when the head is a
							// type 9 session.
							SessionInfo pendingSession  = sessionsQueue.get(0);
							jobManager.setQDMAJobRunState(activeJobType, QDMAJobManager.JOB_STATUS_NONE);
							jobManager.deleteJobReqFile("200", activeJobType);
							if (pendingSession.getSessionType() == 9) {
								Log.i(LOG_TAG, "on-demand job succeed_, periodicInterval again");
								if (!jobManager.runPeriodicIntervalAfterJobDone(mApplicationContext, activeJobType)){
									String reqFileStr = QDMAJobService.reStoreReqFile("200");
									if (reqFileStr != null) {
										Log.i(LOG_TAG, "job done - read from backup request");
										QDMAJobService.runQDMAJobReq(jobManager, "200", reqFileStr,
												null, 1, 5);
									}else{
										Log.i(LOG_TAG, "job done, no backup");
									}
								}
							}
						}else{
							Log.i(LOG_TAG, "on-demand job succeed, periodicInterval again");
							jobManager.setQDMAJobRunState(activeJobType, QDMAJobManager.JOB_STATUS_NONE);
							jobManager.deleteJobReqFile("200", activeJobType);
							if (!jobManager.runPeriodicIntervalAfterJobDone(mApplicationContext, activeJobType)){
								String reqFileStr = QDMAJobService.reStoreReqFile("200");
								if (reqFileStr != null) {
									Log.i(LOG_TAG, "job done - read from backup request");
									QDMAJobService.runQDMAJobReq(jobManager, "200", reqFileStr,
											null, 1, 5);
								}else{
									Log.i(LOG_TAG, "job done, no backup");
								}
							}
						}
					}
				}
			}else{
				Log.i(LOG_TAG, "job already cancelled");
				jobManager.cancelQDMAJob(mApplicationContext, activeJobType);
			}
			// Cleared again here so that every path through the type 12 branch leaves the flag
			// false.
			setbFirstBootDLSess(false);
		}

		// Reset AIO job status and RunningMainJobType
		setAIOJobStatus(0);
		// Reached on every path except the early return for a pending transfer.
		Log.i(LOG_TAG, "actionSessionFinished reset RunningMainJobType");
		ActiveCareService.RunningMainJobType = 0;
	}

    /*********************************************************************************************
     *
     *
     * Support for DM Session Recovery. Remove the session object backed up for
     * DM session recovery.
     *
     *
     ********************************************************************************************/
	public void removeSessionInfoForDMSessionRecovery() {
		// Failures are only logged, so the caller cannot tell whether the entry is gone.
		Log.v(LOG_TAG, "removeSessionInfoForDMSessionRecovery, Invoked.");

		try {
			PersistentStore
					.remove(serialVersionUIDForSessionInfoForDMSessionRecovery);
		} catch (Exception e) {
			Log.w(LOG_TAG,
					"removeSessionInfoForDMSessionRecovery, remove failed."
							+ e.toString());
		}
	}

    /*********************************************************************************************
     *
     *
     * Get the session object from persistent store retrieved from the last backup.
     *
     *
     ********************************************************************************************/
	public Object getSessionInfoForDMSessionRecovery() {
		// Returns null when nothing is stored or the read throws. The caller must cast the result.
		Log.v(LOG_TAG, "getSessionInfoForDMSessionRecovery, Invoked.");

		Object objectSerialVersionUIDForSessionInfoForDMSessionRecovery = null;

		try {
			objectSerialVersionUIDForSessionInfoForDMSessionRecovery = PersistentStore
					.get(serialVersionUIDForSessionInfoForDMSessionRecovery);
		} catch (Exception e) {
			Log.w(LOG_TAG,
					"getSessionInfoForDMSessionRecovery, remove failed."
							+ e.toString());
		}
		return objectSerialVersionUIDForSessionInfoForDMSessionRecovery;
	}
	//set up the pending QDMA transfer
	public static void startQDMATransferContants(String execUri, String idxs, String dmCorr, String uuid) {
		// Stores the parameters in the transfer singleton. actionSessionFinished runs the transfer
		// when its check flag is set.
		QDMATransferContants mQDMATransferContants = QDMATransferContants.getInstance(mApplicationContext);
		mQDMATransferContants.QDMATransferContantsSet(execUri, idxs, dmCorr, uuid);
	}

	/**
	 * Does nothing when the singleton is unavailable.
	 */
	public static void runQDMATransfer() {
		QDMATransferContants mQDMATransferContants = QDMATransferContants.getInstance(mApplicationContext);
		if (mQDMATransferContants != null) {
			mQDMATransferContants.runQDMATransfer(mApplicationContext);
		}
	}

	public static void setCheckRunningQDMATransfer(boolean value) {
		QDMATransferContants mQDMATransferContants = QDMATransferContants.getInstance(mApplicationContext);
		if (mQDMATransferContants != null) {
			mQDMATransferContants.setCheckQdmaTransfer(value);
		}
	}

	/**
	 * Treated as "busy" by addSession, addJobQueue, getJobQueue and exitApp. It returns false when
	 * no singleton is available.
	 */
	public static boolean getCheckRunningQDMATransfer() {
		boolean ret = false;
		QDMATransferContants mQDMATransferContants = QDMATransferContants.getInstance(mApplicationContext);
		if (mQDMATransferContants != null) {
			ret = mQDMATransferContants.getCheckQdmaTransfer();
		}
		Log.d(LOG_TAG, "getCheckRunningTransfer = " + ret);
		return ret;
	}

	public boolean getbFirstBootDLSess() {
		Log.d(LOG_TAG, "getbFirstBootDLSess : "  + fbFirstBootDLSess);
		return fbFirstBootDLSess;
	}

	public void setbFirstBootDLSess(boolean value) {
		Log.d(LOG_TAG, "setbFirstBootDLSess : "  + value);
		fbFirstBootDLSess = value;
	}

	/**
	 * Clears request files, metadata and queued jobs for client "200". onCreate calls it at
	 * startup.
	 */
	public void clearJobDlData(){
		Log.i(LOG_TAG, "clearJobDlData ");
		//delete subdir and metafiles
		QDMAJobService.cleanReqClientSubDir("200");
		QDMAJobService.removeAllMetaFromClientID(mApplicationContext, "200");
		QDMAJobManager jobManager = QDMAJobManager.getInstance();
		jobManager.clearQDMAJob("200");
	}
	public int getLastSessionType() {
		Log.d(LOG_TAG, "getLastSessionType : " + lastSessionType);
		return lastSessionType;
	}

	/**
	 * Example: finishing type 11 and then type 12 leaves getLastSessionType returning 11.
	 */
	public void setLastSessionType(int type) {
		//not save SESSION_TYPE_FILE_DELIVERY_STATUS
		if (type != 12) {
			Log.d(LOG_TAG, "setLastSessionType : " + type);
			lastSessionType = type;
		}
	}

	public boolean isQDMAUINoticeDisplayed() {
		Log.d(LOG_TAG, "isQCCUINoticeDisplayed : "  + isQDMAUiNoticeDisplayed);
		return isQDMAUiNoticeDisplayed;
	}

	/***********************************************************************
	 *
	 * @param value device reboot initial value is false
	 */
	public void setQDMAUINoticeDisplayed(boolean value) {
		Log.d(LOG_TAG, "setQCCUINoticeDisplayed : "  + value);
		isQDMAUiNoticeDisplayed = value;
	}

	/***********************************************************************
	 *
	 * checkQccExtMode to check the current 5g dm is ext5g mode
	 */
	private boolean checkQccExtMode() {
		// Reset first, so every exit other than the ext-mode branch leaves the flag false.
		m_bIsQccExtMode = false;
		Log.d(LOG_TAG, "checkQccExtMode()");
		//check developer mode || ext-5g mode , if developer mode return false, ext-5g mode return true
		try {
			String man = android.os.Build.MANUFACTURER;
			String mod = android.os.Build.MODEL;
			// A null value, or any mismatch in manufacturer or model, counts as commercial mode.
			// Only a matching device goes on to the server-address check.
			if (man == null || mod == null || !man.equals("QUALCOMM") || !mod.contains("for arm")) {
				Log.d(LOG_TAG, "commercial mode");
				return false;
			}
		}catch(Exception e){
			android.util.Log.e(LOG_TAG, e.toString(), e);
			return false;
		}
		DebugConf debugConf = DebugConf.getInstance();
		String strDMSvrAddr = debugConf.getDmSvrAddr();
		// A missing server address, or one that does not begin with "http", selects ext mode. An
		// address starting with "http" means developer mode.
		if (strDMSvrAddr == null || !strDMSvrAddr.startsWith("http")) {
			Log.i(LOG_TAG, "ext 5g mode");
			m_bIsQccExtMode = true;
			return true;
		}
		Log.i(LOG_TAG, "developer mode");
		return false;
	}

	public boolean getQccExtMode() {
		return m_bIsQccExtMode;
	}

	// API for configurable opt-in/opt-out.
	private OptInOutObserver mOptInOutObserver;

	/**
	 * QccSession Lock.
	 */
	public ReentrantLock mQccSessionLock = null;
	/*********************************************************************************************
	 *
	 * NAS related declrations
	 *
	 ********************************************************************************************/
	public QccNasService nasService = null;

	/**
	 * Uses device-protected storage so the value can be read before the user unlocks the device.
	 * commit writes synchronously before returning.
	 */
	public void setSharedPersistence(String key, int value){
		StringBuffer logMsg = new StringBuffer();
		logMsg.append("setSharedPersistence, key : ").append(key).append(", value: ").append(value);
		Log.i(LOG_TAG, logMsg.toString());
		Context directBootContext = mApplicationContext.createDeviceProtectedStorageContext();
		SharedPreferences preferences = directBootContext.getSharedPreferences(mSharedPreferences,Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	/**
	 * Returns 0 for a key that has never been set.
	 */
	public int getSharedPersistence(String key){
		Context directBootContext = mApplicationContext.createDeviceProtectedStorageContext();
		SharedPreferences preferences = directBootContext.getSharedPreferences(mSharedPreferences,Context.MODE_PRIVATE);
		int value = preferences.getInt(key, 0);
		StringBuffer logMsg = new StringBuffer();
		logMsg.append("getSharedPersistence, key : ").append(key).append(", value: ").append(value);
		Log.i(LOG_TAG, logMsg.toString());
		return value;
	}

	public void setAIOJobStatus(int status) {
		fJobStatus = status;
		Log.i(LOG_TAG, "setAIOJobStatus: " + fJobStatus);
	}

	public int getAIOJobStatus() {
		Log.i(LOG_TAG, "getAIOJobStatus: " + fJobStatus);
		return fJobStatus;
	}

	private Timer mTimerTerminateService = null;
	public void launchNativeDumpService(String appPath){
	}

	private int nRetryToTerminate = 0;

	public void sendDumpEvent(int event, String msg)
	{
	}

	private static final String ACTIVE_SESSION_ACTION[] = { "", "ACTION_DWNLD", "ACTION_UPDATE",
			"ACTION_UPDATE_FINISHED"};

	// Marker method for VENDOR_ENHANCED_FRAMEWORK
	public boolean isVendorEnhancedFramework() {
		// Example: property "1" gives true, and any other non-null value gives false.
		// SystemProperties_get returns "0" when reflection fails, so a failed lookup counts as
		// unsupported.
		String strProperty = null;

		// get value from system prop
		strProperty = SystemProperties_get("ro.vendor.qti.va_aosp.support");

		// no value: treat as supported
		if(strProperty == null){
			return true;
		}

		// compare with 1
		if (strProperty.equals("1"))
			return true;
		else
			return false;
	}

	/**
	 * SystemProperties.get is static, so the target passed to invoke is ignored. Any reflection
	 * exception is printed and leaves the default "0".
	 */
	private String SystemProperties_get(String prop) {
		Class<?> SystemProperties = null;
		String ret = "0";
		try {
			SystemProperties = Class.forName("android.os.SystemProperties");
			Class[] paramTypes = {String.class};
			Method get = SystemProperties.getMethod("get", paramTypes);
			Object[] params = {prop};
			ret = (String) get.invoke(SystemProperties, params);
		} catch (NoSuchMethodException | SecurityException | IllegalAccessException
				| IllegalArgumentException | InvocationTargetException
				| ClassNotFoundException e) {
			e.printStackTrace();
		}
		Log.d(LOG_TAG, "SystemProperties_get: " + ret);
		return ret;
	}

	public void setQccTrdVersion(int qcctrd_ver) {
		fQccTrdVer = qcctrd_ver;
	}

	public int getQccTrdVersion() {
		Log.i(LOG_TAG, "QccTrdVersion: " + fQccTrdVer);
		return fQccTrdVer;
	}

	/**
	 * True when the installed version code differs from "DME_CODE_VERSION_TAG", whose default is
	 * -1, so a missing entry also returns true. This method only reads the stored value. An
	 * exception returns false.
	 */
	public boolean getFirstRunApp() {
		boolean ret = false;
		long appCodeVersion  = -1;
		long sharedAppCodeVersion  = -1;
		PackageManager pm = mApplicationContext.getPackageManager();
		try {
			appCodeVersion = pm.getPackageInfo(mApplicationContext.getPackageName(), 0).getLongVersionCode();
			Context directBootContext = mApplicationContext.createDeviceProtectedStorageContext();
			SharedPreferences pref = directBootContext.getSharedPreferences(mSharedPreferences, Context.MODE_PRIVATE);
			sharedAppCodeVersion = pref.getLong("DME_CODE_VERSION_TAG", -1);
			Log.i(LOG_TAG, "getFirstRunApp appV: " + appCodeVersion + ", sharedAppV: " + sharedAppCodeVersion);
			if (appCodeVersion != sharedAppCodeVersion) {
				ret = true;
			}
		}catch (Exception e) {
			Log.w(LOG_TAG, e.getMessage());
		}
		Log.i(LOG_TAG, "getFirstRunApp: " + ret);
		return ret;
	}

	/**
	 * Static, so it lives as long as the process. onCreate empties it.
	 */
	static private Queue<Short> jobQueue = new ArrayDeque<Short>();
	/**
	 * Queues only types 9, 11 and 10, and only while a session, transfer, main job or job in run
	 * state 9 or above is in progress. Example: type 9 while RunningMainJobType is nonzero is
	 * queued and returns true, and type 9 while idle returns false. A null argument throws
	 * NullPointerException on unboxing.
	 */
	public boolean addJobQueue (Short mainJobType){
		boolean ret = false;
		Log.i(LOG_TAG, "addJobQueue: " + mainJobType + ", RunningMainJobType: " + ActiveCareService.RunningMainJobType);
		if (jobQueue == null) {
			Log.w(LOG_TAG, "addJobQueue or jobAction null ");
			return ret;
		}

		// only job types 9, 11 and 10 are queued
		if (mainJobType == 9 || mainJobType == 11 ||
				mainJobType == 10) {
			ActiveSessionInfo activeSessInfo = ActiveSessionInfo.getInstance();
			QDMAJobManager jobManager = QDMAJobManager.getInstance();
			int activeJobType = jobManager.getJobActiveRunningType();
			if (activeSessInfo.getValid() ||
					jobManager.getQDMAJobRunState(activeJobType) >= 9 ||
					getCheckRunningQDMATransfer() ||
					ActiveCareService.RunningMainJobType != 0) {
				Log.i(LOG_TAG, "added into jobQueue");
				jobQueue.add(mainJobType);
				ret = true;
			}else{
				Log.d(LOG_TAG, "there is no activeJob");
			}
		}else{
			Log.d(LOG_TAG, "do not add queue others job");
		}
		Log.i(LOG_TAG, "addJobQueue return: " + ret);
		return ret;
	}

	/**
	 * Returns 0 for an empty queue. While a transfer is pending it also returns 0 and leaves the
	 * head in place for a later call.
	 */
	public short getJobQueue (){
		short jobType = 0;
		if (jobQueue != null && !jobQueue.isEmpty()){
			if (!getCheckRunningQDMATransfer())
				jobType = jobQueue.poll();
			Log.i(LOG_TAG, "getJobQueue size: " + jobQueue.size() + ", pendingType: " + jobType);
		}else{
			Log.w(LOG_TAG, "getJobQueue empty or null ");
		}
		return jobType;
	}

	/**
	 * Only a positive type is posted, so the 0 returned for an empty or held queue posts nothing.
	 */
	public boolean runQueue() {
		boolean ret = false;
		short pendingJob = getJobQueue();
		if (pendingJob > 0) {
			sendMainJob(pendingJob, null);
			ret = true;
		}
		Log.i(LOG_TAG, "runQueue: " + ret);
		return ret;
	}

	public void clearJobQueue (){
		if (jobQueue != null && !jobQueue.isEmpty()) {
			jobQueue.clear();
		}
	}

	public int getJobQueueCount() {
		return ((jobQueue == null) ? 0 : jobQueue.size());
	}

	/**
	 * The job type becomes Message.what. A download URL is attached as "dlUrl" only for type 12
	 * when extStr is non-null.
	 */
	public void sendMainJob (short jobType, String extStr){
		Message msg = Message.obtain();
		msg.what = jobType;
		Handler hdl = ActiveCareService.getJobMainHandler();
		if (extStr != null && jobType == 12) {
			Bundle bundle = new Bundle();
			bundle.putString("dlUrl", extStr);
			msg.setData(bundle);
		}
		hdl.sendMessage(msg);
	}

	/**
	 * Refuses to exit while any of these conditions holds: queued jobs, native or active sessions,
	 * PeriodicCI status 2, a registered connection wait, a running main job, or a pending
	 * transfer.
	 */
	public boolean exitApp(){
		Log.v(LOG_TAG, "exitApp jobCount: " + getJobQueueCount() +
				", isActiveSess: " + isActiveSession() + ", PeriodicCI.getStatus(): " + PeriodicCI.getStatus() +
				", bRegJobConnWait: " + QDMAJobConnWait.bRegJobConnWait() + ", RunningMainJobType: " + ActiveCareService.RunningMainJobType +
				", getCheckRunningQDMATransfer: " + getCheckRunningQDMATransfer());

		if (getJobQueueCount() != 0 || DMENativeInterface.numberOfSessions() != 0 || isActiveSession() || PeriodicCI.getStatus() == 2 ||
				QDMAJobConnWait.bRegJobConnWait() || ActiveCareService.RunningMainJobType != 0 ||
				getCheckRunningQDMATransfer()) {
			Log.i(LOG_TAG, "not exitApp jobQueue not empty: " + getJobQueueCount() + " ,/ there is activeSession /pending job");
			return false;
		}


		// These steps must finish before System.exit, which ends the process without returning
		// normally.
		PeriodicCI.stopAlarm();
		Log.i(LOG_TAG, "exitApp and QCC_STATUS set to INACTIVE");
		DMEFileService.setSystemDataNative("QCC_STATUS", "INACTIVE");
		ActiveCareService.engineExit();
		System.runFinalization();
		System.exit(0);
		return true;
	}
}
