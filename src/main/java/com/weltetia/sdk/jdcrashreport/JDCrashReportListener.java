/*
 * Lets the app follow each report send; CrashSender calls onStart, then either onEnd or onError.
 */
package com.weltetia.sdk.jdcrashreport;

import com.weltetia.sdk.jdcrashreport.common.CrashInfo;

public interface JDCrashReportListener {
    void onStart(CrashInfo info);

    void onEnd(int statusCode, String msg, CrashInfo info);

    void onError(int statusCode, String msg, CrashInfo info);
}
