/*
 * Binds IsvService through its AIDL interface and registers a callback that records each answer as
 * the command type and status. Each test checks that answer list along with database rows and camp
 * status. A licence from an app installed with the platform certificate is recorded with answer 0.
 * One from an app installed with the ISV certificate gets -1 and leaves every table empty. The
 * opt-out and reference-command tests build on an accepted licence.
 */
package com.qualcomm.qti.qdma.authmgr.services;

import static com.qualcomm.qti.qdma.authmgr.IsvTestDevice.ISV_APP;
import static com.qualcomm.qti.qdma.authmgr.IsvTestDevice.ISV_CERT;
import static com.qualcomm.qti.qdma.authmgr.IsvTestDevice.PLATFORM_CERT;
import static com.qualcomm.qti.qdma.authmgr.IsvTestDevice.collector;
import static com.qualcomm.qti.qdma.authmgr.IsvTestDevice.licence;
import static com.qualcomm.qti.qdma.authmgr.IsvTestDevice.rows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;


import com.qualcomm.qti.innodme.DMEFacade;
import com.qualcomm.qti.qdma.AppTestBase;
import com.qualcomm.qti.qdma.authmgr.IsvTestDevice;
import com.qualcomm.qti.qdma.authmgr.isvInterface.IIsvInterface;
import com.qualcomm.qti.qdma.authmgr.isvInterface.IIsvStateCallback;
import com.qualcomm.qti.qdma.collector.Collector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


/** IsvService bound through IIsvInterface, each command answered through the callback. */
public class IsvServiceTest extends AppTestBase {
    /**
     * This is the collector id whose row and camp the tests check after a licence and after opting
     * out of Cpustats.
     */
    private static final int CPU = 1503;
    /**
     * Answers are stored as strings such as "OPTIN_CMD 0", in the order the callback receives
     * them.
     */
    private final List<String> answers = new ArrayList<>();
    private final IIsvStateCallback callback = new IIsvStateCallback.Stub() {
        @Override
        public void onIsvStateChanged(String cmdType, int status) {
            answers.add(cmdType + " " + status);
        }
    };
    private IIsvInterface isv;

    @Before
    public void setUp() throws Exception {
        IsvTestDevice.clearDatabase(app);
        // the device has no trust-zone access service for the Mink socket
        shadowOf(app).declareActionUnbindable(
                "com.qualcomm.qti.qms.service.trustzoneaccess.TZAccessService");
        // The callback is registered for ISV_APP, the package the licences and commands name, and
        // tearDown unregisters it after each test.
        isv = IsvTestDevice.bindIsvService();
        isv.registerCallback(callback, ISV_APP);
    }

    @After
    public void tearDown() throws Exception {
        isv.unregisterCallback(callback);
    }

    @Test
    public void licenceOfAnAppSignedLikeThisOneIsRecordedWithoutCheck() throws Exception {
        IsvTestDevice.installPackages(app, true, PLATFORM_CERT);
        // No idle() follows here, so the answer and rows must already exist when sendLicense
        // returns; the refused case below does idle before it checks.
        isv.sendLicense(licence());
        assertEquals(Arrays.asList("OPTIN_CMD 0"), answers);
        assertEquals(1, rows(app, "IsvAppTbl", "name=? AND appInfo=?", ISV_APP, "isv info"));
        assertEquals(1, rows(app, "IsvLicenseTbl", "LicenseSN=?", IsvService.DEFAULT_SN));
        assertEquals(1, rows(app, "Collectors", "collector_id=?", "" + CPU));
    }

    @Test
    public void licenceOfAnotherSignerIsRefusedByTheLicenceCheck() throws Exception {
        IsvTestDevice.installPackages(app, true, ISV_CERT);
        isv.sendLicense(licence());
        idle();
        assertEquals(Arrays.asList("OPTIN_CMD -1"), answers);
        for (String table : new String[] {"IsvAppTbl", "IsvLicenseTbl", "Collectors"}) {
            assertEquals(table, 0, rows(app, table, null));
        }
    }

    @Test
    public void optOutStopsTheAppsCollectors() throws Exception {
        IsvTestDevice.installPackages(app, true, PLATFORM_CERT);
        isv.sendLicense(licence());
        // Starting the camp gives the opt-out a running camp to stop, so NOT_EXIST afterwards
        // shows that the opt-out ended it.
        DMEFacade.authStartCamp(IsvService.DEFAULT_SN, "" + CPU); // the engine runs its camp

        isv.sendCmd(ISV_APP, "OPTOUT_CMD", "Cpustats");
        assertEquals(Arrays.asList("OPTIN_CMD 0", "OPTOUT_CMD 0"), answers);
        // After the opt-out, the collector's row holds 1 in its isv_opt column.
        assertEquals(1, (int) collector(app, CPU, "isv_opt"));
        assertEquals("NOT_EXIST", Collector.getCampStatus(CPU));
    }

    @Test
    public void otherBuildsAnswerReferenceCommandsAsUndefined() throws Exception {
        IsvTestDevice.installPackages(app, true, PLATFORM_CERT);
        isv.sendLicense(licence());
        // KILL_ALL_CMD must come back as UNDEFINED with status 0 and leave the app's row in place.
        isv.sendCmd(ISV_APP, "KILL_ALL_CMD", null);
        assertEquals(Arrays.asList("OPTIN_CMD 0", "UNDEFINED 0"), answers);
        assertEquals(1, rows(app, "IsvAppTbl", "name=?", ISV_APP));
    }
}
