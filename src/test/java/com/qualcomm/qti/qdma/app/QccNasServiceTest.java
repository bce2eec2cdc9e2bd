/*
 * Writes an embargo list into the app's files folder, makes a GSM SIM ready and sends
 * SIM_STATE_CHANGED twice with different network operators, checking the last broadcast the app
 * sends each time.
 */
package com.qualcomm.qti.qdma.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.TelephonyManager;

import com.qualcomm.qti.qdma.AppTestBase;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** A SIM change tells the UI app whether the network the device is on is embargoed. */
public class QccNasServiceTest extends AppTestBase {

    @Test
    public void simReadyBroadcastsDisabledOnAnEmbargoedNetworkAndEnabledElsewhere() throws Exception {
        File list = new File(app.getFilesDir(), "Embargoes/EmbargoesList");
        // mkdirs makes the Embargoes folder if it is not there yet.
        list.getParentFile().mkdirs();
        Files.write(list.toPath(), "EmbargoedMcc=~310[260,270]\n".getBytes(StandardCharsets.UTF_8));
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);

        // 310260 is 310 followed by 260, one of the codes bracketed after 310 in the list, and
        // gets DISABLED; 310410 has 410 and gets ENABLED.
        assertEquals("com.qti.smq.Feedback.DISABLED", simChanged("310260").getAction());
        Intent enabled = simChanged("310410");
        assertEquals("com.qti.smq.Feedback.ENABLED", enabled.getAction());
        assertEquals("com.qualcomm.qti.smq", enabled.getPackage());
    }

    /** Sends SIM_STATE_CHANGED on the given network; returns the last broadcast the app sent. */
    private Intent simChanged(String networkOperator) {
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkOperator(networkOperator);
        app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED"));
        idle();
        // Sent broadcasts build up across calls, so only the last one answers this SIM change; the
        // app must have sent at least one.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }
}
