/*
 * Collects a company hire-purchase loan application and posts it as a multipart request. Contact,
 * company and director fields are prefilled from stored user values. Each attach button records
 * its document slot in currentType, checks permissions through ImageUtils, then calls chooseFile.
 * setPath receives a path and stores it in whichever slot currentType names, so the type must be
 * set before a path arrives. submitForm validates the form, sends the text fields plus only the
 * non-empty file paths, and closes the screen on success.
 */
package com.elnerio.investments.company

import android.os.Bundle
import android.widget.RadioButton

import com.elnerio.investments.ParentActivity
import com.elnerio.investments.R
import com.elnerio.investments.util.Common
import com.elnerio.investments.util.ImageUtils
import com.elnerio.investments.util.SPUser
import com.elnerio.investments.util.Urls
import com.belverix.network.CustomHttpClient
import kotlinx.android.synthetic.main.activity_c_hire_purchase_loan.*

class CHirePurchaseLoanActivity : ParentActivity() {
    // Holds one of the four slot tags below, or empty before any attach button is pressed; while
    // empty, setPath stores nothing.
    var currentType = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before the other two calls, because the synthetic view properties
        // look their views up in it.
        setContentView(R.layout.activity_c_hire_purchase_loan)
        initListners()
        initValues()
    }

    // These tags are only compared in setPath to route a path to a slot; they are never sent to
    // the server.
    private val BALANCE_SHEET = "BalanceSheet"
    private val KRA_CERTIFICATE = "kra_certificate"
    private val BANK_STATEMENT = "bank_statement"
    private val QUOTATION = "quotation"
    // An empty string means no file is attached. validateInput requires quotation, balance sheet
    // and KRA certificate, while the bank statement is optional and only sent when set.
    private var balanceSheet = ""
    private var kraCertificate = ""
    private var bankStatement = ""
    private var quotation = ""
    private fun initListners() {
        // Each button makes a fresh ImageUtils, opens the chooser when permissions are already
        // granted, and otherwise requests them.
        btnCHirePurchaseBalanceSheet.setOnClickListener {
            currentType = BALANCE_SHEET
            tmpImageUtil = ImageUtils(this)
            if (tmpImageUtil.isPermissionsAllowed(permissions, true, REQ_CAPTURE)) {
                chooseFile()
            } else {
                tmpImageUtil.requestRequiredPermissions(
                    permissions,
                    tmpImageUtil.REQUEST_CODE
                )
            }
        }
        btnCHirePurchaseKra.setOnClickListener {
            currentType = KRA_CERTIFICATE
            tmpImageUtil = ImageUtils(this)
            if (tmpImageUtil.isPermissionsAllowed(permissions, true, REQ_CAPTURE)) {
                chooseFile()
            } else {
                tmpImageUtil.requestRequiredPermissions(
                    permissions,
                    tmpImageUtil.REQUEST_CODE
                )
            }
        }
        // Same flow as the other buttons, but this slot is not required by validateInput.
        btnCHirePurchaseBankStatement.setOnClickListener {
            currentType = BANK_STATEMENT
            tmpImageUtil = ImageUtils(this)
            if (tmpImageUtil.isPermissionsAllowed(permissions, true, REQ_CAPTURE)) {
                chooseFile()
            } else {
                tmpImageUtil.requestRequiredPermissions(permissions, tmpImageUtil.REQUEST_CODE)
            }
        }
        btnCHirePurchaseQuotation.setOnClickListener {
            currentType = QUOTATION
            tmpImageUtil = ImageUtils(this)
            if (tmpImageUtil.isPermissionsAllowed(permissions, true, REQ_CAPTURE)) {
                chooseFile()
            } else {
                tmpImageUtil.requestRequiredPermissions(permissions, tmpImageUtil.REQUEST_CODE)
            }
        }
        btnCHirePurchaseCompanySubmit.setOnClickListener {
            submitForm()
        }
    }

    private fun submitForm() {
        Common.hideKeyboard(etCHirePurchaseMobile)
        // The dialog is passed to executeMultipartHttp below.
        val progressDialog = Common.getProgress(this)
        if (validateInput()) {
            val hashMap = HashMap<String, String>()
            hashMap["contact_person_name"] = etCHirePurchaseContactPersonName.text.toString()
            hashMap["company_business_name"] = etCHirePurchaseCompanyName.text.toString()
            // The posted value is the visible label of the checked button, so editing the label
            // strings changes what the server receives.
            hashMap["type_of_entity"] =
                findViewById<RadioButton>(rgCHirePurchaseType.checkedRadioButtonId).text.toString()
            hashMap["description"] = etCHirePurchaseBriefDesc.text.toString()
            hashMap["new_used"] =
                findViewById<RadioButton>(rgCHirePurchaseNewOrUser.checkedRadioButtonId).text.toString()
            hashMap["pin_number"] = etCHirePurchaseKRA.text.toString()
            hashMap["authorised_dealer"] =
                findViewById<RadioButton>(rgCHirePurchaseAuthorised.checkedRadioButtonId).text.toString()
            hashMap["loan_amount"] = etCHirePurchaseLoanAmount.text.toString()
            hashMap["deposit_amount"] = etCHirePurchaseDepositAmount.text.toString()
            hashMap["duration"] = etCHirePurchaseDuration.text.toString()
            hashMap["turnover"] = etCHirePurchaseTurnover.text.toString()
            hashMap["receivables_encumbered"] =
                findViewById<RadioButton>(rgCHirePurchaseReceivablesEncumbered.checkedRadioButtonId).text.toString()
            hashMap["director_name"] = etCHirePurchaseName.text.toString()
            hashMap["director_mobile"] = etCHirePurchaseMobile.text.toString()
            // The email comes from the stored user values, since the form has no email field.
            hashMap["email"] = SPUser.getString(this, SPUser.EMAIL)
            // Keys are the server's upload field names. Only non-empty paths are added, so an
            // unattached bank statement is left out entirely.
            val fileList = HashMap<String, String>()
            if (quotation.isNotEmpty()) fileList["upload_quotation"] = quotation
            if (balanceSheet.isNotEmpty()) fileList["upload_balance_sheet"] = balanceSheet
            if (kraCertificate.isNotEmpty()) fileList["upload_kra_certificate"] = kraCertificate
            if (bankStatement.isNotEmpty()) fileList["upload_bank_statement"] = bankStatement
            val customHttpClient = CustomHttpClient(this)
            customHttpClient.executeMultipartHttp(
                Urls.COMPANY_HIRE_PURCHASE,
                hashMap, fileList, progressDialog,
                object : CustomHttpClient.OnSuccess {
                    // Any success closes the screen; the result text is ignored.
                    override fun onSucess(result: String) {
                        finish()
                    }

                },
                null
            )
        }
    }

    // Checks run in a fixed order and show only the first failing message. Contact person name,
    // description, turnover and the new/used and dealer choices are not checked.
    private fun validateInput(): Boolean {
        var isValid = false
        if (etCHirePurchaseCompanyName.text.isEmpty()) {
            Common.showError(this, getString(R.string.please_enter_company_name))
        } else if (rgCHirePurchaseType.checkedRadioButtonId == -1) {
            Common.showError(this, getString(R.string.please_select_type_of_company))
        } else if (etCHirePurchaseKRA.text.isEmpty()) {
            Common.showError(this, getString(R.string.please_enter_company_kra_pin_number))
        } else if (etCHirePurchaseLoanAmount.text.isEmpty()) {
            Common.showError(this, getString(R.string.please_enter_loan_amount))
        } else if (etCHirePurchaseDepositAmount.text.isEmpty()) {
            Common.showError(this, getString(R.string.please_enter_deposit_amount))
        } else if (etCHirePurchaseDuration.text.isEmpty()) {
            Common.showError(this, getString(R.string.please_enter_duration_applied_for_in_months))
        } else if (rgCHirePurchaseReceivablesEncumbered.checkedRadioButtonId == -1) {
            Common.showError(
                this,
                getString(R.string.please_select_are_your_receivables_encumbered_to_another_lender)
            )
        } else if (quotation.isEmpty()) {
            Common.showError(this, getString(R.string.please_upload_quotation))
        } else if (balanceSheet.isEmpty()) {
            Common.showError(
                this,
                getString(R.string.please_upload_latest_audited_company_balance_sheet)
            )
        } else if (kraCertificate.isEmpty()) {
            Common.showError(
                this, getString(R.string.please_upload_kra_certificate_or_take_photo)
            )
        } else if (etCHirePurchaseName.text.isEmpty()) {
            Common.showError(this, getString(R.string.please_enter_name))
        } else if (etCHirePurchaseMobile.text.isEmpty()) {
            Common.showError(this, getString(R.string.please_enter_mobile_no))
        } else if (etCHirePurchaseMobile.text.toString().replace("+254", "").replace("+", "")
                .length != 9
        ) {
            // Reached when the number, after removing "+254" and then any "+", is not 9
            // characters. For example, "+254712345678" becomes "712345678" and passes, while
            // "0712345678" stays at 10 characters and fails. "254712345678" has no "+", so it
            // stays at 12 characters and fails.
            Common.showError(this, getString(R.string.please_enter_valid_mobile_no))
        } else {
            isValid = true
        }
        return isValid
    }

    private fun initValues() {
        // Uses the first and last name joined by a space, the same value used for the director
        // name below.
        etCHirePurchaseContactPersonName.setText(
            SPUser.getString(this, SPUser.FIRST_NAME) + " " + SPUser.getString(
                this,
                SPUser.LAST_NAME
            )
        )
        etCHirePurchaseCompanyName.setText(SPUser.getString(this, SPUser.COMPANY))
        // The stored company type is lowercased and matched against three labels to preselect a
        // radio button. Any other value leaves none checked, so validateInput will ask for a type.
        val typeOfCompany = SPUser.getString(this, SPUser.TYPE_OF_COMPANY).toLowerCase()
        when (typeOfCompany) {
            "partnership" -> {
                findViewById<RadioButton>(R.id.rbCHirePurchasePartnership).isChecked = true
            }
            "limited company" -> {
                findViewById<RadioButton>(R.id.rbCHirePurchaseLimitedCompany).isChecked = true
            }
            "sole proprietor" -> {
                findViewById<RadioButton>(R.id.rbCHirePurchaseSoleProprietor).isChecked = true
            }
        }
        // The stored phone number prefilled here must still pass the 9-digit check in
        // validateInput.
        etCHirePurchaseMobile.setText(SPUser.getString(this, SPUser.PHONE_NUMBER))
        etCHirePurchaseName.setText(
            SPUser.getString(
                this,
                SPUser.FIRST_NAME
            ) + " " + SPUser.getString(this, SPUser.LAST_NAME)
        )
    }

    // Shows the path in the slot's label and keeps it for submitForm. Only the slot matching
    // currentType is updated, and choosing again for the same slot overwrites the earlier path.
    override fun setPath(url: String) {
        if (currentType == QUOTATION) {
            tvCHirePurchaseQuotation.text = url
            quotation = url
        }
        if (currentType == BALANCE_SHEET) {
            tvCHirePurchaseBalanceSheet.text = url
            balanceSheet = url
        }
        if (currentType == KRA_CERTIFICATE) {
            tvCHirePurchaseKra.text = url
            kraCertificate = url
        }
        if (currentType == BANK_STATEMENT) {
            tvCHirePurchaseBankStatement.text = url
            bankStatement = url
        }
    }
}
