/*
 * Holds the login response fields; dataToJson writes the whole object back to JSON with Gson, for
 * example to store it.
 */
package com.taldelor.assistant2.repository.bean

import com.google.gson.Gson

data class LoginResultBean(
    val result: String,
    val message: String,
    val code: String,
    var success: Boolean,
    val pin: String,
    val accessToken: String,
    val tenantId: String,
    val userName: String,
    val tenantName: String,
    val shopId: String) {
    fun dataToJson():String{
        return Gson().toJson(this,LoginResultBean::class.java)
    }
}
