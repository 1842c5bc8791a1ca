/*
 * Hides the concrete task type: create passes all six arguments to DownLoadAsyncTask and returns
 * it as a DownLoadTask.
 */
package com.taldelor.assistant2.downloadfile

class DownLoadTaskCreater {
    companion object {
        fun create(
            url: String, userAgent: String, contentDisposition: String, mimetype: String,
            contentLength: Long, savepath: String
        ): DownLoadTask {
            return DownLoadAsyncTask(url, userAgent, contentDisposition, mimetype, contentLength, savepath)
        }
    }
}
