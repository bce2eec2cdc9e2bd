/*
 * Loads the native file-service library once, when the class is first initialized. initInterface
 * only logs, but calling it forces that initialization.
 */
package com.qualcomm.qti.qdma.dme;

import com.qualcomm.qti.innodme.util.Log;

public class DMEFileServiceInterface {
    private static final String  LOG_TAG = "DMEFileServiceInterface";

    public static final String DME_CODE_VERSION_TAG = "DME_CODE_VERSION_TAG";

    private static final String DME_NAME_VERSION_TAG = "DME_NAME_VERSION_TAG";

    static {
        String   lib_name = "qccfileservice";
        try {
            Log.d(LOG_TAG, "Trying to load "+lib_name+".so");
            // Any Throwable, including a link error, is caught and logged, so class initialization
            // completes even when the library cannot be loaded.
            System.loadLibrary(lib_name);
        } catch (Throwable error) {
            error.printStackTrace();
            Log.e(LOG_TAG, "ERROR: Failed loading DME native libraries");
        }
    };

    public static void initInterface(){
        Log.i(LOG_TAG, "initInterface");
    }

}
