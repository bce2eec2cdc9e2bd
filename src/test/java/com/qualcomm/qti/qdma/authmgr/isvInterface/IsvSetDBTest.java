/*
 * Checks what happens when a licensed ISV app is removed: its package leaves the Robolectric
 * package manager and the full-removal broadcast is sent. The test then expects the app's rows,
 * every licence row and the camp of collector 1503 to be gone.
 */
package com.qualcomm.qti.qdma.authmgr.isvInterface;

import static com.qualcomm.qti.qdma.authmgr.IsvTestDevice.ISV_APP;
import static com.qualcomm.qti.qdma.authmgr.IsvTestDevice.rows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.qualcomm.qti.qdma.AppTestBase;
import com.qualcomm.qti.qdma.authmgr.IsvTestDevice;
import com.qualcomm.qti.qdma.collector.Collector;

import org.junit.Test;

/** An ISV app removed from the device loses its rows and its collectors' camps. */
public class IsvSetDBTest extends AppTestBase {

    @Test
    public void removedIsvAppLosesItsRowsAndCamps() throws Exception {
        IsvTestDevice.licensedIsvApp(app);

        shadowOf(app.getPackageManager()).removePackage(ISV_APP);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_FULLY_REMOVED,
                Uri.parse("package:" + ISV_APP)));
        // This runs the queued work, so the broadcast has been handled before the tables and camp
        // status are read.
        idle();

        assertEquals(0, rows(app, "IsvAppTbl", "name=?", ISV_APP));
        assertEquals(0, rows(app, "IsvLicenseTbl", null));
        assertEquals("NOT_EXIST", Collector.getCampStatus(1503));
    }
}
