/*
 * Schedules a delayed registration session. setCCPSchedule records the wait type, delay and
 * absolute target time in device-protected preferences, then arms a one-shot AlarmManager
 * broadcast to QDMATransferCCPSchedulerReceiver. The static sender and am fields hold the current
 * alarm so stopCCPScedule can cancel it, and setCCPInitSharedPref cancels the alarm and wipes the
 * stored state. setCCPReSchedule rebuilds the alarm from the stored target, or runs the session at
 * once if the target has passed.
 */
package com.qualcomm.qti.qdma.transfer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.app.ApplicationManager;
import com.qualcomm.qti.qdma.util.Time;

import java.util.Calendar;
import java.util.TimeZone;

public class QDMATransferCCPScheduler {
	private static final String LOG_TAG = "TransferCCPScheduler";
	private static PendingIntent sender = null;
	private static AlarmManager am = null;
	private static Context mContext = null;

	public static void runQdmaRegSession(Context context) {
		Log.d(LOG_TAG, "send AIO session");
		ApplicationManager.getInstance().sendMainJob(
				(short) 9, null);
	}

	public static boolean getCCPTimerSetOn(Context context) {
		// Device-protected storage keeps these preferences readable before the user unlocks the
		// device, and every method here opens the same "prefs_ccp" file this way so they all see
		// the same values.
		Context context1 = context.createDeviceProtectedStorageContext();
		SharedPreferences ccpPref = context1.getSharedPreferences(
				"prefs_ccp", Context.MODE_PRIVATE);

		boolean bCCPTimerisOn = ccpPref.getBoolean("ccp_timer_on",
				false);
		Log.i(LOG_TAG, " getCCPTimerSetOn return :" + bCCPTimerisOn);
		return bCCPTimerisOn;
	}

	public static int getCCPWaitType(Context context) {

		Context context1 = context.createDeviceProtectedStorageContext();
		SharedPreferences ccpPref = context1.getSharedPreferences(
				"prefs_ccp", Context.MODE_PRIVATE);

		int waitType = ccpPref.getInt("ccp_wait_type", 0);
		Log.i(LOG_TAG, " getCCPWaitType return :" + waitType);
		return waitType;

	}

	/**
	 * Cancels the alarm first, then resets all four keys; because commit writes synchronously, a
	 * following setCCPReSchedule reads timer-off and returns false.
	 */
	public static void setCCPInitSharedPref(Context context) {

		Log.v(LOG_TAG, " setCCPInitSharedPref ");

		stopCCPScedule();
		Context context1 = context.createDeviceProtectedStorageContext();
		SharedPreferences ccpPref = context1.getSharedPreferences(
				"prefs_ccp", Context.MODE_PRIVATE);
		SharedPreferences.Editor ccpEditor = ccpPref.edit();

		ccpEditor.putInt("ccp_wait_type", 0);
		ccpEditor.putBoolean("ccp_timer_on", false);
		ccpEditor.putLong("ccp_time_target", 0);
		ccpEditor.putInt("ccp_time", 0);

		ccpEditor.commit();

	}

	public static boolean setCCPReSchedule(Context context) {
		Log.d(LOG_TAG, " setCCPReSchedule ");

		Context context1 = context.createDeviceProtectedStorageContext();
		SharedPreferences ccpPref = context1.getSharedPreferences(
				"prefs_ccp", Context.MODE_PRIVATE);

		boolean bCCPTimerisOn = ccpPref.getBoolean("ccp_timer_on",
				false);

		Log.i(LOG_TAG, " setCCPReSchedule bCCPTimerisOn:" + bCCPTimerisOn);

		if (bCCPTimerisOn == true) {

			long nTargetSec = ccpPref.getLong("ccp_time_target", 0);

			TimeZone t = TimeZone.getDefault();

			Calendar calendar = Calendar.getInstance();
			calendar.setTimeZone(t);
			long nCurrSec = calendar.getTimeInMillis() / 1000;
			long remindSec = nTargetSec - nCurrSec;

			Log.d(LOG_TAG, "reminder sec =" + remindSec);

			// Rounding up to whole minutes decides the branch: target 1000 and now 900 give
			// remindSec 100 and diffinMin 2, so the alarm is rearmed for 100 seconds; now 1000
			// gives 0 and now 1030 gives ceil(-0.5), which is zero, so both run the session, while
			// even 1 remaining second is rescheduled.
			long diffinMin = (long) Math.ceil(remindSec / 60.0);

			// A target that has passed clears the stored timer, cancels any alarm and runs the
			// registration session.
			if (diffinMin <= 0) {

				Log.d(LOG_TAG, " run registration session ");
				setCCPInitSharedPref(context);
				runQdmaRegSession(context);
			} else {
				setCCPSchedule(context, remindSec);
			}

			return true;

		} else {
			Log.d(LOG_TAG, " setCCPReSchedule - nothing to do ");
		}

		return false;

	}

	/**
	 * Stores the target as wall-clock seconds so it outlives the process, then arms the alarm for
	 * the same delay; for example requestSec 3600 at current time T stores target T+3600 and fires
	 * about an hour later on the elapsed-realtime clock.
	 */
	public static void setCCPSchedule(Context context, int waittingType,
			int requestSec) {
		Log.i(LOG_TAG, " setCCPSchedule waittingType:" + waittingType
				+ " /requestSec:" + requestSec);

		mContext = context;

		TimeZone t = TimeZone.getDefault();

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(t);
		long nCurrTimeSec = calendar.getTimeInMillis() / 1000;

		long nTargetTimeSec = nCurrTimeSec + requestSec;

		Log.d(LOG_TAG,
				"CCPSchedule set up: "
						+ requestSec
						+ " / seconds later "
						+ Time.getDate(1000 * nTargetTimeSec,
								"MM/dd/yyyy HH:mm:ss"));

		Context context1 = context.createDeviceProtectedStorageContext();
		SharedPreferences ccpPref = context1.getSharedPreferences(
				"prefs_ccp", Context.MODE_PRIVATE);
		SharedPreferences.Editor ccpEditor = ccpPref.edit();

		ccpEditor.putInt("ccp_wait_type", waittingType);
		ccpEditor.putBoolean("ccp_timer_on", true);
		ccpEditor.putInt("ccp_time", requestSec);
		ccpEditor.putLong("ccp_time_target", nTargetTimeSec);

		// The stored timer is committed before the alarm is armed, so it exists by the time the
		// receiver fires and clears it.
		ccpEditor.commit();

		setCCPSchedule(context, requestSec);

	}

	private static void setCCPSchedule(Context context, long lzInterval) {

		// Cancelling the previously held alarm and building the PendingIntent with
		// FLAG_CANCEL_CURRENT and request code 0 leave only one pending CCP alarm.
		stopCCPScedule();

		Intent intent = new Intent(context,
				QDMATransferCCPSchedulerReceiver.class);
		sender = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
		am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		// ELAPSED_REALTIME counts from boot and does not wake a sleeping device; multiplying the
		// long interval by 1000 converts seconds to milliseconds in long arithmetic, so large
		// delays do not overflow an int.
		am.set(AlarmManager.ELAPSED_REALTIME,
				SystemClock.elapsedRealtime() + 1000 * lzInterval, sender);

	}
	/**
	 * Only the alarm held in this process's static fields can be cancelled; the finally block
	 * clears both fields even if cancel throws, so a second call does nothing.
	 */
	public static void stopCCPScedule() {
		try
		{
			if (am != null) {
				am.cancel(sender);
			}
		}
		catch (Exception e) {
			android.util.Log.e(LOG_TAG,e.toString(),e);
		} finally {
			am = null;
			sender = null;
		}

	}

}
