package com.qualcomm.qti.qdma.util;

import static android.net.NetworkCapabilities.TRANSPORT_CELLULAR;
import static android.net.NetworkCapabilities.TRANSPORT_WIFI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;

import com.qualcomm.qti.qdma.AppTestBase;
import com.qualcomm.qti.qdma.app.Sessions;
import com.qualcomm.qti.qdma.hb.http.QDMACookieManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Map;

import dmstub.DmServer;

/** J3: the check-in alarms reach PeriodicCIReceiver, which runs main job 9 and its session. */
public class PeriodicCIReceiverTest extends AppTestBase {

    @After
    public void stop() {
        Sessions.stop();
    }

    @Test
    public void checkInSessionSetsNextAlarmFromCheckInFreqAndWaitsForWifi() throws Exception {
        Sessions.runJobs(app); // the start's check-in finds no network and waits for one
        assertNotNull(Sessions.alarm(app, ".PERIODIC_CI_WAITING_FOR_NETWORK", PeriodicCIReceiver.class));
        Sessions.engineAtServer(app);
        DmServer.queue("Replace ./Qcc/Reg/Cfg/CheckInFreq 7200");
        Sessions.network(app, TRANSPORT_WIFI);
        Sessions.runJobs(app);

        String request = DmServer.getRequests().get(0);
        String uuid = app.createDeviceProtectedStorageContext()
                .getSharedPreferences("pci", Context.MODE_PRIVATE).getString("uuid", null);
        assertTrue(request, request.startsWith("SessionType 9\n./DevInfo/DevId " + uuid + "\n"));
        assertTrue(request.contains("\n/Chip "));
        Map<?, ?> cookies = (Map<?, ?>) PersistentStore.get(QDMACookieManager.serialVersionUIDForQDMACookieManagerResID);
        assertEquals("DMSESSION=1", cookies.get("127.0.0.1"));
        ScheduledAlarm next = Sessions.alarm(app, ".PERIODIC_CI_REGISTRATION", PeriodicCIReceiver.class);
        assertEquals(SystemClock.elapsedRealtime() + 7200 * 1000L, next.triggerAtTime);

        // Due on cellular only: the check-in waits for Wi-Fi for 20% of CheckInFreq, then takes cellular.
        Sessions.network(app, TRANSPORT_CELLULAR);
        Sessions.fire(app, next);
        Sessions.runJobs(app);
        ScheduledAlarm wait = Sessions.alarm(app, ".PERIODIC_CI_WAITING_FOR_NETWORK", PeriodicCIReceiver.class);
        assertEquals(SystemClock.elapsedRealtime() + 1440 * 1000L, wait.triggerAtTime);
        assertEquals(1, DmServer.getRequests().size());
        Sessions.fire(app, wait);
        Sessions.runJobs(app);
        assertEquals(2, DmServer.getRequests().size());
    }
}
