/*
 * Checks how MainPageActivity's WebView talks to the app. A page asks for an action by loading a
 * custom-scheme URL whose params query holds JSON with a "des" action name and "params". The
 * WebViewClient's shouldOverrideUrlLoading consumes that URL, and the app answers by evaluating
 * JavaScript, which the tests read back as lastEvaluatedJavascript. Each test first caches a login
 * and opens the page through open(), sometimes with an apps_url extra. The file chooser cases use
 * ShadowFileChooserParams so that a picked Uri is turned into the callback's array.
 */
package com.taldelor.assistant2.home

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import com.tencent.map.geolocation.TencentLocation
import com.tencent.map.geolocation.TencentPoi
import com.taldelor.assistant2.R
import com.taldelor.assistant2.ScanCodeActivity
import com.taldelor.assistant2.cacheLogin
import com.taldelor.assistant2.idleUntil
import com.taldelor.assistant2.login.LoginActivity
import com.taldelor.assistant2.update.UpdateDialog
import com.taldelor.assistant2.utils.LoginDataUtils
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.lang.reflect.Proxy
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFileChooserParams::class])
class MainPageTest {

    @Before
    fun login() {
        cacheLogin(RuntimeEnvironment.getApplication())
    }

    /**
     * A null url puts a null extra in the intent, and the page then loads its home URL.
     */
    private fun open(url: String? = null): MainPageActivity =
        Robolectric.buildActivity(MainPageActivity::class.java, Intent().putExtra("apps_url", url)).setup().get()

    /**
     * The WebView is the first child of the web_content container, as in the other tests.
     */
    private fun webView(activity: Activity) = activity.findViewById<FrameLayout>(R.id.web_content).getChildAt(0) as WebView

    private fun message(activity: Activity, des: String, params: String = "{}"): Boolean {
        // des and params are pasted in as raw text, so params must already be JSON. The default
        // "{}" sends an empty object.
        val url = "openapp.xstorei7fresh://virtual?params={\"des\":\"$des\",\"params\":$params}"
        // The result says whether the client consumed the URL, that is, whether it was treated as
        // an app message.
        return shadowOf(webView(activity)).webViewClient.shouldOverrideUrlLoading(webView(activity), url)
    }

    private fun lastJs(activity: Activity) = shadowOf(webView(activity)).lastEvaluatedJavascript

    private fun started(activity: Activity) = shadowOf(activity).nextStartedActivity

    @Test
    fun loadsHomeOrAppsUrlWithWhiteStatusBar() {
        val home = open()
        assertEquals("https://mobile-office.example/view/home", shadowOf(webView(home)).lastLoadedUrl)
        assertEquals(Color.WHITE, home.window.statusBarColor)
        assertTrue(webView(home).settings.javaScriptEnabled)
        // An apps_url extra replaces the home URL.
        assertEquals("https://apps.example/list", shadowOf(webView(open("https://apps.example/list"))).lastLoadedUrl)
    }

    @Test
    fun sysInfoCallsBackThePageWithTheCachedLogin() {
        val page = open()
        assertTrue(message(page, "SYSINFO"))
        val js = lastJs(page)
        // The reply is one call of systemInfoHandler with a JSON object as its argument, so
        // stripping the wrapper leaves the object.
        assertTrue(js.startsWith("systemInfoHandler(") && js.endsWith(")"))
        val info = JSONObject(js.substring("systemInfoHandler(".length, js.length - 1))
        // The values are the fields that cacheLogin stored: token-1, T100, demo, S200 and Demo.
        assertEquals(listOf("token-1", "T100", "demo", "S200", "Demo"),
            listOf("token", "tenantId", "userPin", "shopId", "userName").map { info.getString(it) })
    }

    @Test
    fun nativeOpensANewPageForTheLink() {
        val page = open()
        message(page, "NATIVE", "{\"link\":\"https://apps.example/detail\"}")
        val intent = started(page)
        assertEquals(MainPageActivity::class.java.name, intent.component!!.className)
        assertEquals("https://apps.example/detail", intent.getStringExtra("apps_url"))
    }

    @Test
    fun loginPageAndLoginOutClearTheLoginAndOpenLogin() {
        val page = open()
        message(page, "LOGIN_PAGE")
        val intent = started(page)
        assertEquals(LoginActivity::class.java.name, intent.component!!.className)
        // The flags must be exactly new task and clear task, with no other flag set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.flags)
        assertFalse(LoginDataUtils.isLogin(page))
        // LOGIN_PAGE clears the login but leaves this page open, unlike LOGIN_OUT below.
        assertFalse(page.isFinishing)

        // LOGIN_PAGE cleared the login, so it is cached again before testing LOGIN_OUT.
        cacheLogin(page)
        val other = open()
        message(other, "LOGIN_OUT")
        assertEquals(LoginActivity::class.java.name, started(other).component!!.className)
        assertFalse(LoginDataUtils.isLogin(other))
        assertTrue(other.isFinishing)
    }

    @Test
    fun closePageFinishes() {
        val page = open()
        message(page, "CLOSE_PAGE")
        assertTrue(page.isFinishing)
    }

    @Test
    fun appUpdateWithAnUpdateOpensTheUpdateScreen() {
        val page = open()
        message(page, "APP_UPDATE", "{\"downloadUrl\":\"https://apps.example/app.apk\",\"hasUpdate\":true,\"isForce\":true,\"updateDesc\":\"修复问题\"}")
        val intent = started(page)
        assertEquals(UpdateDialog::class.java.name, intent.component!!.className)
        assertEquals("https://apps.example/app.apk", intent.getStringExtra("download_url"))
        // is_force is passed as the string "true", not as a boolean extra.
        assertEquals("true", intent.getStringExtra("is_force"))
        assertEquals("修复问题", intent.getStringExtra("update_note"))
    }

    @Test
    fun versionCheckShowsProgressThenLatestToast() {
        // Two messages lead to the same "no update" path: AVATOR_UPDATE, and APP_UPDATE with
        // hasUpdate set to false.
        for (check in listOf<(Activity) -> Unit>({ message(it, "AVATOR_UPDATE") },
            { message(it, "APP_UPDATE", "{\"downloadUrl\":\"\",\"hasUpdate\":false,\"isForce\":false,\"updateDesc\":\"\"}") })) {
            // The toasts are cleared so each pass reads only its own toast.
            ShadowToast.reset()
            val page = open()
            check(page)
            // The progress dialog shows at once and closes only after the looper runs the queued
            // work.
            assertTrue(ShadowDialog.getLatestDialog().isShowing)
            shadowOf(Looper.getMainLooper()).idle()
            assertFalse(ShadowDialog.getLatestDialog().isShowing)
            assertEquals("已是最新版本！", ShadowToast.getTextOfLatestToast())
            assertNull(started(page))
        }
    }

    @Test
    fun barcodeOpensTheScannerAndSendsTheScannedCodeBack() {
        val page = open()
        message(page, "BARCODE")
        val scan = shadowOf(page).nextStartedActivityForResult
        assertEquals(ScanCodeActivity::class.java.name, scan.intent.component!!.className)
        val before = lastJs(page)
        shadowOf(page).receiveResult(scan.intent, Activity.RESULT_CANCELED, Intent())
        // A cancelled scan must not call any JavaScript.
        assertEquals(before, lastJs(page))
        shadowOf(page).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "a\"b"))
        // The scanned text a"b comes back with its quote escaped inside the JSON string.
        assertEquals("barCode({\"code\": \"a\\\"b\"})", lastJs(page))
    }

    /**
     * Builds an interface object with a dynamic proxy. Each method returns the value stored under
     * its name, so overloads share one value. A method with no stored value returns zero or false
     * when it returns a primitive, because a null answer would fail to unbox, and null otherwise.
     */
    private fun <T> fake(type: Class<T>, values: Map<String, Any>): T = type.cast(
        Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, _ ->
            values[method.name] ?: when (method.returnType) {
                Double::class.javaPrimitiveType -> 0.0
                Float::class.javaPrimitiveType -> 0f
                Int::class.javaPrimitiveType -> 0
                Long::class.javaPrimitiveType -> 0L
                Boolean::class.javaPrimitiveType -> false
                else -> null
            }
        })

    @Test
    fun locationSendsTheFirstNonEmptyPoiListBack() {
        // With both location permissions already granted, the page does not ask for them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Counts the live threads named Thread_location.
        fun locationThreads() = Thread.getAllStackTraces().keys.count { it.name == "Thread_location" && it.isAlive }
        val threads = locationThreads()
        val page = open()
        assertTrue(message(page, "LOCATION"))
        Thread.sleep(1200) // registration runs on the location thread a second later
        val before = lastJs(page)
        // A fix whose POI list is empty must send nothing to the page.
        page.onLocationChanged(fake(TencentLocation::class.java, mapOf("getPoiList" to emptyList<TencentPoi>())), TencentLocation.ERROR_OK, "")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(before, lastJs(page))
        // Opening the page and asking for a location must add exactly one location thread.
        assertEquals(threads + 1, locationThreads())
        val pois = listOf("A", "B").map {
            // Every POI gets latitude 2.0 and longitude 1.0, and the expected JSON below lists
            // them in the order name, lon, lat, address.
            fake(TencentPoi::class.java, mapOf("getName" to it, "getAddress" to "$it road", "getLatitude" to 2.0, "getLongitude" to 1.0))
        }
        page.onLocationChanged(fake(TencentLocation::class.java, mapOf("getPoiList" to pois)), TencentLocation.ERROR_OK, "")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("getLocation([{\"name\":\"A\",\"lon\":1.0,\"lat\":2.0,\"address\":\"A road\"},"
                + "{\"name\":\"B\",\"lon\":1.0,\"lat\":2.0,\"address\":\"B road\"}])", lastJs(page))
    }

    @Test
    fun otherUrlsAreNotConsumedAndEmptyActionsAre() {
        val page = open()
        val client = shadowOf(webView(page)).webViewClient
        // An ordinary https link is left to the WebView.
        assertFalse(client.shouldOverrideUrlLoading(webView(page), "https://apps.example/page"))
        // The app scheme only counts at the start of the URL, so a link that carries it inside its
        // query is not consumed.
        assertFalse(client.shouldOverrideUrlLoading(webView(page),
            "https://apps.example/page?next=openapp.xstorei7fresh://virtual?params={\"des\":\"CLOSE_PAGE\"}"))
        // A message URL whose params is not JSON is still consumed and does nothing.
        assertTrue(client.shouldOverrideUrlLoading(webView(page), "openapp.xstorei7fresh://virtual?params=none"))
        // These actions are consumed without starting any screen or closing the page.
        for (des in listOf("WATER_MARK", "openfx", "video")) {
            assertTrue(message(page, des, "{\"show\":true}"))
        }
        assertNull(started(page))
        assertFalse(page.isFinishing)
    }

    @Test
    fun pagesOfAnotherOriginCannotCallTheApp() {
        val page = open()
        // Once the WebView shows a page from another host, CLOSE_PAGE is still consumed but
        // ignored.
        webView(page).loadUrl("https://other.example/view/home")
        assertTrue(message(page, "CLOSE_PAGE"))
        assertFalse(page.isFinishing)
        // Another path on the home host is accepted, so the host decides and the path does not.
        webView(page).loadUrl("https://mobile-office.example/view/list")
        message(page, "CLOSE_PAGE")
        assertTrue(page.isFinishing)
    }

    @Test
    fun pageBridgeToastsTheMessage() {
        // The page's JavaScript interface is registered under the name "android".
        val bridge = shadowOf(webView(open())).getJavascriptInterface("android")
        // The method is made accessible because it is called through reflection from outside its
        // class.
        bridge.javaClass.getMethod("callAndroid", String::class.java).apply { isAccessible = true }.invoke(bridge, "hi")
        // The toast is posted to the main looper, so the looper must run before the toast can be
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("hi", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun fileChooserSendsThePickedUriOrNullBack() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        val page = open()
        val picked = Uri.parse("content://media/external/images/1")
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent()
        }
        fun choose(button: Int): MutableList<Array<Uri>?> {
            val answers = mutableListOf<Array<Uri>?>()
            // onShowFileChooser must return true, which means the app takes over the callback.
            assertTrue(shadowOf(webView(page)).webChromeClient.onShowFileChooser(webView(page), ValueCallback { answers.add(it) }, params))
            // The chooser's buttons are inside the latest popup window.
            shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<View>(button).performClick()
            return answers
        }
        // Each case is a popup button, the result code and the data sent back. Album and all-files
        // with a Uri give that Uri. All-files with no data or cancelled gives null. Camera gives a
        // file from the app's provider. The popup's cancel button gives null without starting any
        // screen.
        val cases = listOf(
            Triple(R.id.btn_pop_album, Activity.RESULT_OK, Intent().setData(picked)),
            Triple(R.id.btn_pop_allfile, Activity.RESULT_OK, Intent().setData(picked)),
            Triple(R.id.btn_pop_allfile, Activity.RESULT_OK, Intent()),
            Triple(R.id.btn_pop_allfile, Activity.RESULT_CANCELED, null),
            Triple(R.id.btn_pop_camera, Activity.RESULT_OK, null),
            Triple(R.id.btn_pop_cancel, 0, null))
        // Every case asks again with a new callback on the same page.
        for ((button, result, data) in cases) {
            val answers = choose(button)
            if (button != R.id.btn_pop_cancel) {
                // Each button except cancel must start an activity for its result.
                val request = shadowOf(page).nextStartedActivityForResult
                shadowOf(page).receiveResult(request.intent, result, data)
                if (button == R.id.btn_pop_camera) {
                    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.action)
                    // The camera answer arrives only after the main looper clock moves on.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
                }
            }
            when {
                // single() checks that the callback was answered exactly once and with exactly one
                // Uri.
                button == R.id.btn_pop_camera -> assertEquals("com.taldelor.assistant2.provider", answers.single()!!.single().authority)
                data?.data != null -> assertEquals(picked, answers.single()!!.single())
                else -> assertNull(answers.single())
            }
        }
        // With no camera app on the device the camera button answers null
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        // checkActivities(true) makes starting an activity fail when nothing handles it, so the
        // camera intent finds no app and the callback gets null.
        assertNull(choose(R.id.btn_pop_camera).single())
    }
}
