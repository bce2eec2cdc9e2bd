package com.qualcomm.qti.qdma.util;

import static com.qualcomm.qti.qdma.authmgr.IsvTestDevice.PLATFORM_CERT;
import static com.qualcomm.qti.qdma.authmgr.IsvTestDevice.collector;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.qualcomm.qti.qdma.AppTestBase;
import com.qualcomm.qti.qdma.authmgr.IsvTestDevice;
import com.qualcomm.qti.qdma.authmgr.providers.OptedStatusHandle;
import com.qualcomm.qti.qdma.collector.Collector;
import com.qualcomm.qti.qdma.dropbox.Dropbox;

import org.junit.Before;
import org.junit.Test;

/** The server turns collectors off and on through devCtl vendor commands in a session. */
public class OptInOutHandlerTest extends AppTestBase {
    private static final int CPU = 1503; // the collector the engine knows, default opt-in

    @Before
    public void setUp() {
        IsvTestDevice.installPackages(app, true, PLATFORM_CERT);
        IsvTestDevice.clearDatabase(app);
    }

    @Test
    public void serverDisablesAndEnablesACollector() throws Exception {
        checkIn("DevCtl FILE_DISABLE_COLLECTORS - " + CPU);
        assertEquals(1, (int) collector(app, CPU, "serverEnabled"));
        assertEquals(OptedStatusHandle._OPT_OUT, OptedStatusHandle.getInstance().getOptedState(CPU));
        assertFalse(Dropbox.getInstance().getClientUploadDirectory("" + CPU).exists());

        // registered on the LTC graph by its default, so the server may turn it on again
        checkIn("DevCtl FILE_ENABLE_COLLECTORS - " + CPU);
        assertEquals(2, (int) collector(app, CPU, "serverEnabled"));
        assertEquals(OptedStatusHandle._OPT_IN, OptedStatusHandle.getInstance().getOptedState(CPU));
        assertTrue(Dropbox.getInstance().getClientUploadDirectory("" + CPU).exists());
    }

    @Test
    public void serverOptOutOutlastsTheDefaultOptInAndIsReported() throws Exception {
        // the first check-in applies the engine's default opt-in, then the server's opt-out
        checkIn("DevCtl FILE_SVR_OPTOUT - " + CPU);
        assertEquals("NOT_EXIST", Collector.getCampStatus(CPU));

        String request = checkIn();
        assertTrue(request, request.contains("\"collectorId\":" + CPU + ",")
                && request.contains("\"status\":\"NOT_RUNNING,OPT-OUT\""));
        assertEquals("NOT_EXIST", Collector.getCampStatus(CPU));
        assertEquals(OptedStatusHandle._OPT_OUT, OptedStatusHandle.getInstance().getOptedState(CPU));
    }
}
