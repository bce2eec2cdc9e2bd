/*
 * Watches emergency callback mode broadcasts and, when the phone enters that mode, asks the native
 * DM engine to stop an active DM session or a running download. registerEvent installs one
 * receiver kept in a static field, and unregisterEvent removes it. Each broadcast stores the mode
 * flag in the shared static state. It then either hands off to PeriodicCI or checks the
 * application's active session before posting event 2 to DMENativeInterface.
 */
package com.qualcomm.qti.qdma.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.app.ActiveSessionInfo;
import com.qualcomm.qti.qdma.app.ApplicationManager;
import com.qualcomm.qti.qdma.app.Config;
import com.qualcomm.qti.qdma.dme.DMENativeInterface;
import com.qualcomm.qti.qdma.util.PeriodicCI;

public class EmergencyCallModeListener {
    private static final String LOG_TAG = "EmergencyCallModeListener";
    /**
     * Last reported mode flag, written by every broadcast that carries extras.
     */
    public static boolean state = false;
    private static BroadcastReceiver emergencyCallEventListener = null;

    public static void registerEvent(Context ctx) {
        // Removing any earlier receiver first keeps at most one registered, so repeated calls do
        // not handle each broadcast twice.
        unregisterEvent(ctx);

        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.EMERGENCY_CALLBACK_MODE_CHANGED");
        // The extra in-package action is listened for only on debug builds.
        if(Config.IS_DEBUG_BUILD) {
            filter.addAction("com.qualcomm.qti.qdma.intent.action.EMERGENCY_CALLBACK_MODE_CHANGED");
        }

        emergencyCallEventListener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle b = intent.getExtras();
                // Broadcasts without extras are ignored and leave state unchanged.
                if(b != null) {
                    state = b.getBoolean("phoneinECMState");
                    Log.d(LOG_TAG, "emergencyCallEventListener received event, state=" + state);

                    // While PeriodicCI reports status 2, it handles the event itself and the
                    // session checks are skipped.
                    if(PeriodicCI.getStatus() == 2) {
                        PeriodicCI.checkRun(context);
                        return;
                    }

                    ApplicationManager appMgr = (ApplicationManager) context.getApplicationContext();
                    ActiveSessionInfo activeSessionInfo = appMgr.getActiveSession();
                    if(activeSessionInfo == null) {
                        Log.i(LOG_TAG, "activeSessionInfo is null.");
                        return;
                    }

                    activeSessionInfo.activeSessionDescription();

                    int action = activeSessionInfo.getAction();
                    // Leaving the mode does nothing here. With session state 0 the session is
                    // stopped whatever its action; otherwise only action 2 stops it.
                    if(state) {
                        if(activeSessionInfo.getState() == 0) {
                            Log.w(LOG_TAG, "In ECM, Terminate DM session");
                            sendMessage(2, 0);
                        } else {
                            // action 2 is a running download
                            if(action == 2) {
                                Log.w(LOG_TAG, "Downloading during ECM, terminate it.");
                                sendMessage(2, 0);
                            }
                        }
                    }
                }
            }
        };

        ctx.registerReceiver(emergencyCallEventListener, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    public static void unregisterEvent(Context ctx) {
        if(emergencyCallEventListener != null) {
            // A null context skips unregistering but still drops the stored receiver.
            if(ctx != null)
                ctx.unregisterReceiver(emergencyCallEventListener);
            emergencyCallEventListener = null;
        }
    }

    private static void sendMessage(int what, int arg1) {
        // Only the event code reaches the native side, with a null payload.
        DMENativeInterface.postEvent(what, null);
    }
}
