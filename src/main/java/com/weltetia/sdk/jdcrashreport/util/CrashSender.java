/*
 * Delivers crash reports. send posts one report's JSON to the collector and tells the listener how
 * it went. save writes the same JSON to a file, and getDir gives a folder under the app's files
 * directory. send blocks on the network, so it belongs off the main thread. getDir needs
 * CrashConfig to be initialised, because it finds the folder through CrashConfig's context.
 */
package com.weltetia.sdk.jdcrashreport.util;

import com.weltetia.sdk.jdcrashreport.CrashConfig;
import com.weltetia.sdk.jdcrashreport.JDCrashReportListener;
import com.weltetia.sdk.jdcrashreport.common.CrashInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts reports to the crash collector, whose address is the system property crash.report.url.
 */
public class CrashSender {
    private static final String DEFAULT_URL = "https://crash-collector.example/report";

    /**
     * Calls onStart, then onEnd with the HTTP status when the collector takes the report, or
     * onError with the status (-1 when it can't be reached).
     */
    public static void send(CrashInfo info, JDCrashReportListener listener) {
        listener.onStart(info);
        // Stays -1 unless a response code is read, so any failure before that ends in onError with
        // -1.
        int status = -1;
        String message;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    System.getProperty("crash.report.url", DEFAULT_URL)).openConnection();
            // Connecting and reading each wait at most ten seconds before an exception moves
            // control to the catch.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(info.toJson().toString().getBytes(StandardCharsets.UTF_8));
            }
            // getResponseCode does not throw for error statuses, so a 500 is read here and then
            // goes to onError with the server's message.
            status = connection.getResponseCode();
            message = connection.getResponseMessage();
            connection.disconnect();
        } catch (Exception e) {
            // String.valueOf turns a null exception message into the text null.
            message = String.valueOf(e.getMessage());
        }
        if (status >= 200 && status < 300) {
            listener.onEnd(status, message, info);
        } else {
            listener.onError(status, message, info);
        }
    }

    /** Where unsent reports are kept. */
    public static File getDir() {
        File dir = new File(CrashConfig.getContext().getFilesDir(), "jdcrash");
        // mkdirs gives false when the folder already exists; the result is ignored because the
        // File is returned either way.
        dir.mkdirs();
        return dir;
    }

    public static boolean save(File file, CrashInfo info) {
        // The file is overwritten, not appended to.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(info.toJson().toString().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            // Any failure, a JSON error included, is logged and reported as false.
            Logger.e("JDCrashReport", e);
            return false;
        }
    }
}
