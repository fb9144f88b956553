/*
 * Shows the registration choice screen, where each of three clickable views starts company
 * registration, individual registration or login. Every handler calls finish() right after
 * startActivity, so this screen leaves the back stack and Back from the next screen does not
 * return here.
 */
package com.elnerio.investments.registration.option

import android.content.Intent
import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton

import com.elnerio.investments.R
import com.elnerio.investments.login.LoginActivity
import com.elnerio.investments.registration.company.CompanyRegistrationActivity
import com.elnerio.investments.registration.individual.IndividualRegistrationActivity

/**
 * Each listener sets up its own navigation and keeps no state, so adding a new option only needs
 * another view id and target activity.
 */
class RegisterOptionActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register_option)

        findViewById<AppCompatButton>(R.id.btnRegisterOptionAsCompany).setOnClickListener {
            startActivity(Intent(this,CompanyRegistrationActivity::class.java))
            finish()
        }

        findViewById<AppCompatButton>(R.id.btnRegisterOptionAsInd).setOnClickListener {
            startActivity(Intent(this,IndividualRegistrationActivity::class.java))
            finish()
        }

        findViewById<TextView>(R.id.tvRegisterOptionLogin).setOnClickListener {
            startActivity(Intent(this,LoginActivity::class.java))
            finish()
        }
    }
}
