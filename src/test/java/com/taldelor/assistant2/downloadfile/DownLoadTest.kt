/*
 * Checks file downloads started from the home page's WebView against a local MockWebServer that
 * serves a 64 KiB body in throttled chunks. Before each test, start sets up the server, caches a
 * login and builds the page. Each test then calls the WebView's download listener through
 * download(), which returns the progress dialog fragment tagged "download_progress". The tests
 * look at that fragment, at report.bin in external storage, at toasts and at the requests the
 * server recorded. They cover finishing a download, keeping it across a page recreate, pausing and
 * resuming it with a Range header, cancelling it, and a 404.
 */
package com.taldelor.assistant2.downloadfile

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.webkit.WebView
import android.widget.FrameLayout
import com.taldelor.assistant2.R
import com.taldelor.assistant2.cacheLogin
import com.taldelor.assistant2.home.MainPageActivity
import com.taldelor.assistant2.idleUntil
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetAddress
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DownLoadTest {
    /**
     * Byte i holds i % 251, so byte 251 is 0 again and byte 300 is 49. 4096 is not a multiple of
     * 251 (it leaves 80), so a chunk written at the wrong offset would not compare equal.
     */
    private val content = ByteArray(64 * 1024) { (it % 251).toByte() }
    private val server = MockWebServer()
    private lateinit var controller: ActivityController<MainPageActivity>
    private val page get() = controller.get()
    /**
     * A getter, so each read checks the file on disk as it is now. The name matches the filename
     * in the content disposition passed by download().
     */
    private val file get() = File(Environment.getExternalStorageDirectory(), "report.bin")

    @Before
    fun start() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Any other path gets a 404, which refusedDownloadShowsTheFailureAndCloses relies
                // on.
                if (request.path != "/report.bin") return MockResponse().setResponseCode(404)
                // Only the open-ended form "bytes=N-" is read. "bytes=20480-" gives 20480, and no
                // header gives 0, which means the whole file.
                val from = request.getHeader("Range")?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
                val body = Buffer().write(content, from, content.size - from)
                // A resumed request gets 206 with the remaining bytes. Sending 4096 bytes every
                // 100 ms spreads the 64 KiB over 16 chunks, about 1.6 s, which leaves time to see
                // progress and to pause.
                return MockResponse().setResponseCode(if (from > 0) 206 else 200).setBody(body)
                    .throttleBody(4096, 100, TimeUnit.MILLISECONDS)
            }
        }
        // Port 0 lets the system pick a free loopback port, and server.url() later builds URLs
        // with that real port.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        // The login is cached before the page is built.
        cacheLogin(RuntimeEnvironment.getApplication())
        controller = Robolectric.buildActivity(MainPageActivity::class.java, Intent()).setup()
    }

    @After
    fun stop() {
        server.shutdown()
    }

    private fun download(path: String = "/report.bin"): DownLoadDialogFragment? {
        // The WebView is the first child of the web_content container.
        val webView = page.findViewById<FrameLayout>(R.id.web_content).getChildAt(0) as WebView
        shadowOf(webView).downloadListener.onDownloadStart(server.url(path).toString(), "test-agent",
            "attachment; filename=\"report.bin\"", "application/octet-stream", content.size.toLong())
        // Idling lets the fragment transaction commit before the lookup by tag.
        shadowOf(Looper.getMainLooper()).idle()
        // Returns null when no progress dialog was added, as the 404 test expects.
        return page.supportFragmentManager.findFragmentByTag("download_progress") as DownLoadDialogFragment?
    }

    private fun click(fragment: DownLoadDialogFragment?, button: Int) {
        // Fails the test at once if download() showed no dialog.
        fragment!!
        // Waits for the first bytes so the button acts on a running download.
        idleUntil { fragment.barView.progress > 0 }
        (fragment.dialog as AlertDialog).getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun pageDownloadIsSavedWithProgress() {
        val fragment = download()!!
        idleUntil { ShadowToast.getTextOfLatestToast() == "下载完成" }
        assertArrayEquals(content, file.readBytes())
        assertEquals(100, fragment.barView.progress)
        // The download request must carry the user agent that was given to the listener.
        assertEquals("test-agent", server.takeRequest().getHeader("User-Agent"))
        assertFalse(fragment.isAdded)
    }

    @Test
    fun recreatedPageKeepsTheOneRunningDownload() {
        val fragment = download()!!
        // Waiting for progress makes sure the recreate happens in the middle of the transfer.
        idleUntil { fragment.barView.progress > 0 }
        controller.recreate()
        idleUntil { ShadowToast.getTextOfLatestToast() == "下载完成" }
        assertArrayEquals(content, file.readBytes())
        // One request in total shows that the recreated page did not start the download a second
        // time.
        assertEquals(1, server.requestCount)
    }

    @Test
    fun pauseKeepsThePartAndANewDownloadResumesIt() {
        // The neutral button pauses the download.
        click(download(), DialogInterface.BUTTON_NEUTRAL)
        var length = -1L
        // The first pass compares against -1, so it is false and only records the length. The wait
        // ends once two readings 300 ms apart are equal, which a growing file fed 4096 bytes every
        // 100 ms cannot give.
        idleUntil { (file.length() == length).also { Thread.sleep(300); length = file.length() } }
        // The part must be neither empty nor complete.
        assertTrue(length in 1 until content.size)
        download()
        idleUntil { ShadowToast.getTextOfLatestToast() == "下载完成" }
        assertArrayEquals(content, file.readBytes())
        // Drops the first, whole-file request so the next takeRequest returns the resumed one.
        server.takeRequest()
        // If the pause left 20480 bytes, the resume must ask for "bytes=20480-", and the server
        // then answers 206 with the last 45056 bytes.
        assertEquals("bytes=$length-", server.takeRequest().getHeader("Range"))
    }

    @Test
    fun cancelDeletesThePart() {
        // The negative button cancels the download.
        click(download(), DialogInterface.BUTTON_NEGATIVE)
        idleUntil { !file.exists() }
        // Checking again after a pause makes sure a late write did not create the file again, and
        // no toast at all may follow a cancel.
        Thread.sleep(500)
        assertFalse(file.exists())
        assertNull(ShadowToast.getLatestToast())
    }

    @Test
    fun refusedDownloadShowsTheFailureAndCloses() {
        // The fragment returned here is not needed, because the test only checks that it is gone.
        download("/missing.bin")
        idleUntil { ShadowToast.getLatestToast() != null }
        assertEquals("download failed,code:404", ShadowToast.getTextOfLatestToast())
        assertNull(page.supportFragmentManager.findFragmentByTag("download_progress"))
    }
}
