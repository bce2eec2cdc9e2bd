package com.qualcomm.qti.qdma;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.qualcomm.qti.innodme.DMEFacade;
import com.qualcomm.qti.qdma.app.ApplicationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.IOException;

import dmstub.DmServer;
import dmstub.Engine;

/**
 * Starts the manifest's Application as the device does: the vendor property reads "1" before
 * ApplicationManager.onCreate runs.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public abstract class AppTestBase {
    protected ApplicationManager app;
    private int sessionsEndedBefore;

    @Before
    public void startApp() {
        sessionsEndedBefore = Engine.getSessionsEnded();
        ShadowSystemProperties.override("ro.vendor.qti.va_aosp.support", "1");
        app = (ApplicationManager) RuntimeEnvironment.getApplication();
    }

    /**
     * Initialises the engine as the app does on main job 14 (what MgmTreeService.isDMEInitialized
     * posts), then starts the server stand-in and puts its address in the tree: init reloads the
     * tree, so the address goes in after it. Runs the main looper, so what the start posted (the
     * first check-in, main job 9) runs first.
     */
    protected String startServer() throws IOException {
        app.sendMainJob((short) 14, null);
        shadowOf(Looper.getMainLooper()).idle();
        DmServer.start();
        DMEFacade.mtreeSetNative("./DMAcc/AppAddr/Addr", DmServer.getDmUrl(), 4, false);
        return DmServer.getDmUrl();
    }

    /** Wi-Fi with internet comes up: the app's network callbacks are called. */
    protected void connectWifi() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /**
     * Turns the main looper until this test's n-th engine session has ended (its thread returned
     * after reportStatus 2), then once more for what the session's end posted.
     */
    protected void awaitSessions(int n) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (Engine.getSessionsEnded() - sessionsEndedBefore < n) {
            assertTrue("engine session did not end", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The server and the engine are static: stop both so the next test starts clean. */
    @After
    public void stopServerAndEngine() {
        DmServer.stop();
        DMEFacade.exitEngineNative();
    }
}
