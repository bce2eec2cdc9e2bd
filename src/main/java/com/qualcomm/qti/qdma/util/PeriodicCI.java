/*
 * Schedules a recurring check-in session and decides when it may actually start. The interval
 * comes from the CheckInFreq management-tree node, falling back to a stored preference. schedule()
 * clamps it, adds a random offset and sets one elapsed-realtime alarm to PeriodicCIReceiver. It
 * also stores an absolute target time, which checkStart() compares against after start().
 * checkNetwork() and checkRun() gate the session on Wi-Fi, cellular, roaming, airplane and
 * emergency state; when blocked, a network callback and a fallback alarm wait for better
 * conditions. The static status, plus a device-protected "pci" preference file, let a clock check
 * defer start, run or schedule until the wall clock reaches a stored base time.
 */
package com.qualcomm.qti.qdma.util;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.SystemClock;

import com.qualcomm.qti.innodme.DMEFacade;
import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.app.ApplicationManager;
import com.qualcomm.qti.qdma.app.Config;
import com.qualcomm.qti.qdma.filedelivery.RequestAcceptPolicy;
import com.qualcomm.qti.qdma.update.EmergencyCallModeListener;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class PeriodicCI {
    private static final String LOG_TAG = PeriodicCI.class.getSimpleName();

    /**
     * Receiver and callback references are kept so they can be unregistered later; a null
     * reference means that listener is not registered.
     */
    private static ConnectivityManager connMgr = null;
    private static ConnectivityManager.NetworkCallback connChangeCallback = null;
    private static BroadcastReceiver roamingEventListener = null;
    private static BroadcastReceiver airplaneModeListener = null;
    private static TimeChangeListener timeChangeListener = null;

    /**
     * Handles of the single outstanding alarm; setAlarm() fills them, stopAlarm() clears them, and
     * isAlarmActivated() tests only am.
     */
    private static PendingIntent pi = null;
    private static AlarmManager am = null;
    private static boolean bReplacedCheckInFreqNode = false;
    /**
     * Last known airplane and roaming states, so the receivers react only to transitions and
     * checkRun() can refuse cellular without querying again.
     */
    private static boolean bAirplaneMode = false;
    private static boolean bIsAllInOneSession = false;

    private static boolean bRoamingMode = false;
    /**
     * Share of the check-in interval spent waiting for a suitable network; with the default 604800
     * s, 604800 * 20 / 100 = 120960 s.
     */
    private static double PCI_PERCENT = 20;

    /**
     * READY and START count as a running session (isSessionRunning), PENDED means waiting for a
     * network, and the INACTIVE_* values record which action TimeChangeListener must resume once
     * the clock is valid.
     */
    public static final int PCI_STATUS_NONE = 0;
    public static final int PCI_STATUS_PENDED = 2;
    private static final int PCI_STATUS_READY = 1;
    private static final int PCI_STATUS_INACTIVE_START = 3;
    public static final int PCI_STATUS_INACTIVE_RUN = 4;
    private static final int PCI_STATUS_INACTIVE_SCHEDULE = 5;
    public static final int PCI_STATUS_START = 6;

    /**
     * Held only in memory, so after a process restart the status is NONE again.
     */
    private static int nStatus = PCI_STATUS_NONE;

    public static final String PCI_PREFERENCE = "pci";
    public static final String PCI_ALL_IN_ONE_SESSION_WAITS_FOR_WIFI = "all_in_one_session_waits_for_wifi";
    public static final String PCI_CHECKINFREQ_UPDATE = "pci_checkinfreq_update";
    public static final String PCI_ADD_RANDOM_TIME_IN_CHECKINFREQ = "add_random_time_in_checkinfreq";
    public static final String PCI_INIT = "init";
    public static final String PCI_EXCEED_TIME = "pci_exceed_time";
    public static final String PCI_TARGET_TIME = "pci_targettime";
    public static final String PCI_TARGETTIME_HUMAN = "pci_targettime_human";
    public static final String PCI_UUID = "uuid";
    public static final String PCI_SW_VER = "sw_ver";
    public static final String PCI_QDMA_VER = "qdma_ver";
    private static final String PCI_BASE_TIME = "base_time";
    /**
     * Default lower bound for the clock check when no base time has been stored yet, compared in
     * seconds since the epoch.
     */
    private static final long PCI_DATETIME_BASE = 1483200000;
    private static final String PCI_USE_WIFI_NETWORK = "use_wifi_network";

    /**
     * All interval constants are in seconds, the unit used by setAlarm() and the stored target
     * time.
     */
    private static final int PCI_ALARM_MINIMUM_INTERVAL = 20 * 60; // 20 mins => 1200 sec
    private static final int PCI_ALARM_15MINS_INTERVAL = 15 * 60; // 15 mins => 900 sec
    private static final int PCI_ALARM_1DAYS_INTERVAL = 1 * 24 * 60 * 60; // 24 hours => 86400 sec
    private static final int PCI_ALARM_DEFAULT_INTERVAL = 7 * 24 * 60 * 60; // 7 days => 604800 sec
    private static final int PCI_ALARM_MAXIMUM_INTERVAL = 6 * 30 * 24 * 60 * 60; // 6 months => 15552000 sec


    /**
     * Waits for a usable network. A fallback alarm bounds the wait, and roaming, airplane and
     * default-network listeners call checkRun() when conditions improve. The PENDED status guards
     * against starting a second wait.
     */
    private static void startConnectionChangeListener(Context context) {
        if (getStatus() == PCI_STATUS_PENDED) {
            Log.w(LOG_TAG, ">> ConnectionChangeLister is already running...");
            return;
        }

        // Clears listeners from any earlier wait so exactly one set is registered for this wait.
        unRegisterConnectionChangeListener();

        setStatus(PCI_STATUS_PENDED);
        Log.i(LOG_TAG, ">> startConnectionChangeListener()");

        Context dps = context.createDeviceProtectedStorageContext();
        SharedPreferences sharedPref = dps.getSharedPreferences(PCI_PREFERENCE, Context.MODE_PRIVATE);
        long checkInFreq = PCI_ALARM_DEFAULT_INTERVAL;

        // The management-tree value wins; the preference, defaulting to the 7-day interval, is
        // used only when the node returns null.
        String sCheckInFreq = DMEFacade.mtreeGetNative("./Qcc/Reg/Cfg/CheckInFreq");
        if (sCheckInFreq == null)
            sCheckInFreq = sharedPref.getString(PeriodicCI.PCI_CHECKINFREQ_UPDATE, String.valueOf(checkInFreq));
        try {
            // On a non-numeric value checkInFreq keeps the 604800 s default.
            checkInFreq = Long.parseLong(sCheckInFreq);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        // Example: 604800 s gives 120960 s of waiting, while 3600 s gives 720 s, which the next
        // check raises to 1200 s.
        long lduration = (long) Math.floor(checkInFreq * PCI_PERCENT / 100l);
        Log.d(LOG_TAG, "wifi timer: " + lduration + ",checkInFreq: " + checkInFreq);

        if (lduration <= PCI_ALARM_MINIMUM_INTERVAL)
            lduration = PCI_ALARM_MINIMUM_INTERVAL;

        Log.i(LOG_TAG, "-- Waiting for WiFi for up to " + lduration + " sec, checkInFreq: " + checkInFreq);
        // The alarm is set before the ConnectivityManager lookup, so the wait stays bounded even
        // if no network callback can be registered.
        setAlarm(context, context.getPackageName() + ".PERIODIC_CI_WAITING_FOR_NETWORK", lduration);

        startRoamingStateListener(context);
        startAirplaneModeListener(context);

        connChangeCallback = null;
        connMgr = context.getSystemService(ConnectivityManager.class);
        if (connMgr == null) {
            Log.e(LOG_TAG, "ConnectivityManager instance is null");
            return;
        }

        connChangeCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                if (network == null)
                    return;

                Log.i(LOG_TAG, "onAvailable()");
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities ncs) {
                Log.i(LOG_TAG, "onCapabilitiesChanged()");

                int[] capabilities = ncs.getCapabilities();
                Log.i(LOG_TAG, "capabilities: " + Arrays.toString(capabilities));

                boolean captivePortal = ncs.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL);
                Log.i(LOG_TAG, "captivePortal: " + captivePortal);

                // Only a Wi-Fi or cellular default network with internet access and no captive
                // portal triggers checkRun(), which then applies the Wi-Fi-only, roaming and
                // airplane rules.
                if (ncs.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                        ncs.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        if(ncs.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && !captivePortal){
                            checkRun(ApplicationManager.getContext());
                        }
                }
            }
        };

        connMgr.registerDefaultNetworkCallback(connChangeCallback);
    }

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    private static void startRoamingStateListener(Context context) {
        unregisterRoamingEventListener(context);

        // The current roaming state is captured first so that only later changes are acted on.
        bRoamingMode = NetworkStat.isRoaming();
        IntentFilter f = new IntentFilter();
        f.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        roamingEventListener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ((intent == null) || (intent.getAction() == null)) {
                    return;
                }

                boolean bRoaming = NetworkStat.isRoaming();
                // Entering roaming only records the state; leaving it retries the session through
                // checkRun().
                if (bRoamingMode != bRoaming) {
                    Log.d(LOG_TAG, "roamingEventListener received event " + bRoaming);
                    if (bRoaming) {
                        bRoamingMode = true;
                    } else {
                        bRoamingMode = false;
                        PeriodicCI.checkRun(context);
                    }
                }
            }
        };

        context.registerReceiver(roamingEventListener, f, Context.RECEIVER_NOT_EXPORTED);
    }

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    private static void startAirplaneModeListener(Context context) {
        unregisterAirplaneModeListener(context);

        bAirplaneMode = NetworkStat.isAirplaneMode(context);

        IntentFilter f = new IntentFilter();
        f.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);

        airplaneModeListener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The broadcast's "state" extra holds the new airplane mode; if it is missing, the
                // value is read as off.
                boolean isAirplaneOn = intent.getBooleanExtra("state", false);
                if (bAirplaneMode != isAirplaneOn) {
                    Log.d(LOG_TAG, "startAirplaneModeListener received event " + isAirplaneOn);
                    // Turning airplane mode on just records it; turning it off retries the
                    // session.
                    if (isAirplaneOn) {
                        bAirplaneMode = true;
                    } else {
                        bAirplaneMode = false;
                        PeriodicCI.checkRun(context);
                    }
                }
            }
        };
        context.registerReceiver(airplaneModeListener, f, Context.RECEIVER_NOT_EXPORTED);
    }


    /**
     * Resumes whichever action checkDateTime() deferred, once the wall clock reaches the stored
     * base time. It is registered for both time changes and per-minute ticks, so it keeps
     * rechecking even without an explicit clock change.
     */
    private static class TimeChangeListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action == null) {
                return;
            }
            long base, curr;

            switch (action) {
                case Intent.ACTION_TIME_CHANGED:
                    Log.d(LOG_TAG, "Received Intent.ACTION_TIME_CHANGED");
                    break;
                case Intent.ACTION_TIME_TICK:
                    Log.d(LOG_TAG, "Received Intent.ACTION_TIME_TICK");
                    break;
                default:
                    Log.e(LOG_TAG, "[ERROR] Unexpected intent is received, action=" + action);
                    return;
            }

            curr = System.currentTimeMillis() / 1000;
            Context dps = context.createDeviceProtectedStorageContext();
            SharedPreferences sharedPref = dps.getSharedPreferences(PCI_PREFERENCE, Context.MODE_PRIVATE);
            base = sharedPref.getLong(PCI_BASE_TIME, PCI_DATETIME_BASE);

            // The clock is still behind the base, so the listener stays registered and waits for
            // the next tick or change.
            if (curr < base) {
                Log.w(LOG_TAG, "[ERROR] Current time is wrong, status=" +
                        PeriodicCI.getStatus());
                Log.v(LOG_TAG, "curr=" + curr);
                Log.v(LOG_TAG, "base=" + base);

                return;
            }

            // Unregistering first means later ticks cannot resume the same action twice; because
            // one receiver instance holds both filters, one unregister removes both.
            unregisterTimeChangeListener(ApplicationManager.getContext());

            SharedPreferences.Editor editor = sharedPref.edit();
            // Raising the base means later checks require at least this time.
            editor.putLong(PCI_BASE_TIME, curr);
            editor.apply();

            // INACTIVE_RUN is reset to NONE before run() because run() rejects that status.
            // INACTIVE_SCHEDULE goes through schedule(context), which repeats the clock check.
            switch(PeriodicCI.getStatus()) {
                case PeriodicCI.PCI_STATUS_INACTIVE_START:
                    PeriodicCI.checkStart(ApplicationManager.getContext());
                    break;

                case PeriodicCI.PCI_STATUS_INACTIVE_RUN:
                    PeriodicCI.setStatus(PeriodicCI.PCI_STATUS_NONE);
                    PeriodicCI.run(ApplicationManager.getContext(),getUseWiFiNetwork(context));
                    break;

                case PeriodicCI.PCI_STATUS_INACTIVE_SCHEDULE:
                    PeriodicCI.schedule(ApplicationManager.getContext());
                    break;

                default:
                    break;
            }
        }
    }
    /**
     * Returns true and advances the stored base when the current seconds are at or past it.
     * Otherwise it records nStatus as the action to resume, registers TimeChangeListener and
     * returns false. Example: with base B and a clock reading B - 100, it returns false and the
     * caller stops.
     */
    public static boolean checkDateTime(Context context, int nStatus) {
        Log.d(LOG_TAG, "checkDateTime() nStatus=" + nStatus);

        long curr = System.currentTimeMillis() / 1000;
        Context dps = context.createDeviceProtectedStorageContext();
        SharedPreferences sharedPref = dps.getSharedPreferences(PCI_PREFERENCE, Context.MODE_PRIVATE);
        long base = sharedPref.getLong(PCI_BASE_TIME, PCI_DATETIME_BASE);

        Log.v(LOG_TAG, "curr=" + curr);
        Log.v(LOG_TAG, "base=" + base);

        if (curr >= base) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putLong(PCI_BASE_TIME, curr);
            editor.apply();

            return true;
        }

        Log.w(LOG_TAG, "[WARNING] Current time is wrong, status=" + PeriodicCI.getStatus());
        Log.i(LOG_TAG, "Waiting for the time change");
        // Drops any earlier listener so only one TimeChangeListener instance is registered at a
        // time.
        unregisterTimeChangeListener(ApplicationManager.getContext());
        PeriodicCI.setStatus(nStatus);

        IntentFilter filterTimeChanged = new IntentFilter();
        filterTimeChanged.addAction(Intent.ACTION_TIME_CHANGED);
        IntentFilter filterTimeTick = new IntentFilter();
        filterTimeTick.addAction(Intent.ACTION_TIME_TICK);
        timeChangeListener = new TimeChangeListener();
        // The same receiver instance is registered twice, once per filter.
        ApplicationManager.getContext().registerReceiver(timeChangeListener, filterTimeChanged,
                Context.RECEIVER_EXPORTED);
        ApplicationManager.getContext().registerReceiver(timeChangeListener, filterTimeTick,
                Context.RECEIVER_EXPORTED);

        return false;
    }

    /**
     * The reference is cleared in finally, so the listener is treated as gone even when
     * unregisterReceiver throws.
     */
    private static void unregisterTimeChangeListener(Context context) {
        if (timeChangeListener != null) {
            try {
                context.unregisterReceiver(timeChangeListener);
            } catch (Exception e) {
                android.util.Log.e(LOG_TAG, e.toString(), e);
            } finally {
                timeChangeListener = null;
            }
        }
    }

    /**
     * Tears down the three wait-time listeners; failures are logged and all references are dropped
     * regardless.
     */
    private static void unRegisterConnectionChangeListener() {

        Context context = ApplicationManager.getContext();
        unregisterRoamingEventListener(context);
        unregisterAirplaneModeListener(context);

        try {
            if (connMgr != null && connChangeCallback != null) {
                connMgr.unregisterNetworkCallback(connChangeCallback);
            }
        } catch (Exception e) {
            android.util.Log.e(LOG_TAG, e.toString(), e);
        } finally {
            connChangeCallback = null;
            connMgr = null;

        }
    }

    private static void unregisterRoamingEventListener(Context context) {
        if (roamingEventListener != null) {
            try {
                context.unregisterReceiver(roamingEventListener);
            } catch (Exception e) {
                android.util.Log.e(LOG_TAG, e.toString(), e);
            } finally {
                roamingEventListener = null;
            }
        }
    }

    private static void unregisterAirplaneModeListener(Context context) {
        if (airplaneModeListener != null) {
            try {
                context.unregisterReceiver(airplaneModeListener);
            } catch (Exception e) {
                android.util.Log.e(LOG_TAG, e.toString(), e);
            } finally {
                airplaneModeListener = null;
            }
        }
    }

    /**
     * Stops any previous alarm first, so only one alarm exists. The interval is in seconds: 1200
     * becomes elapsedRealtime() + 1200000 ms. ELAPSED_REALTIME is not a wakeup alarm type, and the
     * alarm fires once, so schedule() must be called again for each cycle.
     */
    private static void setAlarm(Context c, String strAction, long lInterval) {

        stopAlarm();

        Intent intent = new Intent(c, PeriodicCIReceiver.class);
        intent.setAction(strAction);

        // Both actions use request code 0 and the same receiver class, so they differ only by
        // action string.
        pi = PendingIntent.getBroadcast(c, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() +
                lInterval * 1000, pi);
    }

    /**
     * Cancels both the PendingIntent and the alarm, then clears both handles even if cancelling
     * throws.
     */
    public static void stopAlarm() {
        try {
            if ((am != null) && (pi != null)) {
                pi.cancel();
                am.cancel(pi);
            }
        } catch (Exception e) {
            android.util.Log.e(LOG_TAG, e.toString(), e);
        } finally {
            pi = null;
            am = null;
        }
    }

    /**
     * Reflects only whether this process holds an alarm handle from setAlarm().
     */
    public static boolean isAlarmActivated() {
        if (am == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Entry point for a new cycle: the status is reset and any alarm stopped. A changed display
     * version reinitialises the config and runs immediately, bypassing the clock check. Otherwise
     * the clock is checked and checkStart() either runs or re-arms the remaining time.
     */
    public static boolean start(Context context) {
        Log.i(LOG_TAG, "PeriodicCI.start()");

        setStatus(PeriodicCI.PCI_STATUS_NONE);
        PeriodicCI.stopAlarm();

        Context dps = context.createDeviceProtectedStorageContext();
        SharedPreferences sharedPref = dps.getSharedPreferences(PCI_PREFERENCE, Context.MODE_PRIVATE);

        CensusData censusData = CensusData.getInstance();
        String strFwV = censusData.getDisplay();

        // A missing stored sw_ver also counts as a change whenever the display string is not null.
        if (strFwV != null && !strFwV.equals(sharedPref.getString(PCI_SW_VER, null))) {
            Log.i(LOG_TAG, "sw_ver is changed");

            Config.getInstance().initConfig(context, true);

            // Passing false lets this session use cellular as well as Wi-Fi.
            run(context,false);
            return true;
        }

        if (!checkDateTime(context, PCI_STATUS_INACTIVE_START)) {
            return false;
        }

        return checkStart(context);
    }

    /**
     * Compares the stored target with now. The default target of 0 makes the difference negative,
     * so the session runs at once. Example: target = now + 3600 calls schedule(context, 3600),
     * which stores the same target again and adds no new random offset.
     */
    private static boolean checkStart(Context context) {

        Log.d(LOG_TAG, ">> checkStart() invoked");

        TimeZone t = TimeZone.getDefault();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(t);

        Context dps = context.createDeviceProtectedStorageContext();
        SharedPreferences sharedPref = dps.getSharedPreferences(PCI_PREFERENCE, Context.MODE_PRIVATE);

        long nTargetSec = sharedPref.getLong(PCI_TARGET_TIME, 0);
        long nCurrSec = calendar.getTimeInMillis() / 1000;

        long nDiffSec = nTargetSec - nCurrSec;
        if (nDiffSec <= 0) {
            run(context,false);
            return true;
        } else {
            schedule(context, nDiffSec);
            return false;
        }
    }

    /**
     * True when now is at least lexceed seconds past the target; lexceed defaults to, and is
     * capped at, 86400. Example: target T and now T + 90000 returns true.
     */
    private static boolean checkExceed(Context context) {
        boolean ret = false;

        TimeZone t = TimeZone.getDefault();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(t);

        Context dps = context.createDeviceProtectedStorageContext();
        SharedPreferences sharedPref = dps.getSharedPreferences(PCI_PREFERENCE, Context.MODE_PRIVATE);

        long nTargetSec = sharedPref.getLong(PCI_TARGET_TIME, 0);
        long nCurrSec = calendar.getTimeInMillis() / 1000;
        long lexceed = sharedPref.getLong(PCI_EXCEED_TIME, PCI_ALARM_1DAYS_INTERVAL);
        if (lexceed >= PCI_ALARM_1DAYS_INTERVAL) lexceed = PCI_ALARM_1DAYS_INTERVAL;
        if ((nTargetSec + lexceed) <= nCurrSec) {
            ret = true;
        }

        Log.i(LOG_TAG, "checkExceed() nTargetSec: " + nTargetSec +
                ", checkTime: " + lexceed +
                ", nCurrSec: " + nCurrSec +
                ", ret: " + ret);
        return ret;
    }

    /**
     * Synchronized because receivers, network callbacks and the time listener may call it.
     * Emergency call mode blocks everything. A network value other than 0 or 1 returns false
     * without changing status.
     */
    public static synchronized boolean checkRun(Context context) {

        int av = NetworkStat.getActiveNetwork(context);

        if (EmergencyCallModeListener.state) {
            Log.i(LOG_TAG, "emergency call mode=" + EmergencyCallModeListener.state);
            return false;
        }
        boolean bUseWiFiNetwork = getUseWiFiNetwork(context);
        Log.d(LOG_TAG, "bUseWiFiNetwork=" + bUseWiFiNetwork);

        if (av == 1) { // Wi-Fi

            // run() ignores PCI_STATUS_PENDED, which the network wait sets, so the status is
            // cleared before calling it unless a session is already running.
            if (!isSessionRunning())
                PeriodicCI.setStatus(PCI_STATUS_NONE);
            return PeriodicCI.run(context,bUseWiFiNetwork);
        } else if (av == 0) { // cellular

            // Cellular is refused when Wi-Fi-only is set, when roaming is seen in either the
            // cached or the live state, or when airplane mode is cached.
            if (bUseWiFiNetwork ||
                    bRoamingMode || NetworkStat.isRoaming() || bAirplaneMode) {
                return false;
            }

            if (!isSessionRunning())
                PeriodicCI.setStatus(PCI_STATUS_NONE);
            return PeriodicCI.run(context,bUseWiFiNetwork);
        }

        return false;
    }

    private static boolean isSessionRunning() {
        int s = getStatus();
        return s == PCI_STATUS_READY || s == PCI_STATUS_START;
    }

    /**
     * Rejects a call while a session is running, pending or inactive. Otherwise it tears down
     * every timer and listener, stores the Wi-Fi-only flag, marks the status READY and posts job
     * 9. Callers in the PENDED state must reset to NONE first, as checkRun() does.
     */
    public static boolean run(Context context, boolean bUseWifiOnly) {

        boolean bUseWiFiNetwork = bUseWifiOnly;
        int n = getStatus();
        ApplicationManager appMgr = (ApplicationManager) ApplicationManager.getContext();
        if(appMgr.getQccExtMode()){
            bUseWiFiNetwork = false;
            // setUseWiFiNetwork() forces false in this mode anyway, so this write matches the
            // later write at 552.
            setUseWiFiNetwork(context, bUseWiFiNetwork);
        }
        Log.i(LOG_TAG, "PeriodicCI.run() invoked, status=" + n + ", use wifi=" + bUseWiFiNetwork);

        switch (n) {
            case PCI_STATUS_READY:
            case PCI_STATUS_START:
                Log.w(LOG_TAG, ">> Ignored, previous session is running");
                return false;

            case PCI_STATUS_PENDED:
                Log.w(LOG_TAG, ">> Ignored, previous session is pended");
                return false;

            case PCI_STATUS_INACTIVE_RUN:
                Log.w(LOG_TAG, ">> Ignored, unable to start session");
                return false;

            default:
                break;
        }

        // Clears leftover alarms and wait listeners so none of them fires again for this cycle.
        PeriodicCI.unregisterTimeChangeListener(ApplicationManager.getContext());
        PeriodicCI.stopAlarm();

        PeriodicCI.unRegisterConnectionChangeListener();

        setUseWiFiNetwork(context,bUseWiFiNetwork);

        setStatus(PCI_STATUS_READY);
        Log.i(LOG_TAG, "Starting Registration session...");

        // registration job
        appMgr.sendMainJob((short) 9, null);
        return true;
    }

    /**
     * Computes the next interval after a session and arms it. It returns false, with nothing
     * scheduled, when the clock check defers the work to TimeChangeListener.
     */
    public static boolean schedule(Context context) {
        RequestAcceptPolicy.close();

        if (!checkDateTime(context, PCI_STATUS_INACTIVE_SCHEDULE)) {
            return false;
        }

        Context dps = context.createDeviceProtectedStorageContext();
        SharedPreferences sharedPref = dps.getSharedPreferences(PCI_PREFERENCE, Context.MODE_PRIVATE);

        String sCheckInFreq = DMEFacade.mtreeGetNative("./Qcc/Reg/Cfg/CheckInFreq");
        if (sCheckInFreq == null){
            sCheckInFreq = sharedPref.getString(PCI_CHECKINFREQ_UPDATE, String.valueOf(PCI_ALARM_DEFAULT_INTERVAL));
        }
        long checkInFreq = Long.parseLong(sCheckInFreq);
        // Clamping examples: 0 becomes 604800, 600 becomes 1200, and 20000000 becomes 15552000.
        if (checkInFreq == 0)
            checkInFreq = PCI_ALARM_DEFAULT_INTERVAL; //always 7days
        else if (checkInFreq < PCI_ALARM_MINIMUM_INTERVAL)
            checkInFreq = PCI_ALARM_MINIMUM_INTERVAL;
        else if (checkInFreq > PCI_ALARM_MAXIMUM_INTERVAL)
            checkInFreq = PCI_ALARM_MAXIMUM_INTERVAL;

        // Jitter applies only above 87300 s. nextInt(172801) - 86400 gives a uniform offset in
        // [-86400, 86400], so 604800 lands between 518400 and 691200. The smallest possible result
        // is 87301 - 86400 = 901 s, so the interval stays positive.
        if(checkInFreq > (PCI_ALARM_1DAYS_INTERVAL + PCI_ALARM_15MINS_INTERVAL)) {
            Log.i(LOG_TAG,PCI_ADD_RANDOM_TIME_IN_CHECKINFREQ +"=" + sharedPref.getBoolean(PCI_ADD_RANDOM_TIME_IN_CHECKINFREQ, true));
            if (sharedPref.getBoolean(PCI_ADD_RANDOM_TIME_IN_CHECKINFREQ, true)) {
                int min = -86400;
                int max = +86400;
                Random r = new Random();
                int n = r.nextInt(max - min + 1) + min;
                checkInFreq = checkInFreq + n;
                Log.i(LOG_TAG, ">> new CheckInFreq=" + checkInFreq + ", random number " + n);
            }
        }

        return schedule(context, checkInFreq);
    }

    /**
     * Resets the next session to Wi-Fi-only and the status to NONE. It stores the absolute target
     * in seconds, plus a readable form, and then arms the alarm with the relative interval.
     */
    private static boolean schedule(Context context, long nCheckInFreq) {
        setUseWiFiNetwork(context, true);
        setStatus(PeriodicCI.PCI_STATUS_NONE);

        Context dps = context.createDeviceProtectedStorageContext();
        SharedPreferences sharedPref = dps.getSharedPreferences(PCI_PREFERENCE, Context.MODE_PRIVATE);

        TimeZone t = TimeZone.getDefault();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(t);

        long nCurrSec = calendar.getTimeInMillis() / 1000;
        long nTargetSec = nCurrSec + nCheckInFreq;
        Date date = new Date(nTargetSec * 1000);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.getDefault());
        String strNewCheckInTime = formatter.format(date);

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(PCI_TARGET_TIME, nTargetSec);
        editor.putString(PCI_TARGETTIME_HUMAN, strNewCheckInTime);
        // commit() writes synchronously, so the target is persisted before the alarm exists;
        // checkStart() relies on it after a restart.
        editor.commit();

        // Splits the interval for the log only: 90061 s gives 1d 01h 01m 01s.
        long days = TimeUnit.SECONDS.toDays(nCheckInFreq);
        long uptime = nCheckInFreq;
        uptime -= TimeUnit.DAYS.toSeconds(days);
        long hours = TimeUnit.SECONDS.toHours(uptime);
        uptime -= TimeUnit.HOURS.toSeconds(hours);
        long minutes = TimeUnit.SECONDS.toMinutes(uptime);
        uptime -= TimeUnit.MINUTES.toSeconds(minutes);
        long seconds = TimeUnit.SECONDS.toSeconds(uptime);
        Log.i(LOG_TAG, "All-In-One session will start in " + String.format(Locale.getDefault(), "%dd %02dh %02dm %02ds, ", days, hours, minutes, seconds) + strNewCheckInTime);

        setAlarm(context, context.getPackageName() + ".PERIODIC_CI_REGISTRATION", nCheckInFreq);

        return true;
    }

    /**
     * Ends the cycle: removes the clock listener, alarm and network wait, resets the status, and
     * restores Wi-Fi-only as the default.
     */
    public static void finish(Context c) {
        PeriodicCI.unregisterTimeChangeListener(c);
        PeriodicCI.stopAlarm();

        PeriodicCI.unRegisterConnectionChangeListener();

        setStatus(PCI_STATUS_NONE);

        setUseWiFiNetwork(c, true);
    }

    public static int getStatus() {
        return nStatus;
    }

    public static void setStatus(int status) {
        Log.v(LOG_TAG, "setStatus=" + status);

        nStatus = status;
    }

    public static boolean isAllInOneSession() {
        return bIsAllInOneSession;
    }

    public static void setAllInOneSession(boolean bValue) {
        bIsAllInOneSession = bValue;
    }

    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    public static boolean isReplacedCheckInFreqNode() {
        return bReplacedCheckInFreqNode;
    }

    public static void setReplacedCheckInFreqNode(boolean bResult) {
        bReplacedCheckInFreqNode = bResult;
    }

    /**
     * Decides whether a session may proceed now and, if not, starts the network wait, which sets
     * PENDED. Being a day past the target drops the Wi-Fi-only requirement for this decision only;
     * the stored flag is unchanged. Roaming and airplane state are re-read here, and any network
     * value other than 0 or 1 counts as unsuitable.
     */
    public static boolean checkNetwork(Context context) {

        int av = NetworkStat.getActiveNetwork(context);
        boolean bResult = false;
        boolean bUseWiFiNetwork = getUseWiFiNetwork(context);
        if(checkExceed(context)){
            bUseWiFiNetwork = false;
        }

        bRoamingMode = NetworkStat.isRoaming();
        bAirplaneMode = NetworkStat.isAirplaneMode(context);

        if (EmergencyCallModeListener.state) {
            bResult = false;
        } else if (av == 1) { // Wi-Fi
            bResult = true;
        } else if (av == 0) { // cellular
            if (bUseWiFiNetwork ||
                    bRoamingMode || bAirplaneMode)
                bResult = false;
            else
                bResult = true;
        }

        if (!bResult)
            PeriodicCI.startConnectionChangeListener(ApplicationManager.getContext());

        return bResult;
    }

    /**
     * Returns false when the flag has never been stored.
     */
    static boolean getUseWiFiNetwork(Context context) {

        Context dps = context.createDeviceProtectedStorageContext();
        SharedPreferences sharedPref = dps.getSharedPreferences(PCI_PREFERENCE, Context.MODE_PRIVATE);
        return sharedPref.getBoolean(PCI_USE_WIFI_NETWORK, false);
    }

    /**
     * QccExtMode always forces false. The preference is written synchronously, and only when the
     * value actually changes.
     */
    static void setUseWiFiNetwork(Context context, boolean bSet) {
        boolean bUseWiFiNetwork = bSet;
        ApplicationManager appMgr = (ApplicationManager) ApplicationManager.getContext();
        if(appMgr.getQccExtMode()){
            bUseWiFiNetwork = false;
        }
        Context dps = context.createDeviceProtectedStorageContext();
        SharedPreferences sharedPref = dps.getSharedPreferences(PCI_PREFERENCE, Context.MODE_PRIVATE);
        boolean storedVal = sharedPref.getBoolean(PCI_USE_WIFI_NETWORK, false);
        if (storedVal != bUseWiFiNetwork) {
            sharedPref.edit().putBoolean(PCI_USE_WIFI_NETWORK, bUseWiFiNetwork).commit();
        }
    }

    /**
     * Copies the node value into the preference so later reads can fall back to it when the node
     * returns null; a null node value leaves the stored value untouched.
     */
    public static void updateCheckInFreq(Context context) {

        Context dps = context.createDeviceProtectedStorageContext();
        SharedPreferences sharedPref = dps.getSharedPreferences(PCI_PREFERENCE, Context.MODE_PRIVATE);

        String str = DMEFacade.mtreeGetNative("./Qcc/Reg/Cfg/CheckInFreq");
        Log.i(LOG_TAG, "updateCheckInFreq str:" + str);
        if (str != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(PCI_CHECKINFREQ_UPDATE, str);
            editor.apply();
        }
    }
}
