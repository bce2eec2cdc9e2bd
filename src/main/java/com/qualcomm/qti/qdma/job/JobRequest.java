/*
 * Parses a job request file of "name=value" lines into fields, reading them strictly by line
 * position rather than by name. The constructor does all the work: it resolves the path, reads
 * nine required lines and four optional ones, derives the hash key, and on any exception clears
 * the four string fields that verifiedReq checks. Callers construct the object and then call
 * verifiedReq before trusting the getters; numeric fields that were not read stay 0 and string
 * fields stay null.
 */
package com.qualcomm.qti.qdma.job;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.dropbox.Dropbox;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * Job Request to parse request file
 */
public class JobRequest {

    private static final String LOG_TAG = "JobRequest";
    /**
     * Set only after a complete parse, so it stays null when the file could not be read or parsed.
     */
    private String reqFileName;
    /**
     * Chosen after parsing: a digest of the request file name for non-legacy versions, the raw key
     * value for legacy ones.
     */
    private String hashKey = null;
    private String clientId;
    private String version = null;
    private String key = null;
    private int requestType = 0;
    private int requestTimer = 0;
    private int connType = 0;
    private int connTimer = 0;
    private String context = null;
    private int periodicInterval = 0;
    /**
     * Stays 0 when the optional tenth line is absent or contains '@'.
     */
    private long transactionID = 0;
    // throttling elements
    private String throttleCategory = null;
    private int throttleLimit = 0;
    private int throttleInterval = 0;

    public JobRequest(String reqFile, boolean bakFile) {
        if (reqFile != null) {
            String reqPath;
            // A non-backup name is relative to the client download directory obtained from
            // Dropbox; a backup name is already a full path and is used as given.
            if (bakFile == false) {
                StringBuilder reqPathBuild = new StringBuilder();
                reqPathBuild.append(Dropbox.getInstance().getClientDownloadDirectory("200").getAbsolutePath())
                        .append(File.separatorChar)
                        .append(reqFile);
                reqPath = reqPathBuild.toString();
            } else {
                reqPath = reqFile;
            }
            Log.i(LOG_TAG, "reqPath: "+ reqPath);
            BufferedReader br = null;
            try {
                br = new BufferedReader(new FileReader(reqPath));
                // Each value is the text after the first '='; with no '=' indexOf gives -1, so the
                // whole line is taken, e.g. "version=3" gives "3" and a bare "3" also gives "3".
                String line = br.readLine();
                // Lines one to nine are required in this fixed order; a missing line makes
                // readLine return null, the substring call then throws, and the catch below marks
                // the request as failed.
                clientId = line.substring(line.indexOf("=") + 1);
                line = br.readLine();
                version = line.substring(line.indexOf("=") + 1);
                line = br.readLine();
                key = line.substring(line.indexOf("=") + 1);
                line = br.readLine();
                // A non-numeric value makes parseInt throw NumberFormatException, which also ends
                // in the catch.
                requestType = Integer.parseInt(line.substring(line.indexOf("=") + 1));
                line = br.readLine();
                requestTimer = Integer.parseInt(line.substring(line.indexOf("=") + 1));
                line = br.readLine();
                connType = Integer.parseInt(line.substring(line.indexOf("=") + 1));
                line = br.readLine();
                connTimer = Integer.parseInt(line.substring(line.indexOf("=") + 1));
                line = br.readLine();
                context = line.substring(line.indexOf("=") + 1);
                line = br.readLine();
                periodicInterval = Integer.parseInt(line.substring(line.indexOf("=") + 1));
                // optional elements: skipped when missing or when the line contains '@'
                line = br.readLine();
                // Lines ten to thirteen may be absent (null) or carry '@', and in both cases the
                // field keeps its default, so a file of exactly nine lines still parses.
                if(line != null && line.contains("@") == false)
                {
                    transactionID = Long.parseLong(line.substring(line.indexOf("=") + 1));
                }
                // throttling elements
                line = br.readLine();
                if(line != null && line.contains("@") == false) {
                    throttleCategory = line.substring(line.indexOf("=") + 1);
                }
                line = br.readLine();
                if(line != null && line.contains("@") == false) {
                    throttleLimit = Integer.parseInt(line.substring(line.indexOf("=") + 1));
                }
                line = br.readLine();
                if(line != null && line.contains("@") == false) {
                     throttleInterval = Integer.parseInt(line.substring(line.indexOf("=") + 1));
                }
                // END throttling elements
                br.close();
                QDMAJobManager jobManager = QDMAJobManager.getInstance();
                // Which key identifies the request depends on the version string, as judged by
                // QDMAJobManager.
                if (!jobManager.isLegacyReq(version)) {
                    hashKey = QDMAJobService.getMd5Key(reqFile);
                } else {
                    hashKey = key;
                }
                reqFileName = reqFile;
                StringBuffer logMsg = new StringBuffer();
                logMsg.append("ver:").append(version);
                logMsg.append(", key:").append(key);
                logMsg.append(", requestType:").append(requestType);
                logMsg.append(", requestTimer:").append(requestTimer);
                logMsg.append(", connType:").append(connType);
                logMsg.append(", connTimer:").append(connTimer);
                logMsg.append(", context:").append(context);
                logMsg.append(", periodicInterval:").append(periodicInterval);
                logMsg.append(", tnxId:").append(transactionID);
                logMsg.append(", Category:").append(throttleCategory);
                logMsg.append(", throttleLimit:").append(throttleLimit);
                logMsg.append(", throttleInterval:").append(throttleInterval);
                logMsg.append(", hashKey:").append(hashKey);
                Log.i(LOG_TAG, logMsg.toString());
            } catch (Exception e) {
                // Only the four strings checked by verifiedReq are reset; numeric fields may keep
                // values parsed before the failure.
                Log.w(LOG_TAG, "exception: " + e.toString());
                clientId = null;
                hashKey = null;
                version = null;
                key = null;
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }

    }

    /**
     * False when the file name was null, parsing failed, or any of the four identifying strings is
     * null; true only if all four are set.
     */
    public boolean verifiedReq() {
        boolean ret = true;

        if (clientId == null || hashKey == null || version == null || key == null) {
            ret = false;
        }
        return ret;
    }
    public String getHashKey() {
        return hashKey;
    }

    public String getVersion() {
        return version;
    }

    public String getKey() {
        return key;
    }

    public int getReqType() {
        return requestType;
    }

    public int getReqTimer() {
        return requestTimer;
    }

    public int getConnType() {
        return connType;
    }

    public int getConnTimer() {
        return connTimer;
    }

    public String getContext() {
        return context;
    }

    public int getPeriodicInterval() {
        return periodicInterval;
    }

    public long getTransactionID() {
        return transactionID;
    }

    public String getThroCategory() {
        return throttleCategory;
    }

    public int getThroLimit() {
        return throttleLimit;
    }

    public int getThroInterval() {
        return throttleInterval;
    }

    public String getReqFileName() { return reqFileName; }

}
