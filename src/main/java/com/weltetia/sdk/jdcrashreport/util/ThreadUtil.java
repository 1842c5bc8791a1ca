/*
 * Gathers thread and process facts for crash reports. getAliveThreadStack takes one snapshot of
 * the live threads, puts the given main thread first and turns each stack into a JSON object of
 * id, state and frames. getAliveThreadStackByName finds a thread by its name and passes it on to
 * getAliveThreadStack. getProcessName looks the pid up through ActivityManager, using
 * CrashConfig's context.
 */
package com.weltetia.sdk.jdcrashreport.util;

import android.app.ActivityManager;
import android.content.Context;

import com.weltetia.sdk.jdcrashreport.CrashConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ThreadUtil {
    public static Context ensureAppContext(Context context) {
        // Falls back to the given context when it has no application context.
        Context app = context.getApplicationContext();
        return app != null ? app : context;
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again so that callers higher up can still see the interrupt.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The stacks of all live threads by thread name, main first; each is {id, state, stack}.
     */
    public static Map<String, JSONObject> getAliveThreadStack(Thread main) throws JSONException {
        Map<Thread, StackTraceElement[]> traces = Thread.getAllStackTraces();
        Map<String, JSONObject> stacks = new LinkedHashMap<>();
        // Main's stack is taken here, apart from the snapshot, and put first; LinkedHashMap keeps
        // that order.
        stacks.put(main.getName(), toJson(main, main.getStackTrace()));
        for (Map.Entry<Thread, StackTraceElement[]> entry : traces.entrySet()) {
            if (entry.getKey() != main) {
                // Thread names are the keys: a thread whose name is already present replaces that
                // entry's value but keeps its place.
                stacks.put(entry.getKey().getName(), toJson(entry.getKey(), entry.getValue()));
            }
        }
        return stacks;
    }

    /** As getAliveThreadStack, with the live thread of that name as main. */
    public static Map<String, JSONObject> getAliveThreadStackByName(String name) throws JSONException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // When several threads share the name, the first one in the snapshot's iteration order
            // wins.
            if (thread.getName().equals(name)) {
                return getAliveThreadStack(thread);
            }
        }
        // No match throws IllegalStateException, which is not a JSONException, so callers that
        // catch only JSONException won't catch it.
        throw new IllegalStateException("no live thread named " + name);
    }

    private static JSONObject toJson(Thread thread, StackTraceElement[] trace) throws JSONException {
        StringBuilder stack = new StringBuilder();
        for (StackTraceElement element : trace) {
            // Each frame becomes one indented "at" line, as in a Java stack trace.
            stack.append("    at ").append(element).append('\n');
        }
        return new JSONObject().put("id", thread.getId()).put("state", thread.getState().name())
                .put("stack", stack.toString());
    }

    /** The name of this app's process with that pid, or "" when there is none. */
    public static String getProcessName(int pid) {
        ActivityManager manager = (ActivityManager) CrashConfig.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        // A null manager and a null list both lead to the empty string.
        List<ActivityManager.RunningAppProcessInfo> processes = manager != null ? manager.getRunningAppProcesses() : null;
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == pid) {
                    return process.processName;
                }
            }
        }
        return "";
    }
}
