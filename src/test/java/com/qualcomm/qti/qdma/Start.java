package com.qualcomm.qti.qdma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;

import com.qualcomm.qti.innodme.DMEFacade;
import com.qualcomm.qti.qdma.app.ActiveCareService;
import com.qualcomm.qti.qdma.app.ApplicationManager;
import com.qualcomm.qti.qdma.dropbox.Dropbox;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import dmstub.DmServer;
import dmstub.Engine;

/**
 * The start: the app in its host, as a device with the app installed boots and gets Wi-Fi.
 * Run with {@code mvn -B -q test -Dtest=Start} (add {@code -Dstart.log=true} for the app's log);
 * the normal test run does not include it. Prints what happened.
 */
public class Start extends AppTestBase {

    /**
     * Runs once before the test, so when the system property start.log is "true" the app's own log
     * goes to standard output from the start on.
     */
    @BeforeClass
    public static void log() {
        if (Boolean.getBoolean("start.log")) {
            ShadowLog.stream = System.out;
        }
    }

    @Test
    public void start() throws Exception {
        Context ctx = app;
        // One shadow is read twice below, so the two alarm listings show what changed between
        // provisioning and the end of the session.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
        say("app      ro.vendor.qti.va_aosp.support=1; ApplicationManager.onCreate ran the start: "
                + (ApplicationManager.getHandler() != null));
        say("         dropbox " + Dropbox.getInstance().getRootDirectory() + ", QCC_STATUS "
                + Engine.getSystemData("QCC_STATUS"));
        // Only queued so far: nothing has run the looper yet, so hasMessages still finds message
        // 9.
        say("         first check-in: PeriodicCI.start posted main job 9 (first run, no sw_ver stored): "
                + ActiveCareService.getJobMainHandler().hasMessages(9));

        // Set before the boot broadcasts, so BootReceiver sees a provisioned device when it runs.
        Settings.Global.putInt(ctx.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
        say("device   provisioned (Settings.Global.DEVICE_PROVISIONED 1), no network yet");
        idle();
        say("job 9    waits for a network: " + describe(alarms));

        // Each broadcast is followed by idle, so its receiver has run before the next one is sent.
        ctx.sendBroadcast(new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));
        idle();
        ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        say("boot     LOCKED_BOOT_COMPLETED, BOOT_COMPLETED -> BootReceiver: boot processed "
                + app.getBootProcessed());

        engineAtServer();
        String url = DmServer.getDmUrl();
        say("engine   main job 14: initialised " + app.isDMEInitialzed() + ", nodes from "
                + "assets/dme/dme_main.tre; server stand-in " + url + " in ./DMAcc/AppAddr/Addr");
        // Queued before Wi-Fi comes up: nothing has run the looper since engineAtServer, and the
        // session that reads this answer is the one the network callback starts.
        DmServer.queue("Replace ./Qcc/Reg/Cfg/CheckInFreq 86400");
        say("server   answer queued: Replace ./Qcc/Reg/Cfg/CheckInFreq 86400");

        // Wall-clock time, so the printed duration includes the real 10 ms sleeps of the polling
        // in awaitSessions.
        long t0 = System.currentTimeMillis();
        wifi();
        say("network  Wi-Fi up -> PeriodicCI network callback -> checkRun -> main job 9");
        awaitSessions(1);
        say("session  ended (reportStatus 2) after " + (System.currentTimeMillis() - t0)
                + " ms; the request the server recorded:");
        List<String> requests = DmServer.getRequests();
        for (String line : requests.get(0).split("\n")) {
            say("           " + line);
        }
        // Reads back the value the queued Replace command wrote, showing the answer reached the
        // tree.
        say("tree     ./Qcc/Reg/Cfg/CheckInFreq = "
                + DMEFacade.mtreeGetNative("./Qcc/Reg/Cfg/CheckInFreq"));
        say("status   QCC_STATUS " + Engine.getSystemData("QCC_STATUS"));
        say("alarms   " + describe(alarms));
        say("events   " + String.join(", ", events()));
        say("end      the run stops here: exitApp and AppUncaughtExceptionHandler call System.exit");

        assertEquals(1, requests.size());
        // The session type in the first line ties this request to main job 9, posted at start.
        assertTrue(requests.get(0).startsWith("SessionType 9\n"));
    }

    /**
     * Lists each alarm by its intent's action, or the receiver's short class name when the action
     * is null, with the seconds left against elapsedRealtime; integer division truncates, so
     * 86,399,500 ms shows as 86399 s. An empty schedule gives "no alarm".
     */
    private static String describe(ShadowAlarmManager alarms) {
        StringBuilder s = new StringBuilder();
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(a.operation).getSavedIntent();
            String what = intent.getAction() != null ? intent.getAction()
                    : intent.getComponent().getShortClassName();
            // The separator goes before every entry but the first, found by the builder still
            // being empty.
            s.append(s.length() == 0 ? "" : "; ").append("alarm ").append(what).append(" in ")
                    .append((a.getTriggerAtMs() - SystemClock.elapsedRealtime()) / 1000)
                    .append(" s");
        }
        return s.length() == 0 ? "no alarm" : s.toString();
    }

    /**
     * Takes the text after "eventId " up to the next comma in each QCCEventLogger message, so
     * "eventId 12, x" gives "12"; the messages come from ShadowLog's in-memory record, whether or
     * not start.log streamed them.
     */
    private static List<String> events() {
        List<String> names = new java.util.ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("QCCEventLogger")) {
            int at = item.msg.indexOf("eventId ");
            names.add(item.msg.substring(at + 8, item.msg.indexOf(',', at)));
        }
        return names;
    }

    /**
     * Always prints, whatever start.log says; that property only adds the app's own log.
     */
    private static void say(String line) {
        System.out.println(line);
    }
}
