package com.qualcomm.qti.qdma.uploader;

/**
 * One data type policy from the upload policy file. A key the parser does not set keeps the
 * value below: the rate limit and the expiration default to what the parser makes of "0" (14 and
 * one week in seconds), everything else to 0.
 */
public class UploaderPolicyParserData {

    private String mDataTypeName;

    private int mCollectorId;

    private int mPrivacyGrant;

    private int mRateLimit = 14;

    private long mExpiration = 604800;

    private int mMinConnectionGrant;

    private int mConnectionTimer;

    public void setDataTypeName(String dataTypeName) {
        this.mDataTypeName = dataTypeName;
    }

    public void setCollectorIdId(int collectorId) {
        this.mCollectorId = collectorId;
    }

    public void setPrivacyGrant(int privacyGrant) {
        this.mPrivacyGrant = privacyGrant;
    }

    public void setRateLimit(int rateLimit) {
        this.mRateLimit = rateLimit;
    }

    public void setExpiration(long expiration) {
        this.mExpiration = expiration;
    }

    public void setMinConnetionGrant(int minConnectionGrant) {
        this.mMinConnectionGrant = minConnectionGrant;
    }

    public void setConnectionTimer(int connectionTimer) {
        this.mConnectionTimer = connectionTimer;
    }

    public int getCollectorId() {
        return mCollectorId;
    }

    public int getPrivacyGrant() {
        return mPrivacyGrant;
    }

    public int getRateLimit() {
        return mRateLimit;
    }

    /**
     * In seconds.
     */
    public long getExpiration() {
        return mExpiration;
    }

    public int getMinConnetionGrant() {
        return mMinConnectionGrant;
    }

    public int getConntecionTimer() {
        return mConnectionTimer;
    }
}
