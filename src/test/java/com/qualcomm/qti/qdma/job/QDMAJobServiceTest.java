package com.qualcomm.qti.qdma.job;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.FileObserver;

import com.qualcomm.qti.qdma.AppTestBase;
import com.qualcomm.qti.qdma.dropbox.Dropbox;
import com.qualcomm.qti.qdma.util.CommonFileObserver;
import com.qualcomm.qti.qdma.util.PeriodicCI;
import com.qualcomm.qti.qdma.util.QDMAFileElementsStore;

import dmstub.DmServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Request files renamed into down/200 reach QDMAJobService through its CommonFileObserver
 * and run as main job 11 against the server stand-in.
 */
public class QDMAJobServiceTest extends AppTestBase {
    private static final byte[] DATA = {7, 8, 9};
    private File dir200;

    @Before
    public void setUp() throws Exception {
        idle();
        PeriodicCI.finish(app); // the start's check-in waits for a network: keep it out
        engineAtServer();
        DmServer.putFile("data.bin", DATA);
        dir200 = Dropbox.getInstance().getClientDownloadDirectory("200");
        dir200.mkdirs();
        wifi();
    }

    private static String request(long tx, String category, int limit, int maxWait, int periodic) {
        return "clientId=200\nversion=2.2\nkey=" + category.toLowerCase() + ".bin\nrequestType="
                + (periodic > 0 ? 1 : 0) + "\nrequestTimer=" + maxWait + "\nconnType=2\nconnTimer=0\n"
                + "context=ctx\nperiodicInterval=" + periodic + "\ntransactionID=" + tx
                + "\nthrottleCategory=" + category + "\nthrottleLimit=" + limit
                + "\nthrottleInterval=60\n";
    }

    /** The server's answer to the next session: download data.bin, a URL the app may keep. */
    private static void queueDownload(String key, boolean keep) {
        DmServer.queue("Replace ./Qcc/File/D/1/C 200", "Replace ./Qcc/File/D/1/V 2.2",
                "Replace ./Qcc/File/D/1/K " + key, "Replace ./Qcc/File/D/1/URL "
                        + DmServer.getFileUrl("data.bin") + (keep ? "?XtraExpires=4102444800" : ""),
                "Exec ./Qcc/File/D 1 c1");
    }

    /** Renames a file into down/200; the kernel then gives the observer MOVED_TO on its thread. */
    private void arrive(String name, String text) throws Exception {
        File tmp = new File(dir200.getParentFile(), name + ".tmp");
        Files.write(tmp.toPath(), text.getBytes(StandardCharsets.UTF_8));
        assertTrue(tmp.renameTo(new File(dir200, name)));
        CommonFileObserver observer =
                ReflectionHelpers.getStaticField(QDMAJobService.class, "mFileObser");
        Thread t = new Thread(() -> observer.onEvent(FileObserver.MOVED_TO, name));
        t.start();
        t.join();
        idle();
    }

    private void await(String statusFile) throws Exception {
        runUntil(() -> new File(dir200, statusFile).exists());
    }

    @Test
    public void requestRunsASessionThenTheCachedUrlServesTheNext() throws Exception {
        // The server orders another client's file after the request's: the request's URL is kept.
        DmServer.putFile("a.bin", new byte[] {1});
        DmServer.queue("Replace ./Qcc/File/D/1/C 200", "Replace ./Qcc/File/D/1/V 2.2",
                "Replace ./Qcc/File/D/1/K xtra.bin", "Replace ./Qcc/File/D/1/URL "
                        + DmServer.getFileUrl("data.bin") + "?XtraExpires=4102444800",
                entry("./Qcc/File/D", "2", "77", "a.bin", DmServer.getFileUrl("a.bin")),
                "Exec ./Qcc/File/D 1;2 c1");
        arrive("200-2.2-k1.req", request(17, "XTRA", 3, 0, 0));
        await("200-2.2-k1-17-200");
        assertTrue(DmServer.getRequests().get(0).startsWith("SessionType 11"));
        assertArrayEquals(DATA, Files.readAllBytes(new File(dir200, "k1").toPath()));
        awaitIdle();

        int sessions = DmServer.getRequests().size();
        arrive("200-2.2-k2.req", request(18, "XTRA", 3, 0, 0));
        await("200-2.2-k2-18-200");
        assertArrayEquals(DATA, Files.readAllBytes(new File(dir200, "k2").toPath()));
        assertEquals(sessions, DmServer.getRequests().size());
    }

    /** The second request's meta carries the time of the first QSM success. */
    @Test
    public void qsmRequestsCarryTheLastSuccessAndAreRefusedOverTheLimit() throws Exception {
        queueDownload("qsm.bin", false);
        arrive("200-2.2-q1.req", request(1, "QSM", 2, 0, 0));
        await("200-2.2-q1-1-200");
        awaitIdle();
        String lastSuccess = QDMAFileElementsStore.getmInstance().getTSData("5845", 0);
        assertNotNull(lastSuccess);

        int sessions = DmServer.getRequests().size();
        queueDownload("qsm.bin", false);
        arrive("200-2.2-q2.req", request(2, "QSM", 2, 0, 0));
        await("200-2.2-q2-2-200");
        assertTrue(DmServer.getRequests().get(sessions).contains("timestamp=" + lastSuccess + "\n"));
        awaitIdle();

        sessions = DmServer.getRequests().size();
        arrive("200-2.2-q3.req", request(3, "QSM", 2, 0, 0));
        await("200-2.2-q3-3-465");
        assertEquals(sessions, DmServer.getRequests().size());
    }

    @Test
    public void cancelFileEndsThePeriodicRequest() throws Exception {
        arrive("200-2.2-p1.req", request(5, "XTRA", 3, 600, 3600));
        assertNotNull(alarm(QDMAJobSchedulerReceiver.class, null));

        arrive("200-2.2-p1.cancel", "version=2.2\nkey=xtra.bin\ntransactionID=5\n");
        assertTrue(new File(dir200, "200-2.2-p1-5-cancel-200").exists());
        assertNull(alarm(QDMAJobSchedulerReceiver.class, null));
        assertFalse(new File(dir200, "200-2.2-p1.req").exists());
    }

    /**
     * A periodic request's run ends with its next interval armed, whether a session served it or,
     * the next time, the URL it kept.
     */
    @Test
    public void periodicRequestIsArmedAgainAfterEachRun() throws Exception {
        arrive("200-2.2-p1.req", request(5, "XTRA", 3, 600, 3600));
        queueDownload("xtra.bin", true);
        fire(alarm(QDMAJobSchedulerReceiver.class, null));
        await("200-2.2-p1-5-200");
        awaitIdle();
        assertNotNull(alarm(QDMAJobSchedulerReceiver.class, null));

        int sessions = DmServer.getRequests().size();
        assertTrue(new File(dir200, "200-2.2-p1-5-200").delete());
        fire(alarm(QDMAJobSchedulerReceiver.class, null));
        await("200-2.2-p1-5-200");
        awaitIdle();
        assertEquals(sessions, DmServer.getRequests().size());
        assertNotNull(alarm(QDMAJobSchedulerReceiver.class, null));
    }

    /**
     * The periodic interval alarm fires without a network, so the periodic job waits for one, and
     * so does an on-demand request. When the network comes the on-demand job runs to its status
     * file and the periodic one is denied (the denial does not end the running job).
     */
    @Test
    public void waitingRequestsRunWhenTheNetworkComes() throws Exception {
        network(NO_NETWORK);
        arrive("200-2.2-p1.req", request(5, "XTRA", 3, 600, 3600));
        fire(alarm(QDMAJobSchedulerReceiver.class, null));
        idle();
        arrive("200-2.2-k1.req", request(17, "XTRA", 3, 600, 0));
        assertTrue(new File(dir200, "200-2.2-k1-progress-17-702").exists());

        queueDownload("xtra.bin", false);
        wifi();
        await("200-2.2-k1-17-200");
        assertTrue(new File(dir200, "200-2.2-p1-5-469").exists());
    }

    /** The same periodic request again keeps an interval of 30 days. */
    @Test
    public void repeatedPeriodicRequestKeepsALongInterval() throws Exception {
        String periodic = request(5, "XTRA", 3, 600, 30 * 24 * 3600);
        arrive("200-2.2-p1.req", periodic);
        long trigger = alarm(QDMAJobSchedulerReceiver.class, null).getTriggerAtMs();

        arrive("200-2.2-p1.req", periodic);
        assertNotNull(alarm(QDMAJobSchedulerReceiver.class, null));
        assertEquals(trigger, alarm(QDMAJobSchedulerReceiver.class, null).getTriggerAtMs(), 60_000); // what is left of it
    }
}
