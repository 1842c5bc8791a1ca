/*
 * Downloads one URL into a file with OkHttp and resumes from whatever part of the file is already
 * on disk. startDownLoad enqueues the request. On a good answer it chooses resume or restart,
 * fixes total, announces the state and hands the response to a ReDownLoadThread. updateProgress
 * and setDownLoadState are the way back to the listeners. The listeners sit in a copy-on-write
 * list, so they can be added or removed while a notify loop runs on another thread.
 */
package com.taldelor.assistant2.downloadfile

import android.webkit.URLUtil
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Downloads url into savePath under the name a WebView download gets. A part already on disk is
 * resumed with a range request; ReDownLoadThread appends the body.
 */
class DownLoadAsyncTask(
    private val url: String, private val userAgent: String, contentDisposition: String, mimetype: String,
    contentLength: Long, savePath: String
) : DownLoadTask {
    /**
     * The name comes from the URL, Content-Disposition and MIME type, so the same arguments give
     * the same file, which lets a later start find the earlier part.
     */
    private val file = File(savePath, URLUtil.guessFileName(url, contentDisposition, mimetype))
    private val listeners = CopyOnWriteArrayList<DownLoadTask.DownLoadListen>()
    /**
     * Stays null until a successful response arrives, so pause and cancel do nothing before that.
     */
    private var thread: ReDownLoadThread? = null
    /**
     * Starts as the caller's length and is replaced once the response tells how much is coming.
     */
    private var total = contentLength

    override fun startDownLoad() {
        // The bytes already on disk decide the range: a 4000-byte part sends Range: bytes=4000-.
        val saved = if (file.exists()) file.length() else 0L
        val request = Request.Builder().url(url).header("User-Agent", userAgent)
        if (saved > 0) request.header("Range", "bytes=$saved-")
        // OkHttp runs these callbacks on its dispatcher threads, so listeners hear of states off
        // the main thread.
        client.newCall(request.build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                setDownLoadState(DownLoadTask.DownLoadState.FAILED, "download failed,message:${e.message}")
            }

            override fun onResponse(call: Call, response: Response) {
                if (!response.isSuccessful) {
                    response.close()
                    setDownLoadState(DownLoadTask.DownLoadState.FAILED, "download failed,code:${response.code()}")
                    return
                }
                // A server that ignores the range sends the whole file again.
                val resumed = response.code() == 206
                // With a 200 the body is the whole file, so the old part is removed before the
                // thread writes.
                if (!resumed) file.delete()
                // With no declared length (-1) ReDownLoadThread reports the end of the body
                val length = response.body()!!.contentLength()
                // total is the final file length. A 206 with 4000 bytes saved and a body of 6000
                // gives 10000. A 200 with 10000 gives 10000. An unknown length gives
                // Long.MAX_VALUE, so the check in updateProgress never fires.
                total = if (length < 0) Long.MAX_VALUE else (if (resumed) saved else 0L) + length
                // The message is the URL for RESUME and RUNNING, the file path for COMPLETE and a
                // description for FAILED.
                setDownLoadState(if (resumed) DownLoadTask.DownLoadState.RESUME else DownLoadTask.DownLoadState.RUNNING, url)
                thread = ReDownLoadThread(this@DownLoadAsyncTask, response, file.path).also { it.start() }
            }
        })
    }

    override fun pauseDownLoad() {
        thread?.pauseThread()
    }

    override fun cancelDownLoad() {
        thread?.cancelThread()
    }

    override fun register(listen: DownLoadTask.DownLoadListen) {
        listeners.add(listen)
    }

    override fun unRegister(listen: DownLoadTask.DownLoadListen) {
        listeners.remove(listen)
    }

    fun updateProgress(progress: Int) {
        listeners.forEach { it.onProgressUpdate(progress) }
        // Completion is judged by the file's length on disk, not by progress, and it is reported
        // again on each call made once that length has reached total.
        if (file.length() >= total) {
            setDownLoadState(DownLoadTask.DownLoadState.COMPLETE, file.path)
        }
    }

    fun setDownLoadState(state: DownLoadTask.DownLoadState, message: String) {
        listeners.forEach { it.onDownLoadStateChange(state, message) }
    }

    companion object {
        /**
         * One client serves all tasks, so they share its connection pool and dispatcher.
         */
        private val client = OkHttpClient()
    }
}
