/*
 * Runs a hire purchase loan application screen in which the user fills in loan details and
 * guarantors and attaches up to four documents, which are then sent to the server as one multipart
 * request. Each document button records which slot is being filled in currentType before opening
 * the file chooser. The chooser result comes back through setPath, which uses that same
 * currentType to store the path. On submit, validateInput gates the request, and only the slots
 * holding a path become file parts.
 */
package com.elnerio.investments.individual

import android.os.Bundle
import android.widget.RadioButton

import com.elnerio.investments.ParentActivity
import com.elnerio.investments.R
import com.elnerio.investments.util.Common
import com.elnerio.investments.util.ImageUtils
import com.elnerio.investments.util.SPUser
import com.elnerio.investments.util.Urls
import com.belverix.network.CustomHttpClient
import kotlinx.android.synthetic.main.activity_i_hire_purchase.*

class IHirePurchaseActivity : ParentActivity() {

    // Tags for the document slots; they are only compared against currentType and are never sent
    // to the server.
    private val PAY_SLIP = "pay_slip"
    private val KRA_CERTIFICATE = "kra_certificate"
    private val QUOTATION = "quotation"
    private val ID = "id"

    // An empty string means no file was picked for that slot, and submitForm leaves out any slot
    // that is still empty.
    private var paySlip = ""
    private var kraCertificate = ""
    private var quotation = ""
    private var uploadId = ""
    // Set by a button tap before chooseFile and read later in setPath, so it must hold the slot
    // that was tapped last; while it is still empty, setPath stores nothing.
    var currentType = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_i_hire_purchase)
        initListners()
        initValues()
    }

    private fun initListners() {
        btnIHirePurchaseId.setOnClickListener {
            currentType = ID
            tmpImageUtil = ImageUtils(this)
            // The chooser opens only when permissions are already granted; otherwise this tap only
            // asks for the permissions and does not open the chooser.
            if (tmpImageUtil.isPermissionsAllowed(permissions, true,
                            REQ_CAPTURE)) {
                chooseFile()
            } else {
                tmpImageUtil.requestRequiredPermissions(permissions,
                        tmpImageUtil.REQUEST_CODE)
            }
        }

        btnIHirePurchaseKra.setOnClickListener {
            currentType = KRA_CERTIFICATE
            tmpImageUtil = ImageUtils(this)
            if (tmpImageUtil.isPermissionsAllowed(permissions, true,
                            REQ_CAPTURE)) {
                chooseFile()
            } else {
                tmpImageUtil.requestRequiredPermissions(permissions,
                        tmpImageUtil.REQUEST_CODE)
            }
        }

        btnIHirePurchasePaySlip.setOnClickListener {
            currentType = PAY_SLIP
            tmpImageUtil = ImageUtils(this)
            if (tmpImageUtil.isPermissionsAllowed(permissions, true,
                            REQ_CAPTURE)) {
                chooseFile()
            } else {
                tmpImageUtil.requestRequiredPermissions(permissions,
                        tmpImageUtil.REQUEST_CODE)
            }
        }

        btnIHirePurchaseQuote.setOnClickListener {
            currentType = QUOTATION
            tmpImageUtil = ImageUtils(this)
            if (tmpImageUtil.isPermissionsAllowed(permissions, true,
                            REQ_CAPTURE)) {
                chooseFile()
            } else {
                tmpImageUtil.requestRequiredPermissions(permissions,
                        tmpImageUtil.REQUEST_CODE)
            }
        }

        btnIHirePurchaseSubmit.setOnClickListener {
            submitForm()
        }
    }

    private fun submitForm() {
        Common.hideKeyboard(etIHirePurchaseDuration)
        val context = this
        // The progress indicator is created before validation and is handed to the HTTP client
        // only when validation passes.
        val progress = Common.getProgress(context)

        // If any check fails, no request is made and the form keeps its contents.
        if (validateInput()) {
            val params = HashMap<String,String>()

            val rbFinancialId = rgIHirePurchaseOtherLoan.checkedRadioButtonId
            val rbFinancial = findViewById<RadioButton>(rbFinancialId)
            // Sends the visible label of the checked radio button, not its view id, so changing
            // the layout text changes the value the server receives.
            params["financial_institutions"] = rbFinancial.text.toString()

            val rbItemId = rgIHirePurchaseItemCondition.checkedRadioButtonId
            val rbItem = findViewById<RadioButton>(rbItemId)
            params["new_used"] = rbItem.text.toString()

            params["pin_number"] = etIHirePurchaseKRA.text.toString()
            // The email comes from the stored user preferences, not from a field on this form.
            params["email"] = SPUser.getString(context,SPUser.EMAIL)

            val rbCondId = rgIHirePurchasePurchaseCondition.checkedRadioButtonId
            val rbCond = findViewById<RadioButton>(rbCondId)
            params["authorised_dealer"] = rbCond.text.toString()

            params["loan_amount"] = etIHirePurchaseLoanAmount.text.toString()
            params["deposit_amount"] = etIHirePurchaseDepositAmount.text.toString()
            params["duration"] = etIHirePurchaseDuration.text.toString()

            params["loan_guarantor_1_name"] = etIHirePurchaseName1.text.toString()
            params["loan_guarantor_1_id"] = etIHirePurchaseId1.text.toString()
            params["loan_guarantor_1_mobile"] = etIHirePurchaseMobile1.text.toString()

            params["loan_guarantor_2_name"] = etIHirePurchaseName2.text.toString()
            params["loan_guarantor_2_id"] = etIHirePurchaseId2.text.toString()
            params["loan_guarantor_2_mobile"] = etIHirePurchaseMobile2.text.toString()

            // Only documents the user actually picked are uploaded
            val files = HashMap<String,String>()
            // For example, if only the ID and the quotation were picked, just upload_id and
            // upload_official_quotation are attached.
            if(uploadId.isNotEmpty()) files["upload_id"] = uploadId
            if(paySlip.isNotEmpty()) files["upload_latest_payslip"] = paySlip
            if(kraCertificate.isNotEmpty()) files["upload_kra_certificate"] = kraCertificate
            if(quotation.isNotEmpty()) files["upload_official_quotation"] = quotation

            // The activity closes only from the success callback, and no failure callback is
            // supplied here.
            CustomHttpClient(this).executeMultipartHttp(Urls.INDIVIDUAL_HIRE_PURCHASE,params,files,progress,
                    CustomHttpClient.OnSuccess {
                        finish()
                    },
                    null)
        }
    }

    // Checks run in order and stop at the first failure, so only one error shows at a time. For
    // example, with the KRA PIN filled but the loan amount empty, the loan amount error is shown
    // and false is returned.
    private fun validateInput(): Boolean {
        // A checked id of -1 means no button in the group is selected; only this radio group is
        // checked here.
        if(rgIHirePurchaseOtherLoan.checkedRadioButtonId == -1) {
            Common.showError(this, getString(R.string.please_select_do_you_currently_have_other_loans_facilities_with_other_financial_institutions))
            return false
        }

        if (etIHirePurchaseKRA.text.isEmpty()){
            Common.showError(this, getString(R.string.please_enter_kra_pin_number))
            return false
        }
        if (etIHirePurchaseLoanAmount.text.isEmpty()){
            Common.showError(this, getString(R.string.please_enter_hire_purchase_loan_amount))
            return false
        }
        if (etIHirePurchaseDepositAmount.text.isEmpty()){
            Common.showError(this, getString(R.string.please_enter_deposit_amount))
            return false
        }
        if (etIHirePurchaseDuration.text.isEmpty()){
            Common.showError(this, getString(R.string.please_enter_duration_applied_for_in_months))
            return false
        }
        if (etIHirePurchaseDuration.text.isEmpty()){
            Common.showError(this, getString(R.string.please_enter_duration_applied_for_in_days))
            return false
        }
        if (etIHirePurchaseName1.text.isEmpty()){
            Common.showError(this, getString(R.string.please_enter_loan_guarantor_1_name))
            return false
        }
        val context = this
        // These helpers return true when the value is invalid. Guarantor 1's ID and mobile are
        // treated as compulsory and guarantor 2's as optional.
        if(Common.invalidCompulsaryLoanGuranterId(context,etIHirePurchaseId1.text.toString())) return false
        if(Common.invalidCompulsaryLoanGuranterMobile(context,etIHirePurchaseMobile1.text.toString())) return false
        if(Common.invalidOptionalLoanGuranterId(context,etIHirePurchaseId2.text.toString())) return false
        if(Common.invalidOptionalLoanGuranterMobile(context,etIHirePurchaseMobile2.text.toString())) return false

        return true
    }

    // Receives the chosen file path, shows it in the matching label and keeps it for upload.
    // Picking again for the same slot overwrites the earlier path, and only the branch equal to
    // currentType runs.
    override fun setPath(url: String) {
        if(currentType == ID){
            tvIHirePurchaseId.text = url
            uploadId = url
        }
        if(currentType == PAY_SLIP){
            tvIHirePurchasePaySlip.text = url
            paySlip = url
        }
        if(currentType == KRA_CERTIFICATE){
            tvIHirePurchaseKra.text = url
            kraCertificate = url
        }
        if(currentType == QUOTATION){
            tvIHirePurchaseQuote.text = url
            quotation = url
        }
    }

    // Called last in onCreate, after the listeners are set; it has no body, so it sets no initial
    // values.
    private fun initValues() {

    }
}
