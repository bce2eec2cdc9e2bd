/*
 * Tracks the network type of the mobile data connection by registering a telephony callback on
 * request and exposes the last reported type to callers. registerEvent and unregisterEvent add or
 * remove the single shared listener. Its callbacks run through the application handler and write a
 * static field that getMobileDataSubNetworkType reads. Until a DATA_CONNECTED report arrives, that
 * field holds NETWORK_TYPE_UNKNOWN.
 */
package com.qualcomm.qti.qdma.system;

import android.content.Context;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.app.ApplicationManager;

public class EventsManager {

	public static final int IPTH_EVENT_AIRPLANE_MODE_CHANGE = 200; // A change to
	// the airplane
	// mode setting;
	public static final int IPTH_EVENT_WIFI_STATE_CHANGE = 300; // A change to
	// the Wifi
	// state;
	public static final int IPTH_EVENT_CONNECTIVITY_STATE_CHANGE = 500; // A change
	// to
	// the
	// connectivity
	// state.
	protected static final String LOG_TAG = "EventsManager";

	private static int nDataSubNetworkType =TelephonyManager.NETWORK_TYPE_UNKNOWN;
	private static DataConnectionStateListener dataConnectionStateListener=null;

	/**
	 * Event codes other than the Wi-Fi and connectivity constants, including the airplane-mode
	 * one, are ignored.
	 */
	public static void registerEvent(int event)
	{
		if (event == IPTH_EVENT_WIFI_STATE_CHANGE) {
			startWifiStateChangeListener();
		} else if (event == IPTH_EVENT_CONNECTIVITY_STATE_CHANGE) {
			startConnectivityStateChangeListener();
		}
	}
	private static void startWifiStateChangeListener(){

	}

	private static void startConnectivityStateChangeListener() {
		TelephonyManager tm = (TelephonyManager) ApplicationManager.getContext().getSystemService(
				Context.TELEPHONY_SERVICE);
		if(tm!= null)
		{
			// Removing the earlier listener before creating a new one keeps at most one
			// registered, so repeated registration does not stack callbacks.
			if(dataConnectionStateListener!=null) {
				tm.unregisterTelephonyCallback(dataConnectionStateListener);
			}
			dataConnectionStateListener = new DataConnectionStateListener();
			// Posting through the application handler makes each callback run on that handler's
			// thread.
			tm.registerTelephonyCallback(ApplicationManager.getHandler()::post, dataConnectionStateListener);
		}
	}

	public static void unregisterEvent(int event) {

		switch (event) {
			case IPTH_EVENT_CONNECTIVITY_STATE_CHANGE:
				// Any exception while looking up the service or unregistering is swallowed, so
				// this call does not throw.
				try {
					TelephonyManager tm = (TelephonyManager) ApplicationManager.getContext().getSystemService(
							Context.TELEPHONY_SERVICE);
					if(tm!= null && dataConnectionStateListener!=null)
					{
						tm.unregisterTelephonyCallback(dataConnectionStateListener);
					}
				} catch (Exception e) {

				}
				break;

			default:
				break;
		}
	}

	public static int getMobileDataSubNetworkType() {
		return nDataSubNetworkType;
	}

	static class DataConnectionStateListener extends TelephonyCallback implements TelephonyCallback.DataConnectionStateListener {
		@Override
		public void onDataConnectionStateChanged(int state, int networkType) {
			// Any state other than connected resets the stored type, so callers see UNKNOWN
			// whenever data is down.
			if (state == TelephonyManager.DATA_CONNECTED) {
				nDataSubNetworkType = networkType;
				Log.d(LOG_TAG,"DATA_CONNECTED networkType="+nDataSubNetworkType);
			} else {
				nDataSubNetworkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
			}

		}
	}
}
