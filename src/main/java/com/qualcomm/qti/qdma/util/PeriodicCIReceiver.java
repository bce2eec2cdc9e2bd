/*
 * Handles broadcasts aimed at PeriodicCI. Each one first stops its alarm. The action, prefixed
 * with the app's package name, then picks either a forced run or a recheck with the WiFi setting
 * turned off.
 */
package com.qualcomm.qti.qdma.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.qualcomm.qti.innodme.util.Log;

public class PeriodicCIReceiver extends BroadcastReceiver
{
    private static final String LOG_TAG = "PeriodicCIReceiver";
    
    public PeriodicCIReceiver()
    {
    	
    }

	/*
	 * Handle alarm broadcast intents 
	 */
    @Override
	public void onReceive(Context context, Intent intent) 
	{
		Log.d(LOG_TAG,"intent.getAction()="+intent.getAction());

		// clear alarm trap. run will reset if needed
		PeriodicCI.stopAlarm();
			
		// run as needed
		String strAction = intent.getAction();
		if(strAction == null)
			return;
			
		if(strAction.equals(context.getPackageName()+".PERIODIC_CI_REGISTRATION"))
		{
			PeriodicCI.run(context, true);
		}
		
		if(strAction.equals(context.getPackageName()+".PERIODIC_CI_WAITING_FOR_NETWORK"))
		{
			// Cleared before checkRun so that the check sees WiFi disabled.
			PeriodicCI.setUseWiFiNetwork(context, false);

			PeriodicCI.checkRun(context);
		}
		
	}

}
