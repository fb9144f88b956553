/*
 * Collects a cheque discounting application and posts it to the server as a multipart request.
 * Text fields are prefilled from the stored user profile, and the user can still edit them. Each
 * upload button records which document slot is pending in currentType, then either starts file
 * selection or asks for permissions. A path that arrives through setPath is stored in the slot
 * named by currentType. On submit, the form is validated, sent with every document that has a
 * path, and the screen closes on success.
 */
package com.elnerio.investments.company

import android.os.Bundle
import android.view.View
import android.widget.RadioButton
import com.elnerio.investments.ParentActivity
import com.elnerio.investments.R
import com.elnerio.investments.util.Common
import com.elnerio.investments.util.ImageUtils
import com.elnerio.investments.util.SPUser
import com.elnerio.investments.util.Urls
import com.belverix.network.CustomHttpClient
import kotlinx.android.synthetic.main.activity_c_cheque_discounting.*
import java.util.HashMap

class CChequeDiscountingActivity : ParentActivity() {
    /**
     * These four keys are used only to compare against currentType, tagging which document slot
     * the next file path belongs to.
     */
    private val BALANCE_SHEET = "BalanceSheet"
    private val KRA_CERTIFICATE = "kra_certificate"
    private val BANK_STATEMENT = "bank_statement"
    private val CHEQUE = "cheque"

    /**
     * Each holds the path of the chosen file for its slot. An empty string means nothing has been
     * chosen yet.
     */
    private var balanceSheet = ""
    private var kraCertificate = ""
    private var bankStatement = ""
    private var cheque = ""
    /**
     * Set by an upload button before file selection and read by setPath. It is never reset, so a
     * later path goes to the last slot picked. A value matching no key makes setPath store
     * nothing.
     */
    var currentType:String = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be inflated first, because the listeners and prefill below use views
        // from it.
        setContentView(R.layout.activity_c_cheque_discounting)
        initListners()
        initValues()
    }

    private fun initListners() {
        // All four upload buttons follow this same pattern and differ only in the key they store.
        // When permissions are missing, only the request is made here and chooseFile is not
        // called, but currentType stays set to this slot.
        btnCChequeDiscountingCheque.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                currentType = CHEQUE
                tmpImageUtil = ImageUtils(this@CChequeDiscountingActivity)
                if (tmpImageUtil.isPermissionsAllowed(permissions, true, REQ_CAPTURE)) {
                    chooseFile()
                } else {
                    tmpImageUtil.requestRequiredPermissions(permissions, tmpImageUtil.REQUEST_CODE)
                }
            }
        })

        btnCChequeDiscountingBalanceSheet.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                currentType = BALANCE_SHEET
                tmpImageUtil = ImageUtils(this@CChequeDiscountingActivity)
                if (tmpImageUtil.isPermissionsAllowed(permissions, true, REQ_CAPTURE)) {
                    chooseFile()
                } else {
                    tmpImageUtil.requestRequiredPermissions(permissions, tmpImageUtil.REQUEST_CODE)
                }
            }
        })

        btnCChequeDiscountingKra.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                currentType = KRA_CERTIFICATE
                tmpImageUtil = ImageUtils(this@CChequeDiscountingActivity)
                if (tmpImageUtil.isPermissionsAllowed(permissions, true, REQ_CAPTURE)) {
                    chooseFile()
                } else {
                    tmpImageUtil.requestRequiredPermissions(permissions, tmpImageUtil.REQUEST_CODE)
                }
            }
        })

        btnCChequeDiscountingBankStatement.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                currentType = BANK_STATEMENT
                tmpImageUtil = ImageUtils(this@CChequeDiscountingActivity)
                if (tmpImageUtil.isPermissionsAllowed(permissions, true, REQ_CAPTURE)) {
                    chooseFile()
                } else {
                    tmpImageUtil.requestRequiredPermissions(permissions, tmpImageUtil.REQUEST_CODE)
                }
            }
        })

        btnCChequeDiscountingCompanySubmit.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                submitForm()
            }
        })
    }

    private fun submitForm() {
        Common.hideKeyboard(etCChequeDiscountingMobile)
        val progress = Common.getProgress(this)

        // A failed validation shows an error and sends nothing.
        if (validateInput()) {
            val postParams = HashMap<String, String>()
            postParams.put("company_name", etCChequeDiscountingCompanyName.text.toString())
            // validateInput has already rejected the -1 "no selection" id, so this id refers to a
            // checked button in the group.
            val radioButtonID = rgCChequeDiscountingType.checkedRadioButtonId
            val radioButton = findViewById<RadioButton>(radioButtonID)
            postParams.put("type_of_entity", radioButton.text.toString())
            postParams.put("description", etCChequeDiscountingBriefDesc.text.toString())
            postParams.put("description_of_cheque_received", etCChequeDiscountingChequeReceived.text.toString())
            postParams.put("cheque_amount", etCChequeDiscountingChequeAmount.text.toString())
            postParams.put("duration", etCChequeDiscountingDuration.text.toString())
            postParams.put("turnover", etCChequeDiscountingGrossTurnover.text.toString())
            postParams.put("director_name", etCChequeDiscountingName.text.toString())
            postParams.put("director_mobile", etCChequeDiscountingMobile.text.toString())
            // The email is taken from the stored profile, not from a form field.
            postParams.put("email", SPUser.getString(this, SPUser.EMAIL))

            // Only documents with a path are attached. The bank statement may be missing because
            // validation requires only the cheque, balance sheet and KRA certificate.
            val filepath = HashMap<String, String>()
            if (cheque.isNotEmpty()) {
                filepath.put("upload_photo_of_cheque", cheque)
            }

            if (balanceSheet.isNotEmpty()) {
                filepath.put("upload_balance_sheet", balanceSheet)
            }

            if (kraCertificate.isNotEmpty()) {
                filepath.put("upload_kra_certificate", kraCertificate)
            }

            if (bankStatement.isNotEmpty()) {
                filepath.put("upload_bank_statement", bankStatement)
            }

            // Only a success callback is supplied, and it closes the activity. Nothing else in
            // this code runs after the request.
            CustomHttpClient(this).executeMultipartHttp(Urls.COMPANY_CHEQUE_DISCOUNTING, postParams, filepath, progress, object : CustomHttpClient.OnSuccess {
                override fun onSucess(result: String) {
                    finish()
                }
            }, null)
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure, so the user sees one error at a
     * time. The brief description and turnover fields are not checked.
     */
    private fun validateInput(): Boolean {
        if (etCChequeDiscountingCompanyName.text.isEmpty()) {
            Common.showError(this, getString(R.string.please_enter_company_name))
            return false
        } else if (rgCChequeDiscountingType.checkedRadioButtonId == -1) {
            Common.showError(this, getString(R.string.please_select_type_of_company))
            return false
        } else if (etCChequeDiscountingChequeReceived.text.isEmpty()) {
            Common.showError(this, getString(R.string.please_enter_brief_description_of_cheque_received))
            return false
        } else if (etCChequeDiscountingChequeAmount.text.isEmpty()) {
            Common.showError(this, getString(R.string.please_enter_cheque_amount))
            return false
        } else if (etCChequeDiscountingDuration.text.isEmpty()) {
            Common.showError(this, getString(R.string.please_enter_duration_applied_for_in_days))
            return false
        } else if (cheque.isEmpty()) {
            Common.showError(this, getString(R.string.please_upload_photo_of_cheque))
            return false
        } else if (balanceSheet.isEmpty()) {
            Common.showError(this, getString(R.string.please_upload_latest_audited_company_balance_sheet))
            return false
        } else if (kraCertificate.isEmpty()) {
            Common.showError(this, getString(R.string.please_upload_kra_certificate_or_take_photo))
            return false
        } else if (etCChequeDiscountingName.text.isEmpty()) {
            Common.showError(this, getString(R.string.please_enter_name))
            return false
        } else if (etCChequeDiscountingMobile.text.isEmpty()) {
            Common.showError(this, getString(R.string.please_enter_mobile_no))
            return false
        } else if (etCChequeDiscountingMobile.text.toString().replace("+254", "").replace("+", "").length != 9) {
            Common.showError(this, getString(R.string.please_enter_valid_mobile_no))
            return false
        }
        return true
    }

    private fun initValues() {
        etCChequeDiscountingCompanyName.setText(SPUser.getString(this, SPUser.COMPANY))

        // The stored company type is compared in lowercase against three fixed labels. Any other
        // value, including an empty one, leaves the radio group unchecked, so validation then
        // requires the user to choose a type.
        when (SPUser.getString(this, SPUser.TYPE_OF_COMPANY).toLowerCase()) {
            "sole proprietor" -> {
                rbCChequeDiscountingSoleProprietor.isChecked = true
            }
            "partnership" -> {
                rbCChequeDiscountingPartnership.isChecked = true
            }
            "limited company" -> {
                rbCChequeDiscountingLimitedCompany.isChecked = true
            }
        }

        etCChequeDiscountingMobile.setText(SPUser.getString(this, SPUser.PHONE_NUMBER))
        // The first and last names are joined with a single space.
        etCChequeDiscountingName.setText(SPUser.getString(this, SPUser.FIRST_NAME) + " " + SPUser.getString(this, SPUser.LAST_NAME))
    }

    /**
     * Shows the path in the matching label and stores it in the matching field, replacing any
     * earlier choice for that slot. The checks are independent ifs, but at most one can match
     * because the keys are distinct.
     */
    override fun setPath(url: String) {

        if (currentType == CHEQUE) {
            tvCChequeDiscountingCheque.text = url
            cheque = url
        }
        if (currentType == BALANCE_SHEET) {
            tvCChequeDiscountingBalanceSheet.text = url
            balanceSheet = url
        }

        if (currentType == KRA_CERTIFICATE) {
            tvCChequeDiscountingKra.text = url
            kraCertificate = url
        }

        if (currentType == BANK_STATEMENT) {
            tvCChequeDiscountingBankStatement.text = url
            bankStatement = url
        }

    }
}
