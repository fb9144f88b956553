/*
 * Shows the login screen and, once the entered email and password pass local checks, sends them as
 * a POST request to Urls.LOGIN. onCreate sets the layout, then init wires the three click
 * handlers, and the submit handler calls login. On a successful response, every field of the
 * userDetails object is written through SPUser.setString, then HomeActivity opens and this
 * activity closes.
 */
package com.elnerio.investments.login

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.elnerio.investments.HomeActivity
import com.elnerio.investments.R
import com.elnerio.investments.forgotpassword.ForgotPasswordActivity
import com.elnerio.investments.registration.option.RegisterOptionActivity
import com.elnerio.investments.util.Common
import com.elnerio.investments.util.SPUser
import com.elnerio.investments.util.Urls
import com.belverix.network.CustomHttpClient
import java.util.HashMap
import kotlinx.android.synthetic.main.activity_login.*
import org.json.JSONObject

class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // init must run after setContentView because the synthetic view properties look up views
        // in the inflated layout.
        init()
    }

    private fun init() {
        tvLoginForgotPassword.setOnClickListener {
            // This activity stays open, so Back from the forgot-password screen returns here.
            startActivity(Intent(this,ForgotPasswordActivity::class.java))
        }

        tvLoginRegisterHere.setOnClickListener {
            startActivity(Intent(this,RegisterOptionActivity::class.java))
            // Finishing removes login from the back stack, so Back from registration does not
            // return here.
            finish()
        }

        btnLoginSubmit.setOnClickListener { login() }
    }

    private fun login() {
        Common.hideKeyboard(etLoginPassword)
        val progressDialog = Common.getProgress(this)
        // Nothing is sent when validation fails, since validateInput has already shown the reason.
        if(validateInput()) {
            val systemMap = HashMap<String,String>()
            systemMap["email"] = etLoginEmail.text.toString()
            systemMap["password"] = etLoginPassword.text.toString()
            CustomHttpClient(this)
                .executeHttp(
                    Urls.LOGIN,
                    systemMap,
                    progressDialog,
                    object : CustomHttpClient.OnSuccess {
                        override fun onSucess(result: String) {
                            val jsonObject = JSONObject(result).optJSONObject("userDetails")
                            // Each value is read with optString, so numbers or nested objects are
                            // stored in their string form.
                            for (key in jsonObject.keys()) {
                                SPUser.setString(this@LoginActivity,key,jsonObject.optString(key))
                            }
                            startActivity(Intent(this@LoginActivity,HomeActivity::class.java))
                            // Finishing keeps the user from navigating back to the login form
                            // after signing in.
                            finish()
                        }

                    },
                    null,
                    CustomHttpClient.Method.POST
                )
        }
    }

    /**
     * Checks stop at the first failure, so only one error shows. An empty email gets the
     * missing-email message rather than the format one, and the password is only checked for being
     * non-empty.
     */
    private fun validateInput(): Boolean {
        if (etLoginEmail.text.isEmpty()) {
            Common.showError(this,getString(R.string.please_enter_email))
            return false
        } else if (!Common.isValidEmail(etLoginEmail.text.toString())) {
            Common.showError(this,getString(R.string.please_enter_valid_email))
            return false
        } else if (etLoginPassword.text.isEmpty()) {
            Common.showError(this,getString(R.string.please_enter_password))
            return false
        }

        return true
    }
}
