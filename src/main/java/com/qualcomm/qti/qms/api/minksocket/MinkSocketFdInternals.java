/*
 * Connects a client to a remote socket by binding to an Android service, asking it for a socket
 * descriptor and an opener handle, and turning both into a CMinkObject through native code.
 * connect starts the bind. onServiceConnected then makes the request, checks the descriptor
 * natively, and reports onConnect or onConnectionError to the client listener. disconnect unbinds
 * and reports onDisconnect. The bound flag tracks bind attempts while mService tracks a live
 * connection, so the two can differ.
 */
package com.qualcomm.qti.qms.api.minksocket;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;

import java.io.IOException;

import com.qualcomm.qti.qms.api.mink.CMinkObject;

/**
 * Implementation of the MinkSocketFd. Binds to the trust zone access service, requests a
 * socket fd for the remote socket and hands the resulting Mink opener object to the client.
 */
public class MinkSocketFdInternals {
    private static final String LOGTAG = "MinkSocketFd";

    /**
     * Target of the bind intent. overrideIntentParams can replace both values, but the change only
     * affects later connect calls.
     */
    private String ACTION = "com.qualcomm.qti.qms.service.trustzoneaccess.TZAccessService";
    private String PACKAGE = "com.qualcomm.qti.qms.service.trustzoneaccess";

    private String mRemoteSocket = null;
    private MinkSocketFd.ConnectionListener mClientListener = null;
    private ParcelFileDescriptor mFd = null;

    private Context mClient;
    private IMinkSocketFd mService;
    private boolean mIsBound;

    /**
     * Out parameter for request. It starts at -1, and the service writes the opener handle into
     * slot 0; its length of one sets how many values come back.
     */
    private int[] mOpenerHandle = {-1};

    static {
        // A load failure is only logged, so the class still loads and the native methods fail
        // later, when they are called.
        try {
            System.loadLibrary("mink-sock-native-api");
        } catch (UnsatisfiedLinkError e) {
            Log.e(LOGTAG, "couldn't load sdk lib");
        }
    }

    public MinkSocketFdInternals(Context client, String socket, MinkSocketFd.ConnectionListener cb) {
        mClient = client;
        mClientListener = cb;
        mRemoteSocket = socket;
    }

    // Manages the connection of the android service.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.i(LOGTAG, "connected");
            try {
                mService = IMinkSocketFd.Stub.asInterface(service);

                // Synchronous binder call made inside the connection callback. It blocks until the
                // service returns the descriptor and fills mOpenerHandle.
                mFd = mService.request(mRemoteSocket, mOpenerHandle);

                if (mFd != null && nativeCheckFd(mFd.getFd())) {
                    // detachFd hands ownership of the raw descriptor to native code, so mFd no
                    // longer closes it. The handle passed alongside comes from the service's
                    // reply.
                    CMinkObject openerObject = nativeGetMinkOpener(mFd.detachFd(), mOpenerHandle[0]);
                    mClientListener.onConnect(openerObject);
                } else {
                    // A null descriptor and one that fails the native check both report
                    // OBJECT_INVALID. A non-null one is closed first so it does not leak.
                    if (mFd != null) {
                        try {
                            mFd.close();
                        } catch (IOException e) {
                            Log.e(LOGTAG, "Unable to close socket: " + e.getMessage());
                        }
                    }
                    mClientListener.onConnectionError(MinkSocketFd.ConnectionError.OBJECT_INVALID);
                }
            } catch (RemoteException e) {
                mClientListener.onConnectionError(MinkSocketFd.ConnectionError.REMOTE_ERROR);
                Log.e(LOGTAG, "Unable to get socket: " + e.getMessage());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.i(LOGTAG, "disconnected");
            // Fires when the service process goes away. The bound flag stays set, so a later
            // connect unbinds before binding again.
            mClientListener.onDisconnect();
            mService = null;
        }
    };


    /**
     * Reports onDisconnect even when nothing was bound. It also clears the bound flag, so a second
     * call does not unbind again.
     */
    protected void disconnect() {
        if (isBound()) {
            mClient.unbindService(mServiceConnection);
        }
        setBound(false);
        mClientListener.onDisconnect();
        mService = null;
    }

    /**
     * Any earlier binding is dropped before rebinding. The return value only says the bind was
     * accepted; the actual result arrives later in mServiceConnection.
     */
    protected boolean connect() {
        if (isBound()) {
            mClient.unbindService(mServiceConnection);
        }
        Intent i = new Intent(ACTION);
        i.setPackage(PACKAGE);
        setBound(mClient.bindService(i, mServiceConnection, Context.BIND_AUTO_CREATE));

        return isBound();
    }

    public void overrideIntentParams(String action, String pkg) {
        ACTION = action;
        PACKAGE = pkg;
    }

    /**
     * True from the moment onServiceConnected sets mService until a disconnect, even if the
     * request then failed.
     */
    protected boolean isConnected() {
        return mService != null;
    }

    /**
     * Checks whether the service is bound.
     *
     * @return <code>true</code>, if is binding is attempted or has succeeded.
     */
    protected boolean isBound() {
        return mIsBound;
    }

    /**
     * Sets the bound.
     *
     * @param bound <code>true</code> if binding was attempted or has succeeded.
     */
    protected void setBound(boolean bound) {
        this.mIsBound = bound;
    }

    private native boolean nativeCheckFd(int sockFd);

    private native CMinkObject nativeGetMinkOpener(int sockFd, int handle);

}
