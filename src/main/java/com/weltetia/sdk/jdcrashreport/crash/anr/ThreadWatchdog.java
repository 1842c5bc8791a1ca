package com.weltetia.sdk.jdcrashreport.crash.anr;

import android.os.Handler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Posts a tick to the main thread's handler each interval; when a tick has not run one interval
 * later, asks each detector with the main thread. One thread, however often it is started.
 */
public class ThreadWatchdog implements Runnable {
    private static final ThreadWatchdog INSTANCE = new ThreadWatchdog();

    private final List<AnrDetector> detectors = new CopyOnWriteArrayList<>();
    private volatile Handler handler;
    private volatile long intervalMs;
    private volatile boolean ticked;
    private Thread thread;

    private final Runnable tick = () -> ticked = true;

    public static ThreadWatchdog getInstance() {
        return INSTANCE;
    }

    /** Watches the handler's thread from now on; the detectors added before are dropped. */
    public synchronized void init(Handler handler, long intervalMs) {
        this.handler = handler;
        this.intervalMs = intervalMs;
        this.ticked = true;
        detectors.clear();
    }

    public void addDetector(AnrDetector detector) {
        detectors.add(detector);
    }

    public synchronized void start() {
        if (thread == null) {
            thread = new Thread(this, "ThreadWatchdog");
            thread.setDaemon(true);
            thread.start();
        }
    }

    @Override
    public void run() {
        boolean handled = false;
        while (true) {
            Handler current = handler;
            if (ticked) {
                handled = false;
                ticked = false;
                current.post(tick);
            }
            try {
                Thread.sleep(intervalMs);
            } catch (InterruptedException e) {
                return;
            }
            if (!ticked && !handled && current == handler) {
                Thread main = current.getLooper().getThread();
                for (AnrDetector detector : detectors) {
                    handled |= detector.detect(main);
                }
            }
        }
    }
}
