/*
 * Response with a result code, message, value string and success flag.
 */
package com.taldelor.assistant2.repository.bean

data class SecretKeyBean(
    val resultCode: String,
    val message: String,
    val value: String,
    val success: Boolean
)
