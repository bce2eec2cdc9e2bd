package com.qualcomm.qti.qdma.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.qualcomm.qti.innodme.DMEFacade;
import com.qualcomm.qti.qdma.AppTestBase;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import dmstub.DmServer;

/** Uploads the server orders in the check-in are PUT after it and reported in session 12. */
public class QDMATransferUploadTest extends AppTestBase {
    private static final String U = "./Qcc/File/U";

    @Before
    public void online() throws Exception {
        wifi();
        engineAtServer();
    }

    @Test
    public void orderedUploadIsPutAndRemovedAndAMissingFileAnswers454() throws Exception {
        File file = collectorFile(1503, "c.bin", "census".getBytes());
        collectorFile(1503, "d.bin", "census".getBytes());
        byte[] content = Files.readAllBytes(file.toPath());
        // The check-in offers both files (metas 1 and 2); the server names a file for 2 that the
        // device does not have.
        DmServer.queue(entry(U, "1", "1503", "c.bin", DmServer.getFileUrl("c.bin")),
                entry(U, "2", "1503", "gone.bin", DmServer.getFileUrl("gone.bin")),
                "Exec ./Qcc/File/U 1;2 corrU");

        awaitSessions(2);

        assertTrue(DmServer.getRequests().get(0).contains(" name=c.bin\n"));
        assertArrayEquals(content, DmServer.getFile("c.bin"));
        assertFalse(file.exists());
        // Both metas are spent; the result session offers d.bin again under a new one.
        File[] metas = new File(DROPBOX, "up/meta").listFiles();
        assertEquals(1, metas.length);
        assertTrue(Files.readString(metas[0].toPath()).contains("name=d.bin\n"));
        // 454 as the app packs it: client-side, check-in session, on Wi-Fi.
        assertTrue(DmServer.getRequests().get(1).endsWith(
                "Param ./Qcc/File/U\nParam corrU\nParam 200\nParam 1:200;2:4541211\n"));
    }

    @Test
    public void entryWithoutUrlIsSkippedAndTheResultStillSent() throws Exception {
        DmServer.queue("Replace ./Qcc/File/U/1/C 1503", "Exec ./Qcc/File/U 1 corrN");

        awaitSessions(2);

        assertTrue(DmServer.getRequests().get(1).endsWith("Param ./Qcc/File/U\nParam corrN\nParam 200\n"));
    }

    @Test
    public void goodSpeedInThreeSessionsResumesTheStoppedDiagCollection() throws Exception {
        // Diag collection (1500) ran and was stopped for a slow upload link.
        DMEFacade.SetVendorData("startModuleCamp", "1500");
        DMEFacade.SetVendorData("stopModuleCamp", "1500");
        for (int i = 1; i <= 3; i++) {
            collectorFile(1503, "c" + i + ".bin", "census".getBytes());
            // Each session's answer orders one upload: the check-in, then two result sessions.
            DmServer.queue(entry(U, "" + i, "1503", "c" + i + ".bin", DmServer.getFileUrl("c" + i)),
                    "Exec ./Qcc/File/U " + i + " c" + i);
        }

        awaitSessions(4);

        assertEquals("1500:RUNNING", DMEFacade.GetVendorData("statusCamp;1500"));
    }
}
