package com.taldelor.assistant2.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

/**
 * Opens the package installer for a downloaded APK. On Android O and later, without permission to
 * install unknown apps, it first opens that setting for this package and keeps the uri.
 */
class InstallUtils(private val activity: Activity) {
    private var uri: Uri? = null

    fun install(uri: Uri?) {
        this.uri = uri
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.packageManager.canRequestPackageInstalls()) {
            val settings = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.packageName))
            activity.startActivityForResult(settings, UNKNOWN_CODE)
            return
        }
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(uri, "application/vnd.android.package-archive")
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        activity.startActivity(intent)
    }

    fun reInstall() {
        install(uri)
    }

    companion object {
        const val UNKNOWN_CODE = 0x3f1
    }
}
