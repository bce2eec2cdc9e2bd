/*
 * Runs the periodic upload task each time its alarm fires, then arms a one-shot ELAPSED_REALTIME
 * alarm that delivers the next broadcast back to this receiver. startUploaderScheduler arms the
 * first alarm for only the remainder of the current period, measured from the period start stored
 * in device-protected preferences. setUploaderScheduler, called after each task, arms a full
 * interval from now and stores now as the new period start. Both first cancel any pending alarm
 * through stopUploaderSchedule and rebuild the static senderPi, so at most one alarm for this
 * receiver is pending. The interval is 12 hours unless a userdebug or eng build stores a nonzero
 * override.
 */
package com.qualcomm.qti.qdma.uploader;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.app.ApplicationManager;
import com.qualcomm.qti.qdma.util.Time;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class UploaderReceiver extends BroadcastReceiver {

    private final static String LOG_TAG = "UploaderReceiver";
    /**
     * Request code shared by every PendingIntent built here; together with the same target
     * component it makes stopUploaderSchedule match the alarm armed earlier.
     */
    private final static int requestCode = 20180501;

    /**
     * Static, so it is shared by every receiver instance; each scheduling method replaces it, and
     * stopUploaderSchedule leaves it null.
     */
    private static PendingIntent senderPi = null;
    // for ALRAM_TYPE_ELAPSED_REALTIME
    private long LPeriodicIntervalMs = 12 * 60 * 60 * 1000;   // 12 hours ; 1000 = 1 sec

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(LOG_TAG, "onReceive()");
        UploaderService uploaderSrvInstance = UploaderService.getInstance();
        uploaderSrvInstance.doPeriodicTask(context);
        // Re-armed only after doPeriodicTask returns, so the time the task takes pushes each later
        // alarm back by that much.
        setUploaderScheduler(context);
    }

    /**
     * It's Oneshot alarm.
     * It has job :
     *  - stop currently running alarm
     *  - it will find the next period's first start time from the shared Prefs.
     *  - restart one shot alarm.
     */
    public void startUploaderScheduler(Context context){
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        long elaspedTimeMs = SystemClock.elapsedRealtime();
        // The time zone changes only calendar fields; getTimeInMillis stays epoch milliseconds.
        TimeZone timeZone = TimeZone.getDefault();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(timeZone);
        long nCurrTimeMs = calendar.getTimeInMillis();    // UTC time in MilliSec

        // Cancelling first keeps a second alarm from being left pending when this method is called
        // while one is already armed.
        stopUploaderSchedule(context);

        Intent intent = new Intent(context, UploaderReceiver.class);
        // FLAG_MUTABLE (1<<25)
        senderPi = PendingIntent.getBroadcast(context, requestCode,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | (1<<25));

        // Returns 0 when no period start has been stored yet.
        long lastPeroidStartMs = getLastUploaderTimeMs();
        long periodIntervalMs = getUploaderIntervalMs();

        // keep the alarm aligned to the period started at the last stored time
        if(lastPeroidStartMs > 0 && nCurrTimeMs > lastPeroidStartMs){
            Log.i(LOG_TAG,"nCurrMs:" + nCurrTimeMs + " / lastPeroidStartMs:" + lastPeroidStartMs
                    + " / periodicity:" + periodIntervalMs);
            long nDiffMs = nCurrTimeMs - lastPeroidStartMs;
            // Example with a 12 h interval and a period start 30 h ago: nDiffMs is 30 h, 30 % 12 =
            // 6 h have passed in the current period, so the alarm is set 12 - 6 = 6 h ahead.
            periodIntervalMs =  periodIntervalMs - (nDiffMs % periodIntervalMs);
            Log.i(LOG_TAG,"nDiffMs:"+nDiffMs + " , remainedInterval:" + periodIntervalMs);
        }
        else{
            // Also reached when the stored start is later than the current wall-clock time; the
            // full interval is then used.
            Log.d(LOG_TAG,"startPeriodicScheduler - lastPeriodStartTime is 0 ");
        }

        long nTargetTimeMs = nCurrTimeMs + periodIntervalMs;
        Log.d(LOG_TAG,"startPeriodicScheduler - will be started in:"+
                Time.getDate(nTargetTimeMs, "MM/dd/yyyy HH:mm:ssZZZZZ", Locale.getDefault()));

        // The alarm uses elapsed realtime, so wall-clock or time zone changes do not move it; the
        // wall-clock target is used only for the log and the stored period start.
        long elaspedTargetTimeMs = elaspedTimeMs + periodIntervalMs;
        Log.i(LOG_TAG,"startPeriodicScheduler - elaspedTimeMs:" + elaspedTimeMs + " / elaspedTargetTimeMs : " + elaspedTargetTimeMs);

        // Stores the start of the current period, so a later start measures its remainder from
        // the same period boundary.
        setLastUploaderTimeMs(nTargetTimeMs - getUploaderIntervalMs());

        //for ALRAM_TYPE_ELAPSED_REALTIME
        am.set(AlarmManager.ELAPSED_REALTIME, elaspedTargetTimeMs, senderPi);
    }


    /**
     * It has job :
     *  - stop currently running alarm
     *  - restart one shot alarm after a full interval.
     */
    public void setUploaderScheduler(Context context){
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        long elaspedTimeMs = SystemClock.elapsedRealtime();
        TimeZone timeZone = TimeZone.getDefault();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(timeZone);
        long nCurrTimeMs = calendar.getTimeInMillis();    // UTC time in MilliSec

        stopUploaderSchedule(context);

        Intent intent = new Intent(context, UploaderReceiver.class);
        // FLAG_MUTABLE (1<<25)
        senderPi = PendingIntent.getBroadcast(context, requestCode,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | (1<<25));

        // Always a full interval, because the receiver calls this right after a task has run.
        long scheTimeMs = getUploaderIntervalMs();

        long nTargetTimeMs = nCurrTimeMs + scheTimeMs;
        Log.d(LOG_TAG,"startPeriodicScheduler - will be started in:"+
                Time.getDate(nTargetTimeMs, "MM/dd/yyyy HH:mm:ssZZZZZ", Locale.getDefault()));

        long elaspedTargetTimeMs = elaspedTimeMs + scheTimeMs;
        // Now becomes the period start that a later startUploaderScheduler measures its remainder
        // from.
        setLastUploaderTimeMs(nCurrTimeMs);
        // AlarmManager.set is inexact from API 19 onward, so the system may deliver the broadcast
        // somewhat later than the target.
        am.set(AlarmManager.ELAPSED_REALTIME, elaspedTargetTimeMs, senderPi);
    }

    private void setLastUploaderTimeMs(long currMiliSec){
        // Device-protected storage can be read before the user unlocks the device; the preferences
        // file is shared with UploaderService's keys.
        SharedPreferences pref=ApplicationManager.getContext().createDeviceProtectedStorageContext().getSharedPreferences(UploaderService.PREFS_PEROID_UPLOADER, 0);
        SharedPreferences.Editor editor = pref.edit();
        Log.i(LOG_TAG,"setLastUploaderTimeMs :" + currMiliSec);
        SimpleDateFormat formatter = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss a", Locale.getDefault());
        Log.i(LOG_TAG,"setLastUploaderTimeMs : " + formatter.format(currMiliSec));
        editor.putLong(UploaderService.PREFS_PEROID_UPLOADER_LAST_PERIODIC_TIME, currMiliSec);
        // commit writes synchronously, so a read made right after this returns sees the new value.
        editor.commit();
    }

    private long getLastUploaderTimeMs(){
        SharedPreferences pref = ApplicationManager.getContext().createDeviceProtectedStorageContext()
                .getSharedPreferences(UploaderService.PREFS_PEROID_UPLOADER, 0);
        long lastperiodTime = pref.getLong(UploaderService.PREFS_PEROID_UPLOADER_LAST_PERIODIC_TIME, 0);
        Log.i(LOG_TAG,"getLastUploaderTimeMs : " + lastperiodTime);
        return lastperiodTime;
    }

    /**
     * Reads the override only on userdebug or eng builds; a stored 0 or a missing key falls back
     * to the 12-hour default.
     */
    private long getUploaderIntervalMs(){
        // it use it only in ENG or USER_DEBUG mode
        long peroidIntervalFromPREF = 0;

        // also it set only in ENG, USER_DEBUG, it use it as test purpose to override the interval 12 hurs.
        if( Build.TYPE.equals("userdebug")
                || Build.TYPE.equals("eng") ) {
            SharedPreferences uploaderSetPref =
                    ApplicationManager.getContext().createDeviceProtectedStorageContext()
                            .getSharedPreferences(UploaderService.PREFS_PEROID_UPLOADER, 0);
            peroidIntervalFromPREF = uploaderSetPref.getLong(UploaderService.PREFS_PEROID_UPLOADER_INTERVAL, 0);
        }
        if(peroidIntervalFromPREF != 0 ){
            Log.i(LOG_TAG,"getUploaderIntervalMs : " + peroidIntervalFromPREF);
            return peroidIntervalFromPREF;
        }
        Log.i(LOG_TAG,"getUploaderIntervalMs : " + LPeriodicIntervalMs);
        return LPeriodicIntervalMs;
    }

    private void stopUploaderSchedule(Context context){
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, UploaderReceiver.class);
        // FLAG_MUTABLE (1<<25)
        senderPi = PendingIntent.getBroadcast(context, requestCode,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | (1<<25));
        if(senderPi != null){
            try {
                // Cancelling the PendingIntent itself as well makes the armed intent unusable even
                // if the alarm were still delivered.
                senderPi.cancel();
                Log.i(LOG_TAG,"stopUploaderSchedule  - senderPi is not null -- try to cancel the alarm");
                am.cancel(senderPi);
            }catch(Exception e){
                // Any failure is only logged; the finally block still clears senderPi.
                android.util.Log.e(LOG_TAG, e.toString(), e);
                Log.e(LOG_TAG,"stopUploaderSchedule  - cancel was failed .. : " + e.toString());
            }
            finally{
                senderPi = null;
            }
        }
    }

}
