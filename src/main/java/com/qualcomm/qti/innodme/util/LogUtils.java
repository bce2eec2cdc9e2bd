/*
 * Keeps one shared log level and writes tagged messages to the Android log at five severities.
 * Each severity method compares that level with its own fixed bound, builds the message and
 * prefixes the tag with "QCC:". init and setLogLevel change the level, and every caller sees the
 * change through getmInstance.
 */
package com.qualcomm.qti.innodme.util;

public class LogUtils {
    private static String TAG = "QCC";

    private static boolean E_DEBUG;
    private static boolean W_DEBUG;
    private static boolean I_DEBUG;
    private static boolean D_DEBUG;
    private static boolean V_DEBUG;

    /**
     * A message prints when this level is at or below the method's bound. For example, level 4
     * lets i, w and e through but not d, whose bound is 3. The level stays 0 until init runs, so
     * d, i, w and e all print before then.
     */
    private int defaultLogLevel;
    /**
     * Created when the class loads, so getmInstance never returns null.
     */
    private static LogUtils mInstance = new LogUtils();

    public static LogUtils getmInstance() {
        return mInstance;
    }


    public void init(int defaultLevel) {
        defaultLogLevel = defaultLevel;
        android.util.Log.d(TAG+":LogUtils", "init");
    }

    public void setLogLevel(int defaultLevel) {
        defaultLogLevel = defaultLevel;
        android.util.Log.d(TAG+":LogUtils", "defaultLogLevel: " + defaultLogLevel);
    }

    public void v(String s_tag, String format, Object... args) {
        // Verbose output needs the level to equal exactly 2, so level 0 or 3 hides it while d
        // still prints.
        if (defaultLogLevel == 2) {
            String outputMsg = null;
            String tag = TAG + ":" + s_tag;
            // Without args the text is used as given, so a message containing "%" never reaches
            // String.format.
            if (args == null || args.length == 0) {
                outputMsg = format;
            } else {
                outputMsg = String.format(format, args);
            }
            android.util.Log.v(tag, outputMsg);
        }
    }

    public void d(String s_tag, String format, Object... args) {
        if (defaultLogLevel <= 3) {
            String outputMsg = null;
            String tag = TAG + ":" + s_tag;
            if (args == null || args.length == 0) {
                outputMsg = format;
            } else {
                outputMsg = String.format(format, args);
            }
            android.util.Log.d(tag, outputMsg);
        }
    }

    public void i(String s_tag, String format, Object... args) {
        if (defaultLogLevel <= 4) {
            String outputMsg = null;
            String tag = TAG + ":" + s_tag;
            if (args == null || args.length == 0) {
                outputMsg = format;
            } else {
                outputMsg = String.format(format, args);
            }
            android.util.Log.i(tag, outputMsg);
        }
    }

    public void w(String s_tag, String format, Object... args) {
        if (defaultLogLevel <= 5) {
            String outputMsg = null;
            String tag = TAG + ":" + s_tag;
            if (args == null || args.length == 0) {
                outputMsg = format;
            } else {
                outputMsg = String.format(format, args);
            }
            android.util.Log.w(tag, outputMsg);
        }
    }

    public void e(String s_tag, String format, Object... args) {
        if (defaultLogLevel <= 6) {
            String outputMsg = null;
            String tag = TAG + ":" + s_tag;
            if (args == null || args.length == 0) {
                outputMsg = format;
            } else {
                outputMsg = String.format(format, args);
            }
            android.util.Log.e(tag, outputMsg);
        }
    }
}
