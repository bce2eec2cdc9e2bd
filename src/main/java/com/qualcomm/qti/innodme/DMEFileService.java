package com.qualcomm.qti.innodme;

/**
 *
 * This class wraps native file operations for DM Adapter.
 *
 */
public final class DMEFileService {
    private static final String LOG_TAG = "DMEFileService";

    /**
     * This function sets system data.
     *
     * @param pathHint type of the data
     * @param accumulated_data the data
     * @return native result code
     */
    public static int setSystemDataNative(String pathHint, String accumulated_data) {
        return doSetSystemDataNative(pathHint, accumulated_data);
    }

    /**
     * get root path of the dropbox directory
     *
     * @return string path
     */
    public static String getQdmaDropboxRootPathNative() {
        return doGetQdmaDropboxRootPathNative();
    }

    /**
     * create file in the dropbox
     *
     * @param path path of file
     * @param data data in bytes
     * @param length length
     * @return boolean result
     */
    public static boolean createFileToSystemDropboxNative(String path, byte[] data, int length) {
        return doCreateFileToSystemDropboxNative(path, data, length);
    }

    private native static int doSetSystemDataNative(String pathHint, String accumulated_data);
    private native static boolean doCreateFileToSystemDropboxNative(String path, byte[] data, int length);
    private native static String doGetQdmaDropboxRootPathNative();
}
