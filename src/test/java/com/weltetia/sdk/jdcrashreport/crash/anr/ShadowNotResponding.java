/*
 * Shadows ActivityManager so that getProcessesInErrorState reports just this process, by its pid
 * and package name, as NOT_RESPONDING with an ANR short message and an input timeout long message.
 * AnrTest installs it through @Config, so any check of the error state there finds this process.
 */
package com.weltetia.sdk.jdcrashreport.crash.anr;

import android.app.ActivityManager;
import android.os.Process;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.util.List;

/** The device's answer, which Robolectric can't be told: this process is not responding. */
@Implements(ActivityManager.class)
public class ShadowNotResponding extends ShadowActivityManager {
    @Implementation
    protected List<ActivityManager.ProcessErrorStateInfo> getProcessesInErrorState() {
        ActivityManager.ProcessErrorStateInfo info = new ActivityManager.ProcessErrorStateInfo();
        info.condition = ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING;
        info.pid = Process.myPid();
        info.processName = RuntimeEnvironment.getApplication().getPackageName();
        info.shortMsg = "ANR in " + info.processName;
        info.longMsg = "Input dispatching timed out";
        return List.of(info);
    }
}
