/*
 * Persists, per job type, a downloaded URL and its key in device-protected shared preferences, and
 * decides whether that URL has passed the expiry in its "XtraExpires" parameter. getInstance must
 * run first, since it creates the storage context every other method reads. One preferences file
 * holds a JSON entry with "KEY" and "URL" per job type, keyed by the type number as a string,
 * alongside the stored mcc, first and last cached-download times and a failure counter.
 * updateTimedUrl writes an entry; getTimedUrl, getUrl and isTimedExpired read it through loadMap;
 * the cleanup methods clear or reset parts of the file.
 */
package com.qualcomm.qti.qdma.job;

import android.content.Context;
import android.content.SharedPreferences;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.dme.DMENativeInterface;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Utility for job tasks
 * Store URL based on the provided job type and the last time download is succeeded.
 * Check if stored URL is expired.
 */
public class JobUtils {

    private static final String LOG_TAG = "JobUtils";
    private static JobUtils mInstance = null;
    /**
     * Device-protected storage is readable before the user unlocks the device; it is set once, on
     * the first getInstance call, and later calls ignore their context argument.
     */
    private static Context directBootContext = null;
    private static final String STR_QCC_EXPIRED_TEST = "EXPIRED_TEST";
    public static final String SHARED_PREFS_STOREDMCC = "mcc";
    public static final String SHARED_PREFS_TIMEDURL_MAP = "timedurlMap";
    /**
     * FD and LD hold times in seconds and FC a count; they share the preferences file with the
     * per-type URL entries, so clearing the file resets them too.
     */
    public static final String STR_TIME_FD  = "FD";
    public static final String STR_TIME_LD  = "LD";
    public static final String STR_COUNT_FC = "FC";
    private static final String STR_URL = "URL";
    private static final String STR_UAE_KEY = "KEY";
    /**
     * Static and in milliseconds; it holds the start time from setDLStartTime until getDLStartTime
     * reads and zeroes it.
     */
    private static long dlDuration = 0;


    public static synchronized JobUtils getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new JobUtils();
            directBootContext = context.createDeviceProtectedStorageContext();
        }
        return mInstance;
    }


    /**
     * Returns the expiry in milliseconds from the first "XtraExpires=<digits>" in the URL, e.g.
     * "f?a=1&XtraExpires=120" yields 120 * 1000 = 120000; it returns 0 for null, empty or a URL
     * without the parameter, and callers treat 0 as unknown.
     */
    public long getExpiredDate(String timedUrl) {
        long expiredDate = 0;
        Log.i(LOG_TAG, "getExpiredDate timedUrl: " + timedUrl);
        if (timedUrl != null && timedUrl.length() > 0) {
            String s;
            String pattern = "XtraExpires=(\\d+)";
            Pattern regex = Pattern.compile(pattern);
            Matcher matcher = regex.matcher(timedUrl);
            if (matcher.find()) {
                s = matcher.group(1);
                // convert millisec
                long result = Long.parseLong(s);
                expiredDate = result * 1000 ;

                Log.i(LOG_TAG, "getExpiredDate timedUrl: " + timedUrl);
                return expiredDate;
            } else {
                Log.i(LOG_TAG, "could not get the Expires Date");
            }
            Log.i(LOG_TAG, "getExpiredDate expiredDate: " + expiredDate);
        } else {
            Log.i(LOG_TAG, "getExpiredDate timedUrl is empty");
        }
        return  0;
    }


    public boolean updateTimedUrl(int jobType, String timedUrl, String key) {
        boolean ret = false;

        Log.d(LOG_TAG, "updateTimedUrl jobType: " + jobType
                        + ", timedUrl: " +timedUrl  + ", key: " +key);
        // Key and URL are stored together as one JSON string so isTimedExpired can check that a
        // stored URL belongs to the same key.
        Map<String, String> inputMap = new HashMap<String, String>();
        inputMap.put(STR_UAE_KEY, key);
        inputMap.put(STR_URL, timedUrl);
        JSONObject jObject = new JSONObject(inputMap);
        String jString = jObject.toString();

        // Current and expiry times are computed only for debug logging; the stored entry does not
        // include them.
        long currentUtc = getCurrUtcTime();
        simpleDateFormat("updateTimedUrl currT", currentUtc);
        long expiredTime = getExpiredDate(timedUrl);
        simpleDateFormat("updateTimedUrl expiT", expiredTime);

        SharedPreferences preferences =
            directBootContext.getSharedPreferences(SHARED_PREFS_TIMEDURL_MAP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // The entry replaces any earlier one for the same job type; commit writes synchronously.
        editor.putString(Integer.toString(jobType), jString);
        editor.commit();
        return ret;
    }

    public String getTimedUrl(int jobType) {
        String timedUrl = null;
        Log.i(LOG_TAG, "getTimedUrl jobType: " + jobType);
        HashMap<String, String> getMap = loadMap(jobType);
        // loadMap returns an empty map both when nothing is stored and when the stored text fails
        // to parse, and both cases give null here.
        if (getMap.isEmpty()) {
            Log.i(LOG_TAG, "entry is empty");
            return timedUrl;
        }
        timedUrl = getMap.get(STR_URL);

        Log.i(LOG_TAG, "getTimedUrl timedUrl: " + timedUrl);
        return timedUrl;
    }

    public String getUrl(int jobType) {
        Log.i(LOG_TAG, "getUrl jobType: " + jobType);
        String retUrl = null;

        String timedUrl = getTimedUrl(jobType);
        // Stripping the expiry lets callers use the stored URL without its "XtraExpires"
        // parameter.
        retUrl = getUrlwithOutExpires (timedUrl);

        Log.i(LOG_TAG, "getUrl: " + retUrl);

        return retUrl;
    }

    /**
     * Reports true (expired) in every case but one: a stored entry whose key matches or cannot be
     * compared, whose URL carries an expiry, and whose expiry lies after now. For example, expiry
     * 120000 ms against now 100000 ms gives false; against now 130000 ms it gives true.
     */
    public boolean isTimedExpired(int jobType, String key) {
        boolean ret = true;

        long currentUtc = getCurrUtcTime();
        Log.i(LOG_TAG, "isTimedExpired jobType: " + jobType);
        HashMap<String, String> getMap = loadMap(jobType);

        if (getMap.isEmpty()) {
            Log.i(LOG_TAG, "entry is empty");
            return ret;
        }
        // Keys are compared only when both are present; if either is null the check is skipped and
        // the expiry alone decides.
        if (key != null && getMap.get(STR_UAE_KEY) != null) {
            Log.d(LOG_TAG, "isTimedExpired key from p: " + key);
            Log.d(LOG_TAG, "isTimedExpired key in map: " + getMap.get(STR_UAE_KEY));
            if (key.compareTo(getMap.get(STR_UAE_KEY)) != 0) {
                Log.i(LOG_TAG, "key is different");
                return ret;
            }
        }
        String getStr = getMap.get(STR_URL);
        if (getStr != null) {
            long timedInfo = getExpiredDate(getStr);
            if (timedInfo == 0) {
                Log.i(LOG_TAG, "timedInfo 0");
                return ret;
            }
            Log.i(LOG_TAG, "isTimedExpired currentUtc: " + currentUtc + ", timedUrl: " +timedInfo);
            simpleDateFormat("current", currentUtc);
            simpleDateFormat("timeUrl", timedInfo);
            // Equal times count as expired, because only a strictly later expiry sets the result
            // to false.
            if (timedInfo > currentUtc) {
                ret = false;
            }
        } else {
            Log.e(LOG_TAG, "isTimedExpired, no stored url, should run DM");
        }
        Log.i(LOG_TAG, "isTimedExpired ret: " + ret);
        return ret;
    }

    /**
     * Clears the whole file, including the stored mcc and the FD, LD and FC values, not just the
     * URL entries.
     */
    public void cleanAllUrl() {
        SharedPreferences preferences =
            directBootContext.getSharedPreferences(SHARED_PREFS_TIMEDURL_MAP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Drops every URL entry and zeroes the counters, then records mcc so a later updateStoredMcc
     * with the same value reports no change.
     */
    public void cleanupUrl(int mcc) {
        Log.d(LOG_TAG, "cleanupUrl: " + mcc);
        SharedPreferences preferences =
            directBootContext.getSharedPreferences(SHARED_PREFS_TIMEDURL_MAP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.putInt(SHARED_PREFS_STOREDMCC, mcc);
        editor.putLong(STR_TIME_FD, 0);
        editor.putLong(STR_TIME_LD, 0);
        editor.putInt(STR_COUNT_FC, 0);

        editor.commit();
    }

    public void cleanupCnts() {
        Log.d(LOG_TAG, "cleanupCnts");
        SharedPreferences preferences =
            directBootContext.getSharedPreferences(SHARED_PREFS_TIMEDURL_MAP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(STR_TIME_FD, 0);
        editor.putLong(STR_TIME_LD, 0);
        editor.putInt(STR_COUNT_FC, 0);
        editor.commit();
    }

    /**
     * Returns true only when mcc differs from the stored one; with nothing stored the default is
     * 0, so the first non-zero mcc returns true and is saved.
     */
    public boolean updateStoredMcc(int mcc) {
        boolean ret = false;

        Log.i(LOG_TAG, "updateStoredMcc mcc :" + mcc);
        SharedPreferences preferences =
            directBootContext.getSharedPreferences(SHARED_PREFS_TIMEDURL_MAP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        int storedMcc = preferences.getInt(SHARED_PREFS_STOREDMCC, 0);
        Log.i(LOG_TAG, "getStoredMcc :" + storedMcc);

        if (mcc != storedMcc) {
            editor.putInt(SHARED_PREFS_STOREDMCC, mcc);
            editor.commit();
            ret = true;
        }
        Log.i(LOG_TAG, "updateStoredMcc ret :" + ret);
        return ret;
    }

    public void updateFailureCnt() {
        Log.i(LOG_TAG, "updateFailureCnt");
        SharedPreferences preferences =
            directBootContext.getSharedPreferences(SHARED_PREFS_TIMEDURL_MAP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        // Counts up from 0 when nothing is stored; cleanupUrl and cleanupCnts set it back to 0.
        int failureCnt = preferences.getInt(STR_COUNT_FC, 0);
        failureCnt = failureCnt +1 ;
        Log.i(LOG_TAG, "updateFailureCnt :" + failureCnt);

        editor.putInt(STR_COUNT_FC, failureCnt);
        editor.commit();
    }

    public void updateTimeCachedDL() {
        long currentUtc = getCurrUtcTime();
        Log.v(LOG_TAG, "updateTimeCachedDL currentUtc: " + currentUtc/1000);
        SharedPreferences preferences =
            directBootContext.getSharedPreferences(SHARED_PREFS_TIMEDURL_MAP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        long currFD = preferences.getLong(STR_TIME_FD, 0);

        // FD records the first cached download since the last reset and is not overwritten while
        // non-zero; every later call moves LD instead, e.g. calls at 1000 s, 1500 s and 1800 s
        // leave FD 1000 and LD 1800.
        if (currFD == 0)
           editor.putLong(STR_TIME_FD, currentUtc/1000);
        else
           editor.putLong(STR_TIME_LD, currentUtc/1000);

        editor.commit();
        long timeFD = preferences.getLong(STR_TIME_FD, 0);
        long timdLD = preferences.getLong(STR_TIME_LD, 0);
        Log.v(LOG_TAG, "updateTimeCachedDL timeFD: " + timeFD + ", timdLD: " +timdLD);
    }

    public void setDLStartTime() {
        dlDuration = getCurrUtcTime();
        Log.v(LOG_TAG, "setDLStartTime: "+ dlDuration );
    }

    /**
     * Reading consumes the value: a second call without setDLStartTime in between returns 0.
     */
    public long getDLStartTime() {
        long ret = dlDuration;
        dlDuration = 0;
        Log.v(LOG_TAG, "getDLStartTime: "+ ret );
        return ret;
    }

    public long getTimeFD() {
        SharedPreferences preferences =
            directBootContext.getSharedPreferences(SHARED_PREFS_TIMEDURL_MAP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        long timeFD = preferences.getLong(STR_TIME_FD, 0);

        Log.v(LOG_TAG, "getTimeFD: "+ timeFD );
        return timeFD;
    }

    public long getTimeLD() {
        SharedPreferences preferences =
            directBootContext.getSharedPreferences(SHARED_PREFS_TIMEDURL_MAP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        long timeLD = preferences.getLong(STR_TIME_LD, 0);

        Log.v(LOG_TAG, "getTimeLD: "+ timeLD );
        return timeLD;
    }

    public int getCountFC() {

        SharedPreferences preferences =
            directBootContext.getSharedPreferences(SHARED_PREFS_TIMEDURL_MAP, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();
        int cnt = preferences.getInt(STR_COUNT_FC, 0);


        Log.v(LOG_TAG, "getCountFC: " + cnt );

        return cnt;
    }

    public void showsAllMaps() {

        // Logging only, skipped unless the native interface reports a Qualcomm device; loadMap
        // itself logs each stored value.
        if (DMENativeInterface.IS_QUALCOMM_DEVICE == false)
            return;
        HashMap<String, String> getMap = loadMap(1);
        if (getMap.isEmpty()) {
            Log.v(LOG_TAG, "showsAllMaps XTRA map empty: 1");
        }
        getMap = loadMap(2);
        if (getMap.isEmpty()) {
            Log.v(LOG_TAG, "showsAllMaps NAVIC map empty: 2");
        }
        getMap = loadMap(4);
        if (getMap.isEmpty()) {
            Log.v(LOG_TAG, "showsAllMaps QSM map empty: 4");
        }
        getMap = loadMap(3);
        if (getMap.isEmpty()) {
            Log.v(LOG_TAG, "showsAllMaps INT map empty: 3");
        }
    }



    /**
     * Removes everything from the last '&' on, and only when the URL contains "XtraExpires", e.g.
     * "f?a=1&XtraExpires=120" becomes "f?a=1"; the expiry is therefore removed only when it is the
     * last parameter, and a URL with no '&' comes back unchanged.
     */
    public String getUrlwithOutExpires (String url) {
      if (url == null) {
        Log.i(LOG_TAG, "getUrlwithOutExpires, null url");
        return null;
      }
      String strRet = url;
      if (url.contains ("XtraExpires") == false) {
        Log.i(LOG_TAG, "getUrlwithOutExpires, not included expires: " + url);
        return strRet;
      }

      int atIdx = url.lastIndexOf('&');
      if ( atIdx != -1) {
        strRet = url.substring (0, atIdx);
      } else {
        Log.i(LOG_TAG, "getUrlwithOutExpires, no delimiter: " + url);
        return strRet;
      }

      Log.d(LOG_TAG, "getUrlwithOutExpires: " + url);
      return strRet;
    }

    private long getCurrUtcTime() {
        long nCurrUtc;
        // getTimeInMillis gives epoch milliseconds whatever time zone the calendar is set to, so
        // setting UTC does not change the result.
        TimeZone t = TimeZone.getTimeZone("UTC");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(t);
        nCurrUtc = calendar.getTimeInMillis();

        Log.i(LOG_TAG, "getCurrUtcTime :" +nCurrUtc );
        return nCurrUtc;
    }

    private void simpleDateFormat(String label, long millTime) {
        // 0 is what getExpiredDate returns when no expiry was found, so nothing is logged for it.
        if (millTime == 0) return;
        // date format with numeric time zone offset
        SimpleDateFormat utcDf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
        // format in UTC
        utcDf.setTimeZone(TimeZone.getTimeZone("UTC"));

        // format with the default locale and time zone
        SimpleDateFormat localDf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z",
                Locale.getDefault());


        Log.d(LOG_TAG, label +" UTC: " + utcDf.format(millTime));
        Log.d(LOG_TAG, label +" local: " + localDf.format(millTime));
    }

    private HashMap<String, String> loadMap(int jobType) {
        Log.v(LOG_TAG, "loadMap: " + jobType);

        HashMap<String, String> outMap = new HashMap<String, String>();

        SharedPreferences preferences =
             directBootContext.getSharedPreferences(SHARED_PREFS_TIMEDURL_MAP, Context.MODE_PRIVATE);
        try {
            // A job type with no entry defaults to "{}", which yields an empty map rather than
            // null.
            String jString =
                preferences.getString(Integer.toString(jobType), (new JSONObject()).toString());
            JSONObject jsonObject = new JSONObject(jString);
            Iterator<String> keysItr = jsonObject.keys();
            while(keysItr.hasNext()) {
                String key = keysItr.next();
                // A stored non-string value makes the cast throw; the catch then returns whatever
                // entries were copied before it.
                String value = jsonObject.isNull(key) ? null : (String) jsonObject.get(key);
                Log.v(LOG_TAG, "loadMap entry: " + value);
                outMap.put(key, value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return outMap;
    }
}
