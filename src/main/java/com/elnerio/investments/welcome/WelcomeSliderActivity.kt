/*
 * Shows a full-screen welcome carousel of three intro images that advances every two seconds, with
 * a dots indicator. While the last page is in view, a Finish button replaces Skip, and either
 * button opens the login screen and closes this one. The slide timer started in initview is
 * cancelled in onDestroy.
 */
package com.elnerio.investments.welcome

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.elnerio.investments.R
import com.elnerio.investments.login.LoginActivity
import kotlinx.android.synthetic.main.activity_welcome_slider.*

class WelcomeSliderActivity : AppCompatActivity(), View.OnClickListener {

    private val arrayList = ArrayList<Int>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The synthetic accessors find views in this layout, so setContentView must run before
        // initview and setLisner.
        setContentView(R.layout.activity_welcome_slider)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN)
        initview()
        setLisner()
    }

    private fun setLisner() {
        tvWelcomeSkip!!.setOnClickListener(this)
        tvWelcomeFinish.setOnClickListener(this)
    }

    private fun initview() {
        // The adapter keeps this same list, so the images added next still reach it; all of them
        // are in before setTimer reads the count.
        val adapter = SlideItemAdapter(this, arrayList)
        arrayList.add(R.mipmap.intro_one)
        arrayList.add(R.mipmap.intro_two)
        arrayList.add(R.mipmap.intro_three)
        vpWelcomePager.adapter = adapter
        // Passing 2 gives a slide change every two seconds after a one-second start.
        adapter.setTimer(vpWelcomePager, 2)
        vpWelcomePager.setCurrentItem(0)
        // The indicator is bound only once the pager has its adapter and its first page.
        dotsWelcomeIndicator.setViewPager(vpWelcomePager)
        vpWelcomePager!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            // This runs repeatedly while scrolling, with the index of the first page on screen, so
            // the buttons update during a swipe, not only when it ends.
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                // Last page shows "Finish" in place of "Skip"
                if (position.equals(2)) {
                    tvWelcomeFinish.text = "Finish"
                    tvWelcomeSkip.visibility = View.GONE
                    tvWelcomeFinish.visibility = View.VISIBLE
                }
                else {

                    tvWelcomeFinish.text = " "
                    tvWelcomeFinish.visibility = View.GONE
                    tvWelcomeSkip.visibility = View.VISIBLE
                }

            }

            override fun onPageSelected(position: Int) {

            }

        })
    }

    // The slide timer runs on its own thread, so it is cancelled with the screen.
    override fun onDestroy() {
        (vpWelcomePager.adapter as SlideItemAdapter).swipeTimer?.cancel()
        super.onDestroy()
    }

    private fun getItem(i: Int): Int {
        return vpWelcomePager!!.getCurrentItem() + 1
    }

    override fun onClick(view: View) {

        if (view==tvWelcomeSkip) {
            setskipslider()
        }
        if (view==tvWelcomeFinish) {
           settv_finishslider()
        }
    }

    private fun settv_finishslider() {
        // finish removes the welcome screen, so pressing Back from the login screen does not
        // return to it.
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }

    private fun setskipslider() {
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }
}
