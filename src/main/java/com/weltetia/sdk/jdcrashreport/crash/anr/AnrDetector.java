package com.weltetia.sdk.jdcrashreport.crash.anr;

public interface AnrDetector {
    /**
     * Asked when the main thread has not run the watchdog's tick in time.
     *
     * @return true when this stall is dealt with; false to be asked again while it lasts
     */
    boolean detect(Thread main);
}
