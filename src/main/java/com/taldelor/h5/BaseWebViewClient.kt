/*
 * Bridges a web page to native code: it catches navigations to one custom URL scheme and turns
 * them into calls on OnWebViewEventListener. Both shouldOverrideUrlLoading overloads decode the
 * URL and pass it, with the page's current URL, to parsing. parsing honors only calls from
 * homeUrl's origin, cuts out the JSON object, and picks a callback from its des value. Page start
 * and finish events are forwarded to the same listener after the base class runs.
 */
package com.taldelor.h5

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.util.Log
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import com.google.gson.Gson
import com.just.agentweb.LogUtils

import org.json.JSONObject

class BaseWebViewClient(
        applicationContext: Context,
        activity: Activity,
        listener: OnWebViewEventListener,
        homeUrl: String
        ) :
        WebViewClient() {
    private var context:Context = applicationContext
    private var activity:Activity = activity
    private var listener:OnWebViewEventListener = listener
    /**
     * Only its scheme and authority matter; parsing compares them against the current page's.
     */
    private var homeUrl:String = homeUrl

    /**
     * Each constant is compared case-sensitively against the parsed des value to choose one
     * listener callback.
     */
    private val METHOD_LOGIN = "LOGIN_PAGE"
    private val METHOD_OPENFX = "openfx"
    private val METHOD_WEB_CLOSE = "CLOSE_PAGE"
    private val METHOD_OPEN_NATIVE = "NATIVE"
    private val METHOD_VIDEO = "video"
    private val METHOD_SYSINFO = "SYSINFO"
    private val METHOD_TOKEN_CHECK = "tokensafety"
    private val LOGIN_OUT = "LOGIN_OUT"
    private val APP_UPDATE = "APP_UPDATE"
    private val WATER_MARK = "WATER_MARK"

    private val BARCODE = "BARCODE"

    private val LOCATION = "LOCATION"

    private val  UPGRADE= "AVATOR_UPDATE"


    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        Log.d("parsing","shouldOverrideUrlLoading 过时方法")
        // Decoding turns escapes such as %7B back into "{", which the brace search in parsing
        // needs.
        val url = Uri.decode(url)
        return parsing(url, view.url)
    }


    // Handles "openapp.xstorei7fresh://virtual?params={...}" calls from the page; returns true if the URL was consumed.
    // Calls made while the WebView shows a page of another origin than homeUrl are consumed and ignored.
    private fun parsing(url: String, pageUrl: String?): Boolean {
        var json: String = ""
        var interfaceBean: InterfaceBean? = null
        var params: JSONObject? = null

        // Any other URL returns false, so the WebView loads it normally.
        if (url.startsWith("openapp.xstorei7fresh://virtual?params=")) {
            if (origin(pageUrl) != origin(homeUrl)) return true
            try {
                // The JSON spans the first "{" through the last "}", so nested objects stay
                // intact; a missing "{" makes substring throw into the catch.
                val index = url.indexOf("{")
                val endIndex = url.lastIndexOf("}") + 1
                json = url.substring(index, endIndex)
                LogUtils.e("parameter", json)
                // Gson supplies des, while JSONObject reads the nested "params" object.
                interfaceBean = Gson().fromJson(json, InterfaceBean::class.java)
                val jsonObject = JSONObject(json)
                if (jsonObject.has("params")) {
                    params = jsonObject.getJSONObject("params")
                }
                if (interfaceBean!!.des.equals(METHOD_LOGIN)) {
                    listener.onIntentLogin()
                    Log.e("shouldO", interfaceBean.des)
                } else if (interfaceBean.des.equals(METHOD_OPENFX)) {
                } else if (interfaceBean.des.equals(METHOD_WEB_CLOSE)) {
                    listener.onClose()
                    Log.e("shouldO", interfaceBean.des)
                } else if (interfaceBean.des.equals(METHOD_OPEN_NATIVE)) {
                    if (params != null) {
                        var link = ""
                        // A missing "link" key makes getString throw, so goNative is skipped
                        // through the catch.
                        if (params.getString("link").also { link = it } != null) {
                            listener.goNative(link)
                        }
                    }
                    Log.e("shouldO", interfaceBean.des)
                } else if (interfaceBean.des.equals(METHOD_VIDEO)) {
                } else if (interfaceBean.des.equals(METHOD_SYSINFO)) {
                    listener.onSysInfo()
                    Log.e("shouldO", interfaceBean.des)
                } else if (interfaceBean.des.equals(LOGIN_OUT)) {
                    listener.loginOut()
                    Log.e("shouldO", interfaceBean.des)
                } else if (interfaceBean.des.equals(APP_UPDATE)) {
                    if (params != null) {
                        var downConfigure:String = ""
                        // "hasUpdate", "isForce" and "updateDesc" must also be present, or
                        // getBoolean/getString throws before download is called.
                        if(params.getString("downloadUrl").also { downConfigure = it } != null){

                            //"downloadUrl": "/h5","isForce": true,"hasUpdate": false,"updateDesc": "更新描述"
                            listener.download(params.getBoolean("hasUpdate"),
                                    downConfigure,
                                    params.getBoolean("isForce"),
                                    params.getString("updateDesc"))
                        }
                    }
                    Log.e("shouldO", interfaceBean.des)
                }else if (interfaceBean.des.equals(WATER_MARK)){
                    // If there are no params, null is passed; if params lacks "show", getBoolean
                    // throws and waterMark is not called.
                    listener.waterMark(
                       if(null != params) params.getBoolean("show") else null
                    )
                }else if (interfaceBean.des.equals(BARCODE)){
                    listener.openBarCodeScanner()

                }else if (interfaceBean.des.equals(LOCATION)){
                    listener.getLocation()

                }else if (interfaceBean.des.equals(UPGRADE)){
                    listener.upgrade()
                }


            } catch (e: Exception) {
                // Malformed JSON and missing keys end up here; the URL is still consumed below.
                System.out.print(e)
                Log.e("Exception", e.toString())
            }
            // A matched scheme is always reported as handled, so the WebView never tries to load
            // it.
            return true
        }
        return false
    }

    private fun origin(url: String?): String {
        val uri = Uri.parse(url ?: "")
        return "${uri.scheme}://${uri.encodedAuthority}"
    }

    /**
     * A null request falls through to false, which leaves loading to the WebView.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        Log.e("parsing","shouldOverrideUrlLoading")
        if(null != request) {
            val url =
                Uri.decode(request?.url?.toString())
           return  parsing(url, view?.url)
        }
        return false
    }




    /**
     * The base implementation cancels the load on an SSL error; this only adds a log line.
     */
    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        super.onReceivedSslError(view, handler, error)
        Log.e("onReceivedSslError",error.toString());
    }

    /**
     * The host implements this to receive page events and the commands decoded in parsing.
     */
    interface OnWebViewEventListener {
        fun onPageStart(view: WebView?, url: String?, favicon: Bitmap?)

        fun onPageFinished(view: WebView?, url: String?)

        fun onIntentLogin()

        fun onSysInfo()

        //打开原生页面
        fun goNative(link: String)

        //关闭页面
        fun onClose()

        //退出登陆
        fun loginOut()

        //下载
        fun download(hasUpdate:Boolean,downloadUrl:String ,isForce:Boolean,desc: String)

        //是否显示水印
        fun waterMark(show:Boolean?);

        fun openBarCodeScanner();

        fun getLocation();

        fun upgrade();

    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // The listener is notified after the base class has handled the event.
        listener.onPageStart(view,url,favicon)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        listener.onPageFinished(view,url)
    }
}
