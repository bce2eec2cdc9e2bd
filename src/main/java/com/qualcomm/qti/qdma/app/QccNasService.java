/*
 * Watches SIM state changes and, once the SIM is ready with a network operator code, splits that
 * code into MCC and MNC and checks the embargo list. It then broadcasts an enabled or disabled
 * action to the QDMA UI package, limited to holders of its permission. The same check runs when
 * the main-looper handler receives QCC_EMBARGOES_FILE_UPDATE. init must run first, because it
 * stores the context used by every later check, creates the handler and registers the receiver
 * that finish unregisters. When JobUtils reports a changed stored MCC, its URLs are cleaned up for
 * the new MCC.
 */
package com.qualcomm.qti.qdma.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.job.JobUtils;
import com.qualcomm.qti.qdma.util.QDMAEmbargoesList;

public class QccNasService {

    private static final String LOG_TAG = "QccNasService";
    /**
     * Message codes; only 101 triggers a check in the handler, and the rest are ignored.
     */
    public static final int QCC_EMBARGOES_FILE_DOWNLOAD = 100;
    public static final int QCC_EMBARGOES_FILE_UPDATE = 101;
    public static final int QCC_EMBARGOES_FILE_DELETE = 102;
    private static Context mContext = null;
    private static QccNasServiceHandler mQccNasHandler = null;
    public static boolean bRoamingStatus = false;

    private static QccNasService mInstance = new QccNasService();
    private static final String QDMA_UI_NOTIFICATION_PERMISSION =
            "com.qualcomm.qti.smq.qcc.permission.QCCTRUI";
    private static final String QCC_UI_ENABLED_ACTION
            = "com.qti.smq.Feedback.ENABLED";
    private static final String QCC_UI_DISABLED_ACTION
            = "com.qti.smq.Feedback.DISABLED";

    public static QccNasService getmInstance() {
        return mInstance;
    }

    /**
     * Bound to the main looper, so message-driven checks run on the main thread.
     */
    private final class QccNasServiceHandler extends Handler {
        public QccNasServiceHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            Log.i(LOG_TAG, "QccNasServiceHandler msg.what : " + msg.what);
            switch (msg.what) {
                case QCC_EMBARGOES_FILE_UPDATE:
                    deviceRegulatedCheck(mContext);
                    break;
                default:
                    break;
            }
        }
    }

    public void init(Context context) {

        mContext = context;
        Log.d(LOG_TAG, "init");

        /* init handler */
        mQccNasHandler = new QccNasServiceHandler();

        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.SIM_STATE_CHANGED");

        context.registerReceiver(mReceiver, filter,
                Context.RECEIVER_EXPORTED_UNAUDITED);
    }

    public void finish(Context context) {

        context.unregisterReceiver(mReceiver);
    }

    /**
     * Does nothing unless the SIM is READY and the operator string is non-empty. The string is
     * parsed as one integer and split by its length. Example: "310260" (6 digits) gives MCC 310
     * and MNC 260, while "26201" (5 digits) gives 262 and 1.
     */
    private void deviceRegulatedCheck(Context context) {
        Log.i(LOG_TAG, "deviceRegulatedCheck");
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int state = tm.getSimState();
        Log.i(LOG_TAG, "SIM_STATE_CHANGED, state = " + state);

        if (state == TelephonyManager.SIM_STATE_READY) {
            final String strNetworkOperator = tm.getNetworkOperator();
            if (strNetworkOperator != null && !strNetworkOperator.isEmpty()) {
                final int mcc = getMcc(Integer.parseInt(strNetworkOperator), strNetworkOperator.length());
                final int mnc = getMnc(Integer.parseInt(strNetworkOperator), strNetworkOperator.length());
                Log.i(LOG_TAG, "deviceRegulatedCheck, mcc : " + mcc + " , mnc : " + mnc);
                QDMAEmbargoesList embargoesList = new QDMAEmbargoesList(mContext);

                if (embargoesList.QDMAEmbargoesIsDeviceInRegulatedArea(mcc, mnc)) {
                    Intent newIntent = new Intent(QCC_UI_DISABLED_ACTION);
                    newIntent.setPackage("com.qualcomm.qti.smq");
                    try {
                        Log.i(LOG_TAG, "sendBroadcast -> QCC-TR-UI DISABLED_ACTION");
                        mContext.sendBroadcast(newIntent, QDMA_UI_NOTIFICATION_PERMISSION);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Intent newIntent = new Intent(QCC_UI_ENABLED_ACTION);
                    newIntent.setPackage("com.qualcomm.qti.smq");
                    try {
                        Log.i(LOG_TAG, "sendBroadcast -> QCC-TR-UI ENABLED_ACTION");
                        mContext.sendBroadcast(newIntent, QDMA_UI_NOTIFICATION_PERMISSION);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                final JobUtils jobUtil = JobUtils.getInstance(ApplicationManager.getContext());
                // cleanupUrl runs only when updateStoredMcc returns true for this MCC.
                if (jobUtil.updateStoredMcc(mcc)) {
                    jobUtil.cleanupUrl(mcc);
                }
            } else {
                Log.i(LOG_TAG, "sim state ready but mcc/mnc is not validated");
            }
        }
    }

    /**
     * Keeps the last three digits for a 6-digit code and the last two for a 5-digit code; any
     * other length yields 0.
     */
    private int getMnc(int mncmccCombo, int digits) {
        int mnc = 0;
        if (digits == 6) {
            mnc = mncmccCombo % 1000;
        } else if (digits == 5) {
            mnc = mncmccCombo % 100;
        }
        Log.d(LOG_TAG, "getMnc() - " + mnc);
        return mnc;
    }

    /**
     * Drops the last three digits for a 6-digit code and the last two for a 5-digit code; any
     * other length yields 0.
     */
    private int getMcc(int mncmccCombo, int digits) {
        int mcc = 0;
        if (digits == 6) {
            mcc = mncmccCombo / 1000;
        } else if (digits == 5) {
            mcc = mncmccCombo / 100;
        }
        Log.d(LOG_TAG, "getMcc() - " + mcc);
        return mcc;
    }

    /**
     * Null until init has created the handler.
     */
    public static Handler getQccNasServiceHandler() {
        return mQccNasHandler;
    }

    /**
     * Ignores the context passed to onReceive and checks with the one stored by init.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            Log.i(LOG_TAG, "onReceive invoked.");

            if (action.equals("android.intent.action.SIM_STATE_CHANGED")) {
                deviceRegulatedCheck(mContext);
            }
        }
    };
}
