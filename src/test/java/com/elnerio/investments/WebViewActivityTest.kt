/*
 * Opens WebViewActivity and its LoanCalculatorActivity subclass with url and title extras built
 * from the class name. It checks that the page loaded that url and that the action bar shows the
 * title.
 */
package com.elnerio.investments

import android.content.Intent
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {

    @Test
    fun webPagesAndTheLoanCalculatorShowTheirUrlUnderTheirTitle() {
        val app = RuntimeEnvironment.getApplication()
        for (screen in listOf(WebViewActivity::class.java, LoanCalculatorActivity::class.java)) {
            val intent = Intent(app, screen).putExtra("url", "https://lender.example/${screen.simpleName}/").putExtra("title", screen.simpleName)
            val activity = Robolectric.buildActivity(screen, intent).setup().get()
            // setContentView puts the WebView directly under the content frame, so child 0 is the
            // page itself.
            val page = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
            assertEquals("https://lender.example/${screen.simpleName}/", shadowOf(page).lastLoadedUrl)
            assertEquals(screen.simpleName, activity.supportActionBar!!.title)
        }
    }
}
