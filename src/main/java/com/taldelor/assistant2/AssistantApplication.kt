/*
 * Starts crash reporting and ANR watching when the app process starts, before any activity runs.
 */
package com.taldelor.assistant2

import android.app.Application
import com.weltetia.sdk.jdcrashreport.CrashConfig
import com.weltetia.sdk.jdcrashreport.crash.anr.AnrMonitor

class AssistantApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // The three nulls reach CrashConfig as they are; it keeps only the application context of
        // this.
        CrashConfig.init(this, null, null, null)
        AnrMonitor(this).start()
    }
}
