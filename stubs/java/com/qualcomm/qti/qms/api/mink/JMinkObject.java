/*
 * Stand-in for JMinkObject of the vendor's Mink SDK, which is not available here. It is the base
 * of Mink objects implemented in Java (IPFM.MinkObject) and keeps their reference count in mRefs:
 * the creator holds the first reference, retain() adds one and release() drops one.
 */
package com.qualcomm.qti.qms.api.mink;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class JMinkObject implements IMinkObject {

    protected final AtomicInteger mRefs = new AtomicInteger(1);

    public JMinkObject() {
    }

    public void retain() {
        mRefs.incrementAndGet();
    }

    public void release() {
        mRefs.decrementAndGet();
    }
}
