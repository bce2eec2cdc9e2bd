/*
 * Builds the locations of a file exchange area under one root directory, which a native call
 * supplies once when the singleton is created. Below the root sit down, up, shared, conf and tmp.
 * Down and up each hold a meta subdirectory and per-client subdirectories. The getters only
 * compose File objects without touching the disk, except getClientSharedDirectory, which also
 * creates a missing directory.
 */
package com.qualcomm.qti.qdma.dropbox;

import android.util.Log;

import com.qualcomm.qti.innodme.DMEFacade;
import com.qualcomm.qti.innodme.DMEFileService;

import java.io.File;

public class Dropbox {
    private static final String  LOG_TAG = "Dropbox";

    private static final String mSubDownloadPath = "down";
    private static final String mSubUploadPath = "up";
    private static final String mSubSharedPath = "shared";
    private static final String mSubConfPath = "conf";
    private static final String mSubTmp = "tmp";
    private static final String mSubMetaPath = "meta";

    /**
     * Created eagerly during class initialization, so the native root lookup runs the first time
     * the class is used.
     */
    private static final Dropbox mInstance = new Dropbox();

    /**
     * Fixed after construction; every getter rebuilds its File from it on each call.
     */
    private String mRootPath = null;

    private Dropbox(){
        mRootPath = DMEFileService.getQdmaDropboxRootPathNative();
    }

    public static Dropbox getInstance() {
        return mInstance;
    }

    public File getRootDirectory() {
        return new File(mRootPath);
    }

    public File getDownloadDirectory() {
        return new File(mRootPath, mSubDownloadPath);
    }

    public File getUploadDirectory() {
        return new File(mRootPath, mSubUploadPath);
    }

    public File getSharedDirectory() {
        return new File(mRootPath, mSubSharedPath);
    }

    public File getConfDirectory() {
        return new File(mRootPath, mSubConfPath);
    }

    public File getTmpDirectory() {
        return new File(mRootPath, mSubTmp);
    }

    /**
     * Example: subDir "x" gives <root>/tmp/x; nothing is created on disk.
     */
    public File getSubTmpDirectory(String subDir) {
        return new File(getTmpDirectory(), subDir);
    }

    public String getDownloadPath() {
        return getDownloadDirectory().getAbsolutePath();
    }

    public String getUploadPath() {
        return getUploadDirectory().getAbsolutePath();
    }

    public File getDownloadMetaDirectory() {
        return new File(getDownloadDirectory(), mSubMetaPath);
    }

    public File getUploadMetaDirectory() {
        return new File(getUploadDirectory(), mSubMetaPath);
    }

    public String getDownloadMetaPath() {
        return getDownloadMetaDirectory().getAbsolutePath();
    }

    public String getUploadMetaPath() {
        return getUploadMetaDirectory().getAbsolutePath();
    }

    /**
     * The client ID becomes one path segment, e.g. "c1" gives <root>/down/c1.
     */
    public File getClientDownloadDirectory(String clientID) {
        return new File(getDownloadDirectory(), clientID);
    }

    public File getClientUploadDirectory(String clientID) {
        return new File(getUploadDirectory(), clientID);
    }

    public File getClientSharedDirectory(String clientID) {
        File f = new File(getSharedDirectory(), clientID);
        try {
            if (!f.exists()) {
                // Permissions are set only on a directory created here: read and write for all
                // users, execute for the owner only. An existing directory keeps its permissions.
                // If creation returns false, the File is still returned though it may not exist.
                if (DMEFacade.createDirPathToSystemDropboxNative(f.getAbsolutePath())) {
                    f.setReadable(true, false);
                    f.setWritable(true, false);
                    f.setExecutable(true, true);
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG,e.toString(),e);
            // On an exception the caller receives null instead of a File.
            f = null;
        }
        return f;
    }

    public File getClientDownloadFile(String clientID, String fileName) {
        return new File(getClientDownloadDirectory(clientID), fileName);
    }

    /**
     * Without a client ID the file sits directly in the down directory.
     */
    public File getClientDownloadFile(String fileName) {
        return new File(getDownloadDirectory(), fileName);
    }

    public File getClientUploadFile(String clientID, String fileName) {
        return new File(getClientUploadDirectory(clientID), fileName);
    }

    /**
     * Meta files have no client segment: every client's meta file goes straight into down/meta or
     * up/meta.
     */
    public File getClientDownloadMetaFile(String fileName) {
        return new File(getDownloadMetaDirectory(), fileName);
    }

    public File getClientUploadMetaFile(String fileName) {
        return new File(getUploadMetaDirectory(), fileName);
    }

    public String getClientDownloadMetaPath(String fileName) {
        return getClientDownloadMetaFile(fileName).getAbsolutePath();
    }

    public String getClientUploadMetaPath(String fileName) {
        return getClientUploadMetaFile(fileName).getAbsolutePath();
    }

}
