/*
 * Reads and writes strings in the jd_crash_report preferences, which are looked up through
 * CrashConfig's context on each call, so CrashConfig.init must come first.
 */
package com.weltetia.sdk.jdcrashreport.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.weltetia.sdk.jdcrashreport.CrashConfig;

/**
 * Text values kept across runs in the app's SharedPreferences.
 */
public class KvStore {
    private static SharedPreferences preferences() {
        return CrashConfig.getContext().getSharedPreferences("jd_crash_report", Context.MODE_PRIVATE);
    }

    public static String get(String key, String defValue) {
        return preferences().getString(key, defValue);
    }

    public static void put(String key, String value) {
        // commit writes synchronously and waits until the value is stored, unlike apply.
        preferences().edit().putString(key, value).commit();
    }
}
