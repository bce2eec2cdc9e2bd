/*
 * Holds the state for one file transfer and turns it into per-index transfer records before
 * handing them to the upload or download side. All of its state is static, so every instance
 * shares it. QDMATransferContantsSet must run before runQDMATransfer. It stores the exec URI,
 * correlator, uuid and selected indexes, and builds the record list from management-tree nodes and
 * meta-file elements under "./Qcc/File/U" or "./Qcc/File/D". runQDMATransfer then passes the list
 * to the QDMATransferUpload or QDMATransferDownload singleton. Failures are reported through
 * DMENativeInterface.QDMAFileTransferResponse with status 2.
 */
package com.qualcomm.qti.qdma.transfer;

import android.content.Context;

import com.qualcomm.qti.innodme.DMEFacade;
import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.dme.DMENativeInterface;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * QDMATransferContants... client_id - url - name - size -meta - key -
 * appid - connType - connTimer
 */

public class QDMATransferContants {
    /* tranfer will rely on below */
    private static String execUri;
    /**
     * These fields are static and written only by QDMATransferContantsSet, so each new call
     * overwrites the values of the previous transfer for every instance.
     */
    private static String dmCorrelator;
    private static String uuid;
    private static String selectedIdxs;
    /**
     * Set to true by QDMATransferContantsSet, set to false by runQDMATransfer when the exec URI
     * matches neither direction, and set to either value by callers through setCheckQdmaTransfer.
     */
    private static boolean bReadyQdmaTransfer = false;

    /**
     * Suffixes appended to "<root>/<idx>" to form node paths; for example, root "./Qcc/File/U/"
     * with index "3" and URL gives "./Qcc/File/U/3/URL".
     */
    public static final String QDMA_FILE_NODE_URL = "/URL";
    public static final String QDMA_FILE_NODE_URL_NOSLASH = "URL";
    public static final String QDMA_FILE_NODE_CLIENT_ID = "/C";
    public static final String QDMA_FILE_NODE_CLIENT_VER = "/V";
    public static final String QDMA_FILE_NODE_KEY = "/K";
    public static final String QDMA_FILE_NODE_META = "/M";
    public static final String QDMA_FILE_NODE_SIZE = "/S";
    public static final String QDMA_FILE_NODE_NAME = "/N";
    public static final String QDMA_FILE_NODE_APPID = "/A";

    /**
     * Fallbacks used when the meta file has no value for an element: "0" for connTimer,
     * requestType and requestSender, and "2" for connType.
     */
    public static final String DEFAULT_VALUE = "0";
    public static final String DEFAULT_CONNTYPE = "2";

    private Context mContext;
    private static QDMATransferContants mInstance = null;
    /**
     * Stays null until the first QDMATransferContantsSet call, and is replaced by a fresh list on
     * each call, so records from an earlier transfer are dropped.
     */
    private static ArrayList<QDMATransferContantData> aContainer = null;

    private static final String LOG_TAG = "TransferContants";

    /**
     * Created lazily under the class lock. Only the first caller's context is kept, and later
     * contexts are ignored.
     */
    public static synchronized QDMATransferContants getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new QDMATransferContants(context);
        }
        return mInstance;
    }

    /**
     * The constructor is public, but any instance built here still reads and writes the same
     * static transfer state.
     */
    public QDMATransferContants(Context context) {
        mContext = context;
    }

    /**
     * @param execuri:
     *            qdma node
     * @param idxs:
     *            ';' separated indexes of the selected nodes
     * @param dmCorr:
     *            correlator passed back with the transfer response
     */
    public void QDMATransferContantsSet(String execuri, String idxs, String dmCorr,
            String uuid) {
        // selectedIdxs and the new list must both be assigned before containerSet runs, because
        // containerSet tokenizes selectedIdxs and appends to aContainer.
        execUri = execuri;
        dmCorrelator = dmCorr;
        QDMATransferContants.uuid = uuid;
        selectedIdxs = idxs;
        bReadyQdmaTransfer = true;
        aContainer = new ArrayList<QDMATransferContantData>();
        containerSet(execUri);
    }

    /**
     * Set Data Arraylist data
     */
    public void containerSet(String execuri) {

        QDMATransferContantData obj;
        // Splits the index string on ';'; for example, "1;4" yields "1" then "4", and adjacent
        // separators produce no empty token.
        StringTokenizer st = new StringTokenizer(selectedIdxs, ";");

        // The direction is chosen by substring match. A URI containing neither root leaves the
        // list empty.
        if (execuri.contains("./Qcc/File/U")) {

        String getNodeRootPrefix = "./Qcc/File/U/";
        while (st.hasMoreTokens()) {

            String sIdx = st.nextToken();
            Log.i(LOG_TAG, "containerSet() idx :" + sIdx);

            String getUrl = getNodeRootPrefix + sIdx + QDMA_FILE_NODE_URL;
            String urlVal = null;
            Log.d(LOG_TAG, "URL_node :" + getUrl);
            urlVal = DMEFacade.mtreeGetNative(getUrl);
            if ((urlVal != null)) {
                StringBuffer logMsg = new StringBuffer();
                logMsg.append("urlVal :");
                // Only the first 128 characters are logged, with "qdma" rewritten to "qcc" in the
                // logged text alone; urlVal itself is unchanged.
                logMsg.append(urlVal.substring(0, Math.min(urlVal.length(),128)).replace("qdma", "qcc"));
                logMsg.append("...");
                Log.i(LOG_TAG, logMsg.toString());
            }

            String getName = getNodeRootPrefix + sIdx + QDMA_FILE_NODE_NAME;
            String nameVal = null;
            Log.d(LOG_TAG, "name_node :" + getName);
            nameVal = DMEFacade.mtreeGetNative(getName);
            Log.d(LOG_TAG, "nameVal :" + nameVal);

            String getMeta = getNodeRootPrefix + sIdx + QDMA_FILE_NODE_META;
            String metaVal = null;
            metaVal = DMEFacade.mtreeGetNative(getMeta);

            String getAppId = getNodeRootPrefix + sIdx + QDMA_FILE_NODE_APPID;
            String appidVal = null;
            appidVal = DMEFacade.mtreeGetNative(getAppId);

            /* refer to meta info for new optFields */
            String conntype = QDMATransferMetaHandler
                    .getElementValueFromMeta(execuri,sIdx, "connType");
            // Meta-file lookups go through QDMATransferMetaHandler using the exec URI and index,
            // and return null when the element is absent, which selects the defaults.
            if (conntype == null) {
                conntype = QDMATransferContants.DEFAULT_CONNTYPE;
            }
            String conntimer = QDMATransferMetaHandler
                    .getElementValueFromMeta(execuri,sIdx, "connTimer");
            if (conntimer == null) {
                conntimer = QDMATransferContants.DEFAULT_VALUE;
            }
            // clientID has no fallback and may reach the record as null.
            String clientID = QDMATransferMetaHandler
                    .getElementValueFromMeta(execuri,sIdx, "clientID");
            String reqType = QDMATransferMetaHandler
                    .getElementValueFromMeta(execuri,sIdx, "requestType");
            if (reqType == null) {
                reqType = QDMATransferContants.DEFAULT_VALUE;
            }

            // Upload records carry meta, clientID, request type and connection settings. Size, key
            // and client version are not read on this path.
            obj = new QDMATransferContantData(sIdx, nameVal, urlVal);
            obj.QDMATransferContantSetU(metaVal, clientID, reqType,
                    conntype, conntimer);
            aContainer.add(obj);
         }

        } else if (execuri.contains("./Qcc/File/D")) {
            String getNodeRootPrefix = "./Qcc/File/D/";
            while (st.hasMoreTokens()) {

                String sIdx = st.nextToken();
                Log.i(LOG_TAG, "containerSet() idx :" + sIdx);

                String getUrl = getNodeRootPrefix + sIdx + QDMA_FILE_NODE_URL;
                String urlVal = null;
                Log.d(LOG_TAG, "URL_node :" + getUrl);
                urlVal = DMEFacade.mtreeGetNative(getUrl);
                if ((urlVal != null)) {
                    StringBuffer logMsg = new StringBuffer();
                    logMsg.append("urlVal :");
                    logMsg.append(urlVal.substring(0, Math.min(urlVal.length(),128)).replace("qdma", "qcc"));
                    logMsg.append("...");
                    Log.i(LOG_TAG, logMsg.toString());
                }
                else {
                    Log.i(LOG_TAG, "download url empty");
                }

            // Client id and version are read before name and size because together they decide
            // whether those two nodes are read at all.
            String getClientId = getNodeRootPrefix + sIdx
                    + QDMA_FILE_NODE_CLIENT_ID;
            String clientidVal = null;
            clientidVal = DMEFacade.mtreeGetNative(getClientId);
            String getClientVer = getNodeRootPrefix + sIdx
                    + QDMA_FILE_NODE_CLIENT_VER;
            String clientverVal = null;
            clientverVal = DMEFacade.mtreeGetNative(getClientVer);
            Log.d(LOG_TAG, "clientverVal: "+clientverVal+" , clientidVal: "+clientidVal);
            String nameVal = null;
            String sizeVal = null;
            // For client id "200" with version "2.1", "2.2" or "13.0", name and size become empty
            // strings rather than node values.
            if ("200".equals(clientidVal) && ("2.1".equals(clientverVal)
                    || "2.2".equals(clientverVal)|| "13.0".equals(clientverVal))) {
                // XTRA4 content: name and size nodes are not read
                Log.d(LOG_TAG, "XTRA4 content -- ");
                nameVal = "";
                sizeVal = "";
            } else {
                String getName = getNodeRootPrefix + sIdx
                        + QDMA_FILE_NODE_NAME;
                Log.d(LOG_TAG, "name_node :" + getName);
                nameVal = DMEFacade.mtreeGetNative(getName);
                Log.d(LOG_TAG, "nameVal :" + nameVal);

                String getSize = getNodeRootPrefix + sIdx
                        + QDMA_FILE_NODE_SIZE;
                sizeVal = DMEFacade.mtreeGetNative(getSize);
            }

            String getKey = getNodeRootPrefix + sIdx + QDMA_FILE_NODE_KEY;
            String keyVal = null;
            keyVal = DMEFacade.mtreeGetNative(getKey);

            /* refer to meta info for new optFields */
            String conntype = QDMATransferMetaHandler
                    .getElementValueFromMeta(execuri,sIdx, "connType");
            if (conntype == null) {
                conntype = QDMATransferContants.DEFAULT_CONNTYPE;
            }
            String conntimer = QDMATransferMetaHandler
                    .getElementValueFromMeta(execuri,sIdx, "connTimer");
            if (conntimer == null) {
                conntimer = QDMATransferContants.DEFAULT_VALUE;
            }
            String reqType = QDMATransferMetaHandler
                    .getElementValueFromMeta(execuri,sIdx, "requestType");
            if (reqType == null) {
                reqType = QDMATransferContants.DEFAULT_VALUE;
            }
            // requestSender is read only on the download path.
            String reqSender = QDMATransferMetaHandler
                    .getElementValueFromMeta(execuri,sIdx, "requestSender");
            if (reqSender == null) {
                reqSender = QDMATransferContants.DEFAULT_VALUE;
            }
            obj = new QDMATransferContantData(sIdx, nameVal, urlVal);
            // A null URL still produces a record; the "download url empty" log is the only sign of
            // it.
            obj.QDMATransferContantSetD(clientidVal, clientverVal, keyVal,
                        sizeVal, reqSender,reqType,conntype,conntimer);
            aContainer.add(obj);
            }

        }

    }

    /**
     * runQDMATransfer
     * @param context
     */
    public void runQDMATransfer(Context context) {

        // execUri is assigned only in QDMATransferContantsSet, so this must not run before that
        // call. The same substring test as containerSet picks the direction, so the list matches
        // the branch taken here.
        if (execUri.contains("./Qcc/File/U")) {
            startQDMATrvUpload(context, dmCorrelator, aContainer);
        } else if (execUri.contains("./Qcc/File/D")) {
            startQDMATrvDownload(context, dmCorrelator, aContainer);
        } else {
            Log.e(LOG_TAG, "runTransfer nothing to call ");
            bReadyQdmaTransfer = false;
            // Neither direction matched: status 2 is sent with no code, echoing the original exec
            // URI and correlator.
            DMENativeInterface.QDMAFileTransferResponse(2,
                    null, execUri,dmCorrelator);
        }

    }

    public boolean getCheckQdmaTransfer() {
        Log.i(LOG_TAG, "getCheckQdmaTransfer :" + bReadyQdmaTransfer);
        return bReadyQdmaTransfer;
    }

    /**
     * @param value
     */
    public void setCheckQdmaTransfer(boolean value) {
        bReadyQdmaTransfer = value;
    }

    /**
     * @return aContainer list size, -1 if not set
     */
    public int getContainerSize() {
        // -1 means no transfer has been set yet, which callers can tell apart from a set transfer
        // with zero records.
        int ret = -1;
        if (aContainer == null)
            ret = -1;
        else
            ret = aContainer.size();
        Log.i(LOG_TAG, "getContainerSize :" + ret);
        return ret;
    }

    /**
     * ArrayList get sets
     *
     * @param idx
     * @return
     */
    public QDMATransferContantData getContainerData(int idx) {
        // An index outside the list throws IndexOutOfBoundsException from ArrayList.get.
        if (aContainer == null)
            return null;
        else
            return aContainer.get(idx);
    }

    /**
     * ArrayList get all data
     *
     * @return aContainer (ArrayList)
     */
    public static ArrayList<QDMATransferContantData> getContainerAllData() {
        // Returns the shared list itself, so changes made by callers are seen by this class.
        if (aContainer == null)
            return null;
        else
            return aContainer;
    }

    /**
     * getExecUri
     */
    public String getExecUri() {
        return execUri;
    }

    /**
     * getDmCorrelator
     */
    public String getDmCorrelator() {
        return dmCorrelator;
    }

    /**
     * @param context
     * @param correlator
     * @param obj
     *            aContainer
     */
    private void startQDMATrvDownload(Context context, String correlator, Object obj) {
        Log.i(LOG_TAG, "startTrvDownload -ns ");
        QDMATransferDownload mQDMATransferDownload = QDMATransferDownload.getInstance(context);
        // Only when the downloader accepts the data does the download start. On rejection, 699 for
        // client "200" goes to xtraJobStatus, and a download error is sent whose 409 code is not
        // included in the response.
        if (mQDMATransferDownload.QDMATransferDownloadSetData(correlator, obj)) {
            mQDMATransferDownload.QDMATransferDownloadStart();
        } else {
            Log.e(LOG_TAG, "startTrvDownload failed- setData ");
            mQDMATransferDownload.xtraJobStatus("200",699,null);
            startQDMATrvError(true,409,correlator);
        }

    }

    /**
     * @param context
     * @param correlator
     * @param obj
     *            aContainer
     */
    private void startQDMATrvUpload(Context context, String correlator, Object obj) {

        Log.i(LOG_TAG, "startTrvUpload() -ns ");

        QDMATransferUpload qdmaTransferUpload = QDMATransferUpload.getInstance(context);

        // Upload is started only if the data is accepted. A nonzero return from the start call is
        // forwarded as the error code, and rejected data is reported as 409.
        if (qdmaTransferUpload.QDMATransferUploadSetData(correlator, obj)) {
            int ret = 0;
            ret = qdmaTransferUpload.QDMATransferUploadStart();
            if (ret != 0) {

                Log.e(LOG_TAG, "startTrvUpload error.. ret: " + ret);
                startQDMATrvError(false, ret,correlator);

            }

        } else {
            Log.e(LOG_TAG, "TransferUploadSetData error.. ");
            startQDMATrvError(false, 409,correlator);
        }

    }

    /**
     * @param isDL:
     *            true for downlaod false for upload
     * @param ret:
     *            upload error retunCode..
     */
    private void startQDMATrvError(boolean isDL, int ret,String correlator) {
        Log.e(LOG_TAG, "startTrvDownloadError, isDL:" + isDL);
        if (isDL) {
            // Download errors carry a null code, while upload errors carry the code as a decimal
            // string; for example, 409 becomes "409". The URI is the fixed root for the direction,
            // not the stored exec URI.
            DMENativeInterface.QDMAFileTransferResponse(2,
                    null, "./Qcc/File/D",correlator);
        } else {
        	DMENativeInterface.QDMAFileTransferResponse(2,
        			String.valueOf(ret), "./Qcc/File/U",correlator);
        }

    }

}
