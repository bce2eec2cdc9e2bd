package com.qualcomm.qti.qdma.filedelivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.qualcomm.qti.innodme.DMEFacade;
import com.qualcomm.qti.qdma.AppTestBase;

import org.junit.Test;

import java.util.List;

/** The throttling rules (qdma_rapdb_5.1) that client file requests go through. */
public class RequestAcceptPolicyTest extends AppTestBase {
    static final String CLIENT = "com.example.fdclient";
    static final int CID = 1601;
    static final long DAY = 24 * 60 * 60 * 1000L;

    /** A periodic download of this client that started at the given time and completed. */
    private void completedDownload(String key, long startMs) {
        RequestAcceptPolicy.start(app, CLIENT, CID, null, "1.0", key, 1, 0, startMs, false);
        RequestAcceptPolicy.updateQDMAFileSession(app, CID, key, "1.0", key, 1, 10, 200);
    }

    @Test
    public void completedDownloadsAreCountedPerRequestTypeWithinTwoDays() {
        long now = System.currentTimeMillis();
        completedDownload("old", now - 3 * DAY);
        completedDownload("a", now);
        completedDownload("b", now);
        RequestAcceptPolicy.start(app, CLIENT, CID, null, "1.0", "pending", 1, 0, now, false);
        // Two completed in the window (the older one has left it), one still pending: allowed.
        assertTrue(RequestAcceptPolicy.request(app, CID, false, 1, "c"));

        completedDownload("c", now);
        // Three per two days: a fourth periodic download is refused.
        assertFalse(RequestAcceptPolicy.request(app, CID, false, 1, "d"));
        // Immediate downloads are counted apart, and uploads by their bytes only.
        assertTrue(RequestAcceptPolicy.request(app, CID, false, 0, "d"));
        assertTrue(RequestAcceptPolicy.request(app, CID, true, 1, null));
    }

    /** An XTRA row that leaves its one-day window takes no row of another category with it. */
    @Test
    public void pruningAnotherCategoryKeepsTheClientsDownloads() {
        long started = System.currentTimeMillis() - 3 * DAY / 2;
        completedDownload("a", started);
        completedDownload("b", started);
        completedDownload("c", started);
        RequestAcceptPolicy.start(app, null, 200, null, "1.0", "xtra.bin", 1, 0, started, false);

        assertTrue(RequestAcceptPolicy.request(app, 200, false, 1, "xtra.bin"));
        assertFalse(RequestAcceptPolicy.request(app, CID, false, 1, "d"));
    }

    @Test
    public void resultsGoToTheAppStoredForTheClient() {
        long now = System.currentTimeMillis();
        RequestAcceptPolicy.start(app, CLIENT, CID, null, "1.0", "a.bin", 1, 0, now, false);
        // A later request without an app id (the bind's id is handed out once) hides nothing.
        RequestAcceptPolicy.start(app, null, CID, "up.bin", null, null, 1, 10, now, true);
        String[][] nodes = {{"C", String.valueOf(CID)}, {"V", "1.0"}, {"K", "a.bin"}, {"RT", "1"}};
        for (String[] node : nodes) {
            DMEFacade.mtreeSetNative("./Qcc/File/D/1/" + node[0], node[1], 4, false);
        }

        RequestAcceptPolicy.updateQDMAFileSession(app, "./Qcc/File/D", "1", "404");

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent result = sent.get(sent.size() - 1);
        assertEquals(FileDeliveryService.INTENT_QDMA_FILE_DOWNLOAD_RESULT_FAIL, result.getAction());
        assertEquals(CLIENT, result.getPackage());
        assertEquals(404, result.getIntExtra("resultcode", 0));

        // A client that never gave an app id gets no broadcast.
        RequestAcceptPolicy.start(app, null, 1602, null, "1.0", "a.bin", 1, 0, now, false);
        DMEFacade.mtreeSetNative("./Qcc/File/D/1/C", "1602", 4, false);
        RequestAcceptPolicy.updateQDMAFileSession(app, "./Qcc/File/D", "1", "200");
        assertEquals(sent.size(), shadowOf(app).getBroadcastIntents().size());
    }
}
