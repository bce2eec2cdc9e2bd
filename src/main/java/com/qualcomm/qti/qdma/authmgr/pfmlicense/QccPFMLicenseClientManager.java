/*
 * Checks an app's license buffer over a Mink socket connection and reports the outcome to
 * IsvService. checkISvLicense stores the license data, app hash and package name in static fields,
 * creates a new QccMinkSocketOpener and starts connect with this object as the callback. The
 * connection result later arrives in onMinkSocketConnection, which reads those stored fields,
 * calls CheckLicenseBuffer, and passes either the serial and a hex expiry string to
 * IsvService.handleLicenseValid or a code to IsvService.handleFilure. Because the fields are
 * static, a second checkISvLicense call before the callback replaces the data that callback will
 * check.
 */
package com.qualcomm.qti.qdma.authmgr.pfmlicense;

import android.content.Context;
import android.util.Log;

import com.qualcomm.qti.qdma.authmgr.services.IsvService;

import java.util.Formatter;

public class QccPFMLicenseClientManager implements QccPFMLicenseStatus {

    private static final String LOG_TAG = "authLicenseClMgr";

    private static final String QCC_TR_UI_PACKAGE = "com.qualcomm.qti.smq";
    /**
     * Written by checkISvLicense and read by onMinkSocketConnection; they carry the request across
     * the asynchronous connect.
     */
    private static byte[] isvLicenseData = null;
    private static byte[] isvAppHash = null;
    private static String isvAppPackage = "";

    /**
     * Created eagerly when the class loads; getInstance returns this instance.
     */
    private static QccPFMLicenseClientManager mInstance = new QccPFMLicenseClientManager();
    /**
     * Null until checkISvLicense runs with non-null arguments, which is why disconnectMinkSocket
     * checks it.
     */
    private QccMinkSocketOpener minkSocketOpener;

    public static QccPFMLicenseClientManager getInstance() {

        return mInstance;
    }

    public QccPFMLicenseClientManager() {

    }

    @Override
    public void onInstallLicense(byte[] data, boolean result) {
        Log.i(LOG_TAG, "onInstallLicense isValid: " + result);
        // Formats each byte as two lowercase hex digits, so bytes {0x0A, 0xFF} log as "0aff";
        // nothing is formatted when result is false.
        if (true == result) {
            Formatter formatter = new Formatter();
            for (byte b : data) {
                formatter.format("%02x", b);
            }
            Log.i(LOG_TAG, "onInstallLicense serial: " + formatter.toString());
        }
    }

    @Override
    public void onCheckLicenseBuffer(byte[] data, boolean result) {
        Log.i(LOG_TAG, "onCheckLicenseBuffer isValid: " + result);
        if (true == result) {
            Formatter formatter = new Formatter();
            for (byte b : data) {
                formatter.format("%02x", b);
            }
            Log.i(LOG_TAG, "onCheckLicenseBuffer serial: " + formatter.toString());
        }
    }

    @Override
    public void onMinkSocketConnection(boolean result) {
        Log.i(LOG_TAG, "onMinkSocketConnection connected: " + result);
        // Single-slot arrays act as out-parameters: CheckLicenseBuffer fills element 0 of each.
        byte[][] LicenseSerialNumber_ptr = new byte[1][];
        byte[][] LicenseExpiration_ptr = new byte[1][];
        String licenseExpiryStr;

        // Runs before result is looked at, so missing stored data reports 703 even when the
        // connection succeeded.
        if (null ==isvLicenseData || null == isvAppHash) {
            Log.e(LOG_TAG, "minkSocketOpener connect invalid parameters");
            IsvService.handleFilure(703);
            return;
        }
        if (true == result) {
            if (QCC_TR_UI_PACKAGE.equals(isvAppPackage)){
                Log.i(LOG_TAG, "onMinkSocketConnection isvAppName: " + isvAppPackage);
            }
            // A failed check reports 704, distinct from the 703 used for connection and parameter
            // failures.
            if (false == minkSocketOpener.CheckLicenseBuffer(isvLicenseData, isvAppHash, LicenseSerialNumber_ptr, LicenseExpiration_ptr)) {
                Log.e(LOG_TAG, "minkSocketOpener check license buffer failed");
                IsvService.handleFilure(704);
                return;
            } else {
                Formatter formatter = new Formatter();
                for (byte b : LicenseSerialNumber_ptr[0]) {
                    formatter.format("%02x", b);
                }
                Formatter formatter1 = new Formatter();
                for (byte b: LicenseExpiration_ptr[0]) {
                    formatter1.format("%02x", b);
                }
                // The expiry reaches IsvService as a hex string, while the serial is handed on as
                // the raw byte array.
                licenseExpiryStr = formatter1.toString();
                Log.i(LOG_TAG, "LicenseSerialNumber_ptr checklicensebuffer: " + formatter.toString());
                Log.i(LOG_TAG, "LicenseExpiration_ptr checklicensebuffer: " + licenseExpiryStr);
                IsvService.handleLicenseValid(LicenseSerialNumber_ptr[0], licenseExpiryStr);
            }
        } else {
            // A failed connection reports the same code 703 as missing license data or hash.
            Log.e(LOG_TAG, "minkSocketOpener connection failed");
            IsvService.handleFilure(703);
        }
    }


    /**
     * True only means connect returned true; the license verdict comes later through
     * onMinkSocketConnection. A null licenseData or appHash returns false without touching the
     * stored fields or the opener.
     */
    public boolean checkISvLicense(Context context, String packageName, byte[] licenseData, byte[] appHash) {

        if (null != licenseData && null != appHash) {
            isvLicenseData = licenseData;
            isvAppHash = appHash;
            isvAppPackage = packageName;
            // Each call replaces any earlier opener with a fresh one.
            minkSocketOpener = new QccMinkSocketOpener();
            if (!minkSocketOpener.connect(context, this)) {
                Log.e(LOG_TAG, "minkSocketOpener connect failed");
                return false;
            } else {
                return true;
            }
        }

        Log.e(LOG_TAG, "minkSocketOpener connect invalid parameters");
        return false;
    }

    public void disconnectMinkSocket(Context context){
        Log.i(LOG_TAG,"disconnectMinkSocket");
        // Disconnects only when an opener exists and reports itself connected.
        if (null != minkSocketOpener) {
            if (minkSocketOpener.isMinkSocketConnected()){
                minkSocketOpener.disconnect();
            }
        }
    }
}
