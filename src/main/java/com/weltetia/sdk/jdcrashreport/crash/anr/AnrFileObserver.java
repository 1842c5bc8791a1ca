/*
 * Watches the system ANR dump directory and turns each finished dump that names this app's stalled
 * process into an uploaded ANR report. onEvent passes matching file paths to handleTraceFile,
 * which runs the rest on an ExecutorHelper worker. There the traceHandling flag admits one dump at
 * a time and lastAnrTime drops dumps that arrive too soon after the last accepted one. Each
 * accepted dump is confirmed by polling ActivityManager, then an AnrInfo is built from the live
 * main thread stack and the process error messages, with the trace file as fallback. It goes out
 * through AnrReportHelper.toCrashInfo and CrashSender, and the handled ANR is recorded in KvStore.
 */
package com.weltetia.sdk.jdcrashreport.crash.anr;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.os.FileObserver;

import com.weltetia.sdk.jdcrashreport.CrashConfig;
import com.weltetia.sdk.jdcrashreport.CrashHandleCallback;
import com.weltetia.sdk.jdcrashreport.JDCrashReportListener;
import com.weltetia.sdk.jdcrashreport.util.CrashSender;
import com.weltetia.sdk.jdcrashreport.util.ExecutorHelper;
import com.weltetia.sdk.jdcrashreport.util.FileUtil;
import com.weltetia.sdk.jdcrashreport.util.KvStore;
import com.weltetia.sdk.jdcrashreport.util.Logger;
import com.weltetia.sdk.jdcrashreport.util.ThreadUtil;
import com.weltetia.sdk.jdcrashreport.util.TimeUtil;
import com.weltetia.sdk.jdcrashreport.common.CrashInfo;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * 监听trace文件，处理anr
 */
public class AnrFileObserver extends FileObserver {

    /**
     * Kept only to look up the ActivityManager service during handling.
     */
    private Context context;
    /**
     * Time of the last accepted ANR; it starts at 0, so the first dump always passes the interval
     * check. Worker tasks read and update it.
     */
    private long lastAnrTime;

    /**
     * 若是正在处理anr，其它的都抛弃掉
     */
    private AtomicInteger traceHandling = new AtomicInteger();

    /**
     * The String-path constructor of FileObserver is deprecated on newer API levels, hence the
     * suppression.
     */
    @SuppressWarnings("deprecation")
    AnrFileObserver(Context context) {
        // Only CLOSE_WRITE is requested, so an event means a writer has closed the file and the
        // dump is complete.
        super("/data/anr/", CLOSE_WRITE);
        this.context = context;
        traceHandling.set(0);
    }

    @Override
    public void onEvent(int event, String path) {
        if (event == FileObserver.CLOSE_WRITE) {
            // FileObserver gives a name relative to the watched directory, so the full path is
            // rebuilt from the same directory string.
            if (path != null && (path.startsWith("trace") || path.startsWith("anr"))) {
                final String tracePath = "/data/anr/" + path;
                // No report while a debugger is attached, since a paused main thread would
                // otherwise look like an ANR.
                if (Debug.isDebuggerConnected()) {
                    return;
                }
                handleTraceFile(tracePath);
            } else {
                Logger.i("[ANRFileObserver]", "not anr file %s", String.valueOf(path));
            }
        }

    }

    private void handleTraceFile(final String tracePath) {
        ExecutorHelper.execute(new Runnable() {
            @Override
            public void run() {
                Logger.i("[ANRFileObserver]", "trace started %s", tracePath);
                // Check and set happen under one class-wide lock so two workers cannot both see 0.
                // A dump that arrives while another is being handled is dropped, not queued.
                synchronized (AnrFileObserver.class) {
                    if (traceHandling.get() != 0) {
                        Logger.i("[ANRFileObserver]", "trace started return ");
                        return;
                    }
                    traceHandling.set(1);
                }

                try {
                    Logger.i("[ANRFileObserver]", "read trace file for crash time!");
                    long crashTime = -1;
                    TraceParser.TraceRecord record = TraceParser.parse(tracePath);
                    if (record != null) {
                        crashTime = record.time;
                    }
                    // -1 marks "no time from the trace", either because parsing returned null or
                    // because it gave no time.
                    if (crashTime == -1) { //若读不到文件时间，则使用本地时间
                        Logger.i("[ANRFileObserver]", "trace dump fail could not get time!");
                        crashTime = System.currentTimeMillis();
                    }
                    //如果ANR时间不合法直接退出
                    long ANR_LEAST_INTERVAL = 10000;
                    // Example: last accepted at 100000 ms and new dump at 108000 ms differ by 8000
                    // < 10000, so it is dropped; lastAnrTime stays 100000, so the window counts
                    // from the last accepted ANR.
                    if (Math.abs(crashTime - lastAnrTime) < ANR_LEAST_INTERVAL) {
                        Logger.i("[ANRFileObserver]", "should not process ANR too Fre in %s  %d  %d",
                                ANR_LEAST_INTERVAL, crashTime, lastAnrTime);
                        return;
                    } else {
                        lastAnrTime = crashTime;
                    }

                    traceHandling.set(1);

                    Logger.i("[ANRFileObserver]", "to find!");
                    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                    ActivityManager.ProcessErrorStateInfo info = null;

                    long ANR_CHECK_TIME = 10000;
                    long WAIT_SPLIT = 500;
                    if (activityManager != null) {
                        // Starting at 10500 and stepping by 500 gives 21 polls with a 500 ms sleep
                        // after each miss, about 10.5 s at most. With no ActivityManager the loop
                        // is skipped and info stays null.
                        for (long i = ANR_CHECK_TIME + WAIT_SPLIT; i > 0; ) {
                            Logger.i("[ANRFileObserver]", "waiting!");
                            List<ActivityManager.ProcessErrorStateInfo> processes = activityManager.getProcessesInErrorState();
                            if (processes != null) {
                                for (ActivityManager.ProcessErrorStateInfo process : processes) {
                                    // The not-responding entry of this process is taken.
                                    if (process.condition == CONDITION && process.pid == android.os.Process.myPid()) {
                                        Logger.i("[ANRFileObserver]", "found!");
                                        info = process;
                                        break;
                                    }
                                }
                                if (info != null) {
                                    break;
                                }
                            }

                            ThreadUtil.sleep(WAIT_SPLIT);
                            i -= WAIT_SPLIT;
                        }
                    }

                    Logger.i("[ANRFileObserver]", "end!");
                    if (info == null) {
                        Logger.i("[ANRFileObserver]", "process state is invisible!");
                        return;
                    } else if (info.pid != android.os.Process.myPid()) { //不关注其它进程的anr
                        Logger.i("[ANRFileObserver]", "not mind proc! %s", info.processName);
                        return;
                    }

                    Map<String, JSONObject> threadStacks;
                    try {
                        // A failure collecting the thread stacks ends the task without a report;
                        // traceHandling is still reset by finally.
                        threadStacks = ThreadUtil.getAliveThreadStackByName("main");
                    } catch (Throwable e) {
                        Logger.logThrowable("[ANRFileObserver]", e);
                        Logger.i("[ANRFileObserver]", "get all thread stack fail!");
                        return;
                    }

                    // The main thread is taken from the Looper of CrashConfig's context, not from
                    // the context field.
                    Thread mainThread = CrashConfig.getContext().getMainLooper().getThread();

                    Logger.i("[ANRFileObserver]", "found visiable anr , start to process!");

                    // Example: crashTime 123456 gives "crash_info_anr_123456.txt" in the sender
                    // directory.
                    String fileName = String.format(Locale.getDefault(), "crash_info_anr_%d.txt", crashTime);
                    File saveFile = new File(CrashSender.getDir(), fileName);
                    AnrInfo anr = new AnrInfo();
                    anr.time = crashTime;
                    anr.filePath = saveFile.getAbsolutePath();
                    anr.processName = info.processName;
                    anr.crashType = info.shortMsg;
                    anr.longMsg = info.longMsg;
                    anr.allThreadStack = threadStacks;
                    StringBuilder stackBuilder = new StringBuilder();
                    // Builds a header such as "----- main(2) BLOCKED -----", then one line per
                    // frame indented by four spaces.
                    stackBuilder.append("----- main(").append(mainThread.getId()).append(") ")
                            .append(mainThread.getState()).append(" -----\n");
                    StackTraceElement[] mainStack = mainThread.getStackTrace();
                    for (StackTraceElement element : mainStack) {
                        stackBuilder.append("    ").append(element.toString()).append("\n");
                    }
                    // Summary is the first configured ANR pattern match, or else the header line
                    // above.
                    anr.crashLine = AnrReportHelper.extractSummary(stackBuilder.toString());

                    // With an empty live main stack, the trace file is parsed for this process
                    // instead, its stack is appended after the header and its crashLine replaces
                    // the summary.
                    if (mainStack.length == 0 && tracePath != null && new File(tracePath).exists()) {
                        TraceParser.TraceRecord traceRecord = TraceParser.parseForProcess(anr.processName, tracePath);
                        AnrInfo traceAnr = AnrReportHelper.buildFromTraceRecord(traceRecord);
                        stackBuilder.append(traceAnr.crashStack);
                        anr.crashLine = traceAnr.crashLine;
                    }

                    // The long message from the error state follows the stack after one blank
                    // line.
                    anr.crashStack = stackBuilder.append("\n\n").append(anr.longMsg).toString();

                    CrashInfo crashInfo = AnrReportHelper.toCrashInfo(anr, false);
                    if (crashInfo == null) {
                        Logger.i("[ANRFileObserver]", "pack anr fail!");
                        return;
                    }

                    //添加业务自定义数据
                    try {
                        final CrashHandleCallback crashCallback = CrashConfig.getCrashCallback();
                        if (crashCallback != null) {
                            // Callback data replaces extraInfo and is merged into feedback;
                            // anything the callback throws is swallowed so the report is still
                            // sent.
                            LinkedHashMap<String, String> appendData = crashCallback.appendExtraData(crashInfo.crashType, crashInfo.crashStack);
                            if (appendData != null) {
                                crashInfo.extraInfo = appendData;
                                crashInfo.feedback.putAll(appendData);
                            }
                        }
                    } catch (Throwable ignored) {

                    }
                    JDCrashReportListener reportListener = CrashConfig.getReportListener();


                    // Without an app listener, success deletes the cached file and an error saves
                    // the report to it. The name is rebuilt from busiType and the parsed
                    // crashTime, in the form crash_info_<busiType>_<time>.txt.
                    CrashSender.send(crashInfo, reportListener != null ? reportListener : new JDCrashReportListener() {
                        @Override
                        public void onStart(CrashInfo info) {

                        }

                        @Override
                        public void onEnd(int statusCode, String msg, CrashInfo info) {
                            long time = TimeUtil.parseTime(info.crashTime);
                            String fileName = String.format(Locale.getDefault(), "crash_info_%s_%d.txt", info.busiType, time);
                            FileUtil.delete(new File(CrashSender.getDir(), fileName));
                        }

                        @Override
                        public void onError(int statusCode, String msg, final CrashInfo info) {
                            long time = TimeUtil.parseTime(info.crashTime);
                            String fileName = String.format(Locale.getDefault(), "crash_info_%s_%d.txt", info.busiType, time);
                            CrashSender.save(new File(CrashSender.getDir(), fileName), info);
                        }
                    });

                    // Stored as "process---pid---time", the same format
                    // AnrReportHelper.isAlreadyHandled splits to detect repeats.
                    KvStore.put(AnrReportHelper.KV_HANDLED_ANR_HEAD, anr.processName + "---" + anr.pid + "---" + anr.time);

                } catch (Throwable e) {
                    Logger.i("[ANRFileObserver]", "handle anr error %s", e);
                } finally {
                    // Runs on every exit, including the early returns above, so one failed dump
                    // cannot block later ones.
                    traceHandling.set(0);
                }
            }
        });
    }

    private static final int CONDITION = ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING;

}
