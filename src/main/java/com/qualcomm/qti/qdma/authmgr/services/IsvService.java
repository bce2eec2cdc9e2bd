/*
 * Runs a bound Android service that handles opt-in, opt-out and collector commands from client
 * apps, identifying each app by the SHA-256 of its signing certificate. onBind hands out one
 * shared static IsvInterfaceImpl, and every result goes back through its broadcastToStatusCb as a
 * status code, command name and package. An opt-in starts in handleLicense. Apps signed with the
 * same certificate as this app are installed at once under the default serial; all others go to
 * QccPFMLicenseClientManager for checking. handleLicenseValid and handleFilure then finish the
 * request using the license fields that handleLicense stored in static state. Installs write
 * records through IsvSetDB and start campaigns through DMEFacade.
 */
package com.qualcomm.qti.qdma.authmgr.services;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.IBinder;

import com.qualcomm.qti.innodme.DMEFacade;
import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qcceventlog.EventLogger;
import com.qualcomm.qti.qcceventlog.QCCEventLog;
import com.qualcomm.qti.qcceventlog.QccsEvents;
import com.qualcomm.qti.qdma.app.ApplicationManager;
import com.qualcomm.qti.qdma.authmgr.isvInterface.IIsvLicenseData;
import com.qualcomm.qti.qdma.authmgr.isvInterface.IsvInterfaceImpl;
import com.qualcomm.qti.qdma.authmgr.isvInterface.IsvSetDB;
import com.qualcomm.qti.qdma.authmgr.pfmlicense.QccPFMHeader;
import com.qualcomm.qti.qdma.authmgr.pfmlicense.QccPFMLicenseClientManager;
import com.qualcomm.qti.qdma.authmgr.providers.OptedStatusHandle;
import com.qualcomm.qti.qdma.dme.DMENativeInterface;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Formatter;

public class IsvService extends Service {
    private static final String LOG_TAG = "isvService";

    private static final String OPTIN_CMD =  "OPTIN_CMD";
    private static final String OPTOUT_CMD =  "OPTOUT_CMD";
    public static final String QCC_PACKAGE = "com.qti.qcc";
    public static final String QCC_SMQ_PACKAGE = "com.qualcomm.qti.smq";
    /**
     * One static binder instance is returned by every successful onBind and carries every status
     * callback, so all bound clients share it and its callback registrations.
     */
    private static IsvInterfaceImpl interfaceImpl = new IsvInterfaceImpl();
    /**
     * The opt-in type of the pending license request. Like the fields below it, handleLicense sets
     * it and later steps read it, so there is one pending request at a time and a new
     * handleLicense overwrites it.
     */
    private static int optInType;

    private static final String KILL_ALL_CMD =  "KILL_ALL_CMD";
    private static final String KILL_COLLECTOR_CMD =  "KILL_COLLECTOR_CMD";
    private static final String TURNON_COLLECTOR_CMD =  "TURNON_COLLECTOR_CMD";
    private static final String COLLECTOR_INFO_CMD =  "COLLECTOR_INFO_CMD";
    private static final String COLLECTOR_START_CMD = "START_CMD";
    /**
     * This serial is used when an install skips license validation: TURNON_COLLECTOR_CMD and
     * opt-ins from apps with the same signer as this app.
     */
    public static final String DEFAULT_SN = "6200973500040802880";
    public static final String DEFAULT_SN_HEX = "560E488B4B8AF240";

    private static String collectorList;
    private static String appInfo;
    private static String isvAppPkgName;
    private static byte[] isvLicenseData = null;
    private static byte[] isvAppHashData = null;
    /**
     * Result codes sent to clients as the first argument of broadcastToStatusCb. Only OK and
     * CMD_LICENSE_CHECK_FAILED are sent in the code shown.
     */
    public static final int CMD_OK = 0;
    public static final int CMD_LICENSE_CHECK_FAILED = -1;
    public static final int CMD_LICENSE_NOTSUPPORT_DB_FAILED = -2;

    /**
     * Event codes passed to handleFilure. Only the mink-connection, license-buffer and install
     * failures produce a callback there.
     */
    public static final int CMD_EVENT_SEND_CMD =  701;
    public static final int CMD_EVENT_SEND_LICENSE = 702;
    public static final int CMD_EVENT_MINK_CONN_FAILED = 703;
    public static final int CMD_EVENT_CHECK_LICENSE_BUF_FAILED = 704;
    public static final int CMD_EVENT_INSTALL_LICENSE_FAILED = 705;
    public static final int CMD_EVENT_LICENSE_VALIDATION_SUCCESS = 706;
    public static final int CMD_EVENT_TEST_2 = 710;

    @Override
    public void onCreate() {
        Log.d(LOG_TAG, "onCreate");
        super.onCreate();
   }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
       // START_STICKY asks the system to recreate the service if it is killed while started.
       return START_STICKY;
    }

    @Override
    public void onDestroy() {
       Log.d(LOG_TAG, "onDestroy");
       super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
       Log.d(LOG_TAG, "onUnbind()");
       return super.onUnbind(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
       Log.d(LOG_TAG, "onBind()");
       // When the application reports it is not OK to run, onBind returns null, so binding yields
       // no interface and no command can reach the static handlers.
       ApplicationManager appMgr =(ApplicationManager) ApplicationManager.getContext();
       if(!appMgr.isOkToRun())
          return null;
       return interfaceImpl;
    }

    /**
     * Hashes only the first entry of getApkContentsSigners and returns the 32-byte digest, or null
     * when the package is not installed or SHA256 is unavailable. The hex text built here is only
     * logged. Callers use the same lowercase "%02x" per-byte form as a key, so bytes 0x0A 0xFF
     * become "0aff".
     */
    public static byte[] getSignatureSha256(String packageName) {
        Log.i(LOG_TAG, "getSignatureSha256 : " + packageName);
        byte[] digest = null;
        try {
        PackageManager pm = ApplicationManager.getContext().getPackageManager();
        PackageInfo packageInfo = pm.getPackageInfo(packageName,
                    PackageManager.GET_SIGNING_CERTIFICATES);
        //Get Signatures
            android.content.pm.SigningInfo sign = packageInfo.signingInfo;
            Signature[] signature = sign.getApkContentsSigners();
            MessageDigest md = MessageDigest.getInstance("SHA256");
            md.update(signature[0].toByteArray());
            digest = md.digest();
            Formatter formatter = new Formatter();
            for (byte b : digest) {
                formatter.format("%02x", b);
            }
            Log.d(LOG_TAG, "signature-sha256 digest : " + formatter.toString());
        }
        catch(PackageManager.NameNotFoundException | NoSuchAlgorithmException e){
            e.printStackTrace();
        }

        return digest;
    }

    /**
     * Writes the collector record straight to IsvSetDB under the given serial, without parsing a
     * license header or starting a campaign. The feature list is null and expiration is passed as
     * given (0 from both callers). The result is always 0.
     */
    public static int authPfmLicenseInstall(String isvAppName, String collectorList, String licenseSN,
                byte[] isvAppHash, int nIsvAppHashLen, int optInType, String appInfo, long expiration) {

        int status = 0;
        ArrayList<String> featuresids = null;
        Formatter formatter = new Formatter();
        // Hex-encodes the signer digest as the app key, matching the key format that handleCmd
        // uses to look up a stored serial on opt-out.
        for (byte b : isvAppHash) {
            formatter.format("%02x", b);
        }
        String appHash = formatter.toString();

        StringBuffer logMsg = new StringBuffer("QccAuthPfmLicenseInstall, package: ");
            logMsg.append(isvAppName).append(", licenseSN:").append(licenseSN);
        Log.d(LOG_TAG, logMsg.toString());

        IsvSetDB cmdSetDB = IsvSetDB.getInstance();
        cmdSetDB.setDBfromPfmLicense(ApplicationManager.getContext(), isvAppName, collectorList,
        expiration, featuresids, licenseSN, formatter.toString(), optInType, appInfo, appHash);

        return status;
    }

    /**
     * Installs a validated license. It reads the license header, derives a decimal serial, stores
     * the record, then starts the collection campaign for the listed collectors. It returns -1
     * only when no serial source exists; otherwise it returns 0.
     */
    public static int authPfmLicenseInstall(String isvAppName, String collectorList, byte[] data,
                int nLength, byte[] isvAppHash, int nIsvAppHashLen, String isvHashedId, int optInType,
                String appInfo, String expiration) {

    int status = 0;
    QccPFMHeader parseHeader = QccPFMHeader.getInstance();
    ArrayList<String> featuresids = null;
    String licenseHash;
    String licenseHashDecimal;
    String serialNum = "";
    String dataStr = new String(data, StandardCharsets.UTF_8);
    // The JSON header is taken as the text up to and including the first '}'. If there is no '}',
    // idx + 1 is 0 and the header is empty.
    int idx = dataStr.indexOf("}");
    String headerPart = dataStr.substring(0, idx + 1);
    Log.d(LOG_TAG, "QccAuthPfmLicenseInstall(), data-hedarPart: " + headerPart);
    InputStream is = new ByteArrayInputStream(headerPart.getBytes());
    if(true == parseHeader.readJsonStream(is)) {
       Log.d(LOG_TAG, "readJsonStream success");
       featuresids = parseHeader.getFeaturesIds();
       serialNum = parseHeader.getSerialNum();
    } else
        Log.w(LOG_TAG, "readJsonStream failed");

    // Picks the hash source. A caller-supplied isvHashedId (the hex serial from
    // handleLicenseValid) wins over the header's serial number. With neither, the method returns
    // -1 before anything is stored or started.
    if(null != isvHashedId) {
        Log.d(LOG_TAG, "isvHashedId input with serial byte");
        licenseHash = parseHeader.generate64HashKey(isvHashedId);
    } else if (serialNum.length() > 0) {
        Log.d(LOG_TAG, "isvHashedId input, serialNum: " + serialNum);
        licenseHash = parseHeader.generate64HashKey(serialNum);
    } else
        return -1;

    // Reads the hash key as hexadecimal and stores it in decimal, so "ff" becomes "255".
    // BigInteger keeps the full value whatever its length, and text that is not hex throws
    // NumberFormatException.
    licenseHashDecimal = new BigInteger(licenseHash, 16).toString();
    Formatter formatter = new Formatter();
    for (byte b : isvAppHash) {
        formatter.format("%02x", b);
    }
    String appHash = formatter.toString();
    StringBuffer logMsg = new StringBuffer("QccAuthPfmLicenseInstall, appHash: ");
        logMsg.append(appHash).append(", licenseSN:").append(licenseHash)
        .append(", decimal:").append(licenseHashDecimal);
    Log.d(LOG_TAG, logMsg.toString());
    // The header parser turns the expiration text into the long value stored with the record.
    long expiry = parseHeader.getExpiryDate(expiration);
    Log.d(LOG_TAG, "expiration: " + expiry);

    IsvSetDB cmdSetDB = IsvSetDB.getInstance();
    // The record is keyed by the decimal serial and the app hash. Opt-out later looks the serial
    // up by that hash to stop the campaign.
    cmdSetDB.setDBfromPfmLicense(ApplicationManager.getContext(), isvAppName, collectorList, expiry,
       featuresids, licenseHashDecimal, formatter.toString(), optInType, appInfo, appHash);

    OptedStatusHandle optedHandler = OptedStatusHandle.getInstance();
    // convertListId turns the client's collector list into the ID form used for both the campaign
    // start and the monitoring call. initInterface is called before authStartCamp, as it is before
    // authStopCamp on opt-out.
    String startList = optedHandler.convertListId(collectorList);
    DMENativeInterface.initInterface();
    DMEFacade.authStartCamp(licenseHashDecimal, startList);

    cmdSetDB.collectorMonitoring(startList);
    return status;
    }


    /**
     * Dispatches client commands. OPTOUT_CMD works on any device; the kill, turn-on and info
     * commands run only when IS_QUALCOMM_DEVICE is set. A null or unknown command, or a
     * device-gated command on another device, gets a CMD_OK callback named "UNDEFINED".
     */
    public static void handleCmd(String caller, String cmd, String collectorList) {

        IsvSetDB cmdSetDB = IsvSetDB.getInstance();
        if(null != cmd && cmd.equals(OPTOUT_CMD)) {
            Log.d(LOG_TAG, "OPTOUT_CMD ISV: " + caller + ", collectorList: " + collectorList);
            // The campaign is stopped only if the caller's signature resolves and a serial is
            // stored for its hash. The collectors are still disabled, and the callback and opt-out
            // event still sent, when either lookup fails.
            byte [] appSignature = getSignatureSha256(caller);
            if(null != appSignature){
                Formatter formatter = new Formatter();
                    for (byte b : appSignature) {
                        formatter.format("%02x", b);
                    }
                    String appHash = formatter.toString();
                    String getLicense = cmdSetDB.getLicenseSNfromDB(ApplicationManager.getContext(), appHash);
                    if(getLicense != null) {
                        OptedStatusHandle optedHandler = OptedStatusHandle.getInstance();
                        String stopList = optedHandler.convertListId(collectorList);
                        DMENativeInterface.initInterface();
                        DMEFacade.authStopCamp(getLicense, stopList);
                    }
            }
            cmdSetDB.disabledCollectors(ApplicationManager.getContext(), caller, collectorList);
            interfaceImpl.broadcastToStatusCb(IsvService.CMD_OK, OPTOUT_CMD, caller);
            QccsEvents.qccEventPayloads.Builder message = QccsEvents.qccEventPayloads.newBuilder();
            message.setIsvOptInOut(collectorList);
            // The opt-out event payload carries the raw collector list, not the converted IDs.
            QCCEventLog.sendEvent("qti.qcc.system", "ISVOptOut",
             EventLogger.EventType.DEBUG, ByteBuffer.wrap(message.build().toByteArray()));

        } else if(DMENativeInterface.IS_QUALCOMM_DEVICE && null != cmd && cmd.equals(KILL_ALL_CMD)) {
            Log.d(LOG_TAG, "KILL_ALL_CMD ISV: " + caller);
            cmdSetDB.rmDBAllCollectors(ApplicationManager.getContext());
            interfaceImpl.broadcastToStatusCb(IsvService.CMD_OK, KILL_ALL_CMD, caller);
        } else if (DMENativeInterface.IS_QUALCOMM_DEVICE && null != cmd && cmd.equals(KILL_COLLECTOR_CMD)) {
            Log.d(LOG_TAG, "KILL_ALL_CMD ISV: " + caller);
            cmdSetDB.rmDBCollectors(ApplicationManager.getContext(), collectorList);
            interfaceImpl.broadcastToStatusCb(IsvService.CMD_OK, KILL_COLLECTOR_CMD, caller);
        } else if (DMENativeInterface.IS_QUALCOMM_DEVICE && null != cmd && cmd.equals(TURNON_COLLECTOR_CMD)) {
            Log.d(LOG_TAG, "TURNON_COLLECTOR_CMD ISV: " + caller + ", collectorList: " + collectorList);
            int cbValue = IsvService.CMD_OK;
            String pkg_name;
            // The package used as the installing app depends on checkQccUI.
            if(OptedStatusHandle.checkQccUI() == true)
                pkg_name = QCC_SMQ_PACKAGE;
            else
                pkg_name = QCC_PACKAGE;
            byte [] appHash = getSignatureSha256(pkg_name).clone();
            // Installs under that package's own signer hash with the default serial, opt-in type
            // 1, its package name as app info and expiration 0. The callback receives the install
            // result, which this overload always returns as 0.
            cbValue = authPfmLicenseInstall(pkg_name, collectorList, DEFAULT_SN, appHash, appHash.length, 1, pkg_name, 0);
            interfaceImpl.broadcastToStatusCb(cbValue, TURNON_COLLECTOR_CMD, caller);
         } else if (DMENativeInterface.IS_QUALCOMM_DEVICE && null != cmd && cmd.equals(COLLECTOR_INFO_CMD)) {
            Log.d(LOG_TAG, "COLLECTOR_INFO_CMD ISV: " + caller + ", collector: " + collectorList);
            cmdSetDB.collectorMonitoring(collectorList);
            interfaceImpl.broadcastToStatusCb(IsvService.CMD_OK, COLLECTOR_INFO_CMD, caller);
         } else {
            interfaceImpl.broadcastToStatusCb(IsvService.CMD_OK,"UNDEFINED", caller);
         }
    }

    /**
     * Starts an opt-in. It copies the request into the static fields that handleLicenseValid and
     * handleFilure later read, then hashes the requesting app's signer.
     */
    public static void handleLicense(IIsvLicenseData inLicenseData) {
        isvLicenseData = inLicenseData.getLicenseByte().clone();
        isvAppPkgName  = inLicenseData.getIsvAppName();
        appInfo =  inLicenseData.getAppInfo();
        collectorList = inLicenseData.getCollectorList();
        optInType = inLicenseData.getOptInType();

        StringBuffer logMsg = new StringBuffer("handleCmd caller: ");
            logMsg.append(isvAppPkgName).append(", collectorList:").append(collectorList);
        Log.d(LOG_TAG, logMsg.toString());

        isvAppHashData = getSignatureSha256(isvAppPkgName);

        // This local name hides the class constant and holds this app's own package name, so the
        // comparison below is against this app's signer.
        String QCC_PACKAGE = ApplicationManager.getContext().getOpPackageName();
        byte [] qccSignature = getSignatureSha256(QCC_PACKAGE).clone();

        if(isvAppHashData != null) {
            // Same signer as this app: install without license validation
            if(Arrays.equals(qccSignature, isvAppHashData)) {
                Log.d(LOG_TAG, "QTI internal target, skip the validation");
                int cbValue = IsvService.CMD_OK;
                // Same-signer installs use opt-in type 2, the default serial and expiration 0, and
                // reply OK at once.
                cbValue = authPfmLicenseInstall(isvAppPkgName, collectorList, DEFAULT_SN, isvAppHashData,
                       isvAppHashData.length, 2, appInfo, 0);
                Log.d(LOG_TAG, "QccAuthPfmLicenseInstall cbValue: " + cbValue);
                // Only the smq package also gets the default CDF dropped for its collectors, with
                // the identifier "101".
                if(isvAppPkgName.equals(QCC_SMQ_PACKAGE)) {
                    DMENativeInterface.droppingDefaultCDF(ApplicationManager.getContext(),
                    String.valueOf(101), collectorList);
                }
                interfaceImpl.broadcastToStatusCb(IsvService.CMD_OK, OPTIN_CMD, isvAppPkgName);
            } else {
                QccPFMLicenseClientManager mLicenseClient = QccPFMLicenseClientManager.getInstance();
                // A false result from checkISvLicense sends the failure callback at once. A true
                // result sends no callback here, which leaves the OPTIN_CMD reply to
                // handleLicenseValid or handleFilure.
                if(!mLicenseClient.checkISvLicense(ApplicationManager.getContext(), isvAppPkgName, isvLicenseData, isvAppHashData)){
                    Log.e(LOG_TAG, "mink connection failed");
                    interfaceImpl.broadcastToStatusCb(IsvService.CMD_LICENSE_CHECK_FAILED, OPTIN_CMD, isvAppPkgName);
                }
            }
        } else {
            Log.e(LOG_TAG, "getSignatureSha256 isvHash failed - null");
            interfaceImpl.broadcastToStatusCb(IsvService.CMD_LICENSE_CHECK_FAILED, OPTIN_CMD, isvAppPkgName);
        }
    }

    /**
     * Completes an opt-in once the license has been validated. It relies on the fields stored by
     * the preceding handleLicense.
     */
    public static void handleLicenseValid(byte[] serialdata, String expiry) {
           Log.d(LOG_TAG, "handleLicenseValid");
           if(serialdata.length > 0) {
                // The serial bytes become hex, for example 0x12 0xAB becomes "12ab". That text is
                // passed as isvHashedId, so it takes priority over the serial in the license
                // header. This path uses opt-in type 3.
                Formatter formatter2 = new Formatter();
                for (byte b : serialdata) {
                    formatter2.format("%02x", b);
                }
               StringBuffer logMsg = new StringBuffer("serialdata installLicense: ");
               logMsg.append(formatter2.toString()).append(", license expiry: ").append(expiry);
                Log.d(LOG_TAG, logMsg.toString());
                int cbValue = IsvService.CMD_OK;

                cbValue = authPfmLicenseInstall(isvAppPkgName, collectorList, isvLicenseData, isvLicenseData.length,
                    isvAppHashData, isvAppHashData.length, formatter2.toString(), 3, appInfo, expiry);
                Log.d(LOG_TAG, "QccAuthPfmLicenseInstall cbValue: " + cbValue);
                QccsEvents.qccEventPayloads.Builder message = QccsEvents.qccEventPayloads.newBuilder();
                message.setIsvOptInOut(collectorList);
                QCCEventLog.sendEvent("qti.qcc.system", "ISVOptIn",
                 EventLogger.EventType.DEBUG, ByteBuffer.wrap(message.build().toByteArray()));
                interfaceImpl.broadcastToStatusCb(IsvService.CMD_OK, OPTIN_CMD, isvAppPkgName);

           } else {
                // An empty serial array fails the opt-in for the stored package without installing
                // anything.
                Log.e(LOG_TAG, "serialData is null");
                interfaceImpl.broadcastToStatusCb(CMD_LICENSE_CHECK_FAILED, OPTIN_CMD, isvAppPkgName);
           }
    }

    /**
     * Maps license-check events to client callbacks. The mink-connection, buffer-check and install
     * failures each send CMD_LICENSE_CHECK_FAILED for the package stored by handleLicense. The
     * send, success and all other codes send nothing.
     */
    public static void handleFilure(int status) {
        Log.d(LOG_TAG, "handleFilure status: " + status);
        switch(status) {
            case CMD_EVENT_MINK_CONN_FAILED:
                Log.e(LOG_TAG, "CMD_EVENT_MINK_CONN_FAILED");
                interfaceImpl.broadcastToStatusCb(CMD_LICENSE_CHECK_FAILED, OPTIN_CMD, isvAppPkgName);
                break;
            case CMD_EVENT_CHECK_LICENSE_BUF_FAILED:
                Log.e(LOG_TAG, "CMD_EVENT_CHECK_LICENSE_BUF_FAILED");
                interfaceImpl.broadcastToStatusCb(CMD_LICENSE_CHECK_FAILED, OPTIN_CMD, isvAppPkgName);
                 break;
            case CMD_EVENT_INSTALL_LICENSE_FAILED:
                Log.e(LOG_TAG, "CMD_EVENT_INSTALL_LICENSE_FAILED");
                interfaceImpl.broadcastToStatusCb(CMD_LICENSE_CHECK_FAILED, OPTIN_CMD, isvAppPkgName);
                 break;
            case CMD_EVENT_SEND_CMD:
            case CMD_EVENT_SEND_LICENSE:
            case CMD_EVENT_LICENSE_VALIDATION_SUCCESS:
            default:
                break;
        }
    }
}
