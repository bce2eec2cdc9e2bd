/*
 * Serves the ISV Binder interface: commands and licenses from client apps are logged and passed to
 * the static IsvService handlers, and clients can register a state callback under a caller name.
 * broadcastToStatusCb later delivers a status and command type only to callbacks registered under
 * the matching caller. It then disconnects the Mink socket through the PFM license client manager.
 */
package com.qualcomm.qti.qdma.authmgr.isvInterface;

import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.app.ApplicationManager;
import com.qualcomm.qti.qdma.authmgr.pfmlicense.QccPFMLicenseClientManager;
import com.qualcomm.qti.qdma.authmgr.services.IsvService;

public class IsvInterfaceImpl extends IIsvInterface.Stub {
    private static final String LOG_TAG = "IsvInterfaceImpl";
    /**
     * Static, so every instance shares one registry; the caller string given at registration is
     * kept as each entry's cookie.
     */
    private static final RemoteCallbackList<IIsvStateCallback> callbacks = new RemoteCallbackList<IIsvStateCallback>();


    @Override
    public boolean sendCmd(String caller, String cmd, String val) throws RemoteException {
        StringBuffer logMsg = new StringBuffer();

        logMsg.append("sendCmd caller: ").append(caller)
                .append(", cmd: ").append(cmd)
                .append(", value: ").append(val);
        Log.d(LOG_TAG, logMsg.toString());
        IsvService.handleCmd(caller, cmd, val);

        // Returns false whatever handleCmd did; sendLicense below does the same.
        return false;
    }

    @Override
    public boolean sendLicense(IIsvLicenseData licenseData) throws RemoteException {
        Log.d(LOG_TAG, "sendLicense calling");
        IsvService.handleLicense(licenseData);

        return false;
    }

    @Override
    public boolean registerCallback(IIsvStateCallback cb, String caller) throws RemoteException {

        Log.d(LOG_TAG, "registerCallback caller : " + caller);
        return callbacks.register(cb, caller);
    }

    @Override
    public boolean unregisterCallback(IIsvStateCallback cb) throws RemoteException {
        Log.d(LOG_TAG, "unregisterCallback");
        return callbacks.unregister(cb);
    }

    public void broadcastToStatusCb(int status, String cmdType, String caller) {
        // beginBroadcast takes a snapshot of the registered callbacks and must be paired with
        // finishBroadcast before another broadcast can begin.
        int nCnt = callbacks.beginBroadcast();
        StringBuffer logMsg = new StringBuffer();

        logMsg.append("broadcastToStatusCb, status: ").append(status)
                .append(", nCnt: ").append(nCnt)
                .append(", user: ").append(caller)
                .append(", cmdType: ").append(cmdType);
        Log.d(LOG_TAG, logMsg.toString());

        for(int idx = 0; idx < nCnt; idx++) {
            try {
                String user = (String) callbacks.getBroadcastCookie(idx);
                Log.i(LOG_TAG, "broadcastToStatusCb, user: " + user);
                if (user.equals(caller)) {
                    callbacks.getBroadcastItem(idx).onIsvStateChanged(cmdType, status);
                }
            } catch(RemoteException e) {
                e.printStackTrace();
            }
        }
        callbacks.finishBroadcast();
        // Runs after every broadcast, including one with no callbacks or no matching caller.
        QccPFMLicenseClientManager.getInstance().disconnectMinkSocket(ApplicationManager.getContext());

    }

}
