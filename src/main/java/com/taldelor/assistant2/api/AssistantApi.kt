/*
 * Declares the assistant server's calls for Retrofit, each giving an RxJava Observable of the
 * parsed answer. publicKey and checkLogin send their map as the request body through the
 * Retrofit's converter. getSecretKey and getUserByPin post form fields to the same routerjson
 * path, so they differ only in the fields sent and the bean the answer is parsed into.
 */
package com.taldelor.assistant2.api

import com.taldelor.assistant2.repository.bean.HttpResultBean
import com.taldelor.assistant2.repository.bean.PublicKeyBean
import com.taldelor.assistant2.repository.bean.SecretKeyBean
import com.taldelor.assistant2.repository.bean.UserResultBean

import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface AssistantApi {

    /**
     * The path is relative, so it is resolved against the base URL the Retrofit was built with,
     * which must end in a slash.
     */
    @POST("api/publicKey")
    fun publicKey(@Body params: HashMap<String, Any>): Observable<PublicKeyBean>

    @POST("api/login")
    fun checkLogin(@Body params: HashMap<String, Any>): Observable<HttpResultBean<String>>

    /**
     * FormUrlEncoded sends each map entry as one form field in the request body.
     */
    @FormUrlEncoded
    @POST("routerjson")
    fun getSecretKey(@FieldMap params: HashMap<String, String>): Observable<SecretKeyBean>

    @FormUrlEncoded
    @POST("routerjson")
    fun getUserByPin(@FieldMap params: HashMap<String, String>): Observable<UserResultBean>

    /**
     * ASSISTANT_HOST has a getter, not a stored value, so the system property is read again on
     * each access.
     */
    companion object {
        /**
         * The server address is the system property assistant.host; without it, the default host name.
         */
        val ASSISTANT_HOST: String
            get() = System.getProperty("assistant.host", "https://assistant-api.example/")

        const val METHOD_GET_SECRETKEY = "assistant.secretKey.get"
        const val METHOD_USER_INFO = "assistant.user.getByPin"
    }
}
