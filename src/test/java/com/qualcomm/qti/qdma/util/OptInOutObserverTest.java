/*
 * Before each test, installs the test packages with the platform certificate and clears the
 * collector database. The test then turns the Cpustats collectors on through the provider's call
 * and writes data_preference 1 and then 0. After each write it checks collector 1503's glb_opt
 * column, its camp status, its download folder and a pending upload meta.
 */
package com.qualcomm.qti.qdma.util;

import static com.qualcomm.qti.qdma.authmgr.IsvTestDevice.PLATFORM_CERT;
import static com.qualcomm.qti.qdma.authmgr.IsvTestDevice.collector;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;

import com.qualcomm.qti.qdma.AppTestBase;
import com.qualcomm.qti.qdma.authmgr.IsvTestDevice;
import com.qualcomm.qti.qdma.authmgr.providers.SMQContract;
import com.qualcomm.qti.qdma.authmgr.providers.SMQContract.SMQSettingsContract;
import com.qualcomm.qti.qdma.collector.Collector;
import com.qualcomm.qti.qdma.dropbox.Dropbox;

import org.junit.Before;
import org.junit.Test;

import java.io.File;

/** The user's data_preference, written through the provider, opts all collectors out or in. */
public class OptInOutObserverTest extends AppTestBase {
    private static final int CPU = 1503;

    @Before
    public void setUp() {
        IsvTestDevice.installPackages(app, true, PLATFORM_CERT);
        IsvTestDevice.clearDatabase(app);
    }

    @Test
    public void dataPreferenceOptsTheCollectorsOutAndIn() throws Exception {
        ContentResolver resolver = app.getContentResolver();
        resolver.call(SMQContract.CONTENT_URI, SMQContract.TURNON_COLLECTORS, "Cpustats", null);
        setDataPreference(1);
        // Preference 1 leaves glb_opt at 2; preference 0 below sets it to 1.
        assertEquals(2, (int) collector(app, CPU, "glb_opt"));
        assertEquals("RUNNING", Collector.getCampStatus(CPU));
        assertTrue(Dropbox.getInstance().getClientDownloadDirectory("" + CPU).exists());

        // An empty meta file named 9 in the upload meta folder; opting out must delete it along
        // with the collector's download folder.
        File meta = new File(Dropbox.getInstance().getUploadMetaDirectory(), "9");
        meta.getParentFile().mkdirs();
        meta.createNewFile();
        setDataPreference(0);
        assertEquals(1, (int) collector(app, CPU, "glb_opt"));
        assertEquals("NOT_EXIST", Collector.getCampStatus(CPU));
        assertFalse(Dropbox.getInstance().getClientDownloadDirectory("" + CPU).exists());
        assertFalse(meta.exists());
    }

    private void setDataPreference(int value) {
        ContentValues values = new ContentValues();
        values.put(SMQSettingsContract.COL_KEY, "data_preference");
        values.put(SMQSettingsContract.COL_VALUE, value);
        String[] key = {"data_preference"};
        // update returns the number of rows changed. Zero means no data_preference row exists yet,
        // so the same values are inserted instead.
        if (app.getContentResolver().update(SMQSettingsContract.CONTENT_URI, values, "key=?", key) == 0) {
            app.getContentResolver().insert(SMQSettingsContract.CONTENT_URI, values);
        }
        // Idling lets the setting change be handled before the caller asserts.
        idle();
    }
}
