/*
 * Performs the first login stage: it requests the server public key and, once the caller has that
 * key, builds the encrypted login request. onCreateObservable rejects an empty name or password
 * through presenter.onError and returns no observable. encryptLoginRequest creates a fresh RSA key
 * pair on each call and stores the private half in the shared privateKey, which
 * LoginPresenterAdapter uses to decrypt the reply. The public half is sent inside the request.
 */
package com.taldelor.assistant2.login

import android.content.Context
import android.os.Build
import android.util.Pair

import com.google.gson.GsonBuilder
import com.wookii.gomvp.adapter.PresenterAdapter
import com.wookii.gomvp.utils.RetrofitConverter
import com.taldelor.assistant2.api.AssistantApi
import com.taldelor.assistant2.repository.bean.PublicKeyBean
import com.taldelor.assistant2.utils.Base64
import com.taldelor.assistant2.utils.MD5Utils
import com.taldelor.assistant2.utils.RSAUtil

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.HashMap

class PublicKeyPresenterAdapter(private val mName: String, private val mPassword: String) : PresenterAdapter() {
    override fun onCreateObservable(context: Context, retrofitConverter: RetrofitConverter): Observable<*>? {
        if (mName == "" || mPassword == "") {
            presenter.onError(Throwable("用户名或者密码不合法！"))
            return null
        }
        val retrofit = retrofitConverter.createRetrofit()
        val publicKeyApi = retrofit.create(AssistantApi::class.java)
        val paramJson = HashMap<String, Any>()
        paramJson.put("appKey", "YOUR_APP_KEY")
        return publicKeyApi.publicKey(paramJson)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())

    }

    override fun targetBeanType(): Class<*>? {
        return PublicKeyBean::class.java
    }

    override fun onSuccessCodePair(): Pair<String, String>? {
        return Pair("success", "true")
    }

    override fun onErrorMessageKey(): String {
        return "message"
    }

    companion object {
        /**
         * Shared across instances; it holds the key from the latest encryptLoginRequest call, so a
         * newer attempt replaces the key an older reply would need.
         */
        lateinit var privateKey: ByteArray
    }

    fun encryptLoginRequest(publicKey: String): String {

        // The map carries the MD5 hash of the password, not the password itself.
        val md5Password = MD5Utils.md5(mPassword)
        var map = HashMap<String, Any>()
        map["username"] = mName
        map["password"] = md5Password

        val osVersion = Build.VERSION.SDK_INT
        var encode: String
        try {
            val keyMap = RSAUtil.initKey()
            //公钥
            val publicKeyBytes = RSAUtil.getPublicKey(keyMap)
            //私钥
            val privateKeyBytes = RSAUtil.getPrivateKey(keyMap)
            PublicKeyPresenterAdapter.privateKey = privateKeyBytes
            //base64 编码
            encode = Base64.encode(publicKeyBytes)
            map["deviceId"] = ""
            map["deviceName"] = ""
            map["deviceType"] = "Android"
            // osVersion is the numeric API level from Build.VERSION.SDK_INT, for example 29 on
            // Android 10.
            map["osVersion"] = osVersion
            map["platform"] = "Android"
            map["appVersion"] = 1
            map["clientIp"] = ""
            map["clientPublicKey"] = encode
            val gson = GsonBuilder().disableHtmlEscaping().create()
            val loginJson = gson.toJson(map)
            //公钥加密
            val decode = android.util.Base64.decode(publicKey, android.util.Base64.DEFAULT)
            val encryptByPublicKey = RSAUtil.encryptByPublicKey(loginJson.toByteArray(), decode)
            val encodeToString = android.util.Base64.encodeToString(encryptByPublicKey, android.util.Base64.DEFAULT)
            return encodeToString
        } catch (e: Exception) {
            e.printStackTrace()
            return ""
        }
    }

    override fun action(): String {
        return "PUBLIC_KEY"
    }
}
