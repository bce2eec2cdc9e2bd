package com.qualcomm.qti.qdma.app;

import static android.net.NetworkCapabilities.TRANSPORT_CELLULAR;
import static android.net.NetworkCapabilities.TRANSPORT_WIFI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.qualcomm.qti.qdma.AppTestBase;
import com.qualcomm.qti.qdma.util.PeriodicCI;
import com.qualcomm.qti.qdma.util.PeriodicCIReceiver;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.time.Duration;

import dmstub.Engine;

/**
 * J17: the exit alarm reaches exitReceiver, which runs main job 15. The test never lets the app be
 * idle when the alarm fires: exitApp would end the process with System.exit.
 */
public class ExitReceiverTest extends AppTestBase {
    private static final long EXIT_DELAY = 10 * 60 * 1000L;

    @After
    public void stop() {
        Sessions.stop();
    }

    @Test
    public void exitAlarmArmedWhenIdleAndReArmedWhileBusy() throws Exception {
        Sessions.runJobs(app);
        Sessions.engineAtServer(app);
        Sessions.network(app, TRANSPORT_WIFI);
        Sessions.runJobs(app); // a check-in session; once it is done the app is idle
        ScheduledAlarm exit = Sessions.alarm(app, null, exitReceiver.class);
        assertEquals(SystemClock.elapsedRealtime() + EXIT_DELAY, exit.triggerAtTime);

        // Busy: the next check-in is due on cellular only and waits for Wi-Fi.
        Sessions.network(app, TRANSPORT_CELLULAR);
        Sessions.fire(app, Sessions.alarm(app, ".PERIODIC_CI_REGISTRATION", PeriodicCIReceiver.class));
        Sessions.runJobs(app);
        assertEquals(PeriodicCI.PCI_STATUS_PENDED, PeriodicCI.getStatus());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(EXIT_DELAY));
        Sessions.fire(app, exit);
        Sessions.runJobs(app);

        assertEquals(SystemClock.elapsedRealtime() + EXIT_DELAY,
                Sessions.alarm(app, null, exitReceiver.class).triggerAtTime);
        assertEquals("ACTIVE", Engine.getSystemData("QCC_STATUS"));
        assertTrue(app.isDMEInitialzed());
    }
}
