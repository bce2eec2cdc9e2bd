/*
 * Drives a device check-in after setting up a licensed ISV app, then checks what the check-in
 * request reports and which rows of the ISV tables remain. The first test backdates the licence
 * expiry. The second adds an app row for a package that is not installed.
 */
package com.qualcomm.qti.qdma.util;

import static com.qualcomm.qti.qdma.authmgr.IsvTestDevice.ISV_APP;
import static com.qualcomm.qti.qdma.authmgr.IsvTestDevice.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.net.Uri;

import com.qualcomm.qti.qdma.AppTestBase;
import com.qualcomm.qti.qdma.authmgr.IsvTestDevice;
import com.qualcomm.qti.qdma.authmgr.providers.SMQContract;
import com.qualcomm.qti.qdma.authmgr.providers.SMQContract.SMQPfmOwnerContract;
import com.qualcomm.qti.qdma.collector.Collector;

import org.junit.Test;

/**
 * The check-in reports the ISV licences and drops an expired one with its app, and the app
 * that is no longer installed.
 */
public class QccLicenseListGenTest extends AppTestBase {

    @Test
    public void checkInReportsTheLicencesAndDropsAnExpiredOne() throws Exception {
        IsvTestDevice.licensedIsvApp(app);
        ContentValues expired = new ContentValues();
        // 1000 ms after the epoch is long past, so at check-in the licence counts as expired.
        expired.put(SMQPfmOwnerContract.COL_EXPIRATION, "1000"); // ms since the epoch
        // A null selection updates every owner row, so each licence set up earlier gets the past
        // expiry.
        app.getContentResolver().update(SMQPfmOwnerContract.CONTENT_URI, expired, null, null);

        String request = checkIn();
        assertTrue(request, request.contains("\"appName\":\"" + ISV_APP + "\"")
                && request.contains("\"appInfo\":\"isv info\""));
        // The expired licence is removed together with its app row, leaving the licence table
        // empty.
        assertEquals(0, rows(app, "IsvAppTbl", "name=?", ISV_APP));
        assertEquals(0, rows(app, "IsvLicenseTbl", null));
        assertEquals("NOT_EXIST", Collector.getCampStatus(1503));
    }

    @Test
    public void checkInDropsAnIsvAppThatIsNoLongerInstalled() throws Exception {
        IsvTestDevice.licensedIsvApp(app);
        ContentValues gone = new ContentValues();
        gone.put("name", "com.example.gone");
        // Only the name is set, and no such package is installed, which the check-in must detect.
        app.getContentResolver().insert(Uri.withAppendedPath(SMQContract.CONTENT_URI, "IsvAppTbl"), gone);

        checkIn();
        assertEquals(0, rows(app, "IsvAppTbl", "name=?", "com.example.gone"));
        // The installed licensed app stays, so only the missing package is dropped.
        assertEquals(1, rows(app, "IsvAppTbl", "name=?", ISV_APP));
    }
}
