package com.qualcomm.qti.qdma.app;

import static android.net.NetworkCapabilities.TRANSPORT_CELLULAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.qualcomm.qti.qdma.AppTestBase;
import com.qualcomm.qti.qdma.util.PeriodicCI;
import com.qualcomm.qti.qdma.util.PeriodicCIReceiver;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.time.Duration;

import dmstub.Engine;

/**
 * The exit alarm reaches exitReceiver, which runs main job 15. The test never lets the app be
 * idle when the alarm fires: exitApp would end the process with System.exit.
 */
public class ExitReceiverTest extends AppTestBase {
    private static final long EXIT_DELAY = 10 * 60 * 1000L;

    @Test
    public void exitAlarmArmedWhenIdleAndReArmedWhileBusy() throws Exception {
        checkIn(); // once it is done the app is idle
        ScheduledAlarm exit = alarm(exitReceiver.class, null);
        assertEquals(SystemClock.elapsedRealtime() + EXIT_DELAY, exit.triggerAtTime);

        // Busy: the next check-in is due on cellular only and waits for Wi-Fi.
        network(TRANSPORT_CELLULAR);
        fire(alarm(PeriodicCIReceiver.class, ".PERIODIC_CI_REGISTRATION"));
        awaitIdle();
        assertEquals(PeriodicCI.PCI_STATUS_PENDED, PeriodicCI.getStatus());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(EXIT_DELAY));
        fire(exit);
        awaitIdle();

        assertEquals(SystemClock.elapsedRealtime() + EXIT_DELAY,
                alarm(exitReceiver.class, null).triggerAtTime);
        assertEquals("ACTIVE", Engine.getSystemData("QCC_STATUS"));
        assertTrue(app.isDMEInitialzed());
    }
}
