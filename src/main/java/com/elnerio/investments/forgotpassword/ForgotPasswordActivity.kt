/*
 * Lets a user ask for a password reset. The email field must be non-empty and well formed. It is
 * then sent as the "email" form field in a POST to Urls.FORGOT_PASSWORD, and the screen closes
 * once the success callback runs. The back text closes the screen without sending anything.
 */
package com.elnerio.investments.forgotpassword

import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import com.elnerio.investments.R
import com.elnerio.investments.util.Common
import com.elnerio.investments.util.Urls
import com.belverix.network.CustomHttpClient

class ForgotPasswordActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)
        findViewById<TextView>(R.id.tvForgotBack).setOnClickListener { finish() }
        findViewById<AppCompatButton>(R.id.btnForgotSubmit).setOnClickListener { forgot() }
    }

    /**
     * The request is built and sent only when validateInput passes. If validation fails, the error
     * has already been shown, so nothing else happens. The progress object from Common.getProgress
     * goes to the HTTP client with the request.
     */
    private fun forgot(){
        Common.hideKeyboard(findViewById(R.id.etForgotEmail))
        val progress = Common.getProgress(this)
        if (validateInput()){
            val map = HashMap<String, String>()
            map["email"] = findViewById<EditText>(R.id.etForgotEmail).text.toString()

            CustomHttpClient(this).executeHttp(
                Urls.FORGOT_PASSWORD,
                map,
                progress,
                object : CustomHttpClient.OnSuccess {
                    // Only the success path closes the screen, because the error callback below is
                    // passed as null.
                    override fun onSucess(result: String) {
                        finish()
                    }
                },
                null,
                CustomHttpClient.Method.POST)
        }
    }

    /**
     * The checks stop at the first failure, so an empty field shows only the missing-email message
     * and never the format message too.
     */
    private fun validateInput():Boolean{
        if (findViewById<EditText>(R.id.etForgotEmail).text.length == 0){
            Common.showError(this, getString(R.string.please_enter_email))
            return false
        }
        if (!Common.isValidEmail(findViewById<EditText>(R.id.etForgotEmail).text.toString())){
            Common.showError(this, getString(R.string.please_enter_valid_email))
            return false
        }
        return true
    }
}
