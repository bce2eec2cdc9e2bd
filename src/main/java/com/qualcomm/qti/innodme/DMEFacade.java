package com.qualcomm.qti.innodme;

import com.qualcomm.qti.innodme.util.Log;

/**
 *
 * This is the facade class for interacting with DM Adapter through JNI
 *
 */
public final class DMEFacade {
    private static final String LOG_TAG = "DMEFacade";

    private static boolean mDmeRunning = false;
    private static DMEngineInitParams mDmeInitParams = null;
    private static IDMECallback mDmeCallbackHandle = null;

    private static class DMEngineInitParams {
        boolean mCoopMode;
        String mWorkingDir;
        String mTreeStorageId;
        String mRecoveryStorageId;

        DMEngineInitParams(boolean aCoopMode, String aWorkingDir,
                String aTreeStorageId, String aRecoveryStorageId) {
            mCoopMode = aCoopMode;
            mWorkingDir = aWorkingDir;
            mTreeStorageId = aTreeStorageId;
            mRecoveryStorageId = aRecoveryStorageId;
        }

    }

    /**
     * Stores the parameters used to initialize the Device Management Engine (DME).
     * The engine itself is initialized by startEngineNative.
     *
     * @param aCoopMode
     *            in native callback operation mode
     * @param aWorkingDir
     *            the existence & writable folder for the engine to store Management Tree data
     * @param aTreeStorageId
     *            Management Tree storage id - which file contains the current tree's binary data
     * @param aRecoveryStorageId
     *            Management Tree recovery storage id - which file contains backed up tree data
     * @return always true
     */
    public static boolean initEngineNative(boolean aCoopMode, String aWorkingDir,
            String aTreeStorageId, String aRecoveryStorageId) {
        mDmeInitParams = new DMEngineInitParams(aCoopMode, aWorkingDir, aTreeStorageId,
                aRecoveryStorageId);
        return true;
    }

    /**
     * Initializes the native engine with the stored parameters if it is not running yet.
     * The stored parameters are consumed.
     *
     * @return native code: 0 - succeed; others - failed
     */
    public synchronized static int startEngineNative() {
        int ret = 0;
        if (!mDmeRunning && mDmeInitParams != null){
            ret = doInitEngineNative(mDmeInitParams.mCoopMode, mDmeInitParams.mWorkingDir,
                     mDmeInitParams.mTreeStorageId, mDmeInitParams.mRecoveryStorageId);
            if (ret == 0)
                mDmeRunning = true;
            else
                mDmeRunning = false;
            mDmeInitParams = null;
        }
        return ret;
    }

    /**
     * Stops and uninitializes the Device Management Engine (DME).
     */
    public static void exitEngineNative() {
        doExitEngineNative();
        mDmeRunning = false;
    }

    /**
     * Triggers on the client side the start of a session
     *
     * @param sessionType
     *            the session type
     * @param aParams
     *            session parameters; "skip" is used when null
     */
    public static void startSessionNative(int sessionType, byte[] aParams) {
        if (null == aParams) {
            Log.i(LOG_TAG, "param is null, set it to skip");
            aParams = "skip".getBytes();
        }
        doStartSessionNative(sessionType, aParams);
    }

    /**
     * Posts an event to the engine, e.g. to terminate the running session
     *
     * @param evtCode
     *            the event code
     * @param param
     *            event parameters
     */
    public static void postEventNative(int evtCode, byte[] param) {
        doPostEventNative(evtCode, param);
    }

     /**
     * Get the number of DM sessions running
     * @return number of sessions
     */
    public static int numberOfSessionsNative() {
        return doNumberOfSessionsNative();
    }

    /**
     * This function starts a native run thread, should be called in a Java thread
     *
     * @param param Parameter to JNI
     */
    public static void runThreadNative(byte[] param) {
        doRunThreadNative(param);
    }

     /**
     * Get the root folder for system service writing data into DM
     * @return the dropbox root path
     */
    public static String getQdmaDropboxRootPathNative() {
        return doGetQdmaDropboxRootPathNative();
    }

    /**
     * Get node data without passing the full Exchange URI to DM in order to simplify the client
     * user API. The full URI will be constructed and passed to DM.
     *
     * @param aNodeURI
     *            the node URI without Exchange abstracted
     * @return node data
     */
    public static String mtreeGetNative(String aNodeURI) {
        return doMtreeGetNative(aNodeURI);
    }

    /**
     * Set node data without passing the full Exchange URI to DM in order to simplify the client
     * user API. The full URI will be constructed and passed to DM.
     *
     * @param aNodeURI
     *            the node URI without Exchange abstracted
     * @param aNodeData
     *            the node data
     * @param aNodeFormat
     *            the node format
     * @param aIsTransaction
     *            whether the node is added
     * @return native result code
     */
    public static int mtreeSetNative(String aNodeURI, String aNodeData,
            int aNodeFormat, boolean aIsTransaction) {
        return doMtreeSetNative(aNodeURI, aNodeData, aNodeFormat, aIsTransaction);
    }

     /**
     * This function gets vendor's private information by the given request
     *
     * @param info
     *            The request info
     * @return The response to the request info.
     */
    public static String GetVendorData(String info) {
        return doGetVendorData(info);
    }

     /**
     * This function sets vendor's private information
     *
     * @param param
     *            the vendor command
     * @param datastring
     *            the data for the command
     * @return native result code
     */

    public static int SetVendorData(String param, String datastring) {
        return doSetVendorData(param, datastring);
    }

     /**
     * This function registers Java Device control service callback
     *
     * @param aHandle
     *            The Object handle of Java caller
     */
    public static void registerDmeCallback(IDMECallback aHandle) {
        mDmeCallbackHandle = aHandle;
    }

     /**
     * This function implements Device control service. "THREAD" commands are handled here,
     * everything else is passed to the registered callback.
     *
     * @param prop
     *            The device control command property
     * @param cmd
     *            The device control command
     * @param param
     *            byte array: command data
     * @return byte array: result data
     */

    public static byte[] devCtl(String prop, String cmd, byte[] param) {
        if (!cmd.equals("GETRESPONSEBODY")) // response body requests are not logged
            Log.d(LOG_TAG, "devCtl: prop=" + prop + ",cmd=" + cmd + ",param=" + param);

        if (prop.compareTo("THREAD") == 0) {
            if (cmd.equals("self")) {
                Thread t = Thread.currentThread();
                return Long.toHexString(t.getId()).getBytes();
            } else if (cmd.equals("create")) {
                final byte[] threadParam = param;
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        try {
                            Log.i(LOG_TAG, "=== runThreadNative ===");
                            runThreadNative(threadParam);
                            Log.i(LOG_TAG, "=== runThreadNative done ===");
                        } catch (Throwable e) {
                            Log.e(LOG_TAG, android.util.Log.getStackTraceString(e));
                        }
                    }
                };
                t.start();
                return Long.toHexString(t.getId()).getBytes();
            } else {
                return null;
            }
        } else {
            return mDmeCallbackHandle.devCtl(prop, cmd, param);
        }

    }
    /**
     * This function reports status through the registered callback
     *
     * @param statusJob status code
     * @param param Status data according to different statusJob
     */
    public static void reportStatus (int statusJob, byte[] param) {
        mDmeCallbackHandle.reportStatus(statusJob, param);
    }

    /**
     * Passes a file transfer request to the registered callback.
     * @param execUri  The incoming uri exec by server
     * @param dmCorr  The optional correlator to pass to the system adapter
     * @param selectedIdxs  The selected indexes
     * @param pcb  The PCB data
     * @return  result from the callback
     */
    public static int QDMAFileTransferer(String execUri, String dmCorr, String selectedIdxs, byte[] pcb) {
        return mDmeCallbackHandle.QDMAFileTransferer(execUri, dmCorr, selectedIdxs, pcb);
    }

    /**
     * This function updates a vendor dropbox
     *
     * @param bIsEnabled
     *            whether the dropbox is enabled
     * @param strDropboxName
     *            dropbox path
     * @return native result code
     */
    public static int UpdateVendorDropboxNative(String strDropboxName, boolean bIsEnabled) {
        return doUpdateVendorDropboxNative(strDropboxName, bIsEnabled);
    }

    /**
     * This function returns check result of QCC vendor HAL
     *
     * @return native check result
     */
    public static boolean checkQCCVendorHalNative() {
        return doCheckQCCVendorHalNative();
    }

    /**
     * This function writes data into the vendor dropbox
     *
     * @param absoluteFileName
     *            file path
     * @param databuffer
     *            Data array to be written to file
     * @param buflength
     *            Whole length of data array
     * @param bUseFMQ
     *            whether FMQ is used for the write
     * @return native result code
     */
    public static int WriteDataToVendorDropboxNative(String absoluteFileName, byte[] databuffer, int buflength, boolean bUseFMQ) {
        return doWriteDataToVendorDropboxNative(absoluteFileName, databuffer, buflength, bUseFMQ);
    }

    public static int authStartCamp(String licenseSN, String enableList) {
        return doAuthStartCamp(licenseSN, enableList);
    }
    public static int authStopCamp(String licenseSN, String disabledList) {
        return doAuthStopCamp(licenseSN, disabledList);
    }
    public static boolean createDirPathToSystemDropboxNative(String absoluteFileDir) {
        return doCreateDirPathToSystemDropboxNative(absoluteFileDir);
    }

    private static native boolean doCheckQCCVendorHalNative();
    private static native int doUpdateVendorDropboxNative(String strDropboxName, boolean bIsEnabled);
    private static native int doInitEngineNative(boolean aCoopMode, String aWorkingDir,
            String aTreeStorageId, String aRecoveryStorageId);
    private static native void doExitEngineNative();
    private static native void doStartSessionNative(int sessionType, byte[] aParams);
    private static native void doPostEventNative(int evtCode, byte[] param);
    private static native int doNumberOfSessionsNative();
    private static native void doRunThreadNative(byte[] param);
    private static native String doGetQdmaDropboxRootPathNative();
    private static native String doMtreeGetNative(String aNodeURI);
    private static native int doMtreeSetNative(String aNodeURI, String aNodeData, int aNodeFormat,
            boolean aIsTransaction);
    private static native String doGetFwVNative();
    private static native String doGetVendorData(String param);
    private static native int doSetVendorData(String param, String datastring);
    private static native void doSetQccvndhalFormatNative(int format);
    private static native int doWriteDataToVendorDropboxNative(String absoluteFileName, byte[] databuffer, int buflength, boolean bUseFMQ);
    private static native int doAuthStartCamp(String licenseSN, String enableList);
    private static native int doAuthStopCamp(String licenseSN, String disabledList);
    private static native boolean doCreateDirPathToSystemDropboxNative(String absoluteFileDir);
}
