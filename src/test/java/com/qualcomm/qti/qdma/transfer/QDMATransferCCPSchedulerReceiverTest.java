package com.qualcomm.qti.qdma.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.NetworkCapabilities;

import com.qualcomm.qti.qdma.AppTestBase;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import dmstub.DmServer;

/** An upload that waits for its network arms the retry alarm, which retries it there. */
public class QDMATransferCCPSchedulerReceiverTest extends AppTestBase {

    @Test
    public void uploadWaitingForWifiIsRetriedWhenTheAlarmFindsIt() throws Exception {
        network(NetworkCapabilities.TRANSPORT_CELLULAR);
        engineAtServer();
        // A collector without a policy file uploads over Wi-Fi only.
        File file = collectorFile(1503, "c.bin", "census".getBytes());
        byte[] content = Files.readAllBytes(file.toPath());
        String order = entry("./Qcc/File/U", "1", "1503", "c.bin", DmServer.getFileUrl("c.bin"));
        DmServer.queue(order, "Exec ./Qcc/File/U 1 onMobile");
        DmServer.queue();
        DmServer.queue(order, "Exec ./Qcc/File/U 1 onWifi");

        awaitSessions(2);
        // 451: waits for Wi-Fi (client-side, check-in session, on mobile data).
        assertTrue(DmServer.getRequests().get(1).endsWith("Param 1:4511210\n"));
        assertTrue(file.exists());

        wifi();
        fire(alarm(QDMATransferCCPSchedulerReceiver.class, null));
        awaitSessions(4);

        assertArrayEquals(content, DmServer.getFile("c.bin"));
        assertFalse(file.exists());
    }
}
