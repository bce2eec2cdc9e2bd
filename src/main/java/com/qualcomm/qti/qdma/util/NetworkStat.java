/*
 * Reports whether a usable data connection exists by asking the ConnectivityManager, WifiManager
 * and TelephonyManager system services. getActiveNetwork sorts the default network into a code of
 * 1, 0 or -1. isNetworkAvail, isWifiNetworkAvail, isWifiConnectionReady and the data checks build
 * on that code, while isMobileDataNetworkAvail scans every network instead. The blocking variants
 * first check that the radio is switched on, then poll at a fixed interval until the network
 * appears or a time budget runs out, sleeping on the calling thread. No state is kept between
 * calls, and methods without a Context parameter get theirs from ApplicationManager.
 */
package com.qualcomm.qti.qdma.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.app.ApplicationManager;
import com.qualcomm.qti.qdma.system.EventsManager;

import java.lang.reflect.Method;
import java.util.Arrays;

public final class NetworkStat {

    private static final String LOG_TAG = "NetworkStat";

    /**
     * Returns false both when the Wi-Fi radio is off and when the Wi-Fi service is missing; only
     * the log text tells these two cases apart.
     */
    private static boolean isWiFiEnabled(Context ctx) {
        WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        if (wm != null) {
            if (wm.isWifiEnabled()) {
                Log.i(LOG_TAG, "WiFi Enabled.");
                return true;
            }

            Log.i(LOG_TAG, "WiFi Disabled.");
            return false;
        }

        Log.i(LOG_TAG, "No WiFI.");
        return false;
    }

    // Reads the mobile data setting through the hidden ConnectivityManager.getMobileDataEnabled().
    private static boolean isMobileDataEnabled(Context ctx) {
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }

        try {
            // The lookup goes through the service object's runtime class, and getDeclaredMethod
            // finds only methods that class itself declares; a NoSuchMethodException from this
            // lookup is caught below and yields false.
            Class<?> cmClass = Class.forName(connectivityManager.getClass().getName());
            Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
            method.setAccessible(true);
            // Any failure of the reflective call, including a null result that cannot be unboxed,
            // is caught by the handler below and reported as disabled.
            if ((Boolean)method.invoke(connectivityManager)) {
                Log.i(LOG_TAG, "MobileData Enabled.");
                return true;
            }

            Log.i(LOG_TAG, "MobileData Disabled.");
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * The capability set {INTERNET} gives true, while {INTERNET, CAPTIVE_PORTAL} gives false, so a
     * network that still waits on a sign-in page does not count.
     */
    private static boolean isConnectToInternet(NetworkCapabilities nc) {

        boolean ret = false;
        int []capabilities = nc.getCapabilities();
        Log.i(LOG_TAG, "capabilities: " + Arrays.toString(capabilities));

        boolean is_captive_portal = nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL);
        if ((nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
            && (!(nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)))) {
            ret = true;
        }

        Log.i(LOG_TAG, "isConnectToInternet: " + ret);
        return ret;
    }

    /**
     * Caller must have ACCESS_NETWORK_STATE permission
     * @return true if getActiveNetwork reports WIFI or MOBILE Data as available.
     */
    public static boolean isNetworkAvail(Context ctx) {
        // Both 0 and 1 pass the test, so either a Wi-Fi or a cellular default network counts; any
        // other transport, such as Ethernet, yields -1 and false.
        return (getActiveNetwork(ctx) > -1);
    }

    // Returns: 1 : active network is WIFI with Internet capability and not behind a captive portal.
    //          0 : active network is mobile data with Internet capability.
    //         -1 : otherwise.
    public static int getActiveNetwork(Context ctx) {
        Log.i(LOG_TAG, "getActiveNetwork(ctx) invoked.");
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            Log.i(LOG_TAG, "connectivityManager is null");
            return -1;
        }

		// Only the system's default network is examined here; another connected network that could
		// reach the Internet is ignored.
		Network n = connectivityManager.getActiveNetwork();
		if (n == null) {
			Log.i(LOG_TAG, "no available network");
			return -1;
		}

		NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(n);
		if (nc == null) {
			Log.i(LOG_TAG, "no available network, NetworkCapabilities is null");
			return -1;
		}

		// Wi-Fi is tested first. A Wi-Fi network behind a captive portal falls through to the
		// cellular test, which it passes only if it also carries the cellular transport. The
		// cellular branch checks INTERNET alone, with no captive-portal test.
		if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            if (isConnectToInternet(nc)) {
				Log.i(LOG_TAG, "WIFI is available");
				return 1;
			}
		}
		if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            if (nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
				Log.i(LOG_TAG, "mobile is available");
				return 0;
			}
		}

		return -1;
    }

    /**
     * Same result as isNetworkAvail; the radio-enabled checks made by the three-argument overload
     * are skipped here.
     */
    public static boolean isDataNetworkAvail(Context ctx) {

		return isNetworkAvail(ctx);
    }

    /**
     *  @param isBlockedCall: if true, then wait for network to be available for maxWaitSecs
     *         or break whenever it is available.
     *                        if false, return immediately.
     *  @param maxWaitSecs: wait for the network for maxWaitSecs seconds and quit the wait when
     *                      data network is available or maxWaitSecs elapses.
     *
     */
    public static boolean isDataNetworkAvail(Context ctx, boolean isBlockedCall, long maxWaitSecs) {
        Log.i(LOG_TAG, "isDataNetworkAvail(Context ctx, boolean isBlockedCall, long maxWaitSecs) invoked.");
        // When neither radio is switched on, the method returns false at once and skips the whole
        // wait.
        if (!isWiFiEnabled(ctx) && !isMobileDataEnabled(ctx)) {
            Log.i(LOG_TAG, "Both mobile and wifi network are disabled. No wait...");
            return false;
        }

        if (!isBlockedCall) {
            Log.i(LOG_TAG, "false == isBlockedCall");
            return isNetworkAvail(ctx);
        }

        boolean ret_val = false;
        long WaitSecs = 0;
        long startTime = Time.getCurrentTime_TimeZoneAware();
        // Two limits stop the loop, whichever comes first: a counter that grows by 5 per failed
        // probe, and the clock compared in milliseconds against startTime. For maxWaitSecs = 12
        // the counter allows probes at about 0, 5 and 10 seconds, with 15 seconds of sleep in
        // total. A maxWaitSecs of 0 or less skips the loop and returns false.
        while ((WaitSecs < maxWaitSecs)
               && ((Time.getCurrentTime_TimeZoneAware()) <= ((1000 * maxWaitSecs) + startTime))){

            if (!isNetworkAvail(ctx)) {
                WaitSecs += 5;
                try {
                    // An exception during the sleep is only logged; the counter has already
                    // advanced, so the loop keeps probing.
                    Thread.sleep(5000);
                } catch(Exception ex) {
                    android.util.Log.e(LOG_TAG, ex.toString(), ex);
                }
            }
            else {
                Log.i(LOG_TAG, "Data network is available");
                ret_val = true;
                break;
            }
        }

        return ret_val;
    }

    public static boolean isWifiNetworkAvail(Context ctx) {

        // True only for code 1, so a cellular default network or a Wi-Fi network behind a captive
        // portal gives false.
        return (1 == getActiveNetwork(ctx));
    }

	/**
	 *
	 * Check if there is Mobile Data Network available right now
	 */
	public static boolean isMobileDataNetworkAvail(Context ctx) {
		
		Log.i(LOG_TAG, "isMobileDataNetworkAvail(Context ctx) invoked.");
		
		ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null) {
			Log.i(LOG_TAG, "connectivityManager == null");
			return false;
		}

		// Unlike getActiveNetwork, every network is scanned. A cellular network that is up but not
		// the default, for example while Wi-Fi is the default, still gives true.
		Network[] networks = connectivityManager.getAllNetworks();
		if (null == networks) {
			return false;
		}

		NetworkCapabilities nc;
		for (Network n : networks) {
			nc = connectivityManager.getNetworkCapabilities(n);
			if (null != nc) {
				if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
					if (nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
						return true;
					}
				}
			}
		}

		return false;
	}

    public static boolean isMobileDataNetworkAvail(Context ctx, boolean isBlockedCall, long maxWaitSecs) {

        Log.i(LOG_TAG, "isMobileDataNetworkAvail(Context ctx, boolean isBlockedCall, long maxWaitSecs) invoked.");
        // Only the mobile data setting is checked, so with Wi-Fi on but mobile data off the method
        // returns false without waiting.
        if (!isMobileDataEnabled(ctx)) {
            Log.i(LOG_TAG, "mobile network are disabled. No wait...");
            return false;
        }

        if (!isBlockedCall) {
            Log.i(LOG_TAG, "false == isBlockedCall");
            return isMobileDataNetworkAvail(ctx);
        }
        
        boolean ret_val = false;
        long WaitSecs = 0;
        long startTime = Time.getCurrentTime_TimeZoneAware();
        // Same bounds as the loop in isDataNetworkAvail: a probe every 5 seconds, limited by both
        // the counter and the clock.
        while ((WaitSecs < maxWaitSecs)
               && ((Time.getCurrentTime_TimeZoneAware()) <= ((1000 * maxWaitSecs) + startTime))){

            if (!isMobileDataNetworkAvail(ctx)) {
                WaitSecs += 5;
                try {
                    Thread.sleep(5000);
                } catch(Exception ex) {
                    android.util.Log.e(LOG_TAG, ex.toString(), ex);
                }
            }
            else {
                Log.i(LOG_TAG, "WWAN network is available");
                ret_val = true;
                break;
            }
        }

        return ret_val;
    }



    public static boolean isWifiConnectionReady(long maxWaitSecs) {

        Log.i(LOG_TAG, "isWifiConnectionReady(long maxWaitSecs) invoked.");
        Context ctx = ApplicationManager.getContext();
        if (!isWiFiEnabled(ctx)) {
            Log.i(LOG_TAG, "WiFi network is disabled. No wait");
            return false;
        }

        boolean ret_val = false;
        long WaitSecs = 0;
        long startTime = Time.getCurrentTime_TimeZoneAware();
        // Polls once per second instead of every 5, so for maxWaitSecs = 3 it probes at most three
        // times, at about 0, 1 and 2 seconds. Ready means getActiveNetwork returns 1: Wi-Fi is the
        // default network, has Internet and is not behind a captive portal.
        while ((WaitSecs < maxWaitSecs)
               && ((Time.getCurrentTime_TimeZoneAware()) <= ((1000 * maxWaitSecs) + startTime))){

            if (1 != getActiveNetwork(ctx)) {
                Log.i(LOG_TAG, "wifi connection is NOT ready as of now.");
                WaitSecs += 1;
                try {
                    Thread.sleep(1000);
                } catch(Exception ex) {
                    android.util.Log.e(LOG_TAG, ex.toString(), ex);
                }
            }
            else {
                ret_val = true;
                break;
            }
        }

        return ret_val;
    }

    public static boolean isRoaming() {
        TelephonyManager tm = (TelephonyManager) (ApplicationManager.getContext().getSystemService(Context.TELEPHONY_SERVICE));
        // False when the telephony service is unavailable; otherwise the roaming flag the
        // TelephonyManager reports for the current network.
        return ((null != tm) && tm.isNetworkRoaming());
    }

    public static boolean isRoamingDataUnAvailable() {

        boolean ret = false;
        Context ctx = ApplicationManager.getContext();
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null == cm) {
            Log.i(LOG_TAG, "isRoamingDataAvailable, cm is null");
            return false;
        }

        // A null service, default network or capability set returns false, so having no network at
        // all is not reported as roaming data being unavailable.
        Network n = cm.getActiveNetwork();
        if (n == null) {
            return false;
        }

        NetworkCapabilities nc = cm.getNetworkCapabilities(n);
        if (nc == null) {
            return false;
        }

        // Roaming while the active network cannot reach the internet.
        if ((isRoaming()) && !(nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))) {
            Log.i(LOG_TAG, "isRoamingDataAvailable, isRoaming = " + !(nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING))
                  + " and isAvailable = " + nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET));
            ret = true;
        }

        return ret;
    }

    static boolean isAirplaneMode(Context ctx) {
        // A missing setting reads as 0 and counts as not in airplane mode; any nonzero value
        // counts as on.
        return (Settings.Global.getInt(ctx.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0);
    }

    public static String getActiveNetworkInfo() {
        String str = null;

        Context ctx = ApplicationManager.getContext();
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            // The result has the form type:subtype:metered. For example, an unmetered Wi-Fi
            // default network gives 1:0:0. Only type 0 (cellular) takes its subtype from
            // EventsManager, and with no usable network the string starts with -1. The result is
            // null when the connectivity service is missing.
            int nNetworkType = getActiveNetwork(ctx);
            int nSubType = 0;
            if (0 == nNetworkType) {
                nSubType = EventsManager.getMobileDataSubNetworkType();
            }
            boolean bMetered = connectivityManager.isActiveNetworkMetered();
            str = nNetworkType + ":" + nSubType + ":" + (bMetered ? "1" : "0");
            Log.i(LOG_TAG, "getActiveNetworkInfo, " + str);
        }

        return str;
    }

}
