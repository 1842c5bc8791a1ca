package com.weltetia.sdk.jdcrashreport;

import android.content.Context;

import java.util.List;
import java.util.regex.Pattern;

/**
 * What the crash report needs from the app, set once at start.
 */
public class CrashConfig {
    private static Context context;
    private static CrashHandleCallback crashCallback;
    private static JDCrashReportListener reportListener;
    private static List<Pattern> anrPatterns;

    /**
     * @param crashCallback  adds the app's own data to each report, or null
     * @param reportListener hears of each send instead of the default listener, or null
     * @param anrPatterns    the trace lines worth reporting, or null for those naming the package
     */
    public static void init(Context context, CrashHandleCallback crashCallback,
                            JDCrashReportListener reportListener, List<Pattern> anrPatterns) {
        CrashConfig.context = context.getApplicationContext();
        CrashConfig.crashCallback = crashCallback;
        CrashConfig.reportListener = reportListener;
        CrashConfig.anrPatterns = anrPatterns;
    }

    public static Context getContext() {
        return context;
    }

    public static CrashHandleCallback getCrashCallback() {
        return crashCallback;
    }

    public static JDCrashReportListener getReportListener() {
        return reportListener;
    }

    public static List<Pattern> getAnrPatterns() {
        return anrPatterns;
    }
}
