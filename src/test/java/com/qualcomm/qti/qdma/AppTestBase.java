package com.qualcomm.qti.qdma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.Message;

import com.android.volley.RequestQueue;
import com.qualcomm.qti.innodme.DMEFacade;
import com.qualcomm.qti.qdma.app.ActiveCareService;
import com.qualcomm.qti.qdma.app.ApplicationManager;
import com.qualcomm.qti.qdma.filedelivery.RequestAcceptPolicy;
import com.qualcomm.qti.qdma.job.JobUtils;
import com.qualcomm.qti.qdma.job.QDMAJobConnWait;
import com.qualcomm.qti.qdma.transfer.QDMATransferDownload;
import com.qualcomm.qti.qdma.transfer.QDMATransferUpload;
import com.qualcomm.qti.qdma.transfer.QDMATransferVolleyRequestQueue;
import com.qualcomm.qti.qdma.update.EmergencyCallModeListener;
import com.qualcomm.qti.qdma.util.DeviceProvisionedObserver;
import com.qualcomm.qti.qdma.util.PeriodicCIReceiver;
import com.qualcomm.qti.qdma.util.QDMAEmbargoesList;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Map;
import java.util.function.BooleanSupplier;

import dmstub.DmServer;
import dmstub.Engine;

/**
 * Starts the manifest's Application as the device does (the vendor property reads "1" before
 * ApplicationManager.onCreate runs) on an empty dropbox, and drives it: network, engine and
 * server stand-ins, alarms, waits. After each test the process-wide state is put back as a new
 * process has it.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public abstract class AppTestBase {
    /** The dropbox root the app and the engine stand-in use (qdma.dropbox.root). */
    protected static final File DROPBOX = new File(System.getProperty("qdma.dropbox.root"));
    /** For {@link #network}: no active network. */
    protected static final int NO_NETWORK = -1;
    private static final long WAIT_MS = 30000;

    protected ApplicationManager app;

    /** The app starts on a device without a dropbox: the start makes it. */
    @Before
    public void startApp() {
        delete(DROPBOX);
        ShadowSystemProperties.override("ro.vendor.qti.va_aosp.support", "1");
        app = (ApplicationManager) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper's due work. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The active network becomes one with validated internet over this transport
     * (NetworkCapabilities.TRANSPORT_*), or none for NO_NETWORK; the app's callbacks are called.
     */
    protected void network(int transport) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = null;
        if (transport != NO_NETWORK) {
            caps = ShadowNetworkCapabilities.newInstance();
            shadowOf(caps).addTransportType(transport);
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    protected void wifi() {
        network(NetworkCapabilities.TRANSPORT_WIFI);
    }

    /**
     * Starts the server stand-in, initialises the engine as main job 14 does (what
     * MgmTreeService.isDMEInitialized posts) and then puts the server's address in the tree: init
     * reloads the tree. Runs nothing else, so the check-in the start posted has not run yet
     * unless the test ran the looper before.
     */
    protected void engineAtServer() throws IOException {
        DmServer.start();
        Message init = Message.obtain();
        init.what = 14;
        ActiveCareService.getJobMainHandler().dispatchMessage(init);
        assertTrue("engine not initialised", app.isDMEInitialzed());
        DMEFacade.mtreeSetNative("./DMAcc/AppAddr/Addr", DmServer.getDmUrl(), 4, false);
    }

    /**
     * Runs one check-in whose server answers with these commands, and what follows it until the
     * app is idle; returns the check-in's request. The first one brings the engine up at the
     * server and Wi-Fi on, which the start's check-in waits for; later ones fire the check-in alarm.
     */
    protected String checkIn(String... commands) throws Exception {
        awaitIdle();
        int before = DmServer.getRequests().size();
        DmServer.queue(commands);
        if (app.isDMEInitialzed()) {
            fire(alarm(PeriodicCIReceiver.class, ".PERIODIC_CI_REGISTRATION"));
        } else {
            engineAtServer();
            wifi();
        }
        runUntil(() -> DmServer.getRequests().size() > before);
        awaitIdle();
        return DmServer.getRequests().get(before);
    }

    /** The server commands that put one ./Qcc/File/&lt;D|U&gt;/&lt;idx&gt; entry into the tree. */
    protected static String entry(String node, String idx, String client, String name, String url) {
        String base = "Replace " + node + "/" + idx;
        return base + "/C " + client + "\n" + base + "/N " + name + "\n" + base + "/URL " + url;
    }

    /** Runs the main looper (while no session thread runs) until done holds; fails after 30 s. */
    protected void runUntil(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + WAIT_MS;
        while (!done.getAsBoolean()) {
            assertTrue("still waiting after 30 s", System.currentTimeMillis() < deadline);
            turn();
            Thread.sleep(10);
        }
    }

    /**
     * Runs the main looper until no session, main job, queued job or file transfer is left. The
     * looper runs only while no session thread is alive, so a job that a session posts starts
     * after it has ended.
     */
    protected void awaitIdle() throws InterruptedException {
        long deadline = System.currentTimeMillis() + WAIT_MS;
        for (int quiet = 0; quiet < 5; Thread.sleep(10)) {
            assertTrue("app still busy after 30 s", System.currentTimeMillis() < deadline);
            boolean idle = turn() && ActiveCareService.RunningMainJobType == 0
                    && app.getJobQueueCount() == 0 && !app.isActiveSession()
                    && !ApplicationManager.getCheckRunningQDMATransfer();
            quiet = idle ? quiet + 1 : 0;
        }
    }

    /** Waits until the server has seen n sessions in all and the app is idle; asserts there are n. */
    protected void awaitSessions(int n) throws InterruptedException {
        runUntil(() -> DmServer.getRequests().size() >= n);
        awaitIdle();
        assertEquals("sessions", n, DmServer.getRequests().size());
    }

    /** Runs the main looper unless a session thread runs; true if it is then idle. */
    private static boolean turn() {
        if (sessionRunning()) {
            return false;
        }
        idle();
        return shadowOf(Looper.getMainLooper()).isIdle();
    }

    /**
     * The engine counts a session, or a thread runs the engine's session (a DMEFacade thread, the
     * engine stand-in), ActiveCareService's session request or the app's exception handler.
     */
    private static boolean sessionRunning() {
        if (Engine.doNumberOfSessionsNative() > 0) {
            return true;
        }
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey().getClass().getName().startsWith(DMEFacade.class.getName() + "$")) {
                return true;
            }
            for (StackTraceElement frame : thread.getValue()) {
                String name = frame.getClassName();
                if (name.endsWith("ActiveCareService$ProcessSessionRequest")
                        || name.endsWith("app.AppUncaughtExceptionHandler")
                        || name.equals(Engine.class.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The alarm the app armed for this receiver whose action is the package name and this suffix
     * (any action for null), or null.
     */
    protected ScheduledAlarm alarm(Class<?> receiver, String action) {
        for (ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class))
                .getScheduledAlarms()) {
            Intent intent = alarm.operation == null ? null : shadowOf(alarm.operation).getSavedIntent();
            if (intent != null && intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(receiver.getName())
                    && (action == null || (app.getPackageName() + action).equals(intent.getAction()))) {
                return alarm;
            }
        }
        return null;
    }

    /** Delivers an alarm the app armed as AlarmManager does when it is due. */
    protected void fire(ScheduledAlarm alarm) {
        assertNotNull("alarm not armed", alarm);
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(alarm);
    }

    /**
     * A collector's file up/&lt;client&gt;/&lt;name&gt;: the 53-byte header the app reads
     * (header version 1, written now), then the content.
     */
    protected static File collectorFile(int client, String name, byte[] content) throws IOException {
        ByteBuffer bytes = ByteBuffer.allocate(53 + content.length);
        bytes.putInt(1).putInt(53).putInt(client).put((byte) 0).putInt(1)
                .putLong(System.currentTimeMillis()).putInt(content.length);
        bytes.position(53);
        bytes.put(content);
        File file = new File(DROPBOX, "up/" + client + "/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes.array());
        return file;
    }

    /** Deletes a file or a folder with all in it. */
    private static void delete(File file) {
        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        file.delete();
    }

    /**
     * Waits for the app to be idle, then puts back what outlives a test in one JVM as a new device
     * has it: the server and engine stand-ins (tree and camps), the request policy's database and
     * state, the connection wait, the job URL cache, singletons that keep the first context, and
     * static flags.
     */
    @After
    public void resetStatics() throws Exception {
        awaitIdle();
        DmServer.stop();
        DMEFacade.exitEngineNative();
        synchronized (Engine.class) {
            ((Collection<?>) ReflectionHelpers.getStaticField(Engine.class, "sCamps")).clear();
            ((Collection<?>) ReflectionHelpers.getStaticField(Engine.class, "sStopped")).clear();
            ((Map<?, ?>) ReflectionHelpers.getStaticField(Engine.class, "sLicenses")).clear();
        }
        QDMAJobConnWait.forceStop();
        JobUtils.getInstance(app).cleanAllUrl();
        RequestAcceptPolicy.finish(app);
        RequestAcceptPolicy.setFirstImmediateReqStatus(
                RequestAcceptPolicy.RAP_FIRST_IMMEDIATE_REQUEST_STATUS_NONE);
        QDMATransferVolleyRequestQueue queue =
                ReflectionHelpers.getStaticField(QDMATransferVolleyRequestQueue.class, "mInstance");
        if (queue != null) {
            ((RequestQueue) ReflectionHelpers.getField(queue, "mRequestQueue")).stop();
        }
        ReflectionHelpers.setStaticField(QDMATransferVolleyRequestQueue.class, "mInstance", null);
        ReflectionHelpers.setStaticField(QDMATransferDownload.class, "mInstance", null);
        ReflectionHelpers.setStaticField(QDMATransferUpload.class, "mInstance", null);
        ReflectionHelpers.setStaticField(DeviceProvisionedObserver.class, "isRegistered", false);
        EmergencyCallModeListener.state = false;
        // UNKNOWN: no embargo state known yet
        ReflectionHelpers.setStaticField(QDMAEmbargoesList.class, "mDeviceInRegulatedArea", 0);
    }
}
