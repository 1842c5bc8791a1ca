package com.taldelor.assistant2.utils

import java.security.MessageDigest

object MD5Utils {
    /**
     * Lower-case hex of the MD5 of the text's UTF-8 bytes.
     */
    fun md5(text: String): String {
        val digest = MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }
}
