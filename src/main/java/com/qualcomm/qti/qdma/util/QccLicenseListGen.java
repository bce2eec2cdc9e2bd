/*
 * Builds the license list JSON for ISV apps and prunes the app records kept through
 * OptInOutHandler. qccIsvListData turns a list of pfmLicenseList entries into an object holding
 * version and licenseList, and setAppInfoList writes each entry's apps into it.
 * qccCheckInstalledIsv and qccCheckLicenseExpiredIsv each open a new OptInOutHandler and call
 * rmIsvApp for apps that are no longer installed or whose license expiry has passed. A single
 * shared instance is created eagerly, and the class keeps no state between calls.
 */
package com.qualcomm.qti.qdma.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.JsonWriter;

import com.qualcomm.qti.innodme.util.Log;

import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class QccLicenseListGen {

    private static final String LOG_TAG = "QccLNListGen";
    private static QccLicenseListGen mInstance = new QccLicenseListGen();

    public static QccLicenseListGen getmInstance() {
        return mInstance;
    }

    /**
     * JSON keys of the license list.
     */
    public static final String sVersion = "version";
    public static final String sLicenseList = "licenseList";
    public static final String sLicenseSN = "licenseSN";
    public static final String sLicenseInfo = "info";
    public static final String sAppInfoList = "appInfoList";
    public static final String sAppName = "appName";
    public static final String sAppHash = "appHash";
    public static final String sAppInfo = "appInfo";
    public static final String sOptInType = "optInType";

    /**
     * @method name : qccIsvListData
     * @description : return isv app list data in string format
     * @param       : string and list object
     */
    public String qccIsvListData(ArrayList<pfmLicenseList> isvList, String version) {
        // generate list as specified
        StringWriter sw = new StringWriter();
        JsonWriter writer = new JsonWriter(sw);
        Iterator<pfmLicenseList> iter = isvList.iterator();
        try {
            writer.beginObject();
            writer.name(sVersion).value(version);
            writer.name(sLicenseList);
            writer.beginArray();
            // An empty list still yields "licenseList":[], since the size check only skips the
            // loop and the array is opened and closed either way.
            if (isvList.size() > 0) {
                while (iter.hasNext()) {
                    pfmLicenseList data = iter.next();
                    writer.beginObject();
                    writer.name(sLicenseSN).value(data.getLicenseSN());
                    // info holds the same fixed literal for every entry, whatever the entry
                    // contains.
                    writer.name(sLicenseInfo).value("0000000000000000");
                    writer.name(sAppInfoList);
                    writer.beginArray();
                    setAppInfoList(writer, data.getAppInfoList());
                    writer.endArray();

                    writer.endObject();
                }
            }
            writer.endArray();
            writer.endObject();
            writer.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        // JsonWriter writes straight into sw, so after an IOException the text written so far is
        // returned as a partial document.
        return sw.toString();
    }

            /**
         * @method name: qccCheckInstalledIsv
         * @description: remove the ISV apps that are no longer installed from database
         */
        public void qccCheckInstalledIsv(Context context) {
            Log.v(LOG_TAG, "qccCheckInstalledIsv");
            OptInOutHandler dbHandler = new OptInOutHandler(context);
            List<String> appList = dbHandler.getIsvAppsList();
            if (!appList.isEmpty()) {
                Log.d(LOG_TAG, "appList: " + appList);
                for (int i = 0; i < appList.size(); i++) {
                    // if app not exist, remove the license in database
                    if (appList.get(i).compareTo("com.qualcomm.qti.smq") != 0) {
                        // installedApp returns false only when PackageManager throws
                        // NameNotFoundException, so only packages it cannot find are removed.
                        if (!installedApp(context, appList.get(i))) {
                            Log.i(LOG_TAG, "uninstalled: "+appList.get(i));
                            dbHandler.rmIsvApp(appList.get(i));
                        }
                    }
                }
            }
        }

        /**
         * @method name : qccCheckLicenseExpiredIsv
         * @description : Check Isv license expired
         *                if the license expired, remove the ISV app
         *                from database
         */
        public void qccCheckLicenseExpiredIsv(Context context) {
            Log.v(LOG_TAG, "qccCheckLnExpiredIsv");
            OptInOutHandler dbHandler = new OptInOutHandler(context);
            // Keys are license serial numbers, since they are passed to getPackageFromLicenseSN,
            // and values are expiry times as epoch-millisecond strings.
            HashMap<String, String> expiryList = dbHandler.getLicenseExpiryList();
            if (!expiryList.isEmpty()) {
                Log.d(LOG_TAG, "expiryList: " + expiryList);
                final TimeZone t = TimeZone.getDefault();
                final Calendar calendar = Calendar.getInstance();
                calendar.setTimeZone(t);
                // Expiry is compared in epoch milliseconds, which the time zone does not change;
                // the formatted dates are used only for logging.
                long nCurrMiliSec = calendar.getTimeInMillis();
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss a", Locale.getDefault());
                String strCurrentDate = formatter.format(nCurrMiliSec);
                Log.d(LOG_TAG, "CurrentTime : " +strCurrentDate );

                Iterator it = expiryList.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry elem = (Map.Entry) it.next();
                    long expiredMills;
                    try {
                        // A value of 0 or less never counts as expired. Otherwise an expiry of
                        // 1000 with a current time of 1000 or more removes the package linked to
                        // that license.
                        expiredMills = Long.parseLong((String) elem.getValue());
                        formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss a", Locale.getDefault());
                        String expiryDate = formatter.format(expiredMills);
                        Log.i(LOG_TAG, "expiryDate : " + expiryDate);

                        // license expired
                        if ((expiredMills > 0) && (nCurrMiliSec >= expiredMills)) {
                            // remove the app of the expired license
                            String packageName = dbHandler.getPackageFromLicenseSN((String) elem.getKey());
                            Log.i(LOG_TAG, "packageName : " + packageName);
                            dbHandler.rmIsvApp(packageName);
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        // A value that is not a number ends the whole loop, so entries after it in
                        // HashMap's unspecified order are not checked on this call.
                        break;
                    }

                }
            }
        }

        // check the json format is valid
        public boolean validJsonFormat(String jsonStr) {
            Log.d(LOG_TAG, "validJsonFormat jsonStr: " + jsonStr);
            boolean isValid;
            try {
                //Will create a JSONObject. Need to check exception
                new JSONObject(jsonStr);
                isValid=true;
            } catch (JSONException ex) {
                Log.e(LOG_TAG, "no valid json");
                isValid=false;
            }
            return isValid;
        }

    // set app info list object
    private void setAppInfoList(JsonWriter writer,ArrayList<IsvAppInfo> appInfos)
            throws IOException {
        Log.i(LOG_TAG, "setAppInfoList");
        Iterator<IsvAppInfo> app = appInfos.iterator();
        while (app.hasNext()) {
            writer.beginObject();
            IsvAppInfo data = app.next();
            // An app missing its name, hash or info is still written, as an empty object, so the
            // array keeps one element per app.
            if ((data.getAppName() != null) && (data.getAppHash() != null) && (data.getAppInfo() != null)) {
                writer.name(sAppName).value(data.getAppName());
                writer.name(sOptInType).value(data.getOptInType());

                writer.name(sAppInfo).value(data.getAppInfo());
                writer.name(sAppHash).value(data.getAppHash());
            }
            writer.endObject();
        }
    }

    /**
     * @method name: installedApp
     * @description: check if app is installed. return corresponding value
     */
    private boolean installedApp(Context context, String packagename) {
        boolean result;
        try {
            PackageManager pmgr= context.getPackageManager();
            // Flag 0 asks for basic package info only; the result is discarded, and whether an
            // exception is thrown decides the answer.
            pmgr.getPackageInfo(packagename, 0);
            result = true;
        } catch (PackageManager.NameNotFoundException e) {
            result = false;
        }
        Log.i(LOG_TAG, "installedApp packagename: " + packagename + " present: " + result);
        return result;
    }
}
