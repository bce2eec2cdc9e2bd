package com.qualcomm.qti.innodme.util;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
*
* This wraps logging interface.
*
*/
public class Log {

    // IPTH Logging information
    public static final int IPTH_LOG_PANIC = 0;
    public static final int IPTH_LOG_CRITICAL = 1;
    public static final int IPTH_LOG_WARNING = 2;
    public static final int IPTH_LOG_INFO = 3;
    public static final int IPTH_LOG_VERBOSE = 4;

    public static int level;
    private static Context mAppContext = null;

    private static LogUtils logutils;

    private static Logger mLogger = null;

    /**
     * Creates a single thread executor to deal with log messages. This initializes the
     * context and the mExecutorService for log-to-file transactions and should be called before any
     * logging takes place
     *
     * @param appContext
     *            the context to use when creating files and dirs
     */
    public static synchronized void initLog(Context appContext, int logLevel) {
        mAppContext = appContext;
        mExecutorService = Executors.newSingleThreadExecutor();
        logutils = LogUtils.getmInstance();
        logutils.init(logLevel);
        level = logLevel;
        android.util.Log.d("QCC:Log",  "initLog - level : " + level);
    }
    public static synchronized void updateLogLevel(int logLevel) {
        logutils = LogUtils.getmInstance();
        logutils.setLogLevel(logLevel);
    }
    /**
     * Must be called when logging done. Closing this prevents any logging calls from taking place.
     * Call close only when all logging is done
     */
    public static synchronized void close() {
        if (mExecutorService != null) {
            try {
                mExecutorService.shutdown();
                if (!mExecutorService.awaitTermination(3, TimeUnit.SECONDS)) {
                    mExecutorService.shutdownNow();
                    mExecutorService.awaitTermination(1, TimeUnit.SECONDS);
                }
            } catch (Exception e) {
                // doing nothing...
            }
            mExecutorService = null;
        }

        if (mLogger != null) {
            mLogger.close();
            mLogger = null;
        }

        mAppContext = null;
    }

    private static ExecutorService mExecutorService = null;

    /**
     * Controls submitting a message to the {@code mExecutorService}. Default mExecutorService is a
     * single thread pool for logging
     *
     * @param task
     *            task to absorb into the {@code mExecutorService}
     */
    private static synchronized void submit(Runnable task) {
        if (mExecutorService != null) {
            mExecutorService.submit(task);
        }
    }

    private static Logger getLogger() {
        if (null != mExecutorService && mLogger == null) {
            mLogger = Logger.get(mAppContext);
        }
        return mLogger;
    }

    /**
     * Sends a error log message
     *
     * @param logTag the tag for the log message
     * @param alogMessage Message
     */
    public static void e(final String logTag, final String alogMessage) {
        if ( (logTag != null) && (alogMessage != null) ) {
            try {
                logutils = LogUtils.getmInstance();
                logutils.e(logTag, alogMessage);
            } catch (NullPointerException npe) {
                    android.util.Log.d("QCC:Log", "logE error: " + npe.toString());
            }
        }

        submit(new Runnable() {
            @Override
            public void run() {
                Logger logger = getLogger();
                if (logger != null) {
                    logger.error("QCC:" + logTag, alogMessage);
                }
            }
        });
    }

    /**
     * Sends a warning log message.
     *
     * @param logTag the tag for the log message
     * @param alogMessage Message
     *
     */
    public static void w(final String logTag, final String alogMessage) {

        if ( (logTag != null) && (alogMessage != null) ) {
            try {
                logutils = LogUtils.getmInstance();
                logutils.w(logTag, alogMessage);
            } catch (NullPointerException npe) {
                android.util.Log.d("QCC:Log", "logW error: " + npe.toString());
            }
        }

        // core logging
        submit(new Runnable() {
            @Override
            public void run() {
                Logger logger = getLogger();
                if (logger != null) {
                    logger.warning("QCC:" + logTag, alogMessage);
                }
            }
        });
    }

    /**
     * Sends an information log message.
     *
     * @param logTag the tag for the log message
     * @param alogMessage Message
     */

    public static void i(final String logTag, final String alogMessage) {

        if ( (logTag != null) && (alogMessage != null) ) {
            try {
                logutils = LogUtils.getmInstance();
                logutils.i(logTag, alogMessage);
            } catch (NullPointerException npe) {
                android.util.Log.d("QCC:Log", "logI error: " + npe.toString());
            }
        }

        submit(new Runnable() {
            @Override
            public void run() {

                Logger logger = getLogger();
                if (logger != null) {
                    logger.info("QCC:" + logTag, alogMessage);
                }

            }
        });
    }

    /**
     * Sends a debug log message.
     *
     * @param logTag the tag for the log message
     * @param alogMessage Message
     */
    public static void d(final String logTag, final String alogMessage) {

        if ( logTag != null && alogMessage != null ) {
            try {
                logutils = LogUtils.getmInstance();
                logutils.d(logTag, alogMessage);
            } catch (NullPointerException npe) {
                android.util.Log.d("QCC:Log", "logD error: " + npe.toString());
            }
        }

        submit(new Runnable() {
            @Override
            public void run() {
                Logger logger = getLogger();
                if (logger != null) {
                    logger.debug("QCC:" + logTag, alogMessage);
                }
            }
        });
    }

    /**
     * Sends a verbose log message.
     *
     * @param logTag the tag for the log message
     * @param alogMessage Message
     */

    public static void v(final String logTag, final String alogMessage) {

        if ( (logTag != null) && (alogMessage != null) ) {
            try {
                logutils = LogUtils.getmInstance();
                logutils.v(logTag, alogMessage);
            } catch (NullPointerException npe) {
                android.util.Log.d("QCC:Log", "logV error: " + npe.toString());
            }
        }
        submit(new Runnable() {
            @Override
            public void run() {
                Logger logger = getLogger();
                if (logger != null) {
                    logger.verbose("QCC:" + logTag, alogMessage);
                }
            }
        });
    }

}
