/*
 * Turns collector clients on and off by creating or deleting per-client folders in the download
 * and upload dropboxes, then registering each folder's path with the vendor dropbox through
 * DMEFacade's native calls. Every enable and disable goes through enable_downloader,
 * enable_uploader, disable_downloader or disable_uploader, and each of these ends in
 * UpdateVendorDropbox, which skips the native call for the non-native client IDs listed in
 * isNativeCollector. It also queries and starts or stops campaign modules through vendor-data
 * commands. Finally, it builds quota thresholds by overlaying a JSON string from a debug conf or
 * an mtree node onto built-in defaults.
 */
package com.qualcomm.qti.qdma.collector;

import android.content.Context;
import android.content.SharedPreferences;

import com.qualcomm.qti.innodme.DMEFacade;
import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.dme.DMENativeInterface;
import com.qualcomm.qti.qdma.dropbox.Dropbox;
import com.qualcomm.qti.qdma.util.DebugConf;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Collector {

    private static final String LOG_TAG = "Collector";

    /**
     * Upload folder name left in place by forceDisabledAllCollectors, which compares against the
     * same literal.
     */
    public static final String QCC_REPORT_DIR = "1020";
    /**
     * Second upload folder name spared by forceDisabledAllCollectors; also compared there as a
     * literal.
     */
    public static final String XTRA_GNSS_ID = "313193383";

    public static final int QCCTRD_VER_2_1 = 21;
    public static final int QCCTRD_VER_2_0 = 20;
    public static final int QCCTRD_VER_13 = 130;

    /**
     * Client IDs double as dropbox folder names through String.valueOf, and the native/non-native
     * split in isNativeCollector is keyed on these values.
     */
    public static final int QDMA_EMBARGOESLIST_CLIENTID = 100;
    public static final int QDMA_AWS_CERT_DOWNLOADER_CLIENTID = 104;
    public static final int QDMA_UPLOAD_POLICY_CLIENTID = 102;
    public static final int QDMA_HAVEN_CLIENTID = 300;
    public static final int QDMA_XTRA_CLIENTID = 200;
    public static final int QDMASTATSD_ALOG_CLIENTID = 1501;
    public static final int QDMASTATSD_LOCCOLLECT_CLIENTID = 1502;
    public static final int QDMASTATSD_CPU_CLIENTID = 1503;
    public static final int QDMASTATSD_MICRODUMP_CLIENTID = 1504;
    public static final int QDMASTATSD_GPU_CLIENTID = 1;
    public static final int QDMASTATSD_CAMPAIGNMGR_CLIENTID = 101;
    public static final int QDMASTATSD_STATIC_CLIENTID = 3;
    public static final int QDMASTATSD_QSH_CLIENTID = 6;
    public static final int QDMASTATSD_DIAG_CLIENTID = 1500;
    public static final int QDMASTATSD_MCCBANDLIST_CLIENTID = 51;
    /**
     * Not enabled or disabled by any method here.
     */
    public static final int QDMASTATSD_XR_CLIENTID = 458928365;


    /**
     * Status values for getCampStatus: NOT_EXIST is found by substring match, and the others
     * arrive as the text after the first colon of the vendor reply.
     */
    public static final String CMP_STATUS_NOT_EXIST = "NOT_EXIST";
    public static final String CMP_STATUS_RUNNING = "RUNNING";
    public static final String CMP_STATUS_STOP = "STOP";

    /**
     * Command names sent to DMEFacade; the status query is sent as "statusCamp;<clientId>", while
     * start and stop pass the client ID as a separate argument.
     */
    public static final String CMP_CMD_STATUS = "statusCamp";
    public static final String CMP_CMD_MODULE_START = "startModuleCamp";
    public static final String CMP_CMD_MODULE_STOP = "stopModuleCamp";

    public static final String CMP_CMD_OPT_IN = "cmdOptIn";
    public static final String CMP_CMD_OPT_OUT = "cmdOptout";

    public static final String CMP_ACTION = "camp_action";
    public static final String CMP_TEST_LIST = "camp_test_list";
    public static final String CMP_TEST_THRESHOLD = "camp_threshold";

    /**
     * Management-tree node read as a fallback when no valid debug-conf threshold JSON is present.
     */
    public static final String CMP_THRESHOLD_NODE = "./Qcc/Reg/Cfg/CollectorThreshold";

    /**
     * Keys of the collection control JSON object.
     * Name of these fields should match the fields names present in JSON file
     */
    public static final String ENABLE_QUOTA_BASED_CONTROL = "enableQuotaBasedCollectionControl";
    /**
     * The stop and start thresholds feed campThreshold when ENABLE_QUOTA_BASED_CONTROL is 1; the
     * built-in defaults are 70 and 30.
     */
    public static final String COLLECTION_STOP_THREHSOLD = "collectionStopThreshold";
    public static final String COLLECTION_START_THREHSOLD = "collectionStartThreshold";
    public static final String ENABLE_UL_BASED_CONTROL = "enableULBasedCollectionControl";
    public static final String GOOD_UL_SPEED = "goodULSpeed";
    public static final String BAD_UL_SPEED = "badULSpeed";
    public static final String UL_BENCHMARK_DURATION = "uLbenchmarkDuration";
    public static final String BAD_UL_BENCHMARK_CYCLES = "badULbenchmarkCycles";


    /**
     * Sample-count keys that are defaulted and overlaid like the others, but not read by any
     * method here.
     */
    public static final String AVERAGE_SAMPLES = "averageSamples";
    public static final String GOOD_SAMPLES = "goodSamples";


    /**
     * On the initial run, as decided by isInitialRun, this enables thirteen downloaders; on any
     * later run it only re-enables the campaign manager and embargoes list downloaders, leaving
     * the others as they are on disk.
     */
    public static void enableQdmaStatsD(Context Ctx) {

        if (isInitialRun(Ctx)) {
            enable_downloader(QDMASTATSD_GPU_CLIENTID);
            enable_downloader(QDMASTATSD_STATIC_CLIENTID);
            enable_downloader(QDMASTATSD_DIAG_CLIENTID);
            enable_downloader(QDMASTATSD_QSH_CLIENTID);
            enable_downloader(QDMASTATSD_MICRODUMP_CLIENTID);
            enable_downloader(QDMASTATSD_CAMPAIGNMGR_CLIENTID);
            enable_downloader(QDMASTATSD_MCCBANDLIST_CLIENTID);
            enable_downloader(QDMA_UPLOAD_POLICY_CLIENTID);
            enable_downloader(QDMA_AWS_CERT_DOWNLOADER_CLIENTID);
            enable_downloader(QDMASTATSD_ALOG_CLIENTID);
            enable_downloader(QDMASTATSD_LOCCOLLECT_CLIENTID);
            enable_downloader(QDMASTATSD_CPU_CLIENTID);
            enable_downloader(QDMA_EMBARGOESLIST_CLIENTID);
        } else {
            enable_downloader(QDMASTATSD_CAMPAIGNMGR_CLIENTID);
            enable_downloader(QDMA_EMBARGOESLIST_CLIENTID);
            Log.i(LOG_TAG, "enableQccStatsD: Not the initial run..so skip it. ");
        }
    }

    /**
     * Same two downloaders as the non-initial branch of enableQdmaStatsD, without the initial-run
     * check.
     */
    public static void enableEssentialQdmaStatsD(Context Ctx) {
        enable_downloader(QDMASTATSD_CAMPAIGNMGR_CLIENTID);
        enable_downloader(QDMA_EMBARGOESLIST_CLIENTID);
    }

    public static void initialDropbox(Context Ctx) {
        enable_downloader(QDMASTATSD_CAMPAIGNMGR_CLIENTID);
    }

    /**
     * Returns true when the XTRA client's download path is missing or exists but is not a
     * directory.
     */
    private static boolean hasno_xtradl_dropbox() {

        boolean bret = true;

        File xtradl_dropbox = Dropbox.getInstance().getClientDownloadDirectory(String.valueOf(QDMA_XTRA_CLIENTID));
        if (xtradl_dropbox.exists() && xtradl_dropbox.isDirectory()) {
            Log.i(LOG_TAG, "hasno_xtradl_dropbox: XTRA dropbox there");
            bret = false;
         } else {
            Log.i(LOG_TAG, "hasno_xtradl_dropbox: XTRA dropbox not exist");
         }

        return bret;
    }

    /**
     * Reads the flag from device-protected storage, so it can run before the user unlocks the
     * device. A missing flag counts as not disabled, so the downloader is recreated whenever its
     * folder is absent.
     */
    public static void checkXtraDropbox(Context ctx) {

        Context directBootContext = ctx.createDeviceProtectedStorageContext();
        SharedPreferences sp = directBootContext.getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
        boolean xtraDisabled = sp.getBoolean("XTRA_DESABLED_BY_SERVER", false);

        Log.i(LOG_TAG,"checkXtraDropbox xtraDisabled: " + xtraDisabled);

        if (!xtraDisabled && hasno_xtradl_dropbox()) {  //xtra dropbox not there,whereas it should be there.
               if (enable_downloader(QDMA_XTRA_CLIENTID)) {
                   Log.i(LOG_TAG, "checkXtraDropbox: enable XTRA dropbox");
              } else {
                   Log.i(LOG_TAG, "checkXtraDropbox: enable XTRA dropbox failed");
             }
        }

    }

    /**
     * Enables twelve downloaders; unlike the initial-run path of enableQdmaStatsD, it leaves out
     * the embargoes list client.
     */
    public static void forceEnableQdmaStatsD(Context Ctx) {
        Log.i(LOG_TAG, "calling forceEnableQccStatsD");
        enable_downloader(QDMASTATSD_GPU_CLIENTID);
        enable_downloader(QDMASTATSD_STATIC_CLIENTID);
        enable_downloader(QDMASTATSD_DIAG_CLIENTID);
        enable_downloader(QDMASTATSD_MICRODUMP_CLIENTID);
        enable_downloader(QDMASTATSD_QSH_CLIENTID);
        enable_downloader(QDMASTATSD_MCCBANDLIST_CLIENTID);
        enable_downloader(QDMASTATSD_CAMPAIGNMGR_CLIENTID);
        enable_downloader(QDMA_UPLOAD_POLICY_CLIENTID);
        enable_downloader(QDMA_AWS_CERT_DOWNLOADER_CLIENTID);
        enable_downloader(QDMASTATSD_ALOG_CLIENTID);
        enable_downloader(QDMASTATSD_LOCCOLLECT_CLIENTID);
        enable_downloader(QDMASTATSD_CPU_CLIENTID);
    }

    /**
     * Disables eleven downloaders; the campaign manager and embargoes list downloaders are never
     * removed here, so campaign control keeps working.
     */
    public static void forceDisableQdmaStatsD(Context Ctx) {
        Log.i(LOG_TAG, "calling forceDisableQccStatsD");
        disable_downloader(QDMASTATSD_GPU_CLIENTID);
        disable_downloader(QDMASTATSD_STATIC_CLIENTID);
        disable_downloader(QDMASTATSD_DIAG_CLIENTID);
        disable_downloader(QDMASTATSD_MICRODUMP_CLIENTID);
        disable_downloader(QDMASTATSD_QSH_CLIENTID);
        disable_downloader(QDMASTATSD_MCCBANDLIST_CLIENTID);
        disable_downloader(QDMA_UPLOAD_POLICY_CLIENTID);
        disable_downloader(QDMA_AWS_CERT_DOWNLOADER_CLIENTID);
        disable_downloader(QDMASTATSD_ALOG_CLIENTID);
        disable_downloader(QDMASTATSD_LOCCOLLECT_CLIENTID);
        disable_downloader(QDMASTATSD_CPU_CLIENTID);
    }

    /**
     * Walks the upload dropbox and disables every client upload folder whose name is all digits,
     * except the two listed literals. Non-numeric entries and plain files are left alone.
     */
    public static void forceDisabledAllCollectors(){

        Log.i(LOG_TAG, "calling forceDisabledAllCollectors");

        File upload_dropbox = Dropbox.getInstance().getUploadDirectory();
        if (upload_dropbox.exists()) {
            File[] upload_dropboxEntries = upload_dropbox.listFiles();
            if (upload_dropboxEntries != null) {
                for (File sub_dir : upload_dropboxEntries) {
                    // A digit string beyond int range makes the parseInt below throw
                    // NumberFormatException, and this method does not catch it.
                    if (sub_dir.isDirectory() && sub_dir.getName().matches("\\d+") &&
                           (sub_dir.getName().compareTo("meta") != 0) &&
                           (sub_dir.getName().compareTo("1020") != 0) &&
                           (sub_dir.getName().compareTo("313193383") != 0) ) {
                        // it is client enabled upload collectors(except meta/313193383/1020) on vendor dropbox to be disabled.
                        int clientId = Integer.parseInt(sub_dir.getName());
                        Log.d(LOG_TAG, "upload dropbox sub dir:" + clientId);
                        disable_uploader(clientId);
                    }
                }
             }
        }
    }

    /**
     * Enables qdmastatsd's upload collectors
     *
     * @param clientId
     */
    public static void enable_uploader(final int clientId) {
        // Catching UnsatisfiedLinkError keeps a missing native library from crashing callers; the
        // enable attempt is then only logged.
        try {

            File toCreateDir = Dropbox.getInstance().getClientUploadDirectory(String.valueOf(clientId));
            StringBuffer logMsg = new StringBuffer();
            if (!toCreateDir.exists()) {
                // The directory is created through the native helper rather than File.mkdirs.
                // Permissions are set only when creation reports success: read and write for
                // everyone, and execute (traversal) for the owner only.
                boolean result = DMEFacade.createDirPathToSystemDropboxNative(toCreateDir.getAbsolutePath());
                if (result) {
                    toCreateDir.setReadable(true, false);
                    toCreateDir.setWritable(true, false);
                    toCreateDir.setExecutable(true, true);
                }
                // The logged path has "qdma" replaced with "qcc"; the path actually used is
                // unchanged.
                logMsg.append("enable: try to create dir ")
                        .append(toCreateDir.toString().replace("qdma", "qcc"))
                        .append(" result: ").append(result);
                Log.d(LOG_TAG, logMsg.toString());
            } else {
                logMsg.append("enable: already enabled ")
                        .append(toCreateDir.toString().replace("qdma", "qcc"));
                Log.d(LOG_TAG, logMsg.toString());
            }

            // clean up the dropbox directory, in case of error
            if (UpdateVendorDropbox(clientId, toCreateDir.getAbsolutePath(), true) != 0) {
                toCreateDir.delete();
            }

        } catch (Exception | UnsatisfiedLinkError e) {
            Log.w(LOG_TAG, "enable: " + e.toString());
        }
    }

    /**
     * Enables qdmastatsd related downloaders
     *
     * @param clientId
     */
    public static boolean enable_downloader(final int clientId) {
        // Returns true only when this call created the directory. An already existing directory
        // yields false, and a later registration failure does not reset the value, so callers
        // learn about creation, not registration.
        boolean result = false;
        try {

            File toCreateDir = Dropbox.getInstance().getClientDownloadDirectory(String.valueOf(clientId));
            StringBuffer logMsg = new StringBuffer();
            if (!toCreateDir.exists()) {
                // Same create, set permissions and register sequence as enable_uploader, but in
                // the client's download directory and logged at info level.
                result = DMEFacade.createDirPathToSystemDropboxNative(toCreateDir.getAbsolutePath());
                if (result) {
                    toCreateDir.setReadable(true, false);
                    toCreateDir.setWritable(true, false);
                    toCreateDir.setExecutable(true, true);
                }
                logMsg.append("enable: try to create dir ")
                        .append(toCreateDir.toString().replace("qdma", "qcc"))
                        .append(" result: ").append(result);
                Log.i(LOG_TAG, logMsg.toString());
            } else {
                    logMsg.append("enable: already enabled ")
                        .append(toCreateDir.toString().replace("qdma", "qcc"));
                Log.i(LOG_TAG, logMsg.toString());
            }

            // clean up the dropbox directory, in case of error
            if (UpdateVendorDropbox(clientId, toCreateDir.getAbsolutePath(), true) != 0) {
                Log.e(LOG_TAG, "enable UpdateVendorDropbox failed");
                toCreateDir.delete();
            }

        } catch (Exception | UnsatisfiedLinkError e) {
            Log.e(LOG_TAG, "enable: " + e.toString());
        }
        return result;
    }

    /**
     * Disables qdmastatsd related upload collectors
     *
     * @param clientId
     */
    public static void disable_uploader(final int clientId) {
        // The folder is deleted first and then unregistered. The unregister call runs whatever
        // deleteDir returned, including when the folder did not exist.
        try {

            File toRemoveDir = Dropbox.getInstance().getClientUploadDirectory(String.valueOf(clientId));
            StringBuffer logMsg = new StringBuffer();
            if (deleteDir(toRemoveDir)) {
                logMsg.append("disable: try to upload dir ")
                        .append(toRemoveDir.toString().replace("qdma", "qcc"))
                        .append(" result: true");
                Log.d(LOG_TAG, logMsg.toString());
            } else {
                logMsg.append("disable: try to upload dir ")
                        .append(toRemoveDir.toString().replace("qdma", "qcc"))
                        .append(" result: false");
                Log.d(LOG_TAG, logMsg.toString());
            }
            // The native result is ignored, so a failed unregister is not reported.
            UpdateVendorDropbox(clientId, toRemoveDir.getAbsolutePath(), false);

        } catch (Exception | UnsatisfiedLinkError e) {
            Log.w(LOG_TAG, "disable: " + e.toString());
        }

    }

    /**
     * Disables qdmastatsd related downloaders
     *
     * @param clientId
     */
    public static void disable_downloader(final int clientId) {
        // Mirror of disable_uploader for the client's download directory.
        try {

            File toRemoveDir = Dropbox.getInstance().getClientDownloadDirectory(String.valueOf(clientId));
            StringBuffer logMsg = new StringBuffer();
            if (deleteDir(toRemoveDir)) {
                logMsg.append("disable: try to download dir ")
                        .append(toRemoveDir.toString().replace("qdma", "qcc"))
                        .append(" result: true");
                Log.d(LOG_TAG, logMsg.toString());
            } else {
                logMsg.append("disable: try to download dir ")
                        .append(toRemoveDir.toString().replace("qdma", "qcc"))
                        .append(" result: false");
                Log.d(LOG_TAG, logMsg.toString());
            }
            // Unregisters even if deleting the directory failed, so registration and disk can
            // differ afterwards.
            UpdateVendorDropbox(clientId, toRemoveDir.getAbsolutePath(), false);

        } catch (Exception | UnsatisfiedLinkError e) {
            Log.w(LOG_TAG, "disable: " + e.toString());
        }
    }

    /**
     * A stored pci_targettime of 0, or no value at all, marks the first run; any other value,
     * including a negative one, means a later run.
     */
    public static boolean isInitialRun(Context Ctx) {
        Context directBootContext = Ctx.createDeviceProtectedStorageContext();
        SharedPreferences prefs = directBootContext.getSharedPreferences("pci",
                Context.MODE_PRIVATE);
        long nTargetSec = prefs.getLong("pci_targettime", 0);
        return (nTargetSec == 0) ? true : false;
    }

    /**
     * Deletes recursively, depth first, because File.delete only removes empty directories.
     * Results for children are ignored, so the return value reflects only the final delete of
     * dirPath; if any child survives, that delete fails and false is returned.
     */
    private static boolean deleteDir(File dirPath) {
        if (!dirPath.exists()) {
            Log.d(LOG_TAG, "deleteDir: " + dirPath + " already disabled");
            return false;
        }

        //Check arg
        File[] files = dirPath.listFiles();
        // listFiles returns null when the path cannot be read or is not a directory; in that case
        // nothing is deleted.
        if (files == null) {
            Log.e(LOG_TAG, "deleteDir - need to check security policies or permission");
            return false;
        }

        //Delete files under this dir
        for (File entryFile : files) {
            if (entryFile.isDirectory()) {
                deleteDir(entryFile);
            } else {
                entryFile.delete();
            }

        }

        //Delete this dir
        return dirPath.delete();
    }

    /**
     * Throws NumberFormatException for a non-numeric ID string.
     */
    public static boolean isNativeCollector(String strClientId) {
        return isNativeCollector(Integer.parseInt(strClientId));
    }

    /**
     * Returns false only for the five listed client IDs and true for every other value, including
     * unknown IDs and 0.
     */
    public static boolean isNativeCollector(int nClientId) {
        boolean bres = true;
        switch (nClientId) {
            case QDMA_EMBARGOESLIST_CLIENTID:
            case QDMA_AWS_CERT_DOWNLOADER_CLIENTID:
            case QDMA_UPLOAD_POLICY_CLIENTID:
            case QDMA_HAVEN_CLIENTID:
            case QDMA_XTRA_CLIENTID: {
                bres = false;
                break;
            }
        }

        return bres;
    }

    /**
     * Parses the ID first, so a non-numeric string throws before any native call.
     */
    public static int UpdateVendorDropbox(String strClientId ,String strPath , boolean bEnabled) {
        return UpdateVendorDropbox(Integer.parseInt(strClientId) ,strPath , bEnabled);
    }

        /**
         * Returns 0 without a native call for non-native collectors, which enable callers treat as
         * success. Client ID 0 always reaches the native call even though isNativeCollector(0) is
         * true anyway.
         */
        public static int UpdateVendorDropbox(int nClientId ,String strPath , boolean bEnabled) {
        // non-native collectors are not registered with the vendor dropbox
        if (nClientId != 0 && isNativeCollector(nClientId) == false) {
            return 0;
        }
        return DMEFacade.UpdateVendorDropboxNative(strPath, bEnabled);
    }

    /**
     * Tests bit 30 (mask 0x40000000) of the ID: shifting right by 31 - 1 = 30 and masking with 1
     * isolates it. For example, 1073741825 gives 1 and is experimental, while
     * QDMASTATSD_XR_CLIENTID 458928365 is below 2^30 and gives 0. Because the shift is arithmetic,
     * the sign bit does not affect the result.
     */
    public static boolean bExperimentalLCTCollector(int clientId) {
        int check_n_bit = 31;
        if (((clientId >> (check_n_bit - 1))&1) > 0) {  //check bit 30
            Log.v(LOG_TAG, "experimental ltc collector: "+clientId);
            return  true;
        } else {
            Log.v(LOG_TAG, "legacy(or commercial) collector: "+clientId);
            return false;
        }
    }

    /**
     * Returns null when the vendor reply is null or has no colon. For a reply such as "7:RUNNING",
     * it sets campId to "7" and returns "RUNNING". Any reply containing NOT_EXIST returns that
     * constant before splitting.
     */
    public static String getCampStatus(int clientId) {
        String campState = null;
        String campId = "";
        String cmd = CMP_CMD_STATUS + ";" +  clientId;
        String getStatusStr = DMEFacade.GetVendorData(cmd);
        Log.d(LOG_TAG, "getCampStatus getStatusStr: " + getStatusStr);
        if (getStatusStr != null) {
            if (getStatusStr.contains(CMP_STATUS_NOT_EXIST)) {
                campState = CMP_STATUS_NOT_EXIST;
            } else {
                // Only the first two fields are used; text after a second colon is dropped.
                String [] statusStr = getStatusStr.split(":");
                if (statusStr.length > 1) {
                    campId = statusStr[0];
                    campState = statusStr[1];
                } else {
                    Log.w(LOG_TAG, "getCampStatus invalid status: " + clientId);
                }

                StringBuffer logMsg = new StringBuffer("getCampStatus client: ")
                        .append(clientId).append(", status: ").append(campState)
                        .append(", campId: ").append(campId);
                Log.i(LOG_TAG, logMsg.toString());
             }
        } else {
            Log.w(LOG_TAG, "getStatusStr invalid return: " + clientId );
        }
        return campState;
    }

    /**
     * Any action other than 1 is treated as stop, so callers must pass exactly 1 to start the
     * module.
     */
    public static void campResumeStopOp(final int action, final int clientId) {
        int ret;
        if (action == 1) {
            ret = DMEFacade.SetVendorData(CMP_CMD_MODULE_START, Integer.toString(clientId));
        } else {
            ret = DMEFacade.SetVendorData(CMP_CMD_MODULE_STOP, Integer.toString(clientId));
        }
        StringBuffer logMsg = new StringBuffer("campResumeStopOp action: ")
                .append(action).append(", client: ").append(clientId)
                .append(", ret: ").append(ret);
        Log.d(LOG_TAG, logMsg.toString());
    }

    /**
     * Resumes or stops by re-registering the existing upload folder rather than creating or
     * deleting it. A resume is skipped when the folder is gone, while a stop always unregisters
     * the path.
     */
    public static void campResumeStopOpByDir(final int action, final int clientId) {
        try {
            Log.i(LOG_TAG, "campResumeStopOpByDir action: " + action +
                    ", client: " +  clientId);
            File clientDir = Dropbox.getInstance().getClientUploadDirectory(String.valueOf(clientId));
            if (action == 1) {
                if (clientDir.exists()) {
                    Log.d(LOG_TAG, "campResumeStopOpByDir dropbox exist on misc");
                    //set on
                    UpdateVendorDropbox(clientId, clientDir.getAbsolutePath(), true);
                } else {
                    Log.w(LOG_TAG, "campResumeStopOpByDir dropbox not exist on " + "" +
                            "misc, do not need to resume ");
                }

            } else {
                //set off
                UpdateVendorDropbox(clientId, clientDir.getAbsolutePath(), false);
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, "campResumeStopOpByDir: " + e.toString());
        }
    }

    /**
     * Built-in collection-control values; every key present here is the full set that
     * getCollectionControlParams will accept from the server. It returns null only if a put throws
     * JSONException.
     */
    private static JSONObject  getDefaultCollectionControlParams() {
        JSONObject defaultCollectionControlObj = null;
        try {
            defaultCollectionControlObj = new JSONObject();
            defaultCollectionControlObj.put(ENABLE_QUOTA_BASED_CONTROL, 1);
            defaultCollectionControlObj.put(COLLECTION_STOP_THREHSOLD, 70);
            defaultCollectionControlObj.put(COLLECTION_START_THREHSOLD, 30);
            defaultCollectionControlObj.put(ENABLE_UL_BASED_CONTROL, 1);
            defaultCollectionControlObj.put(GOOD_UL_SPEED, 2.5);
            defaultCollectionControlObj.put(BAD_UL_SPEED, 0.88);
            defaultCollectionControlObj.put(UL_BENCHMARK_DURATION, 600);
            defaultCollectionControlObj.put(BAD_UL_BENCHMARK_CYCLES, 3);
            defaultCollectionControlObj.put(AVERAGE_SAMPLES, 3);
            defaultCollectionControlObj.put(GOOD_SAMPLES, 3);
        } catch (JSONException e) {
            e.printStackTrace();
            defaultCollectionControlObj = null;
        }
        return defaultCollectionControlObj;
    }

    /**
     * Starts from the defaults and copies over only those server keys that already exist in the
     * defaults; extra server keys are ignored. For example, server JSON
     * {"collectionStopThreshold":80} gives a stop threshold of 80 and keeps the start threshold at
     * 30.
     */
    public static JSONObject getCollectionControlParams() {
        String thresholdStr = getCampThresholdNodeValue();
        JSONObject collectionControlObj = getDefaultCollectionControlParams();
        try {
            // If the threshold string cannot be parsed, the exception skips the merge and the
            // unchanged defaults are returned.
            JSONObject serverCollectionControlObj = new JSONObject(thresholdStr);
            JSONArray keys = collectionControlObj.names();
            for (int i = 0; i < keys.length (); ++i) {
                String key = keys.getString(i).toString();
                Log.d(LOG_TAG, "getCollectionControlParams Key: " + key +"value: "+serverCollectionControlObj.opt(key));
                if (serverCollectionControlObj.has(key)) {
                    // Server values replace defaults as-is, with their JSON type, so a string
                    // value here can later make getInt fail in campThreshold.
                    collectionControlObj.put(key,serverCollectionControlObj.get(key));
                } else {
                    Log.d(LOG_TAG, "Key " +" : "+ key +" Not found in server config");
                }
            }
        } catch (Exception e) {
            Log.d(LOG_TAG, "Invalid Json format thresholdStr: " + thresholdStr);
        }
        return collectionControlObj;
    }

    // on Qualcomm devices, read from the debug conf first;
    // if absent or not valid JSON, read from mtree node
    private static String getCampThresholdNodeValue() {
        String thresholdStr = null;
        // The debug conf is consulted only when DMENativeInterface.IS_QUALCOMM_DEVICE is set;
        // otherwise the mtree node is the only source.
        if (DMENativeInterface.IS_QUALCOMM_DEVICE) {
            DebugConf debugConf = DebugConf
                    .getInstance();
            thresholdStr = debugConf.getThresholdFromConf();
        }

        if (thresholdStr != null) {
            try {
                // validate JSON format
                new JSONObject(thresholdStr);
            } catch (Exception e) {
                Log.d(LOG_TAG, "campThreshold no testValue");
                thresholdStr = null;
            }
        }

        if (thresholdStr == null) {
            thresholdStr = DMEFacade.mtreeGetNative(CMP_THRESHOLD_NODE);
        }

        Log.v(LOG_TAG, "campThreshold thresholdStr: " + thresholdStr);
        return thresholdStr;
    }

    /**
     * Returns {stop, resume}. With the defaults this gives {70, 30}, and with quota control set to
     * anything other than 1 it gives {100, 0}. If a read throws, the values set before the failure
     * are kept, and the rest stay 0.
     */
    public static int[] campThreshold() {
        int stopThreshold = 0;
        int resumeThreshold = 0;

        try {

            JSONObject collectionControlParams = getCollectionControlParams();
            // getInt also accepts numeric strings and truncates doubles, so 1.0 or "1" enable
            // quota control; a non-numeric value throws into the catch.
            if((collectionControlParams.getInt(ENABLE_QUOTA_BASED_CONTROL)) == 1) {

                stopThreshold = (collectionControlParams.getInt(COLLECTION_STOP_THREHSOLD));
                resumeThreshold = (collectionControlParams.getInt(COLLECTION_START_THREHSOLD));
            } else {
                stopThreshold = 100;
                resumeThreshold = 0;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        StringBuffer logMsg = new StringBuffer("campThreshold stop: ")
                    .append(stopThreshold).append(", resume:").append(resumeThreshold);
        Log.d(LOG_TAG, logMsg.toString());
        return new int[] {stopThreshold, resumeThreshold};
    }

    /**
     * Same rules as campThreshold(), but applied to a caller-supplied object with no merging of
     * defaults. A null object or missing keys give {0, 0}.
     */
    public static int[] campThreshold(JSONObject object) {

        int stopThreshold = 0;
        int resumeThreshold = 0;

        if (object==null) {
            Log.w(LOG_TAG, "campThreshold object is null");
            return new int[] {stopThreshold, resumeThreshold};
        }

        try {
            // Missing ENABLE_QUOTA_BASED_CONTROL throws JSONException here, so both thresholds
            // stay 0 instead of falling back to {100, 0}.
            if ((object.getInt(ENABLE_QUOTA_BASED_CONTROL)) == 1) {
                stopThreshold = (object.getInt(COLLECTION_STOP_THREHSOLD));
                resumeThreshold = (object.getInt(COLLECTION_START_THREHSOLD));
            } else {
                stopThreshold = 100;
                resumeThreshold = 0;
            }
        } catch (Exception e) {
                e.printStackTrace();
        }
        StringBuffer logMsg = new StringBuffer("campThreshold stop: ")
                            .append(stopThreshold).append(", resume:").append(resumeThreshold);
        Log.d(LOG_TAG, logMsg.toString());
        return new int[] {stopThreshold, resumeThreshold};

    }
}
