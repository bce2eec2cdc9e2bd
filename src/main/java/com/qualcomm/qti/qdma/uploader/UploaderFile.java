/*
 * Holds one upload's settings in six mutable fields that callers fill through setters and read
 * back through matching getters, with no validation or derived state.
 */
package com.qualcomm.qti.qdma.uploader;

/**
 * Fields never set keep Java defaults: null for the client id and file name, and zero for the
 * numeric fields.
 */
public class UploaderFile {

    private String mClientId;

    private String mFileName;

    private int mCollectorId;

    private int mConnType;

    private long mRequestTimer;

    private long mConnTimer;

    public void setClientId(String clientId) {
        this.mClientId = clientId;
    }

    public void setFileName(String fileName) {
        this.mFileName = fileName;
    }

    public void setCollectorId(int collectorId) {
        this.mCollectorId = collectorId;
    }

    public void setConnType(int connType) {
        this.mConnType = connType;
    }

    public void setRequestTimer(long requestTimer) {
        this.mRequestTimer = requestTimer;
    }

    public void setConnTimer(long connTimer) {
        this.mConnTimer = connTimer;
    }

    public String getClientId() {
        return mClientId;
    }

    public String getFileName() {
        return mFileName;
    }

    public int getCollectorId() {
        return mCollectorId;
    }

    public int getConnType() {
        return mConnType;
    }

    public long getRequestTimer() {
        return mRequestTimer;
    }

    public long getConnTimer() {
        return mConnTimer;
    }

    /**
     * Puts each field on its own line. Every line after the first starts with a space, the text
     * ends with a newline, and a null string field prints as "null".
     */
    public String toString(){
        return "clientId=" + mClientId + "\n"
                + " fileName=" + mFileName + "\n"
                + " collectorId=" + mCollectorId + "\n"
                + " connType=" + mConnType + "\n"
                + " requestTimer=" +mRequestTimer + "\n"
                + " connTimer=" + mConnTimer + "\n";
    }
}
