package com.weltetia.sdk.jdcrashreport.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {
    private static final String TIME_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";

    /** Keeps the milliseconds, so parseTime gives back the same time. */
    public static String formatTime(Date date) {
        return new SimpleDateFormat(TIME_PATTERN, Locale.US).format(date);
    }

    /** The time formatTime wrote, or -1 when the text is not such a time. */
    public static long parseTime(String time) {
        try {
            return new SimpleDateFormat(TIME_PATTERN, Locale.US).parse(time).getTime();
        } catch (ParseException | NullPointerException e) {
            return -1;
        }
    }

    public static String formatTimestamp(long timestamp) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(timestamp));
    }
}
