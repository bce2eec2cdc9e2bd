/*
 * Checks that a server REBOOTSTRAP command leads to a second session after the type 9 check-in;
 * the awaitIdle in checkIn lets that session run before the count is read.
 */
package com.qualcomm.qti.qdma.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.qualcomm.qti.qdma.AppTestBase;

import org.junit.Test;

import java.util.List;

import dmstub.DmServer;

public class ActiveCareServiceTest extends AppTestBase {

    /** The engine's devCtl("REBOOTSTRAP") runs main job 16, a new-server session of type 16. */
    @Test
    public void rebootstrapRunsNewServerSession() throws Exception {
        checkIn("DevCtl REBOOTSTRAP");

        List<String> requests = DmServer.getRequests();
        assertEquals(2, requests.size());
        assertTrue(requests.get(0).startsWith("SessionType 9\n"));
        // The request text is the failure message, so a wrong type shows what the server received.
        assertTrue(requests.get(1), requests.get(1).startsWith("SessionType 16\n"));
    }
}
