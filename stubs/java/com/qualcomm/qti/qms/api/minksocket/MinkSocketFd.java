/*
 * Stand-in for MinkSocketFd of the vendor's Mink SDK, which is not available here. It is the
 * public face of MinkSocketFdInternals: it binds to the trust zone access service, asks it for the
 * remote Mink socket and hands the opener object to the listener. Without that service the bind
 * fails, connect() returns false and no opener is delivered.
 */
package com.qualcomm.qti.qms.api.minksocket;

import android.content.Context;

import com.qualcomm.qti.qms.api.mink.IMinkObject;

public class MinkSocketFd {

    /** Name of the remote socket requested from the service; the SDK's real name is unknown. */
    private static final String REMOTE_SOCKET = "mink_opener";

    private final MinkSocketFdInternals mInternals;

    public MinkSocketFd(Context context, ConnectionListener listener) {
        mInternals = new MinkSocketFdInternals(context, REMOTE_SOCKET, listener);
    }

    public boolean connect() {
        return mInternals.connect();
    }

    public void disconnect() {
        mInternals.disconnect();
    }

    public boolean isConnected() {
        return mInternals.isConnected();
    }

    public interface ConnectionListener {
        void onConnect(IMinkObject openerObject);

        void onDisconnect();

        void onConnectionError(ConnectionError error);
    }

    public enum ConnectionError {
        OBJECT_INVALID,
        REMOTE_ERROR
    }
}
