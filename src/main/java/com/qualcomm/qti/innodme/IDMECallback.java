package com.qualcomm.qti.innodme;

public interface IDMECallback {

    /**
     * This is a Device Control service redirect to DM service
     *
     * @param prop
     *            the property name<br>
     * @param cmd
     *            the command<br>
     * @param param
     *            the parameter for command<br>
     * @return<br> result of the command<br>
     */
    byte[] devCtl(String prop, String cmd, byte[] param);

    /**
     * This function reports status
     *
     * @param statusJob status code
     * @param param Status data according to different statusJob
     */
    void reportStatus(int statusJob, byte[] param);

    /**
     * Handles a file transfer request.
     * @param execUri  The incoming uri exec by server
     * @param dmCorr  The optional correlator to pass to the system adapter
     * @param selectedIdxs  The selected indexes
     * @param pcb  The PCB data
     * @return  result code
     */
    int QDMAFileTransferer(String execUri, String dmCorr, String selectedIdxs, byte[] pcb);
}
