package com.qualcomm.qti.qdma.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.qualcomm.qti.innodme.DMEFacade;
import com.qualcomm.qti.qdma.AppTestBase;
import com.qualcomm.qti.qdma.util.PeriodicCI;
import com.qualcomm.qti.qdma.util.PeriodicCIReceiver;

import dmstub.DmServer;

import org.junit.Test;

/** The check-in waiting for a network does not run in emergency callback mode, but on leaving it. */
public class EmergencyCallModeListenerTest extends AppTestBase {

    @Test
    public void leavingEmergencyModeRunsTheWaitingCheckIn() throws Exception {
        engineAtServer();
        idle(); // the start's check-in: no network
        assertEquals(PeriodicCI.PCI_STATUS_PENDED, PeriodicCI.getStatus());

        ecm(true);
        wifi(); // the network comes while in the mode
        idle();
        assertEquals(PeriodicCI.PCI_STATUS_PENDED, PeriodicCI.getStatus());

        ecm(false);
        awaitSessions(1);
        assertEquals("SessionType 9", DmServer.getRequests().get(0).split("\n")[0]);
    }

    /** Entering the mode ends the check-in that waits on its server. */
    @Test
    public void enteringEmergencyModeEndsTheRunningSession() throws Exception {
        DmServer.hold();
        engineAtServer();
        String freq = DMEFacade.mtreeGetNative("./Qcc/Reg/Cfg/CheckInFreq");
        idle(); // the start's check-in: no network
        DmServer.queue("Replace ./Qcc/Reg/Cfg/CheckInFreq 7200");
        wifi();
        runUntil(() -> DmServer.getRequests().size() == 1);

        ecm(true);
        DmServer.release();
        awaitIdle();
        assertEquals(freq, DMEFacade.mtreeGetNative("./Qcc/Reg/Cfg/CheckInFreq"));
        assertNotNull(alarm(PeriodicCIReceiver.class, ".PERIODIC_CI_REGISTRATION"));
    }

    private void ecm(boolean on) {
        app.sendBroadcast(new Intent("android.intent.action.EMERGENCY_CALLBACK_MODE_CHANGED")
                .putExtra("phoneinECMState", on));
        idle();
        assertEquals(on, EmergencyCallModeListener.state);
    }
}
