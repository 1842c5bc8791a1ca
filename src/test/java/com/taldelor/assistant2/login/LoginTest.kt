/*
 * Checks LoginActivity against an AssistantStubServer that knows one account, with the server's
 * address passed to the app through the assistant.host system property. The server is started
 * before each test and stopped after it. login() fills in both fields, clicks the button and waits
 * for either a screen change or a toast. It also checks that the progress dialog has closed again.
 * Two further tests call RSAUtil and SignUtils directly.
 */
package com.taldelor.assistant2.login

import android.os.Looper
import android.view.View
import android.widget.EditText
import com.taldelor.assistant2.R
import com.taldelor.assistant2.idleUntil
import com.taldelor.assistant2.home.MainPageActivity
import com.taldelor.assistant2.splash.GuideActivity
import com.taldelor.assistant2.splash.SplashActivity
import com.taldelor.assistant2.utils.LoginDataUtils
import com.taldelor.assistant2.utils.MD5Utils
import com.taldelor.assistant2.utils.RSAUtil
import com.taldelor.assistant2.utils.SignUtils
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubserver.AssistantStubServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private lateinit var server: AssistantStubServer

    @Before
    fun startServer() {
        // The account is given as colon-separated fields, and the tests below confirm user demo,
        // key demo-key and tenant T100.
        server = AssistantStubServer("demo:demo-key:T100:S200")
        // Port 0 lets the server pick a free port. The property must be set before any login
        // activity is built.
        System.setProperty("assistant.host", server.start(0))
    }

    @After
    fun stopServer() {
        server.stop()
    }

    private fun login(name: String, key: String): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.login_user_name).setText(name)
        activity.findViewById<EditText>(R.id.login_access_key).setText(key)
        activity.findViewById<View>(R.id.btn_login).performClick()
        // Either outcome ends the wait: an activity start on success, or a toast on refusal.
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null }
        // A dialog must have been shown, and it must be closed again once there is a result.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        return activity
    }

    @Test
    fun goodAccountReachesGuideAndIsCached() {
        val activity = login("demo", "demo-key")
        assertEquals(GuideActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(LoginDataUtils.isLogin(activity))
        assertEquals("T100", LoginDataUtils.getTenantId(activity))
        val again = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // A second login screen fills in the cached user name.
        assertEquals("demo", again.findViewById<EditText>(R.id.login_user_name).text.toString())
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // After 700 ms the splash, seeing the cached login, opens the home page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        assertEquals(MainPageActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }

    @Test
    fun emptyFieldIsRefusedBeforeAnyRequest() {
        login("demo", "")
        // An empty key is refused on the device with a toast of its own.
        assertEquals("用户名或者密码不合法！", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun wrongKeyShowsTheServersRefusal() {
        val activity = login("demo", "wrong")
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast())
        // After a refusal no login is cached.
        assertFalse(LoginDataUtils.isLogin(activity))
    }

    @Test
    fun rsaWorksBlockByBlock() {
        val keys = RSAUtil.initKey()
        val data = ByteArray(300) { it.toByte() }
        val encrypted = RSAUtil.encryptByPublicKey(data, RSAUtil.getPublicKey(keys))
        // Each encrypted block is 128 bytes, and 300 bytes of input need 3 blocks, so the output
        // is 384 bytes.
        assertEquals(3 * 128, encrypted.size)
        // Decrypting the blocks in order must give back all 300 bytes.
        assertArrayEquals(data, RSAUtil.decryptByPrivateKey(encrypted, RSAUtil.getPrivateKey(keys)))
    }

    @Test
    fun signSortsKeysAndLeavesOutSignEmptyAndExcluded() {
        val params = mapOf("b" to "2 3", "a" to "1", "sign" to "x", "c" to "", "skip" to "9")
        // Keys are sorted, and "sign", the empty "c" and the excluded "skip" are left out. The
        // values a=1 and b=2 3 are joined as "a1b2 3" between the secret "s" on both sides, then
        // hashed with MD5 and upper-cased.
        assertEquals(MD5Utils.md5("sa1b2 3s").uppercase(), SignUtils.buildSign(params, "s", false, listOf("skip")))
        // With the flag set to true, values are URL-encoded first, so the space in "2 3" becomes
        // "+".
        assertEquals(MD5Utils.md5("sa1b2+3s").uppercase(), SignUtils.buildSign(params, "s", true, listOf("skip")))
    }
}
