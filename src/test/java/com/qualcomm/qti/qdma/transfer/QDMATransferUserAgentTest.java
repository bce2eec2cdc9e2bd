package com.qualcomm.qti.qdma.transfer;

import static org.junit.Assert.assertEquals;

import com.qualcomm.qti.qdma.AppTestBase;

import org.junit.Test;

import java.util.Arrays;

/** The User-Agent of a job's download carries the job's request source in field 17. */
public class QDMATransferUserAgentTest extends AppTestBase {

    @Test
    public void requestSourceFillsTheDataRequestField() {
        // A job context of 18 fields keeps the request source last; the job may have appended to it.
        String context = "a/b/c/d/e/f/g/h/i/j/k/l/m/n/o/p/q/S";
        String userAgent = new QDMATransferUserAgent().makeUserAgent(context, "corr", 1, "SW");
        assertEquals("SW", userAgent.split("/")[17]);

        // With the security patch level (19 fields) it is blanked as well.
        String[] fields = new QDMATransferUserAgent()
                .makeUserAgent(context + "/2024-01-05", "corr", 1, "SW").split("/");
        assertEquals(Arrays.asList("SW", "-"), Arrays.asList(fields[17], fields[18]));
    }
}
