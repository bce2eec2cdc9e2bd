/*
 * Runs one batch of file uploads, taking each entry's URL, file name, idx, connection type, client
 * id and request type from a list that QDMATransferUploadSetData stores before
 * QDMATransferUploadStart is called. If the active network is neither mobile data nor WiFi, every
 * entry is answered at once. Otherwise up to five uploads are queued, and each completion callback
 * records its status, deletes the uploaded file, runs bandwidth checks that can cancel the
 * remaining entries or pause and resume collection, and starts more uploads. The counters
 * nCurrUPDataSet, nConcurrentUploads and nRecvTotalUPResults and the aUPResponse list tie these
 * steps together. When every entry has a result, the per-entry results are joined and reported
 * through DMENativeInterface.
 */
package com.qualcomm.qti.qdma.transfer;

import android.content.Context;
import android.text.TextUtils;

import com.qualcomm.qti.innodme.DMEFacade;
import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qcceventlog.EventLogger;
import com.qualcomm.qti.qcceventlog.QCCEventLog;
import com.qualcomm.qti.qcceventlog.QccsEvents;
import com.qualcomm.qti.qdma.collector.Collector;
import com.qualcomm.qti.qdma.dme.DMENativeInterface;
import com.qualcomm.qti.qdma.dropbox.Dropbox;
import com.qualcomm.qti.qdma.util.NetworkStat;
import com.qualcomm.qti.qdma.util.QDMAFileElementsStore;
import com.qualcomm.qti.qdma.util.Time;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Callers can share one object through getInstance, but the constructor is public too; any
 * instances share the static speed and session fields below.
 */
public class QDMATransferUpload {

    private static final String LOG_TAG = "TransferUpload";
    /**
     * Passed as the time argument of every QDMATransferCCPScheduler.setCCPSchedule call in
     * setCCPScheduleFromString.
     */
    private int nCCPTime = 172800;
    private static final int BYTES_IN_MEGABYTE = 1024 * 1024;
    /**
     * Used as the sender value for every request and every response built in this class.
     */
    private int unknownSender = 99;
    /**
     * Entries of the current batch, read by position through nCurrUPDataSet; replaced on each
     * QDMATransferUploadSetData call by an unchecked cast.
     */
    private ArrayList<QDMATransferContantData> aUPDataSet = null;
    /**
     * One response per handled entry, in the order the entries were handled; sendCombineResult
     * sets this to null, so QDMATransferUploadSetData must run again before the next start.
     */
    private ArrayList<QDMATransferResponse> aUPResponse = null;
    private Context mContext;
    private int nTotalUPDataSet = 0;
    /**
     * Index of the next entry to handle; each startRequest or cancelUpload call that passes its
     * range guard advances it by exactly one.
     */
    private int nCurrUPDataSet = 0; // count up
    /**
     * Entries that are finished, whether failed at once, skipped, cancelled or answered by a
     * callback; the batch completes when this equals nTotalUPDataSet.
     */
    private int nRecvTotalUPResults = 0; // count up
    private String dmCorrelator;
    /**
     * Read once per start (1 is WiFi, 0 is mobile data) and compared with each entry's connection
     * type.
     */
    private int currentNetworkType;
    private static int averageSpeedCounter = 0;
    private static int  goodSpeedCounter = 0;
    private static int  badSpeedCounter = 0;
    private static long sessionStartTime = 0;
    private static long diagTotalSize = 0;
    /**
     * Counts averaged windows in a row whose speed is below goodULSpeed; it is static and is not
     * reset at start, so it can carry over between batches.
     */
    private static int averageULSpeedCounter = 0;
    private static QDMATransferUpload mInstance = null;
    /**
     * Sliding window of the most recent (size, seconds) samples, holding at most averageSamples
     * items, used by CheckUploadBandwidthforUpload.
     */
    private ArrayList<UploadParams> uParams = null;
    /**
     * Refreshed at every start from Collector; it may be null, which the methods that read it
     * allow for.
     */
    private JSONObject collectionControlObj = null;
    /**
     * Requests queued to Volley whose callback has not yet arrived; refills stop at
     * STR_QCC_MAX_CONCURRENT_UPLOADS.
     */
    private int nConcurrentUploads = 0;
    /**
     * Counts only callbacks whose status is exactly 200; it is logged as an event when the
     * remaining entries are cancelled.
     */
    private int nSuccessUploads = 0;
    private static final int STR_QCC_MAX_CONCURRENT_UPLOADS = 5;
    private static final int MaxBufferSize = 1024*1024;
    /**
     * 20971520 is 20 * 1024 * 1024 bytes; a larger file is read into memory first and then
     * rejected with 457.
     */
    private static final int nMaxUploadFilesize = 20971520;//20MB

    /**
     * Creates the instance lazily under the class lock, so the context passed on the first call is
     * the one kept.
     */
    public static synchronized QDMATransferUpload getInstance(Context app_context){
        if(mInstance == null){
            mInstance = new QDMATransferUpload(app_context);
        }
        return mInstance;
    }

    public QDMATransferUpload(Context app_context) {
        mContext = app_context;
    }

    /**
     * Returns false on a null list and then leaves aUPResponse as it was; otherwise it starts a
     * new response list, which QDMATransferUploadStart needs.
     */
    public boolean QDMATransferUploadSetData(String corr, Object clone) {
        aUPDataSet = (ArrayList<QDMATransferContantData>) clone;
        dmCorrelator = corr;

        if (aUPDataSet == null) return false;
        aUPResponse = new ArrayList();
        return true;
    }

    /**
     * Returns 0 once the batch is started or answered. It returns 454 if an exception's text
     * mentions FileNotFoundException and 1 for any other exception. Upload results themselves
     * arrive later through setUPRequestCb.
     */
    public int QDMATransferUploadStart() {
        Log.i(LOG_TAG, "TransferUploadStart()");
        int ret = 0;
        QDMATransferStatusCode.getmInstance();
        currentNetworkType = NetworkStat.getActiveNetwork(mContext);

        // The session timer is static and shared by every instance, so each start resets it. The
        // good and average speed counters gain at most one per session and run across sessions.
        sessionStartTime = System.currentTimeMillis();
        badSpeedCounter  = 0;
        nSuccessUploads = 0;

        //Collection Controls for Upload based Cases..
        getCollectionControlObj();

        // The bandwidth window is emptied so averages use only samples from this batch.
        if(uParams == null){
            uParams = new ArrayList<UploadParams>();
        }
        else {
            uParams.clear();
        }
        Log.d(LOG_TAG, "sessionStartTime " + sessionStartTime/1000);

        // neither WiFi (1) nor mobile data (0) is active
        if ((currentNetworkType != 1) &&
                (currentNetworkType != 0))
        {
            Log.d(LOG_TAG, "Network unAvail");
            QDMATransferResponse resObj = null;
            long nDefaultSize = 0;
            // No upload is tried here; every entry gets exactly one finished response, so the
            // combined result below covers the whole list.
            for (int i=0; i<aUPDataSet.size(); i++)
            {
                String idx = aUPDataSet.get(i).getIdx();
                String clientid = aUPDataSet.get(i).getClientId();
                String strReqType = aUPDataSet.get(i).getreqType();
                Log.i(LOG_TAG, "idx:" + idx);

                // An expired entry gets 407 and its meta and upload file are deleted. An unexpired
                // one gets 453 and keeps its files for a later attempt.
                if (QDMATransferMetaHandler.bExpiredRequestTimer(Dropbox.getInstance().getClientUploadMetaPath(String.valueOf(idx)))) {
                    // expired condition. return 407 Timeout
                    resObj = makeResponse(idx, clientid, Integer.parseInt(strReqType), 0, unknownSender, 407, true, dmCorrelator, 1, 2, currentNetworkType, nDefaultSize );
                    removeUploadMeta(idx);
                    removeUploadFile(clientid, aUPDataSet.get(i).getFileName());
                }
                else {
                    // not expired condition. make response as unavail(453)
                    resObj = makeResponse(idx, clientid, Integer.parseInt(strReqType), 0, unknownSender, 453, true, dmCorrelator, 1, 2, currentNetworkType, nDefaultSize );
                }
                aUPResponse.add(resObj);
            }
            // Reached only on the no-network path; the combined result sent here holds 453 unless
            // every entry expired.
            sendCombineResult();
        }
        else
        {
            try {
                // Counters are reset before the first request, because startRequest and the
                // callback compare them with nTotalUPDataSet.
                nTotalUPDataSet = aUPDataSet.size();
                nCurrUPDataSet = 0;
                nRecvTotalUPResults = 0;
                nConcurrentUploads = 0;


                //Event Logger to log the number of upload URLs
                QccsEvents.qccEventPayloads.Builder message = QccsEvents.qccEventPayloads.newBuilder();
                message.setNumberOfUploadURL(nTotalUPDataSet);
                QCCEventLog.sendEvent("qti.qcc.system", "AIOULUploadServerURL", EventLogger.EventType.INFO, ByteBuffer.wrap(message.build().toByteArray()));
                // For example, 12 entries start 5 uploads and the rest follow from callbacks,
                // while 3 entries start all 3. With an empty list the target is 0, nothing starts,
                // and no combined result is sent from here.
                int nTargetUPDataSet = Math.min(STR_QCC_MAX_CONCURRENT_UPLOADS, nTotalUPDataSet);
                // The loop always ends: each startRequest call advances nCurrUPDataSet. It also
                // either raises nConcurrentUploads (queued) or nRecvTotalUPResults (finished at
                // once, sending the combined result when that was the last entry).
                while (nConcurrentUploads < nTargetUPDataSet && nCurrUPDataSet < nTotalUPDataSet && nRecvTotalUPResults < nTotalUPDataSet) {
                    startRequest();
                }

            } catch (Exception e) {
                // An exception here leaves the counters as the loop left them; the caller only
                // sees the return code.
                e.printStackTrace();
                if (e.toString().contains("FileNotFoundException"))
                ret = 454;
                else
                ret = 1;
                return ret;
            }
        }
        return ret;
    }

    /**
     * Holds one bandwidth sample: the response size in bytes and the completion time in whole
     * seconds.
     */
    private class UploadParams {
        private Long size;
        private Long time;
        private String tagName;

        UploadParams(Long filesize, Long completiontime) {
            this.size = filesize;
            this.time = completiontime;
        }

        public Long getSize(){
            return size;
        }
        public Long getTime(){
            return time;
        }
    }

    /**
     * Handles exactly the entry at nCurrUPDataSet. It either queues its upload or records a final
     * response for it at once, and then updates the counters in the block at its end. It holds the
     * outer object's lock.
     */
    private synchronized void startRequest() {

        boolean bOutOfMemory = false;
        boolean bAddToRequest = false;
        String strURL = null;
        String strFilename = null;
        String strIdx = null;
        String strCtype = null;
        String strClientid = null;
        String strReqType = null;
        long nDefaultSize = 0;

        QDMATransferStatusCode.getmInstance();
        // Stops quietly once every entry has been handed out, so extra calls do not index past the
        // list.
        if (nCurrUPDataSet + 1 > nTotalUPDataSet) {
            Log.e(LOG_TAG, "[ERROR] nCurrentUPDataSet " + (nCurrUPDataSet + 1) + " > " + nTotalUPDataSet);
            return;
        }
        Log.d(LOG_TAG, "startRequest() nCurrUPDataSet=" + (nCurrUPDataSet + 1) + "/" + nTotalUPDataSet);

        // These heap figures feed only the log line built before reading the file.
        Runtime info = Runtime.getRuntime();
        long maxHeapSize = info.maxMemory();
        long runTimeFreeSize  =info.freeMemory();
        long runTimeTotalSize =info.totalMemory();
        long usedHeap =runTimeTotalSize-runTimeFreeSize;
        long availHeap =maxHeapSize -usedHeap;

        strURL = aUPDataSet.get(nCurrUPDataSet).getUri();
        strFilename = aUPDataSet.get(nCurrUPDataSet).getFileName();
        strIdx = aUPDataSet.get(nCurrUPDataSet).getIdx();
        strCtype = aUPDataSet.get(nCurrUPDataSet).getConnType();
        strClientid = aUPDataSet.get(nCurrUPDataSet).getClientId();
        strReqType = aUPDataSet.get(nCurrUPDataSet).getreqType();

        // An entry without a URL is skipped: it gets no response but counts as done.
        if (strURL == null) {
            Log.w(LOG_TAG, "idx: "+strIdx+" url is null");
            nCurrUPDataSet++;
            if (++nRecvTotalUPResults == nTotalUPDataSet) {
                sendCombineResult();
            }
            return;
        }

        // Only the first 128 characters of the URL are logged
        Log.i(LOG_TAG, "idx:" + strIdx +"/ url"+ strURL.substring(0,Math.min(strURL.length(),128)).replace("qdma","qcc") + "... / name:" + strFilename + " /connType:" + strCtype + " /clientid:" + strClientid);

            QDMATransferResponse resObj = null;
            // The checks run in this order. An expired request gives 407 and deletes both files. A
            // missing upload file gives 454 and deletes the meta. A connection-type mismatch gives
            // 451, 452 or 453. After those come the file-size and read failures.
            if (QDMATransferMetaHandler.bExpiredRequestTimer(Dropbox.getInstance().getClientUploadMetaPath(String.valueOf(strIdx)))) {
                // expired condition. return 407 Timeout
                resObj = makeResponse(strIdx, strClientid, Integer.parseInt(strReqType), 0, unknownSender, 407, true, dmCorrelator, 1, 2, currentNetworkType, nDefaultSize );
                nCurrUPDataSet++;
                aUPResponse.add(resObj);
                removeUploadMeta(strIdx);
                removeUploadFile(strClientid, strFilename);
            }
            else if (!Dropbox.getInstance().getClientUploadFile(strClientid, strFilename).exists()) {
                Log.d(LOG_TAG, " name:" + strFilename + " not exist ");
                resObj = makeResponse(strIdx, strClientid, Integer.parseInt(strReqType), 0, unknownSender, 454, true, dmCorrelator, 1, 2, currentNetworkType, nDefaultSize );
                nCurrUPDataSet++;
                aUPResponse.add(resObj);
                removeUploadMeta(strIdx);
            } else {
                // check connType
                int getConnType = Integer.parseInt(strCtype);
                String strLog = "connType: " + getConnType + ", compare current active network :" + currentNetworkType;
                Log.d(LOG_TAG, strLog);
                // Types 0 and 1 must match the active network; 2 or more accepts either. For
                // example, an entry needing WiFi (1) while on mobile data (0) gets 451, and one
                // needing mobile data while on WiFi gets 452.
                if ((getConnType != currentNetworkType) && (getConnType < 2)) {
                    int nResultCode = 453;
                    if (getConnType == 0) nResultCode  = 452;
                    else if (getConnType == 1) nResultCode  = 451;
                    resObj = makeResponse(strIdx, strClientid, Integer.parseInt(strReqType), 0, unknownSender, nResultCode, true, dmCorrelator, 1, 2, currentNetworkType, nDefaultSize );
                    nCurrUPDataSet++;
                    aUPResponse.add(resObj);
                }
                else {
                    String memoryInfo = "maxHeapSize: " +maxHeapSize /1048576+"MB ,runTimeFreeSize: "+runTimeFreeSize /1048576+"MB, usedHeap: "+usedHeap /1048576 +"MB, availHeap: " +availHeap/1048576+"MB";
                    Log.d(LOG_TAG, memoryInfo+" ,OOM status:" + bOutOfMemory);
                    if(!bOutOfMemory) {
                        try {
                            // The whole file is read into one array sized by available(). All of
                            // it sits in memory while the request is queued, which is why
                            // OutOfMemoryError is caught below.
                            File fileObj = Dropbox.getInstance().getClientUploadFile(strClientid, strFilename);
                            FileInputStream fs = new FileInputStream(fileObj);
                            int nFileSize;
                            byte[] multipartBody;
                            try {
                                nFileSize = fs.available();
                                multipartBody = new byte[nFileSize];
                                fs.read(multipartBody);
                            } finally {
                                fs.close();
                            }
                            // The limit is checked after the read; the rejected file and its meta
                            // are deleted so the entry does not come back.
                            if(nFileSize > nMaxUploadFilesize) {
                                Log.w(LOG_TAG, "Exceeded max allowed file size");
                                resObj = makeResponse(strIdx, strClientid, Integer.parseInt(strReqType), 0, unknownSender, 457, true, dmCorrelator, 1, 2, currentNetworkType, nDefaultSize );
                                nCurrUPDataSet++;
                                aUPResponse.add(resObj);
                                removeUploadMeta(strIdx);
                                removeUploadFile(strClientid, strFilename);
                            }
                            else {
                                QDMATransferRequestManager reqObj = new QDMATransferRequestManager(mContext);
                                // Sends the bytes as application/octet-stream with setUPRequestCb
                                // as the callback; the idx is what the callback later matches
                                // against response tag names.
                                QDMATransferStreamVolleyRequest request = reqObj.QDMAStartRequest(2, strURL, strFilename, strIdx, strCtype, unknownSender, strClientid, setUPRequestCb, null, "application/octet-stream", multipartBody);
                                QDMATransferVolleyRequestQueue.getInstance(mContext).addToRequestQueue(request);

                                // The response stays pending: raw result 0, no combined result
                                // yet, and the file size saved for the bandwidth checks. The start
                                // time is stored after it is added, and the callback uses it to
                                // work out the upload duration.
                                resObj = makeResponse(strIdx, strClientid, Integer.parseInt(strReqType), 0, unknownSender, 0,  false, dmCorrelator, 0, 2, currentNetworkType, nFileSize );
                                nCurrUPDataSet++;
                                aUPResponse.add(resObj);
                                resObj.setStartTime(System.currentTimeMillis());
                                bAddToRequest = true;
                            }
                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                            Log.e(LOG_TAG, "OOM detected - " + memoryInfo);
                            resObj = makeResponse(strIdx, strClientid, Integer.parseInt(strReqType), 0, unknownSender, 456, true, dmCorrelator, 1, 2, currentNetworkType, nDefaultSize );
                            nCurrUPDataSet++;
                            aUPResponse.add(resObj);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            Log.e(LOG_TAG, "File not found");
                            resObj = makeResponse(strIdx, strClientid, Integer.parseInt(strReqType), 0, unknownSender, 454, true, dmCorrelator, 1, 2, currentNetworkType, nDefaultSize );
                            nCurrUPDataSet++;
                            aUPResponse.add(resObj);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            Log.e(LOG_TAG,"anyreason failed");
                            resObj = makeResponse(strIdx, strClientid, Integer.parseInt(strReqType), 0, unknownSender, 409, true, dmCorrelator, 1, 2, currentNetworkType, nDefaultSize );
                            nCurrUPDataSet++;
                            aUPResponse.add(resObj);
                        }
                    }
                    else {
                        Log.e(LOG_TAG, "OOM happened - " + memoryInfo);
                        resObj = makeResponse(strIdx, strClientid, Integer.parseInt(strReqType), 0, unknownSender, 456, true, dmCorrelator, 1, 2, currentNetworkType, nDefaultSize );
                        nCurrUPDataSet++;
                        aUPResponse.add(resObj);
                    }
                }
            }

            // Exactly one counter moves per handled entry. A finished entry may be the last one,
            // so it can trigger the combined result here.
            if (bAddToRequest) {
                nConcurrentUploads++;
            } else {
                nRecvTotalUPResults++;
                Log.d(LOG_TAG, "nRecvTotalUPResults=" + nRecvTotalUPResults + "/" + nTotalUPDataSet);
                if (nRecvTotalUPResults ==  nTotalUPDataSet) {
                    sendCombineResult();
                }
            }
    }

    /**
     * Marks the entry at nCurrUPDataSet with 458 without sending it. It advances both counters but
     * never sends the combined result; the caller checks for completion after cancelling.
     */
    private void cancelUpload() {
        String strURL = null;
        String strFilename = null;
        String strIdx = null;
        String strCtype = null;
        String strClientid = null;
        String strReqType = null;
        long nDefaultSize = 0;

        if (nCurrUPDataSet + 1 > nTotalUPDataSet) {
            Log.e(LOG_TAG, "cancelUpload [ERROR] nCurrentUPDataSet " + (nCurrUPDataSet + 1) + " > " + nTotalUPDataSet);
            return;
        }
        Log.d(LOG_TAG, "cancelUpload() nCurrUPDataSet=" + (nCurrUPDataSet + 1) + "/" + nTotalUPDataSet);

        strURL = aUPDataSet.get(nCurrUPDataSet).getUri();
        strFilename = aUPDataSet.get(nCurrUPDataSet).getFileName();
        strIdx = aUPDataSet.get(nCurrUPDataSet).getIdx();
        strCtype = aUPDataSet.get(nCurrUPDataSet).getConnType();
        strClientid = aUPDataSet.get(nCurrUPDataSet).getClientId();
        strReqType = aUPDataSet.get(nCurrUPDataSet).getreqType();
        // Only the first 128 characters of the URL are logged
        Log.i(LOG_TAG, "idx:" + strIdx +"/ url"+ (strURL == null ? "null" : strURL.substring(0,Math.min(strURL.length(),128)).replace("qdma","qcc")) + "... / name:" + strFilename + " /connType:" + strCtype + " /clientid:" + strClientid);

        Log.i(LOG_TAG, " name:" + strFilename + " Bad speed");

        QDMATransferResponse resObj = null;
        resObj = makeResponse(strIdx, strClientid, Integer.parseInt(strReqType), 0, unknownSender, 458, true, dmCorrelator, 1, 2, currentNetworkType, nDefaultSize );

        nCurrUPDataSet++;
        nRecvTotalUPResults++;
        aUPResponse.add(resObj);
    }

    /**
     * Returns false when uploads look too slow and the rest should be cancelled. Any missing
     * control key or null controls ends in a caught exception, and the result is then true (or
     * averageSamples falls back to 5).
     */
    private boolean CheckUploadBandwidthforUpload(Long size, Long completiontime) {
        Long sizeTemp = 0L;
        Long timeTemp = 0L;
        int averageSamples = 5;
        double maxtime = 0.0;
        double dataSize = 0.0;
        Double goodUlSpeed = 0.0;
        Double uploadBW = 0.0;
        boolean retVal = true;

        /* Sanity check  */
        try {
            averageSamples = collectionControlObj.getInt("averageSamples");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The sample joins the window before any check, so early returns still count it toward
        // later averages.
        UploadParams uparam = new UploadParams(size, completiontime);
        uParams.add(uparam);

        // At most one item is over the limit after the add, so removing the oldest once keeps the
        // window at averageSamples.
        if(uParams.size() > averageSamples)
        {
            uParams.remove(0);
        }
        try {
            // 131072 bytes is one megabit, and that figure is multiplied by 20. For example,
            // 1310720 bytes gives 10 megabits, so dataSize is 200. With goodULSpeed 2, maxtime is
            // 100, and an upload that took 120 seconds returns false.
            dataSize = ((double) size / 131072.0) * 20;
            maxtime = (dataSize / collectionControlObj.getDouble("goodULSpeed"));
            StringBuffer logMsg = new StringBuffer("CheckUpBW dataSize: ");
            logMsg = logMsg.append(dataSize).append(",size: ").append(size).append(",maxtime: ").append((int)maxtime);
            Log.d(LOG_TAG, logMsg.toString());
            // Small files truncate to 0 and pass. With the factor of 20, any size under 6554 bytes
            // gives a dataSize below 1.
            if (((int) dataSize <= 0) || ((int) maxtime <= 0)) {
               Log.d(LOG_TAG, "CheckUpBW dataSize or maxTime <=0");
               return true;
            }
            /* Flag a single file upload that took longer than the allowed time */
            if ((int) maxtime > 0 && (completiontime.intValue() > (int)maxtime))
            {
                Log.d(LOG_TAG, "CheckUpBW Too Long for single file upload time : " + completiontime + " size : " + size);
                return false;
            }
            // The average is computed only when the window is full, so the first averageSamples -
            // 1 uploads are judged only by the single-file rule.
            if(uParams.size() == averageSamples)
            {
                for (int i = 0; i < uParams.size(); i++) {

                    sizeTemp = sizeTemp + uParams.get(i).getSize();
                    timeTemp = timeTemp + uParams.get(i).getTime();
                }
                /* Convert the uploaded bytes to megabits and get the
                 * speed in terms of Mbps */
                uploadBW = averageSamples*((Double.valueOf(sizeTemp)/131072.0)/Double.valueOf(timeTemp));
                goodUlSpeed = collectionControlObj.getDouble("goodULSpeed");
                logMsg = new StringBuffer("CheckUpBW totalTime: ");
                logMsg = logMsg.append(timeTemp).append(",totalSize: ").append(sizeTemp).append(",goodUlSpeed: ").append(goodUlSpeed).append(",upload BW: ").append(uploadBW);
                Log.d(LOG_TAG, logMsg.toString());
                if (uploadBW < goodUlSpeed)
                {
                    averageULSpeedCounter++;
                    StringBuffer logMsg2 = new StringBuffer("CheckUpBW averageULSpeedCounter: ");
                    logMsg2 = logMsg2.append(averageULSpeedCounter).append("/ averageSampleLimit:").append(averageSamples);
                    Log.d(LOG_TAG, logMsg2.toString());
                    // Returns false only after averageSamples low windows in a row. One window at
                    // or above goodULSpeed resets the streak.
                    if(averageULSpeedCounter < averageSamples)
                    {
                        retVal = true;
                    }
                    else
                    {
                      Log.d(LOG_TAG, "CheckUpBW bad upload speed cnt: " + averageULSpeedCounter);
                      retVal = false;
                    }
                }
                else
                {
                    /* Reset it back to zero, if we cross the average line */
                      averageULSpeedCounter = 0;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return retVal;
    }

    /**
     * May leave collectionControlObj null; each reader checks for that or catches the exception.
     */
    private void getCollectionControlObj() {
        Log.d(LOG_TAG, "getCollectionControlObj");
        collectionControlObj = Collector.getCollectionControlParams();
    }

    /**
     * Steers collection by the speed since the session started, using the total bytes uploaded so
     * far. bGetAllResp is true only for the batch's last response, and only that call can resume
     * when the feature is off or count good or average results.
     */
    private void collectorCtrlBasedOnUploadBandwidth(boolean bGetAllResp, Long size) {

        try {
           if (collectionControlObj == null) {
            Log.e(LOG_TAG, "collectionControlObj is null");
              return;
           }
           // When the feature is off, collection resumes after a 1500 ms delay, but only on the
           // batch's last response.
           if (collectionControlObj.getInt("enableULBasedCollectionControl") != 1) {
              if (bGetAllResp) {
                int nDelayMs = 1500;
                QDMATransferCleanUp.campResumeOperation(nDelayMs);//1500
              }
              Log.d(LOG_TAG, "UL based Collection Control not enabled");
              return;
           }

           long currentTime = System.currentTimeMillis();
           // Whole seconds since start; a result within the first second gives 0, and the double
           // division then yields infinity (or NaN for zero bytes) rather than an exception.
           long diff = (currentTime - sessionStartTime)/1000;
           diagTotalSize = diagTotalSize + size;
           // For example, 2621440 bytes over 10 seconds is 20 megabits / 10 = 2.0.
           Double uploadspeed = (double) diagTotalSize/131072.0/Double.valueOf(diff);

           StringBuffer logMsg = new StringBuffer("currentTime: ");
           logMsg = logMsg.append(currentTime/1000).append(",sessionStartTime: ").append(sessionStartTime/1000).append(",diff: ").append(diff).append(",size: ").append(size).append(",totalSize: ").append(diagTotalSize).append(",upload speed: ").append(uploadspeed);
           Log.d(LOG_TAG, logMsg.toString());
           // Both values are read as ints and multiplied to give the sampling limit in the same
           // seconds as diff.
           long badULSamplingTime =  collectionControlObj.getInt("uLbenchmarkDuration") * collectionControlObj.getInt("badULbenchmarkCycles");
           // A fast final result raises the good streak and clears the average streak; collection
           // resumes once the streak reaches goodSamples.
           if (bGetAllResp && uploadspeed >= collectionControlObj.getDouble("goodULSpeed")) {
                goodSpeedCounter = goodSpeedCounter + 1;
                averageSpeedCounter = 0;
                StringBuffer logMsg2 = new StringBuffer("GoodSpeed : GoodCntr ");
                logMsg2 = logMsg2.append(goodSpeedCounter).append(" AverageCntr ").append(averageSpeedCounter);
                Log.d(LOG_TAG, logMsg2.toString());
                if (goodSpeedCounter >= collectionControlObj.getInt("goodSamples")) {
                   int nDelayMs = 1500;//1500
                   QDMATransferCleanUp.campResumeOperation(nDelayMs);
                }
           }
           else if (averageSpeedCounter < 3 && bGetAllResp && diff < badULSamplingTime
                   && (uploadspeed < collectionControlObj.getDouble("goodULSpeed"))) {
                averageSpeedCounter = averageSpeedCounter + 1;
                goodSpeedCounter = 0;
                StringBuffer logMsg2 = new StringBuffer("AverageSpeed : GoodCntr ");
                logMsg2 = logMsg2.append(goodSpeedCounter).append(" AverageCntr ").append(averageSpeedCounter);
                Log.d(LOG_TAG, logMsg2.toString());
                if (averageSpeedCounter >= 3) {
                   QDMATransferCleanUp.campStopOperation(1500); //1500
                }
           }
           else if (diff >= badULSamplingTime) {
                goodSpeedCounter = 0;
                averageSpeedCounter = 0;
                QDMATransferCleanUp.campStopOperation(1500);
                StringBuffer logMsg2 = new StringBuffer("BadSpeed : GoodCntr ");
                logMsg2 = logMsg2.append(goodSpeedCounter).append(" AverageCntr ").append(averageSpeedCounter);
                Log.d(LOG_TAG, logMsg2.toString());
           }
           // The byte total builds up over the batch's responses and starts again only after the
           // last one.
           if (bGetAllResp) {
              diagTotalSize = 0;
           }
        } catch (Exception e) {
           e.printStackTrace();
        }
    }

    /**
     * Pending responses have no combined result; they are logged and left out of the ";"-joined
     * text.
     */
    private void sendCombineResult() {
        Log.i(LOG_TAG, "sendCombineResult()");
        Iterator<QDMATransferResponse> iter = aUPResponse.iterator();
        List<String> list = new ArrayList<String>();

        while(iter.hasNext()) {
            String item = iter.next().getCombineResult();
            if (item != null) {
                list.add(item);
            }
            else {
            Log.e(LOG_TAG, "response combineResult each item = null");
            }
        }

        String joinedCombineResult = TextUtils.join(";", list);
        Log.i(LOG_TAG, "response joinedCombineResult item = " + joinedCombineResult);

        //Event Logger to log the combined status codes
        QccsEvents.qccEventPayloads.Builder message = QccsEvents.qccEventPayloads.newBuilder();
        message.setOutStandingStatusCode(joinedCombineResult);
        QCCEventLog.sendEvent("qti.qcc.system", "AIOULOutstandingStatus", EventLogger.EventType.INFO, ByteBuffer.wrap(message.build().toByteArray()));
        // The retry schedule is set from the joined text before it is reported as a success.
        setCCPScheduleFromString(joinedCombineResult);
        sendUPResultMsgToHandler(200, joinedCombineResult);

        // The list is dropped after reporting, so one batch is reported once.
        aUPResponse.clear();
        aUPResponse = null;

    }

    /**
     * Result type 1 carries the joined text; any other code is sent as type 2 with the code as
     * text.
     */
    private void sendUPResultMsgToHandler(int nResult, String strResult) {
        if (nResult == 200) {
            DMENativeInterface.QDMAFileTransferResponse(1, strResult, "./Qcc/File/U", dmCorrelator);
        }
        else {
            DMENativeInterface.QDMAFileTransferResponse(2, String.valueOf(nResult), "./Qcc/File/U", dmCorrelator);

        }
    }

    /**
     * Runs once per queued upload. It holds the callback object's lock, which is not the lock
     * startRequest holds.
     */
    private QDMATransferRequestCB setUPRequestCb = new QDMATransferRequestCB() {
        @Override
        public synchronized void resultCBMethod(Object tag, int statusCode, int contentSize, String name) {
            boolean bFoundResult = false;
            Long file_size = 0L;
            Long completiontime = 0L;
            Log.d(LOG_TAG, "resultCBMethod()");

            // Searches from the newest response backward and uses the first whose tag name equals
            // the tag's text.
            for (int i = aUPResponse.size()-1; i >= 0; i--) {
                if (aUPResponse.get(i).getTagname().equals(tag.toString())) {
                    String strIdx = aUPResponse.get(i).getTagname();
                    aUPResponse.get(i).setResCode(statusCode);
                    // The combined result stores the raw status, not a value from generatedStatus
                    // as makeResponse produces.
                    aUPResponse.get(i).setCombineResult(strIdx, statusCode);

                    int responseCode = statusCode;

                    file_size = aUPResponse.get(i).getSize();
                    completiontime = aUPResponse.get(i).getStartTime();
                    if (statusCode != 200) {
                        // A non-200 status is reduced by integer division, so 2001234 becomes 200
                        // and still counts as a success for cleanup below, while
                        // nSuccessUploads only counts an exact 200.
                        responseCode = statusCode / 10000;
                    }
                    else
                    {
                        nSuccessUploads++;
                    }
                    Log.d(LOG_TAG, "statusCode :" + statusCode +", responseCode: " + responseCode);
                    // On success the timestamp is saved and the meta and upload file are deleted.
                    // The file name comes from the callback argument, not from the matched
                    // response.
                    if (responseCode == 200) {
                        String clientid = aUPResponse.get(i).getClientid();
                        setCurrentTimeStore(clientid);
                        removeUploadMeta(strIdx);
                        removeUploadFile(clientid, name);

                    }
                    bFoundResult = true;
                    break;
                }
            }

            if (!bFoundResult) {
                Log.w(LOG_TAG, "[WARNING] not found result");
            }

            // Counters move even when no response matched. file_size then stays 0, and
            // completiontime stays 0.
            nRecvTotalUPResults++;
            nConcurrentUploads--;
            StringBuffer logMsg = new StringBuffer("nCurrUPDataSet: ");
            logMsg = logMsg.append(nCurrUPDataSet).append(", nRecvTotalUPResults:").append(nRecvTotalUPResults).append("/").append(nTotalUPDataSet);
            Log.d(LOG_TAG, logMsg.toString());

            // The last response of the batch is the one that lets this call resume or count.
            collectorCtrlBasedOnUploadBandwidth((nRecvTotalUPResults == nTotalUPDataSet), file_size);

            if (nRecvTotalUPResults == nTotalUPDataSet) {
                sendCombineResult();
                // This resume call runs in addition to any delayed resume or stop made by the call
                // above.
                QDMATransferCleanUp.campResumeOperation();
            }
            else {
                Long currenttime = System.currentTimeMillis();
                Long totaltime = (currenttime - completiontime)/1000;
                Boolean bGoodBandwidth = null;
                // Refills up to five uploads in flight. The bandwidth check runs at most once per
                // callback, so each finished upload adds exactly one sample.
                while (nConcurrentUploads < STR_QCC_MAX_CONCURRENT_UPLOADS && nCurrUPDataSet < nTotalUPDataSet){
                    if (bGoodBandwidth == null) {
                        bGoodBandwidth = CheckUploadBandwidthforUpload(file_size, totaltime);
                    }
                    if(bGoodBandwidth) {
                        startRequest();
                    }
                    else {
                        // A slow verdict cancels every entry not yet started. That ends the outer
                        // loop because nCurrUPDataSet reaches the total.
                        while (nCurrUPDataSet < nTotalUPDataSet) {
                            cancelUpload();
                        }
                        // If uploads are still in flight, the last of their callbacks sends the
                        // combined result instead.
                        if (nRecvTotalUPResults == nTotalUPDataSet) {
                            sendCombineResult();
                            //Event Logger to log the number of successful uploads
                            QccsEvents.qccEventPayloads.Builder message = QccsEvents.qccEventPayloads.newBuilder();
                            message.setNumberOfUploadURL(nSuccessUploads);
                            QCCEventLog.sendEvent("qti.qcc.system", "AIOULSuccessfulUploads ", EventLogger.EventType.INFO, ByteBuffer.wrap(message.build().toByteArray()));
                        }
                    }
                }
            }
        }
    };


    /**
     * Copies the file into dos in reads of at most MaxBufferSize bytes, sizing each read by
     * available(); the boundary argument is not written.
     */
    private void getBody(DataOutputStream dos, File file, String boundary) throws IOException {
        FileInputStream fstrm = new FileInputStream(file);
        int bytesAvailable = Math.min(fstrm.available(), MaxBufferSize);
        byte[] buffer = new byte[bytesAvailable];
        int bytesRead = fstrm.read(buffer, 0, bytesAvailable);
        while (bytesRead > 0) {
            dos.write(buffer, 0, bytesAvailable);
            bytesAvailable = Math.min(fstrm.available(), MaxBufferSize);
            bytesRead = fstrm.read(buffer, 0, bytesAvailable);
        }
    }

    /**
     * Returns an in-memory copy of the client's upload file built with getBody.
     */
    private byte[] makeBody(String clientid, String filename) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        File  fileObj = Dropbox.getInstance().getClientUploadFile(clientid, filename);
        getBody(dos, fileObj, filename);
        return bos.toByteArray();
    }

    /**
     * Looks for the substrings 453, 451 and 452 in the joined result. 453, or both 451 and 452,
     * schedules type 2. Only 452 schedules type 0 (mobile data), only 451 schedules type 1 (WiFi),
     * and none schedules nothing.
     */
    private void setCCPScheduleFromString(String code) {
        int resultWarning_net_api_needWifiNET = 0;
        int resultWarning_net_api_needCEllNET = 0;
        String retVal = code;

        if (retVal.contains(String.valueOf(453))) {
            Log.i(LOG_TAG, "all netType is waiting ");
            QDMATransferCCPScheduler.setCCPSchedule(mContext, 2, nCCPTime);
        } else {
            if (retVal.contains(String.valueOf(451))) {
                resultWarning_net_api_needWifiNET++;
            }
            if (retVal.contains(String.valueOf(452))) {
                resultWarning_net_api_needCEllNET++;
            }

            Log.i(LOG_TAG, "nNeedWiFi:" + resultWarning_net_api_needWifiNET + " nNeedData:" + resultWarning_net_api_needCEllNET );

            if ((resultWarning_net_api_needWifiNET > 0) && (resultWarning_net_api_needCEllNET > 0)){
                QDMATransferCCPScheduler.setCCPSchedule(mContext, 2, nCCPTime);
            }
            else {
                if (resultWarning_net_api_needCEllNET > 0) {
                    Log.i(LOG_TAG, "data type is waiting ");
                    QDMATransferCCPScheduler.setCCPSchedule(mContext, 0, nCCPTime);
                } else if (resultWarning_net_api_needWifiNET > 0) {
                    Log.i(LOG_TAG, "wifi type is waiting ");
                    QDMATransferCCPScheduler.setCCPSchedule(mContext, 1, nCCPTime);
                }
            }
        }
    }

    /**
     * Writes the status under "./Qcc/File/U/<idx>/Status", for example "./Qcc/File/U/3/Status" for
     * idx 3, with flag 5 and false.
     */
    private void setStatusToNode(String idx, int status) {
        String strNodeBase = "";
        strNodeBase = "./Qcc/File/U";

        String paramStr = "/Status";
        paramStr = strNodeBase + "/" + idx + paramStr;
        int nNoNotify = 5;
        DMEFacade.mtreeSetNative(paramStr, String.valueOf(status), nNoNotify, false);
    }

    /**
     * Saves the current time-zone-aware time as text for the client with kind 1; an IOException is
     * only printed.
     */
    private void setCurrentTimeStore(String clientid) {
        Log.i(LOG_TAG, "setCurrentTimeStore clientid: " + clientid);
        try {
            QDMAFileElementsStore fileelementsStore = QDMAFileElementsStore.getmInstance();
            fileelementsStore.storeTSData(clientid, Long.toString(Time.getCurrentTime_TimeZoneAware()), 1 );
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * A missing or undeletable meta file is only logged, so callers go on either way.
     */
    private void removeUploadMeta(String idx){
        File fileObj = Dropbox.getInstance().getClientUploadMetaFile(idx);
        if(fileObj.exists()){
            boolean s = fileObj.delete();
            if (s) {
                Log.d(LOG_TAG, "removeUploadMeta removed: " + idx);
            } else {
                Log.w(LOG_TAG, "removeUploadMeta remove failed: " + idx);
            }
        }
        else{
            Log.w(LOG_TAG, "removeUploadMeta meta not present: " + idx);
        }
    }

    /**
     * As with the meta file, failure here is logged and never thrown.
     */
    private void removeUploadFile(String clientid, String filename){
        File fileObj = Dropbox.getInstance().getClientUploadFile(clientid, filename);
        if(fileObj.exists()){
            boolean s = fileObj.delete();
            if (s) {
                Log.d(LOG_TAG, "removeUploadFile " + clientid+"/" + filename + " removed");
            } else {
                Log.w(LOG_TAG, "removeUploadFile " + clientid+"/" + filename + " remove failed");
            }
        }
        else{
            Log.w(LOG_TAG, "removeUploadFile " + clientid+"/" + filename + " not present");
        }
    }

    /**
     * When the result is already known, the code goes through generatedStatus with the origin,
     * session type and network state, and the combined result is set now. Otherwise the raw code
     * is stored and the combined result waits for the callback.
     */
    private QDMATransferResponse makeResponse(String idx, String clinetid, int reqType, int nConnType, int reqSender, int resultCode, boolean bgetResponsedAlready, String correl, int ReqOrigin, int ReqSessionType, int ReqNetworkState, long size) {
        Log.d(LOG_TAG,"makeResponse");
        QDMATransferResponse resObj = null;
        if(bgetResponsedAlready) {
            QDMATransferStatusCode genStatus = QDMATransferStatusCode.getmInstance();
            int status = genStatus.generatedStatus(ReqOrigin, ReqSessionType, ReqNetworkState, resultCode);
            resObj = new QDMATransferResponse(idx, clinetid, reqType, nConnType, reqSender, status, bgetResponsedAlready, correl, size);
            resObj.setCombineResult(idx, status);
        }
        else {
            resObj = new QDMATransferResponse(idx, clinetid, reqType, nConnType, reqSender, resultCode, bgetResponsedAlready, correl, size);
        }
        return resObj;
    }

}
