/*
 * Stand-in for the maker's upgrade SDK; its upgrade server can't be had here. With no server there
 * is never a newer version, unless a test's own call to setNewVersion gives one.
 */
package com.weltetia.sdk.jdupgrade;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class JDUpgrade {
    private static String newVersion;

    public static void setNewVersion(String version) {
        newVersion = version;
    }

    public static void hasNewVersion(boolean force, final UpgradeCallback callback) {
        callback.onStarted();
        final String found = newVersion;
        new Handler(Looper.getMainLooper()).post(() ->
                callback.onChecked(found != null, found != null ? found : "no newer version"));
    }

    /** Installs nothing when no newer version was found. */
    public static void tryInstall() {
        if (newVersion != null) {
            Log.i("JDUpgrade", "install of " + newVersion + " is the upgrade server's part");
        }
    }
}
