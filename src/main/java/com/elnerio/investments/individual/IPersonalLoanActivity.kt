/*
 * Collects a personal loan application made of two radio-group choices, an amount, two guarantors
 * and up to four document files, then sends it as one multipart request. Each of the four document
 * buttons records which slot it fills in currentType, then either calls chooseFile or requests
 * permissions, depending on a permission check. setPath writes a given path into the slot named by
 * currentType. Submit validates the fields, builds a text map and a file map, and closes the
 * activity once the request succeeds.
 */
package com.elnerio.investments.individual

import android.content.Context
import android.os.Bundle
import android.widget.RadioButton
import com.elnerio.investments.ParentActivity
import com.elnerio.investments.R
import com.elnerio.investments.util.Common
import com.elnerio.investments.util.ImageUtils
import com.elnerio.investments.util.SPUser
import com.elnerio.investments.util.Urls
import com.belverix.network.CustomHttpClient
import kotlinx.android.synthetic.main.activity_i_personal_loan.*

class IPersonalLoanActivity : ParentActivity() {

    // These keys are only compared inside this activity to tell which document button was pressed
    // last; none of them is sent to the server.
    private val PAY_SLIP = "pay_slip"
    private val KRA_CERTIFICATE = "kra_certificate"
    private val BANK_STATEMENT = "bank_statement"
    private val ID = "id"

    // Paths of the picked documents. An empty string means nothing has been picked, and submitForm
    // leaves that file out of the upload.
    private var paySlip = ""
    private var kraCertificate = ""
    private var bankStatement = ""
    private var idUpload = ""

    // Every document button sets this before opening the picker, and setPath reads it. If the user
    // presses another document button before a path arrives, the path is stored in the newer slot.
    // While it is still empty, setPath stores nothing.
    var currentType = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_i_personal_loan)
        initListners()
        initValues()
    }

    private fun initListners() {
        btnIPersonalLoanId.setOnClickListener {

            currentType = ID
            // A new ImageUtils is made on every click. When the check fails, permissions are
            // requested and chooseFile is not called from this click.
            tmpImageUtil = ImageUtils(this@IPersonalLoanActivity)
            if (tmpImageUtil.isPermissionsAllowed(
                    permissions,
                    true,
                    REQ_CAPTURE
                )
            ) {
                chooseFile()
            } else
                tmpImageUtil.requestRequiredPermissions(
                    permissions,
                    tmpImageUtil.REQUEST_CODE
                )

        }
        btnIPersonalLoanKra.setOnClickListener {

            currentType = KRA_CERTIFICATE
            tmpImageUtil = ImageUtils(this@IPersonalLoanActivity)
            if (tmpImageUtil.isPermissionsAllowed(
                    permissions,
                    true,
                    REQ_CAPTURE
                )
            ) {
                chooseFile()
            } else
                tmpImageUtil.requestRequiredPermissions(
                    permissions,
                    tmpImageUtil.REQUEST_CODE
                )

        }
        btnIPersonalLoanPaySlip.setOnClickListener {

            currentType = PAY_SLIP
            tmpImageUtil = ImageUtils(this@IPersonalLoanActivity)
            if (tmpImageUtil.isPermissionsAllowed(
                    permissions,
                    true,
                    REQ_CAPTURE
                )
            ) {
                chooseFile()
            } else
                tmpImageUtil.requestRequiredPermissions(
                    permissions,
                    tmpImageUtil.REQUEST_CODE
                )

        }
        btnIPersonalLoanBankStatement.setOnClickListener {

            currentType = BANK_STATEMENT
            tmpImageUtil = ImageUtils(this@IPersonalLoanActivity)
            if (tmpImageUtil.isPermissionsAllowed(
                    permissions,
                    true,
                    REQ_CAPTURE
                )
            ) {
                chooseFile()
            } else
                tmpImageUtil.requestRequiredPermissions(
                    permissions,
                    tmpImageUtil.REQUEST_CODE
                )

        }
        btnIPersonalLoanSubmit.setOnClickListener {

            submitForm()

        }
    }

    private fun submitForm() {

        Common.hideKeyboard(etIPersonalLoanAmount)

        val context: Context = this@IPersonalLoanActivity

        // The dialog is created before validation runs. Its only use is being passed to
        // executeMultipartHttp.
        val ringProgressDialog = Common.getProgress(context)

        if (!validateInput())
            return

        val map = HashMap<String, String>()

        // validateInput has already turned away a checked id of -1 for both groups, so a checked
        // button exists here. Its visible label text is sent, not its id.
        map["financial_institutions"] =
            findViewById<RadioButton>(rgIPersonalOtherLoan.checkedRadioButtonId).text.toString()

        map["loan_reason"] =
            findViewById<RadioButton>(rgIPersonalLoanReason.checkedRadioButtonId).text.toString()

        map["loan_amount"] = etIPersonalLoanAmount.text.toString()

        // The email comes from the stored user data, not from a field on this form.
        map["email"] = SPUser.getString(context, SPUser.EMAIL)

        map["loan_guarantor_1_name"] = etIPersonalLoanName1.text.toString()
        map["loan_guarantor_1_id"] = etIPersonalLoanId1.text.toString()
        map["loan_guarantor_1_mobile"] = etIPersonalLoanMobile1.text.toString()

        // The second guarantor's fields are always sent, even when empty, because their checks
        // allow blank values.
        map["loan_guarantor_2_name"] = etIPersonalLoanName2.text.toString()
        map["loan_guarantor_2_id"] = etIPersonalLoanId2.text.toString()
        map["loan_guarantor_2_mobile"] = etIPersonalLoanMobile2.text.toString()

        // Only the documents the user has picked are uploaded
        val mapFiles = HashMap<String, String>()

        if (idUpload.isNotEmpty()) {
            mapFiles.put("upload_id", idUpload)
        }
        if (paySlip.isNotEmpty()) {
            mapFiles.put("upload_latest_payslip", paySlip)
        }
        if (kraCertificate.isNotEmpty()) {
            mapFiles.put("upload_kra_certificate", kraCertificate)
        }
        if (bankStatement.isNotEmpty()) {
            mapFiles.put("upload_bank_statement", bankStatement)
        }

        // The file map's keys are the server's field names. For example, picking only an ID and a
        // bank statement sends two files, upload_id and upload_bank_statement. The activity
        // finishes only in the success callback.
        CustomHttpClient(this@IPersonalLoanActivity).executeMultipartHttp(
            Urls.INDIVIDUAL_PERSONAL_LOAN,
            map,
            mapFiles,
            ringProgressDialog,
            object : CustomHttpClient.OnSuccess {
                override fun onSucess(result: String) {

                    finish()
                }
            },
            null
        )

    }

    // The checks run in a fixed order and stop at the first failure, so only one error appears at
    // a time. For example, with no reason selected and a blank amount, only the loan-reason error
    // is shown. The amount is only checked for being empty, not for being a number.
    private fun validateInput(): Boolean {
        val context: Context = this@IPersonalLoanActivity

        // Android's RadioGroup reports -1 when no button is checked.
        if (rgIPersonalLoanReason.checkedRadioButtonId == -1) {
            Common.showError(
                context,
                getString(R.string.please_select_loan_reason)
            )
            return false
        }

        if (rgIPersonalOtherLoan.checkedRadioButtonId == -1) {
            Common.showError(
                context,
                getString(R.string.please_select_do_you_currently_have_other_loans_facilities_with_other_financial_institutions)
            )
            return false
        }


        if (etIPersonalLoanAmount.text.isEmpty()) {
            Common.showError(
                context,
                getString(R.string.please_enter_loan_amount)
            )
            return false
        }

        if (etIPersonalLoanName1.text.isEmpty()) {
            Common.showError(
                context,
                getString(R.string.please_enter_loan_guarantor_1_name)
            )
            return false
        }
        // For each Common helper, true means invalid, and validation stops there. Guarantor 1 goes
        // through the compulsory checks.
        if (Common.invalidCompulsaryLoanGuranterId(context, etIPersonalLoanId1.text.toString()))
            return false

        if (Common.invalidCompulsaryLoanGuranterMobile(
                context,
                etIPersonalLoanMobile1.text.toString()
            )
        )
            return false

        // Guarantor 2 goes through the optional variants of the same checks.
        if (Common.invalidOptionalLoanGuranterId(context, etIPersonalLoanId2.text.toString()))
            return false

        if (Common.invalidOptionalLoanGuranterMobile(
                context,
                etIPersonalLoanMobile2.text.toString()
            )
        )
            return false



        return true
    }

    // The four checks are independent, but currentType holds one value, so at most one matches.
    // The path is both shown in the matching text view and kept for upload. A later call for the
    // same type replaces the earlier path.
    override fun setPath(url: String) {

        if (currentType == ID) {
            tvIPersonalLoanId.text = url
            idUpload = url
        }
        if (currentType == PAY_SLIP) {
            tvIPersonalLoanPaySlip.text = url
            paySlip = url
        }
        if (currentType == KRA_CERTIFICATE) {
            tvIPersonalLoanKra.text = url
            kraCertificate = url
        }
        if (currentType == BANK_STATEMENT) {
            tvIPersonalLoanBankStatement.text = url
            bankStatement = url
        }
    }

    private fun initValues() {

    }
}
