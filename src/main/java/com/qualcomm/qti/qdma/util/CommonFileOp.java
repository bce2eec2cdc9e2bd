package com.qualcomm.qti.qdma.util;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.transfer.QDMATransferMetaHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class CommonFileOp {
    private static final String LOG_TAG = "CommonFileOp";

    /**
     * Value of a "key=value" line of the file, or null when the file or the key is missing. Same
     * lookup as the transfer meta files.
     */
    public static String getValueFromFile(String path, String key) {
        return QDMATransferMetaHandler.getElementValueFromMeta(path, key);
    }

    /**
     * Value of the first line starting with key followed by delim, or null when the file or the
     * key is missing.
     */
    public static String getValueFromFile(String path, String delim, String key) {
        String prefix = key + delim;
        try (BufferedReader br = new BufferedReader(new FileReader(path))) {
            String line;
            while ((line = br.readLine()) != null) {
                if (line.startsWith(prefix)) {
                    return line.substring(prefix.length());
                }
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "getValueFromFile: " + e.toString());
        }
        return null;
    }

    /**
     * Copies src over dst. The directory of dst must exist.
     */
    public static void cpReqFile(File src, File dst) {
        try {
            Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            Log.e(LOG_TAG, "cpReqFile " + src + " -> " + dst + ": " + e.toString());
        }
    }

    public static void cpReqFile(File src, String dstDir, String dstName) {
        cpReqFile(src, new File(dstDir, dstName));
    }
}
