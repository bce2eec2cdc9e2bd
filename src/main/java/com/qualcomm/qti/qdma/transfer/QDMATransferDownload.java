/*
 * Runs one batch of file-download requests handed over by the device-management session and
 * reports one combined result back to the native layer. QDMATransferDownloadSetData must run
 * first: it stores the batch and correlator and creates the response and manager lists that
 * QDMATransferDownloadStart fills. Start sorts each request into one of three groups: expired,
 * waiting for another network, or queued on the Volley request queue. Each request that passes the
 * null check gets a QDMATransferResponse in aDlResponse, and the setDLRequestCb callback completes
 * the queued ones. When no response is left at code 0, or at once if nothing was queued,
 * sendCombineResult joins the results, schedules a retry for waiting requests and answers the
 * native side.
 */
package com.qualcomm.qti.qdma.transfer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.android.volley.Request;
import com.qualcomm.qti.innodme.DMEFacade;
import com.qualcomm.qti.innodme.DMEFileService;
import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qcceventlog.EventLogger;
import com.qualcomm.qti.qcceventlog.QCCEventLog;
import com.qualcomm.qti.qcceventlog.QccsEvents;
import com.qualcomm.qti.qdma.app.ApplicationManager;
import com.qualcomm.qti.qdma.app.OperationMode;
import com.qualcomm.qti.qdma.collector.Collector;
import com.qualcomm.qti.qdma.dme.DMENativeInterface;
import com.qualcomm.qti.qdma.dropbox.Dropbox;
import com.qualcomm.qti.qdma.filedelivery.RequestAcceptPolicy;
import com.qualcomm.qti.qdma.job.JobUtils;
import com.qualcomm.qti.qdma.job.QDMAJobManager;
import com.qualcomm.qti.qdma.job.QDMAJobService;
import com.qualcomm.qti.qdma.uploader.UploaderPolicy;
import com.qualcomm.qti.qdma.util.DebugConf;
import com.qualcomm.qti.qdma.util.NetworkStat;
import com.qualcomm.qti.qdma.util.QDMAEmbargoesList;
import com.qualcomm.qti.qdma.util.QDMAFileElementsStore;
import com.qualcomm.qti.qdma.util.Time;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class QDMATransferDownload {
    private Context mContext;
    private static final String LOG_TAG = "TransferDownload";
    /**
     * Shared instance returned by getInstance; the public constructor can still create separate
     * objects that do not share the instance fields.
     */
    private static QDMATransferDownload mInstance = null;
    /**
     * Static, so the correlator from the latest SetData call is used by every response and by the
     * native reply, including replies sent later from the download callback.
     */
    private static String dmCorrelator;
    private static String attemptUrl = null;
    /**
     * Network type read once per session and compared with each request's connType; 0 is mobile
     * and 1 is Wi-Fi, matching the ConnectivityManager constants.
     */
    private int currentNetworkType;
    final public String PREFS_KEY_PROGRESS = "Progress";
    final public String PREFS_KEY_LASTMODIFIED = "LastModified";
    private int requestTotalCnt = 0;

    /**
     * Delay handed to the CCP scheduler: 3600 unless a waiting request carries a smaller
     * connTimer, in which case the smallest one wins.
     */
    private int nCCPTime = 3600;

    /**
     * Requests of the current batch, replaced on each SetData call and read by both Start and
     * noNetworkHandler.
     */
    private ArrayList<QDMATransferContantData> aDlDataSet = null;
    /**
     * One response per processed request, in batch order; a result code of 0 marks a download
     * still in flight.
     */
    private ArrayList<QDMATransferResponse> aDlResponse = null;

    private final String QDMA_VERSION_NODE = "./DevInfo/Ext/Qcc/Version";
    private final String QDMA_AUTHNAME_NODE = "./DMAcc/AppAuth/Client/AAuthName";

    /**
     * Keeps a manager for each queued download for the rest of the session.
     */
    private ArrayList<QDMATransferRequestManager> aRequestManagerList = null;

    public QDMATransferDownload(Context context) {
        mContext = context;
    }

    /**
     * Creates the instance on the first call; synchronized so two threads cannot both create one.
     * Context arguments on later calls are ignored.
     */
    public synchronized static QDMATransferDownload getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new QDMATransferDownload(context);
        }
        return mInstance;
    }

    /**
     * Stores the list of download requests and the DM correlator for the next
     * QDMATransferDownloadStart() call.
     * @param correlator        : DM session correlator
     * @param data              : list of download requests
     * @return false if the list is null
     */
    public boolean QDMATransferDownloadSetData(String correlator, Object data) {
        // The cast is checked only against ArrayList at run time, so any other object type throws
        // a ClassCastException here. The correlator is stored even when the list is null.
        aDlDataSet = (ArrayList<QDMATransferContantData>) data;
        dmCorrelator = correlator;
        if (aDlDataSet == null) {
            return false;
        }
        requestTotalCnt = aDlDataSet.size();
        // Each batch starts with empty lists, so responses and managers from an earlier batch
        // never mix into this one.
        aRequestManagerList = new ArrayList<QDMATransferRequestManager>();
        aDlResponse = new ArrayList<QDMATransferResponse>();
        return true;
    }

    /**
     * Processes the stored batch in one pass and returns without waiting for the downloads; their
     * results arrive later through setDLRequestCb.
     */
    public void QDMATransferDownloadStart() {
        try {
            int restoredConnType;
            Log.i(LOG_TAG, "TransferDownloadStart :" + aDlDataSet.size());
            // Reset so that a short timer from an earlier session does not carry over into this
            // one.
            nCCPTime = 3600;
            // An empty batch still reports: status 699 for any active XTRA job, then an empty
            // combined result.
            if(aDlDataSet.size() == 0) {
                xtraJobStatus("200", 699, null);
                sendCombineResult();
                return;
            }
            Boolean bUrlExisted = false;
            QDMATransferStatusCode.getmInstance();
            currentNetworkType = NetworkStat.getActiveNetwork(mContext);
            // Only Wi-Fi and mobile data count as usable. Any other type, or no network at all,
            // sends the whole batch through noNetworkHandler instead.
            if(currentNetworkType != ConnectivityManager.TYPE_WIFI &&
               currentNetworkType != ConnectivityManager.TYPE_MOBILE ) {
                noNetworkHandler();
                sendCombineResult();
                return;
            }
            for (int i = 0; i < aDlDataSet.size(); i++) {
                String url = aDlDataSet.get(i).getUri();
                String name = aDlDataSet.get(i).getFileName();
                String idx = aDlDataSet.get(i).getIdx();
                String connType = aDlDataSet.get(i).getConnType();
                String clientid = aDlDataSet.get(i).getClientId();
                String clientVer = aDlDataSet.get(i).getClientVer();
                String reqType = aDlDataSet.get(i).getreqType();
                String reqSender = aDlDataSet.get(i).getreqSender();

                // Entries missing any of these are skipped without a response, so they neither
                // appear in the combined result nor hold back its completion.
                if(idx == null || clientid == null ||  url == null) {
                    Log.e(LOG_TAG, "idx or clientId or url is null, idx: " + idx + " clientId: " + clientid);
                    continue;
                }

                StringBuffer logMsg = new StringBuffer("idx:").append(idx);
                // Only the first 128 characters of the url are logged; a 300-character url shows
                // just its first 128.
                logMsg.append("/ url").append(url.substring(0, Math.min(url.length(), 128)).replace("qdma","qcc"));
                logMsg.append("... / name:").append(name).append(" /connType:").append(connType);
                logMsg.append(" /clientid:").append(clientid).append(" /version:").append(clientVer);
                logMsg.append(" /reqType:").append(reqType).append(" /reqSender:").append(reqSender);
                Log.i(LOG_TAG, logMsg.toString());

                // The session-start event is sent once per valid entry, and each event carries the
                // total batch size.
                QccsEvents.qccEventPayloads.Builder message = QccsEvents.qccEventPayloads.newBuilder();
                message.setNumberOfUploadURL(aDlDataSet.size());
                QCCEventLog.sendEvent("qti.qcc.system", "AIOFileDLSessionStart",
                        EventLogger.EventType.INFO, ByteBuffer.wrap(message.build().toByteArray()));


                // Missing values default to reqType 0, reqSender 0 (the native sender) and
                // connType 2, which the network check below treats as any network.
                if(reqType == null) reqType = "0";
                if(reqSender == null) reqSender = "0";
                if(connType == null) connType = "2";

                QDMATransferResponse resObj = null;
                boolean bRequestExpired = false;
                boolean bNetworkWaiting = false;

                // Client 200 (XTRA) skips the expiry check. Any other request whose wait timer in
                // its meta file has run out gets 407, loses its meta file and is not downloaded.
                if(!clientid.equals("200")) {
                    if(true == QDMATransferMetaHandler.bExpiredRequestTimer(Dropbox.getInstance().getClientDownloadMetaPath(idx))) {
                        bRequestExpired = true;
                        resObj = makeResponse(idx, clientid, Integer.parseInt(reqType), Integer.parseInt(connType),
                                Integer.parseInt(reqSender),
                                407, // request wait timer expired
                                true,
                                dmCorrelator,
                                1,
                                2,
                                currentNetworkType);
                        removeDownloadMeta(idx);
                    }
                }

                if (!bRequestExpired){
                    restoredConnType = Integer.parseInt(connType);
                    // Only connType 0 or 1 binds a request to one network. Values 2 (any) and the
                    // waiting values 3 and 4 pass through and are downloaded on whichever network
                    // is up.
                    if(!clientid.equals("200") && currentNetworkType != restoredConnType && restoredConnType < 2){ // request bound to the other network type
                        Log.i(LOG_TAG, "currentConnTyp isn't the same as request's connType  ");
                        // Example: on Wi-Fi (type 1), a request with connType 0 gets 452 and its
                        // meta connType becomes 4. After a later successful download, the callback
                        // restores 4 % 2 = 0.
                        if(currentNetworkType == ConnectivityManager.TYPE_WIFI){ // if wifi -> data, register request as data type
                            resObj = makeResponse(idx, clientid, Integer.parseInt(reqType), Integer.parseInt(connType),
                                    Integer.parseInt(reqSender),
                                    452,
                                    true,
                                    dmCorrelator,
                                    1,
                                    2,
                                    currentNetworkType);
                            QDMATransferMetaHandler.replaceSelectedElementFromMetaFile(Dropbox.getInstance().
                                            getClientDownloadMetaPath(String.valueOf(idx)), "connType",
                                    "4");  // Update request type, 4: data_wait
                            bNetworkWaiting = true;
                        }else{ // If data -> wifi, register request as wifi type
                            // On mobile data (type 0), a request with connType 1 gets 451 and meta
                            // connType 3, which the callback restores as 3 % 2 = 1.
                            resObj = makeResponse(idx, clientid, Integer.parseInt(reqType), Integer.parseInt(connType),
                                    Integer.parseInt(reqSender),
                                    451,
                                    true,
                                    dmCorrelator,
                                    1,
                                    2,
                                    currentNetworkType);
                            QDMATransferMetaHandler.replaceSelectedElementFromMetaFile(Dropbox.getInstance().
                                            getClientDownloadMetaPath(String.valueOf(idx)), "connType",
                                    "3");  // Update request type, 3: wifi_wait
                            bNetworkWaiting = true;
                        }
                    }
                }

                // Only requests that are neither expired nor waiting are downloaded, and any one
                // of them means the callback, not this method, sends the result.
                if (!bRequestExpired && !bNetworkWaiting ) {
                    bUrlExisted = true;
                    QDMATransferRequestManager reqMgrObj = new QDMATransferRequestManager(mContext);
                    QDMATransferStreamVolleyRequest reqobj;
                    HashMap<String, String> headers = new HashMap<String, String>();
                    QDMATransferUserAgent iUserAgent = new QDMATransferUserAgent();

                    String transactionId = null;
                    String key = null;
                    String userAgent;

                    // For XTRA, the user agent uses the active job's context and request source,
                    // and the saved file name is replaced by the job's return key. Other clients
                    // send no context or source.
                    if (clientid.equals("200")) {
                        // Marks the job service as busy with a download; sendCombineResult and
                        // xtraJobStatus set it back to the start status.
                        QDMAJobService.setServiceStatus(QDMAJobService.SERVICE_DOWNLIAD_SESSION);
                        QDMAJobManager jobManager = QDMAJobManager.getInstance();
                        int jobType = jobManager.getJobActiveRunningType();
                        String strCtx = jobManager.getQDMAJobContext(jobType);
                        String strReqSrc = jobManager.getQDMAJobReqSrc(jobType);
                        userAgent = iUserAgent.makeUserAgent(strCtx, dmCorrelator, currentNetworkType, strReqSrc );
                        jobManager.restoreQDMAJobReqSrc(jobType);
                        name = jobManager.getQDMAJobRetKey(jobType);
                        Log.i(LOG_TAG, "XTRA dl name :" + name );
                        // attemptUrl is static and holds the full url, expires part included, of
                        // the most recently queued XTRA request. xtraJobStatus saves it on success.
                        attemptUrl = url;
                    } else {
                        userAgent = iUserAgent.makeUserAgent(null, dmCorrelator, currentNetworkType, null );
                    }
                    Log.i(LOG_TAG, "DL User-Agent :" + userAgent );
                    headers.put("User-Agent", userAgent);

                    JobUtils jobUtils = JobUtils.getInstance(ApplicationManager.getContext());
                    // The request is sent without the expires part of the url; for XTRA, the full
                    // url stays in attemptUrl.
                    String urlWithOutExpires = jobUtils.getUrlwithOutExpires(url);
                    // When the device flag is set, a non-null test url from DebugConf replaces the
                    // XTRA url.
                    if(DMENativeInterface.IS_QUALCOMM_DEVICE && clientid.equals("200"))
                    {
                            DebugConf debugConf = DebugConf.getInstance();
                            String xcurl = debugConf.getTestXtraDLUrl();
                            if(xcurl != null)
                                urlWithOutExpires = xcurl;
                    }
                    Log.i(LOG_TAG, "request url: " + urlWithOutExpires);
                    // The transactionId argument is null here. setDLRequestCb receives the
                    // request's tag, which is matched against the responses in aDlResponse.
                    reqobj = reqMgrObj.QDMAStartRequest(
                            Request.Method.GET,
                            urlWithOutExpires,
                            name,
                            idx,
                            connType,
                            Integer.parseInt(reqSender),
                            clientid,
                            setDLRequestCb,
                            headers,
                            transactionId,
                            null);
                    QDMATransferVolleyRequestQueue.getInstance(mContext).addToRequestQueue(reqobj);

                    // Result 0 with getResponsed false leaves this response pending, which holds
                    // back sendCombineResult until the callback sets a code.
                    resObj = makeResponse(idx, clientid,Integer.parseInt(reqType), Integer.parseInt(connType),
                            Integer.parseInt(reqSender),
                            0, // process request
                            false,
                            dmCorrelator,
                            0,
                            2,
                            currentNetworkType);
                    aRequestManagerList.add(reqMgrObj);
                }

                // Expired requests are left out of the minimum. For example, timers 1800 and 600
                // across two requests leave nCCPTime at 600.
                if (!bRequestExpired) {
                    String connTymer = aDlDataSet.get(i).getConnTimer();
                    if(connTymer != null){
                        // nCCPTime keeps the smallest connTimer seen, starting from 3600. It is
                        // reset at the start of each session.
                        if(nCCPTime > Integer.parseInt(connTymer)) {
                            nCCPTime = Integer.parseInt(connTymer);
                        }
                    }
                }
                // Each entry that passed the null check adds exactly one response here, including
                // the expired and waiting ones.
                aDlResponse.add(resObj);
            }
            // With no download queued, no callback will come, so the combined result is sent right
            // away.
            if(bUrlExisted == false){
                sendCombineResult();
            }
        } catch (Exception e) {
            // Any exception, including a NumberFormatException from the parsed fields, reports 699
            // for the active XTRA job and sends the responses collected so far.
            e.printStackTrace();
            xtraJobStatus("200", 699, null);
            sendCombineResult();
        }
    }

    private void sendCombineResult(){
        // Joins each response's combined result with ";" in batch order, so two responses give
        // "first;second". An empty list yields an empty string, which is still sent.
        Iterator<QDMATransferResponse> iter = aDlResponse.iterator();
        List<String> list = new ArrayList<String>();

        while (iter.hasNext()) {
            String item = iter.next().getCombineResult();
            list.add(item);
        }

        String sCombine = TextUtils.join(";", list);
        // The retry schedule is set before the native reply, and the service status returns to
        // start afterwards.
        setCCPScheduleFromString(sCombine);

        sendDLResultMsgToHandler(200, sCombine);
        QDMAJobService.setServiceStatus(QDMAJobService.SERVICE_START_STATUS);
    }

    public void sendDLResultMsgToHandler(int resultCode, String result){
      // Code 200 passes the combined string with type 1; any other code sends type 2 with no data.
      // Both use the file-download root node and the stored correlator.
      if(resultCode == 200) {
          DMENativeInterface.QDMAFileTransferResponse(1, result, "./Qcc/File/D", dmCorrelator);
      }
      else {
          DMENativeInterface.QDMAFileTransferResponse(2, null, "./Qcc/File/D", dmCorrelator);
      }
    }

    /**
     * Chooses which network the retry waits for by searching the combined string as text. A 453,
     * or both 451 and 452, gives mode 2. Only 452 gives mode 0, only 451 gives mode 1, and none of
     * them schedules nothing.
     */
    private void setCCPScheduleFromString(String result) {
        int nNeedWiFi = 0;
        int nNeedData = 0;

        if (result.contains(String.valueOf(453))){  // all type is waiting
            Log.i(LOG_TAG, "all netType is waiting ");
            QDMATransferCCPScheduler.setCCPSchedule(mContext, 2, nCCPTime);
        }else {
            if (result.contains(String.valueOf(451))) {
                nNeedWiFi++;
            }

            if (result.contains(String.valueOf(452))) {
                nNeedData++;
            }
            Log.i(LOG_TAG, "nNeedWiFi:" + nNeedWiFi + " nNeedData:" + nNeedData);

            if (nNeedWiFi > 0 && nNeedData > 0 ){ // both types are waiting
                QDMATransferCCPScheduler.setCCPSchedule(mContext, 2, nCCPTime);
                return;
            }

            if (nNeedData > 0) {
                Log.i(LOG_TAG, "data type is waiting ");
                QDMATransferCCPScheduler.setCCPSchedule(mContext, 0, nCCPTime);
            }else if (nNeedWiFi > 0) {
                Log.i(LOG_TAG, "wifi type is waiting ");
                QDMATransferCCPScheduler.setCCPSchedule(mContext, 1, nCCPTime);
            }
        }
    }


    private void setStatusToNode(String idx, int statusValue){
        // The node path is built from idx; for example, idx "7" writes to "./Qcc/File/D/7/Status".
        String statusnode= "./Qcc/File/D/"+idx+"/Status";
        DMEFacade.mtreeSetNative(statusnode, String.valueOf(statusValue), 5, false);
    }

    /**
     * Records the download time under the client id; for client 200, the key depends on the active
     * XTRA job type.
     */
    private void setCurrentTimeStore(String clientid, String timestamp){
        StringBuffer logMsg = new StringBuffer("setCurrentTimeStore clientid: ");
        logMsg.append(clientid).append(", timestamp:").append(timestamp);
        Log.d(LOG_TAG, logMsg.toString());
        try {
            QDMAFileElementsStore fileelementsStore = QDMAFileElementsStore.getmInstance();
            if(clientid.equals("200")) {
                QDMAJobManager jobManager = QDMAJobManager.getInstance();
                int jobType = jobManager.getJobActiveRunningType();
                String xtraType= clientid;
                // map the active XTRA job type to its timestamp key
                switch(jobType) {
                    case 1 : xtraType = "5849";
                        break;
                    case 2 : xtraType = "5856";
                        break;
                    case 3 : xtraType = "5854";
                        break;
                    case 4 : xtraType = "5845";
                        break;
                    default:
                        break;
                }
                StringBuffer logMsg2 = new StringBuffer("setCurrentTimeStore activeJobType: ");
                logMsg2.append(jobType).append(", xtraType:").append(xtraType);
                Log.d(LOG_TAG, logMsg2.toString());
                fileelementsStore.storeTSData(xtraType, timestamp, 0);
            }else{
                fileelementsStore.storeTSData(clientid, timestamp, 0);
            }

        } catch (IOException e) {
            // Store failures are only printed, so the download result is still reported.
            e.printStackTrace();
        }
    }

    /**
     * Writes the outcome of a native-sender request as a status file in the client's download
     * directory, then runs the follow-ups for particular clients.
     */
    private void setStatusForNativeSender(String idx, String clientid, int code, String httpResp){
        try{
            // Key and version come from the request's K and V nodes in the DM tree and become part
            // of the status file name.
            String key= DMEFacade.mtreeGetNative("./Qcc/File/D/"+idx+"/K");
            String version= DMEFacade.mtreeGetNative("./Qcc/File/D/"+idx+"/V");
            File curClidDir= Dropbox.getInstance().getClientDownloadDirectory(clientid);

            // A missing directory is created, and it is registered as a vendor dropbox only when
            // creation succeeds.
            if(!curClidDir.exists() && DMEFacade.createDirPathToSystemDropboxNative(curClidDir.getAbsolutePath()))
                Collector.UpdateVendorDropbox(clientid, curClidDir.getAbsolutePath(), true);

            File dir= curClidDir;
            File [] files = dir.listFiles();

            // listFiles returns null when the directory cannot be read; then no status is written
            // at all.
            if(files == null){
                Log.e(LOG_TAG, "setStatusForNativeSender - need to check security policies or permission");
                return;
            }

            File statusFile;
            // Removes earlier success markers. A file named "7-1-k-200" is deleted, while names
            // ending in another number or in a non-numeric part are kept.
            for(File file : files){
                statusFile = file;
                String [] params = file.getName().split("-");
                Log.i(LOG_TAG, "setStatusForNativeSender statusFile:"+ statusFile.getName() + " last param:" + params[params.length-1]);
                if(TextUtils.isDigitsOnly(params[params.length-1])){ // check status code is numerical, if not skip it
                    if(params[params.length-1].equals("200")){ // delete 200 code file if it exists.
                        statusFile.delete();
                        Log.i(LOG_TAG, "setStatusForNativeSender, statusFile : " + statusFile.getName() + "is deleted");
                    }
                }
            }

            StringBuffer statusFileBuilder = new StringBuffer();
            final int clientId = 100;
            // XTRA status goes through xtraJobStatus together with the response body. Other
            // clients get an empty file named client-version-key-code and a status event.
            if(clientid.equals("200")){
                xtraJobStatus(clientid,code, httpResp);
            }else{
                statusFileBuilder.append(clientid).append("-").append(version).append("-").append(key).append("-").append(code);
                Log.i(LOG_TAG, "setStatusForNativeSender statusFile:" + statusFileBuilder.toString());
                statusFile = Dropbox.getInstance().getClientDownloadFile(clientid, statusFileBuilder.toString());
                statusFile.createNewFile();

                QccsEvents.qccEventPayloads.Builder message = QccsEvents.qccEventPayloads.newBuilder();
                message.setAioStatusCode(code);
                QCCEventLog.sendEvent("qti.qcc.system", "AIODLStatus",
                                                           EventLogger.EventType.INFO, ByteBuffer.wrap(message.build().toByteArray()));
            }

            // Client 51 also gets the code written as one byte into the same file. Only the low 8
            // bits survive, so 404 is stored as 0x94.
            if(clientid.equals(Integer.toString(51))){
                byte[] statusByte = new byte[1];
                statusByte[0] = (byte)code;
                File dstFile = Dropbox.getInstance().getClientDownloadFile(clientid, statusFileBuilder.toString());
                DMEFacade.WriteDataToVendorDropboxNative(dstFile.getAbsolutePath(), statusByte, statusByte.length, false);
            }

            // Client 100 marks the embargo list as updated, then turns off all collectors if the
            // resulting state is restricted.
            if(clientid.equals(Integer.toString(clientId))){
                QDMAEmbargoesList.updateEmbargoesUpdateDone(ApplicationManager.getContext());
                OperationMode opMode = OperationMode.getInstance();
                if(opMode.isRestrictedEmbargoesState(ApplicationManager.getContext()))
                    Collector.forceDisabledAllCollectors();
            }
        } catch (Exception e) {
            // Failures are printed and swallowed, so the callback goes on with the remaining
            // responses.
            e.printStackTrace();
        }
    }

    private void removeDownloadMeta(String metaName) {
        // Deletes the request's meta file if it exists; a failed delete only logs a warning.
        File metaFile = Dropbox.getInstance().getClientDownloadMetaFile(metaName);

        if(metaFile != null && metaFile.exists()) {
            if(metaFile.delete()) {
              Log.d(LOG_TAG, "removeDownloadMeta removed: " + metaName);
            }
            else {
              Log.w(LOG_TAG, "removeDownloadMeta remove failed: " + metaName);
            }
        }
    }

    /**
     * Called once per finished download with the request tag. It updates the matching response,
     * then scans all responses to decide whether the batch is complete.
     */
    QDMATransferRequestCB setDLRequestCb = new QDMATransferRequestCB() {
        @Override
        public void resultCBMethod( Object Tag, int statusCode, int contentSize, String httpRespBody) {
            boolean bSendReport = true;
            int checkRet = 0;
            for (int i = 0; i < aDlResponse.size(); i++) {
                // Matching is done on the tag's string form, and every response that matches is
                // updated.
                if(aDlResponse.get(i).existTag(Tag.toString())){
                    String tagName = aDlResponse.get(i).getTagname();
                    aDlResponse.get(i).setResCode(statusCode);
                    aDlResponse.get(i).setCombineResult(tagName, statusCode);
                    // Codes other than 200 are divided by 10000, so 4041234 becomes 404. A code
                    // from 2000000 to 2009999 also becomes 200 and counts as success.
                    int responseCode;
                    if(statusCode == 200) {
                        responseCode = statusCode;
                    }
                    else {
                        responseCode = statusCode/10000;
                    }
                    StringBuffer logMsg = new StringBuffer("statusCode: ").append(statusCode);
                    logMsg.append(", responseCode:").append(responseCode);
                    Log.d(LOG_TAG, logMsg.toString());
                    // On success, the time is stored, a waiting connType is restored, and the
                    // session is recorded with the real content size. On failure, the session gets
                    // the reduced code and size 0.
                    if(responseCode == 200 ) {
                        String currentTime_tz = Long.toString(Time.getCurrentTime_TimeZoneAware());
                        setCurrentTimeStore(aDlResponse.get(i).getClientid(), currentTime_tz);
                        if (aDlResponse.get(i).getReqType() > 0)
                            QDMATransferMetaHandler.replaceSelectedElementFromMetaFile(Dropbox.getInstance().
                                    getClientDownloadMetaPath(tagName), "timestamp", currentTime_tz);
                        // Waiting values map back by parity: 3 % 2 = 1 (Wi-Fi) and 4 % 2 = 0
                        // (mobile data).
                        if (aDlResponse.get(i).getConnType() > 2) {
                            int restoredConnType = aDlResponse.get(i).getConnType() % 2;
                            StringBuffer logMsg2 = new StringBuffer("setDLRequestCb index:").append(i);
                            logMsg2.append(", getConnType:").append(aDlResponse.get(i).getConnType());
                            logMsg2.append(", restoredConnType:").append(restoredConnType);
                            Log.i(LOG_TAG, logMsg2.toString());
                            QDMATransferMetaHandler.replaceSelectedElementFromMetaFile(Dropbox.getInstance().
                                    getClientDownloadMetaPath(tagName), "connType", String.valueOf(restoredConnType));
                        }
                        if ("102".equals(aDlResponse.get(i).getClientid())) {
                            UploaderPolicy uploaderPolicy = UploaderPolicy.getmInstance();
                            uploaderPolicy.setLastPeriodicTime(); //Save the current time as periodic upload timestamp at the UploaderPolicy
                        }
                        RequestAcceptPolicy.updateQDMAFileSession(mContext, "./Qcc/File/D", tagName, Integer.toString(statusCode), contentSize);
                    }else {
                        RequestAcceptPolicy.updateQDMAFileSession(mContext, "./Qcc/File/D", tagName, Integer.toString(responseCode), 0);
                    }
                    // Only native-sender requests (reqSender 0) get status files; other senders
                    // are tracked only through the file session and the combined result.
                    if(aDlResponse.get(i).getReqSender() == 0){ // for native C module
                        setStatusForNativeSender(tagName, aDlResponse.get(i).getClientid(),responseCode, httpRespBody);
                    }
                    removeDownloadMeta(tagName); // remove download request meta file
                }
                // Runs for every response, not only the matched one. Any response still at 0 means
                // a download is outstanding, so the report waits.
                checkRet = aDlResponse.get(i).getResCode();
                if(checkRet == 0){ // not received result
                    bSendReport = false;
                }
            }
            // Called on every callback, before it is known whether the batch is finished.
            RequestAcceptPolicy.downloadDone();
            if(bSendReport == true){
                sendCombineResult();
            }
      }
    };


    /**
     * With getResponsed true, the raw code is converted through QDMATransferStatusCode using orig,
     * sessType and the current network, and the combined result is filled at once. With false, the
     * raw code is stored (0 from Start) and the combined result is left to the callback.
     */
    private QDMATransferResponse makeResponse(String idx, String clinetid, int reqType, int connType, int reqSender,
                                              int resultCode, boolean getResponsed, String correl, int orig, int sessType, int currNetType){
        Log.d(LOG_TAG, "makeResponse");
        QDMATransferResponse iObj = null;
        QDMATransferStatusCode iStatusCode;
        if(getResponsed) {
            iStatusCode = QDMATransferStatusCode.getmInstance();
            int iRet = iStatusCode.generatedStatus(orig, sessType, currNetType, resultCode);
            iObj = new QDMATransferResponse(idx, clinetid, reqType, connType, reqSender, iRet, getResponsed,correl);
            iObj.setCombineResult(idx, iRet);
        }else{
            iObj = new QDMATransferResponse(idx, clinetid, reqType, connType, reqSender, resultCode, getResponsed, correl);
        }
        return iObj;
    }

    /**
     * This does nothing unless the active job type is above 0. It writes
     * "client-version-retKey-transactionId-code" under the download path's "200" directory, with
     * the HTTP body as content when present. The active type stays for the status session, whose
     * end reschedules the job.
     */
    public void xtraJobStatus(String clientid, int code, String httpResp) {
        Log.i(LOG_TAG, "xtraJobStatus");
        QDMAJobManager jobManager = QDMAJobManager.getInstance();
        int jobType = jobManager.getJobActiveRunningType();
        if (jobType > 0) {
            StringBuffer statusFileBuilder = new StringBuffer();
            long transactionId = jobManager.getQDMAJobTransactionID(jobType);
            String retKey = jobManager.getQDMAJobRetKey(jobType);
            String version = jobManager.getQDMAJobVersion(jobType);
            String key = jobManager.getQDMAJobKey(jobType);
            statusFileBuilder.append(clientid).append("-").append(version).
                    append("-").append(retKey).append("-").append(transactionId).append("-").append(code);

            Log.i(LOG_TAG, "xtraJobStatus statusFile:" + statusFileBuilder.toString());
            // Service status returns to start before the file is written, whatever the code.
            QDMAJobService.setServiceStatus(QDMAJobService.SERVICE_START_STATUS);
            ApplicationManager  appMgr = (ApplicationManager)mContext.getApplicationContext();
            // A failure raises a dump event with its code. Success stores attemptUrl with the job
            // key; attemptUrl holds the last XTRA url queued by Start.
            if (code != 200) {
                String errorType = "XTRA_failed";
                appMgr.sendDumpEvent(code, errorType);
            } else {
                // on success, remember the attempted url
                JobUtils jobUtil = JobUtils.getInstance(appMgr.getApplicationContext());
                jobUtil.updateTimedUrl(jobType, attemptUrl, key);
            }

            // The body is written with the platform default charset; without a body, an empty
            // status file is created.
            if(httpResp != null) {
                DMEFileService.createFileToSystemDropboxNative(Dropbox.getInstance().getDownloadPath()
                        + "/200/" + statusFileBuilder.toString(), httpResp.getBytes(), httpResp.getBytes().length);
            }
            else {
                  DMEFileService.createFileToSystemDropboxNative(Dropbox.getInstance().getDownloadPath() +
                          "/200/" + statusFileBuilder.toString(), null, 0);
            }
            Log.i(LOG_TAG, "DLSession downloaded Done: "
                    + Time.getDate(System.currentTimeMillis(), "MM/dd/yyyy HH:mm:ss.SSS", Locale.getDefault()));
        }else{
            Log.i(LOG_TAG, "xtraJobStatus no active job");
        }
    }

    /**
     * Builds responses for the whole batch when no usable network exists, and nothing is
     * downloaded. Unlike Start, entries without a url are not skipped here.
     */
    private void noNetworkHandler() throws RuntimeException{
        Log.i(LOG_TAG, "Network unAvailable - noNetworkHandler");

        for (int i = 0; i < aDlDataSet.size(); i++) {
            String idx = aDlDataSet.get(i).getIdx();
            String clientid = aDlDataSet.get(i).getClientId();
            String reqType = aDlDataSet.get(i).getreqType();
            String reqSender = aDlDataSet.get(i).getreqSender();
            String connType = aDlDataSet.get(i).getConnType();
            QDMATransferResponse resObj;

            Log.i(LOG_TAG, "idx:" + idx);
            if(idx == null || clientid == null){
                Log.e(LOG_TAG, "idx or clientId is null, idx: " + idx + " clientId: " + clientid);
                continue;
            }

            if(reqType == null) reqType = "0";
            if(reqSender == null) reqSender = "0";
            if(connType == null) connType = "2";

            // XTRA fails at once with 699: its meta file is removed and its status is written
            // through setStatusForNativeSender, which ends in xtraJobStatus.
            if(clientid.equals("200")) { // XTRA type
                resObj = makeResponse(idx, clientid, Integer.parseInt(reqType), Integer.parseInt(connType),
                        Integer.parseInt(reqSender),
                        699,
                        true,
                        dmCorrelator,
                        1,
                        2,
                        currentNetworkType);

                removeDownloadMeta(idx); // remove download request meta file
                setStatusForNativeSender(idx, clientid, 699, null);
            }else{
                // As in Start, a request whose wait timer has run out gets 407 and loses its meta
                // file.
                if(true == QDMATransferMetaHandler.bExpiredRequestTimer(Dropbox.getInstance().getClientDownloadMetaPath(String.valueOf(idx)))){
                    resObj = makeResponse(idx, clientid, Integer.parseInt(reqType), Integer.parseInt(connType),
                            Integer.parseInt(reqSender),
                            407, // request wait timer expired
                            true,
                            dmCorrelator,
                            1,
                            2,
                            currentNetworkType);
                    removeDownloadMeta(idx); // remove download request meta file
                }else{ // first time wait
                    // Other requests wait for any network. Code 453 makes setCCPScheduleFromString
                    // pick mode 2, and the meta connType is reset to 2 so that the next attempt
                    // accepts either network.
                    resObj = makeResponse(idx, clientid, Integer.parseInt(reqType), Integer.parseInt(connType),
                            Integer.parseInt(reqSender),
                            453,
                            true,
                            dmCorrelator,
                            1,
                            2,
                            currentNetworkType);
                    // Only waiting requests lower the retry delay; expired and XTRA ones leave it
                    // unchanged.
                    String connTymer = aDlDataSet.get(i).getConnTimer();
                    if(connTymer != null){
                        if(nCCPTime > Integer.parseInt(connTymer)) {
                            nCCPTime = Integer.parseInt(connTymer);
                        }
                    }
                    QDMATransferMetaHandler.replaceSelectedElementFromMetaFile(Dropbox.getInstance().
                            getClientDownloadMetaPath(idx), "connType", "2");  // Update request type to ALL
                }
            }
            // Each entry that passed the null check adds one response, which sendCombineResult
            // reports right after this method returns.
            aDlResponse.add(resObj);
        }
    }
}
