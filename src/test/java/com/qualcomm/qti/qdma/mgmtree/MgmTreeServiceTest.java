/*
 * Acts as a client of MgmTreeService through the IMgmTree binder. The first isDMEInitialized query
 * starts the engine, and a Replace points the account address at the stub server. A registered
 * callback then counts the finished sessions of the waiting check-in and of a manually started
 * periodic one. The callback is registered before wifi() so that the first session's end is
 * counted. The last steps check that a CheckInFreq write re-arms the periodic alarm, and that the
 * target date and device id come from the pci preferences.
 */
package com.qualcomm.qti.qdma.mgmtree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.qualcomm.qti.qdma.AppTestBase;
import com.qualcomm.qti.qdma.util.PeriodicCIReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.atomic.AtomicInteger;

import dmstub.DmServer;

/** A client bound to MgmTreeService through IMgmTree. */
public class MgmTreeServiceTest extends AppTestBase {
    private static final String ADDR = "./DMAcc/AppAddr/Addr";

    @Test
    public void boundClientUsesTreeAndCheckIn() throws Exception {
        awaitIdle(); // the start's check-in waits for a network
        IMgmTree tree = IMgmTree.Stub.asInterface(
                Robolectric.buildService(MgmTreeService.class).create().get().onBind(new Intent()));
        assertFalse(tree.isDMEInitialized()); // starts the engine (main job 14)
        awaitIdle();
        assertTrue(tree.isDMEInitialized());
        DmServer.start();
        // Replace answers the status string "0" when the node is written.
        assertEquals("0", tree.mgmTreeAction("Replace", ADDR, DmServer.getDmUrl()));
        assertEquals(DmServer.getDmUrl(), tree.mgmTreeAction("Get", ADDR, null));
        AtomicInteger finished = new AtomicInteger();
        assertTrue(tree.registerCallback(new IMgmTreeCallback.Stub() {
            @Override
            public void onSessionFinished() {
                finished.incrementAndGet();
            }
        }));

        wifi(); // the waiting check-in runs
        awaitSessions(1);
        assertEquals(1, finished.get());
        // The session is already marked running when the start call returns, and it is no longer
        // running once the second session has ended.
        assertTrue(tree.startPeriodicCISession());
        assertTrue(tree.isSessionRunning());
        awaitSessions(2);
        assertFalse(tree.isSessionRunning());
        assertEquals(2, finished.get());

        assertEquals("0", tree.mgmTreeAction("Replace", "./Qcc/Reg/Cfg/CheckInFreq", "7200"));
        // CheckInFreq is read as seconds: 7200 gives a trigger 7,200,000 ms after the current
        // elapsed time.
        assertEquals(SystemClock.elapsedRealtime() + 7200 * 1000L,
                alarm(PeriodicCIReceiver.class, ".PERIODIC_CI_REGISTRATION").triggerAtTime);
        SharedPreferences pci = app.createDeviceProtectedStorageContext()
                .getSharedPreferences("pci", Context.MODE_PRIVATE);
        assertEquals(pci.getString("pci_targettime_human", null), tree.getTargetDate());
        assertEquals(pci.getString("uuid", null), tree.onGetDeviceInfo()[0]);
    }
}
