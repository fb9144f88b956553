/*
 * One Robolectric test follows the launcher's welcome screen: the launcher intent must point at
 * WelcomeSliderActivity, and its three slides must advance by timer until Finish replaces Skip.
 * Skip must open LoginActivity and finish the screen. Destroying the activity must leave the
 * adapter's Timer unable to take new tasks. The Timer is cancelled in finally, so its thread stops
 * even when an assertion fails.
 */
package com.elnerio.investments.welcome

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.elnerio.investments.R
import com.elnerio.investments.drawFrames
import com.elnerio.investments.idleUntil
import com.elnerio.investments.nextStarted
import com.elnerio.investments.login.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.concurrent.timerTask

@RunWith(RobolectricTestRunner::class)
class WelcomeSliderActivityTest {

    @Test
    fun launcherShowsThreeSlidesThatAdvanceToFinishAndSkipOpensLogin() {
        val app = RuntimeEnvironment.getApplication()
        // Confirms the manifest's launcher entry before the screen is built from that same intent.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(WelcomeSliderActivity::class.java.name, launch.component!!.className)
        val screen = Robolectric.buildActivity(WelcomeSliderActivity::class.java, launch).setup()
        val activity = screen.get()
        val pager = activity.findViewById<ViewPager>(R.id.vpWelcomePager)
        val adapter = pager.adapter as SlideItemAdapter
        val skip = activity.findViewById<TextView>(R.id.tvWelcomeSkip)
        val finish = activity.findViewById<TextView>(R.id.tvWelcomeFinish)
        try {
            assertEquals(3, adapter.count)
            // Runs pending main-thread work, so the first slide's visibility settings are applied
            // before they are read.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(View.VISIBLE, skip.visibility)
            assertEquals(View.GONE, finish.visibility)

            // The timer moves one slide every 2 s.
            idleUntil { pager.currentItem == 1 }
            // Reaching slide 2 means two timer ticks have passed since the start.
            idleUntil { pager.currentItem == 2 }
            activity.drawFrames()
            assertEquals(View.VISIBLE, finish.visibility)
            assertEquals("Finish", finish.text.toString())
            assertEquals(View.GONE, skip.visibility)

            // Jumps back to the first slide without animation, so Skip is clicked in the state
            // where it is shown.
            pager.setCurrentItem(0, false)
            skip.performClick()
            assertEquals(LoginActivity::class.java.name, activity.nextStarted())
            assertTrue(activity.isFinishing)
            // Once the screen is gone its slide timer is cancelled: it takes no more tasks.
            screen.pause().stop().destroy()
            assertThrows(IllegalStateException::class.java) { adapter.swipeTimer!!.schedule(timerTask {}, 1) }
        } finally {
            // Cancelling an already cancelled Timer has no effect, so this is harmless after the
            // destroy above.
            adapter.swipeTimer!!.cancel()
        }
    }
}
