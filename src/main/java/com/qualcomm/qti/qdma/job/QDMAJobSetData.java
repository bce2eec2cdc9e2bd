/*
 * Serializable holder for one job's request parameters and its changing runtime state. The
 * constructor fixes the request fields, and setters update retry, status, interval and timing
 * values as the job progresses. All fields are non-transient and no serialVersionUID is declared,
 * so any change to the field set alters the serialized form and the default version id.
 */
package com.qualcomm.qti.qdma.job;

import java.io.Serializable;

public class QDMAJobSetData implements Serializable {
    private String retKey;
    private String cliendId;
    private String version;
    private String key;

	/**
	 * This is a plain String returned by getContextStr, not an Android Context.
	 */
	private String context;
    
    
    private int connectWaitTimerSec;
    private int jobMaxWaitTimeSec;

    
    /**
     * This is filled from the constructor argument retryType and read back through getReqType.
     */
    private int requestType;

    
    private int connectType;

    private int periodicIntervalSec;
	/**
	 * This is written only by setRemainedIntervalSec and stays 0 until that is called.
	 */
	private int remaindedIntervalSec;
    private int runState;
    /**
     * The three millisecond timestamps are set only through setters and stay 0 until then;
     * getPeriodIntervalArriveMs returns periodIntervalArriveExpectMs.
     */
    private long periodIntervalStartMs;	
    private long periodIntervalArriveExpectMs;
    private long periodIntervalSessionStartMs;

    /**
     * retryCnt, jobStatus, onRetryFlag and cancleJob start at 0, and reqSrc starts as null; none
     * of them is set by the constructor.
     */
    private int retryCnt;
    private int jobStatus;
    private int onRetryFlag;
    private int cancleJob;
    private String reqSrc;
    private long transactionID;

    private String reqFileName;
    private int jobType;

    private String throttleCategory;
    private int throttleLimit;
    private int throttleInterval;

    /**
     * Parameters map to fields whose names differ: reqMaxOverallWait goes to jobMaxWaitTimeSec,
     * connMaxWait to connectWaitTimerSec, periodicIchkInterval to periodicIntervalSec, and
     * strContextStr to context.
     */
    public QDMAJobSetData(String strClientID, String strVer,
            String strKey, int retryType , int reqMaxOverallWait, int connType, 
            int connMaxWait, String strContextStr,
            int periodicIchkInterval, long strTransactionID, String retKey, String reqFileName, int jobType, 
            String throttleCategory, int throttleLimit, int throttleInterval) {
        cliendId = strClientID;
        version = strVer;
        key = strKey;
        requestType = retryType;
        jobMaxWaitTimeSec = reqMaxOverallWait;
        connectType = connType;
        connectWaitTimerSec = connMaxWait;
        periodicIntervalSec = periodicIchkInterval;
        context = strContextStr;
        transactionID= strTransactionID;
        this.retKey = retKey;
        this.reqFileName = reqFileName;
        this.jobType = jobType;
        this.throttleCategory = throttleCategory;
        this.throttleLimit = throttleLimit;
        this.throttleInterval = throttleInterval;
    }

    // set
    public void setRunState(int value ) { runState = value; }
    public void setPeriodIntervalStartMs(long value ) { periodIntervalStartMs = value; }
    public void setPeriodIntervalArrivetMs(long value ) { periodIntervalArriveExpectMs = value; }
    public void setPeriodIntervalSessionStartMsMs(long value ) { periodIntervalSessionStartMs = value; }

    /**
     * jobMaxWaitTimeSec, periodicIntervalSec and transactionID are set both by the constructor and
     * by later setters, so the setter value replaces the constructed one.
     */
    public void setjobMaxWaitTimeSec( int value ) { jobMaxWaitTimeSec = value; }
    public void setPeriodicIntervalSec( int value ) { periodicIntervalSec = value; }
    public void setRemainedIntervalSec( int value ) { remaindedIntervalSec = value; }
    
    public void setRetryCnt( int value ) { retryCnt= value; }
    public void setJobStatus( int value ) { jobStatus= value; }
    public void setRetryFlag( int value ) { onRetryFlag= value; }

    public void setCancelJob( int value ) { cancleJob= value; }
    public void setJobReqSrc( String value ) { reqSrc = value; }
    
    public void setTransactionID( long value ) { transactionID= value; }

    // get
    public String getClientID() { return cliendId; }
    public String getVersion() { return version; }
    public String getKey() { return key; }
    public int getReqType() { return requestType; }
    public int getReqJobMaxWaitSec() { return jobMaxWaitTimeSec; }
    public int getConnType() { return connectType; }
    public int getConnWaitTimeSec() { return connectWaitTimerSec; }
    public String getContextStr() { return context; }

    public int getPeriodicIntervalSec() { return periodicIntervalSec; }
    public int getRemainedIntervalSec() { return remaindedIntervalSec; }
    public int getRunState() { return runState; }
    public long getPeriodIntervalStartMs() { return periodIntervalStartMs; }
    public long getPeriodIntervalArriveMs() { return periodIntervalArriveExpectMs; }
    public long getPeriodIntervalSessionStartMs() { return periodIntervalSessionStartMs; }

    public int getRetryCnt() { return retryCnt; }
    public int getJobStatus() { return jobStatus; }
    public int getRetryFlag() { return onRetryFlag; }
    public int getCancleJob() { return cancleJob; }
    public String getJobReqSrc() { return reqSrc;}
    
    public long getTransactionID() { return transactionID; }

    public String getRetKey() { return retKey; }
    public String getReqFileName() { return reqFileName; }    
    public int getJobType() { return jobType; }

    public String getThrottleCategory() { return throttleCategory; }
    public int getThrottleLimit() { return throttleLimit; }
    public int getThrottleInterval() { return throttleInterval; }
}
