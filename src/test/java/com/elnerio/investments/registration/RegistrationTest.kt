/*
 * Robolectric tests of company and individual sign-up and of the profile editing done through the
 * same forms. Each form builder fills every field with valid defaults, and a parameter breaks one
 * chosen field. submitAndFollow then builds whatever screen the form started, so sign-up can be
 * followed through to HomeActivity. Assertions compare three things: the server's user records in
 * Lending.server, what SPUser stored, and which Home views are visible. Each sign-up uses a unique
 * email, so it never collides with users registered earlier.
 */
package com.elnerio.investments.registration

import android.app.Activity
import android.view.View
import android.widget.EditText
import com.elnerio.investments.HomeActivity
import com.elnerio.investments.Lending
import com.elnerio.investments.R
import com.elnerio.investments.assertNothingSent
import com.elnerio.investments.idleUntil
import com.elnerio.investments.latestError
import com.elnerio.investments.latestToast
import com.elnerio.investments.nextStarted
import com.elnerio.investments.login.LoginActivity
import com.elnerio.investments.registration.company.CompanyRegistrationActivity
import com.elnerio.investments.registration.individual.IndividualRegistrationActivity
import com.elnerio.investments.tap
import com.elnerio.investments.type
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
class RegistrationTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A counter added to nanoTime keeps two addresses made within the same clock tick distinct.
     */
    private var emails = 0

    /** A valid address whose domain has a subdomain, digits, a hyphen and capitals. */
    private fun newEmail() = "new${System.nanoTime()}${emails++}@Mail.example-1.co.ke"

    /**
     * Each parameter breaks one check when changed. For example, title = false skips choosing Mr,
     * and confirm = "other" no longer matches "pass123".
     */
    private fun companyForm(email: String, mobile: String = "+254712345678", confirm: String = "pass123", title: Boolean = true) =
        Robolectric.buildActivity(CompanyRegistrationActivity::class.java).setup().get().apply {
            // Choosing Mr is what the sign-up test later expects to reach the server as gender
            // "Male".
            if (title) tap(R.id.rbCompanyRegMr)
            type(R.id.etCompanyRegFName, "John")
            type(R.id.etCompanyRegLName, "Smith")
            type(R.id.etCompanyRegEmail, email)
            type(R.id.etCompanyRegMobile, mobile)
            type(R.id.etCompanyRegIdNo, "22334455")
            type(R.id.etCompanyRegKRANo, "P051")
            // Choosing Partnership is expected to arrive on the server as type_of_company
            // "Partnership".
            tap(R.id.rbCompanyRegPartnership)
            type(R.id.etCompanyRegCompanyName, "Smith & Co")
            type(R.id.etCompanyRegCompanyAddress, "2 Market St")
            type(R.id.etCompanyRegCompanyPobox, "200")
            type(R.id.etCompanyRegCompanyPassword, "pass123")
            type(R.id.etCompanyRegCompanyCPassword, confirm)
        }

    private fun individualForm(email: String, mobile: String = "712345678") =
        Robolectric.buildActivity(IndividualRegistrationActivity::class.java).setup().get().apply {
            tap(R.id.rbIndRegMs)
            type(R.id.etIndRegFName, "Mary")
            type(R.id.etIndRegLName, "Wanjiru")
            tap(R.id.rbIndRegFemale)
            type(R.id.etIndRegEmail, email)
            type(R.id.etIndRegMobile, mobile)
            type(R.id.etIndRegIdNo, "87654321")
            type(R.id.etIndRegAddress, "3 Hill Rd")
            type(R.id.etIndRegPobox, "300")
            type(R.id.etIndRegKRANo, "A99")
            type(R.id.etIndRegPassword, "pass123")
            type(R.id.etIndRegCPassword, "pass123")
        }

    /** Submits, waits for the screen to close and opens the screen it started. */
    private fun submitAndFollow(activity: Activity, submit: Int): Activity {
        // Taps submit, waits until the form is finishing, then takes the intent it started.
        activity.tap(submit)
        idleUntil { activity.isFinishing }
        val next = shadowOf(activity).nextStartedActivity
        // Class.forName returns Class<*>, so the cast is unchecked. The started intent is passed
        // on, so its extras reach the new activity. The `!!` fails the test if the intent names no
        // component.
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
    }

    /**
     * Only VISIBLE counts as shown; INVISIBLE and GONE both count as hidden.
     */
    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun newCompanySignsUpAndLandsOnHomeWithTheCompanyProducts() {
        val email = newEmail()
        val home = submitAndFollow(companyForm(email), R.id.btnCompanyRegCompanySubmit)
        assertTrue(home is HomeActivity)
        // The record is found by the unique email. first throws if sign-up never reached the
        // server.
        val user = Lending.server.users.first { it["email"] == email }
        assertEquals("1", user["user_type"])
        assertEquals("Partnership", user["type_of_company"])
        assertEquals("Male", user["gender"])
        assertEquals(user["user_id"], SPUser.getUserId(app))
        assertEquals("Smith & Co", SPUser.getString(app, SPUser.COMPANY))
        // A company user sees the company products. btnPersonalLoan and llI1 must stay hidden.
        assertTrue(home.shown(R.id.btnBillsDiscounting) && home.shown(R.id.btnInsurancePremiumFinance))
        assertFalse(home.shown(R.id.btnPersonalLoan) || home.shown(R.id.llI1))
    }

    @Test
    fun newIndividualSignsUpAndLandsOnHomeWithTheIndividualProducts() {
        val email = newEmail()
        val home = submitAndFollow(individualForm(email), R.id.btnIndRegSubmit)
        assertTrue(home is HomeActivity)
        assertEquals("2", Lending.server.users.first { it["email"] == email }["user_type"])
        assertEquals("Female", SPUser.getString(app, SPUser.GENDER))
        assertTrue(SPUser.isIndividual(app))
        assertTrue(home.shown(R.id.btnPersonalLoan) && home.shown(R.id.btnInsurancePremiumFinanceIndividual))
        assertFalse(home.shown(R.id.btnBillsDiscounting) || home.shown(R.id.llC1))
    }

    @Test
    fun firstFailingCheckOfEachFormShowsItsMessageAndSendsNothing() {
        // Each form is wrapped in a lambda, so it is built only when its case runs. The individual
        // form's last case shows that it checks the mobile the same way as the company form.
        val cases = listOf(
            { companyForm(newEmail(), title = false) } to R.string.please_select_title,
            { companyForm("") } to R.string.please_enter_email,
            { companyForm("john@") } to R.string.please_enter_valid_email,
            { companyForm(newEmail(), mobile = "0712345678") } to R.string.please_enter_valid_mobile_no,
            { companyForm(newEmail(), confirm = "other") } to R.string.password_not_matched,
            { individualForm(newEmail(), mobile = "0712345678") } to R.string.please_enter_valid_mobile_no
        )
        for ((form, message) in cases) {
            val activity = form()
            // The submit button is chosen from the form's class, because the two forms use
            // different ids.
            assertNothingSent { activity.tap(if (activity is CompanyRegistrationActivity) R.id.btnCompanyRegCompanySubmit else R.id.btnIndRegSubmit) }
            assertEquals(app.getString(message), latestError())
        }
    }

    @Test
    fun anEmailAlreadyRegisteredIsRefused() {
        // The `!!` fails fast if the Lending user of type "2" has no email.
        val taken = Lending.registeredUser("2")["email"]!!
        val activity = individualForm(taken)
        activity.tap(R.id.btnIndRegSubmit)
        idleUntil { latestToast() != null }
        assertEquals("This email is already registered", latestToast())
        assertFalse(activity.isFinishing)
        assertEquals("", SPUser.getUserId(app))
    }

    @Test
    fun profileFormsOpenFilledWithTheEmailLockedAndEditsAreStored() {
        // Runs the same checks for both user types: "1" opens the company form and "2" opens the
        // individual form.
        for ((type, screen) in listOf("1" to CompanyRegistrationActivity::class.java, "2" to IndividualRegistrationActivity::class.java)) {
            val user = Lending.registeredUser(type)
            // Signing the user in first lets HomeActivity open with that user, so its drawer
            // offers the profile entry.
            Lending.signIn(user)
            val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
            // Fires the drawer item's action as if it had been tapped, without opening the drawer.
            home.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_profile, 0)
            val intent = shadowOf(home).nextStartedActivity
            assertEquals(screen.name, intent.component!!.className)

            // Building the form with Home's intent passes on whatever extras put it in profile
            // mode.
            val form = Robolectric.buildActivity(screen, intent).setup().get()
            // Both forms follow the pattern "et" + prefix + field. For example, type "2" gives
            // "etIndRegEmail", which id() resolves at run time.
            val prefix = if (type == "1") "CompanyReg" else "IndReg"
            val email = form.findViewById<EditText>(id("et${prefix}Email"))
            assertEquals(user["email"], email.text.toString())
            assertFalse(email.isEnabled)
            assertEquals("Doe", form.findViewById<EditText>(id("et${prefix}LName")).text.toString())
            assertEquals(user["phone_number"], form.findViewById<EditText>(id("et${prefix}Mobile")).text.toString())
            val passwords = if (type == "1") listOf("tilCompanyRegCompanyPassword", "tilCompanyRegCompanyCPassword")
            else listOf("tilIndRegPassword", "tilIndRegCPassword")
            // In profile mode both password fields must be GONE, so the stored password cannot be
            // changed here.
            for (password in passwords) assertEquals(View.GONE, form.findViewById<View>(id(password)).visibility)

            form.type(id("et${prefix}FName"), "Janet")
            form.tap(if (type == "1") R.id.btnCompanyRegCompanySubmit else R.id.btnIndRegSubmit)
            idleUntil { form.isFinishing }
            // The user map is the server record itself, so the edit must land there in place. The
            // password must stay "secret1".
            assertEquals("Janet", user["first_name"])
            assertEquals("secret1", user["password"])
            assertEquals("Janet", SPUser.getString(app, SPUser.FIRST_NAME))
            // Saving a profile closes the form without starting another screen.
            assertEquals(null, form.nextStarted())
        }
    }

    @Test
    fun aStatus3ReplyOpensLoginAndClosesTheScreen() {
        // Copies the user with user_id replaced by "gone", an id the test expects the server to
        // refuse as an ended session.
        Lending.signIn(Lending.registeredUser("2") + ("user_id" to "gone"))
        val form = Robolectric.buildActivity(IndividualRegistrationActivity::class.java).setup().get()
        // The form is submitted unchanged; only the unknown id matters here.
        form.tap(R.id.btnIndRegSubmit)
        idleUntil { form.isFinishing }
        assertEquals(LoginActivity::class.java.name, form.nextStarted())
        assertEquals("Your session has ended, please log in again", latestToast())
    }

    /**
     * getIdentifier returns 0 for an unknown name. findViewById then yields null, and the caller's
     * next access fails.
     */
    private fun id(name: String) = app.resources.getIdentifier(name, "id", app.packageName)
}
