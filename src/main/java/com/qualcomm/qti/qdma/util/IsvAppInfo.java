/*
 * Mutable holder for one app's name, info text, hash and opt-in type. The strings start empty
 * rather than null and the opt-in type starts at 1. The setters store whatever they are given,
 * including null.
 */
package com.qualcomm.qti.qdma.util;

public class IsvAppInfo {
    private String appName = "";
    private String appInfo = "";
    private String appHash = "";
    private int optInType = 1;

    public IsvAppInfo() {
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }
    public void setOptInType(int optIn) {
        this.optInType = optIn;
    }
    public void setAppInfo(String appInfo) {
        this.appInfo = appInfo;
    }
    public void setAppHash(String hash) {
        this.appHash = hash;
    }
    public String getAppName() { return this.appName; }
    public int getOptInType() { return this.optInType; }
    public String getAppInfo() { return this.appInfo; }
    public String getAppHash() { return this.appHash; }
}
