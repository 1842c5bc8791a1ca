/*
 * Checks where the app goes at start-up and from the guide screen under Robolectric, moving the
 * main looper's clock by hand so the splash delay can be measured to the millisecond. The splash
 * checks share one helper, and the cached login added by cacheLogin decides the splash target. The
 * guide check clicks the intro library's skip and done buttons in turn, each time on a fresh guide
 * screen.
 */
package com.taldelor.assistant2

import android.os.Looper
import android.view.View
import android.widget.ImageView
import org.robolectric.RuntimeEnvironment
import com.taldelor.assistant2.home.MainPageActivity
import com.taldelor.assistant2.login.LoginActivity
import com.taldelor.assistant2.splash.GuideActivity
import com.taldelor.assistant2.splash.SampleSlide
import com.taldelor.assistant2.splash.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartTest {

    /**
     * Only create() runs, so the delay starts from onCreate. At 699 ms nothing may have started,
     * and one more millisecond must both start the next screen and finish the splash, which pins
     * the delay at exactly 700 ms.
     */
    private fun splashOpens(): String {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).create().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(699))
        assertNull(shadowOf(splash).peekNextStartedActivity())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertTrue(splash.isFinishing)
        return shadowOf(splash).nextStartedActivity.component!!.className
    }

    @Test
    fun splashOpensLoginWithoutCachedLoginAndHomeWithOne() {
        // The first call expects no login to be cached when the test begins. The second call runs
        // after cacheLogin, so the same splash path must switch to the home page.
        assertEquals(LoginActivity::class.java.name, splashOpens())
        cacheLogin(RuntimeEnvironment.getApplication())
        assertEquals(MainPageActivity::class.java.name, splashOpens())
    }

    @Test
    fun splashLeftDuringTheDelayOpensTheNextScreenOnReturn() {
        // The splash is fully set up and then paused and stopped, as when the user leaves it
        // during the delay.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().pause().stop()
        // A whole second passes, longer than the 700 ms delay, yet nothing may start while the
        // splash is stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertNull(shadowOf(splash.get()).peekNextStartedActivity())
        splash.restart().resume()
        // The next screen must start within 700 ms of coming back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        assertEquals(LoginActivity::class.java.name, shadowOf(splash.get()).nextStartedActivity.component!!.className)
    }

    @Test
    fun guideShowsThreeSlidesAndSkipOrDoneOpenHome() {
        // Each button gets its own fresh guide, because a click finishes the guide.
        for (button in listOf(com.github.paolorotolo.appintro.R.id.skip, com.github.paolorotolo.appintro.R.id.done)) {
            val guide = Robolectric.buildActivity(GuideActivity::class.java).setup().get()
            // The cast fails the test if any slide is not a SampleSlide.
            val slides = guide.slides.map { it as SampleSlide }
            assertEquals(3, slides.size)
            val first = slides[0].view!!.findViewById<ImageView>(R.id.guide_iamge)
            // createdFromResId shows that the first slide's image was loaded from the guide_one
            // mipmap.
            assertEquals(R.mipmap.guide_one, shadowOf(first.drawable).createdFromResId)
            guide.findViewById<View>(button).performClick()
            assertEquals(MainPageActivity::class.java.name, shadowOf(guide).nextStartedActivity.component!!.className)
            assertTrue(guide.isFinishing)
        }
    }
}
