package com.weltetia.sdk.jdcrashreport.crash.anr;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads an ANR trace file: sections from "----- pid N at yyyy-MM-dd HH:mm:ss -----" to
 * "----- end N -----", each with a "Cmd line:" and its threads, a thread being a quoted-name
 * header line and the stack lines after it up to a blank line.
 */
public class TraceParser {
    private static final Pattern SECTION = Pattern.compile("^----- pid (\\d+) at (.*) -----");
    private static final Pattern THREAD = Pattern.compile("^\"(.+?)\"");

    /** The time of a trace that is not to be reported (within 2 s of it); 0 when there is none. */
    public static volatile long referenceTime = 0;

    public static class TraceRecord {
        /** The section's time, or -1 when it has none. */
        public long time = -1;
        public String processName;
        public int pid;
        /** Thread name to {header, stack}. */
        public Map<String, String[]> threads = new LinkedHashMap<>();
    }

    /** The first section of the file, or null. */
    public static TraceRecord parse(String path) {
        return parseForProcess(null, path);
    }

    /** The first section of that process (any process when null), or null. */
    public static TraceRecord parseForProcess(String processName, String path) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))) {
            TraceRecord record = null;
            String[] thread = null;
            String line;
            while ((line = reader.readLine()) != null) {
                Matcher section = SECTION.matcher(line);
                if (section.find()) {
                    record = new TraceRecord();
                    record.pid = Integer.parseInt(section.group(1));
                    record.time = parseTime(section.group(2));
                    thread = null;
                } else if (record == null) {
                    continue;
                } else if (line.startsWith("----- end")) {
                    if (processName == null || processName.equals(record.processName)) {
                        return record;
                    }
                    record = null;
                } else if (line.startsWith("Cmd line:")) {
                    record.processName = line.substring("Cmd line:".length()).trim();
                } else {
                    Matcher name = THREAD.matcher(line);
                    if (name.find()) {
                        thread = new String[]{line + "\n", ""};
                        record.threads.put(name.group(1), thread);
                    } else if (line.trim().isEmpty()) {
                        thread = null;
                    } else if (thread != null) {
                        thread[1] += line + "\n";
                    }
                }
            }
            return record != null && (processName == null || processName.equals(record.processName)) ? record : null;
        } catch (IOException e) {
            return null;
        }
    }

    private static long parseTime(String time) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(time).getTime();
        } catch (ParseException e) {
            return -1;
        }
    }
}
