package com.qualcomm.qti.qdma.util;

import static android.net.NetworkCapabilities.TRANSPORT_CELLULAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.qualcomm.qti.qdma.AppTestBase;
import com.qualcomm.qti.qdma.hb.http.QDMACookieManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Map;

import dmstub.DmServer;

/** The check-in alarms reach PeriodicCIReceiver, which runs main job 9 and its session. */
public class PeriodicCIReceiverTest extends AppTestBase {

    @Test
    public void checkInSessionSetsNextAlarmFromCheckInFreqAndWaitsForWifi() throws Exception {
        awaitIdle(); // the start's check-in finds no network and waits for one
        assertNotNull(alarm(PeriodicCIReceiver.class, ".PERIODIC_CI_WAITING_FOR_NETWORK"));
        String request = checkIn("Replace ./Qcc/Reg/Cfg/CheckInFreq 7200");

        String uuid = app.createDeviceProtectedStorageContext()
                .getSharedPreferences("pci", Context.MODE_PRIVATE).getString("uuid", null);
        assertTrue(request, request.startsWith("SessionType 9\n./DevInfo/DevId " + uuid + "\n"));
        assertTrue(request.contains("\n/Chip "));
        Map<?, ?> cookies = (Map<?, ?>) PersistentStore.get(QDMACookieManager.serialVersionUIDForQDMACookieManagerResID);
        assertEquals("DMSESSION=1", cookies.get("127.0.0.1"));
        ScheduledAlarm next = alarm(PeriodicCIReceiver.class, ".PERIODIC_CI_REGISTRATION");
        assertEquals(SystemClock.elapsedRealtime() + 7200 * 1000L, next.triggerAtTime);

        // Due on cellular only: the check-in waits for Wi-Fi for 20% of CheckInFreq, then takes cellular.
        network(TRANSPORT_CELLULAR);
        fire(next);
        awaitIdle();
        ScheduledAlarm wait = alarm(PeriodicCIReceiver.class, ".PERIODIC_CI_WAITING_FOR_NETWORK");
        assertEquals(SystemClock.elapsedRealtime() + 1440 * 1000L, wait.triggerAtTime);
        assertEquals(1, DmServer.getRequests().size());
        fire(wait);
        awaitIdle();
        assertEquals(2, DmServer.getRequests().size());
    }

    /** Wi-Fi comes as the network wait's alarm is delivered: one check-in runs, not two. */
    @Test
    public void checkInStartedByTheNetworkIsNotStartedAgainByTheWaitsAlarm() throws Exception {
        engineAtServer();
        idle(); // the start's check-in: no network
        wifi();
        app.sendBroadcast(new Intent(app, PeriodicCIReceiver.class)
                .setAction(app.getPackageName() + ".PERIODIC_CI_WAITING_FOR_NETWORK"));
        awaitSessions(1);
    }
}
