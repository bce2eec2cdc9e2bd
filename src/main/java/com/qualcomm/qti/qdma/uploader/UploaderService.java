/*
 * Runs one upload round each time the alarm fires, with a single lazily created instance. Each
 * round advances a round counter kept in device-protected preferences and picks a rate-limit tier
 * from it. If a network is available and the policy reports active client IDs and an open session,
 * the round builds the upload file list, stores it in a static field and starts main job 10, which
 * can read the list through getUploadFileList. The counter is saved after every round, whether or
 * not anything was uploaded.
 */
package com.qualcomm.qti.qdma.uploader;

import android.content.Context;
import android.content.SharedPreferences;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.app.ApplicationManager;
import com.qualcomm.qti.qdma.util.NetworkStat;
import com.qualcomm.qti.qdma.util.OptInOutHandler;

import java.util.List;

public class UploaderService {

    private final static String LOG_TAG = "UploaderService";
    private static Context mServiceCtxt = null;
    private static UploaderService mInstance = null;

    public final static String CLIENTID_HAVEN = "300";
    public final static String RATELIMIT_DATA = "rateLimit";

    public final static int MIN_PRIVACY_GRANT_nonPii = 0;
    public final static int MIN_PRIVACY_GRANT_pii = 1;
    public final static int CONNECTION_GRANT_ALLOW_WWAN = 0;
    public final static int CONNECTION_GRANT_ALLOW_WIFI = 1;

    public static final String PREFS_PEROID_UPLOADER =              "PeriodUploaderPrefs";
    public static final String PREFS_PEROID_UPLOADER_LAST_PERIODIC_TIME = "PeriodUploaderLastPeriodicT";
    public static final String PREFS_PEROID_UPLOADER_INTERVAL =                  "PeriodUploaderInterval";
    public static final String PREFS_PEROID_UPLOADER_RATE_CNT =                  "PeriodUploaderRateCnt";

    /**
     * With the 12-hour alarm interval, 2 rounds span one day and 14 rounds one week;
     * doPeriodicTask tests the round counter against these values as moduli.
     */
    public static final int RATE_LIMIT_2PER_1DAY = 1;
    public static final int RATE_LIMIT_PER_1DAY = 2;
    public static final int RATE_LIMIT_PER_2DAYS = 4;
    public static final int RATE_LIMIT_PER_1WEEK = 14;

    /**
     * Null until the first session runs; each session replaces the list rather than appending to
     * it.
     */
    public static List<UploaderFile> mUploadFileList = null;

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized UploaderService getInstance() {
        if (mInstance == null) {
            mInstance = new UploaderService();
        }
        return mInstance;
    }

    public void init(Context context) {
         mServiceCtxt = context;
    }

    public void doPeriodicTask(Context context) {
        List<String> clientIds;
        int ratelimitCnt = getNumberOfRateCnt();
        // The stored value lies in 0..13 after the wrap in setNumberOfRateCnt, so the counter here
        // runs 1..14.
        ratelimitCnt++;
        Log.i(LOG_TAG, "doPeriodicTask() - ratelimitCnt : " + ratelimitCnt);
        int paramRateLimit;
        // The weekly test comes first, because every multiple of 14 is also even: counter 14 gives
        // the weekly tier, 6 the daily tier, and 7 the twice-daily tier.
        if(ratelimitCnt % RATE_LIMIT_PER_1WEEK == 0){
            Log.i(LOG_TAG, "doPeriodicTask - do task for 1 per week");
            paramRateLimit = RATE_LIMIT_PER_1WEEK;
        }else if(ratelimitCnt % RATE_LIMIT_PER_1DAY == 0){
            Log.i(LOG_TAG, "doPeriodicTask - do task for 1 per day");
            paramRateLimit = RATE_LIMIT_PER_1DAY;
        }else{
            Log.i(LOG_TAG, "doPeriodicTask - do task for 2 per day");
            paramRateLimit = RATE_LIMIT_2PER_1DAY;
        }
        // check network status
        if(NetworkStat.isNetworkAvail(context)) {
            UploaderPolicy updatePolicy = UploaderPolicy.getmInstance();

            clientIds = updatePolicy.activeClientIDs();
            if(clientIds != null && !clientIds.isEmpty()) {
                Log.i(LOG_TAG, "clientIds : " + clientIds.toString());
                // Expired entries are removed before the session check, so they are not counted in
                // it.
                updatePolicy.cleanExpired(clientIds);
                boolean bAvailabeSession = updatePolicy.bCheckUploadSessAvail(context, paramRateLimit, clientIds);
                Log.i(LOG_TAG, "bAvailabeSession : " + bAvailabeSession);
                if (bAvailabeSession)
                    sendUploadDeliverySession(context, paramRateLimit);
            }else{
                Log.i(LOG_TAG, "clientIds null or empty");
            }
        }
        // Advancing on every round keeps the tiers tied to elapsed alarm periods, not to
        // successful uploads.
        setNumberOfRateCnt(ratelimitCnt);
    }

    public List<UploaderFile> getUploadFileList(){
        return mUploadFileList;
    }

    // stores the period counter; it wraps to 0 on every multiple of RATE_LIMIT_PER_1WEEK
    private void setNumberOfRateCnt(int cnt){
        SharedPreferences pref = ApplicationManager.getContext().createDeviceProtectedStorageContext()
                .getSharedPreferences(UploaderService.PREFS_PEROID_UPLOADER, 0);
        SharedPreferences.Editor editor = pref.edit();
        //if cnt is a multiple of 14
        Log.i(LOG_TAG,"setNumberOfRateCnt :" + cnt );
        // Example: a counter of 14 is stored as 0, so the next round reads 0 and uses 1.
        if (cnt % UploaderService.RATE_LIMIT_PER_1WEEK == 0)
            cnt = 0;

        Log.i(LOG_TAG,"setNumberOfRateCnt - adjusted :" + cnt );
        editor.putInt(UploaderService.PREFS_PEROID_UPLOADER_RATE_CNT, cnt);
        editor.commit();
    }

    private int getNumberOfRateCnt(){
        SharedPreferences pref = ApplicationManager.getContext().createDeviceProtectedStorageContext()
                .getSharedPreferences(UploaderService.PREFS_PEROID_UPLOADER, 0);
        // Defaults to 0 when the key is absent, which makes the first round use counter 1.
        int cnt = pref.getInt(UploaderService.PREFS_PEROID_UPLOADER_RATE_CNT, 0);
        Log.i(LOG_TAG,"getNumberOfRateCnt : " + cnt);
        return cnt;
    }

    /**
     * Builds the list of files to upload for the active client IDs,
     * based on the rate limit and the current pii / non-pii opt-in settings, then starts the
     * upload session (main job 10), whose engine reads the list through devCtl.
     */
    private void sendUploadDeliverySession(Context context, int rateLimit){
        OptInOutHandler dbHandler = new OptInOutHandler(context);
        // Both opt-in flags are passed to the policy so it can build the file list from the
        // current pii and non-pii settings.
        boolean setNonPii = dbHandler.getTypeOptInOut("non_pii_preference");
        boolean setPii = dbHandler.getTypeOptInOut("pii_preference");
        UploaderPolicy updatePolicy = UploaderPolicy.getmInstance();

        List<String> clientIDs = updatePolicy.activeClientIDs();
        List<UploaderFile> uploadFileList = updatePolicy.getUploadFileList(context, rateLimit,setNonPii, setPii, clientIDs);
        // Stored before the job is started, so the job reads this session's list.
        mUploadFileList = uploadFileList;
        ApplicationManager.getInstance().sendMainJob((short) 10, null);
    }
}
