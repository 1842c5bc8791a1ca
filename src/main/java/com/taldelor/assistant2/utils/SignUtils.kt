package com.taldelor.assistant2.utils

import java.net.URLEncoder

object SignUtils {
    /**
     * The sign of a request: the secret, then each parameter as key and value in key order, then
     * the secret again, as upper-case MD5 hex. The sign itself, empty values and the excluded keys
     * are left out; with urlEncode the values are URL-encoded first.
     */
    fun buildSign(params: Map<String, String>, secret: String, urlEncode: Boolean, excluded: List<String>): String {
        val text = StringBuilder(secret)
        for (key in params.keys.sorted()) {
            val value = params[key]
            if (key == "sign" || key in excluded || value.isNullOrEmpty()) continue
            text.append(key).append(if (urlEncode) URLEncoder.encode(value, "UTF-8") else value)
        }
        text.append(secret)
        return MD5Utils.md5(text.toString()).uppercase()
    }
}
