/*
 * Keeps the upload and download dropbox trees within bounds and pauses or resumes data-collection
 * campaigns to match. Expired or unwanted request metadata is deleted from the upload and download
 * meta directories, and expired uploads also lose their payload file. Each numeric client
 * subdirectory of the upload directory is trimmed to a byte quota by keeping its newest files. The
 * share of quota that is left then decides, against the stop and start thresholds from
 * Collector.campThreshold, whether Collector stops or resumes that client. Quotas come from
 * management-tree nodes through DMEFacade.mtreeGetNative and fall back to built-in byte defaults.
 */
package com.qualcomm.qti.qdma.transfer;

import android.content.Context;

import com.qualcomm.qti.innodme.DMEFacade;
import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.app.ApplicationManager;
import com.qualcomm.qti.qdma.collector.Collector;
import com.qualcomm.qti.qdma.dme.DMENativeInterface;
import com.qualcomm.qti.qdma.dropbox.Dropbox;
import com.qualcomm.qti.qdma.filedelivery.RequestAcceptPolicy;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class QDMATransferCleanUp {

    private static final String LOG_TAG = "TransferCleanUp";
    /**
     * Fallback quota in bytes. quotaSizeCollector uses it when a client has no mapped node or its
     * node value is not all digits.
     */
    private static final long DEFAULT_QUOTA_NO_DDF_SIZE = 3276800; // 3.2mb
    /**
     * Fallback quota for clients that Collector.bExperimentalLCTCollector flags, used when the LTC
     * node is unreadable; 1073741824 bytes is 2^30.
     */
    private static final long DEFAULT_LTC_QUOTA_NO_DDF_SIZE = 1073741824;

    /**
     * Management-tree paths read with DMEFacade.mtreeGetNative. getCollectorToQuotaNodeMap ties
     * each of them except the LTC path to a client id.
     */
    private static final String QDMASTATSD_CPU_QUOTA_NODE = "./InnoPath/Custom/Configuration/QCC/CpustatsCollectorQuotaSize";
    private static final String QDMASTATSD_GPU_QUOTA_NODE = "./InnoPath/Custom/Configuration/QCC/GpustatsCollectorQuotaSize";
    private static final String QDMASTATSD_STATIC_QUOTA_NODE = "./InnoPath/Custom/Configuration/QCC/StaticstatsCollectorQuotaSize";

    private static final String QDMASTATSD_DIAG_QUOTA_NODE = "./InnoPath/Custom/Configuration/QCC/DiagCollectorQuotaSize";
    private static final String QDMASTATSD_ALOG_QUOTA_NODE = "./InnoPath/Custom/Configuration/QCC/AlogCollectorQuotaSize";
    private static final String QDMASTATSD_LOCATION_QUOTA_NODE = "./InnoPath/Custom/Configuration/QCC/LMTPTESTCollectorQuotaSize";
    /**
     * Not in the client map: quotaSizeCollector reads this node for every client that
     * bExperimentalLCTCollector flags, whatever its id.
     */
    private static final String QDMASTATSD_LTC_QUOTA_NODE = "./InnoPath/Custom/Configuration/QCC/LTCCollectorQuotaSize";
    private static final String QDMASTATSD_XR_QUOTA_NODE = "./InnoPath/Custom/Configuration/QCC/XRCollectorQuotaSize";

    /**
     * The existence checks matter because cleanExpiredReqs lists the directory without checking
     * it, and a missing directory would then be logged as a permission error. Passing true for the
     * upload side makes expired uploads lose their payload file as well as their metadata.
     */
    public static void cleanExpiredMeta(Context ctx) {
        Log.d(LOG_TAG, "cleanExpiredMeta");
        //upload_meta_cleanup
        File upload_metadir = Dropbox.getInstance().getUploadMetaDirectory();
        if (upload_metadir.exists())
            cleanExpiredReqs(ctx, true, upload_metadir); // upload
        //download_meta_cleanup
        File dl_metadir = Dropbox.getInstance().getDownloadMetaDirectory();
        if (dl_metadir.exists())
            cleanExpiredReqs(ctx, false, dl_metadir); // download
    }

    /**
     * Deletes metadata whatever its expiry. No existence check is needed here because cleanAllReqs
     * returns early for a missing directory.
     */
    public static void cleanAllMeta() {
        Log.d(LOG_TAG, "cleanAllMeta");
        //upload_meta_cleanup
        File upload_metadir = Dropbox.getInstance().getUploadMetaDirectory();
        cleanAllReqs(upload_metadir); // upload
        //download_meta_cleanup
        File dl_metadir = Dropbox.getInstance().getDownloadMetaDirectory();
        cleanAllReqs(dl_metadir); // download

    }

    public static void cleanAllUploadMeta() {
        Log.d(LOG_TAG, "cleanAllUploadMeta");
        //upload_meta_cleanup
        File upload_metadir = Dropbox.getInstance().getUploadMetaDirectory();
        cleanAllReqs(upload_metadir); // upload
    }

    /**
     * A null listing, which File.listFiles gives on an I/O error or a non-directory, is only
     * logged. Only direct entries are deleted and each delete result is ignored, so a non-empty
     * subdirectory stays because File.delete fails on it.
     */
    private static void cleanAllReqs(File mDir) {
        if (!mDir.exists()) {
            return;
        }
        File mDirList[] = mDir.listFiles();

        if (mDirList == null) {
            Log.e(LOG_TAG, "cleanAllReqs - need to check security policies or permission");
            return;
        }

        if (mDirList.length <= 0) {
            return;
        }
        for(File entryMetaFile : mDirList) {
            entryMetaFile.delete();
        }
    }

    /**
     * Walks one meta directory and deletes each meta file that is empty or has expired, after the
     * file session has been updated. isUpCase selects upload handling, which also removes the
     * payload file named in the metadata.
     */
    private static void cleanExpiredReqs(Context ctx, boolean isUpCase, File mDir) {
        long client_id = 0;
        String fileName = null;
        File mDirList[] = mDir.listFiles();

        if (mDirList == null) {
            Log.e(LOG_TAG, "cleanExpiredReqs - need to check security policies or permission");
            return;
        }

        if (mDirList.length <= 0) {
            return;
        }
        for(File entryMetaFile : mDirList) {
            Log.d(LOG_TAG, "entryMetaFile :" + entryMetaFile);
            // An empty meta file cannot be parsed, so it is removed without being read.
            if (entryMetaFile.length() == 0) {
                StringBuffer logMsg = new StringBuffer("entryMetaFile size is :");
                logMsg.append(entryMetaFile.length()).append(" will be removed");
                Log.d(LOG_TAG, logMsg.toString());
                entryMetaFile.delete();
                continue;
            }

            if (QDMATransferMetaHandler.bExpiredRequestTimer(entryMetaFile.getPath())) {
                String strClientID = QDMATransferMetaHandler.getElementValueFromMeta(entryMetaFile.getPath(), "clientID");
                // Expired metadata with no readable clientID is deleted outright, without any
                // session update.
                if (strClientID == null) {
                    Log.d(LOG_TAG, "get clientID failed :" + entryMetaFile.getName());
                    entryMetaFile.delete();
                    continue;
                }
                // Metadata for client "200" is kept even after it expires; it never reaches the
                // session update or deletion.
                if (strClientID.equals("200")) {
                    continue;
                }
                // A clientID that is not numeric makes Long.parseLong throw NumberFormatException,
                // and nothing here catches it, so the sweep stops at that entry.
                client_id = Long.parseLong(strClientID);
                // On the download side fileName stays null and is passed as null. On the upload
                // side it is read again for each expired entry.
                if (isUpCase) {
                    fileName = QDMATransferMetaHandler.getElementValueFromMeta(entryMetaFile.getPath(), "name");
                    Log.d(LOG_TAG, "up fileName :" + fileName);
                }

                // Deletion happens only after the session update reports success. On failure the
                // meta file stays, so a later sweep meets it again.
                if (RequestAcceptPolicy.updateQDMAFileSession(ctx, entryMetaFile.getPath(), client_id, fileName)) {
                    if (isUpCase) {
                        // The payload is found from the client id and the file name in the
                        // metadata, and it is deleted before its meta file.
                        File upFile = Dropbox.getInstance().getClientUploadFile(strClientID, fileName);
                        Log.d(LOG_TAG, "delete upload File :" + upFile);
                        upFile.delete();
                    }
                    entryMetaFile.delete();
                } else {
                    Log.d(LOG_TAG, "RAP-updateFileSession failed");
                }
            }
        }
    }

    /*
     * Keep the newest entries while their sum stays below QuotaSize and remove the older ones
     */
    private static void cleanupSubDirbyQuota(int clientId, long QuotaSize, JSONObject object) {
        // After trimming, the kept bytes as a percentage of QuotaSize are compared with the stop
        // and start thresholds from campThreshold(object), and the client's campaign is stopped or
        // resumed to match.
        StringBuffer logMsg = new StringBuffer("cleanupSubDirbyQuota, clientId=");
        logMsg.append(clientId).append(" /QuotaSize=").append(QuotaSize);
        Log.v(LOG_TAG, logMsg.toString());

        long totalLength = 0;
        File subDir = Dropbox.getInstance().getClientUploadDirectory(String.valueOf(clientId));
        if (!subDir.exists()) {
            Log.v(LOG_TAG, "cleanupSubDirbyQuota - not exist folder: " + clientId);
            return;
        }

        File mDirList[] = subDir.listFiles();

        if (mDirList == null) {
            Log.e(LOG_TAG, "cleanupSubDirbyQuota - need to check security policies or permission");
            return;
        }

        // Element [0] is the stop threshold and [1] the start threshold, both percentages. A value
        // of zero or less turns that side off.
        int[] thresholdArr = Collector.campThreshold(object);
        int stopThreshold = thresholdArr[0];
        int startThreshold = thresholdArr[1];
        ApplicationManager appMgr = (ApplicationManager) ApplicationManager.getContext();
        // The version picks the control path. At 21 or above, the camp status text is checked
        // first and campResumeStopOp is called. At exactly 20, campResumeStopOpByDir is called
        // with no status check. Any other version only logs.
        int qccTrdVer = appMgr.getQccTrdVersion();

        // An empty folder means nothing is stored, so only a resume is tried. This is done without
        // consulting the start threshold.
        if (mDirList.length <= 0) { // empty folder
            Log.d(LOG_TAG, "cleanupSubDirbyQuota - folder exist and size: " + mDirList.length);
            if (qccTrdVer >= 21) {
                String campState = Collector.getCampStatus(clientId);
                if (campState != null && campState.contains("STOP")) {
                    Collector.campResumeStopOp(1, clientId);
                } else {
                    Log.d(LOG_TAG, "cleanupSubDirbyQuota - mDirList.length is 0 and Not matched state ");
                }
            } else if (qccTrdVer == 20) {
                Collector.campResumeStopOpByDir(1, clientId);
            } else {
                Log.w(LOG_TAG, "cleanupSubDirbyQuota mDirList.length is 0 - not matched qcc-trd version");
            }
            return;
        }

        // The comparator returns the sign instead of casting the long difference to int, which
        // could truncate and flip the order.
        Arrays.sort(mDirList, new Comparator<File>() {
            public int compare(File a, File b) {
                long result = b.lastModified() - a.lastModified();
                // newest first
                if (result < 0) {
                    return -1;
                } else if (result > 0) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });

        // orderCnt begins at the array length, so i < orderCnt holds until the first file that
        // would break the quota. It is then set to i, and every later index takes the else branch.
        // Example: quota 100 with newest-first sizes 40, 50, 30, 20 keeps 40 and 50 (total 90),
        // deletes 30 at i=2 (90+30=120) and then deletes 20 at i=3.
        int orderCnt = mDirList.length;
        for(int i=0; i < mDirList.length; i++) {
            File entryFile = mDirList[i];
            // .policy files are neither counted nor deleted, even after the cutoff.
            if (entryFile.getName().endsWith(".policy")) {
              Log.d(LOG_TAG, "cleanupSubDirbyQuota - skip the policy file : " + entryFile.getName());
              continue;
            }
            if (i < orderCnt) {
                // The comparison is strict, so a file that would bring the total to exactly
                // QuotaSize is deleted.
                if ((totalLength + entryFile.length()) < QuotaSize) {
                    totalLength += entryFile.length();
                    continue;
                } else {
                    orderCnt = i;
                    StringBuffer logMsg2 = new StringBuffer("cleanupSubDirbyQuota - removed :");
                    logMsg2.append(entryFile.getName()).append(" /orderCnt=").append(orderCnt);
                    Log.d(LOG_TAG, logMsg2.toString());
                    // The matching upload metadata is removed first, so no meta file keeps naming
                    // a deleted payload.
                    removeMetafromFileName(entryFile.getName());
                    entryFile.delete();
                }
            } else {
                StringBuffer logMsg2 = new StringBuffer("cleanupSubDirbyQuota - removed :");
                logMsg2.append(entryFile.getName()).append(" /index=").append(i).append(" /orderCnt=").append(orderCnt);
                Log.d(LOG_TAG, logMsg2.toString());
                removeMetafromFileName(entryFile.getName());
                entryFile.delete();
            }
        }
        StringBuffer msg1 = new StringBuffer("cleanupSubDirbyQuota clientId:");
        msg1.append(clientId).append(", totalLen:").append(totalLength).append(", quotaSize:").append(QuotaSize);
        Log.d(LOG_TAG, msg1.toString());
        // Only kept bytes count. In the example above, 90 / 100 * 100 gives 90.0.
        double quotPercentage = ((double) totalLength) / ((double) QuotaSize) * 100.0f;
        Log.d(LOG_TAG, "cleanupSubDirbyQuota - quota%: " + quotPercentage);
        // With a stop threshold of 80, the 90.0 above stops a client whose status contains
        // "RUNNING".
        if ((stopThreshold > 0) && (quotPercentage >= stopThreshold)) {
            if (qccTrdVer >= 21) {
                String campState = Collector.getCampStatus(clientId);
                if (campState != null && campState.contains("RUNNING")) {
                    Collector.campResumeStopOp(0, clientId);
                } else {
                    Log.d(LOG_TAG, "cleanupSubDirbyQuota - reached stopThreshold but camp state not matched: "+ clientId);
                }
            } else if (qccTrdVer == 20) {
                Collector.campResumeStopOpByDir(0, clientId);
            } else {
                Log.w(LOG_TAG, "cleanupSubDirbyQuota stop - didn't match qcc-trd version");
            }
        }
        // The start check is independent of the stop check. With a start threshold of 50, a usage
        // of 30.0 resumes a client whose status contains "STOP".
        if ((startThreshold > 0) && (quotPercentage <= startThreshold)) {
            if (qccTrdVer >= 21) {
                String campState = Collector.getCampStatus(clientId);
                if (campState != null && campState.contains("STOP")) {
                    Collector.campResumeStopOp(1, clientId);
                } else {
                    Log.d(LOG_TAG, "cleanupSubDirbyQuota - reached startThreshold but camp state not matched: "+ clientId);
                }
            } else if (qccTrdVer == 20) {
                Collector.campResumeStopOpByDir(1, clientId);
            } else {
                Log.w(LOG_TAG, "cleanupSubDirbyQuota resume - didn't match qcc-trd version");
            }
        }
    }

    /**
     * Measures usage without deleting anything and returns 0 when the folder is missing,
     * unreadable or empty. Like the quota trim, it leaves .policy files out of the total.
     */
    private static long totalLenCollector(int clientId) {
        long totalLength = 0;
        Log.d(LOG_TAG, "totalLenCollector clientId: " + clientId);
        File subDir = Dropbox.getInstance().getClientUploadDirectory(String.valueOf(clientId));
        if (!subDir.exists()) {
            Log.d(LOG_TAG, "totalLenCollector - not exist any files");
            return totalLength;
        }

        File mDirList[] = subDir.listFiles();

        if (mDirList == null) {
            Log.e(LOG_TAG, "totalLenCollector - need to check security policies or permission");
            return totalLength;
        }

        if (mDirList.length <= 0) {
            Log.w(LOG_TAG, "totalLenCollector - length:" + mDirList.length);
            return totalLength; // empty folder
        }

        for (int i = 0; i < mDirList.length; i++) {
            File entryFile = mDirList[i];
            Log.d(LOG_TAG, "totalLenCollector filename: " + entryFile.getName());
            if (!entryFile.getName().endsWith(".policy")) totalLength += entryFile.length();
        }

        StringBuffer msg1 = new StringBuffer("totalLenCollector client: ");
        msg1.append(clientId).append(", totalLength:").append(totalLength);
        Log.i(LOG_TAG, msg1.toString());
        return totalLength;
    }

    /**
     * A new map is built on each call. Client ids that are absent get the default quota in
     * quotaSizeCollector.
     */
    private static Map<Integer, String> getCollectorToQuotaNodeMap() {
        Map<Integer,String> collectorQuotaNodeMap = new HashMap<Integer, String>();

        collectorQuotaNodeMap.put(1503, QDMASTATSD_CPU_QUOTA_NODE);
        collectorQuotaNodeMap.put(1, QDMASTATSD_GPU_QUOTA_NODE);
        collectorQuotaNodeMap.put(3, QDMASTATSD_STATIC_QUOTA_NODE);
        collectorQuotaNodeMap.put(1500, QDMASTATSD_DIAG_QUOTA_NODE);
        collectorQuotaNodeMap.put(1501, QDMASTATSD_ALOG_QUOTA_NODE);
        collectorQuotaNodeMap.put(1502, QDMASTATSD_LOCATION_QUOTA_NODE);
        collectorQuotaNodeMap.put(458928365, QDMASTATSD_XR_QUOTA_NODE);

        return collectorQuotaNodeMap;
    }
    /**
     * Resolves a client's byte quota. Flagged experimental clients read the LTC node and fall back
     * to the large default. All other clients read their mapped node if they have one, and
     * otherwise keep the small default.
     */
    private static long quotaSizeCollector(int clientId) {
        long quotaSize = DEFAULT_QUOTA_NO_DDF_SIZE;

        Map<Integer,String> collectorQuotaNodeMap = getCollectorToQuotaNodeMap();
        if (!Collector.bExperimentalLCTCollector(clientId)) {
            if (collectorQuotaNodeMap.containsKey(clientId)) {
                String quota = DMEFacade.mtreeGetNative(collectorQuotaNodeMap.get(clientId));
                // The "\\d+" match rejects null-free empty strings, signs and spaces. A digit
                // string above Long.MAX_VALUE still makes parseLong throw.
                if ((quota != null) && quota.matches("\\d+")) quotaSize = Long.parseLong(quota);
            }
        } else {
            Log.d(LOG_TAG, "ExperimentalLCTCollector clientId: " + clientId);
            String quota = DMEFacade.mtreeGetNative(QDMASTATSD_LTC_QUOTA_NODE);
            if ((quota != null) && quota.matches("\\d+"))
                quotaSize = Long.parseLong(quota);
            else
                quotaSize = DEFAULT_LTC_QUOTA_NO_DDF_SIZE;
        }
        StringBuffer msg1 = new StringBuffer("quotaSizeCollector client: ");
        msg1.append(clientId).append(", quotaSize:").append(quotaSize);
        Log.i(LOG_TAG, msg1.toString());
        return quotaSize;
    }

    /**
     * Deletes the first upload meta file whose "name" element equals fname. Download metadata is
     * not searched.
     */
    public static void removeMetafromFileName(String fname) {
        Log.d(LOG_TAG, "removeMetafromFileName fname : " + fname);
        //upload_meta_cleanup
        File up_metadir = Dropbox.getInstance().getUploadMetaDirectory();

        if (up_metadir.exists()) {
            File metaList[] = up_metadir.listFiles();
            if ((metaList == null) || (metaList.length <= 0)) return;

            for(File entryMetaFile : metaList) {
                Log.d(LOG_TAG, "entryMetaFile :" + entryMetaFile);
                // Unlike cleanExpiredReqs, this skips an empty meta file instead of deleting it.
                if (entryMetaFile.length() == 0)continue;

                String getFileName = QDMATransferMetaHandler.getElementValueFromMeta(entryMetaFile.getPath(), "name");

                if (getFileName != null) {
                    if (fname.equals(getFileName)) {
                        Log.d(LOG_TAG, "find meta  :" + entryMetaFile.getName());
                        entryMetaFile.delete();
                        // Returning here means at most one meta file is removed per call, even if
                        // several carry the same name.
                        return;
                    }
                }
            }
        }
    }

    /**
     * Trims every client subdirectory of the upload directory to the quota resolved for it, then
     * updates campaign state through cleanupSubDirbyQuota.
     */
    public static void quotaCleanupDropBox() {
        Log.d(LOG_TAG, "quotaCleanupDropBox");

        ArrayList<Integer> collectorsToCleanUp = new ArrayList<Integer>();

        // The control parameters are fetched once and shared by all clients in this pass.
        JSONObject collectionControlObj = Collector.getCollectionControlParams();

        //upload_dropbox
        File upload_dropbox = Dropbox.getInstance().getUploadDirectory();

        if (upload_dropbox.exists()) {
            File upload_dropboxEntries[] = upload_dropbox.listFiles();
            if (upload_dropboxEntries != null) {
                for (File sub_dir : upload_dropboxEntries) {
                    // Only directories with all-digit names are taken, and "1020" is left out. A
                    // digit-only name too large for an int makes parseInt throw.
                    if (sub_dir.isDirectory() && sub_dir.getName().matches("\\d+") && (sub_dir.getName().compareTo("meta") != 0) && (sub_dir.getName().compareTo("1020") != 0)) {
                        int clientId = Integer.parseInt(sub_dir.getName());
                        Log.v(LOG_TAG, "upload dropbox sub dir:" + clientId);
                        collectorsToCleanUp.add(clientId);
                    }
                }
            }
        }
        // do cleanup of each collectors
        if (collectorsToCleanUp.size() > 0) {
            for(int collator : collectorsToCleanUp) {
                long quotaSize = quotaSizeCollector(collator);
                cleanupSubDirbyQuota(collator, quotaSize, collectionControlObj);
            }
        }
    }

    /**
     * Uses the caller's quota directly, with no management-tree lookup. clientID must parse as an
     * int, or parseInt throws NumberFormatException.
     */
    public static void quotaCleanupDropBox(String clientID, long quotaSize) {

        StringBuffer msg1 = new StringBuffer("quotaCleanupDropBox client: ");
        msg1.append(clientID).append(", quotaSize:").append(quotaSize);
        Log.d(LOG_TAG, msg1.toString());

        JSONObject collectionControlObj = Collector.getCollectionControlParams();
        cleanupSubDirbyQuota(Integer.parseInt(clientID), quotaSize, collectionControlObj);
    }

    /**
     * Resume is tried for this fixed list of five ids, and each goes through the start-threshold
     * check in resumeCollectorByClientIds.
     */
    public static void campResumeOperation() {
        int[] collectorsToResume={1503,1,3,1501,1502};
        resumeCollectorByClientIds(collectorsToResume);
    }

    public static void campResumeOperation(int clientId) {
        Log.d(LOG_TAG, "campResumeOperation : " + clientId);
        int []collectorsToResumeSingle = {clientId};
        resumeCollectorByClientIds(collectorsToResumeSingle);
    }


    /**
     * A stop happens only if the client's usage has reached the stop threshold; see
     * stopCollectorByClientIds.
     */
    public static void campStopOperation(int clientId) {
        Log.d(LOG_TAG, "campStopOperation clientId: " + clientId);
        int []collectorsToStopSingle = {clientId};
        stopCollectorByClientIds(collectorsToStopSingle);
    }


    /**
     * Measures six fixed clients without deleting files and stops any whose usage has reached the
     * stop threshold. Versions other than 20 and 21 or above are skipped without a log.
     */
    public static void campStopOperationbyQuota() {

        Log.i(LOG_TAG, "campStopOperationbyQuota");
        int[] thresholdArr = Collector.campThreshold();
        int stopThreshold = thresholdArr[0];
        int[] collectorsToCleanUp={1503,1,3,1500,1501,1502};
        ApplicationManager appMgr = (ApplicationManager) ApplicationManager.getContext();
        int qccTrdVer = appMgr.getQccTrdVersion();
        if (stopThreshold > 0) {
            for(int clientId: collectorsToCleanUp) {
                long totalLen = totalLenCollector(clientId);
                long quotSize = quotaSizeCollector(clientId);
                double quotPercentage = ((double) totalLen) / ((double) quotSize) * 100.0f;
                if (quotPercentage >= stopThreshold) {
                    if (qccTrdVer >= 21) {
                        String campState = Collector.getCampStatus(clientId);
                        if (campState != null && campState.contains("RUNNING")) {
                            Collector.campResumeStopOp(0, clientId);
                        } else {
                            Log.d(LOG_TAG, "cleanupSubDirbyQuota - reached stopThreshold but camp state not matched: "+clientId);
                        }
                    } else if (qccTrdVer == 20)
                        Collector.campResumeStopOpByDir(0, clientId);
                }
            }
        }
    }

    /*
     * clean up tmp folder
     */
    public static void cleanReportTmp(){
      // Runs only when the device flag in DMENativeInterface is set; otherwise the method does
      // nothing.
      if (DMENativeInterface.IS_QUALCOMM_DEVICE) {
        Log.d(LOG_TAG, "cleanReportTmp");
        if(!Dropbox.getInstance().getTmpDirectory().isDirectory()) {
              Log.d(LOG_TAG, "cleanReportTmp tmp dir not exist");
              return;
        }
        File subDir = Dropbox.getInstance().getSubTmpDirectory("1020");
        if (!subDir.exists()) {
            Log.d(LOG_TAG,"cleanReportTmp - not exist folder: 1020");
            return ;
        }
        File mDirList[] = subDir.listFiles();
        if (mDirList == null) {
            Log.e(LOG_TAG, "cleanReportTmp - need to check security policies or permission");
            return ;
        }
        Log.d(LOG_TAG, "cleanReportTmp list_len: "+ mDirList.length);
        // Ten entries or fewer are left as they are.
        if (mDirList.length <= 10)
            return;

        Arrays.sort(mDirList, new Comparator<File>() {
          public int compare(File a, File b)
          {
              long result = b.lastModified() - a.lastModified();
              // newest first
              if (result < 0) {
                  return -1;
              } else if (result > 0) {
                  return 1;
              } else {
                  return 0;
              }
          }
        });

        Log.d(LOG_TAG, "cleanReportTmp and keep only 10 files");
        // After sorting newest first, indices 10 and above are deleted. With 13 files, the three
        // oldest at indices 10, 11 and 12 are removed.
        for(int i=10; i < mDirList.length; i++) {
          File entryFile = mDirList[i];
          entryFile.delete();
        }
      }
    }

    /**
     * Resumes each listed client whose usage, measured with totalLenCollector against
     * quotaSizeCollector, is at or below the start threshold. Nothing happens when the start
     * threshold is zero or less.
     */
    private static void   resumeCollectorByClientIds (int[] collectorsToResume) {
        Log.d(LOG_TAG, "resumeCollectorByClientIds");
        int[] thresholdArr = Collector.campThreshold();
        int startThreshold = thresholdArr[1];
        ApplicationManager appMgr = (ApplicationManager) ApplicationManager.getContext();
        int qccTrdVer = appMgr.getQccTrdVersion();
        if (startThreshold > 0) {
            for (int clientId : collectorsToResume) {
                Log.d(LOG_TAG, "campResumeOperation clientId: " + clientId);
                long totalLen = totalLenCollector(clientId);
                long quotSize = quotaSizeCollector(clientId);
                double quotPercentage = ((double) totalLen) / ((double) quotSize) * 100.0f;
                if (quotPercentage <= startThreshold) {
                    if (qccTrdVer >= 21) {
                        String campState = Collector.getCampStatus(clientId);
                        if (campState != null && campState.contains("STOP")) {
                            Collector.campResumeStopOp(1, clientId);
                        } else {
                            Log.d(LOG_TAG, "campResumeOperation - reached startThreshold but camp state not matched: "+clientId);
                        }
                    } else if (qccTrdVer == 20)
                        Collector.campResumeStopOpByDir(1, clientId);
                    else Log.w(LOG_TAG, "campResumeOperation didn't match qcc-trd version");
                }
            }
        }
    }

    /**
     * The mirror of resumeCollectorByClientIds: it stops clients at or above the stop threshold
     * when their status contains "RUNNING", or through campResumeStopOpByDir at version 20.
     */
    private static void   stopCollectorByClientIds (int[] collectorsToStop) {
        Log.d(LOG_TAG, "stopCollectorByClientIds");
        int[] thresholdArr = Collector.campThreshold();
        int stopThreshold = thresholdArr[0];
        ApplicationManager appMgr = (ApplicationManager) ApplicationManager.getContext();
        int qccTrdVer = appMgr.getQccTrdVersion();
        if (stopThreshold > 0) {
            for (int clientId : collectorsToStop) {
                long totalLen = totalLenCollector(clientId);
                long quotSize = quotaSizeCollector(clientId);
                double quotPercentage = ((double) totalLen) / ((double) quotSize) * 100.0f;
                if (quotPercentage >= stopThreshold) {
                    if (qccTrdVer >= 21) {
                        String campState = Collector.getCampStatus(clientId);
                        if (campState != null && campState.contains("RUNNING")) {
                            Collector.campResumeStopOp(0, clientId);
                        } else {
                            Log.d(LOG_TAG, "cleanupSubDirbyQuota - reached stopThreshold but camp state not matched: "+clientId);
                        }
                    } else if (qccTrdVer == 20)
                        Collector.campResumeStopOpByDir(0, clientId);
                }
            }
        }
    }
}
