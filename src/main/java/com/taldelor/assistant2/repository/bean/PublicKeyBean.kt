/*
 * Response with a success flag and optional code, message and result.
 */
package com.taldelor.assistant2.repository.bean

data class PublicKeyBean(
    val success: Boolean,
    val code: String?,
    val message: String?,
    val result: String?
)
