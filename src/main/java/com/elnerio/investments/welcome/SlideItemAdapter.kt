/*
 * Supplies the welcome pager with one page per image resource id, each inflated from a slide
 * layout, and can advance the pager on a timer. The timer thread only posts a page step to a
 * Handler, so the pager is moved on the thread that built the adapter.
 */
package com.elnerio.investments.welcome

import android.content.Context
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.elnerio.investments.R
import java.util.Timer
import java.util.TimerTask

/**
 * The list passed in is kept by reference, so ids added to it after construction still become
 * pages.
 */
class SlideItemAdapter(private val context: Context, arrayList1: ArrayList<Int>) : PagerAdapter() {

    private var layoutInflater: LayoutInflater? = null
    /**
     * The owning screen reads this field to cancel the timer.
     */
    var swipeTimer: Timer? = null

    val handler: Handler = Handler()
    var arrayList: ArrayList<Int> = ArrayList()

    init {
        this.arrayList = arrayList1
    }

    override fun getCount(): Int {
        return arrayList.size
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // Each page object returned by instantiateItem is the page's view itself, so an identity
        // check is enough.
        return view === `object`
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        var v: View

        layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        v = layoutInflater!!.inflate(R.layout.slide_item_layout, null)
        var ivSlider = v.findViewById<ImageView>(R.id.ivSliderImage)
        ivSlider.setImageResource(arrayList[position])
        // Returning the added view is what lets destroyItem later remove that same object.
        container.addView(v, 0)
        return v
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }


    // Auto-advances the pager every [time] seconds, wrapping back to the first page
    fun setTimer(myPager: ViewPager, time: Int) {
        // The page count is read only once, here, so setTimer must be called after the list is
        // filled. With three images the pages shown are 0, 1, 2, 0, and so on.
        val size: Int = arrayList.size

        val update = object : Runnable {
            var NUM_PAGES = size
            var currentPage = 0
            override fun run() {
                // The counter wraps to 0 once it reaches the page count. It does not track manual
                // swipes, so each tick jumps to the page the counter holds.
                if (currentPage == NUM_PAGES) {
                    currentPage = 0
                }
                myPager.setCurrentItem(currentPage++, true)
            }
        }
        swipeTimer = Timer()
        // The first tick comes after 1000 ms and then every time*1000 ms; for time=2 that is every
        // 2000 ms.
        swipeTimer!!.schedule(object : TimerTask() {
            override fun run() {
                handler.post(update)
            }
        }, 1000, time.toLong() * 1000)
    }

}
