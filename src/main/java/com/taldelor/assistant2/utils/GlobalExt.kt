/*
 * Reified extension functions let an Activity start another Activity by its class alone,
 * optionally adding string extras in the order given.
 */
package com.taldelor.assistant2.utils

import android.app.Activity
import android.content.Context
import android.content.Intent

inline fun <reified T : Activity> Activity.startActivity() {
    startActivity(Intent(this, T::class.java))
}

inline fun <reified T : Activity> Activity.startActivityByExtra(vararg pairs: Pair<String, String>) {
    val intent = Intent(this, T::class.java)
    for (pair in pairs) intent.putExtra(pair.first, pair.second)
    startActivity(intent)
}
