package com.weltetia.sdk.jdcrashreport.crash.anr;

import org.json.JSONObject;

import java.util.Map;

/**
 * One ANR as it is found, before it is packed into a CrashInfo.
 */
public class AnrInfo {
    public long time;
    public String filePath;
    public String processName;
    public int pid;
    public String crashType;
    public String longMsg;
    public Map<String, JSONObject> allThreadStack;
    public String crashLine;
    public String crashStack;
}
