/*
 * Runs crash-report work one task at a time, in the order submitted, on a single daemon thread, so
 * the tasks never overlap and the thread doesn't keep the process alive.
 */
package com.weltetia.sdk.jdcrashreport.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExecutorHelper {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "JDCrashReport");
        thread.setDaemon(true);
        return thread;
    });

    public static void execute(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }
}
