package com.qualcomm.qti.qdma.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.qualcomm.qti.innodme.DMEFacade;

import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPendingIntent;

import dmstub.DmServer;
import dmstub.Engine;

/** Drives the started app's jobs and sessions against the engine and server stand-ins. */
public final class Sessions {
    private Sessions() {
    }

    /** The device's network has internet access over this transport (NetworkCapabilities.TRANSPORT_*). */
    public static void network(ApplicationManager app, int transport) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        shadowOf(nc).addTransportType(transport);
        shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
    }

    /** Starts the server stand-in and the engine (main job 14), then points the tree at the server. */
    public static void engineAtServer(ApplicationManager app) throws Exception {
        DmServer.start();
        app.sendMainJob((short) 14, null);
        runJobs(app);
        DMEFacade.mtreeSetNative("./DMAcc/AppAddr/Addr", DmServer.getDmUrl(), 4, false);
    }

    /**
     * Runs the main looper until no job or session is left. The looper runs only while no session
     * thread is alive, so a job that a session posts starts after that session has ended.
     */
    public static void runJobs(ApplicationManager app) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        for (int quiet = 0; quiet < 3; Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("jobs still running after 30 s");
            }
            boolean session = sessionThreadAlive();
            if (!session) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            boolean busy = session || !shadowOf(Looper.getMainLooper()).isIdle();
            quiet = busy ? 0 : quiet + 1;
        }
    }

    /**
     * The engine counts a session, or a thread runs ActiveCareService's session request (or its
     * exception handler) or the engine's session (which ends the session in the app).
     */
    private static boolean sessionThreadAlive() {
        if (Engine.doNumberOfSessionsNative() > 0) {
            return true;
        }
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().endsWith("ActiveCareService$ProcessSessionRequest")
                        || frame.getClassName().equals(AppUncaughtExceptionHandler.class.getName())
                        || frame.getClassName().equals(Engine.class.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The alarm the app armed whose broadcast has this action (or, for null, this receiver), or null. */
    public static ScheduledAlarm alarm(ApplicationManager app, String action, Class<?> receiver) {
        AlarmManager am = app.getSystemService(AlarmManager.class);
        for (ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            Intent intent = ((ShadowPendingIntent) shadowOf(alarm.operation)).getSavedIntent();
            if (intent.getComponent().getClassName().equals(receiver.getName())
                    && (action == null || (app.getPackageName() + action).equals(intent.getAction()))) {
                return alarm;
            }
        }
        return null;
    }

    /** Delivers an alarm as AlarmManager does when it is due. */
    public static void fire(ApplicationManager app, ScheduledAlarm alarm) {
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(alarm);
    }

    /** Stops what a test started: the engine and the server stand-in. */
    public static void stop() {
        DMEFacade.exitEngineNative();
        DmServer.stop();
    }
}
