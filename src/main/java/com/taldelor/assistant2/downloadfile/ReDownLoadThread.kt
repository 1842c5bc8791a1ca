/*
 * Streams an OkHttp response body into the file at savePath, appending after any bytes already on
 * disk, and reports progress and final state to the owning DownLoadAsyncTask. Other threads stop
 * it through pauseThread or cancelThread. These only set volatile flags, which the read loop
 * checks after each written chunk.
 */
package com.taldelor.assistant2.downloadfile

import android.util.Log
import java.io.File
import java.io.InputStream
import java.io.RandomAccessFile
import okhttp3.Response

class ReDownLoadThread(var task: DownLoadAsyncTask, var response: Response, var savePath: String) : Thread() {
    /**
     * Volatile so that a flag set from another thread is seen by the loop in run without locking.
     */
    @Volatile
    private var pause: Boolean = false
    @Volatile
    private var cancel: Boolean = false

    fun pauseThread() {
        this.pause = true
    }

    fun cancelThread() {
        this.cancel = true
    }

    override fun run() {
        var inputStream: InputStream? = null
        val buffer = ByteArray(2048)
        var saveFile: RandomAccessFile? = null
        try {
            var len: Int
            val total = response.body()?.contentLength()
            val file = File(savePath)
            var pos: Long = 0
            // Mode "rwd" writes file content through to the device on every write.
            saveFile = RandomAccessFile(file, "rwd")
            // Resume after the bytes already on disk
            if (file.exists()) {
                pos = file.length()
                saveFile.seek(pos)
            }
            // The size of the whole file is the bytes already saved plus the remaining body. For
            // example, 400 bytes on disk and a 600-byte body give 1000, so after the first 100
            // bytes pos is 500 and progress is 50.
            val fileSize = pos + total!!
            inputStream = response.body()!!.byteStream()
            while (true) {
                len = inputStream.read(buffer)
                if (len == -1) {
                    // With no declared length (-1) the end of the body is the only sign of completion
                    if (total < 0) task.setDownLoadState(DownLoadTask.DownLoadState.COMPLETE, savePath)
                    break
                }
                saveFile.write(buffer, 0, len)
                pos += len
                val progress = if (total < 0) 0 else (pos * 1.0f / fileSize * 100).toInt()
                Log.i("ssss", "thread progress:$progress")
                task.updateProgress(progress)
                // The flags are read only after a chunk is written, so a stop lands at most one
                // 2048-byte buffer later.
                if (cancel) {
                    task.setDownLoadState(DownLoadTask.DownLoadState.CANCEL, "cancel")
                    // Cancel deletes the partial file so nothing is resumed; pause keeps it, so a
                    // later run seeks to its end.
                    if (file.exists())
                        file.delete()
                    break
                }
                if (pause) {
                    task.setDownLoadState(DownLoadTask.DownLoadState.PAUSE, "pause")
                    break
                }
            }
        } catch (e: Exception) {
            // Any exception, including a missing body hitting the non-null assertions, ends the
            // run as FAILED with its message.
            task.setDownLoadState(DownLoadTask.DownLoadState.FAILED, "thread run failed,message:${e.message}")
        } finally {
            // Runs on every exit path; errors while closing are swallowed so they cannot replace
            // the reported state.
            try {
                inputStream?.close()
                saveFile?.close()
                response.close()
            } catch (e: Exception) {
            }
        }
    }

}
