package com.qualcomm.qti.qdma.transfer;

import static org.junit.Assert.assertEquals;

import com.qualcomm.qti.qdma.AppTestBase;

import org.junit.Test;

/** The User-Agent of a job's download carries the job's request source in field 17. */
public class QDMATransferUserAgentTest extends AppTestBase {

    @Test
    public void requestSourceFillsTheDataRequestField() {
        // A job context of 18 fields keeps the request source last; the job may have appended to it.
        String context = "a/b/c/d/e/f/g/h/i/j/k/l/m/n/o/p/q/S";
        String userAgent = new QDMATransferUserAgent().makeUserAgent(context, "corr", 1, "SW");
        assertEquals("SW", userAgent.split("/")[17]);
    }
}
