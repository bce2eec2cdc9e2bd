package com.qualcomm.qti.qdma.util;

/**
 * Callback for CommonFileObserver events.
 *
 */
public interface CommonFileObserverCB {

    /**
     * Receives a FileObserver event, the file name it concerns and the observer's client id.
     */
    public void eventCBMethod(int event, String fileName, String clientId);

}
