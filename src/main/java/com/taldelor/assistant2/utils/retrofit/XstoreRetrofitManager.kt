package com.taldelor.assistant2.utils.retrofit

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * One Retrofit per host: Gson bodies, RxJava2 calls, and null for an empty body.
 */
class XstoreRetrofitManager private constructor() {
    private val retrofits = HashMap<String, Retrofit>()

    /**
     * A null client uses a default OkHttpClient.
     */
    @Synchronized
    fun getRetrofit(host: String, client: OkHttpClient?): Retrofit {
        return retrofits.getOrPut(host) {
            Retrofit.Builder()
                .baseUrl(host)
                .client(client ?: OkHttpClient())
                .addConverterFactory(NullOnEmptyConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
        }
    }

    companion object {
        private val INSTANCE = XstoreRetrofitManager()

        fun getInstance(): XstoreRetrofitManager = INSTANCE
    }
}
