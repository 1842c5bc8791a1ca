package com.taldelor.assistant2.repository.bean

/**
 * The assistant server's envelope: code S0001 means success, and result holds the payload.
 */
data class HttpResultBean<T>(
    val code: String?,
    val message: String?,
    val result: T
)
