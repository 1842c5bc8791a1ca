/*
 * Answers questions about the login from the LoginResultBean JSON held in DefaultGoCache under the
 * bean's class name. Each getter reads and parses the cache afresh, so a change or clear shows at
 * once. With nothing cached, the text getters give an empty string, getShopId gives null and
 * isLogin gives false.
 */
package com.taldelor.assistant2.utils

import android.content.Context
import com.google.gson.Gson
import com.taldelor.assistant2.repository.bean.LoginResultBean
import com.wookii.gomvp.cache.DefaultGoCache

/**
 * Reads the LoginResultBean that LoginPresenterAdapter caches under its class name.
 */
object LoginDataUtils {
    private val KEY = LoginResultBean::class.java.name

    private fun login(context: Context): LoginResultBean? {
        val json = DefaultGoCache(context).onQuery(KEY) ?: return null
        return Gson().fromJson(json, LoginResultBean::class.java)
    }

    fun isLogin(context: Context): Boolean = login(context)?.success == true

    fun getPin(context: Context): String = login(context)?.pin ?: ""

    fun getToken(context: Context): String = login(context)?.accessToken ?: ""

    fun getTenantId(context: Context): String = login(context)?.tenantId ?: ""

    fun getUserName(context: Context): String = login(context)?.userName ?: ""

    fun getShopId(context: Context): String? = login(context)?.shopId

    fun clear(context: Context) {
        DefaultGoCache(context).onRemove(KEY)
    }
}
