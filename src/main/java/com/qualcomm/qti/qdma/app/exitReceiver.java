/*
 * Receives a broadcast and, without reading its intent, hands main job 15 with a null argument to
 * the ApplicationManager singleton.
 */
package com.qualcomm.qti.qdma.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.qualcomm.qti.innodme.util.Log;

public class exitReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "exitReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(LOG_TAG, "onReceive");

        ApplicationManager.getInstance().sendMainJob((short) 15, null);
    }
}
