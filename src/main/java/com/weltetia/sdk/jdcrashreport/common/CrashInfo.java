/*
 * Holds one crash report's fields as public strings and maps, filled in by whoever builds the
 * report. toJson turns them into the JSON object that is sent or saved, writing each field under
 * its own name. feedback starts as an empty ordered map, so it is written as an object even when
 * nothing was added.
 */
package com.weltetia.sdk.jdcrashreport.common;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One crash report as it is sent to the collector.
 */
public class CrashInfo {
    public String msgType;
    public String busiType;
    public String crashTime;
    public String crashStack;
    public String crashType;
    public String crashLine;
    public Map<String, JSONObject> allThreadStack;
    public String processName;
    public String threadName;
    public String isForeground;
    public Map<String, String> feedback = new LinkedHashMap<>();
    public LinkedHashMap<String, String> extraInfo;
    public String currentPageInfo;
    public String pageInfo;
    public String sysLog;

    /**
     * Gives an empty report, the same as the constructor.
     */
    public static CrashInfo createCrashInfo() {
        return new CrashInfo();
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // JSONObject.put with a null value removes the key, so unset string fields are left out of
        // the JSON rather than written as null.
        json.put("msgType", msgType);
        json.put("busiType", busiType);
        json.put("crashTime", crashTime);
        json.put("crashStack", crashStack);
        json.put("crashType", crashType);
        json.put("crashLine", crashLine);
        // The map is copied before it is wrapped. Each value is already a JSONObject, so the
        // thread stacks nest as objects under their thread names.
        json.put("allThreadStack", allThreadStack == null ? null : new JSONObject(new HashMap<>(allThreadStack)));
        json.put("processName", processName);
        json.put("threadName", threadName);
        json.put("isForeground", isForeground);
        json.put("feedback", new JSONObject(feedback));
        json.put("extraInfo", extraInfo == null ? null : new JSONObject(extraInfo));
        json.put("currentPageInfo", currentPageInfo);
        json.put("pageInfo", pageInfo);
        json.put("sysLog", sysLog);
        return json;
    }
}
