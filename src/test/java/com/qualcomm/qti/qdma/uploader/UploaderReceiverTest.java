package com.qualcomm.qti.qdma.uploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.qualcomm.qti.qdma.AppTestBase;
import com.qualcomm.qti.qdma.dropbox.Dropbox;

import dmstub.DmServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** J18: the uploader alarm armed at the start runs the periodic task and an upload session. */
public class UploaderReceiverTest extends AppTestBase {
    private static final String CLIENT = "301";

    @Test
    public void alarmUploadsTheFilesThePolicyAllows() throws Exception {
        wifi();
        engineAtServer();
        awaitSessions(1); // the start's check-in
        ScheduledAlarm alarm = alarm(UploaderReceiver.class, null);
        assertEquals(SystemClock.elapsedRealtime() + 12 * 60 * 60 * 1000L, alarm.triggerAtTime);

        File policy = Dropbox.getInstance().getClientDownloadFile("102", "uploadPolicy.cfg");
        policy.getParentFile().mkdirs();
        Files.write(policy.toPath(), ("{\"policy\":[{\"clientId\":\"" + CLIENT + "\",\"dataType\":"
                + "[{\"collectorId\":\"5\",\"privacyGrant\":\"0\",\"rateLimit\":\"1\"}]}]}")
                .getBytes(StandardCharsets.UTF_8));
        String kept = "5." + System.currentTimeMillis() + ".dat";
        writeCensusFile(kept);
        writeCensusFile("6." + System.currentTimeMillis() + ".dat");
        fire(alarm);
        awaitSessions(2);

        String upload = DmServer.getRequests().get(1);
        assertTrue(upload.startsWith("SessionType 10\n"));
        assertTrue(upload.contains(" name=" + kept + "\n"));
        assertTrue(!upload.contains(" name=6."));
        assertEquals(alarm.triggerAtTime, alarm(UploaderReceiver.class, null).triggerAtTime); // re-armed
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
