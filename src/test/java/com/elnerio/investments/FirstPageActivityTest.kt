/*
 * Checks the two ways the first page moves on to Home: a timer that fires after ten seconds, and a
 * tap on the finish view. After the tap, the screen is destroyed and time is run past the timer,
 * so that a timer still pending cannot start Home a second time.
 */
package com.elnerio.investments

import android.os.Looper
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
class FirstPageActivityTest {

    @Test
    fun tenSecondsWithoutATapOpenHome() {
        val activity = Robolectric.buildActivity(FirstPageActivity::class.java).setup().get()
        // Nine seconds must not start anything yet. The one more second below reaches the
        // ten-second mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
        assertNull(activity.nextStarted())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(HomeActivity::class.java.name, activity.nextStarted())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aTapOpensHomeOnceAndTheTimerNoLongerDoes() {
        val controller = Robolectric.buildActivity(FirstPageActivity::class.java).setup()
        val activity = controller.get()
        activity.tap(R.id.tvFirstPageFinish)
        assertEquals(HomeActivity::class.java.name, activity.nextStarted())
        assertTrue(activity.isFinishing)
        controller.pause().stop().destroy()
        // Eleven seconds after destroy is past any ten-second timer, so null here means nothing
        // late was still queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        assertNull(activity.nextStarted())
    }
}
