/*
 * Builds ANR reports from parsed trace records and converts AnrInfo into CrashInfo for sending.
 * buildFromTraceRecord puts the main thread first and keeps other threads only if they match
 * configured ANR patterns or contain the package name. extractSummary picks the one-line
 * crashLine. isAlreadyHandled keeps a "process---pid---time" key in KvStore, the same one the two
 * detectors write, so one ANR is not reported twice. reportPendingTrace reads the system trace
 * file on a worker thread and relays the sender's callbacks to the caller's listener.
 */
package com.weltetia.sdk.jdcrashreport.crash.anr;

import android.text.TextUtils;

import com.weltetia.sdk.jdcrashreport.CrashConfig;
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
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AnrReportHelper {

    /**
     * KvStore key shared with AnrFileObserver and AnrWatchDog; its value is
     * "process---pid---time".
     */
    final static String KV_HANDLED_ANR_HEAD = "handled_anr_head";

    private static String getTraceFilePath() {
        return "/data/anr/traces.txt";
    }

    /**
     * 获得ANR 文件内容
     */
    private static AnrInfo buildReportFromTraceFile() {
        // Missing files, non-regular files and files over 10 MiB (10,485,760 bytes) give null, so
        // nothing is reported.
        final int TRACE_FILE_SIZE_LIMIT = 1024 * 1024 * 10; // 10M
        final File traceFile = new File(getTraceFilePath());
        if (!traceFile.exists() || !traceFile.isFile()
                || traceFile.length() > TRACE_FILE_SIZE_LIMIT) {
            return null;
        }

        // Only the section for this process's name, looked up from its pid, is parsed.
        TraceParser.TraceRecord record = TraceParser.parseForProcess(ThreadUtil.getProcessName(android.os.Process.myPid()), traceFile.getAbsolutePath());
        return buildFromTraceRecord(record);
    }

    static AnrInfo buildFromTraceRecord(TraceParser.TraceRecord record) {
        // Null when there is no record, no process name or no thread stacks.
        if (record == null || TextUtils.isEmpty(record.processName)
                || record.threads == null || record.threads.isEmpty()) {
            return null;
        }

        // 与参考时间相差不足2秒的记录不处理
        if (Math.abs(record.time - TraceParser.referenceTime) < 2000) {
            // Example: if TraceParser.referenceTime is 50000 and the record time is 51500, the gap
            // is 1500 < 2000, so no report is built.
            return null;
        }

        AnrInfo anr = new AnrInfo();
        anr.processName = record.processName;
        anr.pid = record.pid;
        anr.time = record.time;
        StringBuilder stringBuilder = new StringBuilder();
        // Header such as "----- pid 1234 at <formatted time> -----".
        stringBuilder.append("----- pid ").append(record.pid).append(" at ").append(TimeUtil.formatTimestamp(record.time)).append(" -----\n");

        String[] mainTrace = record.threads.get("main");
        if (mainTrace != null) {
            // Each thread entry is two strings that are joined to form its text. Main is removed
            // from the record's own map so the loop below cannot add it twice.
            stringBuilder.append(mainTrace[0]).append(mainTrace[1]).append("\n");
            record.threads.remove("main");

            // The summary is taken while the builder holds only the header and main trace; with no
            // pattern match it is the header line.
            anr.crashLine = AnrReportHelper.extractSummary(stringBuilder.toString());
        }

        //只采集应用层或者系统层问题
        for (Map.Entry<String, String[]> item : record.threads.entrySet()) {
            String[] trace = item.getValue();
            final String traceInfo = trace[0] + trace[1];

            //如果有配置过滤内容，则使用配置过滤内容，否则使用包名过滤
            List<Pattern> anrPatterns = CrashConfig.getAnrPatterns();
            // With at least one pattern, a thread is kept if any pattern finds a match, and break
            // appends it only once. An empty or null list falls back to a package-name substring
            // test.
            if (anrPatterns != null && anrPatterns.size() > 0) {
                for (Pattern pattern : anrPatterns) {
                    if (pattern.matcher(traceInfo).find()) {
                        stringBuilder.append(traceInfo).append("\n");
                        break;
                    }
                }

            } else if (traceInfo.contains(CrashConfig.getContext().getPackageName())) {
                stringBuilder.append(traceInfo).append("\n");
            }
        }

        anr.crashStack = stringBuilder.toString();
        // The report has no long message; the process name serves as crash type.
        anr.longMsg = "";
        anr.crashType = anr.processName;
        anr.filePath = new File(CrashSender.getDir(), "crash_info_anr_" + anr.time + ".txt").getAbsolutePath();
        return anr;
    }

    public static void reportPendingTrace(final JDCrashReportListener listener) {
        // A null listener gets nothing, not even a "nothing" callback.
        if (listener == null) {
            return;
        }
        ExecutorHelper.execute(new Runnable() {
            @Override
            public void run() {
                // filter=true strips page info, system log and all-thread stacks from this
                // deferred report.
                CrashInfo info = toCrashInfo(buildReportFromTraceFile(), true);
                if (info == null) {
                    // With no usable trace the caller still receives onStart(null) followed by
                    // onEnd(-1, "nothing", null).
                    listener.onStart(null);
                    listener.onEnd(-1, "nothing", null);
                    return;
                }

                // The wrapper forwards every callback. On success it first deletes the cached
                // report file; on error it only forwards and saves nothing.
                CrashSender.send(info, new JDCrashReportListener() {
                    @Override
                    public void onStart(CrashInfo info) {
                        listener.onStart(info);
                    }

                    @Override
                    public void onEnd(int statusCode, String msg, CrashInfo info) {
                        long time = TimeUtil.parseTime(info.crashTime);
                        String fileName = String.format(Locale.getDefault(), "crash_info_%s_%d.txt", info.busiType, time);
                        FileUtil.delete(new File(CrashSender.getDir(), fileName));
                        listener.onEnd(statusCode, msg, info);
                    }

                    @Override
                    public void onError(int statusCode, String msg, final CrashInfo info) {
                        listener.onError(statusCode, msg, info);
                    }
                });
            }
        });
    }

    /**
     * 用于判断ANR是否已经处理过了
     */
    public static boolean isAlreadyHandled(AnrInfo anr) {
        // Used when nothing is stored yet; it splits into process "process", pid 0 and time 0.
        final String defAnr = "process---0---0";
        String lastHandledAnr = KvStore.get(KV_HANDLED_ANR_HEAD, defAnr);
        try {
            // A stored value with fewer than three parts or a non-numeric field throws; that is
            // logged and the ANR counts as new.
            String[] exists = lastHandledAnr.split("---");
            String existProcess = exists[0];
            String existPid = exists[1];
            String existTimeStr = exists[2];
            if (anr.processName.equals(existProcess)) {
                long existTime = Long.parseLong(existTimeStr);
                // Same process and pid with times at most 5000 ms apart count as handled. Example:
                // stored 10000, new 14000 is a repeat; new 15001 is not.
                if (Long.parseLong(existPid) == anr.pid && Math.abs(existTime - anr.time) <= 5 * 1000) {
                    return true;
                }
            }
        } catch (Throwable e) {
            Logger.e("JDCrashReport", e);
        } finally {
            // Runs on every path, so the key always moves to the latest ANR; a chain of repeats
            // each under 5 s apart keeps being suppressed.
            KvStore.put(KV_HANDLED_ANR_HEAD, anr.processName + "---" + anr.pid + "---" + anr.time);
        }

        return false;
    }

    /**
     * 获取总结日志
     */
    static String extractSummary(String content) {
        if (TextUtils.isEmpty(content)) {
            return "";
        }

        // The first pattern that finds a match wins, and its whole matched text is returned.
        List<Pattern> matches = CrashConfig.getAnrPatterns();
        if (matches != null && matches.size() > 0) {
            for (Pattern pattern : matches) {
                Matcher m = pattern.matcher(content);
                if (m.find()) {
                    return m.group();
                }
            }
        }

        // Without a pattern match the first line is used; "a\nb" gives "a".
        String[] lines = content.split("\n");
        return lines[0];
    }

    /**
     * 转换成CrashInfo
     *
     * @param filter true时清空页面信息、系统日志及全部线程堆栈
     */
    static CrashInfo toCrashInfo(AnrInfo anr, boolean filter) {
        if (anr == null) {
            return null;
        }

        CrashInfo info = CrashInfo.createCrashInfo();
        // Marks the report as an ANR: message type "2" and business type "anr", which the sender
        // callbacks also use in the cache file name.
        info.msgType = "2";
        info.busiType = "anr";
        info.crashTime = TimeUtil.formatTime(new Date(anr.time));
        info.crashStack = anr.crashStack;
        info.crashType = anr.crashType;
        info.crashLine = anr.crashLine;
        info.allThreadStack = anr.allThreadStack;
        info.processName = anr.processName;
        info.threadName = "main"; //主线程发生
        // "true" only when the process name equals the package name, that is the main app process.
        info.isForeground = String.valueOf(info.processName.equals(CrashConfig.getContext().getPackageName()));
        info.feedback.put("isForegroundRunning", info.isForeground);

        // Clearing allThreadStack here overrides the copy made from anr above.
        if (filter) {
            info.currentPageInfo = "";
            info.pageInfo = "";
            info.sysLog = "";
            info.allThreadStack = null;
        }

        Logger.i("[AnrReport]", "info.anrCrashLine is " + info.crashLine);

        return info;
    }

}
