package com.qualcomm.qti.qdma.transfer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.Message;

import com.android.volley.RequestQueue;
import com.qualcomm.qti.innodme.DMEFacade;
import com.qualcomm.qti.qdma.AppTestBase;
import com.qualcomm.qti.qdma.app.ActiveCareService;
import com.qualcomm.qti.qdma.dme.DMENativeInterface;
import com.qualcomm.qti.qdma.filedelivery.RequestAcceptPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import dmstub.DmServer;

/**
 * A device on Wi-Fi with an empty dropbox; the engine is started (main job 14) and the server
 * stand-in named in the tree before the check-in that the app's start posted runs.
 */
public abstract class TransferTestBase extends AppTestBase {
    /** The dropbox root the engine stand-in serves (qdma.dropbox.root). */
    protected final File dropbox = new File(System.getProperty("qdma.dropbox.root"));

    /** Runs before the app starts and after the test: the dropbox starts and ends empty. */
    @Rule
    public final ExternalResource emptyDropbox = new ExternalResource() {
        @Override
        protected void before() {
            wipe(dropbox);
        }

        @Override
        protected void after() {
            wipe(dropbox);
        }
    };

    @Before
    public void startEngineAndServer() throws Exception {
        setNetwork(NetworkCapabilities.TRANSPORT_WIFI);
        DmServer.start();
        Message engineInit = Message.obtain();
        engineInit.what = 14;
        ActiveCareService.getJobMainHandler().dispatchMessage(engineInit);
        DMEFacade.mtreeSetNative("./DMAcc/AppAddr/Addr", DmServer.getDmUrl(), 4, false);
    }

    @After
    public void stopEngineAndServer() {
        DMEFacade.exitEngineNative();
        DmServer.stop();
        RequestAcceptPolicy.close();
        // The transfer singletons keep the first context they are given: drop them with this app.
        QDMATransferVolleyRequestQueue queue =
                ReflectionHelpers.getStaticField(QDMATransferVolleyRequestQueue.class, "mInstance");
        if (queue != null) {
            ((RequestQueue) ReflectionHelpers.getField(queue, "mRequestQueue")).stop();
        }
        ReflectionHelpers.setStaticField(QDMATransferVolleyRequestQueue.class, "mInstance", null);
        ReflectionHelpers.setStaticField(QDMATransferDownload.class, "mInstance", null);
        ReflectionHelpers.setStaticField(QDMATransferUpload.class, "mInstance", null);
    }

    /** Runs the main looper until the condition holds; sessions and Volley run on their own threads. */
    protected void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    /** True once the server has seen the given number of sessions and none is running. */
    protected boolean sessionsDone(int count) {
        return DmServer.getRequests().size() == count && DMENativeInterface.numberOfSessions() == 0
                && !app.isActiveSession();
    }

    /** The active network becomes one with Internet over the given transport. */
    protected void setNetwork(int transport) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** The server commands that put one ./Qcc/File/<D|U>/<idx> entry into the tree. */
    protected static String entry(String node, String idx, String client, String name, String url) {
        String base = "Replace " + node + "/" + idx;
        return base + "/C " + client + "\n" + base + "/N " + name + "\n" + base + "/URL " + url;
    }

    /** A collector's file in up/<client>: the 53-byte census header the app reads, then the payload. */
    protected File collectorFile(int client, String name, String payload) throws IOException {
        byte[] data = payload.getBytes(StandardCharsets.UTF_8);
        ByteBuffer file = ByteBuffer.allocate(53 + data.length);
        file.putInt(1).putInt(53).putInt(client).put((byte) 0).putInt(1).putLong(0).putInt(data.length)
                .put((byte) 0).put((byte) 0).putLong(0).putShort((short) 0).putLong(0).putInt(0).put(data);
        File out = new File(dropbox, "up/" + client + "/" + name);
        out.getParentFile().mkdirs();
        Files.write(out.toPath(), file.array());
        return out;
    }

    private static void wipe(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                wipe(f);
                f.delete();
            }
        }
    }
}
