/*
 * Drives BootReceiver through boot broadcasts and checks what boot processing leaves behind:
 * app_status in the settings provider, the first-XTRA-request flag in the device-protected "pci"
 * preferences, and the app's boot-processed flag. The helpers write provisioning to
 * Settings.Global and operation mode to qcc.conf before boot runs. Two tests send the broadcasts
 * through the looper; the third calls new receiver objects directly, as Android delivers each
 * broadcast.
 */
package com.qualcomm.qti.qdma.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;

import com.qualcomm.qti.qdma.AppTestBase;
import com.qualcomm.qti.qdma.authmgr.providers.SMQContract.SMQSettingsContract;
import com.qualcomm.qti.qdma.dropbox.Dropbox;

import org.junit.Test;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/** Boot processing in BootReceiver. */
public class BootReceiverTest extends AppTestBase {
    /**
     * Tests set this key true first, so a change made by boot is visible.
     */
    private static final String FIRST_XTRA_REQUEST = "RAPReceivedFirstXTRAImmediateRequest";

    @Test
    public void bootOnProvisionedDevice() {
        setProvisioned(1);
        // The QDMA UI app is installed, so app_status is turned on.
        PackageInfo ui = new PackageInfo();
        ui.packageName = "com.qualcomm.qti.smq";
        ui.applicationInfo = new ApplicationInfo();
        ui.applicationInfo.packageName = ui.packageName;
        shadowOf(app.getPackageManager()).installPackage(ui);
        // commit writes synchronously, so the value is stored before the broadcasts run.
        pci().edit().putBoolean(FIRST_XTRA_REQUEST, true).commit();

        boot();

        assertEquals(1, appStatus());
        // Default true: reading false proves boot wrote false, not that the key was removed.
        assertFalse(pci().getBoolean(FIRST_XTRA_REQUEST, true));
        assertTrue(app.getBootProcessed());
    }

    @Test
    public void unprovisionedDeviceInModeThreeFinishesBootWhenProvisioned() throws IOException {
        // Mode 3 on an unprovisioned device is the case where boot waits for provisioning.
        setOperationMode3();
        setProvisioned(0);

        boot();

        assertFalse(app.getBootProcessed());
        Uri provisioned = Settings.Global.getUriFor(Settings.Global.DEVICE_PROVISIONED);
        // One observer on the provisioned setting: boot registered it instead of finishing.
        assertEquals(1, shadowOf(app.getContentResolver()).getContentObservers(provisioned).size());
        // The change notifies that observer; idle runs its callback on the main looper, which
        // completes boot.
        setProvisioned(1);
        idle();
        assertTrue(app.getBootProcessed());
    }

    /** Android makes a new receiver object for each broadcast (Robolectric keeps one). */
    @Test
    public void bootCompletedAfterLockedBootIsDroppedByANewReceiver() throws IOException {
        setOperationMode3();
        setProvisioned(0);

        // Fresh objects bypass Robolectric's reuse of one receiver, so no field carries from the
        // first call to the second.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));
        // Meanwhile the first immediate XTRA request is recorded (RequestAcceptPolicy).
        pci().edit().putBoolean(FIRST_XTRA_REQUEST, true).commit();
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        // Still true: the second receiver dropped BOOT_COMPLETED rather than running boot
        // processing, which clears it.
        assertTrue(pci().getBoolean(FIRST_XTRA_REQUEST, false));
    }

    /**
     * idle after each broadcast, so the locked-boot receiver finishes before BOOT_COMPLETED
     * arrives.
     */
    private void boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));
        idle();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
    }

    /** Operation mode as the device sets it: the conf file in the dropbox conf folder. */
    private void setOperationMode3() throws IOException {
        // FileWriter truncates qcc.conf, so the file holds only this line.
        try (FileWriter out = new FileWriter(conf())) {
            out.write("OperationMode:3\n");
        }
    }

    private static File conf() {
        return new File(Dropbox.getInstance().getConfDirectory(), "qcc.conf");
    }

    private void setProvisioned(int value) {
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, value);
    }

    /**
     * Opened through device-protected storage, which Android keeps apart from normal app storage.
     */
    private SharedPreferences pci() {
        return app.createDeviceProtectedStorageContext()
                .getSharedPreferences("pci", Context.MODE_PRIVATE);
    }

    private int appStatus() {
        ContentResolver resolver = app.getContentResolver();
        // Selects the row keyed app_status; moveToFirst fails the test if boot wrote none.
        try (Cursor c = resolver.query(SMQSettingsContract.CONTENT_URI, null, "key=?",
                new String[] {"app_status"}, null)) {
            assertTrue(c.moveToFirst());
            // getColumnIndexOrThrow throws if the value column is missing rather than reading
            // column -1.
            return c.getInt(c.getColumnIndexOrThrow(SMQSettingsContract.COL_VALUE));
        }
    }
}
