/*
 * Hosts a web page inside an activity using AgentWeb, and builds that page as soon as a subclass
 * calls setContentView. buildAgentWeb pulls its parts from hook methods (parent view, URL,
 * clients, middleware, error layout). It loads getUrl() and, if postUrl() returns a Uri, also
 * issues a POST. Activity pause, resume and destroy are passed on to AgentWeb's web lifecycle.
 * File-chooser and camera results come back through onActivityResult to callbacks held by the same
 * BaseWebChromeClient that was given to AgentWeb, and permission results are routed through
 * EasyPermissions. Every member that touches mAgentWeb needs setContentView to have run first.
 */
package com.taldelor.h5

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.DownloadListener
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.just.agentweb.AgentWeb
import com.just.agentweb.AgentWebSettingsImpl
import com.just.agentweb.AgentWebUIControllerImplBase
import com.just.agentweb.DefaultWebClient
import com.just.agentweb.IAgentWebSettings
import com.just.agentweb.IWebLayout
import com.just.agentweb.JsAccessEntrace
import com.just.agentweb.LogUtils
import com.just.agentweb.MiddlewareWebChromeBase
import com.just.agentweb.MiddlewareWebClientBase
import com.just.agentweb.PermissionInterceptor

import java.lang.reflect.InvocationTargetException

import pub.devrel.easypermissions.EasyPermissions

/**
 * @apiNote         描述: 带有H5页面的基类
 *
 */
abstract class BaseWebPageActivity : AppCompatActivity(),
        BaseWebViewClient.OnWebViewEventListener,
        EasyPermissions.PermissionCallbacks {

    /**
     * Assigned only in buildAgentWeb; reading it earlier, for example in onKeyDown or onPause
     * before setContentView, throws UninitializedPropertyAccessException.
     */
    protected lateinit var mAgentWeb: AgentWeb
    /**
     * Kept so onActivityResult and onPermissionsGranted reach the exact client instances handed to
     * the AgentWeb builder; null until buildAgentWeb runs.
     */
    private var webViewClient: BaseWebViewClient? = null
    private var webChromeClient:BaseWebChromeClient? = null
    private lateinit var mAgentWebUIController: AgentWebUIControllerImplBase
    private lateinit var mMiddleWareWebChrome: MiddlewareWebChromeBase
    private lateinit var mMiddleWareWebClient: MiddlewareWebClientBase
    /**
     * Replaced each time getErrorLayoutEntity is called.
     */
    private lateinit var mErrorLayoutEntity: ErrorLayoutEntity

    /**
     * AgentWeb adds its web view to this parent, filling it with MATCH_PARENT in both directions.
     */
    protected abstract fun getWebViewParent(): ViewGroup
    /**
     * @return 请求链接
     */
    protected abstract fun getUrl(): String

    /**
     * @return true 接受WebView key事件
     */
    protected abstract fun isInterceptBack(): Boolean

    /**
     * @return  下载监听，默认返回 null
     */
    open fun getDownloadListener(): DownloadListener? {
        return null
    }

    protected fun getWebLayout(): IWebLayout<*, *>? {
        return null
    }

    /**
     * 进度条颜色
     * @return
     */
    protected fun getIndicatorColor(): Int {
        return -1
    }

    /**
     * 进度条高度。
     * @return
     */
    protected fun getIndicatorHeight(): Int {
        return -1
    }

    fun getAgentWebUIController(): AgentWebUIControllerImplBase? {
        return null
    }

    fun getOpenOtherAppWay(): DefaultWebClient.OpenOtherPageWays? {
        return null
    }

    protected fun getPermissionInterceptor(): PermissionInterceptor? {
        return null
    }

    /**
     * Building right after inflation lets getWebViewParent look up views from the layout that was
     * just set.
     */
    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
        buildAgentWeb()
    }

    /**
     * Same as the resource overload: the view tree exists before buildAgentWeb asks for the
     * parent.
     */
    override fun setContentView(view: View) {
        super.setContentView(view)
        buildAgentWeb()
    }

    /**
     * Lets subclasses pass key events, such as back, to AgentWeb, which reports whether it used
     * them.
     */
    protected fun handleKeyEvent(keyCode: Int, event: KeyEvent): Boolean {
        return mAgentWeb.handleKeyEvent(keyCode, event)
    }

    /**
     * The clients are created before the builder chain so the fields hold the same objects
     * AgentWeb uses. The order of work is: configure and load, register the JS bridge, set the
     * download listener, apply settings, then optionally POST.
     */
    protected fun buildAgentWeb() {
        // Always a fresh entity, so the error view is AgentWeb's default page with reload id 0.
        val entity = getErrorLayoutEntity()
        webViewClient = getWebViewClient()
        webChromeClient = getWebChromeClient()
        mAgentWeb = AgentWeb.with(this)// 传入Activity
                .setAgentWebParent(
                        getWebViewParent(),
                        ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                        )
                )// 传入AgentWeb的父控件。
                .closeIndicator()
                .setWebChromeClient(webChromeClient)
                .setWebViewClient(webViewClient)
                .setPermissionInterceptor(getPermissionInterceptor())
                .setWebLayout(getWebLayout())
                .setAgentWebUIController(getAgentWebUIController())
                .interceptUnkownUrl() //拦截找不到相关页面的Scheme
                .setOpenOtherPageWays(getOpenOtherAppWay())
                .useMiddlewareWebChrome(getMiddleWareWebChrome())
                .useMiddlewareWebClient(getMiddleWareWebClient())
                .setAgentWebWebSettings(getAgentWebSettings())
                .setMainFrameErrorView(entity.layoutRes, entity.reloadId)//参数1是错误显示的布局，参数2点击刷新控件ID
                .setSecurityType(AgentWeb.SecurityType.STRICT_CHECK)
                .createAgentWeb()
                .ready()
                .go(getUrl())
        // Exposes AndroidInterface to page scripts under the global name android.
        mAgentWeb.jsInterfaceHolder.addJavaObject("android", AndroidInterface(mAgentWeb, this))

        mAgentWeb.webCreator.webView.setDownloadListener(getDownloadListener())
        configWebView()
        var mUrl = postUrl()
        if (mUrl != null) {
            val params = mUrl.encodedQuery
            val baseUrl = "${mUrl.scheme}://${mUrl.encodedAuthority}${mUrl.path}"
            LogUtils.i("", baseUrl + params)
            mAgentWeb.urlLoader.postUrl(baseUrl, params?.toByteArray())
        }

    }

    /**
     * Returning null skips the POST step in buildAgentWeb.
     */
    abstract fun postUrl(): Uri?

    private fun configWebView() {
        // Lets scripts open windows, turns on DOM storage, and turns off file access and universal
        // access from file URLs.
        var mAgentWebSettings = mAgentWeb.agentWebSettings
        val webSettings = mAgentWebSettings.webSettings
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.domStorageEnabled = true//打开 DOM 存储（localStorage 等都是基于 DOM 存储）
        webSettings.allowFileAccess = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.allowUniversalAccessFromFileURLs = false
        } else { //低版本系统通过反射调用
            // Below Jelly Bean the setter is called through reflection. Any of the three failures
            // is only printed, and the setting stays at its default.
            try {
                val setAllowUniversalAccessFromFileURLs =
                        webSettings.javaClass.getMethod(
                                "setAllowUniversalAccessFromFileURLs", Boolean::class.javaPrimitiveType
                        )
                setAllowUniversalAccessFromFileURLs.invoke(webSettings, false)
            } catch (e: NoSuchMethodException) {
                e.printStackTrace()
            } catch (e: InvocationTargetException) {
                e.printStackTrace()
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
            }

        }

        // The listener consumes every long press, so no selection or context menu appears.
        mAgentWeb.webCreator.webView.setOnLongClickListener{true }
        mAgentWeb.webCreator.webView.isLongClickable = false
    }

    /**
     * Called through BaseWebViewClient's listener; sends the subclass's JSON string to the page's
     * systemInfoHandler function.
     */
    override fun onSysInfo() {
        mAgentWeb.jsAccessEntrace.quickCallJs("systemInfoHandler", getSysInfoJson())
    }

    protected abstract fun getSysInfoJson(): String

    /**
     * Denial is ignored, so the camera chooser is simply not shown.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
    }

    protected fun getJsAccessEntrace(): JsAccessEntrace {
        return  mAgentWeb.jsAccessEntrace
    }

    /**
     * Calls the page function name with json as its only argument.
     */
    fun callJs(name: String, json: String) {
        mAgentWeb.jsAccessEntrace.quickCallJs(name, json)
    }

    /**
     * Defaults are AgentWeb's bundled error page and reload id 0.
     */
    protected class ErrorLayoutEntity {

        internal var reloadId: Int = 0
        internal var layoutRes: Int = com.just.agentweb.R.layout.agentweb_error_page

        fun setLayoutRes(layoutRes: Int) {
            this.layoutRes = layoutRes
        }

        fun setReloadId(reloadId: Int) {
            this.reloadId = reloadId
        }
    }

    protected fun getErrorLayoutEntity(): ErrorLayoutEntity {
        mErrorLayoutEntity = ErrorLayoutEntity()
        return mErrorLayoutEntity
    }

    protected fun getAgentWeb(): AgentWeb {
        return mAgentWeb
    }

    /**
     * Only when isInterceptBack() is true does AgentWeb see the key. If it handles the key, for
     * example by going back in page history, the activity does not; otherwise the default handling
     * applies.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (isInterceptBack()) {
            if (mAgentWeb.handleKeyEvent(keyCode, event)) {
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }
    override fun onPause() {
        // The web view is paused before the activity's own pause handling.
        mAgentWeb.webLifeCycle.onPause()
        super.onPause()
    }

    override fun onResume() {
        mAgentWeb.webLifeCycle.onResume()
        super.onResume()
    }

    override fun onDestroy() {
        // The web view is destroyed and its cache cleared before the activity is torn down.
        mAgentWeb.webLifeCycle.onDestroy()
        mAgentWeb.clearWebCache()
        super.onDestroy()
    }

    fun getAgentWebSettings(): IAgentWebSettings<*> {
        // Returns the shared instance from getInstance rather than a new one per activity.
        return AgentWebSettingsImpl.getInstance()
    }

    protected fun getWebChromeClient(): BaseWebChromeClient {
        // Uses the application context; this activity acts as the client's callback target.
        return BaseWebChromeClient(applicationContext, this)
    }

    protected fun getWebViewClient(): BaseWebViewClient {
        // The client also receives the initial URL from getUrl().
        return BaseWebViewClient(applicationContext, this, this, getUrl())
    }

    protected fun getWebView(): AgentWeb {
        return mAgentWeb
    }

    protected fun getMiddleWareWebChrome(): MiddlewareWebChromeBase {
        // Each call stores and returns a new instance.
        mMiddleWareWebChrome = MiddlewareWebChromeImpl()
        return mMiddleWareWebChrome
    }

    protected fun getMiddleWareWebClient(): MiddlewareWebClientBase {
        mMiddleWareWebClient = MiddlewareWebClientImpl()
        return mMiddleWareWebClient
    }

    protected fun setTitle(view: WebView, title: String) {

    }

    protected fun back(): Boolean {
        if (mAgentWeb != null) {
            return mAgentWeb.back()
        }
        return false
    }

    protected fun isWebNull(): Boolean {
        return false
    }

    /**
     * Any result other than OK sends null to the multi-file callback, so the page's file input
     * does not stay waiting.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode != RESULT_OK) {
            webChromeClient?.callbackArray?.onReceiveValue(null)
            return
        }
        Log.d("onActivityResult", "into onActivityResult")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Log.d("onActivityResult", "Build.VERSION_CODES.LOLLIPOP")
            if (requestCode == BaseWebChromeClient.REQUEST_SELECT_FILE) {
                Log.d("onActivityResult", "REQUEST_SELECT_FILE")
                if (webChromeClient?.callbackArray == null) {
                    Log.d("onActivityResult", "webChromeClient?.callback == null")
                    return
                }
                // parseResult turns the returned intent into the Uri array that the web file input
                // expects.
                val results = WebChromeClient.FileChooserParams.parseResult(resultCode, data)
                Log.d("onActivityResult", results?.firstOrNull().toString())
                webChromeClient?.callbackArray?.onReceiveValue(results)
                Toast.makeText(baseContext, "选择图片成功", Toast.LENGTH_LONG).show()
            } else if (requestCode == BaseWebChromeClient.REQUEST_CAMERA_IMAGE) {
                // The camera flow returns the Uri the chrome client stored earlier, not data from
                // the intent; if there is none, nothing is delivered.
                val uri = webChromeClient?.photoUri ?: run {
                    Log.e("onActivityResult", "sourcePath empty or not exists.")
                    return
                }
                //延迟回传拍照结果
                Handler().postDelayed(
                        { webChromeClient?.callbackArray?.onReceiveValue(arrayOf(uri)) }, 1000)
            }
        } else {
            // Before Lollipop the page waits on a single-Uri callback. A null intent gives a null
            // result, and the callback is then cleared so it is not invoked again.
            if (requestCode == BaseWebChromeClient.FILECHOOSER_RESULTCODE) {
                Log.d("onActivityResult", "FILECHOOSER_RESULTCODE")
                var result: Uri? = null
                if (data != null) {
                    result = data.data
                }
                webChromeClient?.callback?.onReceiveValue(result)
                webChromeClient?.callback = null
                Toast.makeText(baseContext, "选择图片成功", Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(baseContext, "选择图片失败", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Passes the result to EasyPermissions, which calls onPermissionsGranted or
     * onPermissionsDenied on this activity.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        when (requestCode) {
            // Once camera permission is granted, the chrome client's popup is shown again so the
            // user can continue choosing.
            BaseWebChromeClient.PREMISSION_REQUEST_CODE_CAMERA -> {
                webChromeClient?.showPopupWindow()
            }
        }
    }

    private fun downLoad(
        url: String, userAgent: String, contentDisposition: String,
        mimetype: String, contentLength: Long
    ) {
        val request = DownloadManager.Request(Uri.parse(url))
        request.allowScanningByMediaScanner()   //允许媒体扫描
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED) //通知栏可见，下载完成后仍显示
        request.setAllowedOverMetered(false)   //禁止通过计费流量下载
        request.setVisibleInDownloadsUi(false)  //不在下载界面显示
        request.setAllowedOverRoaming(true) //允许在漫游的状态下进行下载
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI) //仅允许WIFI下载
        //设置文件名
        val fileName = URLUtil.guessFileName(url, contentDisposition, mimetype)
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
        val download = this.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        download.enqueue(request)
    }
}
