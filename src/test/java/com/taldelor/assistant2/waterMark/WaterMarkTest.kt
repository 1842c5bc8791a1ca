/*
 * Checks the watermark code in a Robolectric activity whose content root holds one empty
 * FrameLayout. With a pin set, addCore adds an ImageView to that root once 200 ms have passed,
 * with a bitmap as wide as the root, and isInvisible then switches the mark between invisible and
 * visible. Without a pin, nothing is added even after a second. The pin is static on
 * WaterMarkAspect, so it is cleared after each test. drawableToBitmap takes its size from the
 * bounds' right and bottom: bounds 0,100 to 300,400 give a 300 by 400 bitmap, not 300 by 300.
 */
package com.taldelor.assistant2.waterMark

import android.app.Activity
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WaterMarkTest {

    private fun laidOut(): Pair<Activity, ViewGroup> {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        activity.setContentView(FrameLayout(activity))
        // Runs the main looper's pending work so that the content view is laid out before any test
        // reads its size.
        shadowOf(Looper.getMainLooper()).idle()
        return activity to activity.findViewById(android.R.id.content)
    }

    @After
    fun noPin() {
        WaterMarkAspect.pin = null
    }

    @Test
    fun sneakPinWatermarksTheActivityAfter200msAndToggles() {
        val aspect = WaterMarkAspect()
        aspect.pins("pin-1")
        val (activity, root) = laidOut()
        val children = root.childCount
        aspect.addCore(activity, activity)
        // At 199 ms the root has no new child yet; one more millisecond reaches 200 ms and the
        // mark appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(199))
        assertEquals(children, root.childCount)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        val mark = root.getChildAt(children) as ImageView
        assertEquals(root.right, (mark.drawable as BitmapDrawable).bitmap.width)
        WaterMarkAspect.isInvisible(activity, false)
        assertEquals(View.INVISIBLE, mark.visibility)
        WaterMarkAspect.isInvisible(activity, true)
        assertEquals(View.VISIBLE, mark.visibility)
    }

    @Test
    fun withoutPinNothingIsAdded() {
        WaterMarkAspect().pins(null)
        val (activity, root) = laidOut()
        val children = root.childCount
        WaterMarkAspect().addCore(activity, activity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(children, root.childCount)
    }

    @Test
    fun drawableToBitmapTakesBoundsRightAndBottom() {
        val view = WaterMarkView("pin-1", "#20c2c2c2", 40f)
        view.setCustomBounds(Rect(0, 100, 300, 400))
        val bitmap = WaterMarkAspect.drawableToBitmap(view)
        assertEquals(listOf(300, 400), listOf(bitmap.width, bitmap.height))
        assertTrue(bitmap.hasAlpha())
    }
}
