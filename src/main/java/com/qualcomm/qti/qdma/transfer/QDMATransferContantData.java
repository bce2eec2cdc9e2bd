/*
 * Holds the strings of one transfer entry. The constructor fixes the index, file name and URL, and
 * one of two setters then fills the connection fields for an upload or a download entry. Each
 * setter leaves untouched the fields it does not take, so after the upload setter the client
 * version and request sender stay null.
 */
package com.qualcomm.qti.qdma.transfer;

/**
 * One selected ./Qcc/File/U or ./Qcc/File/D entry, as read by QDMATransferContants. Values are
 * kept as given, null included; the meta name, key and size are read by no caller.
 */
public class QDMATransferContantData {
    private String idx;
    private String name;
    private String url;
    private String clientId;
    private String clientVer;
    private String reqSender;
    private String reqType;
    private String connType;
    private String connTimer;

    /**
     * Index, name and URL are set only here; every other field stays null until a setter runs.
     */
    public QDMATransferContantData(String idx, String name, String url) {
        this.idx = idx;
        this.name = name;
        this.url = url;
    }

    /**
     * Upload entry.
     */
    public void QDMATransferContantSetU(String meta, String clientID, String reqType,
            String connType, String connTimer) {
        this.clientId = clientID;
        this.reqType = reqType;
        this.connType = connType;
        this.connTimer = connTimer;
    }

    /**
     * Download entry.
     */
    public void QDMATransferContantSetD(String clientId, String clientVer, String key,
            String size, String reqSender, String reqType, String connType, String connTimer) {
        // If both setters are called, the later one overwrites clientId, reqType, connType and
        // connTimer.
        this.clientId = clientId;
        this.clientVer = clientVer;
        this.reqSender = reqSender;
        this.reqType = reqType;
        this.connType = connType;
        this.connTimer = connTimer;
    }

    public String getIdx() {
        return idx;
    }

    /**
     * Returns the name given to the constructor.
     */
    public String getFileName() {
        return name;
    }

    public String getUri() {
        return url;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientVer() {
        return clientVer;
    }

    public String getreqSender() {
        return reqSender;
    }

    public String getreqType() {
        return reqType;
    }

    public String getConnType() {
        return connType;
    }

    public String getConnTimer() {
        return connTimer;
    }
}
