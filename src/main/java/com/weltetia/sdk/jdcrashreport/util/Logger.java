/*
 * Thin wrappers over Android's Log that format the message only when arguments are given.
 */
package com.weltetia.sdk.jdcrashreport.util;

import android.util.Log;

import java.util.Locale;

public class Logger {
    public static void i(String tag, String message, Object... args) {
        Log.i(tag, format(message, args));
    }

    public static void w(String tag, String message, Object... args) {
        Log.w(tag, format(message, args));
    }

    public static void e(String tag, Throwable throwable) {
        // String.valueOf turns a missing message into the text null, and the throwable's stack is
        // logged with it.
        Log.e(tag, String.valueOf(throwable.getMessage()), throwable);
    }

    public static void logThrowable(String tag, Throwable throwable) {
        Log.w(tag, Log.getStackTraceString(throwable));
    }

    private static String format(String message, Object... args) {
        // With no arguments the message is used as it is, so a percent sign needs no escaping.
        // With arguments it is a format string in the default locale: "%d ms" with 5 gives "5 ms".
        return args.length == 0 ? message : String.format(Locale.getDefault(), message, args);
    }
}
