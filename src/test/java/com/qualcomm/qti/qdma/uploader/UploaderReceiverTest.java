/*
 * Lets the start's check-in run and reads the uploader alarm. It then writes a policy for client
 * 301 that lists only collector 5 and creates one file each for collectors 5 and 6. Finally it
 * fires the alarm and checks that upload session 10 names only the collector 5 file and that the
 * alarm is set again.
 */
package com.qualcomm.qti.qdma.uploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.qualcomm.qti.qdma.AppTestBase;
import com.qualcomm.qti.qdma.dropbox.Dropbox;

import dmstub.DmServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The uploader alarm armed at the start runs the periodic task and an upload session. */
public class UploaderReceiverTest extends AppTestBase {
    private static final int CLIENT = 301;

    @Test
    public void alarmUploadsTheFilesThePolicyAllows() throws Exception {
        wifi();
        engineAtServer();
        awaitSessions(1); // the start's check-in
        ScheduledAlarm alarm = alarm(UploaderReceiver.class, null);
        // 12 × 60 × 60 × 1000 = 43,200,000 ms after the current elapsed time.
        assertEquals(SystemClock.elapsedRealtime() + 12 * 60 * 60 * 1000L, alarm.triggerAtTime);

        File policy = Dropbox.getInstance().getClientDownloadFile("102", "uploadPolicy.cfg");
        policy.getParentFile().mkdirs();
        Files.write(policy.toPath(), ("{\"policy\":[{\"clientId\":\"" + CLIENT + "\",\"dataType\":"
                + "[{\"collectorId\":\"5\",\"privacyGrant\":\"0\",\"rateLimit\":\"1\"}]}]}")
                .getBytes(StandardCharsets.UTF_8));
        // Upload file names begin with the collector id, so 5.<millis>.dat matches the policy
        // entry and 6.<millis>.dat has none.
        String kept = "5." + System.currentTimeMillis() + ".dat";
        collectorFile(CLIENT, kept, new byte[] {1, 2, 3});
        collectorFile(CLIENT, "6." + System.currentTimeMillis() + ".dat", new byte[] {1, 2, 3});
        fire(alarm);
        awaitSessions(2);

        String upload = DmServer.getRequests().get(1);
        assertTrue(upload.startsWith("SessionType 10\n"));
        assertTrue(upload.contains(" name=" + kept + "\n"));
        assertTrue(!upload.contains(" name=6."));
        assertEquals(alarm.triggerAtTime, alarm(UploaderReceiver.class, null).triggerAtTime); // re-armed
    }
}
