/*
 * A content observer that watches the opt-in settings URI and the collectors URI, with callbacks
 * delivered on the main looper when the Context constructor is used. When the settings URI changes
 * it reads data_preference. An opt-out forces statsd off, may disable all collectors, clears
 * transfer metadata, sets the global opt state to 1 and logs GlobalOptOut. An opt-in, unless the
 * device is in a restricted embargo state, re-enables statsd, schedules periodic uploads after the
 * initial run, sets the global opt state to 2 and logs GlobalOptIn. The Handler-only constructor
 * leaves mContext null, so registering or handling a change needs the Context constructor.
 */
package com.qualcomm.qti.qdma.util;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qcceventlog.EventLogger;
import com.qualcomm.qti.qcceventlog.QCCEventLog;
import com.qualcomm.qti.qcceventlog.QccsEvents;
import com.qualcomm.qti.qdma.app.ApplicationManager;
import com.qualcomm.qti.qdma.app.OperationMode;
import com.qualcomm.qti.qdma.authmgr.providers.OptedStatusHandle;
import com.qualcomm.qti.qdma.collector.Collector;
import com.qualcomm.qti.qdma.constants.OptInOutProductConstants;
import com.qualcomm.qti.qdma.transfer.QDMATransferCleanUp;

import java.nio.ByteBuffer;

public class OptInOutObserver extends ContentObserver {

    private final String LOG_TAG = "OptInOutObserver";
    private Context mContext;
    /**
     * Offset basis and prime of the 32-bit FNV hash used by generateClientHash.
     */
    private static final int FNV1_32_OFFSET_BASIS = 0x811c9dc5;
    private static final int FNV1_32_PRIME = 0x01000193;

    public OptInOutObserver(Handler handler) {
        super(handler);
        Log.i(LOG_TAG, "QDRDBObserver construct for handle");

    }

    public OptInOutObserver(Context context) {
        this(new Handler(Looper.getMainLooper()));
        mContext = context;
        Log.i(LOG_TAG, "OptInOutObserver construct for context");
    }

    public void onRegisterDBObserver() {
        Log.i(LOG_TAG, "onRegisterDBObserver ");
        try {
            // With notifyForDescendants set to false, only changes to these exact URIs are
            // reported. If the first call throws a SecurityException, the second one is skipped.
            mContext.getContentResolver().registerContentObserver(OptInOutProductConstants
                    .CONTENT_URI,false, this);

            mContext.getContentResolver().registerContentObserver(OptInOutProductConstants
                    .CONTENT_COLLECTORS_URI, false, this);
        } catch (SecurityException e) {
            Log.e(LOG_TAG, "onRegisterDBObserver : " + e.toString());
        }
    }

    public void onUnRegisterDBObserver() {
        Log.i(LOG_TAG, "onUnRegisterDBObserver ");
        try {
            // One unregister call detaches this observer from both URIs.
            mContext.getContentResolver().unregisterContentObserver(this);
        } catch (SecurityException e) {
            Log.e(LOG_TAG, "onUnRegisterDBObserver : " + e.toString());
        }
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        super.onChange(selfChange, uri);
        Log.i(LOG_TAG, "onChange, uri = " + uri.toString());
        new OptInOutHandler(mContext);
        if (uri.equals(OptInOutProductConstants.CONTENT_URI)) {
            OptInOutHelper optInOutHelper = new OptInOutHelper(mContext);
            if (optInOutHelper.isKeyValid("data_preference")) {
                Log.d(LOG_TAG, "DB Key is valid");
                boolean isOptIn = optInOutHelper.getDBValue("data_preference");
                Log.d(LOG_TAG, "DB Key is : " + isOptIn);
                if (!isOptIn) {
                    Collector.forceDisableQdmaStatsD(mContext);
                    ApplicationManager appMgr = ((ApplicationManager)ApplicationManager.getContext());
                    // All collectors are force-disabled only when the TRD version is 21 or lower;
                    // on newer versions only statsd and the metadata are affected.
                    if (appMgr.getQccTrdVersion() <= 21) {
                        Collector.forceDisabledAllCollectors();
                    }
                    QDMATransferCleanUp.cleanAllMeta();
                    OptedStatusHandle.getInstance().setGlbOpt(1);
                    QccsEvents.qccEventPayloads.Builder message = QccsEvents.qccEventPayloads.newBuilder();
                    message.setGlobalOptIn(1);
                    QCCEventLog.sendEvent("qti.qcc.system", "GlobalOptOut",
                            EventLogger.EventType.INFO, ByteBuffer.wrap(message.build().toByteArray()));
                } else {
                    OperationMode opMode = OperationMode.getInstance();
                    // In a restricted embargo state an opt-in changes nothing: the global opt
                    // state is not updated and no event is sent.
                    if (!opMode.isRestrictedEmbargoesState(ApplicationManager.getContext())) {
                        Collector.forceEnableQdmaStatsD(mContext);
                        //schedule periodic files upload
                        if (!Collector.isInitialRun(mContext)) {
                            Log.i(LOG_TAG, "after initialRun");
                            PeriodicCI.schedule(mContext);
                        }
                        OptedStatusHandle.getInstance().setGlbOpt(2);
                        QccsEvents.qccEventPayloads.Builder message = QccsEvents.qccEventPayloads.newBuilder();
                        message.setGlobalOptIn(2);
                        QCCEventLog.sendEvent("qti.qcc.system", "GlobalOptIn",
                                EventLogger.EventType.INFO, ByteBuffer.wrap(message.build().toByteArray()));
                    }
                }
            } else {
                Log.d(LOG_TAG, "DB Key is not valid");
            }
        }
    }

    // FNV-1 32-bit hash, folded into the range 0x40000000..0x7FFFFFFF.
    private int generateClientHash(String clientStr) {
        // XORs in each byte, which is signed so bytes of 0x80 and above sign-extend, and then
        // multiplies by the prime with int overflow wrapping. getBytes uses the platform default
        // charset.
        int hash = FNV1_32_OFFSET_BASIS;
        byte[] inputByte = clientStr.getBytes();
        int inputLength = inputByte.length;
        for (int i = 0; i < inputLength; i++) {
            hash = hash ^ inputByte[i];
            hash = hash * FNV1_32_PRIME;
        }
        // Keeps the low 30 bits and sets bit 30, so the result is always positive; for example,
        // 0xC1234567 becomes 0x41234567.
        hash = (hash & 0x3FFFFFFF)|0x40000000;
        Log.i(LOG_TAG, "generateClientHash : " + hash);
        return hash;
    }
}
