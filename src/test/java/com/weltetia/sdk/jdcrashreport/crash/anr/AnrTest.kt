/*
 * Drives the crash library's ANR reporting against a local stub server that collects the reports
 * posted to it, with ActivityManager shadowed to say this process is not responding. Each test
 * starts its own server and CrashConfig, and reads the report URL from a system property. Each
 * test also renames its thread to main and restores the name afterwards. Detection is tried four
 * ways: a stalled main looper, a trace file event, a watchdog that waits for a new dump, and a
 * pending dump reported on request. The remaining tests check the trace parser, the choice of
 * threads by package or by configured patterns, the reference-time cut-off and the five-second
 * duplicate window.
 */
package com.weltetia.sdk.jdcrashreport.crash.anr

import android.os.FileObserver
import com.taldelor.assistant2.idleUntil
import com.weltetia.sdk.jdcrashreport.CrashConfig
import com.weltetia.sdk.jdcrashreport.CrashHandleCallback
import com.weltetia.sdk.jdcrashreport.JDCrashReportListener
import com.weltetia.sdk.jdcrashreport.common.CrashInfo
import com.weltetia.sdk.jdcrashreport.util.CrashSender
import com.weltetia.sdk.jdcrashreport.util.TimeUtil
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubserver.AssistantStubServer
import java.io.File
import java.util.regex.Pattern

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowNotResponding::class])
class AnrTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The tests write their dumps to this file, and stop deletes it so that no dump carries over
     * into the next test.
     */
    private val trace = File("/data/anr/traces.txt")
    private val pid = android.os.Process.myPid()
    private val main = Thread.currentThread()
    private val mainName = main.name
    private lateinit var server: AssistantStubServer
    private lateinit var base: String

    @Before
    fun start() {
        server = AssistantStubServer("")
        base = server.start(0)
        // Reports are posted to the URL in this property. The trace-file test points it at a path
        // the server refuses.
        System.setProperty("crash.report.url", base + "crash/report")
        // The callback's map comes back in each report as extraInfo, which the tests check for pin
        // demo.
        CrashConfig.init(app, CrashHandleCallback { _, _ -> linkedMapOf("pin" to "demo") }, null, null)
    }

    @After
    fun stop() {
        // The tests rename this thread to main, so its own name is put back here.
        main.name = mainName
        trace.delete()
        server.stop()
    }

    /**
     * The dump holds two sections, another app's under pid 999 and this process's with three
     * threads. Only the main and Worker threads have frames in the app's package.
     */
    private fun writeTrace(time: String = "2026-12-01 10:00:05", to: File = trace) {
        trace.parentFile.mkdirs()
        to.writeText("""
            |----- pid 999 at 2026-12-01 10:00:00 -----
            |Cmd line: com.other.app
            |
            |"main" prio=5 tid=1 Native
            |  at com.other.app.Main.run(Main.java:1)
            |
            |----- end 999 -----
            |
            |----- pid $pid at $time -----
            |Cmd line: ${app.packageName}
            |
            |"main" prio=5 tid=1 Sleeping
            |  at java.lang.Thread.sleep(Native method)
            |  at com.taldelor.assistant2.home.MainPageActivity.onCreate(MainPageActivity.kt:30)
            |
            |"Worker" prio=5 tid=12 Waiting
            |  at com.taldelor.assistant2.downloadfile.ReDownLoadThread.run(ReDownLoadThread.kt:50)
            |
            |"Binder:1" prio=5 tid=13 Native
            |  at android.os.Binder.execTransact(Binder.java:1)
            |
            |----- end $pid -----
            |""".trimMargin())
    }

    @Test
    fun stalledMainThreadIsReportedFromTheAppsStart() {
        main.name = "main"
        // Up to 500 naps of 50 ms, 25 s in all, for the stall to be seen and its report to reach
        // the server.
        for (i in 0 until 500) {
            // The report list is read under its lock, since the stub server fills it while this
            // thread sleeps.
            if (synchronized(server.reports) { server.reports.isNotEmpty() }) break
            Thread.sleep(50) // the main thread stalls: its looper runs nothing
        }
        val report = JSONObject(server.reports.single())
        assertEquals("anr", report.getString("busiType"))
        assertTrue(report.getString("crashLine").startsWith("----- main("))
        assertTrue(report.getString("crashStack").contains("stalledMainThreadIsReportedFromTheAppsStart"))
        assertEquals("true", report.getString("isForeground"))
        assertEquals("demo", report.getJSONObject("extraInfo").getString("pin"))
        assertTrue(report.getJSONObject("allThreadStack").has("main"))
    }

    @Test
    fun traceFileUnderDataAnrIsReportedAndARefusedReportIsSaved() {
        System.setProperty("crash.report.url", base + "refused")
        writeTrace()
        main.name = "main"
        // Calls the observer as a finished write of traces.txt would, without waiting for a real
        // file event.
        AnrFileObserver(app).onEvent(FileObserver.CLOSE_WRITE, "traces.txt")
        val time = TraceParser.parse(trace.path)!!.time
        // The saved file is named by the time parse reads from the dump's first section.
        val saved = File(CrashSender.getDir(), "crash_info_anr_$time.txt")
        idleUntil { saved.length() > 0 }
        val report = JSONObject(saved.readText())
        assertEquals("anr", report.getString("busiType"))
        assertTrue(report.getString("crashLine").startsWith("----- main("))
        assertEquals("demo", report.getJSONObject("extraInfo").getString("pin"))
    }

    @Test
    fun eachAnrWaitsForItsOwnTraceDump() {
        writeTrace()
        val dog = AnrWatchDog().also { it.start() }
        val next = File(trace.parent, "next.txt")
        main.name = "main"
        for ((count, time) in listOf(1 to "2026-12-01 10:00:20", 2 to "2026-12-01 10:00:40")) {
            // Each new dump is stamped 10 s after the current one, so it reads as newer than the
            // dump already reported.
            val modified = trace.lastModified() + 10000
            // detect runs on its own thread because it has to wait for the dump that this loop
            // writes after it.
            Thread { dog.detect(main) }.start()
            Thread.sleep(600) // the system writes the new dump after the stall is seen
            // The dump is written under another name and then renamed, so the trace file is never
            // seen half written.
            writeTrace(time, next)
            next.setLastModified(modified)
            next.renameTo(trace)
            idleUntil { server.reports.size == count }
            assertTrue(JSONObject(server.reports.last()).getString("crashStack").contains("at $time -----"))
        }
    }

    @Test
    fun pendingTraceOfThisProcessIsReportedOrNothing() {
        val calls = mutableListOf<String>()
        val listener = object : JDCrashReportListener {
            override fun onStart(info: CrashInfo?) { calls.add("start ${info == null}") }
            override fun onEnd(statusCode: Int, msg: String?, info: CrashInfo?) { calls.add("end $statusCode $msg") }
            override fun onError(statusCode: Int, msg: String?, info: CrashInfo?) { calls.add("error $statusCode") }
        }
        AnrReportHelper.reportPendingTrace(listener)
        idleUntil { calls.size == 2 }
        // With no trace file, onStart gets null and onEnd gets -1 and nothing, without any report
        // being sent.
        assertEquals(listOf("start true", "end -1 nothing"), calls)

        calls.clear()
        writeTrace()
        AnrReportHelper.reportPendingTrace(listener)
        idleUntil { calls.size == 2 }
        assertEquals("start false", calls[0])
        assertTrue(calls[1].startsWith("end 200"))
        val stack = JSONObject(server.reports.single()).getString("crashStack")
        // The stack starts with this process's section header followed directly by the main
        // thread, so the Cmd line and the blank line after it are dropped.
        assertTrue(stack.startsWith("----- pid $pid at 2026-12-01 10:00:05 -----\n\"main\" prio=5"))
        assertTrue(stack.contains("MainPageActivity.onCreate") && stack.contains("ReDownLoadThread.run"))
        // Under the default config, a thread with no app frames, such as Binder:1, is left out,
        // and so is the other process's section.
        assertFalse(stack.contains("Binder.execTransact") || stack.contains("com.other.app"))
    }

    @Test
    fun traceParserReadsSectionsThreadsAndTimes() {
        writeTrace("no time")
        val first = TraceParser.parse(trace.path)!!
        assertEquals(listOf(999, "com.other.app"), listOf(first.pid, first.processName))
        assertEquals(TimeUtil.parseTime("2026-12-01 10:00:00.000"), first.time)
        val own = TraceParser.parseForProcess(app.packageName, trace.path)!!
        // The header's time, no time, can't be read, so the record's time is -1.
        assertEquals(-1L, own.time)
        assertEquals(listOf("main", "Worker", "Binder:1"), own.threads.keys.toList())
        // The second stored line of a thread is its first at frame, with its newline kept.
        assertEquals("  at com.taldelor.assistant2.downloadfile.ReDownLoadThread.run(ReDownLoadThread.kt:50)\n", own.threads["Worker"]!![1])
        assertNull(TraceParser.parseForProcess("com.missing", trace.path))
        assertNull(TraceParser.parse("/data/anr/none.txt"))
        val now = java.util.Date(1765000000123)
        // The round trip keeps milliseconds: 1765000000123 comes back with its 123 ms.
        assertEquals(now.time, TimeUtil.parseTime(TimeUtil.formatTime(now)))
    }

    @Test
    fun reportKeepsConfiguredOrPackageThreadsAndSkipsTheReferenceTime() {
        writeTrace()
        fun stack(patterns: List<Pattern>?): String? {
            CrashConfig.init(app, null, null, patterns)
            return AnrReportHelper.buildFromTraceRecord(TraceParser.parseForProcess(app.packageName, trace.path))?.crashStack
        }
        // An empty pattern list keeps the thread with app frames and drops Binder:1, while a
        // Binder pattern gives the reverse.
        assertTrue(stack(emptyList())!!.contains("ReDownLoadThread") && !stack(emptyList())!!.contains("Binder"))
        val binder = stack(listOf(Pattern.compile("Binder")))!!
        assertTrue(binder.contains("Binder.execTransact") && !binder.contains("ReDownLoadThread"))
        // The first section is at 10:00:00, and 6000 ms later is 10:00:06, one second after this
        // process's 10:00:05 dump. A dump that falls before the reference time therefore gives
        // null.
        TraceParser.referenceTime = TraceParser.parse(trace.path)!!.time + 6000
        try {
            assertNull(stack(null))
        } finally {
            // referenceTime is static, so it goes back to 0 even when the assertion fails.
            TraceParser.referenceTime = 0
        }
    }

    @Test
    fun sameProcessAndPidWithinFiveSecondsIsAlreadyHandled() {
        fun anr(pid: Int, time: Long) = AnrInfo().also { it.processName = "p"; it.pid = pid; it.time = time }
        // Same process and pid: 105000 is 5000 ms after 100000, which counts as within the window.
        // A different pid is not a duplicate, and 110001 is 5001 ms after pid 2's 105000, so that
        // is not one either.
        assertFalse(AnrReportHelper.isAlreadyHandled(anr(1, 100000)))
        assertTrue(AnrReportHelper.isAlreadyHandled(anr(1, 105000)))
        assertFalse(AnrReportHelper.isAlreadyHandled(anr(2, 105000)))
        assertFalse(AnrReportHelper.isAlreadyHandled(anr(2, 110001)))
    }
}
