package com.taldelor.assistant2.utils

/**
 * Base64 without line breaks; decode also takes text with line breaks.
 */
object Base64 {
    fun encode(data: ByteArray): String {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP)
    }

    fun decode(text: String): ByteArray {
        return android.util.Base64.decode(text, android.util.Base64.DEFAULT)
    }
}
