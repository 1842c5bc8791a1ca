/*
 * Detects ANRs on newer Android by registering as a detector with the ThreadWatchdog singleton on
 * the main looper. When detect is called for the main thread, it polls ActivityManager up to about
 * 10.5 s for this process in NOT_RESPONDING state, snapshots thread stacks and reports by one of
 * two paths. If /data/anr/traces.txt was readable at start, lastTraceModified is non-zero and the
 * report is parsed from that file once it has been rewritten. Otherwise the report is built from
 * the main thread's live stack and the process error info. Both paths skip repeats through
 * AnrReportHelper.isAlreadyHandled and write the KvStore key afterwards.
 */
package com.weltetia.sdk.jdcrashreport.crash.anr;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.weltetia.sdk.jdcrashreport.CrashConfig;
import com.weltetia.sdk.jdcrashreport.CrashHandleCallback;
import com.weltetia.sdk.jdcrashreport.JDCrashReportListener;
import com.weltetia.sdk.jdcrashreport.util.CrashSender;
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

import org.json.JSONObject;

/**
 * ANR
 * 借助主线程看门狗检测卡顿，卡顿时查找处于ANR状态的进程，
 * 若为本进程则收集堆栈并上报。
 */
public class AnrWatchDog implements AnrDetector {

    public AnrWatchDog() {
    }

    /**
     * Modification time of traces.txt last consumed; 0 means it was not readable at start and
     * selects the error-state path.
     */
    private long lastTraceModified = 0;

    public final void start() {

        // The baseline is taken before watching begins, so a dump written later has a newer time.
        File traceFile = new File("/data/anr/traces.txt");
        if (traceFile.canRead()) {
            lastTraceModified = traceFile.lastModified();
        }

        Handler handler = new Handler(Looper.getMainLooper());
        // ThreadWatchdog gets the main looper handler and 5000, then this detector, and only then
        // is started.
        ThreadWatchdog.getInstance().init(handler, 5000);
        ThreadWatchdog.getInstance().addDetector(this);
        ThreadWatchdog.getInstance().start();
    }

    /**
     * Makes waitTimeMillis / 500 + 1 polls, so 10000 gives 21 polls and at most about 10.5 s. It
     * sleeps only when the service is available, so if it stays null the loop ends without
     * waiting. Returns this process when it is reported not responding, or null.
     */
    private static ActivityManager.ProcessErrorStateInfo findAnrProcess(Context context, long waitTimeMillis) {
        Logger.i("JDCrashReport", "search anr");
        long WAIT_STEP = 500;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        long count = waitTimeMillis / WAIT_STEP;
        for (int i = 0; i <= count; i++) {
            // 获取失败时重试
            if (activityManager == null) {
                activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            }
            if (activityManager != null) {
                List<ActivityManager.ProcessErrorStateInfo> processes = activityManager.getProcessesInErrorState();
                if (processes != null) {
                    for (ActivityManager.ProcessErrorStateInfo process : processes) {
                        if (process.condition == ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING
                                && process.pid == android.os.Process.myPid()) {
                            Logger.w("JDCrashReport", "Find anr process: " + process.processName);
                            return process;
                        }
                    }
                }
                ThreadUtil.sleep(WAIT_STEP);
            }
        }
        Logger.i("JDCrashReport", "search end");
        return null;
    }

    @Override
    public boolean detect(Thread main) {
        // A thread whose name lacks "main" returns true at once, without searching for an ANR.
        if (!main.getName().contains("main")) {
            Logger.w("JDCrashReport", "Only care main thread");
            return true;
        }

        // Blocks the calling thread for up to about 10.5 s of polling.
        ActivityManager.ProcessErrorStateInfo process = AnrWatchDog.findAnrProcess(CrashConfig.getContext(), 10000);
        if (process == null) { //没找到anr进程
            Logger.w("JDCrashReport", "not fount anr process");
            return false;
        } else if (process.pid != android.os.Process.myPid()) {
            Logger.w("JDCrashReport", "no care process: " + process.processName);
            return false;
        }

        Map<String, JSONObject> threadStacks;
        try {
            // If the stacks cannot be collected, false is returned and no report is made.
            threadStacks = ThreadUtil.getAliveThreadStack(main);
        } catch (Throwable e) {
            return false;
        }

        // Taken after the search, so it can lag the stall by up to about 10.5 s.
        long crashTime = System.currentTimeMillis();
        // File.lastModified gives 0 for an unreadable or missing file, so after traces.txt stops
        // being readable, later detections take the error-state path.
        if (lastTraceModified > 0) {
            Logger.w("JDCrashReport", "handleWithTraceFile");
            handleWithTraceFile(threadStacks);
        } else {
            Logger.w("JDCrashReport", "handleWithProcessErrorStateInfo");
            handleWithProcessErrorStateInfo(main, process, crashTime, threadStacks);
        }

        return true;
    }

    /**
     * traces.txt可读时，等待其更新后从中解析数据
     */
    private void handleWithTraceFile(Map<String, JSONObject> threadStacks) {
        File fileTrace = new File("/data/anr/traces.txt");
        // Polls every 500 ms for up to 20 rounds (10 s) for a newer modification time, stopping
        // early if the file becomes unreadable. If no newer dump appears, it goes on with whatever
        // the file holds.
        for (long i = 10000; fileTrace.canRead() && i > 0; i -= 500) {
            final long modifiedTime = fileTrace.lastModified();
            Logger.w("JDCrashReport", "modifiedTime ---> " + modifiedTime);
            if (modifiedTime > lastTraceModified) {
                break;
            }
            ThreadUtil.sleep(500);
        }
        // The next ANR waits for a dump newer than this one.
        lastTraceModified = fileTrace.lastModified();

        try {
            // Only this process's section of the file is parsed.
            TraceParser.TraceRecord traceRecord = TraceParser.parseForProcess(ThreadUtil.getProcessName(android.os.Process.myPid()), "/data/anr/traces.txt");
            AnrInfo anr = AnrReportHelper.buildFromTraceRecord(traceRecord);
            anr.allThreadStack = threadStacks;

            // This check also stores the current ANR's key, so the next ANR within 5 s from the
            // same pid is skipped.
            if (AnrReportHelper.isAlreadyHandled(anr)) {
                return;
            }

            //从traces.txt文件中读取crash信息用于上报
            CrashInfo info = AnrReportHelper.toCrashInfo(anr, false);
            if (info == null) {
                Logger.i("JDCrashReport", "pack anr fail!");
                return;
            }

            //添加业务自定义数据
            try {
                final CrashHandleCallback crashCallback = CrashConfig.getCrashCallback();
                if (crashCallback != null) {
                    // Callback data replaces extraInfo and is merged into feedback; a throwing
                    // callback is ignored and the report still goes out.
                    LinkedHashMap<String, String> appendData = crashCallback.appendExtraData(info.crashType, info.crashStack);
                    if (appendData != null) {
                        info.extraInfo = appendData;
                        info.feedback.putAll(appendData);
                    }
                }
            } catch (Throwable ignored) {

            }

            JDCrashReportListener reportListener = CrashConfig.getReportListener();
            // Without an app listener, success deletes the cached file
            // crash_info_<busiType>_<time>.txt and an error saves the report there.
            CrashSender.send(info, reportListener != null ? reportListener : new JDCrashReportListener() {
                @Override
                public void onStart(CrashInfo info) {

                }

                @Override
                public void onEnd(int statusCode, String msg, CrashInfo info) {
                    long time = TimeUtil.parseTime(info.crashTime);
                    String fileName = String.format(Locale.getDefault(), "crash_info_%s_%d.txt", info.busiType, time);
                    FileUtil.delete(new File(CrashSender.getDir(), fileName));
                    Logger.i("JDCrashReport", "upload anr finish, code is " + statusCode + ", msg is " + msg);
                }

                @Override
                public void onError(int statusCode, String msg, CrashInfo info) {
                    Logger.i("JDCrashReport", "upload anr error, code is " + statusCode + ", msg is " + msg);
                    long time = TimeUtil.parseTime(info.crashTime);
                    String fileName = String.format(Locale.getDefault(), "crash_info_%s_%d.txt", info.busiType, time);
                    CrashSender.save(new File(CrashSender.getDir(), fileName), info);
                }
            });

            // Writes the same key isAlreadyHandled already stored for this ANR.
            KvStore.put(AnrReportHelper.KV_HANDLED_ANR_HEAD, anr.processName + "---" + anr.pid + "---" + anr.time);

        } catch (Throwable e) {
            Logger.i("JDCrashReport", "handle anr error %s", e);
        }
    }

    /**
     * 否则使用主线程当前堆栈和进程错误信息上报
     */
    private void handleWithProcessErrorStateInfo(Thread main, ActivityManager.ProcessErrorStateInfo process, long crashTime, Map<String, JSONObject> threadStacks) {
        try {
            // Example: crashTime 123456 gives "crash_info_anr_123456.txt".
            String fileName = String.format(Locale.getDefault(), "crash_info_anr_%d.txt", crashTime);
            File saveFile = new File(CrashSender.getDir(), fileName);
            AnrInfo anr = new AnrInfo();
            anr.time = crashTime;
            anr.filePath = saveFile.getAbsolutePath();
            anr.processName = process.processName;
            anr.pid = process.pid;
            anr.crashType = process.shortMsg;
            anr.longMsg = process.longMsg;
            anr.allThreadStack = threadStacks;
            // The repeat check runs before the stack is built, so a repeat costs no stack work.
            // Example: two detections 4000 ms apart with the same pid and process mean the second
            // is skipped.
            if(AnrReportHelper.isAlreadyHandled(anr)){
                return;
            }

            StringBuilder stackBuilder = new StringBuilder();
            // Header such as "----- main(2) BLOCKED -----", then one frame per line indented by
            // four spaces.
            stackBuilder.append("----- main(").append(main.getId()).append(") ")
                    .append(main.getState()).append(" -----\n");
            for (StackTraceElement element : main.getStackTrace()) {
                stackBuilder.append("    ").append(element.toString()).append("\n");
            }
            anr.crashLine = AnrReportHelper.extractSummary(stackBuilder.toString());
            // The summary is taken from the stack before the long message is appended after a
            // blank line.
            anr.crashStack = stackBuilder.append("\n\n").append(anr.longMsg).toString();

            CrashInfo info = AnrReportHelper.toCrashInfo(anr, false);
            if (info == null) {
                Logger.i("JDCrashReport", "pack anr fail!");
                return;
            }

            //添加业务自定义数据
            try {
                CrashHandleCallback crashCallback = CrashConfig.getCrashCallback();
                if (crashCallback != null) {
                    LinkedHashMap<String, String> appendData = crashCallback.appendExtraData(info.crashType, info.crashStack);
                    if (appendData != null) {
                        info.extraInfo = appendData;
                        info.feedback.putAll(appendData);
                    }
                }
            } catch (Throwable ignored) {

            }

            JDCrashReportListener reportListener = CrashConfig.getReportListener();
            // Success deletes the cached report file and an error saves it under the name built
            // from busiType and parsed crashTime.
            CrashSender.send(info, reportListener != null ? reportListener : new JDCrashReportListener() {
                @Override
                public void onStart(CrashInfo info) {
                }

                @Override
                public void onEnd(int statusCode, String msg, CrashInfo info) {
                    long time = TimeUtil.parseTime(info.crashTime);
                    String fileName = String.format(Locale.getDefault(), "crash_info_%s_%d.txt", info.busiType, time);
                    FileUtil.delete(new File(CrashSender.getDir(), fileName));
                    Logger.i("JDCrashReport", "upload anr finish, code is " + statusCode + ", msg is " + msg);
                }

                @Override
                public void onError(int statusCode, String msg, CrashInfo info) {
                    Logger.i("JDCrashReport", "upload anr error: code is " + statusCode + ", msg is " + msg);

                    long time = TimeUtil.parseTime(info.crashTime);
                    String fileName = String.format(Locale.getDefault(), "crash_info_%s_%d.txt", info.busiType, time);
                    CrashSender.save(new File(CrashSender.getDir(), fileName), info);
                }
            });

            KvStore.put(AnrReportHelper.KV_HANDLED_ANR_HEAD, anr.processName + "---" + anr.pid + "---" + anr.time);

        } catch (Throwable e) {
            Logger.i("JDCrashReport", "handle anr error %s", e);
        }
    }
}
