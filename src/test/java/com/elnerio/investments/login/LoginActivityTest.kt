/*
 * Robolectric tests of the login screen and the screens reached from it: each test builds its
 * activity fresh, drives views with type and tap, then checks the started screen, the shown error
 * or toast and what SPUser holds. Server-backed cases take a registered user of type "1" or "2"
 * from Lending and expect it to log in with "secret1". Before asserting on anything a reply
 * produces, these tests wait with idleUntil. Input checks that must fail before any request is
 * made are wrapped in assertNothingSent.
 */
package com.elnerio.investments.login

import android.content.Context
import android.net.ConnectivityManager
import com.elnerio.investments.HomeActivity
import com.elnerio.investments.Lending
import com.elnerio.investments.R
import com.elnerio.investments.assertNothingSent
import com.elnerio.investments.forgotpassword.ForgotPasswordActivity
import com.elnerio.investments.idleUntil
import com.elnerio.investments.latestError
import com.elnerio.investments.latestToast
import com.elnerio.investments.nextStarted
import com.elnerio.investments.registration.company.CompanyRegistrationActivity
import com.elnerio.investments.registration.individual.IndividualRegistrationActivity
import com.elnerio.investments.registration.option.RegisterOptionActivity
import com.elnerio.investments.tap
import com.elnerio.investments.type
import com.elnerio.investments.util.Common
import com.elnerio.investments.util.SPUser
import com.elnerio.investments.util.Urls
import com.belverix.network.CustomHttpClient
import org.json.JSONObject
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
class LoginActivityTest {

    /**
     * The application context is used to resolve string resources and to read back what SPUser
     * stored.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Builds a fully set-up LoginActivity, fills both fields and submits. It returns at once
     * without waiting for a reply, so each caller decides what to wait for.
     */
    private fun login(email: String, password: String): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.type(R.id.etLoginEmail, email)
        activity.type(R.id.etLoginPassword, password)
        activity.tap(R.id.btnLoginSubmit)
        return activity
    }

    @Test
    fun registeredUserLogsInStoresEveryDetailAndOpensHome() {
        val user = Lending.registeredUser("1")
        val activity = login(user.getValue("email"), "secret1")
        idleUntil { activity.isFinishing }
        assertEquals(HomeActivity::class.java.name, activity.nextStarted())
        // Every field of the user except the password must be stored in SPUser under the same key.
        // The key is also the assertion message, so a failure names the field.
        for ((key, value) in user) if (key != "password") assertEquals(key, value, SPUser.getString(app, key))
        assertTrue(SPUser.isCompany(app))
    }

    @Test
    fun firstFailingCheckShowsItsMessageAndSendsNothing() {
        // Each case breaks exactly one check, in form order: empty email, malformed email, then a
        // valid email with an empty password.
        for ((email, password, message) in listOf(
            Triple("", "x", R.string.please_enter_email),
            Triple("not-an-email", "x", R.string.please_enter_valid_email),
            Triple("a@example.com", "", R.string.please_enter_password)
        )) {
            // A new activity is built on each pass, so text typed in an earlier case cannot carry
            // over.
            assertNothingSent { login(email, password) }
            assertEquals(app.getString(message), latestError())
        }
    }

    @Test
    fun wrongPasswordShowsTheServerMessageAndStoresNothing() {
        val user = Lending.registeredUser("2")
        val activity = login(user.getValue("email"), "wrong")
        // The toast only appears after the reply arrives, so the test waits for it before
        // comparing.
        idleUntil { latestToast() != null }
        assertEquals("Invalid email or password", latestToast())
        // The user id stays empty because a refused login must not write to SPUser.
        assertEquals("", SPUser.getUserId(app))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun withoutNetworkNothingIsSentAndInternetIsAskedFor() {
        // Clearing the active network before the screen is built makes the connectivity check
        // fail.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        val user = Lending.registeredUser("2")
        // These are credentials that log in elsewhere, so only the missing network explains why
        // nothing is sent.
        assertNothingSent { login(user.getValue("email"), "secret1") }
        assertEquals("Please provide internet", latestToast())
        assertEquals("", SPUser.getUserId(app))
    }

    @Test
    fun forgotPasswordSendsTheResetForARegisteredEmailAndCloses() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.tap(R.id.tvLoginForgotPassword)
        assertEquals(ForgotPasswordActivity::class.java.name, login.nextStarted())

        val user = Lending.registeredUser("1")
        val activity = Robolectric.buildActivity(ForgotPasswordActivity::class.java).setup().get()
        // Submitting with the email field still empty must be refused locally.
        assertNothingSent { activity.tap(R.id.btnForgotSubmit) }
        assertEquals(app.getString(R.string.please_enter_email), latestError())
        activity.type(R.id.etForgotEmail, user.getValue("email"))
        activity.tap(R.id.btnForgotSubmit)
        idleUntil { activity.isFinishing }
        // The expected confirmation includes the address that was submitted.
        assertEquals("Password reset instructions were sent to ${user["email"]}", latestToast())
    }

    @Test
    fun aGetRequestSendsItsParametersAndHandsOnTheReply() {
        val user = Lending.registeredUser("1")
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val progress = Common.getProgress(activity)
        var reply: String? = null
        // A GET with the email as its only parameter and no error callback. The success callback
        // stores the raw reply text.
        CustomHttpClient(activity).executeHttp(Urls.FORGOT_PASSWORD, hashMapOf("email" to user.getValue("email")), progress,
            CustomHttpClient.OnSuccess { reply = it }, null, CustomHttpClient.Method.GET)
        idleUntil { reply != null }
        // The raw reply is parsed as JSON. Its message must match what the forgot-password screen
        // shows.
        assertEquals("Password reset instructions were sent to ${user["email"]}", JSONObject(reply!!).getString("message"))
        assertFalse(progress.isShowing)
    }

    @Test
    fun registerOptionsOpenTheCompanyFormTheIndividualFormOrLogin() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.tap(R.id.tvLoginRegisterHere)
        assertEquals(RegisterOptionActivity::class.java.name, login.nextStarted())
        // Each option must start its own screen and finish the options screen.
        for ((button, screen) in listOf(
            R.id.btnRegisterOptionAsCompany to CompanyRegistrationActivity::class.java,
            R.id.btnRegisterOptionAsInd to IndividualRegistrationActivity::class.java,
            R.id.tvRegisterOptionLogin to LoginActivity::class.java
        )) {
            // A fresh options screen is built for each case because the previous one was finished
            // by its tap.
            val options = Robolectric.buildActivity(RegisterOptionActivity::class.java).setup().get()
            options.tap(button)
            assertEquals(screen.name, options.nextStarted())
            assertTrue(options.isFinishing)
        }
    }
}
