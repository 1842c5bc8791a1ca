package com.taldelor.assistant2.repository.bean

/**
 * The user-info answer; user holds the fields the server returns for the pin and tenant.
 */
data class UserResultBean(
    val success: Boolean,
    val message: String?,
    val user: Map<String, Any>?
)
