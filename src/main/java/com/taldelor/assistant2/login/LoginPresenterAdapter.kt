/*
 * Performs the second login stage and yields a UserResultBean. It posts the encrypted request to
 * checkLogin and decrypts the returned body with the private key that PublicKeyPresenterAdapter
 * kept. It then fetches a secret key and requests user info signed with it. Each step runs in a
 * flatMap, so a failure at any point ends the chain with an error. mLoginBody is set by the first
 * step and read by getSignMap and getUserInfoObservable, so both later requests depend on that
 * order, and the decoded body is also saved to the presenter's cache under the LoginResultBean
 * class name.
 */
package com.taldelor.assistant2.login

import android.content.Context
import android.util.Pair

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.wookii.gomvp.adapter.PresenterAdapter
import com.wookii.gomvp.utils.RetrofitConverter
import com.taldelor.assistant2.api.AssistantApi
import com.taldelor.assistant2.repository.bean.HttpResultBean
import com.taldelor.assistant2.repository.bean.LoginResultBean
import com.taldelor.assistant2.repository.bean.SecretKeyBean
import com.taldelor.assistant2.repository.bean.UserResultBean
import com.taldelor.assistant2.utils.Base64
import com.taldelor.assistant2.utils.LogUtils
import com.taldelor.assistant2.utils.RSAUtil
import com.taldelor.assistant2.utils.SignUtils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList
import java.util.HashMap

import kotlin.text.Charsets

class LoginPresenterAdapter(private val mEncryptLoginRequest: String) : PresenterAdapter() {

    private var mContext: Context? = null

    private lateinit var assistantApi: AssistantApi

    private lateinit var mLoginBody: LoginResultBean

    private lateinit var skString: String

    override fun onCreateObservable(context: Context, retrofitConverter: RetrofitConverter): Observable<*> {
        mContext = context
        val retrofit = retrofitConverter.createRetrofit()
        assistantApi = retrofit.create(AssistantApi::class.java)
        val loginParamJson = HashMap<String, Any>()
        loginParamJson["body"] = mEncryptLoginRequest
        return assistantApi.checkLogin(loginParamJson)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .observeOn(Schedulers.io())
                .flatMap {
                    // Any other code turns the response message into an error, so neither the
                    // secret key nor the user info request is made.
                    if ("S0001" == it.code) {
                        val decodeBody = decodeBodyToString(it.result)
                        LogUtils.D("loginResult:${it.result}")
                        LogUtils.I("decode login body")
                        mLoginBody = Gson().fromJson(decodeBody, LoginResultBean::class.java)
                        // success is forced to true before the body is cached.
                        mLoginBody.success = true
                        getGoCache(context).onAdd(LoginResultBean::class.java.name, mLoginBody.dataToJson())
                        return@flatMap getSecretKeyObservable()
                    } else {
                        return@flatMap Observable.error<SecretKeyBean>(Throwable(it.message))
                    }
                }
                .flatMap {
                    // The secret key arrives Base64 encoded; its UTF-8 text is kept in skString
                    // and used as the signing key for the user info call.
                    skString = Base64.decode(it.value).toString(Charsets.UTF_8)
                    return@flatMap getUserInfoObservable(skString)
                }
    }

    private fun getGoCache(context: Context) = presenter.onModel().getGoCache(context)

    override fun targetBeanType(): Class<*>? {
        return UserResultBean::class.java
    }

    override fun onSuccessCodePair(): Pair<String, String>? {
        return Pair("success", "true")
    }

    /**
     * Converts a wrapped result into clazz by serializing result to JSON and parsing it back, so
     * for example a map that Gson produced becomes an instance of clazz.
     */
    inner class HttpResultFunc<T, B>(private val clazz: Class<B>) : Function<HttpResultBean<T>, B> {
        override fun apply(httpResult: HttpResultBean<T>): B {
            val gson = Gson()
            val json = gson.toJson(httpResult.result)
            return gson.fromJson(json, clazz)
        }
    }

    private fun decodeBodyToString(body: String): String {
        try {
            val priPKCS8 = android.util.Base64.decode(body, android.util.Base64.DEFAULT)
            // PublicKeyPresenterAdapter.privateKey is lateinit, so this throws unless
            // encryptLoginRequest has run first in this process.
            val decodeByte = RSAUtil.decryptByPrivateKey(priPKCS8, PublicKeyPresenterAdapter.privateKey)
            return decodeByte.toString(Charsets.UTF_8)
        } catch (e: Exception) {
            e.printStackTrace()
            // The login fails with this error rather than going on with an empty body
            throw e
        }
    }

    /**
     * Needs mLoginBody to be set, because getSignMap reads its access token; this request gets no
     * buildSign signature.
     */
    private fun getSecretKeyObservable(): Observable<SecretKeyBean>? {
        val skMap = HashMap<String, Any?>()
        skMap["appKey"] = "YOUR_APP_KEY"
        val map = getSignMap(skMap, AssistantApi.METHOD_GET_SECRETKEY)
        val secParamMaps = HashMap<String, String>(map)
        return assistantApi.getSecretKey(secParamMaps)
    }

    private fun getUserInfoObservable(sk: String): Observable<UserResultBean>? {
        val infoMap = HashMap<String, Any?>()
        infoMap["pin"] = mLoginBody.pin
        infoMap["tenantId"] = mLoginBody.tenantId
        val signMap = getSignMap(infoMap, AssistantApi.METHOD_USER_INFO)
        // sign is put into the map only after buildSign, so it is not one of the signed entries.
        val sign = SignUtils.buildSign(signMap, sk, false, ArrayList())
        signMap["sign"] = sign
        val userInfoSignMap = HashMap<String, String>(signMap)
        return assistantApi.getUserByPin(userInfoSignMap)
    }

    /**
     * Wraps method parameters in the common request envelope. The parameters become JSON without
     * HTML escaping, then Base64 in param_json. They sit next to the app key, the access token
     * from mLoginBody, the method name, the current time in milliseconds and version 1.0.
     */
    private fun getSignMap(skm: Map<String, Any?>, method: String): HashMap<String, String> {
        val gson = GsonBuilder().disableHtmlEscaping().create()
        val skjson = gson.toJson(skm)
        LogUtils.E("...............${skjson}")
        val paramJsonBase64 = android.util.Base64.encode(skjson.toByteArray(Charsets.UTF_8), android.util.Base64.DEFAULT)
        val signMap = HashMap<String, String>()
        signMap.put("app_key", "YOUR_APP_KEY")
        signMap.put("access_token", mLoginBody.accessToken)
        signMap.put("method", method)
        signMap.put("timestamp", System.currentTimeMillis().toString())
        signMap.put("v", "1.0")
        signMap.put("param_json", paramJsonBase64.toString(Charsets.UTF_8))
        return signMap
    }

    override fun action(): String {
        return "USER_INFO"
    }

    override fun onErrorMessageKey(): String {
        return "message"
    }
}
