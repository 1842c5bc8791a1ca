/* Stand-in for the upgrade SDK's callback (the maker's SDK and server can't be had here). */
package com.weltetia.sdk.jdupgrade;

public abstract class UpgradeCallback {
    public void onStarted() {
    }

    public void onChecked(boolean hasUpgrade, String message) {
    }
}
