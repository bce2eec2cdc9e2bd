/*
 * Holds configuration as a single shared string map loaded from an XML resource, and copies
 * selected values into the device-protected "pci" shared preferences. getInstance lazily creates
 * the one instance and fills it from initial_config. initConfig then seeds the preferences once,
 * tracked by the "init" flag, unless forced. On eng or userdebug builds it also logs the stored
 * values and applies an optional test XML file that overrides them; after that file is applied, it
 * and the request-accept-policy database are removed.
 */
package com.qualcomm.qti.qdma.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.util.Log;

import com.qualcomm.qti.qdma.R;
import com.qualcomm.qti.qdma.dropbox.Dropbox;
import com.qualcomm.qti.qdma.filedelivery.RequestAcceptPolicy;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * For config settings.
 */
public class Config extends Hashtable<String, String> {
    private static final String LOG_TAG = Config.class.getSimpleName();

    /**
     * True for "eng" and "userdebug" build types; gates both the debug logging and the test-config
     * override path.
     */
    public static final boolean IS_DEBUG_BUILD = Build.TYPE.equals("eng") || Build.TYPE.equals("userdebug");

    private static final long serialVersionUID = -4782706693779096105L;

    /**
     * The single instance. updateSettings and initConfig act on this field rather than on this,
     * which matches only because the constructor is private and getInstance is the sole creator.
     */
    private static Config configObj = null;
    private static final String CONFIG_FILE = "test_cfg.xml";

    private Config() {
    }

    /**
     * Synchronized so that concurrent first calls create and load the map only once. Later calls
     * to updateSettings on the returned instance are not synchronized.
     */
    public static synchronized Config getInstance() {
        if (configObj == null) {
            configObj = new Config();
            // configObj is assigned before this call because updateSettings dereferences
            // configObj, not this.
            configObj.updateSettings(ApplicationManager.getContext(), R.xml.initial_config);
        }

        return configObj;
    }

    /**
     * Each leaf element whose end tag matches its start tag and which has non-whitespace text
     * becomes an entry keyed by tag name. For example, <ThrottlingEnable>true</ThrottlingEnable>
     * gives "ThrottlingEnable" -> "true". Parent elements and empty elements such as <X/> produce
     * no entry. Any parse or resource error becomes a RuntimeException without a cause, leaving
     * the map with whatever was put before the failure.
     */
    public void updateSettings(Context ctx, int resId) {
        // Clearing first ensures keys absent from the new resource do not survive from an earlier
        // load.
        if (!configObj.isEmpty())
            configObj.clear();

        XmlResourceParser parser;
        String tagName = null;
        String text = null;
        int event;

        try {
            parser = ctx.getResources().getXml(resId);
            do {
                event = parser.next();

                if (event == XmlPullParser.START_TAG) {
                    // Resetting on every start tag means a nested child replaces its parent's
                    // name. When the parent's end tag arrives, tagName is already null, so the
                    // parent is skipped.
                    tagName = null;
                    text = null;
                    if (!parser.isEmptyElementTag()) {
                        tagName = parser.getName();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    // The name comparison keeps text from being stored under a different element's
                    // name.
                    if (tagName != null && text != null && tagName.equals(parser.getName()))
                        put(tagName, text);

                    text = null;
                    tagName = null;
                } else if (event == XmlPullParser.TEXT) {
                    // Text outside a tracked element is skipped. Inside the do-while, continue
                    // jumps to the END_DOCUMENT test, so the loop still advances.
                    if (tagName == null) {
                        continue;
                    }

                    // Whitespace-only text such as indentation never becomes a value. If several
                    // text events occur, the last non-whitespace one is kept.
                    if (!parser.isWhitespace())
                        text = parser.getText();
                }
            } while(event != XmlPullParser.END_DOCUMENT);

            parser.close();
        } catch (Exception e) {
            throw new RuntimeException();
        }
    }

    /**
     * Seeds preferences only if they have not been seeded before.
     */
    public void initConfig(Context ctx) {
        initConfig(ctx, false);
    }

    public void initConfig(Context ctx, boolean forceRead) {
        // Reloads the resource when the map is empty, for example after a failed or cleared load.
        if (configObj.isEmpty()) {
            // no intial config or config has been cleared
            updateSettings(ctx, R.xml.initial_config);
        }

        // Device-protected storage is used here and in every other method, so all of them read and
        // write the same "pci" file.
        SharedPreferences pref = ctx.createDeviceProtectedStorageContext()
                .getSharedPreferences("pci", Context.MODE_PRIVATE);

        // The "init" flag is written in the same commit as the values. If any parse below throws,
        // nothing is committed and the next call tries again.
        if (forceRead || !pref.getBoolean("init", false)) {
            try {
                Editor edit = pref.edit();
                edit.putBoolean("init", true);
                edit.putLong("all_in_one_session_waits_for_wifi",
                        Long.parseLong(getInstance().get("AllInOneSessionWaitsForWiFi")));
                edit.putBoolean("add_random_time_in_checkinfreq",
                        Boolean.parseBoolean(getInstance().get("AddRandomTimeInChckInFreq")));
                edit.putInt("max_number_of_file_request_in_one_session",
                        Integer.parseInt(getInstance().get("MaxNumberOfFileRequestInOneSession")));

                edit.putBoolean("throttling_enable",
                        Boolean.parseBoolean(getInstance().get("ThrottlingEnable")));
                edit.putLong("throttling_allowed_bytes",
                        Long.parseLong(getInstance().get("ThrottlingAllowedBytes")));

                // ThrottlingIntegrityDurationSeconds feeds both RAPXTRAIntegrityDuration and,
                // further down, RAPXTRAIntegrityInterval.
                edit.putLong("RAPXTRAIntegrityDuration",
                        Long.parseLong(getInstance().get("ThrottlingIntegrityDurationSeconds")));

                edit.putInt("RAPXTRAImmediateLimt",
                        Integer.parseInt(getInstance().get("ThrottlingImmediateRequest")));
                edit.putLong("RAPXTRAImmediateInterval",
                        Long.parseLong(getInstance().get("ThrottlingDurationSeconds")));

                edit.putInt("RAPXTRAPeriodicLimt",
                        Integer.parseInt(getInstance().get("ThrottlingPeriodicRequest")));
                // Fixed at 86400 seconds, one day, rather than read from the resource.
                edit.putLong("RAPXTRAPeriodicInterval", 24 * 60 * 60);

                edit.putInt("RAPXTRAIntegrityLimt",
                        Integer.parseInt(getInstance().get("ThrottlingIntegrityRequest")));
                edit.putLong("RAPXTRAIntegrityInterval",
                        Long.parseLong(getInstance().get("ThrottlingIntegrityDurationSeconds")));

                // The NavIC limit and interval are constants; they equal the defaults
                // printRAPConfiguration falls back to.
                edit.putInt("RAPXTRANavicLimt", 96);
                edit.putLong("RAPXTRANavicInterval", 24 * 60 * 60);

                // Calls get on this instance; this is the same map getInstance returns.
                edit.putInt("RAPQTRLimt",
                        Integer.parseInt(get("ThrottlingRAPQTRLimt")));
                edit.putLong("RAPQTRInterval",
                        Long.parseLong(get("ThrottlingRAPQTRInterval")));

                // commit writes synchronously; its boolean result is not checked.
                edit.commit();
            } catch (Exception e) {
                Log.e(LOG_TAG, e.toString(), e);
            }
        }

        // On debug builds the seeded values are logged, and then any test file may override them.
        if (IS_DEBUG_BUILD) {
            printRAPConfiguration(ctx);
            getTestConfig(ctx);
        }
    }

    /**
     * Deletes the test file from both locations so its overrides are applied only once; a failed
     * delete is only logged.
     */
    private static void deleteTestConfigFile(Context ctx) {
        File configFile = new File(ctx.getFilesDir(), CONFIG_FILE);
        if (configFile.exists() && !configFile.delete()) {
            com.qualcomm.qti.innodme.util.Log.e(LOG_TAG, "[ERROR] Failed to delete "
                    + configFile.getAbsolutePath());
        }

        configFile = new File(Dropbox
                .getInstance().getConfDirectory(), CONFIG_FILE);
        if (configFile.exists() && !configFile.delete()) {
            com.qualcomm.qti.innodme.util.Log.e(LOG_TAG, "[ERROR] Failed to delete "
                    + configFile.getAbsolutePath());
        }
    }

    /**
     * Read test data from file.
     * <p>
     *     A test config data file is xml format provide a text data to override default settings.
     * </p>
     * data file in the files folder or the dropbox config folder; it is deleted after being applied.
     */
    public void getTestConfig(Context ctx) {
        // Repeats the build check because this method is public and can be called directly.
        if (!IS_DEBUG_BUILD) {
            return;
        }

        // The app files directory takes precedence. The Dropbox config directory is checked only
        // when the file is not there, so at most one file is read.
        File configFile = new File(ctx.getFilesDir(), CONFIG_FILE);
        if (configFile.exists()) {
            com.qualcomm.qti.innodme.util.Log.d(LOG_TAG, "Found " + configFile.getAbsolutePath());
        } else {
            configFile = new File(Dropbox
                    .getInstance().getConfDirectory(), CONFIG_FILE);
            if (configFile.exists()) {
                com.qualcomm.qti.innodme.util.Log.d(LOG_TAG, "Found " + configFile.getAbsolutePath());
            } else {
                return;
            }
        }

        com.qualcomm.qti.innodme.util.Log.d(LOG_TAG, "Found " + CONFIG_FILE);

        SharedPreferences pref = ctx.createDeviceProtectedStorageContext()
                .getSharedPreferences("pci", Context.MODE_PRIVATE);
        // All overrides go through one editor, and nothing is written unless the whole document
        // parses.
        Editor edit = pref.edit();
        FileInputStream inStream = null;
        XmlPullParser xmlPullParser;

        try {
            inStream = new FileInputStream(configFile);
            XmlPullParserFactory fac = XmlPullParserFactory.newInstance();
            // Attributes are fetched with a null namespace, so only unprefixed attributes are
            // matched.
            fac.setNamespaceAware(true);
            xmlPullParser = fac.newPullParser();
            xmlPullParser.setInput(inStream, "utf-8");

            // The first event is START_DOCUMENT; the loop advances with next() at its end.
            int event = xmlPullParser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                String value;
                switch (event) {
                    case XmlPullParser.START_TAG:
                        // Only "all_in_one_session" and "throttling" elements are read; any other
                        // element name matches no case and is ignored.
                        switch (xmlPullParser.getName()) {
                            case "all_in_one_session":
                                value = xmlPullParser.getAttributeValue(null, "waits_for_wifi");
                                if (value != null) {
                                    // Non-digit characters are stripped first, so "20 min" gives
                                    // 20 and "-5" gives 5. A value with no digits becomes "" and
                                    // parseLong throws NumberFormatException, which is caught and
                                    // logged below.
                                    long time = Long.parseLong(value.replaceAll("[\\D]", ""));
                                    edit.putLong("all_in_one_session_waits_for_wifi", time);
                                }

                                // Boolean.parseBoolean yields true only for "true", ignoring case;
                                // any other text is stored as false.
                                value = xmlPullParser.getAttributeValue(null, "add_random_time_in_checkinfreq");
                                if (value != null) {
                                    boolean enable = Boolean.parseBoolean(value);
                                    edit.putBoolean("add_random_time_in_checkinfreq", enable);
                                }

                                value = xmlPullParser.getAttributeValue(null, "max_number_of_file_request_in_one_session");
                                if (value != null) {
                                    int number = Integer.parseInt(value.replaceAll("[\\D]", ""));
                                    edit.putInt("max_number_of_file_request_in_one_session", number);
                                }

                                // pci_exceed_time is set only by this test path. Otherwise
                                // printRAPConfiguration shows its default.
                                value = xmlPullParser.getAttributeValue(null, "exceed_time");
                                if (value != null) {
                                    long time = Long.parseLong(value.replaceAll("[\\D]", ""));
                                    edit.putLong("pci_exceed_time", time);
                                }
                                break;
                            case "throttling":
                                value = xmlPullParser.getAttributeValue(null, "enable");
                                if (value != null) {
                                    boolean enable = Boolean.parseBoolean(value);
                                    edit.putBoolean("throttling_enable", enable);
                                }

                                value = xmlPullParser.getAttributeValue(null, "allowed_bytes");
                                if (value != null) {
                                    long allowed = Long.parseLong(value.replaceAll("[\\D]", ""));
                                    edit.putLong("throttling_allowed_bytes", allowed);
                                }

                                value = xmlPullParser.getAttributeValue(null, "integrity_duration_seconds");
                                if (value != null) {
                                    long allowed = Long.parseLong(value.replaceAll("[\\D]", ""));
                                    edit.putLong("RAPXTRAIntegrityDuration", allowed);
                                }

                                // One duration sets all five interval keys. For example, "3600"
                                // stores 3600 for RAPQTRInterval and for the immediate, periodic,
                                // integrity and NavIC XTRA intervals.
                                value = xmlPullParser.getAttributeValue(null, "duration_seconds");
                                if (value != null) {
                                    long interval = Long.parseLong(value.replaceAll("[\\D]", ""));
                                    edit.putLong("RAPQTRInterval", interval);

                                    edit.putLong("RAPXTRAImmediateInterval", interval);
                                    edit.putLong("RAPXTRAPeriodicInterval", interval);
                                    edit.putLong("RAPXTRAIntegrityInterval", interval);
                                    edit.putLong("RAPXTRANavicInterval", interval);
                                }

                                // immediate_request also sets RAPQTRLimt. Because attributes are
                                // read in order, a later qcc_limit or qtr_limit overwrites it.
                                value = xmlPullParser.getAttributeValue(null, "immediate_request");
                                if (value != null) {
                                    int limit = Integer.parseInt(value.replaceAll("[\\D]", ""));

                                    edit.putInt("RAPQTRLimt", limit);

                                    edit.putInt("RAPXTRAImmediateLimt", limit);
                                }

                                value = xmlPullParser.getAttributeValue(null, "periodic_request");
                                if (value != null) {
                                    int limit = Integer.parseInt(value.replaceAll("[\\D]", ""));
                                    edit.putInt("RAPXTRAPeriodicLimt", limit);
                                }

                                value = xmlPullParser.getAttributeValue(null, "integrity_request");
                                if (value != null) {
                                    int limit = Integer.parseInt(value.replaceAll("[\\D]", ""));
                                    edit.putInt("RAPXTRAIntegrityLimt", limit);
                                }

                                // For RAPQTRLimt the precedence is immediate_request, then
                                // qcc_limit, then qtr_limit, with the last present one winning.
                                // For example, immediate_request="5" and qtr_limit="2" store 2.
                                // RAPQTRInterval follows the same pattern through
                                // duration_seconds, qcc_interval and qtr_interval.
                                value = xmlPullParser.getAttributeValue(null, "qcc_limit");
                                if (value != null) {
                                    int limit = Integer.parseInt(value.replaceAll("[\\D]", ""));
                                    edit.putInt("RAPQTRLimt", limit);
                                }

                                value = xmlPullParser.getAttributeValue(null, "qcc_interval");
                                if (value != null) {
                                    long interval = Long.parseLong(value.replaceAll("[\\D]", ""));
                                    edit.putLong("RAPQTRInterval", interval);
                                }

                                value = xmlPullParser.getAttributeValue(null, "qtr_limit");
                                if (value != null) {
                                    int limit = Integer.parseInt(value.replaceAll("[\\D]", ""));
                                    edit.putInt("RAPQTRLimt", limit);
                                }

                                value = xmlPullParser.getAttributeValue(null, "qtr_interval");
                                if (value != null) {
                                    long interval = Long.parseLong(value.replaceAll("[\\D]", ""));
                                    edit.putLong("RAPQTRInterval", interval);
                                }
                                break;
                        }
                }

                event = xmlPullParser.next();
            }

            // The override is committed, the request-accept-policy database is removed, and the
            // file is deleted, all only after a full parse. On a caught exception none of these
            // happen and the file remains for the next call.
            edit.commit();
            RequestAcceptPolicy.removeDatabase(ctx);
            deleteTestConfigFile(ctx);

            // The stream is closed again in finally. Closing an already closed FileInputStream has
            // no effect.
            inStream.close();
            printRAPConfiguration(ctx);
        } catch (XmlPullParserException | IOException | NumberFormatException e) {
            Log.e(LOG_TAG, e.toString(), e);
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    Log.e(LOG_TAG, e.toString(), e);
                }
            }
        }
    }

    /**
     * Reads every throttling and session preference and logs them as one message. Each value falls
     * back to a default when its key was never written. For example, throttling_allowed_bytes
     * defaults to 6*1024*1024 = 6291456, and RAPQTRInterval defaults to 2*24*60*60 = 172800.
     */
    public void printRAPConfiguration(Context ctx) {
        SharedPreferences pref = ctx.createDeviceProtectedStorageContext()
                .getSharedPreferences("pci", Context.MODE_PRIVATE);
        StringBuffer logString = new StringBuffer();

        logString.append("PCI_ALL_IN_ONE_SESSION_WAITS_FOR_WIFI=")
                .append(pref.getLong("all_in_one_session_waits_for_wifi", 20 * 60))
                .append("\nPCI_ADD_RANDOM_TIME_IN_CHECKINFREQ=")
                .append(pref.getBoolean("add_random_time_in_checkinfreq", true))
                .append("\nMAX_NUMBER_OF_FILE_REQUEST_IN_ONE_SESSION=")
                .append(pref.getInt("max_number_of_file_request_in_one_session", 100))
                .append("\nPCI_EXCEED_TIME=")
                .append(pref.getLong("pci_exceed_time", 24 * 60 * 60))

                .append("\nRAP_THROTTLING_ENABLE=")
                .append(pref.getBoolean("throttling_enable", true))
                .append("\nRAP_THROTTLING_ALLOWED_BYTES=")
                .append(pref.getLong("throttling_allowed_bytes", 6 * 1024 * 1024))
                .append("\nRAP_XTRA_INTEGRITY_DURATION=")
                .append(pref.getLong("RAPXTRAIntegrityDuration", 24 * 60 * 60))

                .append("\nRAP_XTRA_IMMEDIATE_LIMIT=")
                .append(pref.getInt("RAPXTRAImmediateLimt", 3))
                .append("\nRAP_XTRA_IMMEDIATE_INTERVAL=")
                .append(pref.getLong("RAPXTRAImmediateInterval", 2 * 24 * 60 * 60))

                .append("\nRAP_XTRA_PERIODIC_LIMIT=")
                .append(pref.getInt("RAPXTRAPeriodicLimt", 1))
                .append("\nRAP_XTRA_PERIODIC_INTERVAL=")
                .append(pref.getLong("RAPXTRAPeriodicInterval", 24 * 60 * 60))

                .append("\nRAP_XTRA_INTEGRITY_LIMIT=")
                .append(pref.getInt("RAPXTRAIntegrityLimt", 3))
                .append("\nRAP_XTRA_INTEGRITY_INTERVAL=")
                .append(pref.getLong("RAPXTRAIntegrityInterval", 24 * 60 * 60))

                .append("\nRAP_XTRA_NAVIC_LIMIT=")
                .append(pref.getInt("RAPXTRANavicLimt", 96))
                .append("\nRAP_XTRA_NAVIC_INTERVAL=")
                .append(pref.getLong("RAPXTRANavicInterval", 24 * 60 * 60))

                .append("\nRAPQTRLimt=")
                .append(pref.getInt("RAPQTRLimt", 3))
                .append("\nRAPQTRInterval=")
                .append(pref.getLong("RAPQTRInterval", 2 * 24 * 60 * 60));

        // All values go out in a single newline-separated debug log entry.
        com.qualcomm.qti.innodme.util.Log.d(LOG_TAG, logString.toString());
    }
}
