/*
 * Bridges the Java side of the app to a native device-management engine: it prepares the engine's
 * working tree and dropbox folders, starts and stops the engine, and answers the engine's
 * callbacks. The static initializer loads the native library and registers a callback that routes
 * native property queries to devCtl, status notices to reportStatus and file-transfer starts to
 * QDMAFileTransferer. initStartEngine runs initDME (version check, tree integrity check, asset
 * copy, native init) and then starts the native engine, retrying a bounded number of times. All
 * members share static state: the application context saved by initDME, which the session,
 * callback and transfer methods read, and dmSessionCompletedStatus, which carries a DM session
 * result from one status callback to the next. Session progress is mirrored to the application
 * manager through setAIOJobStatus values set at session start, during file scans, at transfer
 * start and at transfer response.
 */
package com.qualcomm.qti.qdma.dme;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.text.TextUtils;

import com.qualcomm.qti.innodme.DMEFacade;
import com.qualcomm.qti.innodme.IDMECallback;
import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.app.ActiveSessionInfo;
import com.qualcomm.qti.qdma.app.ApplicationManager;
import com.qualcomm.qti.qdma.app.Config;
import com.qualcomm.qti.qdma.app.OperationMode;
import com.qualcomm.qti.qdma.authmgr.providers.OptedStatusHandle;
import com.qualcomm.qti.qdma.collector.Collector;
import com.qualcomm.qti.qdma.dropbox.Dropbox;
import com.qualcomm.qti.qdma.filedelivery.FileDeliveryService;
import com.qualcomm.qti.qdma.filedelivery.RequestAcceptPolicy;
import com.qualcomm.qti.qdma.hb.http.HttpImplementation;
import com.qualcomm.qti.qdma.hb.http.IHttpInterface;
import com.qualcomm.qti.qdma.job.QDMAJobManager;
import com.qualcomm.qti.qdma.job.QDMAJobService;
import com.qualcomm.qti.qdma.uploader.UploaderFile;
import com.qualcomm.qti.qdma.uploader.UploaderPolicy;
import com.qualcomm.qti.qdma.uploader.UploaderService;
import com.qualcomm.qti.qdma.util.CensusData;
import com.qualcomm.qti.qdma.util.DebugConf;
import com.qualcomm.qti.qdma.util.OptInOutHandler;
import com.qualcomm.qti.qdma.util.PeriodicCI;
import com.qualcomm.qti.qdma.util.PersistentStore;
import com.qualcomm.qti.qdma.util.QDMAEmbargoesList;
import com.qualcomm.qti.qdma.util.QDMAFileElementsStore;
import com.qualcomm.qti.qdma.util.Time;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Device management native interface, responsible for callback from native
 */

public class DMENativeInterface {

    private static final String LOG_TAG = "DMENativeInterface";

    /**
     * Keys looked up in Config; their values name the tree and recovery storage passed to
     * initEngineNative, the working directory name and the cooperative-mode flag.
     */
    private static final String RECOVERY_STORAGE = "RecoveryStorageId";
    private static final String TREE_STORAGE = "TreeStorageId";
    private static final String WORKING_DIR = "WorkingDirectory";
    private static final String DME_MODE = "CooperativeMode";
    /**
     * Keys in the device-protected "SharedPreferences" file under which checkAssetsVersion stores
     * the app version code and version name last used to build the working tree.
     */
    public static final String DME_CODE_VERSION_TAG = "DME_CODE_VERSION_TAG";
    private static final String DME_NAME_VERSION_TAG = "DME_NAME_VERSION_TAG";
    private static final String DEFAULT_CDF_DIR = "DefaultCDFDirectory";
    private static final String DEFAULT_CDF = "DefaultCDFFile";
    /**
     * Client id compared with the "/C" node read from the native tree in the FILE_D_STATUS_CLID
     * branch; a match refreshes the embargoes list's last periodic time.
     */
    private static final String embargoesListClientID = "100";
    /**
     * True only when the manufacturer string matches exactly and the model contains "for arm";
     * droppingDefaultCDF does nothing when this is false.
     */
    public static final boolean IS_QUALCOMM_DEVICE = Build.MANUFACTURER.equals("QUALCOMM") && Build.MODEL.contains("for arm");

    /**
     * Total number of attempts in initStartEngine, counting the first one, not the number of extra
     * retries.
     */
    private static final int RETRIES = 3;

    /**
     * Set by initDME and read by most other methods, including the native callbacks; several of
     * them dereference it without a null check, so initDME must have run first.
     */
    private static Context mApplicationContext = null;
    public static final String mSharedPreferences = "SharedPreferences";
    /**
     * Written by the FILE_DOWNLOADER_CLID branch of devCtl: true after a server "Disable" command,
     * false after "Enable".
     */
    public static final String XTRA_DESABLED_BY_SERVER = "XTRA_DESABLED_BY_SERVER";
    /**
     * The FILE_* constants are property names the native engine passes to devCtl; each is matched
     * by a case in devCtl's main switch.
     */
    private static final String CTL_PROP_RT_D = "FILE_D_RT_CLID";

    private static final String CTL_PROP_STORE = "FILE_STORE_CLID";
    private static final String CTL_PROP_DOWNLOADER = "FILE_DOWNLOADER_CLID";
    private static final String CTL_PROP_EXEC_D = "FILE_D_EXEC_CLID";
    private static final String CTL_PROP_SESS_TYPE = "FILE_GET_SESS_TYPE";
    private static final String CTL_PROP_GET_CLIENT_IDS = "FILE_GET_CLIDS";
    private static final String CTL_PROP_META_EXPIRED = "FILE_META_EXPIRED_CLID";
    private static final String CTL_PROP_STATUS_U = "FILE_U_STATUS_CLID";
    private static final String CTL_PROP_STATUS_D = "FILE_D_STATUS_CLID";

    private static final String CTL_PROP_SVR_OPTOUT = "FILE_SVR_OPTOUT";
    private static final String CTL_PROP_SVR_OPTIN = "FILE_SVR_OPTIN";
    private static final String CTL_PROP_DISABLE_COLLECTORS = "FILE_DISABLE_COLLECTORS";
    private static final String CTL_PROP_ENABLE_COLLECTORS = "FILE_ENABLE_COLLECTORS";

    private static final String CTL_PROP_SCAN_NATIVE_DOWNLOAD = "FILE_SCAN_NATIVE_DOWNLOAD";
    private static final String CTL_PROP_SCAN_NATIVE_UPLOAD = "FILE_SCAN_NATIVE_UPLOAD";

    private static final String CTL_PROP_CHECK_OPTED_OUT = "FILE_CHECK_OPTED_OUT";

    /**
     * Result of the last DM session, decoded from the status 102 payload, and consumed and reset
     * to 0 when status 2 ends the workflow; status 1 also resets it.
     */
    private static int dmSessionCompletedStatus = 0;
    private static int fumoCompletionCode = -1;

    /**
     * Cached by checkAssetsVersion from the installed package's versionName; it stays null if the
     * package lookup fails.
     */
    private static String mAppNameVersion = null;
    /**
     * Matched case-insensitively by deleteFilesFromDir, so these names survive tree wipes whatever
     * their letter case.
     */
    private static final String[] mPreserveFiles = new String[]{ //exceptions which will not be deleted
            "dme_log.txt",
            "dme_main.bak",
            "ipthdl_context",
            "ipthdl_context.bak",
            "session.txt"
    };

    static {
        // Runs once when the class is first used; a load failure is only logged, so later native
        // calls are what fail if the library is absent.
        String lib_name = "qcc";
        try {
            Log.d(LOG_TAG, "Trying to load " + lib_name + ".so");
            System.loadLibrary(lib_name);
        } catch (Throwable error) {
            error.printStackTrace();
            Log.e(LOG_TAG, "ERROR: Failed loading DME native libraries");
        }

        // The callback only forwards to private static methods of this class, so native code
        // reaches devCtl, reportStatus and QDMAFileTransferer through this registration alone.
        DMEFacade.registerDmeCallback(new IDMECallback() {
            public byte[] devCtl(String prop, String cmd, byte[] param) {
                return DMENativeInterface.devCtl(prop, cmd, param);
            }

            public void reportStatus(int statusCode, byte[] param) {
                DMENativeInterface.reportStatus(statusCode, param);
            }

            @Override
            public int QDMAFileTransferer(String execUri, String dmCorr,
                                          String selectedIdxs, byte[] param) {
                return DMENativeInterface.QDMAFileTransferer(execUri, dmCorr,
                        selectedIdxs, param);
            }

        });

    }

    /**
     * Ensures the download and upload dropbox directories exist, creating missing ones through the
     * native helper, and then registers each path with Collector; any exception is logged and
     * swallowed.
     */
    public static void verifyFileDeliveryDropbox(){
        try{
            File down = Dropbox.getInstance().getDownloadDirectory();
            if (!down.exists()) {
                Log.i(LOG_TAG, "verifyFileDeliveryDropbox down not exist");
                boolean result = DMEFacade.createDirPathToSystemDropboxNative(down.getAbsolutePath());
                if (result) {
                    // Read and write are granted to all users (ownerOnly false) while execute,
                    // which lets a directory be entered, is granted to the owner only; permissions
                    // are set only when the native helper reports success.
                    down.setReadable(true, false);
                    down.setWritable(true, false);
                    down.setExecutable(true, true);
                }
                Log.i(LOG_TAG, "verifyFileDeliveryDropbox: try to create download dropbox result: " + result);
            }
            // Called whether or not the directory existed or was created, so Collector always
            // receives the path even if creation failed.
            Collector.UpdateVendorDropbox(0, down.getAbsolutePath(), true);
            File up = Dropbox.getInstance().getUploadDirectory();
            if (!up.exists()) {
                Log.i(LOG_TAG, "verifyFileDeliveryDropbox up not exist");
                boolean result = DMEFacade.createDirPathToSystemDropboxNative(up.getAbsolutePath());
                if (result) {
                    up.setReadable(true, false);
                    up.setWritable(true, false);
                    up.setExecutable(true, true);
                }
                Log.i(LOG_TAG, "verifyFileDeliveryDropbox: try to create up dropbox result: " + result);
            }
            // Same registration for the upload directory, again regardless of whether the creation
            // above succeeded.
            Collector.UpdateVendorDropbox(0, up.getAbsolutePath(), true);
        }catch (Exception err){
            Log.w(LOG_TAG, "verifyFileDeliveryDropbox: " + err.toString());
        }
    }

    /**
     * Creates the dropbox configuration directory through the native helper when it is missing,
     * using the same permission scheme as the file-delivery directories; failures are logged only.
     */
    private static void verifyConfInDropbox(){
        try{
            File etc = Dropbox.getInstance().getConfDirectory();
            if (false == etc.exists()){
                boolean result = DMEFacade.createDirPathToSystemDropboxNative(etc.getAbsolutePath());
                if(result){
                    etc.setReadable(true, false);
                    etc.setWritable(true, false);
                    etc.setExecutable(true, true);
                }
                Log.i(LOG_TAG, "verifyConfInDropbox: try to create dir "
                        + etc.getAbsolutePath()
                        + " result: " + result);
            }
        } catch (Exception err){
            Log.w(LOG_TAG, "verifyConfInDropbox: " + err.toString());
        }

    }


    /**
     * Prepares the folders the engine and collectors need: file-delivery dropboxes first, then the
     * conf directory, then Collector's own dropbox check.
     */
    public static void initInterface() {
        Log.i(LOG_TAG, "initInterface");
        verifyFileDeliveryDropbox();
        verifyConfInDropbox();
        Collector.checkXtraDropbox(ApplicationManager.getContext());
    }

    /**
     * Prepares the working tree and initialises the native engine, returning false on asset-copy
     * failure or any exception and otherwise the native result.
     */
    public static boolean initDME(Context appCtx) {
        try {
            // Stored before anything else because checkAssetsVersion, verifyTreeIntegrity and
            // checkAssets all read the static context.
            mApplicationContext = appCtx;
            String rd = Config.getInstance().get(WORKING_DIR);
            File wd = mApplicationContext.getDir(rd, Context.MODE_PRIVATE);

            // verify current downloaded assets software version
            checkAssetsVersion(wd);
            // verify tree integrity
            verifyTreeIntegrity(rd, wd);

            // copy missing tree files from assets
            if (false == checkAssets(wd, rd)) {
                return false;
            }
            Log.i(LOG_TAG, "=== initEngineNative ===");
            Log.i(LOG_TAG, "DME Working directory: " + wd.getAbsolutePath());

            // Boolean.parseBoolean returns false for a null or unrecognised value, so a missing
            // Config entry means non-cooperative mode.
            boolean coopMode = Boolean.parseBoolean(Config.getInstance().get(DME_MODE));

            return DMEFacade.initEngineNative(coopMode
                    , wd.getAbsolutePath()
                    , Config.getInstance().get(TREE_STORAGE)
                    , Config.getInstance().get(RECOVERY_STORAGE));
        } catch (Exception err) {
            android.util.Log.e(LOG_TAG, err.toString(), err);
        }
        return false;
    }


    /**
     * Attempts init and start up to RETRIES times and returns true only when initDME succeeded and
     * startEngineNative returned 0 in the same attempt.
     */
    public static boolean initStartEngine(Context appCtx){

        boolean ret = false;
        int retry = 0;
        boolean needToDelay = false;
        int retNo;
        boolean bInitDme = false;

        do {
            // initDME runs again on every attempt, so a tree removed by removeAllTrees in the
            // previous attempt is rebuilt from assets before the next start.
            bInitDme = initDME(appCtx);
            // startEngineNative is called even when initDME returned false; such an attempt still
            // counts as a failure.
            retNo = DMEFacade.startEngineNative();
            Log.v(LOG_TAG, "DMEFacade.startEngineNative retNo : " + retNo);
            if (bInitDme && retNo == 0) {
                Log.i(LOG_TAG, "DME startEngineNative Success.");
                ret = true;
                break;
            }

            Log.e(LOG_TAG, "DME native start failed.");

            // For these two native return codes the whole working tree is removed and waiting is
            // switched on; needToDelay is never reset, so every later failed attempt also sleeps.
            if(retNo == 5
                    || retNo == 4){
                removeAllTrees(appCtx);
                needToDelay = true;
            }

            if(needToDelay) {
                try {
                    // One second pause between attempts; an interrupt only cuts the pause short
                    // and the loop goes on.
                    Thread.sleep(1000);
                } catch (InterruptedException err) {
                    Log.w(LOG_TAG, "uploadRequest sleep falied");
                }
            }

        }while(++retry < RETRIES);

        Log.i(LOG_TAG, "initStartEngine ret: " + ret);
        return ret;
    }

    /** TREE Integrity
    * Make sure that application tree has no deleted files and the gold standard for the tree is defined in Assets.
    *
    * */
    private static void verifyTreeIntegrity(String assetsTreePath, File appTreeFilesDirectory) {
        try {
            Log.i(LOG_TAG, "*****    Verify DME tree integrity    *****");

            // Bad arguments, including a working directory that does not exist yet, skip the
            // check; checkAssets later fills the tree.
            if (assetsTreePath == null || assetsTreePath.length() <= 0 || appTreeFilesDirectory == null || (!appTreeFilesDirectory.exists())) {
                Log.w(LOG_TAG, "verifyTreeIntegrity : INVALID ARGUMENTS.");
                return;
            }

            AssetManager assetManager = mApplicationContext.getAssets();
            // The asset list under the tree path is the reference set: each name listed there must
            // have a good copy in the working directory.
            String[] fileNameList = assetManager.list(assetsTreePath);

            // assets file list
            List<String> listOfTreeFilesFromAssets = Arrays.asList(fileNameList);
            // get files name from application tree folder
            List<String> listOfTreeFilesFromApplicationTree = Arrays.asList(appTreeFilesDirectory.list());

            //review tree file
            StringBuffer logMsg = new StringBuffer("File list from Assets : ");
            logMsg.append(listOfTreeFilesFromAssets.toString())
                    .append("\nFile list from Application Tree directory : ")
                    .append(listOfTreeFilesFromApplicationTree.toString());
            Log.v(LOG_TAG, logMsg.toString());

            // application tree directory is empty
            if (listOfTreeFilesFromApplicationTree.size() <= 0) {
                Log.i(LOG_TAG, "No files in application tree.");
                return;
            }

            // assets tree file list is gold standard for the tree files
            // for each tree file name check integrity message check
            StringBuffer logMsg1 = new StringBuffer("\"Assets Path : ");
            logMsg1.append(assetsTreePath)
                    .append(". Application Tree path : ")
                    .append(appTreeFilesDirectory.getAbsolutePath());
            Log.v(LOG_TAG, logMsg1.toString());

            // Checks one file at a time and stops at the first bad one, wiping all non-preserved
            // files so that checkAssets rebuilds the whole tree rather than a mix of old and new
            // files.
            for (final String fileName : listOfTreeFilesFromAssets)
            {
                // if tree is not as expected then delete tree
                if (isApplicationTreeFileIsGood(appTreeFilesDirectory, assetsTreePath, fileName) == false)
                {
                    Log.w(LOG_TAG, "verifyTreeIntegrity : Tree corrupted or does not exist " +
                            "delete application tree and reload from assets.");
                    deleteFilesFromDir(appTreeFilesDirectory);
                    // Returning here skips the temp-file cleanup below; those files are removed by
                    // the wipe only when their names are not in mPreserveFiles.
                    return;
                }
            }

            //Remove tree tmp files
            if(null != appTreeFilesDirectory && appTreeFilesDirectory.exists()){
                // Only after every reference file passes are leftover ".tre.tmp" files deleted,
                // e.g. "main.tre.tmp" is removed while "main.tre" is kept.
                for (File eachfile: appTreeFilesDirectory.listFiles()) {
                    if(eachfile.getName().endsWith(".tre.tmp")){
                        Log.i(LOG_TAG, "verifyTreeIntegrity-Tree's temp file existing:" + eachfile.getName());
                        eachfile.delete();
                    }
                }
            }
        } catch (IOException e) {
            Log.w(LOG_TAG, "verifyTreeIntegrity : " + e.toString());
        }
    }

    /**
     * Judges one working-tree file against its asset counterpart: false if arguments are bad, the
     * asset cannot be opened, the working file is missing, its first 8 bytes contain four
     * consecutive zero bytes, or it is shorter than the asset; any exception also gives false.
     */
    private static boolean isApplicationTreeFileIsGood(File appTreeFilesDirectory,
                                                       String assetsTreePath,
                                                       String treeFileName)
    {
        // Holds the first 8 bytes of the working file; if the file is shorter, the unread tail
        // stays zero.
        byte[] buffer = new byte[8];
        InputStream inputStream;
        InputStream inputTreeStream;
        Formatter formatter;
        try {
            Log.v(LOG_TAG , "Check if application tree file is good for use. File Name : " + treeFileName);

            if (treeFileName == null
                    || treeFileName.length() <= 0
                    || appTreeFilesDirectory == null
                    || !appTreeFilesDirectory.exists()
                    || assetsTreePath == null
                    || assetsTreePath.length() <= 0)
            {
                return false;
            }

            AssetManager assetManager = mApplicationContext.getAssets();
            File appTreeFile = new File(appTreeFilesDirectory, treeFileName);
            File assetsTreeFile = new File(assetsTreePath, treeFileName);
            // Asset paths are relative to the assets root, so the File is used only to join the
            // tree path and name, e.g. "tree" and "a.tre" give "tree/a.tre".
            inputStream = assetManager.open(assetsTreeFile.getPath());

            if (inputStream == null)
            {
                Log.w(LOG_TAG , "appTreeFile == null || assetsTreeFile == null");
                return false;
            }

            if (!appTreeFile.exists())
            {
                Log.w(LOG_TAG , "appTreeFile does not exists.");
                inputStream.close();
                return false;
            }

            inputTreeStream = new FileInputStream(appTreeFile);
            inputTreeStream.read(buffer);
            Log.d(LOG_TAG , "inputTreeStream buffer = " + Arrays.toString(buffer));
            formatter = new Formatter();
            // Each byte becomes two lowercase hex digits and a space; bytes
            // 0x12,0,0,0,0,0x05,0x06,0x07 give "12 00 00 00 00 05 06 07 ", which contains "00 00
            // 00 00 " and fails.
            for (final byte b : buffer) {
                formatter.format("%02x ", b);
            }
            // four zero bytes in the file header mean the tree file is corrupted
            if(formatter.toString().contains("00 00 00 00 ")){
                Log.e(LOG_TAG , appTreeFile.getName() + " corrupted ");
                inputTreeStream.close();
                inputStream.close();
                return false;
            }

            Log.v(LOG_TAG , "Get file lengths.");
            String logMessage = String.format("Tree file : %s. Assets File Size : %d. Application Tree file size  : %d. \n",
                    treeFileName,
                    inputStream.available(),
                    appTreeFile.length());

            Log.v(LOG_TAG, logMessage);

            // The asset's available() is taken as its size; a working file that is the same length
            // or longer passes, a shorter one fails.
            if (appTreeFile.length() < inputStream.available())
            {
                Log.w(LOG_TAG , "appTreeFile size is not correct.");
                inputTreeStream.close();
                inputStream.close();
                return false;
            }
        }
        catch (Exception ex)
        {
            Log.w(LOG_TAG , "appTreeFile size is not correct. Exception : " + ex.toString());
            return false;
        }

        // Reached only on the passing path; the failing paths close their own streams before
        // returning.
        try {
            formatter.close();
            inputTreeStream.close();
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        Log.v(LOG_TAG , "File is good to use.");
        return true;
    }

    /**
     * Deletes every non-preserved file in the configured working directory; subdirectories are
     * left alone.
     */
    public static void removeAllTrees(Context appCtx){
        Log.w(LOG_TAG, "=== removeAllTrees ===");
        String rd = Config.getInstance().get(WORKING_DIR);
        File wd = appCtx.getDir(rd, Context.MODE_PRIVATE);

        deleteFilesFromDir(wd);
    }


    /**
     * Copies a default CDF file into the client download directory named by dst, once per install,
     * and optionally enables default upload dropboxes from defaultList.
     */
    public static void droppingDefaultCDF(Context context, String dst, String defaultList){
        StringBuffer logMsg = new StringBuffer("droppingDefaultCDF, Build.MANUFACTURER : ");
        logMsg.append(Build.MANUFACTURER)
                .append(" ,Build.MODEL : ")
                .append(Build.MODEL)
                .append(" ,IS_QUALCOMM_DEVICE : ")
                .append(IS_QUALCOMM_DEVICE)
                .append(" ,defaultList: ")
                .append(defaultList);
        Log.i(LOG_TAG, logMsg.toString());
        ApplicationManager appMgr = ApplicationManager.getInstance();
        // The shared persistence value for DEFAULT_CDF is 0 until this method sets it to 1 below,
        // which limits the copy to the first qualifying call.
        if(appMgr.getSharedPersistence(DEFAULT_CDF) == 0
                && IS_QUALCOMM_DEVICE){

            // Handed to OptedStatusHandle before any file work, so it is applied even if the copy
            // below fails.
            if(defaultList != null){
                OptedStatusHandle optedHandler = OptedStatusHandle.getInstance();
                optedHandler.enabledDefautUpDropbox(defaultList);
            }

            final String qdma_debug_cdf = "/data/misc/qcc/conf/cdf.dat";  //debug only
            AssetManager assetManager = context.getAssets();
            InputStream src = null;
            boolean debugCDFExist = false;

            String defaultDir = Config.getInstance().get(DEFAULT_CDF_DIR);
            String defaultFile = Config.getInstance().get(DEFAULT_CDF);
            StringBuffer logMsg2 = new StringBuffer("droppingDefaultCDF, dst : ");
            logMsg2.append(dst)
                    .append(" ,defaultDir: ")
                    .append(defaultDir)
                    .append(" ,defaultFile: ")
                    .append(defaultFile);
            Log.i(LOG_TAG, logMsg2.toString());

            try {
                File destdir = Dropbox.getInstance().getClientDownloadDirectory(dst);
                File debugCDF = new File(qdma_debug_cdf);
                // A file at the fixed path under /data/misc takes priority over the packaged
                // asset; if it exists but cannot be opened, the asset is used instead.
                if(debugCDF.exists()){
                    Log.i(LOG_TAG, "droppingDefaultCDF test cdf exist : " + debugCDF.getAbsolutePath());
                    try {
                        src = new FileInputStream(debugCDF);
                        Log.i(LOG_TAG, "droppingDefaultCDF test cdf reading");
                        debugCDFExist = true;
                    }catch(IOException err0) {
                        Log.e(LOG_TAG, "debugCDF is not exist");
                        debugCDFExist = false;
                    }
                }
                if(debugCDFExist == false){
                    try {
                        // Asset path is the Config directory and file joined with "/", e.g. "cdf"
                        // and "cdf.dat" give "cdf/cdf.dat"; if it cannot be opened the method
                        // returns without setting the once-only flag.
                        src = assetManager.open(defaultDir + "/" + defaultFile);
                    }catch (IOException err1) {
                        Log.e(LOG_TAG, "default cdf dir or cdf file is not exist");
                        return;
                    }
                }
                // The destination file is named after the Config file name even when the source is
                // the debug file.
                if(destdir.exists() && src != null){
                    File dstFile = Dropbox.getInstance().getClientDownloadFile(dst, defaultFile);
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] buf = new byte[1024];
                    int len;
                    int sumCount = 0;
                    // Reads the whole source into memory in 1024-byte chunks so the native writer
                    // receives one complete byte array with its size.
                    while ((len = src.read(buf)) != -1) {
                        sumCount += len;
                        bos.write(buf, 0, len);
                    }
                    // The write goes through the native helper rather than Java file APIs; the
                    // final argument is passed through as true.
                    DMEFacade.WriteDataToVendorDropboxNative(dstFile.getAbsolutePath(), bos.toByteArray(), bos.size(), true);
                    src.close();
                    // The debug file is deleted after it has been copied so a later run falls back
                    // to the asset.
                    if(debugCDF.exists() || debugCDFExist){
                        debugCDF.delete();
                    }
                }else{
                    Log.e(LOG_TAG, "src is null or campaign dir is not exist");
                    return;
                }
            }catch (Exception err) {
                err.printStackTrace();
            }finally {
                // Closes the source on every path, including the early returns inside the try; a
                // second close after the one above is harmless for these streams.
                if (src != null) {
                    try {
                        src.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Reached after a completed write or a caught exception; the early returns skip it, so
            // those cases are tried again on a later call.
            appMgr.setSharedPersistence(DEFAULT_CDF, 1);
        }else{
            Log.i(LOG_TAG, "not initial run or not Qualcomm device- do not droppingDefaultCDF ");
            return;
        }
    }

    /**
     * Thin wrapper over the native shutdown; it does not touch the static context or session
     * state.
     */
    public static void exitEngine() {
        Log.i(LOG_TAG, "=== exitEngineNative ===");
        DMEFacade.exitEngineNative();
    }

    /**
     * Records the AIO job status for known session types before starting the native session: type
     * 9 sets 1, type 11 sets 2, type 10 sets 3, and other types leave it unchanged.
     */
    public static void startSession(int sessType, byte[] param) {
        Log.i(LOG_TAG, "=== startSessionNative === sessionType=" + sessType);
        // Dereferences the context saved by initDME without a check, so calling this before
        // initDME throws.
        ApplicationManager mAppMgr = (ApplicationManager) mApplicationContext.getApplicationContext();
        if(sessType == 9) {
            mAppMgr.setAIOJobStatus(1);
        } else if (sessType == 11) {
            Log.d(LOG_TAG, "DLSession START: "
                    + Time.getDate(System.currentTimeMillis(), "MM/dd/yyyy HH:mm:ss.SSS", Locale.getDefault()));
            mAppMgr.setAIOJobStatus(2);
        } else if (sessType == 10) {
            mAppMgr.setAIOJobStatus(3);
        }
        DMEFacade.startSessionNative(sessType, param);
        Log.i(LOG_TAG, "=== startSessionNative done ===");
    }
    /**
     * Returns 0 when there is no context, no application manager or an engine not yet initialised,
     * so the native call is never made before DME init.
     */
    public static int numberOfSessions() {
        if (mApplicationContext != null) {
            ApplicationManager appMgr = (ApplicationManager) mApplicationContext.getApplicationContext();
            if (appMgr != null && appMgr.isDMEInitialzed() == true) {
                int cnt = DMEFacade.numberOfSessionsNative();
                // A negative native count is clamped to 0, so callers always get a non-negative
                // number.
                if (cnt < 0) cnt = 0;
                return cnt;
            }
        }
        return 0;
    }

    public static void postEvent(int evtCode, byte[] param) {
        DMEFacade.postEventNative(evtCode, param);
    }

    /**
     * Native status callback; it does nothing unless the context, the application manager and an
     * active session are all present.
     */
    private static void reportStatus(int statusCode, byte[] param) {
        if (null == mApplicationContext) {
            Log.e(LOG_TAG, "mApplicationContext = null in reportStatus");
            return;
        }

        ApplicationManager mAppMgr = (ApplicationManager) mApplicationContext.getApplicationContext();
        if(null == mAppMgr) {
            Log.e(LOG_TAG, "mAppMgr = null in reportStatus");
            return;
        }
        ActiveSessionInfo activeSession = mAppMgr.getActiveSession();
        if (null == activeSession) {
            Log.v(LOG_TAG, "activeSession = null in reportStatus");
            return;
        }

        switch (statusCode) {
            // Workflow start clears any result left from an earlier session.
            case 1:
                Log.v(LOG_TAG, "reportStatus statusCode IPTH_STATUS_WORKFLOW_STARTED :" + statusCode);
                dmSessionCompletedStatus = 0;
                break;
            case 2:
                Log.v(LOG_TAG, "reportStatus statusCode IPTH_STATUS_WORKFLOW_COMPLETED :" + statusCode);
                // A non-zero result recorded by status 102 sets AIO job status 0 before the
                // session is finished with that result; the result is then cleared for the next
                // workflow.
                if(dmSessionCompletedStatus > 0) {
                    mAppMgr.setAIOJobStatus(0);
                }
                setActiveSessState(4, dmSessionCompletedStatus);
                dmSessionCompletedStatus = 0;
                break;
            case 1006:
                Log.v(LOG_TAG, "reportStatus statusCode IPTH_STATUS_FINALIZATION_STARTED :" + statusCode);
                break;
            case 1007:
                Log.v(LOG_TAG, "reportStatus statusCode IPTH_STATUS_FINALIZATION_COMPLETED :" + statusCode);
                break;
            // Marks the DM session as started in the application manager and drops the info kept
            // for recovering an interrupted DM session.
            case 101:
                Log.v(LOG_TAG, "reportStatus statusCode IPTH_STATUS_DMSESSION_STARTED.");
                mAppMgr.updateDMSessionInfo(2);
                mAppMgr.removeSessionInfoForDMSessionRecovery();
                break;
            // The first I/O after the session starts moves the state to 3; later sends move it to
            // 4.
            case 106:
                Log.v(LOG_TAG, "reportStatus statusCode IPTH_STATUS_DMSESSION_IO_SENT.");
                ActiveSessionInfo activeSessionInfo = mAppMgr.getActiveSession();
                if (activeSessionInfo.getDMSessionState() == ActiveSessionInfo.STARTED) {
                    mAppMgr.updateDMSessionInfo(3);
                } else {
                    mAppMgr.updateDMSessionInfo(4);
                }
                break;

            case 107:
                Log.v(LOG_TAG, "reportStatus statusCode IPTH_STATUS_DMSESSION_IO_RECEIVED.");
                mAppMgr.updateDMSessionInfo(5);
                break;
            // Records the DM session as completed, decodes its result and raises an "AIO_Failed"
            // dump event for failures in session types 9 and 12.
            case 102:
                Log.v(LOG_TAG, "reportStatus statusCode IPTH_STATUS_DMSESSION_COMPLETED :" + statusCode);
                mAppMgr.updateDMSessionInfo(6);
                if (param != null) {
                    // Two-byte little-endian value: param {0x2C, 0x01} gives 44 + 1 × 256 = 300;
                    // with a null param the previous value is kept.
                    dmSessionCompletedStatus = (param[0] & 0xFF) + (param[1] & 0xFF) * 256;
                }
                Log.v(LOG_TAG, "dmSessionCompletedStatus =" + dmSessionCompletedStatus);
                // Only a non-zero result counts as failure, so a result of 0 sends no dump event.
                if (dmSessionCompletedStatus > 0 &&
                        (activeSession.getSessionType() == 9
                                || activeSession.getSessionType() == 12)) {
                      mAppMgr.sendDumpEvent(dmSessionCompletedStatus, "AIO_Failed");
                }

                break;
            // Ends the active session with result 0 without waiting for a workflow-completed
            // status.
            case 1012:
                Log.v(LOG_TAG, "reportStatus statusCode IPTH_STATUS_NEW_SERVER_ADDR_FAILED :" + statusCode);
                setActiveSessState(4, 0);
                break;
            default:
                Log.v(LOG_TAG, "reportStatus statusCode  :" + statusCode);
                break;
        }
    }

    /**
     * Linear case-insensitive search; returns false for an empty array.
     */
    private static boolean findIgnoreCase(String name, String [] array)
    {
        for (String element : array) {
            if (name.equalsIgnoreCase(element)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Deletes plain files directly in path, skipping subdirectories and any name in
     * mPreserveFiles; it does not recurse, and a missing path is a no-op.
     */
    private static void deleteFilesFromDir(File path) {
        if (path.exists()) {
            File[] files = path.listFiles();
            // listFiles returns null when the directory cannot be read, and that case is logged
            // instead of being iterated.
            if(files == null) {
                Log.e(LOG_TAG, "deleteFilesFromDir - need to check security policies or permission");
                return;
            }
            for (File file : files) {
                if (!file.isDirectory() && !findIgnoreCase(file.getName(), mPreserveFiles)) {
                    boolean b = file.delete();
                    // A failed delete is logged and the loop continues, so one stubborn file does
                    // not stop the rest.
                    if (b == false) {
                        Log.e(LOG_TAG, "Failed to delete file '" + file.getAbsolutePath() + "' / '" + file.getName() + "'");
                    }
                }
            }
        }
    }

    /**
     * Compares the installed app version with the one saved with the tree; on any difference the
     * tree files and the persistent database are removed and the new version is saved, so the next
     * steps rebuild from the new assets.
     */
    private static void checkAssetsVersion(File wd) {
        PackageManager pm = mApplicationContext.getPackageManager();
        try {
            mAppNameVersion = pm.getPackageInfo(mApplicationContext.getPackageName(), 0).versionName;
            // With no version name nothing is compared or wiped.
            if(mAppNameVersion == null){
                Log.e(LOG_TAG,"appp name version is null");
                return;
            }
            long mAppCodeVersion = pm.getPackageInfo(mApplicationContext.getPackageName(), 0).getLongVersionCode();

            // Device-protected storage lets the versions be read before the user unlocks the
            // device.
            SharedPreferences settings = mApplicationContext.createDeviceProtectedStorageContext()
                                .getSharedPreferences(mSharedPreferences, Context.MODE_PRIVATE);
            String dmeNameVersion = settings.getString(DME_NAME_VERSION_TAG, null);
            long dmeCodeVersion = settings.getLong(DME_CODE_VERSION_TAG, -1);

            StringBuffer logMsg = new StringBuffer("New dme code version ");
            logMsg.append(mAppCodeVersion)
                    .append(" name version ")
                    .append(mAppNameVersion)
                    .append("\nOld dme code version ")
                    .append(dmeCodeVersion)
                    .append(" name version ")
                    .append(dmeNameVersion);
            Log.i(LOG_TAG, logMsg.toString());

            // First run (no saved name), a changed name or a changed version code all trigger the
            // wipe, e.g. saved "2.0"/20 against installed "2.0"/21 triggers it.
            if (dmeNameVersion == null
                    || !dmeNameVersion.equals(mAppNameVersion)
                    || dmeCodeVersion != mAppCodeVersion) {
                // remove installed tree files, new assets will be copied automatically
                deleteFilesFromDir(wd);

                PersistentStore.removeDataBase();

                SharedPreferences.Editor editor = settings.edit();
                editor.putString(DME_NAME_VERSION_TAG, mAppNameVersion);
                editor.putLong(DME_CODE_VERSION_TAG, mAppCodeVersion);
                Log.i(LOG_TAG, "Saved new dme code version " + mAppCodeVersion +
                        " name version " + mAppNameVersion);
                // commit writes synchronously, so the new versions are on disk before initDME
                // continues to the native init.
                editor.commit();
            }
        }catch (Exception e) {
            Log.i(LOG_TAG, e.getMessage());
        }
    }

    /**
     * Copies every asset under rd whose name is missing from the working directory, leaving
     * existing files untouched; returns false on any exception, which makes initDME fail.
     */
    private static boolean checkAssets(File wd, String rd)
    {
        try {
            InputStream assetStream;
            byte[] buf;
            AssetManager assets = mApplicationContext.getAssets();
            String[] names = assets.list(rd);

            for (String name : names)
            {
                File localFile = new File(wd, name);

                if (!localFile.exists())
                {
                    File assetFile = new File(rd, name);
                    assetStream = assets.open(assetFile.getPath());
                    // The whole asset is read with a single read into a buffer sized by
                    // available().
                    final int size = assetStream.available();
                    buf = new byte[size];
                    assetStream.read(buf);
                    assetStream.close();

                    FileOutputStream outStream = new FileOutputStream(localFile);
                    outStream.write(buf);
                    outStream.close();
                }
            }
            // An empty asset directory copies nothing and still returns true.
            return true;
        }
        catch (Exception ex)
        {
            Log.e(LOG_TAG, "checkAssets():" + ex.toString());
            return false;
        }

    }
    /**
     * Maps census property paths such as "/Chip" or "/TAC" to CensusData values; any other prop
     * gives null, which tells devCtl to try its own switch.
     */
    private static String getDeviceInfo(String prop, String cmd, byte[] param)
    {
        CensusData census = CensusData.getInstance();

        String val = null;

        switch(prop)
        {
            case "/Chip":
                val = census.getChipset();
                break;
            case "/Device":
                val = census.getDevice();
                break;
            case "/OsVersion":
                val = census.getOsVersion();
                break;
            case "/TAC":
                val = census.getTAC();
                break;
            case "/ChipsetSerial":
                val = census.getChipsetSerial();
                break;
            case "/ServingOperatorName":
                val = census.getServingOperatorName();
                break;
            case "/ServingOperator":
                val = census.getServingOperator();
                break;
            case "/SimOperatorName":
                val = census.getSimOperatorName();
                break;
            case "/SimOperator":
                val = census.getSimOperator();
                break;
            case "/Display":
                val = census.getDisplay();
                break;
            case "/LocalTime":
                val = census.getLocalTime();
                break;
            case "/ActiveNetworkInfo":
                val = census.getActiveNetworkInfo();
                break;
            case "/SystemElapsedRealtime":
                val = census.getSystemElapsedRealtime();
                break;
            case "/IsRoaming":
                val = census.isRoaming();
                break;
            case "/LicenseList":
                val = census.getLicenseList();
                break;
            case "/ClientState":
                val = census.getClientState();
                break;
            case "/XtraDlStatus":
                val = census.getXtraDlStatus();
                break;
        }

        return val;
    }

    /**
     * Generated once per process when no stored id exists, so repeated UUID queries before the
     * preference is read back return the same value.
     */
    private static UUID mDeviceUUID = null;

    /**
     * Answers native property and control requests: census paths first, then HTTP commands, device
     * facts, file-delivery controls and finally Config lookup. Branches that return directly hand
     * back their bytes as they are; the rest go through the null/empty check at the end, and any
     * exception yields "unknown".
     */
    private static byte[] devCtl(String prop, String cmd, byte[] param) {
        byte[] ret = null;
        String val = null;

        try {
            QDMAJobManager jobManager = QDMAJobManager.getInstance();
            ApplicationManager mAppMgr = (ApplicationManager) mApplicationContext.getApplicationContext();
            HttpImplementation httpDME = HttpImplementation.getInstance();
            OperationMode opMode = OperationMode.getInstance();
            DebugConf debugConf = DebugConf.getInstance();

            // A non-null census value short-circuits everything else, so a census path never
            // reaches the main switch.
            val = getDeviceInfo(prop, cmd, param);
            if(val != null){
                return val.getBytes();
            }
            switch (prop) {
                // HTTP sub-commands in cmd are forwarded to HttpImplementation and each integer
                // result is returned as decimal text, e.g. 0 becomes "0"; an unknown sub-command
                // ends as "unknown".
                case "HTTP":
                    switch (cmd) {
                        case "INITIALIZE":
                        {
                            // A null param initialises with an empty parameter string.
                            String params = (param == null)
                                    ? ""
                                    : new String(param);
                            val = Integer.toString(httpDME.ipth_HALHttpInitialize(params));
                            return val.getBytes();
                        }
                        case "TERMINATE": {
                            val = Integer.toString(httpDME.ipth_HALHttpTerminate());
                            return val.getBytes();
                        }
                        case "SETVERSION": {
                            IHttpInterface.ipth_HALHttpVersion version =
                                    IHttpInterface.ipth_HALHttpVersion.valueOf(new String(param));
                            val = Integer.toString(httpDME.ipth_HALHttpSetVersion(version));
                            return val.getBytes();
                        }
                        case "SETTIMEOUT": {
                            // Expects three integers separated by one or more spaces, e.g. "30 60
                            // 90" gives connect 30, send 60, receive 90; fewer fields throw and
                            // yield "unknown".
                            String params[] = new String(param).split("[ ]+");
                            int connTimeout = Integer.parseInt(params[0]);
                            int sendTimeout = Integer.parseInt(params[1]);
                            int recvTimeout = Integer.parseInt(params[2]);
                            val = Integer.toString(httpDME.ipth_HALHttpSetTimeout(connTimeout,
                                    sendTimeout, recvTimeout));
                            return val.getBytes();
                        }
                        case "SETREQUESTHEADER": {
                            // Key is the text before the first space and the value is everything
                            // after that one space, e.g. "Accept text/html" gives key "Accept" and
                            // value "text/html".
                            String header = new String(param);
                            String key = header.split("[ ]+")[0];
                            String value = header.substring(key.length() + 1);
                            val = Integer.toString(httpDME.ipth_HALHttpSetRequestHeader(key, value));
                            return val.getBytes();
                        }
                        case "SETREQUESTBODY": {
                            val = Integer.toString(httpDME.ipth_HALHttpSetRequestBody(param));
                            return val.getBytes();
                        }
                        case "SENDREQUEST": {
                            val = Integer.toString(httpDME.ipth_HALHttpSendRequest(new String(param)));
                            return val.getBytes();
                        }
                        case "GETRESPONSEBODY": {
                            // The param holds the number of bytes wanted as decimal text; the body
                            // bytes are returned raw instead of as text.
                            int numBytes = Integer.parseInt(new String(param));
                            return httpDME.ipth_HALHttpGetResponseBody(numBytes);
                        }
                        case "GETRESPONSESTATUSCODE": {
                            val = Integer.toString(httpDME.ipth_HALHttpGetResponseStatusCode());
                            return val.getBytes();
                        }
                        case "GETRESPONSEHEADERVALUE": {
                            // A null header value makes getBytes throw, which the outer catch
                            // turns into "unknown".
                            val = httpDME.ipth_HALHttpGetResponseHeaderValue(new String(param));
                            return val.getBytes();
                        }
                        default:
                            break;
                    }
                    break;
                // Queues main job 16 with no data and replies "Done" straight away, before the job
                // runs.
                case "REBOOTSTRAP": {
                    mAppMgr.sendMainJob((short) 16, null);
                    Log.i(LOG_TAG, "REBOOTSTRAP done");
                    val = "Done";
                    return val.getBytes();
                }
                case "MAC":
                    val = "unknown";
                    break;
                case "REBOOT":
                    val = "false";
                    break;
                // The stored value already carries the "UUID:" prefix, so the same string is
                // returned on every call once saved.
                case "UUID": {
                    SharedPreferences prefs = mApplicationContext.createDeviceProtectedStorageContext()
                            .getSharedPreferences("pci", Context.MODE_PRIVATE);
                    String mDevIdDB = prefs.getString("uuid", null);
                    if (mDevIdDB != null) {
                        val = mDevIdDB;
                        Log.v(LOG_TAG, "DevId: Old DevId in SharedPref " + val);
                        break;
                    }
                    if (mDeviceUUID == null) {
                        mDeviceUUID = UUID.randomUUID();

                    }
                    // Prefix example: a random UUID "1b4e28ba-..." is stored and returned as
                    // "UUID:1b4e28ba-..."; QDMAFileTransferer strips the part up to the colon.
                    val = "UUID:" + mDeviceUUID.toString();
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("uuid", val).apply();
                    Log.v(LOG_TAG, "DevId: Generated new " + val);
                    break;
                }
                case "SWVERSION":
                    val = String.valueOf(android.os.Build.VERSION.SDK_INT);
                    break;
                case "MANUFACTURER": {
                    // A debug configuration value overrides the real build value; the same rule
                    // applies to MODEL below.
                    String testMan = debugConf.getManufacture();
                    if (testMan != null) {
                        val = testMan;
                    } else {
                        val = Build.MANUFACTURER;
                    }
                    break;
                }
                case "MODEL": {
                    String testModel = debugConf.getModel();
                    if (testModel != null) {
                        val = testModel;
                    } else {
                        val = Build.MODEL;
                    }
                    break;
                }
                // Only sets a flag in PeriodicCI so it knows the check-in frequency node was
                // replaced, and replies "true".
                case "CHECKINFREQ":
                    Log.d(LOG_TAG, ">> Received CHECKINFREQ replace cmd");
                    PeriodicCI.setReplacedCheckInFreqNode(true);
                    val = Boolean.toString(true);
                    break;

                // Here cmd is the store key; a missing timestamp is reported as "0" instead of
                // falling through to "unknown".
                case CTL_PROP_STORE:
                    Log.d(LOG_TAG, "== " + CTL_PROP_STORE + " prop / cmd = " + cmd);
                    //get timeStamp from Store
                    String getTimeStampfromStore = QDMAFileElementsStore.getmInstance().getTSData(cmd, 0);
                    if (getTimeStampfromStore == null) {
                        getTimeStampfromStore = "0";
                        Log.d(LOG_TAG, "getTimeStampfromStore is null ..");
                    }
                    val = getTimeStampfromStore;
                    break;
                // cmd is the upload entry index and param the status text; the file session under
                // "./Qcc/File/U" is updated and 200 is returned.
                case CTL_PROP_STATUS_U: {
                    String statusValue = new String(param);
                    Log.d(LOG_TAG, "== " + CTL_PROP_STATUS_U + " prop / cmd = " + cmd + " /prarm(status) = " + statusValue);
                    RequestAcceptPolicy.updateQDMAFileSession(mApplicationContext, "./Qcc/File/U", cmd, statusValue);
                    val = Integer.toString(200);
                    break;
                }
                // Reads the client id of download entry cmd from the native tree and updates the
                // matching component before recording the status: client 100 refreshes the
                // embargoes list time, 102 the uploader policy time, and 200 finishes the active
                // job with this status.
                case CTL_PROP_STATUS_D: {
                    String statusValue = new String(param);
                    Log.d(LOG_TAG, "== " + CTL_PROP_STATUS_D + " prop / cmd = " + cmd + " /prarm(status) = " + statusValue);
                    String strClientId = DMEFacade.mtreeGetNative("./Qcc/File/D" + "/" + cmd + "/C");
                    // The status must be decimal text; anything else throws and the reply becomes
                    // "unknown".
                    int statusNum = Integer.parseInt(statusValue);
                    Log.d(LOG_TAG,"strClientId = " + strClientId + ", statusNum = " + statusNum);
                    int activeJobType = jobManager.getJobActiveRunningType();
                    if (strClientId.equals(embargoesListClientID)) {
                        QDMAEmbargoesList.setLastPeriodicTime();
                    } else if (strClientId.equals("102")) {
                        UploaderPolicy updatePolicy = UploaderPolicy.getmInstance();
                        updatePolicy.setLastPeriodicTime();
                    } else if (strClientId.equals("200")) {
                        jobManager.setQDMAJobFinalStatus(mApplicationContext, activeJobType, false, statusNum);
                        QDMAJobService.setServiceStatus(QDMAJobService.SERVICE_START_STATUS);
                    }
                    // Whatever the client, a job in run state 9 takes this status and moves to the
                    // download-replaced-result state.
                    if (jobManager.getQDMAJobRunState(activeJobType) == 9) {
                        jobManager.setQDMAJobStatus(activeJobType, statusNum);
                        jobManager.setQDMAJobRunState(activeJobType, QDMAJobManager.JOB_STATUS_SESSION_DOWNLOAD_REPLACED_RESULT);
                    }
                    RequestAcceptPolicy.updateQDMAFileSession(mApplicationContext, "./Qcc/File/D", cmd, statusValue);
                    val = Integer.toString(200);
                    break;
                }
                // Active client ids are joined with ";", e.g. ["100","102"] gives "100;102"; no
                // ids leaves val null, which is replied as "unknown".
                case CTL_PROP_GET_CLIENT_IDS: {
                    String clilistStr = null;
                    Log.d(LOG_TAG, "== " + CTL_PROP_GET_CLIENT_IDS + " prop / command = " + cmd);
                    UploaderPolicy updatePolicy = UploaderPolicy.getmInstance();
                    List<String> clientIDs = updatePolicy.activeClientIDs();
                    if (!(clientIDs == null || clientIDs.isEmpty())) {
                        clilistStr = TextUtils.join(";", clientIDs);
                        Log.d(LOG_TAG, "== " + CTL_PROP_GET_CLIENT_IDS + " clilistStr = " + clilistStr);
                    }
                    val = clilistStr;
                    break;
                }

                // Here cmd is a tree path rather than an index, and the two-argument update marks
                // that file session.
                case CTL_PROP_META_EXPIRED:
                    Log.d(LOG_TAG, "== " + CTL_PROP_META_EXPIRED + " prop / path = " + cmd);
                    RequestAcceptPolicy.updateQDMAFileSession(mApplicationContext, cmd);
                    val = Integer.toString(200);
                    break;
                // "Enable" starts the file observer for client 200 and clears the flag, "Disable"
                // stops it and sets the flag; any other cmd saves the editor unchanged and still
                // replies 200.
                case CTL_PROP_DOWNLOADER: {
                    Log.d(LOG_TAG, "== " + CTL_PROP_DOWNLOADER + " prop / command = " + cmd);
                    SharedPreferences settings = mApplicationContext.createDeviceProtectedStorageContext()
                            .getSharedPreferences(mSharedPreferences, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    if (cmd.equals("Enable")) {
                        QDMAJobService.startFileObserver("200");
                        editor.putBoolean(XTRA_DESABLED_BY_SERVER, false);
                    } else if (cmd.equals("Disable")) {
                        jobManager.disabledQdmaJob(mApplicationContext, "200");
                        QDMAJobService.stopFileObserver();
                        editor.putBoolean(XTRA_DESABLED_BY_SERVER, true);
                    }
                    editor.apply();
                    val = Integer.toString(200);
                    break;
                }

                // Only client 200 changes the active job's periodic interval to the integer in
                // param; other clients get 200 with no change.
                case CTL_PROP_RT_D: {
                    String newRTStr = new String(param);
                    Log.d(LOG_TAG, "== " + CTL_PROP_RT_D + " prop / meta idx = " + cmd + " / param(newRTStr) = " + newRTStr);
                    String strClientId = DMEFacade.mtreeGetNative("./Qcc/File/D" + "/" + cmd + "/C");

                    Log.d(LOG_TAG, "== " + CTL_PROP_RT_D + " strClientId = " + strClientId);

                    if (strClientId.equals("200")) {
                        jobManager.setQDMAJobPeriodicInterval(
                                jobManager.getJobActiveRunningType(), Integer.parseInt(newRTStr));
                    }
                    val = Integer.toString(200);
                    break;
                }

                // During a first-boot download session or a type 11 session, the active job's run
                // state is set to 10.
                case CTL_PROP_EXEC_D: {
                    String arg = new String(param);
                    Log.d(LOG_TAG, "== " + CTL_PROP_EXEC_D + " prop / correlator = " + cmd + " / arg = " + arg);
                    ActiveSessionInfo activeSession = mAppMgr.getActiveSession();
                    if(mAppMgr.getbFirstBootDLSess()
                            || (activeSession != null && activeSession.getSessionType() == 11)) {
                        jobManager.setQDMAJobRunState(jobManager.getJobActiveRunningType(), 10);
                    }
                    val = Integer.toString(200);
                    break;
                }
                // Reports 14 on the initial run, otherwise 11 or 10 when the session has that type
                // and 9 for any other type; with no active session the answer is 0.
                case CTL_PROP_SESS_TYPE: {
                    Log.d(LOG_TAG, "== " + CTL_PROP_SESS_TYPE + " prop");
                    if(mAppMgr != null) {
                        ActiveSessionInfo activeSession = mAppMgr.getActiveSession();

                        int currentType = 0;
                        if (activeSession != null) {
                            final int processType;
                            if (Collector.isInitialRun(mApplicationContext)) {
                                processType = 14;
                                Log.d(LOG_TAG, "== " + CTL_PROP_SESS_TYPE + " firstBoot: " + processType);
                            } else {
                                if (activeSession.getSessionType() == 11){
                                    processType = 11;
                                }else if (activeSession.getSessionType() == 10) {
                                    processType = 10;
                                }else {
                                    processType = 9;
                                }
                                Log.d(LOG_TAG, "== " + CTL_PROP_SESS_TYPE + " currentDLType: " + processType);
                            }
                            currentType = processType;
                        }else{
                            Log.e(LOG_TAG, "ActiveSessionInfo = null in devCtl");
                        }
                        val = Integer.toString(currentType);
                    }else{
                        Log.e(LOG_TAG, "ApplicationManager = null in devCtl");
                        val = Integer.toString(0);
                    }
                    break;
                }

                // For a type 11 session the file delivery for the active job type is prepared, for
                // type 9 the download delivery; with no active session the reply is 402, and with
                // no application manager val stays null and becomes "unknown".
                case CTL_PROP_SCAN_NATIVE_DOWNLOAD:
                {
                    Log.d(LOG_TAG, "== " + CTL_PROP_SCAN_NATIVE_DOWNLOAD + " prop / cid = " + cmd);
                    if(mApplicationContext != null) {
                        if (mAppMgr != null) {
                            int retf;
                            ActiveSessionInfo activeSession = mAppMgr.getActiveSession();
                            if (activeSession != null) {
                                if (activeSession.getSessionType() == 11) {
                                    retf = FileDeliveryService.prepareFileDelivery(mApplicationContext,
                                            jobManager.getJobActiveRunningType());
                                    Log.i(LOG_TAG, "prepareFileDelivery ret: " + retf);
                                    // These three preparation results are forwarded to the job
                                    // manager's handler as event 813 with the job type and the
                                    // code; the reply is still 200.
                                    if (retf == 464
                                            || retf == 466
                                            || retf == 465) {
                                        jobManager.sendQDMAJobEventToHandler(813,
                                                jobManager.getJobActiveRunningType(), retf);
                                        Log.i(LOG_TAG, "scanning failed: " + retf);
                                    }
                                } else if (activeSession.getSessionType() == 9) {
                                    FileDeliveryService.prepareFileDownloadDelivery(mApplicationContext);
                                }
                                val = Integer.toString(200);
                            }else{
                                Log.e(LOG_TAG, "Error No activeSession");
                                val = Integer.toString(402);
                            }
                            // Set whenever an application manager exists, even when no active
                            // session was found.
                            mAppMgr.setAIOJobStatus(4);
                        }
                    }else{
                        Log.e(LOG_TAG, "Error No application cntx");
                        val = Integer.toString(401);
                    }
                    break;
                }
                // A type 10 session delivers the uploader's current file list; types 9 and 12
                // prepare upload delivery; other types prepare nothing but still reply 200.
                case CTL_PROP_SCAN_NATIVE_UPLOAD:
                {
                    Log.d(LOG_TAG, "== " + CTL_PROP_SCAN_NATIVE_UPLOAD + " prop / cid = " + cmd);
                    if(mApplicationContext != null) {
                        if (mAppMgr != null) {
                            ActiveSessionInfo activeSession = mAppMgr.getActiveSession();
                            if (activeSession != null) {
                                if (activeSession.getSessionType() == 10) {
                                    UploaderService uploaderSrvInstance = UploaderService.getInstance();
                                    List<UploaderFile> uploadFileList = uploaderSrvInstance.getUploadFileList();
                                    FileDeliveryService.prepareFileDelivery(mApplicationContext, uploadFileList);
                                } else if (activeSession.getSessionType() == 9
                                        || activeSession.getSessionType() == 12) {
                                    FileDeliveryService.prepareFileUploadDelivery(mApplicationContext);
                                }
                            }else{
                                Log.e(LOG_TAG, "Error No activeSession");
                            }
                            val = Integer.toString(200);
                            // AIO job status 7 is set even when there was no active session.
                            mAppMgr.setAIOJobStatus(7);
                        }
                        else {
                            Log.e(LOG_TAG, "Error No ApplicationManager");
                            val = Integer.toString(402);
                        }
                    }else{
                        Log.e(LOG_TAG, "Error No application cntx");
                        val = Integer.toString(401);
                    }
                    break;
                }
                case CTL_PROP_CHECK_OPTED_OUT:
                {
                    Log.d(LOG_TAG, "== " + CTL_PROP_CHECK_OPTED_OUT + " prop");

                    // Replies "OPTEDOUT" when the operation mode is restricted and "OPTEDIN"
                    // otherwise.
                    if(opMode.isRestrictedState(mApplicationContext)){
                        val = "OPTEDOUT";
                    }else{
                        val = "OPTEDIN";
                    }
                    Log.d(LOG_TAG, "FILE_CHECK_OPTED_OUT val : " + val);
                    break;
                }

                // The param holds the disable list; it is passed on to OptInOutHandler as is, and
                // 200 is replied.
                case CTL_PROP_DISABLE_COLLECTORS:{
                    String disableList = new String(param);
                    Log.i(LOG_TAG, CTL_PROP_DISABLE_COLLECTORS + " list: " + disableList);
                    OptInOutHandler dbHandler = new OptInOutHandler(mApplicationContext);
                    dbHandler.sendDisablementCollector(disableList);
                    val = Integer.toString(200);
                    break;
                }

                case CTL_PROP_ENABLE_COLLECTORS:{
                    String enableList = new String(param);
                    Log.i(LOG_TAG, CTL_PROP_ENABLE_COLLECTORS + " list: " + enableList);
                    //don't open service when back to be embargoed
                    if(!opMode.isRestrictedEmbargoesState(ApplicationManager.getContext())) {
                        OptInOutHandler dbHandler = new OptInOutHandler(mApplicationContext);
                        dbHandler.sendEnsablementCollector(enableList);
                    }
                    val = Integer.toString(200);
                    break;
                }

                // Opt-in is applied with mode 2 and only outside the embargo restriction, while
                // opt-out below uses mode 1 and is always applied.
                case CTL_PROP_SVR_OPTIN:
                {
                    String optinList = new String(param);
                    Log.i(LOG_TAG, CTL_PROP_SVR_OPTIN + " list: " + optinList);
                    if(!opMode.isRestrictedEmbargoesState(ApplicationManager.getContext())){
                        OptedStatusHandle handler = OptedStatusHandle.getInstance();
                        handler.setSvrOpt(optinList, 2);
                    }
                    val = Integer.toString(200);
                    break;
                }

                case CTL_PROP_SVR_OPTOUT:
                {
                    String optoutList = new String(param);
                    Log.i(LOG_TAG, CTL_PROP_SVR_OPTOUT + " list: " + optoutList);
                    OptedStatusHandle handler = OptedStatusHandle.getInstance();
                    handler.setSvrOpt(optoutList, 1);
                    val = Integer.toString(200);
                    break;
                }

                // Any other prop is tried as a Config key; an unknown key gives "undefined",
                // which, being non-empty, passes the check below unchanged.
                default:
                    Config cfg = Config.getInstance();
                    val = cfg.get(prop);
                    if (val == null) {
                        Log.i(LOG_TAG, "Property: " + prop + " not supported");
                        val = "undefined";
                    }
                    break;
            }

            // Catches branches that leave val null or empty, such as a missing census-free value
            // or an empty id list, so native code never gets an empty reply.
            if (val == null || val.length() == 0) {
                Log.i(LOG_TAG, "Property: " + prop + " value unknown");
                val = "unknown";
            }
            // val cannot be null
            ret = val.getBytes();
        }
        catch (Exception ex)
        {
            // On any exception the reply is "unknown" as well, so native code always receives a
            // non-null array.
            Log.e(LOG_TAG, "getProperty():" + ex.toString());
            ret = "unknown".getBytes();
        }

        return ret;
    }

    /**
     * Builds the newline-separated reply for a finished file transfer, queues it as main job 12
     * and sets AIO job status 9 for upload URIs or 6 otherwise.
     */
    public static void QDMAFileTransferResponse(int evtCode, String result,
                                                String execUri, String dmCorr) {

        StringBuffer logMsg = new StringBuffer("FileTransferResponse() evtCode: ");
        logMsg.append(evtCode)
                .append(", result: ")
                .append(result);
        Log.i(LOG_TAG, logMsg.toString());

        String dm_result;
        StringBuffer rCombine_str = new StringBuffer();
        // Event 1 means success: DM result 200 with the transfer result on a fourth line, e.g.
        // "./Qcc/File/U/1/Exec", "c1" and "OK" give "./Qcc/File/U/1/Exec\nc1\n200\nOK\n"; upload
        // URIs also update their file session.
        if(evtCode == 1){
            if(execUri.contains("./Qcc/File/U")){
                RequestAcceptPolicy.updateQDMAFileSession(mApplicationContext, execUri, result);
            }
            dm_result = "200";
            rCombine_str.append(execUri).append("\n")
                    .append(dmCorr).append("\n")
                    .append(dm_result).append("\n")
                    .append(result).append("\n");
        }else{
            // For other events the given result becomes the DM result line and no fourth line is
            // added.
            dm_result = result;
            rCombine_str.append(execUri).append("\n")
                    .append(dmCorr).append("\n")
                    .append(dm_result).append("\n");
        }
        Log.d(LOG_TAG, "rCombine_str = " + rCombine_str);
        ApplicationManager mAppMgr = (ApplicationManager) mApplicationContext.getApplicationContext();
        mAppMgr.sendMainJob((short) 12, rCombine_str.toString());
        if(execUri.contains("./Qcc/File/U")){
            mAppMgr.setAIOJobStatus(9);
        }else{
            mAppMgr.setAIOJobStatus(6);
        }
    }

    /**
     * Native callback that starts a transfer: it checks its arguments, hands URI, indexes,
     * correlator and device id to ApplicationManager, and sets AIO job status 8 for uploads or 5
     * otherwise; returns 1 for a null argument and 0 after starting.
     */
    private static int QDMAFileTransferer(String execUri, String dmCorr,
                                          String selectedIdxs, byte[] pcb) {

        if((execUri == null) || (dmCorr == null) || (selectedIdxs == null)){
            Log.e(LOG_TAG, "QDMAFileTransferer invalid parameter ");
            return 1;
        }
        int path_size = 7;
        // Only the last six characters of a URI longer than seven are logged, e.g.
        // "./Qcc/File/D/3/Exec" logs "D/3/Exec" trimmed to "3/Exec".
        if(execUri.length() > path_size){
            Log.i(LOG_TAG, "FileTransferer execUri : " + execUri.substring(execUri.length()-6));
        }
        StringBuffer logMsg = new StringBuffer("FileTransferer dmCorr: ");
        logMsg.append(dmCorr)
                .append(", selectedIdxs: ")
                .append(selectedIdxs);
        Log.i(LOG_TAG, logMsg.toString());
        String getUuid = DMEFacade.mtreeGetNative("./DevInfo/DevId");
        // Drops everything up to the first colon, e.g. "UUID:abcd" gives "abcd"; with no colon
        // indexOf is -1, so the whole string is kept.
        String paramUuid = getUuid.substring(getUuid.indexOf(":")+1, getUuid.length());
        ApplicationManager.startQDMATransferContants(execUri,
                selectedIdxs,
                dmCorr,
                paramUuid);

        ApplicationManager mAppMgr = (ApplicationManager)mApplicationContext.getApplicationContext();
        // The URI decides the direction: any URI containing "./Qcc/File/U" counts as an upload,
        // matching the test in QDMAFileTransferResponse.
        if(execUri.contains("./Qcc/File/U")){
            mAppMgr.setAIOJobStatus(8);
        }else{
            mAppMgr.setAIOJobStatus(5);
        }
        return 0;
    }

    /**
     * Only action 4 finishes the session with dmStatus; other actions are only logged. The return
     * value is always 1.
     */
    private static int setActiveSessState(int action, int dmStatus) {
        ApplicationManager appMgr = (ApplicationManager) mApplicationContext.getApplicationContext();
        if(appMgr != null && action == 4){
            appMgr.actionSessionFinished(dmStatus);
        }else{
            Log.v(LOG_TAG, "activeSession is null in setActiveSessState.");
        }
        return 1;
    }

}
