/*
 * Reads and rewrites line-oriented "element=value" meta files. A shared private scan returns the
 * first line containing a requested element as a substring. The public readers split that line to
 * get the value, or, for the two timer fields, compare the stored creation time plus a timeout
 * against the clock. The index-based reader chooses the upload or download meta path from Dropbox
 * according to the exec URI. The replace method rewrites a whole file in place.
 */
package com.qualcomm.qti.qdma.transfer;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.dropbox.Dropbox;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

/**
 * QDMATransferMetaHandler
 *
 */
public class QDMATransferMetaHandler {
    private static final String LOG_TAG = "TransferMetaHandler";

    /**
     * Returns the value of the first "element=value" line of the meta file
     * that contains mElement.
     */
    public static String getElementValueFromMeta(String metaPath, String mElement) {
        // The regex matches a leading run of letters followed by '='. Splitting "connType=2" gives
        // ["", "2"], so index 1 is the value.
        String token = "^([a-zA-Z])+=";
        // The lookup is a substring match, so a line whose name merely contains mElement can be
        // returned instead.
        String lineOfElement = getValueFromMetaFile(metaPath, mElement);

        if (lineOfElement == null) {
            return null;
        }
        // Split String by token, use the rhs value of the token
        String[] elementSplit = lineOfElement.split(token);
        // A line with nothing after '=' yields an empty array because trailing empty strings are
        // dropped. A name containing non-letters does not match, leaving one element. Both cases
        // return null.
        if ((elementSplit != null) && (elementSplit.length >= 2)) {
            return elementSplit[1];
        } else {
            return null;
        }
    }


	/**
	 * Same as above, reading the upload or download meta file of the given
	 * index depending on execuri.
	 */
	public static String getElementValueFromMeta(String execuri, String idx, String mElement) {
        String metaPath = null;
        String token = "^([a-zA-Z])+=";
		// A URI matching neither root leaves metaPath null, which the scan turns into null.
		if (execuri.contains("./Qcc/File/U")) {
			metaPath = Dropbox.getInstance().getClientUploadMetaPath(String.valueOf(idx));
		} else if (execuri.contains("./Qcc/File/D")) {
			metaPath = Dropbox.getInstance().getClientDownloadMetaPath(String.valueOf(idx));
		}

		String lineOfElement = getValueFromMetaFile(metaPath, mElement);

		if (lineOfElement == null) {
			return null;
		}
		// Split String by token, use the rhs value of the token
		String[] elementSplit = lineOfElement.split(token);
		if ((elementSplit != null) && (elementSplit.length >= 2)) {
			return elementSplit[1];
		} else {
			return null;
		}
	}

    public static void replaceSelectedElementFromMetaFile(String path,
            String replaceWith, String replaceValue) {
        StringBuilder input = new StringBuilder();
        String original = null;

        // The replacement line is rebuilt as name=value.
        String replaceWithP = replaceWith + "=" + replaceValue;
        Log.d(LOG_TAG, "replaceSelected replaceWithP:" + replaceWithP);
        try {
            BufferedReader in = new BufferedReader(new FileReader(path));
            String line = null;

            // If several lines contain replaceWith, the last one is kept as the text to replace.
            // Every line is re-terminated with '\n' in the output.
            while ((line = in.readLine()) != null) {
                input.append(line).append('\n');
                if (line.contains(replaceWith)) {
                    original = line;
                }
            }
            in.close();
            Log.d(LOG_TAG, "replaceSelected reading original:" + original);

            // A file with no line containing replaceWith is left unchanged. Every identical copy
            // of the matching line is replaced.
            if (original == null) {
                return;
            }
            // The replacement works on the whole text, so the old line's content is matched
            // anywhere in the file, not only at line starts.
            String output = input.toString().replace(original, replaceWithP);
            FileOutputStream fileOut = new FileOutputStream(path);
            // Encodes with the platform default charset and overwrites the file from the start.
            fileOut.write(output.toString().getBytes());
            fileOut.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * True when createTime + requestTimer seconds lies in the past.
     */
    public static boolean bExpiredRequestTimer(String path) {

        long requestTimer = 0;
        long createdTime = 0;

        String getValue = getValueFromMetaFile(path,"requestTimer");
        String[] elementSplit = null;
        if(getValue != null){
            // Only a line splitting into exactly two parts on '=' is used; any other shape leaves
            // the value at 0. A non-numeric value makes Long.parseLong throw
            // NumberFormatException, which is not caught here.
            elementSplit = getValue.split("=");
            if((elementSplit != null) && (elementSplit.length == 2)){
                requestTimer = Long.parseLong(elementSplit[1]);
            }
        }

        getValue = getValueFromMetaFile(path,"createTime");
        if(getValue != null){
            elementSplit = getValue.split("=");
            if((elementSplit != null) && (elementSplit.length == 2)){
                createdTime = Long.parseLong(elementSplit[1]);
            }
        }


        // A missing or zero timer or creation time counts as not expired.
        if ((requestTimer == 0)||(createdTime ==0)){
            Log.d(LOG_TAG, "bExpiredRequestTimer invalid meta");
            return false;
        }

        long currentTime = System.currentTimeMillis();

        // requestTimer is in seconds and createTime is in milliseconds. For example, 60 and
        // 1000000 expire once the clock passes 1060000 ms.
        boolean bResult = ((requestTimer * 1000l)+createdTime) < currentTime ? true : false;

        StringBuffer logMsg = new StringBuffer();
        logMsg.append("bExpiredRequestTimer");
        logMsg.append(" rT: ");
        logMsg.append(requestTimer);
        logMsg.append(", cT: ");
        logMsg.append(createdTime);
        logMsg.append(", currT: ");
        logMsg.append(currentTime);
        logMsg.append(", ret: ");
        logMsg.append(bResult);

        Log.d(LOG_TAG, logMsg.toString());
        return bResult;

    }



    /**
     * Returns the first line of the file containing mElement, or null.
     */
    private static String getValueFromMetaFile(String path,
            String mElement) {

        // A null path returns null without touching the filesystem.
        if(path == null){
            return null;
        }

        String lineOfElement = null;
        try {
            BufferedReader in = new BufferedReader(new FileReader(path));
            String line = null;
            while ((line = in.readLine()) != null) {
                // The first matching line wins, and the scan stops there.
                if (line.contains(mElement)) {
                    lineOfElement = line;
                    break;
                }
            }
            in.close();
            return lineOfElement;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

}
