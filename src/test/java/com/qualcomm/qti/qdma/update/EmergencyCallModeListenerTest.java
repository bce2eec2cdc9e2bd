package com.qualcomm.qti.qdma.update;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.qualcomm.qti.innodme.DMEFacade;
import com.qualcomm.qti.qdma.AppTestBase;
import com.qualcomm.qti.qdma.dme.DMENativeInterface;
import com.qualcomm.qti.qdma.dropbox.Dropbox;
import com.qualcomm.qti.qdma.util.PeriodicCI;

import dmstub.DmServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;

/** J16: the check-in waiting for a network does not run in emergency callback mode, but on leaving it. */
public class EmergencyCallModeListenerTest extends AppTestBase {

    @After
    public void cleanUp() {
        DMEFacade.exitEngineNative();
        DmServer.stop();
        // the check-in turned the embargo list request into a download meta
        for (File dir : new File[] {Dropbox.getInstance().getDownloadMetaDirectory(),
                Dropbox.getInstance().getClientDownloadDirectory("100")}) {
            File[] files = dir.listFiles();
            for (File f : files == null ? new File[0] : files) {
                f.delete();
            }
        }
    }

    @Test
    public void leavingEmergencyModeRunsTheWaitingCheckIn() throws Exception {
        DMENativeInterface.initStartEngine(app);
        app.setDMEInitialzedFlag(true);
        DmServer.start();
        DMEFacade.mtreeSetNative("./DMAcc/AppAddr/Addr", DmServer.getDmUrl(), 4, false);
        shadowOf(Looper.getMainLooper()).idle(); // the start's check-in: no network
        assertEquals(PeriodicCI.PCI_STATUS_PENDED, PeriodicCI.getStatus());

        ecm(true);
        wifi(); // the network comes while in the mode
        assertEquals(PeriodicCI.PCI_STATUS_PENDED, PeriodicCI.getStatus());

        ecm(false);
        for (int i = 0; i < 200 && (DmServer.getRequests().isEmpty()
                || app.getAIOJobStatus() != 0); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(1, DmServer.getRequests().size());
        assertEquals("SessionType 9", DmServer.getRequests().get(0).split("\n")[0]);
    }

    private void ecm(boolean on) {
        app.sendBroadcast(new Intent("android.intent.action.EMERGENCY_CALLBACK_MODE_CHANGED")
                .putExtra("phoneinECMState", on));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(on, EmergencyCallModeListener.state);
    }

    private void wifi() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        shadowOf(nc).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
