/*
 * Checks the app update screen opened with a download URL, a note and a force flag. The update
 * button must enqueue one download of the APK with DownloadManager. The test then changes the
 * shadowed request's status and bytes and signals the downloads content URI, so the screen queries
 * again through ShadowDownloadQuery and moves its progress dialog forward. When the download
 * succeeds, the screen asks for permission to install unknown apps if it is missing, then opens
 * the installer and finishes.
 */
package com.taldelor.assistant2.update

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.taldelor.assistant2.R
import com.taldelor.assistant2.utils.InstallUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowDownloadQuery::class])
class UpdateDialogTest {

    /**
     * is_force is the string "false", so the screen offers a choice rather than a forced update.
     */
    private fun open(): UpdateDialog = Robolectric.buildActivity(UpdateDialog::class.java, Intent()
        .putExtra("download_url", "https://apps.example/app.apk").putExtra("update_note", "修复问题")
        .putExtra("is_force", "false")).setup().get()

    @Test
    fun updateDownloadsWithProgressAndInstallsAfterTheUnknownSourcesSetting() {
        val dialog = open()
        assertEquals("修复问题", dialog.findViewById<TextView>(R.id.update_message).text.toString())
        dialog.findViewById<View>(R.id.update_positive).performClick()
        val manager = dialog.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // Exactly one download must have been enqueued.
        assertEquals(1, shadowOf(manager).requestCount)
        val request = shadowOf(manager).getRequest(0)
        assertEquals(Uri.parse("https://apps.example/app.apk"), shadowOf(request).uri)
        assertEquals("application/vnd.android.package-archive", shadowOf(request).mimeType)

        fun change(status: Int, bytes: Long) {
            shadowOf(request).status = status
            shadowOf(request).bytesSoFar = bytes
            // Signalling this URI makes the screen query the download again, and idling lets that
            // run.
            dialog.contentResolver.notifyChange(Uri.parse("content://downloads/my_downloads"), null)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // With a total of 100, bytes so far equal the percent, so 40 bytes show as progress 40.
        shadowOf(request).totalSize = 100
        change(DownloadManager.STATUS_RUNNING, 40)
        val progress = ShadowDialog.getLatestDialog() as MaterialDialog
        assertTrue(progress.isShowing)
        assertEquals(40, progress.currentProgress)

        // Installs are not yet allowed, so success must lead to the settings screen first.
        shadowOf(dialog.packageManager).setCanRequestPackageInstalls(false)
        change(DownloadManager.STATUS_SUCCESSFUL, 100)
        val settings = shadowOf(dialog).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.action)
        // The request code lets the result be matched when it comes back.
        assertEquals(InstallUtils.UNKNOWN_CODE, settings.requestCode)

        shadowOf(dialog.packageManager).setCanRequestPackageInstalls(true)
        // The result code does not matter, because the permission is checked again when the result
        // arrives.
        shadowOf(dialog).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        val install = shadowOf(dialog).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The installer opens the downloaded file through the downloads provider, using download
        // id 0.
        assertEquals("content://downloads/all_downloads/0", install.data.toString())
        assertTrue(dialog.isFinishing)
    }

    @Test
    fun cancelFinishes() {
        val dialog = open()
        // Cancelling only has to finish the screen.
        dialog.findViewById<View>(R.id.update_negative).performClick()
        assertTrue(dialog.isFinishing)
    }
}
