/*
 * Supplies the Retrofit client for the assistant API by asking the shared XstoreRetrofitManager
 * for one built from host(), with null as the second argument.
 */
package com.taldelor.assistant2.repository

import com.wookii.gomvp.utils.RetrofitConverter
import com.taldelor.assistant2.api.AssistantApi
import com.taldelor.assistant2.utils.retrofit.XstoreRetrofitManager

import retrofit2.Retrofit

class AssistantRetrofitConverter:RetrofitConverter{

    override fun createRetrofit(): Retrofit {
        return XstoreRetrofitManager.getInstance().getRetrofit(host(), null)
    }

    override fun host(): String = AssistantApi.ASSISTANT_HOST
}
