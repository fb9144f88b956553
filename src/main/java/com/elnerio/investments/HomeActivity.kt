/*
 * Acts as the main screen. It sends the user to login when no user id is stored, wires the toolbar
 * to the navigation drawer, loops a bundled video, and shows either the company or the individual
 * loan-product buttons depending on SPUser.isCompany. The user's name, read from SPUser, appears
 * in the drawer header. Drawer items open web pages, the loan calculator, the matching profile
 * screen, the store rating page or a share sheet, or log out by clearing SPUser. The video is
 * paused in onPause and started again in onResume.
 */
package com.elnerio.investments

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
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
import com.elnerio.investments.registration.company.CompanyRegistrationActivity
import com.elnerio.investments.registration.individual.IndividualRegistrationActivity
import com.elnerio.investments.util.SPUser
import com.google.android.material.navigation.NavigationView
import kotlinx.android.synthetic.main.activity_home.*

class HomeActivity : AppCompatActivity()
        , NavigationView.OnNavigationItemSelectedListener {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        val context: Context = this@HomeActivity
        // An empty stored user id means nobody is logged in. finish() only schedules the close, so
        // the rest of onCreate still runs and sets up the views.
        if (SPUser.getUserId(context).isEmpty()) {
            startActivity(Intent(context, LoginActivity::class.java))
            finish()
        }
        val toolbar =
            findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val drawer =
            findViewById<DrawerLayout>(R.id.drawer_layout)
        setSupportActionBar(toolbar)

        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            // The toggle ties the drawer's open and closed state to the toolbar's navigation icon.
            // R.string.none is used for both accessibility descriptions.
            val drawerToggle: ActionBarDrawerToggle =
                object : ActionBarDrawerToggle(
                    this,
                    drawer,
                    toolbar,
                    R.string.none,
                    R.string.none
                ) {

                }
            // setDrawerListener lets the toggle follow the drawer as it slides. syncState then
            // makes the icon match the drawer's current state, which it cannot know until the
            // listener is set.
            drawerToggle.setDrawerIndicatorEnabled(true)
            drawer.setDrawerListener(drawerToggle)
            drawerToggle.syncState()
        }


        // Visibility is decided first, but listeners are still attached to all nine buttons. The
        // GONE ones simply cannot be tapped.
        setUpOptions()
        initListeners()
        val navigationView = findViewById<NavigationView>(R.id.nav_view)
        navigationView.setNavigationItemSelectedListener(this)
        val path = "android.resource://" + packageName + "/" + R.raw.home_video
        val uri = Uri.parse(path)
        vvVideo.setVideoURI(uri)
        vvVideo.requestFocus()
        // Playback begins once the player is prepared. Looping can only be set in the prepared
        // callback, because the MediaPlayer is handed over there.
        vvVideo.start()
        // Set a listener to the MediaPlayer of the VideoView
        vvVideo.setOnPreparedListener { p ->
            p.isLooping = true
        }
        toolbar.setTitle(R.string.none)
        // Header 0 is the drawer's first header view. Only the names are upper-cased, using the
        // default locale: first "Ann" and last "Lee" give "Welcome ANN LEE " with a trailing
        // space.
        navigationView.getHeaderView(0).findViewById<TextView>(R.id.tvHeaderName).text = "Welcome " +(SPUser.getString(context,SPUser.FIRST_NAME) + " " +
                SPUser.getString(context,SPUser.LAST_NAME) + " ").toUpperCase()
    }

    override fun onPause() {
        super.onPause()
        vvVideo.pause()
    }

    override fun onResume() {
        super.onResume()
        // onResume also runs right after onCreate, so on first launch start() is called twice.
        vvVideo.start()
    }

    private fun initListeners() {
      // Buttons without an individual suffix open the company screens from the company package,
      // and the suffixed ones open the individual screens.
      btnBillsDiscounting.setOnClickListener {
        startActivity(Intent(this,CBillsDiscountingActivity::class.java))
      }
        btnHirePurchase.setOnClickListener {
            startActivity(Intent(this,CHirePurchaseLoanActivity::class.java))
        }
        btnChequeDiscounting.setOnClickListener {
            startActivity(Intent(this,CChequeDiscountingActivity::class.java))
        }
        btnInsurancePremiumFinance.setOnClickListener {
            startActivity(Intent(this,CInsurancePremiumFinanceActivity::class.java))
        }
        btnPersonalLoan.setOnClickListener {
            startActivity(Intent(this,IPersonalLoanActivity::class.java))
        }
        btnSalaryAdvance.setOnClickListener {
            startActivity(Intent(this,ISalaryAdvanceActivity::class.java))
        }
        btnHirePurchaseIndividual.setOnClickListener {
            startActivity(Intent(this,IHirePurchaseActivity::class.java))
        }
        btnChequeDiscountingIndividual.setOnClickListener {
            startActivity(Intent(this,IChequeDiscountingActivity::class.java))
        }
        btnInsurancePremiumFinanceIndividual.setOnClickListener {
            startActivity(Intent(this,IInsurancPremiumActivity::class.java))
        }
    }

    private fun setUpOptions() {
        // Company accounts see four company buttons and rows llC1 and llC2. All other accounts see
        // five individual buttons and rows llI1 to llI3. GONE also removes the hidden views' space
        // from the layout.
        if (SPUser.isCompany(this@HomeActivity)) {
            btnBillsDiscounting.visibility = View.VISIBLE
            btnHirePurchase.visibility = View.VISIBLE
            btnChequeDiscounting.visibility = View.VISIBLE
            btnInsurancePremiumFinance.visibility = View.VISIBLE
            btnPersonalLoan.visibility = View.GONE
            btnSalaryAdvance.visibility = View.GONE
            btnHirePurchaseIndividual.visibility = View.GONE
            btnChequeDiscountingIndividual.visibility = View.GONE
            btnInsurancePremiumFinanceIndividual.visibility = View.GONE
            llC1.visibility = View.VISIBLE
            llC2.visibility = View.VISIBLE
            llI1.visibility = View.GONE
            llI2.visibility = View.GONE
            llI3.visibility = View.GONE
        } else {
            btnBillsDiscounting.visibility = View.GONE
            btnHirePurchase.visibility = View.GONE
            btnChequeDiscounting.visibility = View.GONE
            btnInsurancePremiumFinance.visibility = View.GONE
            btnPersonalLoan.visibility = View.VISIBLE
            btnSalaryAdvance.visibility = View.VISIBLE
            btnHirePurchaseIndividual.visibility = View.VISIBLE
            btnChequeDiscountingIndividual.visibility = View.VISIBLE
            btnInsurancePremiumFinanceIndividual.visibility = View.VISIBLE
            llC1.visibility = View.GONE
            llC2.visibility = View.GONE
            llI1.visibility = View.VISIBLE
            llI2.visibility = View.VISIBLE
            llI3.visibility = View.VISIBLE
        }
    }

    // Returns true without inflating anything, so the toolbar shows no option items.
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // action_settings is consumed without doing anything.
            R.id.action_settings -> true
            else -> super.onOptionsItemSelected(item)
        }
    }

    // Home only closes the drawer and returns early. Every other matched branch starts a screen or
    // intent and then falls through to the shared drawer close at the end. Unmatched ids just
    // close the drawer. Returning true marks the item as handled.
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle navigation view item clicks here.
        val id = item.itemId
        if (id == R.id.nav_home) {
            val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
            drawer.closeDrawer(GravityCompat.START)
            return true
        } else if (id == R.id.nav_about_us) {
            // Each web page is opened by passing its address and a screen title under the "url"
            // and "title" extras.
            startActivity(
                Intent(this, WebViewActivity::class.java)
                    .putExtra("url", "https://lender.example/about/")
                    .putExtra("title", "About Us")
            )
        } else if (id == R.id.nav_contact_us) {
            startActivity(
                Intent(this, WebViewActivity::class.java)
                    .putExtra("url", "https://lender.example/contacts/")
                    .putExtra("title", "Contact Us")
            )
        } else if (id == R.id.nav_faq) {
            startActivity(
                Intent(this, WebViewActivity::class.java)
                    .putExtra(
                        "url",
                        "https://lender.example/faq/"
                    )
                    .putExtra("title", "FAQ's")
            )
        } else if (id == R.id.nav_terms) {
            startActivity(
                Intent(this, WebViewActivity::class.java)
                    .putExtra("url", "https://lender.example/terms-conditions/")
                    .putExtra("title", getString(R.string.t_and_c))
            )
        } else if (id == R.id.nav_loan_calculator) {
            // LoanCalculatorActivity receives the same two extra keys as the web pages.
            startActivity(
                Intent(this, LoanCalculatorActivity::class.java)
                    .putExtra("url", "https://lender.example/loan-calculator/")
                    .putExtra("title", "Loan Calculator")
            )
        } else if (id == R.id.nav_logout) {
            val context: Context = this@HomeActivity
            // After SPUser is cleared, the user is sent back to the opening page. If the cleared
            // store holds no user id, the check in onCreate redirects to login when this screen
            // opens again.
            SPUser.clear(context)
            startActivity(Intent(context, FirstPageActivity::class.java))
            finish()
        } else if (id == R.id.nav_profile) {
            val context: Context = this@HomeActivity
            // The profile item reopens the registration screen that matches the account type.
            if (SPUser.isCompany(context)) {
                startActivity(Intent(context, CompanyRegistrationActivity::class.java))
            } else {
                startActivity(Intent(context, IndividualRegistrationActivity::class.java))
            }
        } else if (id == R.id.nav_ratting) {
            // The market: scheme is handled by an installed store app. NO_HISTORY keeps that
            // screen out of the back stack once the user leaves it. NEW_DOCUMENT together with
            // MULTIPLE_TASK opens it in a task of its own.
            val uri = Uri.parse("market://details?id=$packageName")
            val mywebsite = Intent(Intent.ACTION_VIEW, uri)
            mywebsite.addFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY or
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT or
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK
            )
            try {
                startActivity(mywebsite)
            } catch (e: ActivityNotFoundException) {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW, Uri.parse(
                            "http://play.google.com/store/apps/details?id=$packageName"
                        )
                    )
                )
            }
        } else if (id == R.id.nav_refer_a_friend) {
            val sendIntent = Intent()
            // A plain-text ACTION_SEND without a chooser lets the system resolve which app
            // receives the referral message.
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.putExtra(
                Intent.EXTRA_TEXT,
                "Hey check out my app at: https://play.google.com/store/apps/details?id=com.elnerio.investments"
            )
            sendIntent.type = "text/plain"
            startActivity(sendIntent)
        }
        // Closing the drawer after each handled item means it is shut when the user comes back
        // from the started screen.
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.closeDrawer(GravityCompat.START)
        return true
    }

}
