package com.qualcomm.qti.qdma.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.qualcomm.qti.innodme.DMEFacade;
import com.qualcomm.qti.qdma.AppTestBase;
import com.qualcomm.qti.qdma.util.PeriodicCIReceiver;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;

import dmstub.DmServer;

/**
 * An exception that escapes a session thread reaches AppUncaughtExceptionHandler, which acts
 * as its three switch strings say (CLOSE_APPLICATION stays false: it ends the process).
 */
public class AppUncaughtExceptionHandlerTest extends AppTestBase {
    private static final String ADDR = "./DMAcc/AppAddr/Addr";

    /** The server sets a version whose number overflows, so the next session request throws. */
    private void sessionThreadThrows() throws Exception {
        checkIn("Replace ./DevInfo/Ext/Qcc/Version 1.0;QCC-V99999999999-1");
        fire(alarm(PeriodicCIReceiver.class, ".PERIODIC_CI_REGISTRATION"));
        awaitIdle();
        assertEquals(1, DmServer.getRequests().size());
    }

    private File database() {
        return new File(app.getFilesDir(), "ApplicationDataBase.db");
    }

    @Test
    public void terminatesSessionAndKeepsStates() throws Exception {
        sessionThreadThrows();
        assertFalse(app.isDMEInitialzed());
        assertNull(DMEFacade.mtreeGetNative(ADDR));
        assertTrue(database().exists());
    }

    @Test
    @Config(qualifiers = "mcc001")
    public void cleansStatesAndLeavesSession() throws Exception {
        sessionThreadThrows();
        assertTrue(app.isDMEInitialzed());
        assertNotNull(DMEFacade.mtreeGetNative(ADDR));
        assertFalse(database().exists());
    }
}
