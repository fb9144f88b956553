/*
 * Shows a form that registers a new individual user or, when a user id is already stored, edits
 * that user's profile. onCreate wires the login link and submit button, then initValues fills the
 * form from SPUser and switches it into edit mode. On submit, register runs validateInput, builds
 * POST parameters and picks the endpoint from the stored user id. On success it copies every key
 * of the response's userDetails object into SPUser.
 */
package com.elnerio.investments.registration.individual

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RadioButton

import androidx.appcompat.app.AppCompatActivity

import com.elnerio.investments.HomeActivity
import com.elnerio.investments.R
import com.elnerio.investments.login.LoginActivity
import com.elnerio.investments.util.Common
import com.elnerio.investments.util.SPUser
import com.elnerio.investments.util.Urls
import com.belverix.network.CustomHttpClient

import kotlinx.android.synthetic.main.activity_individual_registration.*

import org.json.JSONObject

class IndividualRegistrationActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_individual_registration)

        // The login link replaces this screen, and finish removes it from the back stack.
        tvIndRegLogin.setOnClickListener {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }

        btnIndRegSubmit.setOnClickListener {
            register()
        }
        initValues()
    }

    // A logged-in user edits the stored profile instead of registering
    private fun initValues() {
        // A non-empty stored id is the one signal for edit mode, both here and for the endpoint
        // choice in register.
        if (SPUser.getUserId(this).isNotEmpty()) {
            val title = SPUser.getString(this, SPUser.USER_TITLE)
            // Stored values are matched against localized strings, so a stored title that matches
            // none leaves every title button unchecked, and validateInput then asks the user to
            // pick one.
            when (title) {
                getString(R.string.mr) -> rbIndRegMr.isChecked = true
                getString(R.string.mrs) -> rbIndRegMrs.isChecked = true
                getString(R.string.ms) -> rbIndRegMs.isChecked = true
                getString(R.string.miss) -> rbIndRegMiss.isChecked = true
            }
            etIndRegFName.setText(SPUser.getString(this, SPUser.FIRST_NAME))
            etIndRegMName.setText(SPUser.getString(this, SPUser.MIDDLE_NAME))
            etIndRegLName.setText(SPUser.getString(this, SPUser.LAST_NAME))
            val gender = SPUser.getString(this, SPUser.GENDER)
            if (gender == getString(R.string.male))
                rbIndRegMale.isChecked = true
            else if (gender == getString(R.string.female))
                rbIndRegFemale.isChecked = true
            etIndRegEmail.setText(SPUser.getString(this, SPUser.EMAIL))
            // The email is locked in edit mode because register also sends it as the username.
            etIndRegEmail.isEnabled = false
            etIndRegMobile.setText(SPUser.getString(this, SPUser.PHONE_NUMBER))
            etIndRegIdNo.setText(SPUser.getString(this, SPUser.ID_PASSPORT_NUMBER))
            etIndRegAddress.setText(SPUser.getString(this, SPUser.PHYSICAL_ADDRESS))
            etIndRegPobox.setText(SPUser.getString(this, SPUser.PO_BOX))
            etIndRegKRANo.setText(SPUser.getString(this, SPUser.PIN_NUMBER))

            btnIndRegSubmit.setText(R.string.update_profile)
            // The hidden password fields stay empty, which still passes validateInput because its
            // password checks apply only when no user id is stored.
            tilIndRegPassword.visibility = View.GONE
            tilIndRegCPassword.visibility = View.GONE
            llIndRegFooter.visibility = View.GONE
        }
    }

    private fun register() {
        Common.hideKeyboard(etIndRegCPassword)
        val progressDialog = Common.getProgress(this)
        if (validateInput(this)) {
            val params = HashMap<String, String>().apply {
                // validateInput has already rejected an unchecked group (id -1), so findViewById
                // finds a button here, and the button's visible label is what gets sent.
                put("title", findViewById<RadioButton>(rgIndRegTitle.checkedRadioButtonId).text.toString())
                put("first_name", etIndRegFName.text.toString())
                put("middle_name", etIndRegMName.text.toString())
                put("last_name", etIndRegLName.text.toString())
                put("gender", findViewById<RadioButton>(rgIndRegGender.checkedRadioButtonId).text.toString())
                put("email", etIndRegEmail.text.toString())
                put("phone_number", etIndRegMobile.text.toString())
                put("id_passport_number", etIndRegIdNo.text.toString())
                put("physical_address", etIndRegAddress.text.toString())
                put("po_box", etIndRegPobox.text.toString())
                put("pin_number", etIndRegKRANo.text.toString())
                // An individual account sends the company fields as blank strings.
                put("type_of_company", "")
                put("company_name", "")
                put("user_type", "individual")
                put("username", etIndRegEmail.text.toString())
                put("password", etIndRegPassword.text.toString())
                // In registration mode this is whatever getUserId returns for a missing id, while
                // the server gets the same parameter set in both modes.
                put("user_id", SPUser.getUserId(this@IndividualRegistrationActivity))
            }
            // For example, an empty stored id posts to INDIVIDUAL_REG, and an id such as "42"
            // posts to EDIT_COMPANY_PROFILE, which is the edit endpoint for individuals too.
            val url = if (SPUser.getUserId(this).isNullOrEmpty()) Urls.INDIVIDUAL_REG else Urls.EDIT_COMPANY_PROFILE
            CustomHttpClient(this).executeHttp(url, params, progressDialog, object : CustomHttpClient.OnSuccess {
                override fun onSucess(result: String) {
                    // Each userDetails entry is saved under its response key name, so initValues
                    // shows the new data only where those names equal the SPUser keys it reads.
                    val jsonUser = JSONObject(result).optJSONObject("userDetails")
                    jsonUser.keys().forEach {
                        SPUser.setString(this@IndividualRegistrationActivity, it, jsonUser.optString(it))
                    }
                    // Only a new registration opens HomeActivity. After an edit, finish just
                    // returns to the previous screen.
                    if (url == Urls.INDIVIDUAL_REG)
                        startActivity(Intent(this@IndividualRegistrationActivity, HomeActivity::class.java))
                    finish()
                }
            }, null, CustomHttpClient.Method.POST)
        }
    }

    /**
     * Checks run top to bottom, and the first failing one shows a single error and returns false,
     * so the user fixes one field at a time.
     */
    private fun validateInput(context: Context): Boolean {
        if (rgIndRegTitle.checkedRadioButtonId == -1) {
            Common.showError(context, getString(R.string.please_select_title))
            return false
        } else if (etIndRegFName.length() == 0) {
            Common.showError(context, getString(R.string.please_enter_first_name))
            return false
        } else if (etIndRegLName.length() == 0) {
            Common.showError(context, getString(R.string.please_enter_last_name))
            return false
        } else if (rgIndRegGender.checkedRadioButtonId == -1) {
            Common.showError(context, getString(R.string.please_select_gender))
            return false
        } else if (etIndRegEmail.length() == 0) {
            Common.showError(context, getString(R.string.please_enter_email))
            return false
        } else if (!Common.isValidEmail(etIndRegEmail.text.toString())) {
            Common.showError(context, getString(R.string.please_enter_valid_email))
            return false
        } else if (etIndRegMobile.length() == 0) {
            Common.showError(context, getString(R.string.please_enter_mobile_no))
            return false
        // Without the +254 country code the number must have 9 digits
        } else if (etIndRegMobile.text.toString().replace("+254", "").replace("+", "").length != 9) {
            Common.showError(context, getString(R.string.please_enter_valid_mobile_no))
            return false
        } else if (etIndRegIdNo.length() == 0) {
            Common.showError(context, getString(R.string.please_enter_id_passport))
            return false
        } else if (etIndRegAddress.length() == 0) {
            Common.showError(context, getString(R.string.please_enter_physical_address))
            return false
        } else if (etIndRegPobox.length() == 0) {
            Common.showError(context, getString(R.string.please_enter_pobox))
            return false
        } else if (etIndRegKRANo.length() == 0) {
            Common.showError(context, getString(R.string.please_enter_kra_pin))
            return false
        } else if (etIndRegPassword.length() == 0 && SPUser.getUserId(context).isNullOrEmpty()) {
            Common.showError(context, getString(R.string.please_enter_password))
            return false
        } else if (etIndRegCPassword.length() == 0 && SPUser.getUserId(context).isNullOrEmpty()) {
            Common.showError(context, getString(R.string.please_enter_confirm_password))
            return false
        } else if (etIndRegPassword.text.toString() != etIndRegCPassword.text.toString() && SPUser.getUserId(context).isNullOrEmpty()) {
            Common.showError(context, getString(R.string.password_not_matched))
            return false
        }
        return true
    }
}
