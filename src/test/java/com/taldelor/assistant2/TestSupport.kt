package com.taldelor.assistant2

import android.content.Context
import android.os.Looper
import com.taldelor.assistant2.repository.bean.LoginResultBean
import com.wookii.gomvp.cache.DefaultGoCache
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until the condition holds, for at most about timeoutMs. */
fun idleUntil(timeoutMs: Long = 10000, condition: () -> Boolean) {
    for (i in 0 until timeoutMs / 20) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(20)
    }
    throw AssertionError("condition not met in $timeoutMs ms")
}

/** A login as LoginPresenterAdapter caches it. */
fun cacheLogin(context: Context) {
    val login = LoginResultBean("", "ok", "S0001", true, "demo", "token-1", "T100", "Demo", "Tenant", "S200")
    DefaultGoCache(context).onAdd(LoginResultBean::class.java.name, login.dataToJson())
}
