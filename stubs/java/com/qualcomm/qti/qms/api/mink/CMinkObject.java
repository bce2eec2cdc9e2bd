/*
 * Stand-in for CMinkObject of the vendor's Mink SDK, which is not available here. In the SDK it
 * is the Mink object behind a native socket handle, created by the native library
 * (MinkSocketFdInternals.nativeGetMinkOpener). There is no native Mink library here, so none is
 * ever created.
 */
package com.qualcomm.qti.qms.api.mink;

public abstract class CMinkObject implements IMinkObject {
}
