/*
 * Stand-in for CMinkObject of the vendor's Mink SDK, which is not available here. In the SDK it
 * is the Mink object behind a native socket handle, created by the native library
 * (MinkSocketFdInternals.nativeGetMinkOpener). There is no native Mink transport here, so every
 * invoke fails with the generic Mink error.
 */
package com.qualcomm.qti.qms.api.mink;

public class CMinkObject implements IMinkObject {

    private static final int OBJECT_ERROR = 1;

    public void invoke(int methodID, byte[][] bi, int[] boSizes, byte[][] bo,
                       IMinkObject[] oi, IMinkObject[] oo) throws InvokeException {
        throw new InvokeException(OBJECT_ERROR);
    }
}
