/*
 * Writes messages to Android's log at four levels, all under one fixed tag, so one tag filter
 * shows them all.
 */
package com.taldelor.assistant2.utils

import android.util.Log

object LogUtils {
    private const val TAG = "assistant"

    fun D(message: String) {
        Log.d(TAG, message)
    }

    fun I(message: String) {
        Log.i(TAG, message)
    }

    fun W(message: String) {
        Log.w(TAG, message)
    }

    fun E(message: String) {
        Log.e(TAG, message)
    }
}
