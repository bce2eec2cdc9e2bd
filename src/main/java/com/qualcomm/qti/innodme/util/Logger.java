package com.qualcomm.qti.innodme.util;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends log lines to a plain text file in the app's files directory. Log calls it from its
 * single logging thread; close() may come from another thread, so the methods are synchronized.
 */
public class Logger {
    private static final String LOG_TAG = "QCC:Logger";
    private static final String LOG_FILE_NAME = "qcc_log.txt";

    private final SimpleDateFormat mDateFormat =
            new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
    private PrintWriter mWriter;

    private Logger(PrintWriter writer) {
        mWriter = writer;
    }

    /**
     * Opens the log file for appending. Returns null when it cannot be opened, so the caller tries
     * again on its next message.
     */
    public static Logger get(Context context) {
        File logFile = new File(context.getFilesDir(), LOG_FILE_NAME);
        try {
            return new Logger(new PrintWriter(new FileWriter(logFile, true), true));
        } catch (IOException e) {
            android.util.Log.e(LOG_TAG, "cannot open " + logFile + ": " + e.toString());
            return null;
        }
    }

    public synchronized void close() {
        if (mWriter != null) {
            mWriter.close();
            mWriter = null;
        }
    }

    public void error(String tag, String msg) {
        write("E", tag, msg);
    }

    public void warning(String tag, String msg) {
        write("W", tag, msg);
    }

    public void info(String tag, String msg) {
        write("I", tag, msg);
    }

    public void debug(String tag, String msg) {
        write("D", tag, msg);
    }

    public void verbose(String tag, String msg) {
        write("V", tag, msg);
    }

    private synchronized void write(String level, String tag, String msg) {
        if (mWriter != null) {
            mWriter.println(mDateFormat.format(new Date()) + " " + level + " " + tag + ": " + msg);
        }
    }
}
