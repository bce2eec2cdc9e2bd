package com.qualcomm.qti.qdma.authmgr.isvInterface;

import static com.qualcomm.qti.qdma.authmgr.IsvTestDevice.ISV_APP;
import static com.qualcomm.qti.qdma.authmgr.IsvTestDevice.PLATFORM_CERT;
import static com.qualcomm.qti.qdma.authmgr.IsvTestDevice.rows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.qualcomm.qti.innodme.DMEFacade;
import com.qualcomm.qti.qdma.AppTestBase;
import com.qualcomm.qti.qdma.authmgr.IsvTestDevice;
import com.qualcomm.qti.qdma.authmgr.services.IsvService;
import com.qualcomm.qti.qdma.collector.Collector;

import org.junit.Test;
import org.robolectric.Robolectric;

/** J14: an ISV app removed from the device loses its rows and its collectors' camps. */
public class IsvSetDBTest extends AppTestBase {

    @Test
    public void removedIsvAppLosesItsRowsAndCamps() throws Exception {
        IsvTestDevice.clearDatabase(app);
        IsvTestDevice.installPackages(app, true, PLATFORM_CERT);
        byte[] licence = "licence".getBytes();
        IIsvInterface.Stub.asInterface(Robolectric.buildService(IsvService.class).create().get()
                .onBind(new Intent())).sendLicense(new IIsvLicenseData(ISV_APP, "isv info",
                "Cpustats", 3, licence, licence.length, null, 0));
        DMEFacade.authStartCamp(IsvService.DEFAULT_SN, "1503"); // the engine runs its camp

        shadowOf(app.getPackageManager()).removePackage(ISV_APP);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_FULLY_REMOVED,
                Uri.parse("package:" + ISV_APP)));
        idle();

        assertEquals(0, rows(app, "IsvAppTbl", "name=?", ISV_APP));
        assertEquals(0, rows(app, "IsvLicenseTbl", null));
        assertEquals("NOT_EXIST", Collector.getCampStatus(1503));
    }
}
