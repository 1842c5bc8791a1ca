package com.weltetia.sdk.jdcrashreport;

import java.util.LinkedHashMap;

public interface CrashHandleCallback {
    /**
     * @return the app's own data for this crash, or null
     */
    LinkedHashMap<String, String> appendExtraData(String crashType, String crashStack);
}
