/*
 * Watches client "200"'s download directory and turns each file moved into it into a job action. A
 * ".req" file is parsed and checked against the acceptance policy and any running job, then handed
 * to QDMAJobManager to be set up and run. A ".cancel" file becomes a periodic-job cancellation.
 * init must run first: it sets the static context, handler and observer that the callback and
 * helpers read, and stop clears the context and app manager. For periodic requests a ".bak" copy
 * is kept under the app's files directory so it can be copied back when a newer request is
 * rejected.
 */
package com.qualcomm.qti.qdma.job;

import android.content.Context;
import android.os.FileObserver;
import android.os.Handler;

import com.qualcomm.qti.innodme.DMEFileService;
import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.app.ApplicationManager;
import com.qualcomm.qti.qdma.dme.DMENativeInterface;
import com.qualcomm.qti.qdma.dropbox.Dropbox;
import com.qualcomm.qti.qdma.filedelivery.FileDeliveryService;
import com.qualcomm.qti.qdma.filedelivery.RequestAcceptPolicy;
import com.qualcomm.qti.qdma.transfer.QDMATransferMetaHandler;
import com.qualcomm.qti.qdma.util.CommonFileObserver;
import com.qualcomm.qti.qdma.util.CommonFileObserverCB;
import com.qualcomm.qti.qdma.util.CommonFileOp;
import com.qualcomm.qti.qdma.util.DebugConf;
import com.qualcomm.qti.qdma.util.QDMAFileElementsStore;
import com.qualcomm.qti.qdma.util.Time;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class QDMAJobService
{
    static private final String LOG_TAG = "JobService";

    /**
     * Shared context set by init and nulled by stop; the callback and runQDMAJobReq pass it on to
     * QDMAJobManager, so any call made after stop hands null to the job manager.
     */
    static private Context mServiceCtxt = null;

    /**
     * Created by init and returned by getQDMAJobEventHandler, which therefore yields null before
     * the first init.
     */
    static private QDMAJobEventHandler mQDMAJobServiceHandler;
    static private ApplicationManager appMgr = null;
    /**
     * Built by init around client "200"'s download directory; stop only stops watching and keeps
     * the object, so startFileObserver can resume the same observer later.
     */
    static private CommonFileObserver mFileObser =null;

    /**
     * Created on the first getInstance call and kept for the life of the process; stop does not
     * clear it.
     */
    static private QDMAJobService mInstance = null;
    /**
     * Reset to SERVICE_START_STATUS by init and otherwise changed only through setServiceStatus;
     * stop leaves it unchanged.
     */
    private static int serviceState;

    /**
     * Service states 0 to 3, each an offset from SERVICE_START_STATUS; init writes only the first,
     * and the others reach serviceState through setServiceStatus.
     */
    public static final int SERVICE_START_STATUS = 0;
    public static final int SERVICE_DELIVERY_START = SERVICE_START_STATUS + 1;
    public static final int SERVICE_DELIVERY_DM_SESSION = SERVICE_START_STATUS + 2;
    public static final int SERVICE_DOWNLIAD_SESSION = SERVICE_START_STATUS + 3;

    public static QDMAJobService getInstance() {
        if (mInstance == null)
            mInstance = new QDMAJobService();
        return mInstance;
    }

    /**
     * The order matters: the observer must exist before startFileObserver runs, which otherwise
     * only logs an error and watches nothing. The QCC_STATUS system value is set to ACTIVE last,
     * after watching has begun.
     */
    public void init(Context ctxt) {
        Log.i(LOG_TAG, "init()");
        mServiceCtxt = ctxt;
        mQDMAJobServiceHandler = new QDMAJobEventHandler();
        appMgr = ApplicationManager.getInstance();
        mFileObser = new CommonFileObserver(mServiceCtxt, "200",
                Dropbox.getInstance().getClientDownloadDirectory("200").getAbsolutePath(),
                eventCb);
        startFileObserver("200");
        serviceState = SERVICE_START_STATUS;
        DMEFileService.setSystemDataNative("QCC_STATUS","ACTIVE");
    }

    /**
     * Undoes init: QCC_STATUS becomes INACTIVE, watching stops, and the job download data is
     * cleared while appMgr is still non-null, before both statics are dropped.
     */
    public void stop() {
        Log.d(LOG_TAG, "stop()");
        DMEFileService.setSystemDataNative("QCC_STATUS","INACTIVE");
        stopFileObserver();

        if (appMgr != null)
            appMgr.clearJobDlData();

        appMgr = null;
        mServiceCtxt = null;
    }

    public static Handler getQDMAJobEventHandler() {
        return mQDMAJobServiceHandler;
    }

    /**
     * Acts only on MOVED_TO, tested as a bit because the event mask may carry other flags. Only
     * files reported for client "200" are handled; every other event is logged at most and
     * ignored.
     */
    static CommonFileObserverCB eventCb =new CommonFileObserverCB() {
        @Override
        public void eventCBMethod(int event , String fileName, String clientId) {
            if ((event & FileObserver.MOVED_TO) != 0) {
                StringBuffer logMsg = new StringBuffer("file moved_t: ");
                logMsg.append(fileName).append(", clientID: ").append(clientId);
                Log.d(LOG_TAG, logMsg.toString());
                // Request path. Each early return below either reports a failure status to the job
                // manager or just logs, and only the running-job case cleans up and restores
                // files.
                if (fileName != null && (fileName.endsWith(".req")) &&
                        "200".equals(clientId)) {

                    QDMAJobManager jobManager = QDMAJobManager.getInstance();

                    // 1. parse the request file
                    JobRequest reqStruct = new JobRequest(fileName, false);

                    // 2.  check request format
                    if (!reqStruct.verifiedReq()) {
                        Log.e(LOG_TAG, "invalid request: ");
                        return;
                    }
                    // 3. check XTRA request have finished
                    if (!RequestAcceptPolicy.receivedXTRARequest(fileName)) {
                        Log.i(LOG_TAG, "Integrity job is not finished()");
                        jobManager.setQDMAJobFinalStatus(mServiceCtxt, clientId,
                                false, reqStruct.getVersion(), reqStruct.getHashKey(),
                                reqStruct.getTransactionID(), 469);
                        return;
                    }
                    // Debug override: a numeric XTRA status from DebugConf ends the request with
                    // that number as its status. The pattern allows an optional sign and digits,
                    // so "+12" is reported as 12 and "-5" as -5, while "abc" falls through to
                    // normal handling.
                    if (DMENativeInterface.IS_QUALCOMM_DEVICE) {
                        DebugConf debugConf = DebugConf.getInstance();
                        String testRet = debugConf.getXtraStatus();
                        if (testRet != null && testRet.matches("[+-]?\\d+")) {
                            Log.i(LOG_TAG, "test result return :" + testRet);
                            jobManager.setQDMAJobFinalStatus(mServiceCtxt, clientId,
                                    false, reqStruct.getVersion(), reqStruct.getHashKey(),
                                    reqStruct.getTransactionID(), Integer.parseInt(testRet));
                            return;
                        }
                    }

                    // 4. delete the pending XTRA or integrity request file
                    if (RequestAcceptPolicy.isXTRAIntegrityUpdated()) {
                        FileDeliveryService.deleteXTRAReqFile();
                    }else {
                        FileDeliveryService.deleteIntegrityReqFile();
                    }

                    // A positive periodic interval makes this a periodic request (reqType 1, job
                    // type 5). Anything else is on-demand (reqType 0), with the job type read from
                    // the request's throttleCategory field.
                    if (reqStruct.getPeriodicInterval() > 0) {
                        int reqType = 1;
                        int comingJobType = 5;   // periodic request
                        Log.d(LOG_TAG, "periodic request");

                        // A job already running for this type and category is reported with status
                        // 469. The new request is then deleted, and the stored backup is restored
                        // if no other .req is pending.
                        if (jobManager.isJobRunning(reqType, comingJobType)) {
                            Log.i(LOG_TAG, "active session already existed .");
                            jobManager.setQDMAJobFinalStatus(mServiceCtxt, clientId,
                                    false, reqStruct.getVersion(), reqStruct.getHashKey(),
                                    reqStruct.getTransactionID(), 469);
                            // 4. clean .req request file in service & restore previous file if exist
                            cleanReqAndReStoreFile(clientId, fileName);

                            return ;
                        }
                        // The request file must still be in the download directory when the job is
                        // set up; if it is gone, status 462 is reported and nothing else is
                        // touched.
                        if (!bReqFileExist(fileName)) {
                            jobManager.setQDMAJobFinalStatus(mServiceCtxt, clientId,
                                    false, reqStruct.getVersion(), reqStruct.getHashKey(),
                                    reqStruct.getTransactionID(), 462);
                            return ;
                        }
                        // Because reqType is 1 here, runQDMAJobReq saves a .bak copy of the
                        // request before the job starts.
                        runQDMAJobReq(jobManager, clientId, fileName, reqStruct, reqType, comingJobType);

                    }else {
                        int reqType =0;     // on demand request
                        int comingJobType = getCategoryFromReq(fileName);
                        Log.d(LOG_TAG, "on-demand request, comingJobType: "+ comingJobType);
                        if (jobManager.isJobRunning(reqType, comingJobType)) {
                            Log.i(LOG_TAG, "active session already existed .");
                            jobManager.setQDMAJobFinalStatus(mServiceCtxt, clientId,
                                    false, reqStruct.getVersion(), reqStruct.getHashKey(),
                                    reqStruct.getTransactionID(), 469);
                            // 4. clean .req request file in service & restore previous file if exist
                            cleanReqAndReStoreFile(clientId, fileName);
                            return ;
                        }
                        if (!bReqFileExist(fileName)) {
                            jobManager.setQDMAJobFinalStatus(mServiceCtxt, clientId,
                                    false, reqStruct.getVersion(), reqStruct.getHashKey(),
                                    reqStruct.getTransactionID(), 462);
                            return ;
                        }
                        runQDMAJobReq(jobManager, clientId, fileName, reqStruct, reqType, comingJobType);
                    }

                } else if (fileName != null && (fileName.endsWith(".cancel")) &&
                        "200".equals(clientId)) {

                    QDMAJobManager jobManager = QDMAJobManager.getInstance();
                    String key = getKeyFromReq(fileName);
                    String version = getVersionFromReq(fileName);
                    String transactionId = getTransactionIdFromReq(fileName);

                    String retKey = "";
                    // Legacy versions identify the job by the key field inside the file. Newer
                    // versions use the hash taken from the file name, e.g. "a-b-f00d.cancel" gives
                    // "f00d".
                    if (jobManager.isLegacyReq(version)) {
                        retKey = key;   // old version
                    }else {
                        retKey = getMd5Key(fileName);   // Md5 version
                    }

                    logMsg = new StringBuffer("cancellation request, retKey: ");
                    logMsg.append(retKey).append(", ver: ").append(version).append(", tnx :")
                            .append(transactionId);
                    Log.i(LOG_TAG, logMsg.toString());

                    jobManager.cancelQDMAJobPeriodic(mServiceCtxt, "200",
                            retKey, version, transactionId);
                }
            }
        }
    };

    /**
     * The clientID argument is used only in the log line, since the one observer always watches
     * client "200"'s directory.
     */
    public static void startFileObserver(String clientID) {
        StringBuffer logMsg2 = new StringBuffer("startFileObserver() clientID: ");
        logMsg2.append(clientID);
        Log.i(LOG_TAG, logMsg2.toString());
        if (mFileObser != null) {
            Log.i(LOG_TAG, "startFileObserver() --startWatching");
            mFileObser.startWatching();
        }else {
            Log.e(LOG_TAG, "startFileObserver() failed mFileObser is null");
        }
    }

    public static void stopFileObserver() {
        Log.i(LOG_TAG, "stopFileObserver() --stopWatching");
        if (mFileObser != null) {
            mFileObser.stopWatching();
        }
    }

    /**
     * The backup is stored before the job is set up, so a periodic request can be restored if a
     * later one is rejected. Only a positive reqType (1 from the callback) does this. Storing
     * first removes any older .bak, because storeReqFile itself deletes only stale .req files from
     * the store directory.
     */
    public static void runQDMAJobReq(QDMAJobManager job, String clientId, String fileName,
                                     JobRequest reqStruct, int reqType, int jobType) {

        // store .req file before runQDMAJob
        if (reqType > 0) {
            removeStoredReqFile(clientId);
            storeReqFile(mServiceCtxt, clientId, fileName);
        }

        // Without a parsed request, the job manager gets the full path under client "200"'s
        // download directory and the hash key cut from the file name. Otherwise it gets the parsed
        // JobRequest.
        if (reqStruct == null) {
            Log.d(LOG_TAG, "run legarcy setQdmaJobFromReq");
            String reqPath = Dropbox.getInstance().getClientDownloadDirectory(
                    "200").getAbsolutePath()
                    + File.separatorChar + fileName;
            String retKey = getMd5Key(fileName);
            job.setQdmaJobFromReq(mServiceCtxt,
                    clientId,
                    reqPath,
                    jobType, retKey);
        } else {
            Log.d(LOG_TAG, "run new setQdmaJobFromReq");
            job.setQdmaJobFromReq(mServiceCtxt, clientId, jobType, reqStruct);
        }

        // The job runs with the same reqType and jobType it was set up with.
        job.runQDMAJob(mServiceCtxt, clientId, reqType, jobType);

    }


    /**
     * The backup goes to <filesDir>/<clientId>; mkdir creates only that last directory level.
     * Stale .req files there are deleted first, then the request is copied from client "200"'s
     * download directory as "<fileName>.bak". The copy is made only when requestType is positive.
     * A missing or non-numeric field counts as 255 and is copied, while "requestType=0" is not.
     */
    public static void storeReqFile(Context mcontext, String clientId, String fileName) {

        String QdmaFileDir = ApplicationManager.getContext().getFilesDir().getAbsolutePath();

        File storeDir = new File(QdmaFileDir, clientId);
        StringBuffer logMsg = new StringBuffer("storeReqFile -storeDir: ");
        logMsg.append(storeDir.getAbsolutePath());
        Log.d(LOG_TAG, logMsg.toString());
        if (!storeDir.exists()) {
            storeDir.mkdir();
        }

        // clean old .req request file in service in case
        if (storeDir.exists()) {
            File[] mDirList = storeDir.listFiles();
            if (mDirList != null && mDirList.length > 0) {
                for (File entryFile : mDirList) {
                    if (entryFile.getName().endsWith(".req")) {
                        StringBuffer logMsg2 = new StringBuffer("oldReqFile and delete: ");
                        logMsg2.append(entryFile.toString());
                        Log.d(LOG_TAG, logMsg2.toString());
                        // delete
                        entryFile.delete();
                    }
                }
            }
        }

        // request file
        StringBuffer filePath = new StringBuffer(Dropbox.getInstance().
                getClientDownloadDirectory("200").getAbsolutePath());
        filePath.append(File.separatorChar).append(fileName);

        File srcFile =new File(filePath.toString());
        Log.d(LOG_TAG, "storeReqFile: "+ srcFile.toString());

        // check request type
        int reqType = getRequestTypeFromReq(fileName);
        if (reqType > 0) {
            CommonFileOp.cpReqFile(srcFile, storeDir.getAbsolutePath(),
                    fileName + ".bak");
        }else {
            Log.d(LOG_TAG, "storeReqFile failed, request file is overwritten");
        }
    }

    // re-store previous req-file for period request
    public static String reStoreReqFile(String clientId) {
        File bakFile = null;
        String storedFileName = null;

        String QdmaFileDir = ApplicationManager.getContext().getFilesDir().getAbsolutePath();

        File StoreDir = new File(QdmaFileDir, clientId);
        StringBuffer logMsg = new StringBuffer("reStoreReqFile -storeDir: ");
        logMsg.append(StoreDir.getAbsolutePath());
        Log.d(LOG_TAG, logMsg.toString());

        if (StoreDir.exists()) {
            File[] mDirList = StoreDir.listFiles();
            if (mDirList != null && mDirList.length > 0) {
                for (File entryFile : mDirList) {
                    if (entryFile.getName().endsWith(".bak")) {
                        Log.d(LOG_TAG, "find bak file: " + entryFile.toString());
                        bakFile = entryFile;
                        break;
                    }
                }
            }
        }

        if ((bakFile != null) && bakFile.exists()) {
            String retVal = CommonFileOp.getValueFromFile(bakFile.toString(),
                    "requestType");
            if (retVal == null) {
                Log.d(LOG_TAG, "restoreReq is corrupted");
                bakFile.delete();
                return storedFileName;
            }
            int ret = 255;  // legacy request type, as in getRequestTypeFromReq
            try {
                ret = Integer.parseInt(retVal);
            } catch (NumberFormatException e) {
                Log.w(LOG_TAG, "reStoreReqFile-Exception: " + e.toString());
            }
            if (ret == 0) {
                Log.d(LOG_TAG, "restoreReq , reqType -0, is corrupted");
                bakFile.delete();
                return storedFileName;
            }
            int idx = bakFile.getName().lastIndexOf(".");
            storedFileName = bakFile.getName().substring(0, idx);
            Log.d(LOG_TAG, "reStored fileName: "+ storedFileName);

            StringBuffer filePath = new StringBuffer(Dropbox.getInstance().
                    getClientDownloadDirectory("200").getAbsolutePath());
            filePath.append(File.separatorChar).append(storedFileName);

            File preReqFile =new File(filePath.toString());
            CommonFileOp.cpReqFile(bakFile, preReqFile);
        }else {
            Log.d(LOG_TAG, "restoreReq is not exist");
        }
        return storedFileName;
    }

    // remove req file when download session finished and stored data has already used
    public static void removeStoredReqFile(String clientId) {
        File bakFile = null;
        Log.i(LOG_TAG, "removeStoredReqFile");

        String QdmaFileDir = ApplicationManager.getContext().getFilesDir().getAbsolutePath();

        File StoreDir = new File(QdmaFileDir, clientId);
        StringBuffer logMsg = new StringBuffer("removeStoredReqFile -storeDir: ");
        logMsg.append(StoreDir.getAbsolutePath());
        Log.d(LOG_TAG, logMsg.toString());

        if (StoreDir.exists()) {
            File[] mDirList = StoreDir.listFiles();
            if (mDirList != null && mDirList.length > 0) {
                for (File entryFile : mDirList) {
                    if (entryFile.getName().endsWith(".bak")) {
                        bakFile = entryFile;
                        bakFile.delete();
                        break;
                    }
                }
            }
        }else {
            Log.d(LOG_TAG, "subdir is not exist");
        }
    }

    // clean req file request in service when finished
    public static void cleanReqClientSubDir(String cliendId) {
        Log.i(LOG_TAG, "cleanClientSubDir");

        File subDir = Dropbox.getInstance().getClientDownloadDirectory(cliendId);

        if (subDir.exists()) {
            File[] mDirList = subDir.listFiles();
            if (mDirList != null && mDirList.length > 0) {
                for (File entryFile : mDirList) {
                    if (entryFile.getName().endsWith(".req") || entryFile.getName().endsWith(".cancel")) {
                        Log.d(LOG_TAG, "delete: " + entryFile.toString());
                        entryFile.delete();
                    }
                }
            }
        }else {
            Log.i(LOG_TAG, "subdir is not exist");
        }
    }

    // clean req file request in service when finished
    public static void cleanReqClientSubDir(String cliendId, String exceptionFile) {
        Log.i(LOG_TAG, "cleanClientSubDir");

        File subDir = Dropbox.getInstance().getClientDownloadDirectory(cliendId);

        if (subDir.exists()) {
            File[] mDirList = subDir.listFiles();
            if (mDirList != null && mDirList.length > 0) {
                for (File entryFile : mDirList) {
                    if ((entryFile.getName().endsWith(".req") || entryFile.getName().endsWith(".cancel"))
                            && (!entryFile.getName().contains(exceptionFile))) {
                        Log.d(LOG_TAG, "delete: " + entryFile.toString());
                        entryFile.delete();
                    }
                }
            }
        }else {
            Log.d(LOG_TAG, "subdir is not exist");
        }
    }

    // clean req and file request in service when finished
    // restore previous req file
    public static void cleanReqAndReStoreFile(String cliendId, String filename) {

        boolean previousReq = false;

        Log.i(LOG_TAG, "cleanReqAndReStoreFile");

        File subDir = Dropbox.getInstance().getClientDownloadDirectory(cliendId);

        if (subDir.exists()) {
            File[] mDirList = subDir.listFiles();
            if (mDirList != null && mDirList.length > 0) {
                for (File entryFile : mDirList) {
                    if (entryFile.getName().contains(filename)) {
                        Log.i(LOG_TAG, "delete: " + entryFile.toString());
                        entryFile.delete();
                    }else if (entryFile.getName().endsWith(".req")) {
                        StringBuffer logMsg = new StringBuffer("previous req :");
                        logMsg.append(entryFile.getName());
                        Log.i(LOG_TAG, logMsg.toString());
                        previousReq = true;
                    }
                }
            }
            if (!previousReq) {
                // No other pending request, so restore the stored one for the next job
                reStoreReqFile(cliendId);
            }

        }else {
            Log.d(LOG_TAG, "subdir is not exist");
        }
    }

    // clean every meta file with the same client request
    public static void removeAllMetaFromClientID(Context context, String clientId) {
        StringBuffer logMsg = new StringBuffer("removeAllMetaFromClientID, clientID :");
        logMsg.append(clientId);
        Log.i(LOG_TAG, logMsg.toString());

        File dl_metadir = Dropbox.getInstance().getDownloadMetaDirectory();

        if (dl_metadir.exists()) {
            File[] mDirList = dl_metadir.listFiles();
            if (mDirList != null && mDirList.length > 0) {
                for (File entryMetaFile : mDirList) {
                    if (entryMetaFile.length() != 0) {
                        String sClientId = QDMATransferMetaHandler.getElementValueFromMeta(
                                entryMetaFile.getPath(), "clientID");

                        if ((clientId != null) && clientId.equals(sClientId)) {
                            StringBuffer logMsg2 = new StringBuffer("remove meta file :");
                            logMsg2.append(entryMetaFile.getName());
                            Log.d(LOG_TAG, logMsg2.toString());
                            entryMetaFile.delete();
                        }
                    }
                }
            }
        }
    }

    /**
     * Deletes at most one meta file: the first match that findMetaNameFromClientID reports,
     * resolved through Dropbox by name.
     */
    public static void removeCurrentMetaFromClientID(Context context, String clientId) {
        Log.i(LOG_TAG, "removeCurrentMetaFromClientID");

        String metaName = findMetaNameFromClientID(clientId);
        if (metaName != null) {
            File file = Dropbox.getInstance().getClientDownloadMetaFile(metaName);
            if (file != null) {
                StringBuffer logMsg = new StringBuffer("removeCurrentMetaFromClientID / file:");
                logMsg.append(file.getAbsolutePath());
                Log.i(LOG_TAG, logMsg.toString());
                file.delete();
            }
        }
    }

    /**
     * Returns the name of the first non-empty meta file whose clientID matches. It returns null
     * when none matches, when the directory is missing, or when clientId is null.
     */
    public static String findMetaNameFromClientID(String clientId) {
        StringBuffer logMsg = new StringBuffer("findMetaNameFromClientID, clientID :");
        logMsg.append(clientId);
        Log.i(LOG_TAG, logMsg.toString());
        String ret = null;

        File dl_metadir = Dropbox.getInstance().getDownloadMetaDirectory();

        if (dl_metadir.exists()) {
            File[] mDirList = dl_metadir.listFiles();
            if (mDirList != null && mDirList.length > 0) {
                for (File entryMetaFile : mDirList) {
                    if (entryMetaFile.length() != 0) {
                        String sClientId = QDMATransferMetaHandler.getElementValueFromMeta(
                                entryMetaFile.getPath(), "clientID");

                        if ((clientId != null) && clientId.equals(sClientId)) {
                            StringBuffer logMsg2 = new StringBuffer("find meta from ClientId :");
                            logMsg2.append(entryMetaFile.getName());
                            Log.d(LOG_TAG, logMsg2.toString());
                            ret = entryMetaFile.getName();
                            break;
                        }
                    }
                }
            }
        }
        return ret;
    }

    // get each key-pair from key of request.
    public static Map<String, String> getKeyPairMap(String key){
        Map<String, String> keyPair =new HashMap<>();

        Log.i(LOG_TAG, "getKeyPairMap, key : " + key);

        if(key != null){
            try{
                String keyPairSplit[] = key.split("&");
                if(keyPairSplit != null && keyPairSplit.length > 0){
                    for(String fullKey : keyPairSplit){
                        String[] ts = fullKey.split("=");
                        keyPair.put(ts[0], ts[1]);
                    }
                }
            }catch (ArrayIndexOutOfBoundsException e){
                Log.w(LOG_TAG, "legacy request, key : " + key);
            }
        }

        if(!keyPair.isEmpty()){
            for(String tr : keyPair.keySet()){
                Log.i(LOG_TAG, "getKeyPairMap= " + tr + " : " + keyPair.get(tr));
            }
        }
        return keyPair;
    }

    // get md5key from requested filename
    public static String getMd5Key(String filename){
        String md5Key = "";
        if(filename != null){
            String[] params = filename.split("-");
            if(params.length == 3){
                String[] keySplit=params[2].split("\\.");
                if(keySplit.length>0){
                    md5Key=keySplit[0];
                }else {
                    md5Key=params[2];
                }
            }
        }
        StringBuffer logMsg = new StringBuffer("getMd5Key= ");
        logMsg.append(md5Key);
        Log.i(LOG_TAG, logMsg.toString());
        return md5Key;
    }

    /**
     * No range check: any int is stored, not only the SERVICE_* constants.
     */
    public static void setServiceStatus(int status)
    {
        serviceState = status;
    }

    public static int getServiceStatus()
    {
        return serviceState;
    }


    /**
     * Reads requestType from the file in client "200"'s download directory. It returns 255 for a
     * null name, a missing field or a non-numeric value, so only an explicit number changes the
     * result.
     */
    private static int getRequestTypeFromReq(String fileName) {
        int ret = 255;  // legacy request type
        if (fileName == null)
            return ret;

        StringBuffer filePath = new StringBuffer(Dropbox.getInstance().
                getClientDownloadDirectory("200").getAbsolutePath());
        filePath.append(File.separatorChar).append(fileName);
        String retVal = CommonFileOp.getValueFromFile(filePath.toString(),
                "requestType");
        if (retVal != null) {
            try {
                ret = Integer.parseInt(retVal);
            } catch (NumberFormatException e) {
                Log.w(LOG_TAG, "getRequestTypeFromReq-Exception: " + e.toString());
            }
        }

        StringBuffer logMsg = new StringBuffer("getRequestTypeFromReq ret: ");
        logMsg.append(ret);
        Log.i(LOG_TAG, logMsg.toString());

        return ret;
    }

    // Get key field from the request file
    private static String getKeyFromReq(String fileName) {
        String retVal="";
        if (fileName == null)
            return retVal;

        StringBuffer filePath = new StringBuffer(Dropbox.getInstance().
                getClientDownloadDirectory("200").getAbsolutePath());
        filePath.append(File.separatorChar).append(fileName);
        retVal = CommonFileOp.getValueFromFile(filePath.toString(),
                "key");

        StringBuffer logMsg = new StringBuffer("getKeyFromReq ret: ");
        logMsg.append(retVal);
        Log.i(LOG_TAG, logMsg.toString());
        return retVal;
    }

    // Get version field from the request file
    private static String getVersionFromReq(String fileName) {
        String retVal="";
        if (fileName == null)
            return retVal;

        StringBuffer filePath = new StringBuffer(Dropbox.getInstance().
                getClientDownloadDirectory("200").getAbsolutePath());
        filePath.append(File.separatorChar).append(fileName);
        retVal = CommonFileOp.getValueFromFile(filePath.toString(),
                "version");

        StringBuffer logMsg = new StringBuffer("getVersionFromReq ret: ");
        logMsg.append(retVal);
        Log.i(LOG_TAG, logMsg.toString());
        return retVal;
    }

    // Get transaction ID field from the request file
    private static String getTransactionIdFromReq(String fileName) {
        String retVal="";
        if (fileName == null)
            return retVal;

        StringBuffer filePath = new StringBuffer(Dropbox.getInstance().
                getClientDownloadDirectory("200").getAbsolutePath());
        filePath.append(File.separatorChar).append(fileName);
        retVal = CommonFileOp.getValueFromFile(filePath.toString(),
                "transactionID");

        StringBuffer logMsg = new StringBuffer("getTransactionIdFromReq ret: ");
        logMsg.append(retVal);
        Log.i(LOG_TAG, logMsg.toString());
        return retVal;
    }

    // Get job category field from the request file
    private static int getCategoryFromReq(String fileName) {
        int type = 1;

        if (fileName == null)
            return type;

        StringBuffer filePath = new StringBuffer(Dropbox.getInstance().
                getClientDownloadDirectory("200").getAbsolutePath());
        filePath.append(File.separatorChar).append(fileName);
        String retVal = CommonFileOp.getValueFromFile(filePath.toString(),
                "throttleCategory");
        if (retVal != null) {
            if (retVal.contains("NAVIC_EPH")) {
                type = 2;
            }else if (retVal.contains("INT")) {
                type = 3;
            }else if (retVal.contains("QSM")) {
                type = 4;
            }
        }

        StringBuffer logMsg = new StringBuffer("getCategoryFromReq ret: ");
        logMsg.append(type);
        Log.i(LOG_TAG, logMsg.toString());

        return type;
    }

    /**
     * Stores the current time-zone-aware time under "7353" and the interval under "7880". An
     * IOException from either store is printed and swallowed, so the first value may be saved
     * without the second.
     */
    private static void setPeriodicInfo(int periodicInt) {
        Log.i(LOG_TAG, "setPeriodicInfo periodicInt: " + periodicInt);

        try {
            long currentTime = Time.getCurrentTime_TimeZoneAware();
            QDMAFileElementsStore fileelementsStore = QDMAFileElementsStore.getmInstance();
            fileelementsStore.storeTSData("7353",
                    Long.toString(currentTime), 0);

            fileelementsStore.storeTSData("7880",
                    Integer.toString(periodicInt), 0);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks only in client "200"'s download directory, whatever client the request came from.
     */
    private static boolean bReqFileExist(String fileName) {
        String reqPath = Dropbox.getInstance().getClientDownloadDirectory(
                "200").getAbsolutePath()
                + File.separatorChar + fileName;
        File reqFile = new File(reqPath);
        if (!reqFile.exists()) {
            Log.d(LOG_TAG, "bReqFileExist() -- not exists req file.");
            return false;
        }
        return true;
    }
}
