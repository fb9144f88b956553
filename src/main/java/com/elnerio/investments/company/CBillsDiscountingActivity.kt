/*
 * Collects a bill-discounting application for a company and sends it as a multipart request. When
 * the screen is created, initValues prefills the company, entity type, name and phone from SPUser.
 * Each of the three upload buttons sets currentType and then calls chooseFile if permissions
 * allow. The overridden setPath stores the path it receives in the slot that currentType names.
 * Submitting runs validateInput, builds a text map and a file map, and posts both to
 * Urls.COMPANY_BILL_DISCOUNT, closing the screen on success.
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
import kotlinx.android.synthetic.main.activity_c_bills_discounting.*

class CBillsDiscountingActivity : ParentActivity() {

    // Tags held in currentType. setPath compares against them by equality, so the three values
    // must stay distinct.
    private val BALANCE_SHEET = "BalanceSheet"
    private val KRA_CERTIFICATE = "kra_certificate"
    private val BANK_STATEMENT = "bank_statement"

    // An empty string means no file has been chosen yet. validateInput and submitForm both test
    // for exactly that.
    private var balanceSheet = ""
    private var kraCertificate = ""
    private var bankStatement = ""

    // An upload button sets this before chooseFile so that setPath knows which slot the next path
    // fills. It keeps its last value between picks.
    var currentType: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_c_bills_discounting)

        initListners()
        initValues()
    }

    private fun initListners() {
        btnCBillDisBalanceSheet.setOnClickListener {
            currentType = BALANCE_SHEET
            // A new ImageUtils is assigned to the inherited tmpImageUtil on every click, so the
            // permission check and request go through a fresh instance each time.
            tmpImageUtil = ImageUtils(this)
            // The picker opens only when the permissions are already allowed. Otherwise the click
            // only requests them.
            if (tmpImageUtil.isPermissionsAllowed(permissions, true, REQ_CAPTURE)) {
                chooseFile()
            } else {
                tmpImageUtil.requestRequiredPermissions(
                        permissions,
                        tmpImageUtil.REQUEST_CODE
                )
            }
        }
        btnCBillDisKra.setOnClickListener {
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
        btnCBillDisBankStatement.setOnClickListener {
            currentType = BANK_STATEMENT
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
        btnCBillDisCompanySubmit.setOnClickListener {

            // Do form submission
            submitForm()
        }
    }

    // If validateInput fails, nothing is sent and only its error message appears.
    private fun submitForm() {
        // Hide Keyboard
        Common.hideKeyboard(etCBillDisMobile)

        // Progress Dialog
        val progressDialog = Common.getProgress(this)

        // Validate Form
        if (validateInput()) {

            // Prepare Data Map
            val dataMap: HashMap<String, String> = HashMap()

            // Company Name
            dataMap["company_name"] = etCBillDisCompanyName.text.toString()

            // Type of Entity
            val checkedId = rgCBillDisType.checkedRadioButtonId
            // validateInput has already rejected the -1 "nothing checked" id, so checkedId refers
            // to a selected button in this layout.
            val rbCBillDisType = findViewById<RadioButton>(checkedId)
            dataMap["type_of_entity"] = rbCBillDisType.text.toString()

            // Brief Description
            dataMap["description"] = etCBillDisBriefDesc.text.toString()

            // Duration
            dataMap["duration"] = etCBillDisDuration.text.toString()

            // Turnover
            dataMap["turnover"] = etCBillDisTurnover.text.toString()

            // Are Your Receivables encumbered to another Lender?
            val checkedIdEncumbered = rgCBillDisReceivablesEncumbered.checkedRadioButtonId
            // Same reasoning as the entity type: validateInput guarantees that a choice was made
            // in this group.
            val rbCBillDisReceivablesEncumbered = findViewById<RadioButton>(checkedIdEncumbered)
            dataMap["receivables_encumbered"] = rbCBillDisReceivablesEncumbered.text.toString()

            // Details of customers you wish to discount invoices
            dataMap["details_of_customers"] = etCBillDisDetailsOfCustomers.text.toString()

            // Name
            dataMap["director_name"] = etCBillDisName.text.toString()

            // Mobile No
            dataMap["director_mobile"] = etCBillDisMobile.text.toString()

            // Email
            dataMap["email"] = SPUser.getString(this, SPUser.EMAIL)

            // Files Map
            val fileMap: HashMap<String, String> = HashMap()

            // validateInput requires the balance sheet and the KRA certificate, so those two
            // checks always pass here. The bank statement is optional and is left out of the
            // request instead of being sent empty.
            if (balanceSheet.isNotEmpty()) {
                fileMap["balance_sheet"] = balanceSheet
            }

            if (kraCertificate.isNotEmpty()) {
                fileMap["kra_certificate"] = kraCertificate
            }

            if (bankStatement.isNotEmpty()) {
                fileMap["upload_bank_statement"] = bankStatement
            }

            // The progress dialog is handed to the client. On success the activity finishes, and
            // no failure callback is supplied.
            CustomHttpClient(this).executeMultipartHttp(Urls.COMPANY_BILL_DISCOUNT, dataMap, fileMap, progressDialog, CustomHttpClient.OnSuccess {
                finish()
            }, null)
        }
    }

    // Checks run in form order and stop at the first failure, so the user sees one error at a
    // time. The brief description, turnover and bank statement are not checked and may be
    // submitted empty.
    private fun validateInput(): Boolean {
        if (etCBillDisCompanyName.text.isEmpty()) {
            Common.showError(this, getString(R.string.please_enter_company_name))
            return false
        }
        if (rgCBillDisType.checkedRadioButtonId == -1){
            Common.showError(this, getString(R.string.please_select_type_of_company))
            return false
        }
        if (etCBillDisDuration.text.isEmpty()){
            Common.showError(this, getString(R.string.please_enter_duration_applied_for_in_months))
            return false
        }
        if (rgCBillDisReceivablesEncumbered.checkedRadioButtonId == -1){
            Common.showError(this, getString(R.string.please_select_are_your_receivables_encumbered_to_another_lender))
            return false
        }
        if (etCBillDisDetailsOfCustomers.text.isEmpty()){
            Common.showError(this, getString(R.string.please_enter_details_of_customers_you_wish_to_discount_invoices))
            return false
        }
        if (balanceSheet.isEmpty()){
            Common.showError(this, getString(R.string.please_upload_latest_audited_company_balance_sheet))
            return false
        }
        if (kraCertificate.isEmpty()){
            Common.showError(this, getString(R.string.please_upload_kra_certificate_or_take_photo))
            return false
        }
        if (etCBillDisName.text.isEmpty()){
            Common.showError(this, getString(R.string.please_enter_name))
            return false
        }
        if (etCBillDisMobile.text.isEmpty()){
            Common.showError(this, getString(R.string.please_enter_mobile_no))
            return false
        }
        // Strips "+254" and then any "+" before counting. For example, "+254712345678" becomes
        // "712345678" (9 characters) and passes, while "0712345678" stays at 10 characters and is
        // rejected.
        if (etCBillDisMobile.text.toString().replace("+254", "").replace("+","").length != 9) {
            Common.showError(this, getString(R.string.please_enter_valid_mobile_no))
            return false
        }
        return true
    }

    // Prefills the form from stored profile values. The type match ignores case, and a stored type
    // that matches none of the three options leaves the group unchecked, so validation forces the
    // user to pick one.
    private fun initValues() {
        // Company
        etCBillDisCompanyName.setText(SPUser.getString(this, SPUser.COMPANY))

        // Type of Entity
        when (SPUser.getString(this, SPUser.TYPE_OF_COMPANY).toLowerCase()) {
            "sole proprietor" -> rbCBillDisSoleProprietor.isChecked = true
            "partnership" -> rbCBillDisPartnership.isChecked = true
            "limited company" -> rbCBillDisLimitedCompany.isChecked = true
        }

        // Name
        etCBillDisName.setText(SPUser.getString(this, SPUser.FIRST_NAME) + " " + SPUser.getString(this, SPUser.LAST_NAME))

        // Phone Number
        etCBillDisMobile.setText(SPUser.getString(this, SPUser.PHONE_NUMBER))
    }

    // The path is routed only by currentType. If no button has been pressed, currentType is empty,
    // no branch matches and the path is ignored. A second pick for the same slot overwrites the
    // first.
    override fun setPath(url: String) {
        if (currentType == BALANCE_SHEET) {
            tvCBillDisBalanceSheet.text = url
            balanceSheet = url
        }
        if (currentType == KRA_CERTIFICATE) {
            tvCBillDisKra.text = url
            kraCertificate = url
        }
        if (currentType == BANK_STATEMENT) {
            tvCBillDisBankStatement.text = url
            bankStatement = url
        }
    }
}
