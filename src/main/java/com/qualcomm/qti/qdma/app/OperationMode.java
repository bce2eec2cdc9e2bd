/*
 * Decides whether data collection and UI notices are allowed by combining several inputs: the
 * numeric operation mode read from qcc.conf in the Dropbox configuration directory, the user's
 * choices kept by OptInOutHandler, device provisioning, GPS state and the embargoed-area check.
 * readOpMode is the common source, and isRestrictedState, bQDMAUIEnabled, prepareProvisioned,
 * isGPSCheckedAndDisabled, opModeRestricted and sendNotification each re-read the file when they
 * run. runOperationMode compares the file value with the last value kept in device-protected
 * SharedPreferences. When the mode changes to opt-out or all-disabled, it disables StatsD
 * collection and clears transfer metadata. The same preferences hold the QCC UI reminder deadline,
 * in epoch seconds, which throttles repeated notifications.
 */
package com.qualcomm.qti.qdma.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.collector.Collector;
import com.qualcomm.qti.qdma.dme.DMENativeInterface;
import com.qualcomm.qti.qdma.dropbox.Dropbox;
import com.qualcomm.qti.qdma.transfer.QDMATransferCleanUp;
import com.qualcomm.qti.qdma.util.CommonFileOp;
import com.qualcomm.qti.qdma.util.IQccUiInterface;
import com.qualcomm.qti.qdma.util.OptInOutHandler;
import com.qualcomm.qti.qdma.util.QDMAEmbargoesList;

import java.io.File;
import java.util.Calendar;
import java.util.TimeZone;

public class OperationMode {
    private static final String LOG_TAG = "OperationMode";

    private String conf_file = "qcc.conf";
    private String sOperationMode = "OperationMode";

    private static String sSharedPrefrences = "SharedPreferences";
    private static final String  OPT_MODE_TAG = "operationMode";

    // OperationMode define to read value from file.
    private static int defaultOptIn = 1;
    private static int defaultOptOut = 2;
    private static int provisionedCheck = 3;
    private static int gpsEnabledCheck = 4;
    private static int defaultAllDisabled = 5;
    private static int xtraOptedCheck = 6;

    /**
     * Eagerly created single instance, so every caller shares the bound-service fields and the
     * cached interface through it.
     */
    private static final OperationMode mInstance = new OperationMode();

    private static final String QCCUI_REMINDER_TIME = "qccui_reminder_time";
    private static final String sQccUIPackageName = "com.qti.qccui";
    private static final String QCC_UI_NOTIFICATION_PERMISSION = "com.qti.qcc.permission.QCCUI";
    private static final String QCC_UI_NOTIFICATION_ACTION = "com.qti.qccui.notification";

    private static final String sQDMAUIPackageName = "com.qualcomm.qti.smq";
    private static final String QDMA_UI_NOTIFICATION_PERMISSION =
            "com.qualcomm.qti.smq.qcc.permission.QCCTRUI";
    private static final String QDMA_UI_NOTIFICATION_ACTION
            = "com.qti.smq.Feedback.notification";

    private static final String QDMA_UI_EXTRA_KEY_NAME = "bFirstBoot";

    /**
     * Target codes for sendNotification: 1 sends the QDMA UI first-boot notice, 2 the QCC UI
     * reminder notice; any other value sends nothing.
     */
    public static int notiTypeQCC_TR_UI = 1;
    public static int notiTypeQCC_UI = 2;

    private IQccUiInterface mQccUiInterface;
    /**
     * Connection from the most recent bind, kept so stopQccUiBind can unbind it; null when nothing
     * is recorded.
     */
    private static ServiceConnection mServiceConnection = null;
    /**
     * Version string stored by the service callback; reset to null at the start of each
     * getQccUiVersion call.
     */
    private static String interfaceValue;

    // Reminder of 7 days
    private static final long REMINDER_SEC = 7 * 24 * 60 * 60;

    public static OperationMode getInstance() {
        return mInstance;
    }

    /**
     * Looks up the value after ':' for the OperationMode key in <conf directory>/qcc.conf. It
     * returns 1 when the file does not exist, the key is missing (null) or the value is not an
     * integer; for example a value of 5 returns 5 (all disabled) and "x" returns 1. Nothing is
     * cached, so an edited file is seen on the next call.
     */
    public int readOpMode() {
        int operationMode = defaultOptIn;

        final File confFile = new File(
                Dropbox.getInstance().getConfDirectory().getAbsolutePath() +
                        File.separatorChar + conf_file);
        if (confFile.exists()) {
            String opMode = CommonFileOp.getValueFromFile(confFile.getPath(), ":", sOperationMode);
            Log.i(LOG_TAG, "readOpMode read from file opMode : " + opMode);

            try {
                if (opMode != null) {
                    operationMode = Integer.parseInt(opMode);
                }
            } catch (NumberFormatException ne) {
                operationMode = defaultOptIn;
            }
        }

        Log.i(LOG_TAG, "readOpMode operationMode: " + operationMode);

        return operationMode;
    }

    /**
     * Returns true when data must not be sent. A missing QDMA UI package restricts at once, before
     * any other check. Otherwise the embargo result is combined with data_preference: 1 (user
     * opted out) restricts, and 0 (no choice yet) defers to the conf mode, restricting for 2 or 5.
     * Any other preference leaves only the embargo result. Example: not embargoed, preference 0,
     * conf mode 3 gives false.
     */
    public boolean isRestrictedState(Context context) {
        boolean bRestricted = false;
        int optMode = 0;

        if (isQDMAUIInstalled(context) == false)
            return true;

        QDMAEmbargoesList embargoesList = new QDMAEmbargoesList(context);

        if (embargoesList.QDMAEmbargoesIsDeviceInRegulatedArea()) {
            Log.i(LOG_TAG, "In regulatedArea");
            bRestricted = true;
        }

        OptInOutHandler dbHandler = new OptInOutHandler(context);
        optMode = dbHandler.getTypeOptInOut("data_preference", 0);

        Log.i(LOG_TAG, "dbHandler.getTypeOptInOut optMode : " + optMode);

        if (optMode == 1) {
            Log.i(LOG_TAG, "User chooses to opt-out, no information will be sent to server");
            bRestricted = true;
        } else if (optMode == 0) {
            int opMode = readOpMode();
            if (opMode == defaultOptOut || opMode == defaultAllDisabled) {
                bRestricted = true;
            }
        }

        Log.i(LOG_TAG, "RestrictedState : " + bRestricted);

        return bRestricted;
    }

    /**
     * Plain embargo check with no side effects, unlike the two-argument overload.
     */
    public boolean isRestrictedEmbargoesState(Context context) {
        boolean bRestricted = false;

        QDMAEmbargoesList embargoesList = new QDMAEmbargoesList(context);

        if (embargoesList.QDMAEmbargoesIsDeviceInRegulatedArea()) {
            Log.d(LOG_TAG, "In regulatedArea");
            bRestricted = true;
        }

        Log.i(LOG_TAG, "isRestrictedEmbargoesState : " + bRestricted);

        return bRestricted;
    }

    /**
     * In a regulated area, StatsD collection is force-disabled and all transfer metadata is
     * cleaned before the period check, even when the result ends up false. The result is true only
     * while bExceedPeriodicTime reports false; outside a regulated area it is false.
     */
    public boolean isRestrictedEmbargoesState(Context context, boolean checkExceed) {
        boolean bRestricted = false;

        QDMAEmbargoesList embargoesList = new QDMAEmbargoesList(context);

        if (embargoesList.QDMAEmbargoesIsDeviceInRegulatedArea()) {
            //disable QDMA statsD
            Collector.forceDisableQdmaStatsD(context);

            //clean up data
            QDMATransferCleanUp.cleanAllMeta();

            if (embargoesList.bExceedPeriodicTime() == false) {
                Log.d(LOG_TAG, "In regulatedArea");
                bRestricted = true;
            } else {
                Log.d(LOG_TAG, "in regulated but exceed embargo interval");
                bRestricted = false;
            }
        }

        Log.i(LOG_TAG, "isRestrictedEmbargoesState - : " + bRestricted);

        return bRestricted;
    }

    /**
     * Presence is decided only by whether the package manager throws NameNotFoundException for the
     * QDMA UI package.
     */
    public boolean isQDMAUIInstalled(Context context) {
        boolean bInstalled;
        try {
            context.getPackageManager().getApplicationInfo(sQDMAUIPackageName, 0);
            bInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            Log.i(LOG_TAG, "QCC-TR-UI uninstalled");
            bInstalled = false;
        }

        Log.i(LOG_TAG, "QCC-TR-UI Installed : " + bInstalled);

        return bInstalled;
    }

    /**
     * False when the QDMA UI package is missing or the conf mode is 5; every other mode, including
     * opt-out 2, leaves the UI enabled.
     */
    public boolean bQDMAUIEnabled(Context context) {
        boolean bEnabled = true;

        int opMode = readOpMode();
        if (!isQDMAUIInstalled(context) || (opMode == defaultAllDisabled)) {
            bEnabled = false;
        }

        Log.i(LOG_TAG, "QCC-TR-UI Enabled : " + bEnabled);

        return bEnabled;
    }

    /**
     * Device-protected storage keeps the stored mode readable before the user unlocks the device.
     * The stored value defaults to 1, so a first run with conf mode 1 counts as unchanged and
     * writes nothing. On a change, cleanup runs only when the new mode is 2 or 5, and then the new
     * mode is saved. Afterwards, whether or not anything changed, a conf opt-out with no user
     * choice yet (data_preference 0) is pushed to OptInOutHandler under the operationMode key.
     */
    public void runOperationMode(Context context) {
        Log.i(LOG_TAG, "runOperationMode");

        Context sharedContext = context.createDeviceProtectedStorageContext();

        SharedPreferences optSet = sharedContext.getSharedPreferences(
                sSharedPrefrences, Context.MODE_PRIVATE);

        // storedOpMode get opmode from storage
        int storedOpMode = optSet.getInt(OPT_MODE_TAG, 1);

        // OperationMode get opmode from conf file
        int opMode = readOpMode();
        Log.i(LOG_TAG, "storedOpMode : " + storedOpMode + " and opMode : " + opMode);

        if (opMode != storedOpMode) {
            //clean up data when opted out or all disabled
            if (opMode == defaultOptOut || opMode == defaultAllDisabled) {
                //disable QDMA statsD
                Collector.forceDisableQdmaStatsD(context);

                //clean up data
                QDMATransferCleanUp.cleanAllMeta();
            }

            // Store this opmode as current
            SharedPreferences.Editor editor = optSet.edit();

            editor.putInt(OPT_MODE_TAG, opMode);
            // commit writes synchronously and reports success. If the write fails the old value
            // stays, so the same change, and its cleanup, is detected again on the next run.
            boolean ret = editor.commit();
            Log.i(LOG_TAG, "stored current opMode : " + opMode + " , succeed : " + ret);
        } else {
            Log.i(LOG_TAG, "not newer one");
        }

        OptInOutHandler dbHandler = new OptInOutHandler(context);

        int optMode = dbHandler.getTypeOptInOut("data_preference", 0);

        Log.i(LOG_TAG, "dbHandler.getTypeOptInOut optMode : " + optMode);

        // Default opt-out from conf while the user has not chosen yet
        if (opMode == defaultOptOut && optMode == 0) {
            dbHandler.changeSettingsAsync(OPT_MODE_TAG, opMode);
        }
    }

    /**
     * True only when the conf mode is 3 and Settings.Global.DEVICE_PROVISIONED reads 0, with an
     * absent setting also read as 0; this tells the caller to wait for provisioning. Any other
     * mode, or a provisioned device, gives false.
     */
    public boolean prepareProvisioned(Context ctx) {
        int nProvisioned = Settings.Global.getInt(ctx.getContentResolver(),
                Settings.Global.DEVICE_PROVISIONED, 0);
        Log.i(LOG_TAG, "prepareProvisioned nProvisioned = " + nProvisioned);

        if ((readOpMode() == provisionedCheck) && (nProvisioned == 0)) {
            Log.i(LOG_TAG, "DEVICE_PROVISIONED 0 - need to check device provision");
            return true;
        } else {
            Log.i(LOG_TAG, "DEVICE_PROVISIONED done or need to opmode as 3");
        }

        return false;
    }

    /**
     * Only mode 4 can return true. An unprovisioned device counts as disabled without querying
     * location; otherwise the result is the inverse of the GPS provider's enabled state. All other
     * modes return false.
     */
    public boolean isGPSCheckedAndDisabled(Context context) {

        int optMode = readOpMode();

        if (optMode == gpsEnabledCheck) {
            int nProvisioned = Settings.Global.getInt(context.getContentResolver(),
                    Settings.Global.DEVICE_PROVISIONED, 0);

            if (nProvisioned == 0) {
                Log.i(LOG_TAG, "isGPSCheckedAndDisabled nProvisioned = " + nProvisioned);
                return true;
            }

            LocationManager lm = context.getSystemService(LocationManager.class);
            boolean gpsenabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            Log.i(LOG_TAG, "isProviderEnabled() return " + gpsenabled);
            return !gpsenabled;
        }

        return false;
    }

    /**
     * A successful lookup also calls getQccUiVersion, which binds to and unbinds from the QCC UI
     * service as a side effect; only package presence decides the result.
     */
    public boolean isQccUiInstalled(Context context) {

        boolean bInstalled;
        try {
            context.getPackageManager().getApplicationInfo(sQccUIPackageName, 0);
            String qccuiVersion = context.getPackageManager().
                    getPackageInfo(sQccUIPackageName, 0).versionName;
            bInstalled = true;
            Log.i(LOG_TAG, "QCC-UI Installed: " + bInstalled + ", ver: " + qccuiVersion);
            getQccUiVersion(context);
        } catch (PackageManager.NameNotFoundException e) {
            Log.i(LOG_TAG, "QCC-UI uninstalled");
            bInstalled = false;
        }
        return bInstalled;
    }

    /**
     * Stores the next allowed notification time as current epoch seconds plus the reminder
     * interval. The interval comes from qcc.conf when the DMENativeInterface device flag is set,
     * and is otherwise 604800 s (7 days). Example: at 1000000 s with the default interval, 1604800
     * is stored. apply writes in the background.
     */
    public void setQccuiReminder(Context context) {

        // getTimeInMillis is epoch time whatever zone is set, so the stored deadline does not
        // depend on the time zone.
        final TimeZone t = TimeZone.getDefault();
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(t);

        final long nCurrTimeSec = calendar.getTimeInMillis() / 1000;
        long reminderSec;

        if (DMENativeInterface.IS_QUALCOMM_DEVICE) {
            reminderSec = readReminderTime();
        } else {
            reminderSec = REMINDER_SEC;
        }

        Log.i(LOG_TAG, "setQccuiReminder cur:" + nCurrTimeSec + ", rmd:" + reminderSec);

        Context directBootContext = context.createDeviceProtectedStorageContext();

        SharedPreferences prefs = directBootContext.getSharedPreferences(
                sSharedPrefrences, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(QCCUI_REMINDER_TIME, (nCurrTimeSec + reminderSec));
        editor.apply();
    }

    /**
     * Returns the stored deadline in epoch seconds, or 0 when none has been stored yet.
     */
    public long getQccuiReminder(Context context) {

        Context directBootContext = context.createDeviceProtectedStorageContext();

        SharedPreferences prefs = directBootContext.getSharedPreferences(
                sSharedPrefrences, Context.MODE_PRIVATE);
        long reminderSec = prefs.getLong(QCCUI_REMINDER_TIME, 0);

        Log.i(LOG_TAG, "getQccuiReminder: " + reminderSec);

        return reminderSec;
    }

    /**
     * True when no deadline is stored (0) or the current second is strictly past it; at exactly
     * the deadline it is still false. Example: deadline 1604800 and now 1604801 gives true.
     */
    public boolean qccuiReminderExceed(Context context) {

        final TimeZone t = TimeZone.getDefault();
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(t);
        final long nCurrTimeSec = calendar.getTimeInMillis() / 1000;

        long nReminder = getQccuiReminder(context);
        Log.i(LOG_TAG, "qccuiReminderExceed curr:" + nCurrTimeSec + ", reminder:" + nReminder);

        if (nReminder == 0 || nCurrTimeSec > nReminder) {
            Log.i(LOG_TAG, "qccuiReminderExceed true");
            return true;
        }

        return false;
    }

    /**
     * For target 1, the first-boot notice is broadcast to receivers holding the QDMA UI permission
     * only while data_preference is 0 and ApplicationManager's notice flag is unset. For target 2,
     * only conf mode 6 applies: with xtra_opted 0 or 1 and the reminder deadline passed, it
     * broadcasts to the QCC UI and moves the deadline forward, limiting reminders to one per
     * interval.
     */
    public void sendNotification(Context context, int targetApp) {
        OptInOutHandler dbHandler = new OptInOutHandler(context);

        Log.i(LOG_TAG, "sendNotification targetApp: " + targetApp);

        if (targetApp == notiTypeQCC_TR_UI) {
            int optMode;

            optMode = dbHandler.getTypeOptInOut("data_preference", 0);

            if (optMode == 0) {
                // If application notice already displayed to user, no need notice again.
                if (!ApplicationManager.getInstance().isQDMAUINoticeDisplayed()) {

                    Intent newIntent = new Intent(QDMA_UI_NOTIFICATION_ACTION);

                    try {
                        newIntent.putExtra(QDMA_UI_EXTRA_KEY_NAME, true);
                        Log.i(LOG_TAG, "sendNotification -> enable notification");
                        context.sendBroadcast(newIntent, QDMA_UI_NOTIFICATION_PERMISSION);
                        // The flag is set only after sendBroadcast returns, so an exception skips
                        // it and a later call tries again.
                        ApplicationManager.getInstance().setQDMAUINoticeDisplayed(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (targetApp == notiTypeQCC_UI) {
            int opMode = readOpMode();

            if (opMode == xtraOptedCheck) {
                int optMode;

                optMode = dbHandler.getTypeOptInOut("xtra_opted", 0);
                if (optMode == 0 || optMode == 1) {
                    // Check reminder time exceed or not
                    if (qccuiReminderExceed(context)) {

                        Intent newIntent = new Intent(QCC_UI_NOTIFICATION_ACTION);

                        try {
                            Log.i(LOG_TAG, "sendNotification -> enable notification");
                            context.sendBroadcast(newIntent, QCC_UI_NOTIFICATION_PERMISSION);
                            // The deadline is renewed only after a successful broadcast; an
                            // exception leaves it passed, so the next call retries.
                            setQccuiReminder(context);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies only to modes 4 and 6; all other modes return false. The state is restricted when
     * the device is unprovisioned or GPS is off. With GPS on, mode 6 with xtra_opted 1 also
     * restricts, and first calls sendNotification(2), which broadcasts only if the reminder
     * deadline has passed. Mode 4 with GPS on is unrestricted.
     */
    public boolean opModeRestricted(Context context) {
        int opMode = readOpMode();

        Log.i(LOG_TAG, "opModeRestricted opmode: " + opMode);

        if (opMode == gpsEnabledCheck || opMode == xtraOptedCheck) {
            int nProvisioned = Settings.Global.getInt(context.getContentResolver(),
                    Settings.Global.DEVICE_PROVISIONED, 0);

            if (nProvisioned == 0) {
                Log.i(LOG_TAG, "opModeRestricted nProvisioned = " + nProvisioned);
                return true;
            }

            LocationManager lm = context.getSystemService(LocationManager.class);
            boolean gpsenabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (gpsenabled == false) {
                Log.i(LOG_TAG, "isQccOptedout gpsenabled: " + gpsenabled);
                return true;
            } else {
                OptInOutHandler dbHandler = new OptInOutHandler(context);
                int optedValue = dbHandler.getTypeOptInOut("xtra_opted", 0);

                if (opMode == xtraOptedCheck && optedValue == 1) {
                    Log.i(LOG_TAG, "isQccOptedout optedValue: " + optedValue);
                    sendNotification(context, OperationMode.notiTypeQCC_UI);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Reads the interval in seconds from the qccui_reminder_time key of qcc.conf. It keeps 604800
     * when the file or key is missing or the value does not parse as a long.
     */
    private long readReminderTime() {
        String reminderTime;
        long reminderSec = REMINDER_SEC;
        final File confFile = new File(
                Dropbox.getInstance().getConfDirectory().getAbsolutePath()
                        + File.separatorChar + conf_file);
        if (confFile.exists()) {
            reminderTime = CommonFileOp.getValueFromFile(
                    confFile.getPath(), ":", QCCUI_REMINDER_TIME);
            Log.i(LOG_TAG, "readReminderTime read from conf: " + reminderTime);

            if (reminderTime != null) {
                try {
                    reminderSec = Long.parseLong(reminderTime);
                } catch (NumberFormatException ne) {
                    ne.printStackTrace();
                }
            }
        }
        Log.i(LOG_TAG, "readReminderTime: " + reminderSec);
        return reminderSec;
    }

    /**
     * Unbinds only when a connection is recorded, then clears it, so a repeated call does nothing.
     */
    private void stopQccUiBind(Context context) {
        Log.i(LOG_TAG, "stopQccUiBind()");
        if (mServiceConnection != null) {
            Log.i(LOG_TAG, "stopQccUiBind() unbindService");
            context.unbindService(mServiceConnection);
            mServiceConnection = null;
        }
    }

    /**
     * Binds by explicit component to the QCC UI InterfaceService; BIND_AUTO_CREATE starts the
     * service if it is not running. Results arrive through serviceConn's callbacks.
     */
    private void setupQccUiBind(Context context, ServiceConnection serviceConn) {
        Log.i(LOG_TAG, "setupQccUiBind()");

        final Intent intent = new Intent();
        final ComponentName serviceComponent = new ComponentName(
                sQccUIPackageName,
                "com.qti.qccui.service.InterfaceService");
        intent.setComponent(serviceComponent);
        context.bindService(intent, serviceConn, Context.BIND_AUTO_CREATE);
    }

    /**
     * Returns null at once unless the DMENativeInterface device flag is set. Otherwise it clears
     * interfaceValue, releases any earlier binding so only one connection is recorded, binds with
     * a new connection whose callback stores the version from the remote interface, then unbinds
     * and returns interfaceValue.
     */
    private String getQccUiVersion(final Context context) {
        if (!DMENativeInterface.IS_QUALCOMM_DEVICE) {
            Log.i(LOG_TAG, "getQccUiVersion only allows to QTI MTP/QRD");
            return null;
        }

        Log.i(LOG_TAG, "getQccUiVersion()");

        interfaceValue = null;

        stopQccUiBind(context);

        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                Log.i(LOG_TAG, "getQccUiVersion - onServiceConnected()");
                // A null binder, a null interface or a RemoteException is logged and leaves
                // interfaceValue null.
                if (iBinder != null) {
                    mQccUiInterface = IQccUiInterface.Stub.asInterface(iBinder);
                    if (mQccUiInterface != null) {
                        try {
                            interfaceValue = mQccUiInterface.getQccUiVer();
                            Log.i(LOG_TAG, "getQccUiVersion getQccUiVer: " + interfaceValue);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Log.e(LOG_TAG, "getQccUiVersion - mQccUiInterface null");
                    }
                } else {
                    Log.e(LOG_TAG, "getQccUiVersion - iBinder null");
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                Log.i(LOG_TAG, "getQccUiVersion - onServiceDisconnected()");
                mQccUiInterface = null;
            }
        };

        setupQccUiBind(context, mServiceConnection);

        Log.i(LOG_TAG, "getQccUiVersion ret: " + interfaceValue);
        stopQccUiBind(context);
        return interfaceValue;
    }
}
