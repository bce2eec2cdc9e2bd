package com.qualcomm.qti.qdma.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.qualcomm.qti.innodme.DMEFacade;
import com.qualcomm.qti.qdma.AppTestBase;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

/** The check-in trims collector folders to their quotas and drops expired upload requests. */
public class QDMATransferCleanUpTest extends AppTestBase {

    @Test
    public void checkInRemovesFilesOverQuotaAndExpiredRequestsAndStopsTheFullCollector() throws Exception {
        wifi();
        engineAtServer();
        DMEFacade.SetVendorData("startModuleCamp", "1503");
        DMEFacade.mtreeSetNative(
                "./InnoPath/Custom/Configuration/QCC/CpustatsCollectorQuotaSize", "200", 5, false);
        File old = collectorFile(1503, "old.bin", "x".repeat(100).getBytes());
        old.setLastModified(System.currentTimeMillis() - 60000);
        File recent = collectorFile(1503, "new.bin", "x".repeat(100).getBytes());
        // An upload request of client 1501 made two days ago with a one-day request timer.
        File expired = collectorFile(1501, "exp.bin", "census".getBytes());
        File meta = new File(DROPBOX, "up/meta/1");
        meta.getParentFile().mkdirs();
        Files.write(meta.toPath(), ("clientID=1501\nmeta=\nname=exp.bin\ntimestamp=0\nrequestType=1\n"
                + "requestTimer=86400\ncreateTime=" + (System.currentTimeMillis() - 2 * 86400000L)
                + "\nconnType=1\nconnTimer=360\n@\n").getBytes());

        awaitSessions(1);

        assertFalse(old.exists());
        assertTrue(recent.exists());
        // new.bin alone fills 153 of 200 bytes, over the 70 % stop threshold.
        assertEquals("1503:STOP", DMEFacade.GetVendorData("statusCamp;1503"));
        assertFalse(expired.exists());
    }
}
