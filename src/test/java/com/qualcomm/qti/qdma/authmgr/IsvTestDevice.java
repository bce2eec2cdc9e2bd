package com.qualcomm.qti.qdma.authmgr;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;

import com.qualcomm.qti.innodme.DMEFacade;
import com.qualcomm.qti.qdma.app.ApplicationManager;
import com.qualcomm.qti.qdma.authmgr.providers.SMQContract;
import com.qualcomm.qti.qdma.authmgr.providers.ServiceStatusOpenHelper;
import com.qualcomm.qti.qdma.util.PeriodicCIReceiver;

import dmstub.DmServer;

import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * The device the opt-in, provider and ISV tests run on: the packages whose signing certificates
 * the app looks up, and check-in sessions against the server stand-in.
 */
public final class IsvTestDevice {
    public static final String ISV_APP = "com.example.isv";
    public static final String SMQ_UI = "com.qualcomm.qti.smq";
    public static final String QCC = "com.qti.qcc";
    public static final byte[] PLATFORM_CERT = "platform certificate".getBytes();
    public static final byte[] ISV_CERT = "isv certificate".getBytes();

    private IsvTestDevice() {
    }

    /** This app and com.qti.qcc signed with the platform key, the UI app if asked, and the ISV app. */
    public static void installPackages(Context ctx, boolean withUi, byte[] isvCert) {
        install(ctx, ctx.getPackageName(), PLATFORM_CERT);
        install(ctx, QCC, PLATFORM_CERT);
        if (withUi) {
            install(ctx, SMQ_UI, PLATFORM_CERT);
        }
        install(ctx, ISV_APP, isvCert);
    }

    private static void install(Context ctx, String pkg, byte[] cert) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(new Signature[] {new Signature(cert)});
        shadowOf(ctx.getPackageManager()).installPackage(info);
    }

    /** The provider's database outlives a test (one helper per process): start each test empty. */
    public static void clearDatabase(Context ctx) {
        ServiceStatusOpenHelper helper = ServiceStatusOpenHelper.getInstance(ctx);
        helper.deleteAllTable(helper.getWritableDatabase());
        helper.getWritableDatabase().delete("smq_settings", null, null);
    }

    /** Rows of a provider table that match the selection. */
    public static int rows(Context ctx, String table, String selection, String... args) {
        Uri uri = Uri.withAppendedPath(SMQContract.CONTENT_URI, table);
        try (Cursor c = ctx.getContentResolver().query(uri, null, selection, args, null)) {
            return c.getCount();
        }
    }

    /** One int column of the collector row with this id, or null without a row. */
    public static Integer collector(Context ctx, int id, String column) {
        Uri uri = Uri.withAppendedPath(SMQContract.CONTENT_URI, "Collectors");
        try (Cursor c = ctx.getContentResolver().query(uri, new String[] {column},
                "collector_id=?", new String[] {String.valueOf(id)}, null)) {
            return c.moveToFirst() ? c.getInt(0) : null;
        }
    }

    /**
     * Runs one check-in session whose server answers with the given commands. The first one
     * brings the engine up (job 14, as MgmTreeService asks), points it at the server stand-in and
     * turns Wi-Fi on, which the start's own check-in waits for; later ones fire the check-in alarm.
     */
    public static String checkIn(ApplicationManager app, String... commands) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        int sessions = DmServer.getRequests().size();
        DmServer.queue(commands);
        if (!app.isDMEInitialzed()) {
            app.sendMainJob((short) 14, null);
            shadowOf(Looper.getMainLooper()).idle();
            DmServer.start();
            DMEFacade.mtreeSetNative("./DMAcc/AppAddr/Addr", DmServer.getDmUrl(), 4, false);
            ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
            NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
            shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        } else {
            ScheduledAlarm checkInAlarm = null;
            for (ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class))
                    .getScheduledAlarms()) {
                if (PeriodicCIReceiver.class.getName().equals(shadowOf(alarm.operation)
                        .getSavedIntent().getComponent().getClassName())) {
                    checkInAlarm = alarm;
                }
            }
            assertNotNull("no check-in alarm armed", checkInAlarm);
            checkInAlarm.operation.send();
        }
        // the session runs on the engine's thread, which the app starts (DMEFacade "THREAD")
        long end = System.currentTimeMillis() + 20000;
        while ((DmServer.getRequests().size() == sessions || sessionThreadAlive())
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return DmServer.getRequests().get(sessions);
    }

    private static boolean sessionThreadAlive() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getName().startsWith(DMEFacade.class.getName() + "$")) {
                return true;
            }
        }
        return false;
    }

    /** Ends what checkIn started. */
    public static void stop() {
        DMEFacade.exitEngineNative();
        DmServer.stop();
    }
}
