/*
 * Defines the download task contract: start, pause and cancel calls, plus listener registration
 * that delivers progress values and state changes with a message.
 */
package com.taldelor.assistant2.downloadfile

interface DownLoadTask {
    fun startDownLoad()
    fun pauseDownLoad()
    fun cancelDownLoad()
    fun register(listen: DownLoadListen)
    fun unRegister(listen: DownLoadListen)

    interface DownLoadListen {
        fun onProgressUpdate(progress: Int)
        fun onDownLoadStateChange(state: DownLoadState, message: String)
    }

    enum class DownLoadState {
        NEW, RUNNING, PAUSE, RESUME, FAILED, CANCEL, COMPLETE
    }
}
