/*
 * Drives HomeActivity: with no stored user it goes to login. With a signed-in user, the user type
 * decides which product buttons stay visible, and each visible button opens its form. The drawer
 * items open web pages, store rating, sharing or log-out. The home helper stores a user through
 * Lending.signIn before the activity is built, so the tests that call it start signed in. select
 * returns the next started intent, which is null when an item starts nothing.
 */
package com.elnerio.investments

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.widget.TextView
import android.widget.VideoView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.elnerio.investments.company.CBillsDiscountingActivity
import com.elnerio.investments.company.CChequeDiscountingActivity
import com.elnerio.investments.company.CHirePurchaseLoanActivity
import com.elnerio.investments.company.CInsurancePremiumFinanceActivity
import com.elnerio.investments.individual.IChequeDiscountingActivity
import com.elnerio.investments.individual.IHirePurchaseActivity
import com.elnerio.investments.individual.IInsurancPremiumActivity
import com.elnerio.investments.individual.IPersonalLoanActivity
import com.elnerio.investments.individual.ISalaryAdvanceActivity
import com.elnerio.investments.login.LoginActivity
import com.elnerio.investments.util.SPUser
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * The company product buttons, expected for user type "1", each mapped to the form screen a
     * tap must open.
     */
    private val company = mapOf(
        R.id.btnBillsDiscounting to CBillsDiscountingActivity::class.java,
        R.id.btnHirePurchase to CHirePurchaseLoanActivity::class.java,
        R.id.btnChequeDiscounting to CChequeDiscountingActivity::class.java,
        R.id.btnInsurancePremiumFinance to CInsurancePremiumFinanceActivity::class.java
    )
    /**
     * The individual product buttons, expected for user type "2", each mapped to its form screen.
     */
    private val individual = mapOf(
        R.id.btnPersonalLoan to IPersonalLoanActivity::class.java,
        R.id.btnSalaryAdvance to ISalaryAdvanceActivity::class.java,
        R.id.btnHirePurchaseIndividual to IHirePurchaseActivity::class.java,
        R.id.btnChequeDiscountingIndividual to IChequeDiscountingActivity::class.java,
        R.id.btnInsurancePremiumFinanceIndividual to IInsurancPremiumActivity::class.java
    )

    /**
     * The sign-in must come before setup, because HomeActivity reads the stored user while it is
     * created. The type defaults to "1", the company case.
     */
    private fun home(type: String = "1"): HomeActivity {
        Lending.signIn(mapOf("user_id" to "42", "user_type" to type, "first_name" to "Jane", "last_name" to "Doe"))
        return Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    }

    /**
     * Runs the menu item's action as a drawer choice would. Robolectric's nextStartedActivity
     * removes the intent it returns, so each call sees only the start caused by this item.
     */
    private fun HomeActivity.select(item: Int): Intent? {
        findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0)
        return shadowOf(this).nextStartedActivity
    }

    @Test
    fun withoutAStoredUserHomeOpensLogin() {
        // No signIn call here, so setup finds no stored user and must start login and finish Home.
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        assertEquals(LoginActivity::class.java.name, activity.nextStarted())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun homeGreetsTheUserAndShowsOnlyTheirTypesProductsEachOpeningItsForm() {
        // One pass per user type: type "1" must show the company buttons and hide the individual
        // ones, and type "2" the reverse.
        for ((type, mine, other) in listOf(Triple("1", company, individual), Triple("2", individual, company))) {
            val activity = home(type)
            // The greeting puts the stored first and last names in capitals and ends with a
            // trailing space.
            assertEquals("Welcome JANE DOE ", activity.findViewById<TextView>(R.id.tvHeaderName).text.toString())
            val video = activity.findViewById<VideoView>(R.id.vvVideo)
            // The video is the app's raw resource, addressed by package and resource id, and it
            // must already be playing once setup ends.
            assertEquals("android.resource://com.elnerio.investments/${R.raw.home_video}", shadowOf(video).videoURIString)
            assertTrue(video.isPlaying)
            for (button in other.keys) assertEquals(View.GONE, activity.findViewById<View>(button).visibility)
            for ((button, form) in mine) {
                // isShown is true only if every parent is visible too, so a button inside a hidden
                // section fails here.
                assertTrue(activity.findViewById<View>(button).isShown)
                activity.tap(button)
                assertEquals(form.name, activity.nextStarted())
            }
        }
    }

    @Test
    fun drawerItemsDoWhatTheySay() {
        val activity = home()
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        // The drawer is opened without animation so it is open at once. Closing it through the
        // home item animates, so drawFrames must run frames before isDrawerOpen turns false.
        drawer.openDrawer(GravityCompat.START, false)
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
        // The home item starts no activity; it only closes the drawer.
        assertEquals(null, activity.select(R.id.nav_home))
        activity.drawFrames()
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))

        // Each web item must carry its own url and title extras. Only the loan calculator uses its
        // own subclass, and the others share WebViewActivity.
        for ((item, url, title) in listOf(
            Triple(R.id.nav_about_us, "https://lender.example/about/", "About Us"),
            Triple(R.id.nav_contact_us, "https://lender.example/contacts/", "Contact Us"),
            Triple(R.id.nav_faq, "https://lender.example/faq/", "FAQ's"),
            Triple(R.id.nav_terms, "https://lender.example/terms-conditions/", app.getString(R.string.t_and_c)),
            Triple(R.id.nav_loan_calculator, "https://lender.example/loan-calculator/", "Loan Calculator")
        )) {
            val page = activity.select(item)!!
            val screen = if (item == R.id.nav_loan_calculator) LoanCalculatorActivity::class.java else WebViewActivity::class.java
            assertEquals(screen.name, page.component!!.className)
            assertEquals(url, page.getStringExtra("url"))
            assertEquals(title, page.getStringExtra("title"))
        }

        // With no activity check in force, rating starts the market details link for this package
        // directly.
        val rate = activity.select(R.id.nav_ratting)!!
        assertEquals(Uri.parse("market://details?id=com.elnerio.investments"), rate.data)

        // Refer a friend shares plain text whose end is the store details path for this package.
        val refer = activity.select(R.id.nav_refer_a_friend)!!
        assertEquals(Intent.ACTION_SEND, refer.action)
        assertEquals("text/plain", refer.type)
        assertTrue(refer.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("details?id=com.elnerio.investments"))

        // Log-out opens the first page, clears the stored user id and first name to empty strings,
        // and finishes Home.
        assertEquals(FirstPageActivity::class.java.name, activity.select(R.id.nav_logout)!!.component!!.className)
        assertEquals("", SPUser.getUserId(app))
        assertEquals("", SPUser.getString(app, SPUser.FIRST_NAME))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun withoutAStoreAppRateFallsBackToTheWebPage() {
        val activity = home()
        // Only the web store page resolves to an activity here. checkActivities(true) makes
        // starting an intent that nothing resolves fail, so the rating item must end up starting
        // this web intent.
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.elnerio.investments"))
        val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(web, browser)
        shadowOf(app).checkActivities(true)
        assertEquals(web.data, activity.select(R.id.nav_ratting)!!.data)
    }
}
