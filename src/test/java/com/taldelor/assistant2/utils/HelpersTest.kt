/*
 * Checks the app's JSON beans and its Retrofit setup under Robolectric. The watermark test parses
 * a config whose value holds a one-item list, reads the bean from under a named key, and gets null
 * for a missing key or for text that is not JSON. The login test round-trips ten constructor
 * values through dataToJson and Gson and compares the result with the original by equals. The
 * Retrofit test runs the app's Retrofit against a local MockWebServer, which serves its two queued
 * responses in order: an empty body, then a public key.
 */
package com.taldelor.assistant2.utils

import com.google.gson.Gson
import com.taldelor.assistant2.repository.bean.AppConfigSummaryBean
import com.taldelor.assistant2.repository.bean.LoginResultBean
import com.taldelor.assistant2.repository.bean.PublicKeyBean
import com.taldelor.assistant2.utils.retrofit.XstoreRetrofitManager
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Call
import retrofit2.http.GET
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class HelpersTest {

    @Test
    fun appConfigParsesAndSerialisesTheNestedWatermarkList() {
        val json = "{\"totalElements\":1,\"success\":true,\"value\":{\"watermarkConfigList\":" +
            "[{\"setText\":\"pin\",\"setKey\":\"wm\",\"setType\":2,\"status\":1,\"tenantId\":\"T100\"}]}}"
        val bean = AppConfigSummaryBean.objectFromData(json)
        val item = bean.value!!.getWatermarkConfigList()!!.single()
        assertEquals(listOf("pin", "wm", 2, "T100"), listOf(item.setText, item.setKey, item.setType, item.tenantId))
        // Serialising, reparsing and serialising again must give the same text, so no field is
        // lost or renamed on the way.
        assertEquals(bean.dataToJson(), AppConfigSummaryBean.objectFromData(bean.dataToJson()).dataToJson())
        assertEquals(1, AppConfigSummaryBean.objectFromData("{\"data\":$json}", "data")!!.totalElements)
        assertNull(AppConfigSummaryBean.objectFromData("{\"data\":$json}", "missing"))
        assertNull(AppConfigSummaryBean.ValueBean.WatermarkConfigListBean.objectFromData("not json", "data"))
    }

    @Test
    fun loginResultSerialisesEveryField() {
        val login = LoginResultBean("r", "ok", "S0001", true, "demo", "token", "T100", "Demo", "Tenant", "S200")
        assertEquals(login, Gson().fromJson(login.dataToJson(), LoginResultBean::class.java))
    }

    interface KeyApi {
        @GET("key")
        fun key(): Call<PublicKeyBean>
    }

    @Test
    fun theAppsRetrofitGivesNullForAnEmptyBody() {
        val server = MockWebServer()
        server.enqueue(MockResponse().setBody(""))
        server.enqueue(MockResponse().setBody("{\"success\":true,\"result\":\"k\"}"))
        // Port 0 lets the system pick a free port, and server.url then gives the base URL with
        // that port in it.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        try {
            val api = XstoreRetrofitManager.getInstance().getRetrofit(server.url("/").toString(), null).create(KeyApi::class.java)
            assertNull(api.key().execute().body())
            assertEquals("k", api.key().execute().body()!!.result)
        } finally {
            server.shutdown()
        }
    }
}
