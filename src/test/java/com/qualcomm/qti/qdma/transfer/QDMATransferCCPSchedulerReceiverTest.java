package com.qualcomm.qti.qdma.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.net.NetworkCapabilities;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.File;
import java.nio.file.Files;

import dmstub.DmServer;

/** J8: an upload that waits for its network arms the retry alarm, which retries it there. */
public class QDMATransferCCPSchedulerReceiverTest extends TransferTestBase {

    @Test
    public void uploadWaitingForWifiIsRetriedWhenTheAlarmFindsIt() throws Exception {
        setNetwork(NetworkCapabilities.TRANSPORT_CELLULAR);
        // A collector without a policy file uploads over Wi-Fi only.
        File file = collectorFile(1503, "c.bin", "census");
        byte[] content = Files.readAllBytes(file.toPath());
        String order = entry("./Qcc/File/U", "1", "1503", "c.bin", DmServer.getFileUrl("c.bin"));
        DmServer.queue(order, "Exec ./Qcc/File/U 1 onMobile");
        DmServer.queue();
        DmServer.queue(order, "Exec ./Qcc/File/U 1 onWifi");

        runUntil(() -> sessionsDone(2));
        // 451: waits for Wi-Fi (client-side, check-in session, on mobile data).
        assertTrue(DmServer.getRequests().get(1).endsWith("Param 1:4511210\n"));
        assertTrue(file.exists());

        setNetwork(NetworkCapabilities.TRANSPORT_WIFI);
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            PendingIntent pi = alarm.operation;
            if (pi != null && shadowOf(pi).getSavedIntent().getComponent().getClassName()
                    .equals(QDMATransferCCPSchedulerReceiver.class.getName())) {
                pi.send();
            }
        }
        runUntil(() -> sessionsDone(4));

        assertArrayEquals(content, DmServer.getFile("c.bin"));
        assertFalse(file.exists());
    }
}
