package com.qualcomm.qti.qdma.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Time {

    /**
     * Epoch milliseconds, read from a calendar in the default time zone. The zone does not change
     * the value.
     */
    public static long getCurrentTime_TimeZoneAware() {
        return Calendar.getInstance(TimeZone.getDefault()).getTimeInMillis();
    }

    /**
     * Formats epoch milliseconds with a SimpleDateFormat pattern, in the default time zone.
     */
    public static String getDate(long timeMs, String pattern, Locale locale) {
        return new SimpleDateFormat(pattern, locale).format(new Date(timeMs));
    }

    public static String getDate(long timeMs, String pattern) {
        return getDate(timeMs, pattern, Locale.getDefault());
    }
}
