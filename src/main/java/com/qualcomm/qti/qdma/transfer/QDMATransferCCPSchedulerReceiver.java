/*
 * Handles the CCP alarm broadcast by clearing the stored timer, then starting the registration
 * session only when NetworkStat.getActiveNetwork returns 0 or 1; any other value is just logged.
 */
package com.qualcomm.qti.qdma.transfer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.util.NetworkStat;

public class QDMATransferCCPSchedulerReceiver extends BroadcastReceiver  {

	private static final String LOG_TAG = "CCPSchedulerReceiver";
	private int currentNetworkType;

	@Override
	public void onReceive(Context context, Intent intent) {

		QDMATransferHandleCCPScheduler(context, intent);
	}

	private void QDMATransferHandleCCPScheduler(Context ctx, Intent i) {
		Log.i(LOG_TAG, " TransferHandleCCPScheduler ");

		// The timer is cleared before the network check, so when that check fails this path ends
		// with no timer stored and no alarm rearmed.
		QDMATransferCCPScheduler.setCCPInitSharedPref(ctx);
		currentNetworkType = NetworkStat.getActiveNetwork(ctx);
		if (currentNetworkType != 1&&currentNetworkType !=0) {
			Log.d(LOG_TAG, "Network unAvail");

		} else {

			QDMATransferCCPScheduler.runQdmaRegSession(ctx);

		}

	}
}
