/*
 * Keeps the state of the current session in one process-wide object reached through getInstance.
 * Callers record data, type, state, start ID and initiator in one call, change action, DM session
 * state and validity through single setters, and read them back. cleanSessionInfo returns every
 * field to its starting value, so the same object is reused across sessions rather than replaced.
 * activeSessionDescription writes the fields to the verbose log for debugging.
 */
package com.qualcomm.qti.qdma.app;

import com.qualcomm.qti.innodme.util.Log;

public class ActiveSessionInfo {

    private static final String LOG_TAG = "ActiveSessionInfo";
    /**
     * session status
     */
    public static final int STATE_RUNNABLE = 0;
    public static final int STATE_UNKNOWN = -1;

    /**
     * Download states 1 to 7 and update states 1 to 9 share values: for example, 4 is both
     * DWNLD_STATE_PAUSED and UPDATE_STATE_DEFFERED. A stored int therefore does not show which set
     * it came from.
     */
    public static final int ACTION_DWNLD_STATE_STARTED = 1;
    public static final int ACTION_DWNLD_STATE_DWNLD_DESCRIPTOR_RECEIVED = 2;
    public static final int ACTION_DWNLD_STATE_PRGRS = 3;
    public static final int ACTION_DWNLD_STATE_PAUSED = 4;
    public static final int ACTION_DWNLD_STATE_ERROR = 5;
    public static final int ACTION_DWNLD_STATE_CANCELLED = 6;
    public static final int ACTION_DWNLD_STATE_DONE = 7;
    public static final int ACTION_UPDATE_STATE_PKG_VERIFY_FAILED = 1;
    public static final int ACTION_UPDATE_STATE_PKG_VERIFY_SUCCESS = 2;
    public static final int ACTION_UPDATE_STATE_WAITING_FOR_CNFRM = 3;
    public static final int ACTION_UPDATE_STATE_DEFFERED = 4;
    public static final int ACTION_UPDATE_STATE_CANCELLED = 5;
    public static final int ACTION_UPDATE_STATE_STARTED = 6;
    public static final int ACTION_UPDATE_STATE_FAILED = 7;
    public static final int ACTION_UPDATE_STATE_SUCCESS = 8;
    public static final int ACTION_UPDATE_STATE_FINISHED = 9;

    /**
     * Server-Initiated Session States
     */
    public static final int OPERATION_UNKNOWN = -1;
    public static final int RUNNABLE = 1;
    public static final int STARTED = 2;
    public static final int IO_SENT1 = 3;
    public static final int IO_SENTn = 4;
    public static final int IO_RECEIVED = 5;
    public static final int COMPLETED = 6;

    /**
     * Session Action
     */
    public static final int ACTION_DWNLD = 2;
    public static final int ACTION_UPDATE = 3;
    public static final int ACTION_UPDATE_FINISHED = 4;

    private int sessionType = 0;
    private byte[] data = null;
    /**
     * Starts at -1, the same value as STATE_UNKNOWN; action below also starts at -1, which matches
     * none of the ACTION_ constants 2 to 4.
     */
    private int state = -1;
    private int action = -1;
    /**
     * Defaults to RUNNABLE (1), the server-initiated session value, not STATE_RUNNABLE (0).
     */
    private int dmSessionState = RUNNABLE;
    private int serviceStartID = -1;
    private int sessionInitiator = 0;
    private boolean valid = false;
    /**
     * Created eagerly when the class loads, so getInstance always returns this one object and
     * never null.
     */
    private static ActiveSessionInfo activeSessionInfo = new ActiveSessionInfo();

    public static ActiveSessionInfo getInstance() {
        return activeSessionInfo;
    }

    public void activeSessionDescription() {
        Log.v(LOG_TAG, "ActiveSession Info Description :\n");
        Log.v(LOG_TAG, "sessionType : " + this.sessionType);
        // Concatenating a byte array into a string prints its type and identity hash, not its
        // contents.
        Log.v(LOG_TAG, "data : " + this.data);
        Log.v(LOG_TAG, "state : " + this.state);
        Log.v(LOG_TAG, "action : " + this.action);
        Log.v(LOG_TAG, "serviceStartID : " + this.serviceStartID);
        Log.v(LOG_TAG, "sessionInitiator : " + this.sessionInitiator);
        Log.v(LOG_TAG, "dmSessionState :" + this.dmSessionState);
    }

    /**
     * Sets five fields together but leaves action, dmSessionState and valid unchanged; callers
     * must catch or declare the ApplicationException in the signature.
     */
    public void setActiveSessionInfo(byte[] data, int sessionType, int state, int serviceStartID,
            int sessionInitiator) throws ApplicationException {
        this.data = data;
        this.sessionType = sessionType;
        this.state = state;
        this.serviceStartID = serviceStartID;
        this.sessionInitiator = sessionInitiator;
    }

    public void setSessionInitiator(int initiator) {
        this.sessionInitiator = initiator;
    }

    public int getSessionInitiator() {
        return this.sessionInitiator;
    }

    public void setDMSessionState(int state) {
        this.dmSessionState = state;
    }

    public int getDMSessionState() {
        return this.dmSessionState;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public void setValid(boolean boo) {
        this.valid = boo;
    }

    public int getAction() {
        return this.action;
    }

    public int getSessionType() {
        return sessionType;
    }

    public void setSessionType(int sessionType) {
        this.sessionType = sessionType;
    }

    public synchronized void setState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }

    public int getserviceStartID() {
        return this.serviceStartID;
    }

    public boolean getValid() {
        return this.valid;
    }

    /**
     * Resets each field to the value it is initialised with above, so afterwards the object
     * matches a freshly constructed one.
     */
    public void cleanSessionInfo() {
        this.data = null;
        this.action = -1;
        this.dmSessionState = RUNNABLE;
        this.serviceStartID = -1;
        this.sessionInitiator = 0;
        this.sessionType = 0;
        this.state = -1;
        this.valid = false;
    }
}
