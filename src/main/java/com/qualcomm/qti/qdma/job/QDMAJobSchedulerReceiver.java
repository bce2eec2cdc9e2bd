/*
 * Receives the alarm broadcasts set by QDMAJobScheduler. For the job type in the intent, it clears
 * that alarm's state, stops QDMAJobConnWait and hands completion handling to QDMAJobManager.
 */
package com.qualcomm.qti.qdma.job;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.app.ApplicationManager;

public class QDMAJobSchedulerReceiver extends BroadcastReceiver {
    private static final String LOG_TAG  = "JobSchedulerRecv";

    @Override
    public void onReceive(Context context, Intent intent) { 
		Log.i(LOG_TAG, "onReceive ");

		// 5 is used as the job type when the extra is missing.
		int jobType = intent.getIntExtra(QDMAJobScheduler.RECORD_REQ_ID, 5);
		Log.d(LOG_TAG, "jobType : "+ jobType);

		// The alarm state is cleared before the job manager runs, so checkSetJobSchedule already
		// reports false for this type during checkQDMAJobSchedulerDone.
		QDMAJobScheduler.cancelScheduler(ApplicationManager.getContext(), jobType);
		QDMAJobConnWait.stop();
		QDMAJobManager jobManager = QDMAJobManager.getInstance();
		jobManager.checkQDMAJobSchedulerDone(ApplicationManager.getContext(), jobType);
    }
}
