/*
 * Queues one stub-server answer with three ./Qcc/File/D entries and an Exec naming them, then
 * waits for the check-in and the result session 12. It then checks the report's per-entry codes,
 * the fetched file, one status marker file per entry, the removal of the request meta, and the RAP
 * database row for client 100. The second test only calls replaceSelectedElementFromMetaFile on a
 * meta that lacks the named key.
 */
package com.qualcomm.qti.qdma.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.qualcomm.qti.qdma.AppTestBase;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import dmstub.DmServer;

/** Downloads the server orders in the check-in are fetched after it and reported in session 12. */
public class QDMATransferDownloadTest extends AppTestBase {
    private static final String D = "./Qcc/File/D";

    @Test
    public void orderedFilesAreDownloadedAndTheJoinedResultReachesTheServer() throws Exception {
        wifi();
        engineAtServer();
        DmServer.putFile("EmbargoesList", "list".getBytes());
        DmServer.putFile("a.bin", "hello".getBytes());
        // 1 answers the request the check-in itself queues (embargo list, client 100, meta 1),
        // 2 is ordered by the server alone, 3 names a file the server does not have.
        DmServer.queue(entry(D, "1", "100", "EmbargoesList", DmServer.getFileUrl("EmbargoesList")),
                "Replace ./Qcc/File/D/1/V 1.0", "Replace ./Qcc/File/D/1/K EmbargoesList.key.0",
                entry(D, "2", "77", "a.bin", DmServer.getFileUrl("a.bin")),
                entry(D, "3", "78", "b.bin", DmServer.getFileUrl("b.bin")),
                "Exec ./Qcc/File/D 1;2;3 corr1");

        awaitSessions(2);

        // Index 1 is the second request, which is the result session that follows the check-in.
        String report = DmServer.getRequests().get(1);
        assertTrue(report.startsWith("SessionType 12\n"));
        // 404 as the app packs it: server-originated download, check-in session, on Wi-Fi.
        assertTrue(report.endsWith("Param ./Qcc/File/D\nParam corr1\nParam 200\nParam 1:200;2:200;3:4042211\n"));
        File down = new File(DROPBOX, "down");
        assertArrayEquals("hello".getBytes(), Files.readAllBytes(new File(down, "77/a.bin").toPath()));
        // Marker names join client, version, key and status. Entry 2 had no V or K replaced, so
        // both parts read null, while entry 1 gives 100-1.0-EmbargoesList.key.0-200.
        assertTrue(new File(down, "77/77-null-null-200").exists());
        assertTrue(new File(down, "78/78-null-null-404").exists());
        assertTrue(new File(down, "100/100-1.0-EmbargoesList.key.0-200").exists());
        // The meta the check-in queued for entry 1 is removed after the download it asked for has
        // been served.
        assertFalse(new File(down, "meta/1").exists());
        // Try-with-resources closes the cursor and then the read-only database, even when an
        // assertion fails.
        try (SQLiteDatabase rap = SQLiteDatabase.openDatabase(app.getDatabasePath("qdma_rapdb_5.1").getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
                Cursor row = rap.rawQuery("SELECT name, status FROM QDMA_RAPDB WHERE clientid='100'", null)) {
            assertTrue(row.moveToFirst());
            assertEquals("EmbargoesList", row.getString(0));
            assertEquals(200, row.getInt(1));
        }
    }

    @Test
    public void aMetaFileWithoutTheMarkedElementIsLeftAsItIs() throws Exception {
        File meta = new File(app.getFilesDir(), "meta");
        Files.write(meta.toPath(), "clientID=77\nconnType=2\n".getBytes());
        // The file has no timestamp line, so it must come back byte for byte unchanged.
        QDMATransferMetaHandler.replaceSelectedElementFromMetaFile(meta.getPath(), "timestamp", "5");
        assertEquals("clientID=77\nconnType=2\n", new String(Files.readAllBytes(meta.toPath())));
    }
}
