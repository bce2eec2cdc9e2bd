/*
 * Handles uncaught exceptions for a thread by logging the throwable and then running up to three
 * recovery steps. Each step is switched on by a boolean read from config resources at the moment
 * of the crash. The steps run in a fixed order: end the engine session, delete the persistent
 * database, then end the process, so the exit comes last and cannot skip the others.
 */
package com.qualcomm.qti.qdma.app;

import android.util.Log;

import com.qualcomm.qti.qdma.R;
import com.qualcomm.qti.qdma.dme.DMENativeInterface;
import com.qualcomm.qti.qdma.mgmtree.MgmTreeService;
import com.qualcomm.qti.qdma.util.ConfigResourceUtil;
import com.qualcomm.qti.qdma.util.PersistentStore;

public class AppUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final String LOG_TAG = "AppUncaughtException";

    public AppUncaughtExceptionHandler() {
    }

    // Log the caught exception and peform recover operations based on application cleanness
    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // Logging comes first so the stack trace is recorded before cleanup, which may end the
        // process.
        logException(e);
        cleanUpApplication();
    }

    private void logException(Throwable e) {
        Log.e(LOG_TAG, e.toString(), e);
    }

    private void cleanUpApplication() {

        boolean fTerminateSession = ConfigResourceUtil.getBoolean(ApplicationManager.getContext(),
                R.string.STR_ON_UNCAUGHT_EXCEPTION_TERMINATE_SESSION);
        boolean fCleanStates = ConfigResourceUtil.getBoolean(ApplicationManager.getContext(),
                R.string.STR_ON_UNCAUGHT_EXCEPTION_CLEAN_STATES);
        boolean fCloseApplication = ConfigResourceUtil.getBoolean(ApplicationManager.getContext(),
                R.string.STR_ON_UNCAUGHT_EXCEPTION_CLOSE_APPLICATION);
        com.qualcomm.qti.innodme.util.Log.d(LOG_TAG, ">> cleanUpApplication()");
        com.qualcomm.qti.innodme.util.Log.d(LOG_TAG, ">> fTerminateSession=" + fTerminateSession
                + ", fCleanStates=" + fCleanStates + ", fCloseApplication=" + fCloseApplication);

        if (fTerminateSession) {
            ApplicationManager appMgr = (ApplicationManager) ApplicationManager.getContext();
            // The engine is only told to stop when the application reports it initialised.
            // Clearing the flag afterwards keeps later checks from calling into an engine that has
            // exited.
            if (appMgr != null && appMgr.isDMEInitialzed()) {
                DMENativeInterface.postEvent(2, null);
                DMENativeInterface.exitEngine();
                appMgr.setDMEInitialzedFlag(false);
            }
            MgmTreeService.setSessionRunning(false);
        }

        if (fCleanStates) {
            PersistentStore.removeDataBase();
        }

        if (fCloseApplication) {
            System.runFinalization();
            System.exit(0);
        }

    }
}
