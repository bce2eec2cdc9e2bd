/*
 * Stand-in for IMinkObject of the vendor's Mink SDK, which is not available here. It is the
 * object reference that generated Mink IDL classes (com.qualcomm.qti.mink.IPFM, IOpener) invoke:
 * one call carries a method ID, input and output byte buffers and input and output objects.
 */
package com.qualcomm.qti.qms.api.mink;

public interface IMinkObject {

    void invoke(int methodID, byte[][] bi, int[] boSizes, byte[][] bo,
                IMinkObject[] oi, IMinkObject[] oo) throws InvokeException;

    /**
     * Failure of an invoke, carrying the Mink error code (e.g. -99 busy, -92 object dropped,
     * 2 unknown method ID).
     */
    public static class InvokeException extends Exception {
        private final int mError;

        public InvokeException(int error) {
            super("Mink invoke failed: " + error);
            mError = error;
        }

        public int getError() {
            return mError;
        }
    }
}
