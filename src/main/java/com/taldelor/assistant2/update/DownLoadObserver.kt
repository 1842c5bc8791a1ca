package com.taldelor.assistant2.update

import android.database.ContentObserver
import android.os.Handler
import android.os.Looper

/**
 * Tells its listener, on the main thread, of each change of the downloads it observes.
 */
class DownLoadObserver(private val listener: OnDownLoadChangeListener) : ContentObserver(Handler(Looper.getMainLooper())) {

    override fun onChange(selfChange: Boolean) {
        listener.onChange()
    }

    interface OnDownLoadChangeListener {
        fun onChange()
    }
}
