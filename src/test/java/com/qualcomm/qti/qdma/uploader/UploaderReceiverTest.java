package com.qualcomm.qti.qdma.uploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;

import com.qualcomm.qti.innodme.DMEFacade;
import com.qualcomm.qti.qdma.AppTestBase;
import com.qualcomm.qti.qdma.dme.DMENativeInterface;
import com.qualcomm.qti.qdma.dropbox.Dropbox;

import dmstub.DmServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** J18: the uploader alarm armed at the start runs the periodic task and an upload session. */
public class UploaderReceiverTest extends AppTestBase {
    private static final String CLIENT = "301";

    @After
    public void cleanUp() {
        DMEFacade.exitEngineNative();
        DmServer.stop();
        Dropbox box = Dropbox.getInstance();
        File[] made = {box.getClientDownloadDirectory("102"), box.getClientUploadDirectory(CLIENT),
                box.getUploadMetaDirectory()};
        for (File dir : new File[] {made[0], made[1], made[2], box.getDownloadMetaDirectory(),
                box.getClientDownloadDirectory("100")}) {
            File[] files = dir.listFiles();
            for (File f : files == null ? new File[0] : files) {
                f.delete();
            }
        }
        for (File dir : made) {
            dir.delete();
        }
    }

    @Test
    public void alarmUploadsTheFilesThePolicyAllows() throws Exception {
        wifi();
        DMENativeInterface.initStartEngine(app);
        app.setDMEInitialzedFlag(true);
        DmServer.start();
        DMEFacade.mtreeSetNative("./DMAcc/AppAddr/Addr", DmServer.getDmUrl(), 4, false);
        awaitRequests(1); // the start's check-in
        ScheduledAlarm alarm = uploaderAlarm();
        assertEquals(SystemClock.elapsedRealtime() + 12 * 60 * 60 * 1000L, alarm.triggerAtTime);

        File policy = Dropbox.getInstance().getClientDownloadFile("102", "uploadPolicy.cfg");
        policy.getParentFile().mkdirs();
        Files.write(policy.toPath(), ("{\"policy\":[{\"clientId\":\"" + CLIENT + "\",\"dataType\":"
                + "[{\"collectorId\":\"5\",\"privacyGrant\":\"0\",\"rateLimit\":\"1\"}]}]}")
                .getBytes(StandardCharsets.UTF_8));
        String kept = "5." + System.currentTimeMillis() + ".dat";
        writeCensusFile(kept);
        writeCensusFile("6." + System.currentTimeMillis() + ".dat");
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(alarm);
        awaitRequests(2);

        String upload = DmServer.getRequests().get(1);
        assertTrue(upload.startsWith("SessionType 10\n"));
        assertTrue(upload.contains(" name=" + kept + "\n"));
        assertTrue(!upload.contains(" name=6."));
        assertEquals(alarm.triggerAtTime, uploaderAlarm().triggerAtTime); // re-armed
    }

    private void awaitRequests(int n) throws InterruptedException {
        for (int i = 0; i < 200 && (DmServer.getRequests().size() < n
                || app.getAIOJobStatus() != 0); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(n, DmServer.getRequests().size());
    }

    private ScheduledAlarm uploaderAlarm() {
        ComponentName receiver = new ComponentName(app, UploaderReceiver.class);
        for (ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (receiver.equals(shadowOf(a.operation).getSavedIntent().getComponent())) {
                return a;
            }
        }
        throw new AssertionError("no uploader alarm");
    }

    private void wifi() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        shadowOf(nc).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
    }

    /** A census file: the 53-byte header the upload reads, then 3 bytes of content. */
    private void writeCensusFile(String name) throws Exception {
        File file = Dropbox.getInstance().getClientUploadFile(CLIENT, name);
        file.getParentFile().mkdirs();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeInt(1);                             // header version
            out.writeInt(53);                            // header size
            out.writeInt(Integer.parseInt(CLIENT));      // source
            out.writeByte(0);                            // format
            out.writeInt(1);                             // format version
            out.writeLong(System.currentTimeMillis());   // timestamp
            out.writeInt(3);                             // content size
            out.write(new byte[2 + 8 + 2 + 8 + 4]);      // input, conn type, location, campaign, sequence
            out.write(new byte[] {1, 2, 3});
        }
    }
}
