/*
 * Shows a company registration form that also serves as a profile editor, with the user id stored
 * in SPUser choosing the mode at every step. When an id is stored, initValues fills the fields
 * from saved preferences, locks the email, relabels the submit button and hides the password
 * fields and footer. On submit, register runs validateInput, builds a form map from the views and
 * POSTs it through CustomHttpClient to either the registration or the edit-profile URL. The
 * success callback copies each key of the returned "userDetails" object into SPUser, so the next
 * pre-fill shows the server's values.
 */
package com.elnerio.investments.registration.company

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton

import com.elnerio.investments.HomeActivity
import com.elnerio.investments.R
import com.elnerio.investments.login.LoginActivity
import com.elnerio.investments.util.Common
import com.elnerio.investments.util.SPUser
import com.elnerio.investments.util.Urls
import com.google.android.material.textfield.TextInputLayout
import com.belverix.network.CustomHttpClient

import org.json.JSONObject

class CompanyRegistrationActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_company_registration)

        // Starts LoginActivity and finishes this screen, so pressing back from the login screen
        // does not return to this form.
        findViewById<TextView>(R.id.tvCompanyRegCompanyLogin).setOnClickListener {
            startActivity(Intent(this@CompanyRegistrationActivity, LoginActivity::class.java))
            finish()
        }
        findViewById<AppCompatButton>(R.id.btnCompanyRegCompanySubmit).setOnClickListener {

            // All validation and the network call happen inside register; this click only triggers
            // it.
            register()

        }
        // Runs after the listeners are attached; it may change the submit button's label, but the
        // click listener set above stays in place.
        initValues()
    }

    private fun initValues() {
        // A non-empty stored user id means edit mode; with an empty id every field keeps its
        // layout default and the form acts as a fresh registration.
        if (SPUser.getUserId(this@CompanyRegistrationActivity).isNotEmpty()) {
            val title = SPUser.getString(this@CompanyRegistrationActivity, SPUser.USER_TITLE)
            // The stored title is compared with the localized title strings. A value matching none
            // of the four leaves the title group unchecked, so validateInput will reject the form
            // until the user picks one.
            if (title == getString(R.string.mr)) {
                findViewById<RadioButton>(R.id.rbCompanyRegMr).isChecked = true
            } else if (title == getString(R.string.mrs)) {
                findViewById<RadioButton>(R.id.rbCompanyRegMrs).isChecked = true
            } else if (title == getString(R.string.ms)) {
                findViewById<RadioButton>(R.id.rbCompanyRegMs).isChecked = true
            } else if (title == getString(R.string.miss)) {
                findViewById<RadioButton>(R.id.rbCompanyRegMiss).isChecked = true
            }
            findViewById<EditText>(R.id.etCompanyRegFName).setText(
                SPUser.getString(
                    this@CompanyRegistrationActivity,
                    SPUser.FIRST_NAME
                )
            )
            findViewById<EditText>(R.id.etCompanyRegMName).setText(
                SPUser.getString(
                    this@CompanyRegistrationActivity,
                    SPUser.MIDDLE_NAME
                )
            )
            findViewById<EditText>(R.id.etCompanyRegLName).setText(
                SPUser.getString(
                    this@CompanyRegistrationActivity,
                    SPUser.LAST_NAME
                )
            )
            findViewById<EditText>(R.id.etCompanyRegEmail).setText(
                SPUser.getString(
                    this@CompanyRegistrationActivity,
                    SPUser.EMAIL
                )
            )
            // Disabled so that, in edit mode, the email and the username that register copies from
            // it both stay the value loaded here.
            findViewById<EditText>(R.id.etCompanyRegEmail).isEnabled = false

            findViewById<EditText>(R.id.etCompanyRegMobile).setText(
                SPUser.getString(
                    this@CompanyRegistrationActivity,
                    SPUser.PHONE_NUMBER
                )
            )
            findViewById<EditText>(R.id.etCompanyRegCompanyName).setText(
                SPUser.getString(
                    this@CompanyRegistrationActivity,
                    SPUser.COMPANY
                )
            )

            findViewById<EditText>(R.id.etCompanyRegIdNo).setText(
                SPUser.getString(
                    this@CompanyRegistrationActivity,
                    SPUser.ID_PASSPORT_NUMBER
                )
            )
            findViewById<EditText>(R.id.etCompanyRegCompanyAddress).setText(
                SPUser.getString(
                    this@CompanyRegistrationActivity,
                    SPUser.PHYSICAL_ADDRESS
                )
            )
            findViewById<EditText>(R.id.etCompanyRegCompanyPobox).setText(
                SPUser.getString(
                    this@CompanyRegistrationActivity,
                    SPUser.PO_BOX
                )
            )
            findViewById<EditText>(R.id.etCompanyRegKRANo).setText(
                SPUser.getString(
                    this@CompanyRegistrationActivity,
                    SPUser.PIN_NUMBER
                )
            )

            // Matched against the localized company-type strings like the title above; an unknown
            // stored value leaves the type group unchecked, and validateInput then asks for a
            // selection.
            val typeCompany =
                SPUser.getString(this@CompanyRegistrationActivity, SPUser.TYPE_OF_COMPANY)
            if (typeCompany == getString(R.string.Sole_Proprietor)) {
                findViewById<RadioButton>(R.id.rbCompanyRegSoleProprietor).isChecked = true
            } else if (typeCompany == getString(R.string.Limited_Company)) {
                findViewById<RadioButton>(R.id.rbCompanyRegLimitedCompany).isChecked = true
            } else if (typeCompany == getString(R.string.Partnership)) {
                findViewById<RadioButton>(R.id.rbCompanyRegPartnership).isChecked = true
            }
            findViewById<AppCompatButton>(R.id.btnCompanyRegCompanySubmit).setText(R.string.update_profile)
            // The password fields are hidden in edit mode. validateInput skips its password checks
            // when a user id is stored, so these empty hidden fields do not block an update.
            findViewById<TextInputLayout>(R.id.tilCompanyRegCompanyPassword).visibility =
                View.GONE
            findViewById<TextInputLayout>(R.id.tilCompanyRegCompanyCPassword).visibility =
                View.GONE
            // The footer holding the login link is hidden in edit mode.
            findViewById<LinearLayout>(R.id.llCompanyRegFooter).visibility = View.GONE
        }
    }

    private fun register() {
        // hide the soft keyboard
        Common.hideKeyboard(findViewById(R.id.etCompanyRegCompanyCPassword))
        // progress dialog
        val progress = Common.getProgress(this@CompanyRegistrationActivity)
        if (validateInput()) {
            val map = HashMap<String, String>()
            // validateInput has already rejected a group with no checked button, so this id refers
            // to a real button and its label becomes the title text sent.
            val checkedTitle =
                findViewById<RadioButton>(findViewById<RadioGroup>(R.id.rgCompanyRegTitle).checkedRadioButtonId)
            map["title"] = checkedTitle.text.toString()
            map["first_name"] = findViewById<EditText>(R.id.etCompanyRegFName).text.toString()
            map["middle_name"] = findViewById<EditText>(R.id.etCompanyRegMName).text.toString()
            map["last_name"] = findViewById<EditText>(R.id.etCompanyRegLName).text.toString()
            // Gender is derived from the title alone: only Mr gives "Male", while Mrs, Ms and Miss
            // all give "Female".
            map["gender"] =
                if (findViewById<RadioGroup>(R.id.rgCompanyRegTitle).checkedRadioButtonId == R.id.rbCompanyRegMr) {
                    "Male"
                } else {
                    "Female"
                }
            map["email"] = findViewById<EditText>(R.id.etCompanyRegEmail).text.toString()
            map["phone_number"] = findViewById<EditText>(R.id.etCompanyRegMobile).text.toString()
            map["id_passport_number"] =
                findViewById<EditText>(R.id.etCompanyRegIdNo).text.toString()
            map["physical_address"] =
                findViewById<EditText>(R.id.etCompanyRegCompanyAddress).text.toString()
            map["po_box"] = findViewById<EditText>(R.id.etCompanyRegCompanyPobox).text.toString()
            map["pin_number"] = findViewById<EditText>(R.id.etCompanyRegKRANo).text.toString()

            val checkedType =
                findViewById<RadioButton>(findViewById<RadioGroup>(R.id.rgCompanyRegType).checkedRadioButtonId)

            map["type_of_company"] = checkedType.text.toString()
            map["company_name"] =
                findViewById<EditText>(R.id.etCompanyRegCompanyName).text.toString()
            map["user_type"] = "company"
            // the username is the same as the email address
            map["username"] = findViewById<EditText>(R.id.etCompanyRegEmail).text.toString()
            // The field is read in both modes; in edit mode it is hidden, so the value sent is
            // whatever it holds.
            map["password"] =
                findViewById<EditText>(R.id.etCompanyRegCompanyPassword).text.toString()
            // Sent in both modes; for a new registration the stored id is empty, so an empty
            // user_id goes out.
            map["user_id"] = SPUser.getUserId(this@CompanyRegistrationActivity)
            // no stored user id means a new registration, otherwise a profile update
            val url: String =
                if (SPUser.getUserId(this@CompanyRegistrationActivity).isEmpty()) Urls.COMPANY_REG
                else Urls.EDIT_COMPANY_PROFILE
            // The request is a POST of the map to the URL chosen above, with progress passed along
            // to the client.
            CustomHttpClient(this@CompanyRegistrationActivity).executeHttp(
                url,
                map,
                progress,
                object : CustomHttpClient.OnSuccess {
                    // optJSONObject returns null when "userDetails" is missing or is not an
                    // object, and the !! on the next line then throws instead of storing anything.
                    override fun onSucess(result: String) {
                        val userDetails = JSONObject(result)
                        val user = userDetails.optJSONObject("userDetails")
                        val keys = user!!.keys()
                        // Each value is saved under the response's own key name, and optString
                        // turns numbers and other types into text. initValues later reads these
                        // back through the SPUser key constants.
                        while (keys.hasNext()) {
                            val key = keys.next()
                            SPUser.setString(
                                this@CompanyRegistrationActivity,
                                key,
                                user.optString(key)
                            )
                        }
                        // Only a new registration opens HomeActivity. A profile update just
                        // finishes, returning to whatever screen opened this form.
                        if (url == Urls.COMPANY_REG) {
                            startActivity(
                                Intent(
                                    this@CompanyRegistrationActivity,
                                    HomeActivity::class.java
                                )
                            )
                        }
                        finish()
                    }
                }, null, CustomHttpClient.Method.POST
            )
        }
    }

    /**
     * Checks run in a fixed order, and the first failure shows its message and returns false, so
     * the user sees one error at a time. The empty checks use isEmpty, so text made only of spaces
     * passes them.
     */
    private fun validateInput(): Boolean {
        // check if title is selected or not
        if (findViewById<RadioGroup>(R.id.rgCompanyRegTitle).checkedRadioButtonId == -1) {
            Common.showError(this@CompanyRegistrationActivity, getString(R.string.please_select_title))
            // A title must be checked before anything else, because register reads the checked
            // button's text without a null check.
            return false
        }
        // check if first name is entered or not
        if (findViewById<EditText>(R.id.etCompanyRegFName).text.isEmpty()) {
            Common.showError(
                this@CompanyRegistrationActivity,
                getString(R.string.please_enter_first_name)
            )
            return false
        }
        // check if last name is entered or not
        if (findViewById<EditText>(R.id.etCompanyRegLName).text.isEmpty()) {
            Common.showError(
                this@CompanyRegistrationActivity,
                getString(R.string.please_enter_last_name)
            )
            return false
        }
        // check if the email is entered or not
        if (findViewById<EditText>(R.id.etCompanyRegEmail).text.isEmpty()) {
            Common.showError(
                this@CompanyRegistrationActivity,
                getString(R.string.please_enter_email)
            )
            return false
        }
        // validate if email is valid or not
        if (!Common.isValidEmail(findViewById<EditText>(R.id.etCompanyRegEmail).text.toString())) {
            Common.showError(
                this@CompanyRegistrationActivity,
                getString(R.string.please_enter_valid_email)
            )
            return false
        }
        // check if the mobile no is entered or not
        if (findViewById<EditText>(R.id.etCompanyRegMobile).text.isEmpty()) {
            Common.showError(
                this@CompanyRegistrationActivity,
                getString(R.string.please_enter_mobile_no)
            )
            return false
        }
        // validate if mobile no is valid or not
        val mobileNo =
            findViewById<EditText>(R.id.etCompanyRegMobile).text.toString().replace("+254", "")
                .replace("+", "")
        // Removes "+254" and then any "+" anywhere in the text before counting characters. For
        // example, "+254712345678" becomes "712345678" (9 characters, accepted), "0712345678"
        // stays at 10 (rejected), and "254712345678" stays at 12 (rejected). Digits are not
        // checked, so any 9 characters pass.
        if (mobileNo.length != 9) {
            Common.showError(
                this@CompanyRegistrationActivity,
                getString(R.string.please_enter_valid_mobile_no)
            )
            return false
        }
        // check if id/passport is entered or not
        if (findViewById<EditText>(R.id.etCompanyRegIdNo).text.isEmpty()) {
            Common.showError(
                this@CompanyRegistrationActivity,
                getString(R.string.please_enter_id_passport)
            )
            return false
        }
        // check if the pin number is entered or not
        if (findViewById<EditText>(R.id.etCompanyRegKRANo).text.isEmpty()) {
            Common.showError(
                this@CompanyRegistrationActivity,
                getString(R.string.please_enter_kra_pin)
            )
            return false
        }
        // check if the type of company is selected or not
        if (findViewById<RadioGroup>(R.id.rgCompanyRegType).checkedRadioButtonId == -1) {
            // The type group is checked here because register reads the checked type button's text
            // directly.
            Common.showError(
                this@CompanyRegistrationActivity,
                getString(R.string.please_select_type_of_company)
            )
            return false
        }

        // check if the company name is entered or not
        if (findViewById<EditText>(R.id.etCompanyRegCompanyName).text.isEmpty()) {
            Common.showError(
                this@CompanyRegistrationActivity,
                getString(R.string.please_enter_company_name)
            )
            return false
        }
        // check if the company address is entered or not
        if (findViewById<EditText>(R.id.etCompanyRegCompanyAddress).text.isEmpty()) {
            Common.showError(
                this@CompanyRegistrationActivity,
                getString(R.string.please_enter_company_address)
            )
            return false
        }
        // check if the company pobox is entered or not
        if (findViewById<EditText>(R.id.etCompanyRegCompanyPobox).text.isEmpty()) {
            Common.showError(
                this@CompanyRegistrationActivity,
                getString(R.string.please_enter_company_pobox)
            )
            return false
        }

        // check if the password is entered or not
        if (findViewById<EditText>(R.id.etCompanyRegCompanyPassword).text.isEmpty() && SPUser.getUserId(
                this@CompanyRegistrationActivity
            ).isEmpty()
        ) {
            // Reached only when the password is empty and no user id is stored. In edit mode the
            // hidden password fields are never required.
            Common.showError(
                this@CompanyRegistrationActivity,
                getString(R.string.please_enter_password)
            )
            return false
        }
        // check if the confirm password is entered or not
        if (findViewById<EditText>(R.id.etCompanyRegCompanyCPassword).text.isEmpty() && SPUser.getUserId(
                this@CompanyRegistrationActivity
            ).isEmpty()
        ) {
            // Like the password check above, this applies only to a new registration.
            Common.showError(
                this@CompanyRegistrationActivity,
                getString(R.string.please_enter_confirm_password)
            )
            return false
        }
        // check if password && confirm password are not same
        if (findViewById<EditText>(R.id.etCompanyRegCompanyPassword).text.toString() != findViewById<EditText>(
                R.id.etCompanyRegCompanyCPassword
            ).text.toString() && SPUser.getUserId(this@CompanyRegistrationActivity)
                .isEmpty()
        ) {
            // The mismatch check also runs only when no user id is stored. For a new registration,
            // both fields are already known to be non-empty here, so this only catches differing
            // text.
            Common.showError(
                this@CompanyRegistrationActivity,
                getString(R.string.password_not_matched)
            )
            return false
        }

        // Reaching this point means every check that applies to the current mode has passed, and
        // register goes on to build and send the request.
        return true
    }
}
