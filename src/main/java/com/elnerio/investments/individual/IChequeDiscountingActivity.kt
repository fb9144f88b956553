/*
 * Collects a cheque discounting application: text fields for the cheque and its duration, details
 * for up to two loan guarantors, and up to five document files picked one at a time. Each document
 * button first records in currentType which slot is being filled, then opens the file chooser or
 * asks for permissions. A chosen path comes back through setPath, which stores it in the slot
 * named by currentType and shows it. On submit, the inputs are validated. The text fields and the
 * saved user email are sent as form fields, and the non-empty file paths as file parts, in one
 * multipart request; the screen closes on success.
 */
package com.elnerio.investments.individual

import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import com.elnerio.investments.ParentActivity
import com.elnerio.investments.R
import com.elnerio.investments.util.Common
import com.elnerio.investments.util.ImageUtils
import com.elnerio.investments.util.SPUser
import com.elnerio.investments.util.Urls
import com.belverix.network.CustomHttpClient

class IChequeDiscountingActivity : ParentActivity() {

    /**
     * These are the tag values for currentType; setPath compares against them to send a chosen
     * file to the right slot.
     */
    private val PAY_SLIP = "pay_slip"
    private val CHEQUE = "cheque"
    private val KRA_CERTIFICATE = "kra_certificate"
    private val BANK_STATEMENT = "bank_statement"
    private val ID = "id"
    /**
     * Each holds the path of a picked document. An empty string means nothing was picked, and
     * submitForm then leaves that upload out.
     */
    private var paySlip = ""
    private var kraCertificate = ""
    private var bankStatement = ""
    private var cheque = ""
    private var idFile = ""
    /**
     * This names the slot the next setPath call fills. Each button sets it before the chooser or
     * permission request starts, so changing it in between would put the file in the wrong slot.
     * It is empty until a button is pressed, and setPath then matches no slot.
     */
    var currentType = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_i_cheque_discounting)
        initListners()
        initValues()
    }

    private fun initListners() {
        // All five document buttons follow the same pattern and differ only in the tag they store.
        // Each puts a new ImageUtils into the shared tmpImageUtil and runs chooseFile only when
        // isPermissionsAllowed returns true; otherwise it requests permissions with
        // tmpImageUtil.REQUEST_CODE.
        findViewById<AppCompatButton>(R.id.btnIChequeDiscountingCheque).setOnClickListener {
            currentType = CHEQUE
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
        findViewById<AppCompatButton>(R.id.btnIChequeDiscountingId).setOnClickListener {
            currentType = ID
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
        findViewById<AppCompatButton>(R.id.btnIChequeDiscountingKra).setOnClickListener {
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
        findViewById<AppCompatButton>(R.id.btnIChequeDiscountingPaySlip).setOnClickListener {
            currentType = PAY_SLIP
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
        findViewById<AppCompatButton>(R.id.btnIChequeDiscountingBankStatement).setOnClickListener {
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
        findViewById<AppCompatButton>(R.id.btnIChequeDiscountingSubmit).setOnClickListener { submitForm() }
    }

    /**
     * Validation runs after the keyboard is hidden and the progress object is obtained. If it
     * fails, the message is already shown and no request is made. The email does not come from the
     * form: it is read from stored preferences under SPUser.EMAIL.
     */
    private fun submitForm() {
        Common.hideKeyboard(findViewById(R.id.etIChequeDiscountingMobile2))
        val progress = Common.getProgress(this)
        if (validateInput()) {
            val map = HashMap<String, String>()
            map["company_name"] = findViewById<EditText>(R.id.etIChequeDiscountingCompanyName).text.toString()
            map["description"] = findViewById<EditText>(R.id.etIChequeDiscountingChequeDesc).text.toString()
            map["cheque_amount"] = findViewById<EditText>(R.id.etIChequeDiscountingChequeAmount).text.toString()
            map["duration"] = findViewById<EditText>(R.id.etIChequeDiscountingDuration).text.toString()
            map["company_name"] = findViewById<EditText>(R.id.etIChequeDiscountingCompanyName).text.toString()
            map["loan_guarantor_1_name"] = findViewById<EditText>(R.id.etIChequeDiscountingName1).text.toString()
            map["loan_guarantor_1_id"] = findViewById<EditText>(R.id.etIChequeDiscountingId1).text.toString()
            map["loan_guarantor_1_mobile"] = findViewById<EditText>(R.id.etIChequeDiscountingMobile1).text.toString()
            map["loan_guarantor_2_name"] = findViewById<EditText>(R.id.etIChequeDiscountingName2).text.toString()
            map["loan_guarantor_2_id"] = findViewById<EditText>(R.id.etIChequeDiscountingId2).text.toString()
            map["loan_guarantor_2_mobile"] = findViewById<EditText>(R.id.etIChequeDiscountingMobile2).text.toString()
            map["email"] = SPUser.getString(this, SPUser.EMAIL)

            // Only documents the user actually picked are uploaded
            val fileParams = HashMap<String, String>()
            // For example, if only the cheque and ID were picked, fileParams holds just
            // upload_picture_of_cheque and upload_id. The other three keys are absent rather than
            // sent empty.
            if (cheque!!.isNotEmpty()) {
                fileParams["upload_picture_of_cheque"] = cheque
            }
            if (idFile!!.isNotEmpty()) {
                fileParams["upload_id"] = idFile
            }
            if (paySlip!!.isNotEmpty()) {
                fileParams["upload_latest_payslip"] = paySlip
            }
            if (kraCertificate!!.isNotEmpty()) {
                fileParams["upload_kra_certificate"] = kraCertificate
            }
            if (bankStatement!!.isNotEmpty()) {
                fileParams["upload_bank_statement"] = bankStatement
            }

            // Form fields travel in map and file paths in fileParams. Only success is handled,
            // which closes the screen; the error callback is null.
            CustomHttpClient(this).executeMultipartHttp(
                Urls.INDIVIDUAL_CHEQUE_DISCOUNTING,
                map,
                fileParams,
                progress,
                object : CustomHttpClient.OnSuccess {
                    override fun onSucess(result: String) {
                        finish()
                    }
                },
                null
            )
        }
    }

    /**
     * Checks run top to bottom and stop at the first failure. The first five fields are checked
     * only for being non-empty. Guarantor 1's ID and mobile go through the compulsory checks,
     * guarantor 2's ID and mobile through the optional ones, and guarantor 2's name is not
     * checked. The Common helpers return true when a value fails and are given the activity; this
     * method shows no message of its own for those checks and just returns false. No document slot
     * is required.
     */
    private fun validateInput(): Boolean {
        if (findViewById<EditText>(R.id.etIChequeDiscountingCompanyName).text.length == 0){
            Common.showError(this, getString(R.string.please_enter_check_received_from_company_name))
            return false
        }
        if (findViewById<EditText>(R.id.etIChequeDiscountingChequeDesc).text.length == 0){
            Common.showError(this, getString(R.string.please_enter_brief_description_of_cheque_received))
            return false
        }
        if (findViewById<EditText>(R.id.etIChequeDiscountingChequeAmount).text.length == 0){
            Common.showError(this, getString(R.string.please_enter_cheque_amount))
            return false
        }
        if (findViewById<EditText>(R.id.etIChequeDiscountingDuration).text.length == 0){
            Common.showError(this, getString(R.string.please_enter_duration_applied_for_in_days))
            return false
        }
        if (findViewById<EditText>(R.id.etIChequeDiscountingName1).text.length == 0){
            Common.showError(this, getString(R.string.please_enter_loan_guarantor_1_name))
            return false
        }
        if (Common.invalidCompulsaryLoanGuranterId(
                this,
                findViewById<EditText>(R.id.etIChequeDiscountingId1).text.toString()
            )){
            return false
        }
        if (Common.invalidCompulsaryLoanGuranterMobile(
                this,
                findViewById<EditText>(R.id.etIChequeDiscountingMobile1).text.toString()
            )){
            return false
        }
        if (Common.invalidOptionalLoanGuranterId(
                this,
                findViewById<EditText>(R.id.etIChequeDiscountingId2).text.toString()
            )){
            return false
        }
        if (Common.invalidOptionalLoanGuranterMobile(
                this,
                findViewById<EditText>(R.id.etIChequeDiscountingMobile2).text.toString()
            )){
            return false
        }
        return true
    }

    /**
     * Stores url in the slot that matches currentType and shows it in that slot's text view. The
     * tags all differ, so at most one slot changes per call, and none changes when currentType is
     * empty. Picking again for the same slot replaces the earlier path.
     */
    override fun setPath(url: String) {
        if (currentType == CHEQUE) {
            findViewById<TextView>(R.id.tvIChequeDiscountingCheque).text = url
            cheque = url
        }
        if (currentType == ID) {
            findViewById<TextView>(R.id.tvIChequeDiscountingId).text = url
            this.idFile = url
        }
        if (currentType == PAY_SLIP) {
            findViewById<TextView>(R.id.tvIChequeDiscountingPaySlip).text = url
            paySlip = url
        }
        if (currentType == KRA_CERTIFICATE) {
            findViewById<TextView>(R.id.tvIChequeDiscountingKra).text = url
            kraCertificate = url
        }
        if (currentType == BANK_STATEMENT) {
            findViewById<TextView>(R.id.tvIChequeDiscountingBankStatement).text = url
            bankStatement = url
        }
    }

    private fun initValues(){
    }
}
