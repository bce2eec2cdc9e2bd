/*
 * Stand-in for MinkProxy of the vendor's Mink SDK, which is not available here. It is the base of
 * the generated client proxies (IPFM.Proxy, IOpener.Proxy): it holds the remote Mink object their
 * methods invoke, until release() drops it.
 */
package com.qualcomm.qti.qms.api.mink;

public class MinkProxy {

    protected IMinkObject minkObject;

    public MinkProxy(IMinkObject o) {
        minkObject = o;
    }

    public void release() {
        minkObject = null;
    }
}
