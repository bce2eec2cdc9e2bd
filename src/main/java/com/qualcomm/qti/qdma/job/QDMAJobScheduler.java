/*
 * Schedules one-shot alarms for each job type through AlarmManager. Each alarm fires a broadcast
 * PendingIntent to QDMAJobSchedulerReceiver that carries the job type both as its request code and
 * as the RECORD_REQ_ID extra. addSetScheduler first clears any alarm already set for that type
 * through stopSchedule. It then either sets an ELAPSED_REALTIME alarm a relative delay from now
 * or, if the expiry time has passed, cancels the new PendingIntent. cancelScheduler tears an alarm
 * down, and checkSetJobSchedule asks whether a matching PendingIntent is still registered. All of
 * these methods share the static senderPi field and leave it null after each cancel.
 */
package com.qualcomm.qti.qdma.job;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.util.Time;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class QDMAJobScheduler {
    private static final String LOG_TAG = "JobScheduler";
	private static PendingIntent senderPi = null;
    public static final String RECORD_REQ_ID = "record_id";

    /**
     * scheTimeSec and remindTimeSec are delays from now in seconds, while scheExpiredTimeSec is
     * compared against the current wall-clock time in epoch seconds; a nonzero remindTimeSec
     * replaces scheTimeSec as the delay.
     */
    public static void addSetScheduler(Context context, int jobType, long scheTimeSec, long scheExpiredTimeSec, long remindTimeSec) {
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        StringBuffer logMsg = new StringBuffer();
        logMsg.append("addSetScheduler - jobType: ").append(jobType).append(", scheTimeSec:").append(scheTimeSec)
		.append(", scheExpiredTimeSec:").append(scheExpiredTimeSec).append(", remindTimeSec:").append(remindTimeSec);
        Log.i(LOG_TAG, logMsg.toString());

		// Clearing the old alarm first keeps at most one pending alarm per job type; stopSchedule
		// leaves senderPi null, so it is rebuilt below.
		stopSchedule(context, jobType);

        Intent intent = new Intent(context, QDMAJobSchedulerReceiver.class);
        intent.putExtra(RECORD_REQ_ID, jobType);
        // The same target class, extras and request code resolve to the same PendingIntent, which
        // is how cancelScheduler and checkSetJobSchedule find this alarm again;
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
        senderPi = PendingIntent.getBroadcast(context, jobType, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        
        TimeZone timeZone = TimeZone.getDefault();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(timeZone);
        // getTimeInMillis is epoch milliseconds and does not depend on the time zone; the zone
        // only affects how the log line below formats the date.
        long nCurrTimeMs  = calendar.getTimeInMillis();
        long scheTimeMs = scheTimeSec*1000;

        // Example: with expiry 1000 s and now 999500 ms, now truncates to 999 s, and 1000 - 999 =
        // 1 >= 0, so the alarm is set; an expiry equal to the current second also schedules.
        if( (scheExpiredTimeSec - (nCurrTimeMs/1000)) >= 0 ) {
            long elaspedTargetTimeMs;
            long elaspedTimeMs = SystemClock.elapsedRealtime();
            // remindTimeSec : added if device state is reminder, if normal state will be 0 sec 

            if (remindTimeSec == 0) {
	            nCurrTimeMs  += scheTimeMs;
	            StringBuffer logMsg2 = new StringBuffer();
				logMsg2.append("addSetScheduler around at: ").append(scheTimeSec).append(", seconds:")
	    			.append(Time.getDate(nCurrTimeMs, "MM/dd/yyyy HH:mm:ssZZZZZ", Locale.getDefault()));
				Log.i(LOG_TAG, logMsg2.toString());
	            // The alarm uses elapsed time since boot, so wall-clock changes do not shift it;
	            // for example, scheTimeSec 60 gives elapsedRealtime + 60000. nCurrTimeMs is only
	            // used for the log.
	            elaspedTargetTimeMs = elaspedTimeMs + scheTimeMs;
            } else {
	            nCurrTimeMs  += remindTimeSec *1000;
	            StringBuffer logMsg2 = new StringBuffer();
				logMsg2.append("1addSetScheduler around at: ").append(scheTimeSec).append(", seconds:")
	    			.append(Time.getDate(nCurrTimeMs, "MM/dd/yyyy HH:mm:ssZZZZZ", Locale.getDefault()));
				Log.i(LOG_TAG, logMsg2.toString());
                elaspedTargetTimeMs = elaspedTimeMs + (remindTimeSec*1000);
            }
            am.set(AlarmManager.ELAPSED_REALTIME, elaspedTargetTimeMs, senderPi);
        } else {
            Log.i(LOG_TAG, "addSetScheduler , expired scheduleTimer");
            // Cancelling the freshly created PendingIntent makes a later checkSetJobSchedule for
            // this type return false.
            senderPi.cancel();
            senderPi = null;
        }
    }
	
	/**
	 * Called by QDMAJobSchedulerReceiver when an alarm fires, as well as by other code that needs
	 * to drop an alarm. It rebuilds the same PendingIntent to address it.
	 */
	public static void cancelScheduler(Context context, int jobType) {
		Log.i(LOG_TAG, "cancelScheduler jobType:" + jobType);
	    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

	    Intent intent = new Intent(context, QDMAJobSchedulerReceiver.class);
	    intent.putExtra(RECORD_REQ_ID, jobType);
	    senderPi = PendingIntent.getBroadcast(context, jobType, intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_MUTABLE);
	        
	    try{
	    	if( senderPi != null ) {
	            // Cancelling the PendingIntent itself, and not only the alarm, is what makes the
	            // FLAG_NO_CREATE lookup in checkSetJobSchedule come back null.
	            senderPi.cancel();
	            am.cancel(senderPi);
	            Log.i(LOG_TAG, "cancelScheduler, alarm canceled");
	        }
	    }
	    catch(Exception e){
	    	android.util.Log.e(LOG_TAG, e.toString(), e);
	    }
	    finally {
	    	// The shared field is reset even if cancelling throws.
	    	senderPi = null;
	    }
	}

    public static boolean checkSetJobSchedule(Context context, int jobType) {
		boolean ret = false;
        Log.i(LOG_TAG, "checkSetJobSchedule jobType:" + jobType);

        Intent intent = new Intent(context, QDMAJobSchedulerReceiver.class);
        intent.putExtra(RECORD_REQ_ID, jobType);
        // With FLAG_NO_CREATE, getBroadcast returns null instead of creating a PendingIntent, so
        // this check never registers one as a side effect.
        PendingIntent checkPi = PendingIntent.getBroadcast(context, jobType, intent, PendingIntent.FLAG_NO_CREATE|PendingIntent.FLAG_MUTABLE);
		if(checkPi != null) {
			Log.i(LOG_TAG, "checkSetJobSchedule existed alarmSet");
			ret = true;
		}

        Log.i(LOG_TAG, "checkSetJobSchedule ret : "+ ret);
        return ret;
    }
	
    private static void stopSchedule(Context context, int jobType) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, QDMAJobSchedulerReceiver.class);
        intent.putExtra(RECORD_REQ_ID, jobType);
        senderPi = PendingIntent.getBroadcast(context, jobType, intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_MUTABLE);

        if( senderPi != null ) {
            try {
                senderPi.cancel();
                am.cancel(senderPi);
            }
            catch(Exception e){
				android.util.Log.e(LOG_TAG, e.toString(), e);
				Log.e(LOG_TAG, "stopSchedule  - cancel was failed .. : "+e.toString());
			}
            finally {
            	senderPi = null;
            }
        }
		else {
			Log.i(LOG_TAG, "stopSchedule  - senderPi is null ");
		}
	}
}
