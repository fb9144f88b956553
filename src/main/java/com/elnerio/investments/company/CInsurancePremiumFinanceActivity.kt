/*
 * Collects a company's insurance premium finance application and posts it as a multipart request,
 * along with the document files the user picks. onCreate attaches listeners and pre-fills fields
 * from SPUser. The date fields open a DatePickerFragment, and the picked date comes back through
 * onDateSet. Each upload button sets currentType before chooseFile, so setPath knows which slot a
 * returned path belongs to. submitForm runs validateInput first and reads the radio groups and
 * date tags only after that. dateType and the date tags survive recreation through
 * onSaveInstanceState and onRestoreInstanceState.
 */
package com.elnerio.investments.company

import android.app.DatePickerDialog
import android.os.Bundle
import android.widget.DatePicker
import android.widget.RadioButton

import com.elnerio.investments.R
import com.elnerio.investments.ParentActivity
import com.elnerio.investments.util.Common
import com.elnerio.investments.util.DatePickerFragment
import com.elnerio.investments.util.ImageUtils
import com.elnerio.investments.util.SPUser
import com.elnerio.investments.util.Urls
import com.belverix.network.CustomHttpClient

import kotlinx.android.synthetic.main.activity_c_insurance_premium_finance.*

import java.util.HashMap

/**
 * The class uses tmpImageUtil, permissions, REQ_CAPTURE and chooseFile through inheritance. It
 * implements OnDateSetListener itself, so a picked date lands in onDateSet.
 */
class CInsurancePremiumFinanceActivity : ParentActivity(), DatePickerDialog.OnDateSetListener {

    /**
     * These three keys are only compared against currentType in setPath to route a picked file.
     * They are never put into the request.
     */
    private val BALANCE_SHEET = "BalanceSheet"
    private val KRA_CERTIFICATE = "kra_certificate"
    private val BANK_STATEMENT = "bank_statement"
    /**
     * These fields hold the paths of the picked files. An empty string means nothing has been
     * picked yet, and both validateInput and the upload map test for that.
     */
    private var balanceSheet = ""
    private var kraCertificate = ""
    private var bankStatement = ""

    /**
     * Each upload button sets this just before chooseFile, and setPath reads it to pick the slot.
     * A path that arrives while it matches none of the three keys is not stored.
     */
    var currentType = ""
    /**
     * Holds "start" or "end", written by showDateDialog before the picker opens.
     */
    var dateType = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_c_insurance_premium_finance)

        initListners()
        initValues()
    }

    private fun initListners() {
        etCInsurancePremiumPolicyStartDate.setOnClickListener {
            showDateDialog("start")
        }
        etCInsurancePremiumPolicyEndDate.setOnClickListener {
            showDateDialog("end")
        }
        // All three upload buttons follow one pattern: record the target in currentType, create a
        // fresh ImageUtils, then call chooseFile if the permission check passes. Otherwise they
        // request the permissions with tmpImageUtil.REQUEST_CODE, and that tap chooses no file.
        btnCInsurancePremiumBalanceSheet.setOnClickListener {
            currentType = BALANCE_SHEET
            tmpImageUtil = ImageUtils(this@CInsurancePremiumFinanceActivity)
            if (tmpImageUtil.isPermissionsAllowed(permissions, true, REQ_CAPTURE)) chooseFile()
            else
                tmpImageUtil.requestRequiredPermissions(permissions, tmpImageUtil.REQUEST_CODE)
        }
        btnCInsurancePremiumKra.setOnClickListener {
            currentType = KRA_CERTIFICATE
            tmpImageUtil = ImageUtils(this@CInsurancePremiumFinanceActivity)
            if (tmpImageUtil.isPermissionsAllowed(permissions, true, REQ_CAPTURE)) chooseFile()
            else
                tmpImageUtil.requestRequiredPermissions(permissions, tmpImageUtil.REQUEST_CODE)
        }

        btnCInsurancePremiumBankStatement.setOnClickListener {
            currentType = BANK_STATEMENT
            tmpImageUtil = ImageUtils(this@CInsurancePremiumFinanceActivity)
            if (tmpImageUtil.isPermissionsAllowed(permissions, true, REQ_CAPTURE)) chooseFile()
            else
                tmpImageUtil.requestRequiredPermissions(permissions, tmpImageUtil.REQUEST_CODE)
        }

        btnCInsurancePremiumCompanySubmit.setOnClickListener {
            submitForm()
        }
    }

    /**
     * The field choice is stored before the picker is shown because onDateSet receives only the
     * date, not which field asked for it.
     */
    private fun showDateDialog(dateType: String) {
        this.dateType = dateType
        val datePickerDialog = DatePickerFragment()
        datePickerDialog.show(supportFragmentManager, "DATE PICK")
    }

    private fun submitForm() {
        Common.hideKeyboard(etCInsurancePremiumMobile)
        val dialog = Common.getProgress(this)
        // When any check fails nothing is sent, and validateInput has already shown the reason.
        if (validateInput()) {

            // Instalments, deposit and directors are sent exactly as typed, empty strings
            // included, because validateInput does not check them.
            val params: HashMap<String, String> = HashMap()
            params["name_of_company"] = etCInsurancePremiumCompanyName.text.toString()
            params["first_name"] = etCInsurancePremiumContactPersonFName.text.toString()
            params["last_name"] = etCInsurancePremiumContactPersonLName.text.toString()
            // This relies on validateInput having rejected an unchecked group (-1). Without
            // that check, findViewById would return null here.
            val typeOfCompany: RadioButton =
                findViewById<RadioButton>(rgCInsurancePremiumType.checkedRadioButtonId)
            params["company_type"] = typeOfCompany.text.toString()
            params["policy_no"] = etCInsurancePremiumInsurancePolicyNo.text.toString()
            // This sends the tag, not the displayed text. The tag is only set in onDateSet,
            // together with the text, and kept with it when the screen is recreated.
            params["policy_start_date"] = etCInsurancePremiumPolicyStartDate.tag.toString()
            params["policy_end_date"] = etCInsurancePremiumPolicyEndDate.tag.toString()
            val coverType: RadioButton =
                findViewById<RadioButton>(rgCInsurancePremiumCoverType.checkedRadioButtonId)
            params["type_of_cover"] = coverType.text.toString()
            params["no_of_instalments"] = etCInsurancePremiumNumberOfInstalments.text.toString()
            params["deposit_amount"] = etCInsurancePremiumDepositAmountPayable.text.toString()
            params["name_of_insurer"] = etCInsurancePremiumNameOfInsurer.text.toString()
            params["name_of_broker"] = etCInsurancePremiumNameOfBroker.text.toString()
            params["directors_list"] = etCInsurancePremiumDirectorsList.text.toString()
            params["director_name"] = etCInsurancePremiumName.text.toString()
            params["director_mobile"] = etCInsurancePremiumMobile.text.toString()
            // The email is read from SPUser, not from a field on this screen.
            params["email"] = SPUser.getString(this, SPUser.EMAIL)

            // validateInput requires the balance sheet and KRA certificate, so only the bank
            // statement can be absent here. An empty path is left out of the map rather than sent.
            val uploads = HashMap<String, String>()
            if (balanceSheet.isNotEmpty()) {
                uploads["upload_balance_sheet"] = balanceSheet
            }
            if (kraCertificate.isNotEmpty()) {
                uploads["upload_kra_certificate"] = kraCertificate
            }
            if (bankStatement.isNotEmpty()) {
                uploads["upload_bank_statement"] = bankStatement
            }

            // Only the success callback does anything, and it closes the screen. The failure
            // callback is null, so this activity takes no action of its own on failure.
            CustomHttpClient(this).executeMultipartHttp(
                Urls.COMPANY_INSURANCE_PREMIUM_FINANCE, params, uploads, dialog, object :
                    CustomHttpClient.OnSuccess {
                    override fun onSucess(result: String) {
                        finish()
                    }
                }, null
            )
        }
    }

    /**
     * Checks run in screen order and stop at the first failure, which shows one message and
     * returns false. The order therefore decides which message a user sees when several fields are
     * blank. Instalments, deposit, directors list and the bank statement are never checked.
     */
    private fun validateInput(): Boolean {
        if (etCInsurancePremiumCompanyName.text.isEmpty()) {
            Common.showError(this, getString(R.string.please_enter_company_name))
            return false
        } else if (etCInsurancePremiumContactPersonFName.text.isEmpty()) {
            Common.showError(this, getString(R.string.please_enter_first_name))
            return false
        } else if (etCInsurancePremiumContactPersonLName.text.isEmpty()) {
            Common.showError(this, getString(R.string.please_enter_last_name))
            return false
        } else if (rgCInsurancePremiumType.checkedRadioButtonId == -1) {
            Common.showError(this, getString(R.string.please_select_type_of_company))
            return false
        } else if (etCInsurancePremiumInsurancePolicyNo.text.isEmpty()) {
            Common.showError(this, getString(R.string.please_enter_insurance_policy_no))
            return false
        } else if (etCInsurancePremiumPolicyStartDate.text.isEmpty()) {
            Common.showError(this, getString(R.string.please_enter_policy_start_date))
            return false
        } else if (etCInsurancePremiumPolicyEndDate.text.isEmpty()) {
            Common.showError(this, getString(R.string.please_enter_policy_end_date))
            return false
        } else if (rgCInsurancePremiumCoverType.checkedRadioButtonId == -1) {
            Common.showError(this, getString(R.string.please_select_type_of_cover))
            return false
        } else if (etCInsurancePremiumNameOfInsurer.text.isEmpty()) {
            Common.showError(this, getString(R.string.please_enter_name_of_insurer))
            return false
        } else if (etCInsurancePremiumNameOfBroker.text.isEmpty()) {
            Common.showError(this, getString(R.string.please_enter_name_of_broker_agent))
            return false
        } else if (balanceSheet.isEmpty()) {
            Common.showError(
                this,
                getString(R.string.please_upload_latest_audited_company_balance_sheet)
            )
            return false
        } else if (kraCertificate.isEmpty()) {
            Common.showError(this, getString(R.string.please_upload_kra_certificate_or_take_photo))
            return false
        } else if (etCInsurancePremiumName.text.isEmpty()) {
            Common.showError(this, getString(R.string.please_enter_name))
            return false
        } else if (etCInsurancePremiumMobile.text.isEmpty()) {
            Common.showError(this, getString(R.string.please_enter_mobile_no))
            return false
        } else if (etCInsurancePremiumMobile.text.toString().replace("+254", "").replace("+", "").length != 9) {
            // Without the country code the number must have exactly 9 digits
            Common.showError(this, getString(R.string.please_enter_valid_mobile_no))
            return false
        }
        return true
    }

    /**
     * Fills fields from values stored in SPUser. All of them stay editable before submitting.
     */
    private fun initValues() {
        etCInsurancePremiumCompanyName.setText(SPUser.getString(this, SPUser.COMPANY))
        etCInsurancePremiumContactPersonFName.setText(
            SPUser.getString(
                this,
                SPUser.FIRST_NAME
            ))
        etCInsurancePremiumContactPersonLName.setText(
            SPUser.getString(
                this,
                SPUser.LAST_NAME
            )
        )

        // The stored value is lowercased before matching. Any other value leaves the group
        // unchecked, so validateInput will ask the user to choose.
        when (SPUser.getString(this, SPUser.TYPE_OF_COMPANY).toLowerCase()) {
            "sole proprietor" -> {
                rbCInsurancePremiumSoleProprietor.isChecked = true
            }
            "partnership" -> {
                rbCInsurancePremiumPartnership.isChecked = true
            }
            "limited company" -> {
                rbCInsurancePremiumLimitedCompany.isChecked = true
            }
        }

        etCInsurancePremiumMobile.setText(
            SPUser.getString(
                this,
                SPUser.PHONE_NUMBER
            )
        )

        // The director name joins the stored first and last names with one space.
        etCInsurancePremiumName.setText(
            SPUser.getString(
                this,
                SPUser.FIRST_NAME
            ) + " " + SPUser.getString(this, SPUser.LAST_NAME)
        )
    }

    /**
     * Receives a chosen file's path, shows it in the label that matches currentType and stores it
     * for upload. The three checks are separate ifs, but at most one can match because currentType
     * holds a single value.
     */
    override fun setPath(url: String) {
        if (currentType == BALANCE_SHEET) {
            tvCInsurancePremiumBalanceSheet.text = url
            balanceSheet = url
        }
        if (currentType == KRA_CERTIFICATE) {
            tvCInsurancePremiumKra.text = url
            kraCertificate = url
        }

        if (currentType == BANK_STATEMENT) {
            tvCInsurancePremiumBankStatement.text = url
            bankStatement = url
        }
    }

    // Shows the date as d-m-y and keeps y-m-d in the tag for the request
    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        // Any dateType other than "start" fills the end field. The picker's month is zero-based,
        // hence month + 1. There is no zero padding, so day 9 with month index 2 shows as "9-3-"
        // followed by the year.
        if (dateType == "start") {
            etCInsurancePremiumPolicyStartDate.setText(
                dayOfMonth.toString() + "-" + (month + 1) + "-" + year
            )
            etCInsurancePremiumPolicyStartDate.tag = year.toString() + "-" + (month + 1) + "-" + dayOfMonth
        } else {
            etCInsurancePremiumPolicyEndDate.setText(
                dayOfMonth.toString() + "-" + (month + 1) + "-" + year
            )
            etCInsurancePremiumPolicyEndDate.tag = year.toString() + "-" + (month + 1) + "-" + dayOfMonth
        }
    }

    // The fields restore their text when the screen is recreated (a rotation), but not their
    // tags, and an open date dialog comes back without dateType; both are kept here.
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // A tag is saved as null when no date has been picked for that field yet.
        outState.putString("dateType", dateType)
        outState.putString("startDate", etCInsurancePremiumPolicyStartDate.tag as String?)
        outState.putString("endDate", etCInsurancePremiumPolicyEndDate.tag as String?)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // dateType falls back to an empty string if the key is missing. A missing date key
        // restores a null tag.
        dateType = savedInstanceState.getString("dateType", "")
        etCInsurancePremiumPolicyStartDate.tag = savedInstanceState.getString("startDate")
        etCInsurancePremiumPolicyEndDate.tag = savedInstanceState.getString("endDate")
    }
}
