/*
 * Picks the device-management server address and writes it into the "./DMAcc/AppAddr/Addr" node of
 * the management tree. It bases the choice on the serving network's MCC, the SIM's MCC, a server
 * index and a last-connection timestamp, all kept in device-protected shared preferences.
 * getInstance must run first, because it sets the static storage context that every other method
 * reads. establishServingMCC is the entry point and falls back to assistEstablishServingMCC, and
 * both end in updateServerAddressInNode, which the running mode can block. handleConnectionFailed
 * moves the stored index on to the next server, and updateServerUrlAndTimestamp resets it to 0 and
 * records the time.
 */
package com.qualcomm.qti.qdma.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.qualcomm.qti.innodme.DMEFacade;
import com.qualcomm.qti.innodme.util.Log;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class RegionServer {

    public static final String QCC_STR_COMMERCIAL_SERVER_ADDR = "https://mdm.example/mdm/server";
    public static final String SERVER_URL_default = QCC_STR_COMMERCIAL_SERVER_ADDR;
    public static final String SERVER_URL_1 = "https://mdm-cn.example/mdm/server";
    public static final String SERVER_ADDR_URL = "server_addr_url";

    /**
     * Maps a server index to its URL, with entries only for indices 0 and 1, so index 2 (SERVER_2)
     * finds no URL.
     */
    static private Map<Integer,String> mapServerUrl = new HashMap<Integer,String>();
    static {
        mapServerUrl.put(0, QCC_STR_COMMERCIAL_SERVER_ADDR);
        mapServerUrl.put(1, SERVER_URL_1);
    }

    /**
     * Returns the shared static map itself, so any change a caller makes alters lookups for every
     * later call.
     */
    public Map<Integer,String> getMapServerUrl(){
        return mapServerUrl;
    }

    public static final String CHINASERVER_PREFERENCE = "regionserver";
    public static final String CHINASERVER_LAST_SUCCESSFUL_URL = "last_successful_url";
    public static final String CHINASERVER_LAST_CONNECTION_TIME = "last_connection_time";
    /**
     * 7 days × 24 h × 3600 s = 604800.
     */
    public  static final long CHINA_SERVER_DEFAULT_INTERVAL = 604800; //seconds, one week
    public static final String CHINASERVER_SERVER_ADDR_URL = SERVER_URL_1;
    private static final String LOG_TAG = RegionServer.class.getSimpleName();

    public static final int SERVER_default = 0;
    public static final int SERVER_1 = 1;
    public static final int SERVER_2 = 2;
    public static final String SERVER_INDEX = "serverIndex";

    public static final String RUNNING_MODE = "commercial";
    public static final String RUNNING_MODE_TEST = "runningModeTest";

    private static Context directBootContext;
    private static RegionServer mInstance;
    private static final String CHINA_MCC = "460";

    /**
     * Only the first call's context is used; a context passed on any later call is ignored.
     */
    public static synchronized RegionServer getInstance(final Context context) {
        if(mInstance == null) {
            mInstance = new RegionServer();

            // Device-protected storage lets the preferences be read before the user unlocks the
            // device (direct boot).
            directBootContext = context.createDeviceProtectedStorageContext();

        }
        return mInstance;
    }

    /**
     * Returns 0 (the default server) when no index has been stored yet.
     */
    public int getServerIndex() {
        SharedPreferences prefs = directBootContext.getSharedPreferences(CHINASERVER_PREFERENCE,0);
        int serverIndex = prefs.getInt(SERVER_INDEX, 0);
        Log.i(LOG_TAG, "serverIndex :" + serverIndex);
        return serverIndex;
    }

    public void setServerIndex(int serverIndex) {
        SharedPreferences prefs = directBootContext.getSharedPreferences(CHINASERVER_PREFERENCE,0);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putInt(SERVER_INDEX, serverIndex);
        prefsEditor.apply();
    }

    /**
     * Resets the index to the default server and stores the current time in epoch seconds. Setting
     * the time zone does not change getTimeInMillis, so the stored value does not depend on the
     * zone; for example 123456789 ms becomes 123456 s.
     */
    public void updateServerUrlAndTimestamp() {
        SharedPreferences prefs = directBootContext.getSharedPreferences(CHINASERVER_PREFERENCE, 0);
        SharedPreferences.Editor prefeditor = prefs.edit();
        TimeZone tz = TimeZone.getDefault();
        Calendar currentTime = Calendar.getInstance();
        currentTime.setTimeZone(tz);
        long cml = currentTime.getTimeInMillis();
        long nTargetSec = cml / 1000;

        Log.i(LOG_TAG, "updateServerUrlAndTimestamp, nTargetSec :" + nTargetSec);

        prefeditor.putInt(SERVER_INDEX, 0);
        prefeditor.putLong(CHINASERVER_LAST_CONNECTION_TIME, nTargetSec);
        prefeditor.apply();
    }

    /**
     * A null URL is logged and skipped without touching the stored value.
     */
    public void storeUrlToPreference(String server_addr_url) {
        Log.i(LOG_TAG, "storeUrlToPreference url:" + server_addr_url);
        if (server_addr_url == null)
            return;
        SharedPreferences pref = directBootContext.getSharedPreferences(CHINASERVER_PREFERENCE,0);
        SharedPreferences.Editor pref_editor = pref.edit();
        pref_editor.putString(CHINASERVER_LAST_SUCCESSFUL_URL, server_addr_url);
        pref_editor.apply();
    }

    public String getLastSuccessfulUrl() {
        SharedPreferences prefs = directBootContext.getSharedPreferences(CHINASERVER_PREFERENCE,0);
        // Returns "" when no URL has been stored. Callers pass that on, and
        // updateServerAddressInNode skips only null.
        String url = prefs.getString(CHINASERVER_LAST_SUCCESSFUL_URL, "");
        Log.i(LOG_TAG, "getLastSuccessfulUrl, url :" + url);
        return url;
    }

    /**
     * Writes url into the tree node subject to the running mode read from DebugConf. In commercial
     * mode the first call only sets the RUNNING_MODE_TEST counter to 1 and returns, and later
     * calls go on. Any other mode, including a null one, returns early when a customized address
     * starting with "http" is configured, and otherwise goes on.
     */
    public void updateServerAddressInNode(String url) {
        DebugConf config = DebugConf.getInstance();
        String strCustomizedDmServerAddress = config.getDmSvrAddr();

        /**
         * running mode is commercial
         *      if it is running for the first time
         *              mark it as run, skip it, return
         *      else
         *              update the url to server url in node
         *
         * running mode is developer
         *      it is customized dm server address
         *              skip it, return
         *      it is not customized dm server address
         *              go ahead, update the url to server url in node.
         *
         */
        String runningMode = config.getRunningModeFromConf();
        Log.i(LOG_TAG, "updateServerAddressInNode, running mode:" + runningMode);

        if (runningMode != null && runningMode.equalsIgnoreCase(RUNNING_MODE)) {
            Log.i(LOG_TAG, "updateServerAddressInNode, running in commericial mode");
            SharedPreferences prefs = directBootContext.getSharedPreferences(CHINASERVER_PREFERENCE, 0);
            int runningModeTesting = prefs.getInt(RUNNING_MODE_TEST, 0);
            Log.i(LOG_TAG, "updateServerAddressInNode, runningModeTesting: " + runningModeTesting);
            // The counter is never written back to 0 by this class, so this branch is taken at
            // most once per preferences store.
            if (runningModeTesting == 0) {
                runningModeTesting++;

                SharedPreferences.Editor prefsEditor = prefs.edit();
                prefsEditor.putInt(RUNNING_MODE_TEST, runningModeTesting);
                prefsEditor.apply();
                return; //first run only records the running mode test
            }

        } else if (strCustomizedDmServerAddress != null && strCustomizedDmServerAddress.startsWith("http")) {
            Log.i(LOG_TAG, "updateServerAddressInNode, developer mode");
            return;
        }

        Log.i(LOG_TAG, "updateServerAddressInNode, url: " + url);
        if (url == null)
            return;
        // A null node value means nothing is written, so this method only replaces an existing
        // address and never creates one.
        String str = DMEFacade.mtreeGetNative("./DMAcc/AppAddr/Addr");
        Log.i(LOG_TAG, "updateServerAddress, urlInNode: " + str);

        // The node is written only when it already holds a value that differs from the new URL.
        if ((str != null) && !str.equals(url)) {
            DMEFacade.mtreeSetNative("./DMAcc/AppAddr/Addr", url, 4, false);
            Log.i(LOG_TAG, "updateServerAddressInNode, update the node tree to : " + url);
        }
    }

    // return true,  means the timestamp is within the specified time period
    // return false, means the timestamp is beyond the specified time period
    public boolean checkServerSchedule(long timeStamp)
    {
        // A negative timestamp counts as expired.
        if (timeStamp < 0)
            return false;

        //Get the timezone object of regular time zone
        TimeZone tz = TimeZone.getDefault();

        //Java comes with a util.Calendar class to provide some date/time specific function
        Calendar currentTime = Calendar.getInstance();
        currentTime.setTimeZone(tz);
        long cml = currentTime.getTimeInMillis();
        long nCurrSec = cml / 1000;

        Log.i(LOG_TAG, "checkServerSchedule, nCurrSec: " + nCurrSec + ", timeStamp: " + timeStamp);

        long interval = DebugConf.getInstance().getRegionServerInterval();
        Log.i(LOG_TAG, "checkServerSchedule, interval :" + interval);

        // An interval of 0 from the debug configuration falls back to one week.
        if (interval == 0)
            interval = CHINA_SERVER_DEFAULT_INTERVAL;

        // Example: now 1000000, timeStamp 500000, difference 500000 < 604800, so true. A timestamp
        // in the future gives a negative difference and also returns true.
        if ((nCurrSec - timeStamp) < interval)
            return true;

        return false;
    }

    /**
     * The regional URL is chosen only when the last successful URL is exactly that string;
     * anything else, "" included, gives the default address.
     */
    public void updateNodeTreeWithDefaultUrlOrChinaUrl()
    {
        Log.i(LOG_TAG, "updateNodeTreeWithDefaultUrlOrChinaUrl. ");

        String last_successful_url = getLastSuccessfulUrl();
        if (last_successful_url != null && last_successful_url.equals(CHINASERVER_SERVER_ADDR_URL))
            updateServerAddressInNode(CHINASERVER_SERVER_ADDR_URL);
        else
            updateServerAddressInNode(QCC_STR_COMMERCIAL_SERVER_ADDR);
    }

    /**
     * Fallback used when the serving network gives no usable MCC, or one that is not "460". A
     * non-default index writes that index's URL. The default index is resolved through the
     * timestamp, then the SIM MCC.
     */
    public void assistEstablishServingMCC()
    {
        int serverIndex = getServerIndex();
        Log.i(LOG_TAG, "assistEstablishServingMCC, serverIndex : " + serverIndex);
        long timeStamp = 0;
        String url = null;
        if (serverIndex != SERVER_default) //not default server
        {
            if(!getMapServerUrl().isEmpty()) {
                // Index 2 has no entry, so url is null and the node is left unchanged.
                url = getMapServerUrl().get(serverIndex);
                if( null != url )
                    updateServerAddressInNode(url);
            }
            return;
        } else  //default server
        {
            SharedPreferences pref = directBootContext.getSharedPreferences(CHINASERVER_PREFERENCE,0);
            timeStamp = pref.getLong(CHINASERVER_LAST_CONNECTION_TIME, 0);

            Log.i(LOG_TAG, "timeStamp in shared preference:" + timeStamp);

            // getLong defaults to 0, so 0 means no connection time was ever recorded.
            if (timeStamp == 0) //no previous timestamp stored
            {
                updateNodeTreeWithDefaultUrlOrChinaUrl();
                return;
            }

            // Within the interval the last successful URL is reused without consulting the SIM.
            if (checkServerSchedule(timeStamp)) { //the timestamp is within the specified time.
                Log.i(LOG_TAG, "assistEstablishServingMCC, the timestamp is withing the specified time.");
                updateServerAddressInNode(getLastSuccessfulUrl());
                return;
            }

            //check the SIM operator MCC
            Log.i(LOG_TAG, "assistEstablishServingMCC, the timestamp is expired to the specified time.");

            String strOperator = CensusData.getInstance().getSimOperator();
            Log.i(LOG_TAG, "simOperator: " + strOperator);
            // Operator strings start with the 3-digit MCC, so anything shorter than 3 characters
            // or "unknown" cannot be used.
            if (strOperator == null || strOperator.equals("unknown") || strOperator.length() < 3) {
                Log.i(LOG_TAG, "assistEstablishServingMCC, the timestamp already exceeded the specified time and could not get the SIM operator.");
                updateNodeTreeWithDefaultUrlOrChinaUrl();
                return;
            }
            // Example: "46001" gives "460", which selects the regional URL.
            String mcc = strOperator.substring(0, 3);
            if (mcc != null && mcc.equals(CHINA_MCC)) {//it is belong to China
                updateServerAddressInNode(CHINASERVER_SERVER_ADDR_URL);
                return;
            } else {
                Log.i(LOG_TAG, "assistEstablishServingMCC, the timestamp already exceeded the specified time and not belong to China.");
                updateNodeTreeWithDefaultUrlOrChinaUrl();
                return;
            }
        }
    }

    /**
     * The serving network's MCC wins over all stored state; a match writes the regional URL
     * directly, bypassing the index and the timestamp.
     */
    public void establishServingMCC() {
        String servingOperator = CensusData.getInstance().getServingOperator();
        Log.i(LOG_TAG, "establishServingMCC, servingOperator : " + servingOperator);

        if (servingOperator == null || servingOperator.equals("unknown") || servingOperator.length() < 3) {
            Log.i(LOG_TAG, "establishServingMCC, could not read the serving");
            assistEstablishServingMCC();
            return;
        }

        String mcc = servingOperator.substring(0, 3);
        if (mcc != null && mcc.equals(CHINA_MCC)) {//it is belong to China
            updateServerAddressInNode(CHINASERVER_SERVER_ADDR_URL);
            return;
        }
        Log.i(LOG_TAG, "establishServingMCC, mcc is not belong to China");
        assistEstablishServingMCC();
    }

    /**
     * Advances the stored index after a failed connection. With the two map entries, a failure at
     * index 0 stores 1, a failure at 1 stores 2, and a failure at 2 equals the map size and stores
     * 0, so the indices cycle 0→1→2→0.
     */
    public void handleConnectionFailed()
    {
        SharedPreferences prefs =  directBootContext.getSharedPreferences(CHINASERVER_PREFERENCE,0);
        int serverIndex = getServerIndex();
        Log.i(LOG_TAG, "handleConnectionFailed, serverIndex : " + serverIndex) ;

        int nextIndex = 0;
        if(!getMapServerUrl().isEmpty()) {
            // Any index other than the map size is incremented, so an index already beyond the
            // size keeps growing rather than wrapping.
            if (serverIndex != getMapServerUrl().size()) {
                nextIndex = serverIndex + 1;
            }
        } else
            nextIndex = serverIndex;

        Log.i(LOG_TAG, "handleConnectionFailed, the next serverIndex : " + nextIndex);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putInt(SERVER_INDEX, nextIndex);
        prefsEditor.apply();
    }
}
