/*
 * Shows an update prompt filled from intent extras. On confirmation, it downloads the package
 * through the system DownloadManager, shows the progress, and passes the finished file to
 * InstallUtils. A content observer on the downloads provider calls getBytesAndStatus on every
 * change. The first known total size creates the progress dialog, a running status moves the bar,
 * success starts the install, and failure shows the prompt again. The observer is registered just
 * before enqueueing and is unregistered on success, on failure or in onDestroy. Declining a forced
 * update ends the process.
 */
package com.taldelor.assistant2.update

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.taldelor.assistant2.R
import com.taldelor.assistant2.utils.InstallUtils
import com.taldelor.assistant2.utils.LogUtils

class UpdateDialog : AppCompatActivity() {

    private var request: DownloadManager.Request? = null
    private var downLoadObserver: DownLoadObserver? = null
    private var downloadManager: DownloadManager? = null
    private var progressDialog: MaterialDialog? = null
    private var downloadId: Long = 0
    private lateinit var mInstallUtil : InstallUtils
    /**
     * Returns bytes so far, total bytes and status, in that order. The defaults -1, -1 and 0 stay
     * when the query finds no row, and status 0 matches none of the status checks in the observer.
     */
    private fun getBytesAndStatus(): IntArray {
        val bytesAndStatus = intArrayOf(-1, -1, 0)
        val query = DownloadManager.Query().setFilterById(downloadId)
        var c: Cursor? = null
        try {
            c = downloadManager!!.query(query)
            if (c != null && c.moveToFirst()) {
                bytesAndStatus[0] =
                    c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                bytesAndStatus[1] =
                    c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                bytesAndStatus[2] =
                    c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))
            }
        } finally {
            // The cursor is closed even if a column lookup throws.
            c?.close()
        }
        return bytesAndStatus
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_dialog)
        val isForce = intent.getStringExtra("is_force")
        val downloadUrl = intent.getStringExtra("download_url")
        mInstallUtil = InstallUtils(this)
        findViewById<View>(R.id.update_positive).setOnClickListener {
            // Cleared so that the observer builds a new dialog sized for this download.
            progressDialog = null
            contentResolver.registerContentObserver(
                Uri.parse("content://downloads/my_downloads"),
                true,
                downLoadObserver!!
            )
            // The returned id is what getBytesAndStatus and getUriForDownloadedFile filter by.
            downloadId = downloadManager!!.enqueue(request)
            val view = findViewById<View>(android.R.id.content)
            // Hides the prompt's content instead of finishing, so the activity stays alive to
            // receive observer callbacks and can be shown again after a failure.
            view.visibility = View.INVISIBLE
        }
        val updateNote = findViewById<TextView>(R.id.update_message)
        updateNote.text = intent.getStringExtra("update_note")
        findViewById<View>(R.id.update_negative).setOnClickListener {
            finish()
            if ("true" == isForce) {
                // After finish, this also ends the whole process when the update is forced, so the
                // app cannot go on without updating.
                System.exit(0)
            }
        }
        request = DownloadManager.Request(Uri.parse(downloadUrl))
        request!!.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        request!!.setTitle("007下载更新")
        request!!.setMimeType("application/vnd.android.package-archive")
        downloadManager =
            getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

        downLoadObserver = DownLoadObserver(object : DownLoadObserver.OnDownLoadChangeListener {
                override fun onChange() {
                    val bytesAndStatus = getBytesAndStatus()
                    LogUtils.D("bytesAndStatus:" + bytesAndStatus[0])
                    LogUtils.D("bytesAndStatus:" + bytesAndStatus[1])
                    LogUtils.D("bytesAndStatus:" + bytesAndStatus[2])
                    // The dialog waits until the total is no longer -1, because that total becomes
                    // the bar's maximum. For example, a 5000000-byte package gives a max of
                    // 5000000, and progress is then set in bytes.
                    if (progressDialog == null && bytesAndStatus[1] != -1) {
                        createProgressDialog(bytesAndStatus[1])
                        progressDialog!!.show()
                    }
                    if (bytesAndStatus[2] == DownloadManager.STATUS_RUNNING && progressDialog != null) {
                        progressDialog!!.setProgress(bytesAndStatus[0])
                    }
                    if (bytesAndStatus[2] == DownloadManager.STATUS_SUCCESSFUL && progressDialog != null) {
                        progressDialog!!.setProgress(bytesAndStatus[0])
                        progressDialog!!.setContent(R.string.done)
                        // Unregistering before the install stops later provider changes from
                        // running this success branch again.
                        contentResolver.unregisterContentObserver(downLoadObserver!!)
                        val uriForDownloadedFile =
                            downloadManager!!.getUriForDownloadedFile(downloadId)
                        LogUtils.D("uriForDownloadedFile:$uriForDownloadedFile")
                        mInstallUtil.install(uriForDownloadedFile);
                        progressDialog!!.cancel()
                    }
                    if (bytesAndStatus[2] == DownloadManager.STATUS_FAILED) {
                        // The update screen comes back, so the update can be tried again or cancelled
                        contentResolver.unregisterContentObserver(downLoadObserver!!)
                        progressDialog?.cancel()
                        findViewById<View>(android.R.id.content).visibility = View.VISIBLE
                    }
                }
            })

    }

    private fun createProgressDialog(max: Int) {
        progressDialog = MaterialDialog.Builder(this)
            .title(R.string.update)
            .content(R.string.progress_dialog)
            .progress(false, max, true)
            .build()
    }

    private fun install(uri: Uri) {
        val intent = Intent(Intent.ACTION_VIEW)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.setDataAndType(uri, "application/vnd.android.package-archive")
        } else {
            intent.setDataAndType(uri, "application/vnd.android.package-archive")
        }
        startActivity(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Covers leaving while a download is still running, when neither the success branch nor
        // the failure branch has unregistered the observer.
        if (downLoadObserver != null) {
            contentResolver.unregisterContentObserver(downLoadObserver!!)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled result for the request code that InstallUtils uses makes it try again
        // through reInstall, and then this screen closes.
        if (resultCode == RESULT_CANCELED && requestCode == InstallUtils.UNKNOWN_CODE) {
            mInstallUtil.reInstall()
            finish()
        }
    }
}
