/*
 * Hosts a web page and answers its native calls: login and logout, system info as JSON, barcode
 * scanning, update checks, file downloads and location lookups. onCreate reads the stored login
 * data into fields, and getSysInfoJson later writes those fields out. A location lookup runs from
 * getLocation through a permission check, or a permission request that comes back through
 * onPermissionsGranted. It then goes through initLocation and requestLocation, which registers on
 * a background thread, and ends in onLocationChanged. That method builds a POI array, posts it to
 * the main thread as the getLocation page callback and removes updates. Results reach the page
 * through callJs.
 */
package com.taldelor.assistant2.home

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.webkit.DownloadListener
import android.webkit.WebView
import android.widget.Toast

import com.google.zxing.integration.android.IntentIntegrator
import com.weltetia.sdk.jdupgrade.JDUpgrade
import com.weltetia.sdk.jdupgrade.UpgradeCallback
import com.tencent.map.geolocation.TencentLocation
import com.tencent.map.geolocation.TencentLocationListener
import com.tencent.map.geolocation.TencentLocationManager
import com.tencent.map.geolocation.TencentLocationRequest
import com.taldelor.assistant2.ScanCodeActivity
import com.taldelor.assistant2.downloadfile.DownLoadDialogFragment
import com.taldelor.assistant2.login.LoginActivity
import com.taldelor.assistant2.update.UpdateDialog
import com.taldelor.assistant2.utils.LogUtils
import com.taldelor.assistant2.utils.LoginDataUtils
import com.taldelor.assistant2.utils.ScanUtil
import com.taldelor.assistant2.utils.startActivityByExtra
import com.taldelor.assistant2.views.ProcessDialog
import com.taldelor.h5.BaseWebPageActivity

import org.json.JSONObject

import pub.devrel.easypermissions.EasyPermissions

abstract class WebPageProtocolActivity : BaseWebPageActivity(), TencentLocationListener {
    private var locationManager: TencentLocationManager? = null
    private lateinit var locationRequest: TencentLocationRequest
    /**
     * Stays null until the first initLocation and is never reset, so its being non-null marks that
     * the location thread already exists.
     */
    private var locationHandler: Handler? = null
    private var shopId: String? = null
    private lateinit var token: String;
    private lateinit var userName: String;
    private lateinit var pin: String
    private lateinit var tenantId: String

    /**
     * 用于启动子线程异步处理定位
     */
    private lateinit var locationThread: HandlerThread

    /**
     * Passed to EasyPermissions and matched again in onPermissionsGranted so the location lookup
     * resumes after a grant.
     */
    private val PREMISSION_REQUEST_CODE_LOCATION = 0x123

    /**
     * Copies the login values once. getSysInfoJson reads the lateinit fields, so it needs this to
     * have run first.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        token = LoginDataUtils.getToken(applicationContext)
        tenantId = LoginDataUtils.getTenantId(applicationContext)
        pin = LoginDataUtils.getPin(applicationContext)
        userName = LoginDataUtils.getUserName(applicationContext)
        shopId = LoginDataUtils.getShopId(applicationContext)
    }

    @SuppressLint("WrongThread")
    private fun initLocation() {
        //创建HandlerThread用于异步处理定位，每个页面只建一个
        if (locationHandler == null) {
            locationThread = HandlerThread("Thread_location")
            locationThread.start()
            locationHandler = Handler(locationThread.looper)
        }
        /*
         * step 1 : 设置定位参数
         */
        locationRequest = TencentLocationRequest.create();
        // 设置定位周期(位置监听器回调周期)为2s
        locationRequest.setInterval(2000);
        // 设置定位级别
        locationRequest.setRequestLevel(4);

        /*
         * step 2: 获取定位的对象
         */
        locationManager = TencentLocationManager.getInstance(baseContext);
    }

    /**
     * Clears login data and starts login with NEW_TASK and CLEAR_TASK, so the current task is
     * cleared rather than finishing this activity by hand.
     */
    override fun onIntentLogin() {
        LoginDataUtils.clear(applicationContext)
        val intent = Intent(this, LoginActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }

    override fun onClose() {
        finish()
    }

    /**
     * Depends on the lateinit fields set in onCreate, so calling it earlier throws. Values are
     * escaped as convertString does; a null shopId is written as the text null inside quotes.
     */
    override fun getSysInfoJson(): String {
        val sys = StringBuilder("{")
        sys.append("\"appVersion\": \"1.0\",")
        sys.append("\"buildType\": \"release\",")
        sys.append("\"versionCode\": \"1\",")
        sys.append("\"token\": \"").append(convertString(token)).append("\",")
        sys.append("\"tenantId\": \"").append(convertString(tenantId)).append("\",")
        sys.append("\"userPin\": \"").append(convertString(pin)).append("\",")
        sys.append("\"shopId\": \"").append(convertString(shopId.toString())).append("\",")
        sys.append("\"userName\": \"").append(convertString(userName)).append("\"")
        sys.append("}")
        return sys.toString()
    }

    /**
     * With an update the update screen opens for downloadUrl; otherwise this is a version check.
     */
    override fun download(hasUpdate: Boolean, downloadUrl: String, isForce: Boolean, desc: String) {
        if (hasUpdate) {
            startActivityByExtra<UpdateDialog>("download_url" to downloadUrl, "is_force" to isForce.toString(), "update_note" to desc)
            return
        }
        upgrade()
    }

    /**
     * Starts an update check. MyUpgradeCallback reports its start and its result.
     */
    override fun upgrade() {
        JDUpgrade.hasNewVersion(false, MyUpgradeCallback(baseContext))
    }

    /**
     * Unlike onIntentLogin, this sets no task flags and finishes only this activity, so other
     * activities in the task stay.
     */
    override fun loginOut() {
        LoginDataUtils.clear(applicationContext)
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }


    override fun onPageStart(view: WebView?, url: String?, favicon: Bitmap?) {
    }

    override fun onPageFinished(view: WebView?, url: String?) {
    }

    override fun waterMark(show: Boolean?) {
    }

    override fun openBarCodeScanner() {
        ScanUtil.onScanBarcode(this, ScanCodeActivity::class.java)
    }

    /**
     * parseActivityResult gives null for request codes that are not the scanner's. A cancelled
     * scan has null contents. Only a real code is sent to the page, as {"code": "..."} under
     * barCode.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent)
        if (result != null) {
            val contents = result.contents
            if (contents != null) {
                callJs("barCode", "{\"code\": \""+convertString(contents)+"\"}")
            }
        }
    }

    /**
     * Lets JSONObject do the escaping. toString gives {"data":"..."}, and the substring drops the
     * 9 leading characters {"data":" and the 2 trailing "}. Example: a"b becomes {"data":"a\"b"},
     * and the method returns a\"b. If put throws, it returns null.
     */
    fun convertString(str: String): String? {
        val tmp = JSONObject()
        try {
            tmp.put("data", str)
            return tmp.toString().substring(9, tmp.toString().length - 2)
        } catch (e: Exception) {
            return null
        }
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        super.onPermissionsDenied(requestCode, perms)
    }

    /**
     * A granted location request goes back into getLocation, which now passes the permission
     * check.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        super.onPermissionsGranted(requestCode, perms)
        if (requestCode == PREMISSION_REQUEST_CODE_LOCATION) {
            getLocation()
        }
    }

    /**
     * The thread name is logged because this callback is not posted to the main thread by the code
     * here. That is why the page call is posted to mainLooper below. A non-OK code is only logged
     * and updates stay registered, so the 2 s interval keeps delivering.
     */
    override fun onLocationChanged(
        location: TencentLocation?,
        code: Int,
        reason: String?
    ) {
        val thread = Thread.currentThread()
        LogUtils.D("location thread name "+thread.name)

        if (code == TencentLocation.ERROR_OK) {
            /** 位置发生变化*/
            val poiList = location?.poiList

            LogUtils.D("腾讯定位获取完成: ${location?.address}")
            // A successful fix with an empty POI list is not reported. Updates are removed and
            // getLocation starts over, which checks permissions and reuses the location thread.
            if (poiList != null && poiList.size == 0) {
                this.stopLocation()
                getLocation()
            } else {
                // A null location or POI list also reaches this branch and yields []. Names and
                // addresses go through JSONObject.quote, while lon and lat are written as plain
                // numbers.
                val json = StringBuilder("[")
                    poiList?.forEach {
                            json.append("{")
                            json.append("\"name\":")
                            json.append(JSONObject.quote(it?.name) + ",")
                            json.append("\"lon\":")
                            json.append(it?.longitude.toString() + ",")
                            json.append("\"lat\":")
                            json.append(it?.latitude.toString() + ",")
                            json.append("\"address\":")
                            json.append(JSONObject.quote(it?.address?.toString()))
                            json.append("},")
                            LogUtils.D("POI LIST：${it?.name} ,纬度：${it?.latitude}，经度：${it?.longitude}，${it.address}")
                        }
                    json.append("]")
                    // With one or more POIs the builder ends in },] and this removes the comma
                    // just before the closing bracket. Example: [{..},{..},] becomes [{..},{..}].
                    // Without POIs the builder is [] and stays so.
                    if (json.length > 2) json.delete(json.length - 2, json.length - 1)
                LogUtils.D("POI LIST JSON：$json")
                Handler(mainLooper).post({
                    callJs("getLocation", json.toString())
                })
                // Updates are removed after the first list is sent, so one getLocation call gives
                // the page one reply, not a stream.
                stopLocation()
            }
        } else {
            //定位失败
            LogUtils.W("定位失败，$reason")
        }
    }

    /**
     * Both fine and coarse location are required. If either is missing, the request dialog shows
     * and the flow continues only through onPermissionsGranted. onPermissionsDenied just calls
     * super, so after a denial the page gets no getLocation reply.
     */
    override fun getLocation() {
        if (!EasyPermissions.hasPermissions(
                baseContext,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        ) {
            EasyPermissions.requestPermissions(
                this,
                "当前应用没有定位权限，否则应用将无法正常使用，是否申请？",
                PREMISSION_REQUEST_CODE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        } else {
            initLocation()
            requestLocation()
        }
    }

    private fun requestLocation() {
        // Registers on the location thread after 1000 ms, with this activity as the listener.
        // Calls made before initLocation find a null handler and do nothing.
        locationHandler?.postDelayed( {
            val result = locationManager?.requestLocationUpdates(
                locationRequest,
                this
            )
            LogUtils.W("腾讯定位注册完成：$result")
        }, 1000L)

    }

    private fun stopLocation() {
        // Does nothing while locationManager is still null, that is, before the first
        // initLocation.
        locationManager?.removeUpdates(this)
    }
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    /**
     * Removes updates, then drops queued handler work so a delayed registration from
     * requestLocation cannot run, then quits the looper so the location thread ends.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopLocation()
        locationHandler?.removeCallbacksAndMessages(null)
        locationHandler?.looper?.quit()
    }

    override fun getDownloadListener(): DownloadListener? {
        // Each WebView download opens a DownLoadDialogFragment with the download details, shown
        // under the tag download_progress.
        return object : DownloadListener {
            override fun onDownloadStart(
                url: String,
                userAgent: String,
                contentDisposition: String,
                mimetype: String,
                contentLength: Long
            ) {
                val fragment = DownLoadDialogFragment.createInstance(
                    url,
                    userAgent,
                    contentDisposition,
                    mimetype,
                    contentLength
                )
                fragment.show(
                    this@WebPageProtocolActivity.supportFragmentManager,
                    "download_progress"
                )
            }

        }
    }

    override fun postUrl(): Uri? {
        return null
    }

    override fun isInterceptBack(): Boolean {
        return false
    }

    override fun onStatusUpdate(status: String, code: Int, message: String?) {
    }



    /**
     * onStarted shows the progress dialog and onChecked closes it. onChecked shows a toast only
     * when there is no upgrade, and calls JDUpgrade.tryInstall in both cases.
     */
    inner class MyUpgradeCallback(private var context: Context) : UpgradeCallback() {

        override fun onChecked(hasUpgrade: Boolean, message: String?) {
            super.onChecked(hasUpgrade, message)
            ProcessDialog.cancle()
            if (!hasUpgrade) {
                Toast.makeText(baseContext, "已是最新版本！", Toast.LENGTH_LONG).show()
            }
            JDUpgrade.tryInstall()
        }

        override fun onStarted() {
            super.onStarted()
            ProcessDialog.show(this@WebPageProtocolActivity)
        }
    }
}
