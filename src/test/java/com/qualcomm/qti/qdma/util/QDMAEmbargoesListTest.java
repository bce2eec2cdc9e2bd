/*
 * Writes list files under files/Embargoes/EmbargoesList and sets the GSM operator code to check
 * QDMAEmbargoesIsDeviceInRegulatedArea. The tests cover matching by country or by country and
 * operator, keeping the last answer for unusable codes, and dropping a corrupted file and queueing
 * a new request. They also cover skipping the check-in while embargoed and fetching the list
 * through a check-in download. setUp builds one QDMAEmbargoesList per test and regulatedOn queries
 * that same instance, so earlier calls in a test affect later ones.
 */
package com.qualcomm.qti.qdma.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.TelephonyManager;

import com.qualcomm.qti.qdma.AppTestBase;
import com.qualcomm.qti.qdma.dropbox.Dropbox;

import dmstub.DmServer;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** The embargo decision from the network operator's MCC/MNC and the list file. */
public class QDMAEmbargoesListTest extends AppTestBase {
    private File list;
    private QDMAEmbargoesList embargoes;

    @Before
    public void setUp() {
        list = new File(app.getFilesDir(), "Embargoes/EmbargoesList");
        list.getParentFile().mkdirs();
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        embargoes = new QDMAEmbargoesList(app);
    }

    @Test
    public void networkIsMatchedAgainstTheListFile() throws Exception {
        // Each entry starts with ~. 310 alone covers every operator of that country, while
        // 311[10,20] covers only operators 10 and 20 of 311.
        writeList("EmbargoedMcc=~310~311[10,20]");
        assertTrue(regulatedOn("310260"));      // whole country
        assertTrue(regulatedOn("31110"));       // 5 digits: MCC 311, MNC 10
        assertFalse(regulatedOn("311030"));     // 6 digits: MNC 30 is not listed
        assertFalse(regulatedOn("312010"));

        writeList("EmbargoedMcc=310");          // not in the list format: the empty resource applies
        assertFalse(regulatedOn("310260"));
    }

    @Test
    public void anUnknownNetworkKeepsTheLastKnownState() throws Exception {
        writeList("EmbargoedMcc=~310");
        assertTrue(regulatedOn("310260"));
        // An empty code and the four-digit 3102 are not usable codes, so the answer stays true
        // from 310260; after 262010 it stays false the same way.
        assertTrue(regulatedOn(""));
        assertTrue(regulatedOn("3102"));
        assertFalse(regulatedOn("262010"));
        assertFalse(regulatedOn(""));
    }

    @Test
    public void aCorruptedListIsDroppedAndRequestedAgain() throws Exception {
        // A NUL byte makes the file count as corrupted. The answer is false, the file is deleted,
        // and a request file for client 100 is written.
        Files.write(list.toPath(), new byte[] {0, 'x', '\n'});
        assertFalse(regulatedOn("310260"));
        assertFalse(list.exists());
        assertTrue(Dropbox.getInstance().getClientDownloadFile("100", "100-1.0-EmbargoesList.key.0.req").exists());
    }

    @Test
    public void anEmbargoedDeviceSkipsTheCheckInUntilTheListIsDue() throws Exception {
        writeList("EmbargoedMcc=~310");
        assertTrue(regulatedOn("310260"));
        // Records the current time as the last periodic time, so the start's check-in is skipped
        // (status stays NONE) while its alarm stays armed.
        QDMAEmbargoesList.setLastPeriodicTime();
        wifi();
        idle(); // the start's check-in
        assertEquals(PeriodicCI.PCI_STATUS_NONE, PeriodicCI.getStatus());
        assertTrue(PeriodicCI.isAlarmActivated());
    }

    @Test
    public void theCheckInRequestsTheListAndItAppliesWhenItArrives() throws Exception {
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setNetworkOperator("310260");
        wifi();
        engineAtServer();
        DmServer.putFile("EmbargoesList", "EmbargoedMcc=~310\n".getBytes(StandardCharsets.UTF_8));
        DmServer.queue(entry("./Qcc/File/D", "1", "100", "EmbargoesList", DmServer.getFileUrl("EmbargoesList")),
                "Replace ./Qcc/File/D/1/V 1.0", "Replace ./Qcc/File/D/1/K EmbargoesList.key.1",
                "Exec ./Qcc/File/D 1 c1");

        // The start's check-in sends the refresh request, then the transfer result follows.
        awaitSessions(2);
        // The app's own request carries key.0 and the server's answer sets key.1. Once the list
        // arrives with 310 listed, the last broadcast sent is Feedback.DISABLED.
        assertTrue(DmServer.getRequests().get(0).contains(" key=EmbargoesList.key.0\n"));
        assertTrue(list.exists());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("com.qti.smq.Feedback.DISABLED", sent.get(sent.size() - 1).getAction());
    }

    private void writeList(String text) throws Exception {
        Files.write(list.toPath(), (text + "\n").getBytes(StandardCharsets.UTF_8));
    }

    private boolean regulatedOn(String networkOperator) {
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkOperator(networkOperator);
        return embargoes.QDMAEmbargoesIsDeviceInRegulatedArea();
    }
}
