/*
 * Starts ANR detection suited to the device: up to KitKat Watch (API 20) it watches the dump
 * directory with AnrFileObserver, and on later versions it starts AnrWatchDog. Both starters are
 * synchronized and keep their instance, so repeated start calls only log a warning.
 */
package com.weltetia.sdk.jdcrashreport.crash.anr;

import android.content.Context;
import android.os.Build;

import com.weltetia.sdk.jdcrashreport.util.Logger;
import com.weltetia.sdk.jdcrashreport.util.ThreadUtil;

public class AnrMonitor {

    public AnrMonitor(Context context) {
        // The context is handed to ThreadUtil.ensureAppContext before it is kept.
        this.context = ThreadUtil.ensureAppContext(context);
    }

    private volatile AnrFileObserver anrFileObserver;
    private volatile AnrWatchDog anrWatchDog;
    private Context context;

    public void start() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
            startAnrFileObserver();
        } else {
            startAnrWatchDog();
        }

    }

    private synchronized void startAnrFileObserver() {
        if (anrFileObserver != null) {//防止重复调用
            Logger.w("JDCrashReport", "FileObserver has started!");
            return;
        }
        try {
            anrFileObserver = new AnrFileObserver(context);
            anrFileObserver.startWatching();
            Logger.i("JDCrashReport", "start anr FileObserver!");

        } catch (Throwable e) {
            // Clearing the field after a failed start lets a later start call try again.
            anrFileObserver = null;
            e.printStackTrace();
        }
    }

    private synchronized void startAnrWatchDog() {
        if (anrWatchDog != null) {
            Logger.w("JDCrashReport", "ANRWatchDog has started!");
        } else {
            anrWatchDog = new AnrWatchDog();
            anrWatchDog.start();
            Logger.i("JDCrashReport", "start ANRWatchDog!");
        }
    }

}
