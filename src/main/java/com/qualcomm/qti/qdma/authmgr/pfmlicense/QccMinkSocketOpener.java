/*
 * Connects to a Mink socket service, opens the PFM (license) object through it, and then installs
 * licenses, validates license buffers and checks the installed license on the caller's behalf.
 * connect() only starts the socket connection. The ConnectionListener callbacks later open the PFM
 * proxy and publish it through the static pfm and connectionStatus fields. Every license call
 * first polls connectionStatus through isListenerConnected() and gives up if no connection
 * appears. licenseChecked caches a successful installed-license check until install, buffer check
 * or disconnect clears it.
 */
package com.qualcomm.qti.qdma.authmgr.pfmlicense;

import android.content.Context;

import co.nstant.in.cbor.CborDecoder;
import co.nstant.in.cbor.CborException;
import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.MajorType;
import co.nstant.in.cbor.model.Map;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.mink.IOpener;
import com.qualcomm.qti.mink.IPFM;
import com.qualcomm.qti.qms.api.mink.IMinkObject;
import com.qualcomm.qti.qms.api.minksocket.MinkSocketFd;

import java.io.ByteArrayInputStream;
import java.util.Formatter;

public class QccMinkSocketOpener {

    private static final String LOG_TAG = "minkSocketOpener";
    /**
     * Poll budget for isListenerConnected(): 25 polls with a 50 ms sleep after each, about 1.25 s
     * at most.
     */
    private static final int RETRIES = 25;
    private static final int SLEEP_PERIOD = 50;
    private static final int FEATUREID_QDMA = 2300;
    private MinkSocketFd minkSocketFd_;
    /**
     * Static, so it is shared by every instance. It is set only by a successful onConnect and
     * cleared by onDisconnect.
     */
    private static IPFM.Proxy pfm = null;
    /**
     * Connection state written by the listener and read by isListenerConnected(): 0 means none yet
     * or disconnected, 1 means the PFM proxy is ready, and -1 means opening or connecting failed.
     */
    private static int connectionStatus = 0;
    /**
     * Result cache for CheckInstalledLicense(). It is set only by a successful check and reset by
     * disconnect, installLicense and CheckLicenseBuffer.
     */
    private boolean licenseChecked = false;
    /**
     * Static so that the static nested listener can report connection results. Each connect() call
     * replaces it for all instances.
     */
    private static QccPFMLicenseStatus pfmLicenseStatusCB = null;

    /**
     * dtor
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            // Releases the socket when the object is collected, in case disconnect() was never
            // called.
            disconnect();
        } finally {
            super.finalize();
        }
    }

    /**
     * Connect to mink service
     * @param ctx Application Context
     * @param licenseStatusCB License Status Callback Object
     * @return  true   - success
     *          false  - any error occurred
     */
    public boolean connect(Context ctx, QccPFMLicenseStatus licenseStatusCB) {
        Log.i(LOG_TAG, "MinkSocketOpener connect");
        boolean serviceConnect;
        // The callback is required because every listener outcome is reported through it.
        if(licenseStatusCB == null) {
            Log.e(LOG_TAG, "MinkSocketOpener invalid input parameters");
            return false;
        }

        // Save PFM Callback object
        pfmLicenseStatusCB = licenseStatusCB;

        ConnectionListener listener = new ConnectionListener();
        minkSocketFd_ = new MinkSocketFd(ctx, listener);
        // A true result only means the socket connect started. The PFM proxy is ready only after
        // onConnect later sets connectionStatus to 1.
        serviceConnect = minkSocketFd_.connect();
        Log.i(LOG_TAG, "MinkSocketOpener serviceConnect: " + serviceConnect);
        return serviceConnect;
    }

    /**
     * Disconnect from mink service
     */
    public void disconnect() {
        // Clears the cached check so that a later reconnect queries PFM again.
        licenseChecked = false;
        Log.i(LOG_TAG, "MinkSocketOpener disconnect ");
        if (minkSocketFd_ != null) {
            minkSocketFd_.disconnect();
        }
    }

    public boolean isMinkSocketConnected() {
        boolean serviceConnect = false;
        Log.i(LOG_TAG, "MinkSocketOpener isMinkSocketConnected ");
        if(minkSocketFd_ != null) {
          // Reflects the socket state only, not whether the PFM object was opened.
          serviceConnect = minkSocketFd_.isConnected();
        }
        return serviceConnect;
    }

    /**
     * Returns true as soon as connectionStatus is 1, and false at once if it is -1. While the
     * status is still 0 it sleeps and re-polls, returning false after 25 polls (about 1250 ms).
     */
    private boolean isListenerConnected(){
       int retryCount = RETRIES;
       boolean currCb = false;
       // The do-while polls exactly RETRIES times: the status is checked, then a sleep follows,
       // then --retryCount>0 is tested, which ends the loop after the 25th sleep.
       do {
          if(connectionStatus == 1){
             currCb = true;
             break;
          }else if(connectionStatus == -1){
             break;
          }
          try {
            Thread.sleep(SLEEP_PERIOD);
          } catch (InterruptedException ie) {
            // ignored, the status is checked again on the next retry
          }
       } while(--retryCount>0);
       if(currCb == false)
          Log.i(LOG_TAG, "QccMinkSocketOpener, retries failed ");
       return currCb;
    }

    public boolean installLicense(byte[] PFMLicense_val, byte[][] LicenseSerialNumber_ptr,
                                  int LicenseSerialNumber_len) {
        // Receive buffers for PFM's outputs. The feature IDs (capacity 64) and restrictions stay
        // local and are not returned to the caller.
        byte[][] FeatureIDsCBOR_ptr = new byte[1][];
        int FeatureIDsCBOR_len = 64;
        long[] LicenseRestrictions_ptr = new long[1];
        Log.i(LOG_TAG, "InstallLicense start");
        //check pfm connection status , max ~1.25 sec busy wait
        if(isListenerConnected())
        {
            try {
                Log.i(LOG_TAG, "Installing License");
                pfm.InstallLicense(PFMLicense_val,
                        LicenseSerialNumber_ptr,
                        LicenseSerialNumber_len,
                        FeatureIDsCBOR_ptr,
                        FeatureIDsCBOR_len,
                        LicenseRestrictions_ptr);
            } catch (IMinkObject.InvokeException e) {
                Log.e(LOG_TAG, "PFM Install license failed: " + e.getError());
                return false;
            }
        }
        else {
            Log.e(LOG_TAG, "InstallLicense: PFM object is null");
            return false;
        }
        Log.i(LOG_TAG, "PFM Install License success");
        // A new install may change the result, so the next CheckInstalledLicense() queries PFM
        // again instead of using the cache.
        licenseChecked = false;
        return true;
    }

    /**
     * Decodes only the first CBOR item, which must be a map. It copies the byte-string values of
     * the "SerialNumber" and "Expiration" keys into slot 0 of the out arrays and logs them as hex.
     * Only a found serial number makes the result true, so Expiration is optional. A CborException
     * is logged and gives false.
     */
    private boolean decodeLicenseBufferCBOR(byte[] LicenseBufferCBOR_ptr,
                                            byte[][] LicenseSerialNumber_ptr,
                                            byte[][] LicenseExpiration_ptr) {

        ByteArrayInputStream decodedLicenseBufferCBOR =
                new ByteArrayInputStream(LicenseBufferCBOR_ptr);
        co.nstant.in.cbor.CborDecoder cborDecoder =
                new CborDecoder(decodedLicenseBufferCBOR);
        DataItem decodedLicenseBuffer;
        boolean decodeStatus = false;

        Log.i(LOG_TAG, "decodeLicenseBufferCBOR start");
        try {
            decodedLicenseBuffer = cborDecoder.decodeNext();
            if(decodedLicenseBuffer.getMajorType() != MajorType.MAP) {
                Log.e(LOG_TAG, "decodeLicenseBufferCBOR incorrect major type " +
                        decodedLicenseBuffer.getMajorType().toString());
                return decodeStatus;
            }
            Map licenseInfoMap = (Map) decodedLicenseBuffer;
            for (DataItem licenseKey : licenseInfoMap.getKeys()) {
                // The key text is matched through toString(), so the key must decode to exactly
                // this text.
                if (licenseKey.toString().equals("SerialNumber")) {
                    LicenseSerialNumber_ptr[0] = ((ByteString) licenseInfoMap.get(licenseKey)).getBytes();
                    decodeStatus = true;
                    Formatter formatter = new Formatter();
                    // The %02x format renders a byte as two unsigned hex digits, for example 10 as
                    // "0a" and -1 as "ff".
                    for (byte b : LicenseSerialNumber_ptr[0]) {
                        formatter.format("%02x", b);
                    }
                    Log.i(LOG_TAG, "decoded license serial number "+formatter.toString());
                }
                if (licenseKey.toString().equals("Expiration")) {
                    LicenseExpiration_ptr[0] = ((ByteString) licenseInfoMap.get(licenseKey)).getBytes();
                    Formatter formatter = new Formatter();
                    for (byte b : LicenseExpiration_ptr[0]) {
                        formatter.format("%02x", b);
                    }
                    Log.i(LOG_TAG, "decoded license expiration "+ formatter.toString());
                }
            }
        } catch (CborException e) {
            Log.e(LOG_TAG, " decodeLicenseBufferCBOR failed");
            e.printStackTrace();
        }

        return decodeStatus;
    }

    public boolean CheckLicenseBuffer(byte[] PFMLicense_val,
                                      byte[] licenseeHash,
                                      byte[][] LicenseSerialNumber_ptr,
                                      byte[][] LicenseExpiration_ptr) {
        // PFM fills slot 0 with the CBOR result, and 1024 is the capacity passed as the length.
        byte[][] LicenseBufferCBOR_ptr = new byte[1][0];
        int LicenseBufferCBOR_len = 1024;
        Log.i(LOG_TAG, "CheckLicenseBuffer start");
        //check pfm connection status , max ~1.25 sec busy wait
        if(isListenerConnected())
        {
            // Clears the cache before the call, so a failed check also makes
            // CheckInstalledLicense() ask PFM again.
            licenseChecked = false;
            try {
                Log.i(LOG_TAG, "checking License buffer");
                pfm.CheckLicenseBuffer(PFMLicense_val,
                        FEATUREID_QDMA,
                        licenseeHash,
                        LicenseBufferCBOR_ptr,
                        LicenseBufferCBOR_len);
            } catch (IMinkObject.InvokeException e) {
                Log.e(LOG_TAG, "PFM check license buffer failed: " + e.getError());
                return false;
            }
        }
        else {
            Log.e(LOG_TAG, "CheckLicenseBuffer: PFM object is null");
            return false;
        }

        // The PFM call succeeding is not enough. The returned CBOR must also contain a
        // SerialNumber for the result to be true.
        if(decodeLicenseBufferCBOR(LicenseBufferCBOR_ptr[0],
                LicenseSerialNumber_ptr, LicenseExpiration_ptr)) {
            licenseChecked = true;
        }
        Log.i(LOG_TAG, "PFM check license buffer result: " + licenseChecked);

        return licenseChecked;
    }

    public boolean CheckInstalledLicense(){
        byte[][] LicenseBufferCBOR_ptr = new byte[1][0];
        int LicenseSerialNumber_len = 32;
        byte[][] LicenseSerialNumber_ptr = new byte[1][];
        Log.i(LOG_TAG, "CheckInstalledLicense start");
        //check pfm connection status , max ~1.25 sec busy wait
        if(isListenerConnected())
        {
            // A previous success is returned without calling PFM again.
            if(licenseChecked)
                return licenseChecked;
            licenseChecked = false;
            try {
                Log.i(LOG_TAG, "checking Installed License");
                // Checks the fixed QDMA feature ID, passing null for the second argument and 32 as
                // the serial-number capacity. The serial output is local and discarded.
                pfm.CheckInstalledLicense( FEATUREID_QDMA,
                        null,
                        LicenseSerialNumber_ptr,
                        LicenseSerialNumber_len);
                  licenseChecked = true;
            } catch (IMinkObject.InvokeException e) {
                // A failed call does not return here; it falls through and returns licenseChecked,
                // which is still false.
                Log.e(LOG_TAG, "PFM check Installed license failed: " + e.getError());
            }
        }
        else {
          Log.e(LOG_TAG, "CheckInstalledLicense: PFM object is null");
          return false;
        }
       Log.i(LOG_TAG, " PFM check installed license result: " + licenseChecked);

       return licenseChecked;
    }

    /**
     * Receives the socket callbacks on the socket's side and turns them into the shared pfm and
     * connectionStatus state plus one callback notification. It is static, so it reaches the owner
     * only through the static fields.
     */
    private static class ConnectionListener implements MinkSocketFd.ConnectionListener {

        private final int CPFM_UID=0x077;
        /**
         * Error code treated as transient in onConnect, which triggers a wait and a retry. Any
         * other error fails immediately.
         */
        private final int Object_ERROR_BUSY = -99;
        private IOpener.Proxy openerProxy_;


        /**
         * ctor
         */
        private ConnectionListener()
        {}

        @Override
        public void onConnect(IMinkObject openerMinkObj) {
            // Counts busy retries. The post-decrement check lets the counts 3, 2 and 1 retry, then
            // fails at 0, giving 4 open attempts and up to 9 s of sleeping.
            int nOpenTry = 3;
            boolean bConnected = false;

            Log.i(LOG_TAG, "ConnectionListener onConnect ");
            openerProxy_ = new IOpener.Proxy(openerMinkObj);
            IMinkObject[] pfmMinkObject = new IMinkObject[1];

            // Each exit path except success sets connectionStatus to -1 and reports false, so
            // isListenerConnected() stops waiting at once.
            while(!bConnected) {
                try {
                    openerProxy_.open(CPFM_UID, pfmMinkObject);
                    bConnected = true;
                    Log.i(LOG_TAG, "ConnectionListener onConnect/bConnected: " +
                            bConnected + " ,nOpenTry: " + nOpenTry);
                } catch (IMinkObject.InvokeException e) {
                    Log.e(LOG_TAG, "ConnectionListener: Error in opening IPFM code: "
                            + e.getError());
                    if(e.getError() == Object_ERROR_BUSY) {
                        if(nOpenTry-- <= 0) {
                            Log.e(LOG_TAG, "ConnectionListener: ipfm retry done: " + e.getError());
                            connectionStatus = -1;
                            pfmLicenseStatusCB.onMinkSocketConnection(false);
                            return;
                        }

                        try {Thread.sleep(3000);} catch (InterruptedException e1) {
                            e1.printStackTrace();
                            connectionStatus = -1;
                            pfmLicenseStatusCB.onMinkSocketConnection(false);
                            return;
                        }
                    } else {
                        e.printStackTrace();
                        connectionStatus = -1;
                        pfmLicenseStatusCB.onMinkSocketConnection(false);
                        return;
                    }
                }
            }

            // The status is set to 1 only after pfm is assigned, so a poller that sees 1 also
            // finds a usable proxy.
            pfm = new IPFM.Proxy(pfmMinkObject[0]);
            connectionStatus = 1;
            Log.i(LOG_TAG, "ConnectionListener: IPFM object created successfully");
            pfmLicenseStatusCB.onMinkSocketConnection(true);
      }

        @Override
        public void onDisconnect() {
            // Resetting the status to 0 makes later license calls wait for a new onConnect instead
            // of using the released proxy.
            connectionStatus = 0;
            Log.i(LOG_TAG, "ConnectionListener onDisconnect ");
            if (pfm != null) {
                pfm.release();
                pfm = null;
            }
            if (openerProxy_ != null) {
                openerProxy_.release();
                openerProxy_ = null;
            }
        }

        @Override
        public void onConnectionError(MinkSocketFd.ConnectionError connectionError) {
            Log.e(LOG_TAG, "ConnectionListener: Connection failed with - " + connectionError);
            connectionStatus = -1;
            pfmLicenseStatusCB.onMinkSocketConnection(false);
        }

        /**
         * True once onConnect has created the opener proxy, even if opening the PFM object
         * afterwards failed.
         */
        boolean isConnected() {
            Log.i(LOG_TAG, "ConnectionListener isConnected");
            return (openerProxy_!=null);
        }
    }
}
