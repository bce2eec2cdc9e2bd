package com.qualcomm.qti.qdma.transfer;

/**
 * Callback for transfer request results.
 *
 */
public interface QDMATransferRequestCB {

    /**
     * Receives a request result with separate status and error codes, plus a correlator.
     */
    public void resultCBMethod(Object obj,int statusCode,int errorCode,String correlator);

}
