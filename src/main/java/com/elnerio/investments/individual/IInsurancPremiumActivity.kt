/*
 * Collects an insurance premium finance application for an individual and posts it as one
 * multipart request. The form holds policy details, cover type, instalments, deposit, insurer,
 * broker, two loan guarantors and up to four document uploads. Each date field is filled through a
 * date picker: dateType records which field is being set, and onDateSet writes both the display
 * text and a year-first tag. Each upload button records its document slot in currentType, and
 * setPath later stores the returned path in that slot. submitForm sends only when validateInput
 * passes, and it closes the screen on success.
 */
package com.elnerio.investments.individual

import android.app.DatePickerDialog
import android.os.Bundle
import android.widget.DatePicker
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import com.elnerio.investments.ParentActivity
import com.elnerio.investments.R
import com.elnerio.investments.util.Common
import com.elnerio.investments.util.DatePickerFragment
import com.elnerio.investments.util.ImageUtils
import com.elnerio.investments.util.SPUser
import com.elnerio.investments.util.Urls
import com.belverix.network.CustomHttpClient
import java.util.HashMap

class IInsurancPremiumActivity : ParentActivity() , DatePickerDialog.OnDateSetListener{

    /**
     * Internal labels used only as values of currentType; the server field names for the uploads
     * are set separately in submitForm.
     */
    private val ID = "id"
    private val PAY_SLIP = "pay_slip"
    private val KRA_CERTIFICATE = "kra_certificate"
    private val BANK_STATEMENT = "bank_statement"

    /**
     * Paths of the chosen documents, one per slot. An empty string means nothing was chosen, and
     * that slot is then left out of the request.
     */
    private var uploadId:String = ""
    private var paySlip:String = ""
    private var kraCertificate:String = ""
    private var bankStatement:String = ""
    /**
     * Names the upload slot that the next setPath call fills.
     */
    var currentType:String = ""
    /**
     * Names the date field that the next onDateSet call fills: "start" for the start date, and any
     * other value for the end date.
     */
    var dateType:String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_i_insuranc_premium)

        // setContentView must come before this, since every listener is attached through
        // findViewById on this layout.
        initListners()
        initValues()
    }

    private fun initValues(){

    }

    private fun initListners(){
        findViewById<EditText>(R.id.etIInsurancePremiumPolicyStartDate).setOnClickListener {
            showDateDialog("start")
        }

        findViewById<EditText>(R.id.etIInsurancePremiumPolicyEndDate).setOnClickListener {
            showDateDialog("end")
        }

        // currentType is set first so that setPath, whenever it runs, puts the path in the ID
        // slot. A new ImageUtils is made on each click. When permissions are not yet allowed, this
        // click only requests them and does not call chooseFile.
        findViewById<AppCompatButton>(R.id.btnIInsurancePremiumId).setOnClickListener {
            currentType = ID
            tmpImageUtil = ImageUtils(this@IInsurancPremiumActivity)
            if (tmpImageUtil.isPermissionsAllowed(permissions, true, REQ_CAPTURE)
            ) {
                chooseFile()
            } else {
                tmpImageUtil.requestRequiredPermissions(
                    permissions,
                    tmpImageUtil.REQUEST_CODE
                )
            }
        }

        // Same flow as the ID button, for the pay slip slot.
        findViewById<AppCompatButton>(R.id.btnIInsurancePremiumPaySlip).setOnClickListener {
            currentType = PAY_SLIP
            tmpImageUtil = ImageUtils(this@IInsurancPremiumActivity)
            if (tmpImageUtil.isPermissionsAllowed(permissions, true, REQ_CAPTURE)
            ) {
                chooseFile()
            } else {
                tmpImageUtil.requestRequiredPermissions(
                    permissions,
                    tmpImageUtil.REQUEST_CODE
                )
            }
        }

        // Same flow as the ID button, for the KRA certificate slot.
        findViewById<AppCompatButton>(R.id.btnIInsurancePremiumKra).setOnClickListener {
            currentType = KRA_CERTIFICATE
            tmpImageUtil = ImageUtils(this@IInsurancPremiumActivity)
            if (tmpImageUtil.isPermissionsAllowed(permissions, true, REQ_CAPTURE)
            ) {
                chooseFile()
            } else {
                tmpImageUtil.requestRequiredPermissions(
                    permissions,
                    tmpImageUtil.REQUEST_CODE
                )
            }
        }

        // Same flow as the ID button, for the bank statement slot.
        findViewById<AppCompatButton>(R.id.btnIInsurancePremiumBankStatement).setOnClickListener {
            currentType = BANK_STATEMENT
            tmpImageUtil = ImageUtils(this@IInsurancPremiumActivity)
            if (tmpImageUtil.isPermissionsAllowed(permissions, true, REQ_CAPTURE)
            ) {
                chooseFile()
            } else {
                tmpImageUtil.requestRequiredPermissions(
                    permissions,
                    tmpImageUtil.REQUEST_CODE
                )
            }
        }

        findViewById<AppCompatButton>(R.id.btnIInsurancePremiumCompanySubmit).setOnClickListener {
            submitForm()
        }
    }

    private fun showDateDialog(type:String){
        // dateType is set before the picker is shown, because onDateSet receives only the chosen
        // date and relies on this value to pick the field.
        dateType = type
        val newFragment = DatePickerFragment()
        newFragment.show(supportFragmentManager, "DATE PICK")
    }

    private fun submitForm(){
        Common.hideKeyboard(findViewById<EditText>(R.id.etIInsurancePremiumNameOfBroker))
        // The progress indicator is created before validation, but it is only handed to the HTTP
        // client when validation passes.
        val pb = Common.getProgress(this@IInsurancPremiumActivity)
        if(validateInput()){
            val textMap: HashMap<String, String> = hashMapOf()
            textMap["name_of_employer"]=findViewById<EditText>(R.id.etIInsurancePremiumEmployerName).text.toString()
            textMap["policy_no"]=findViewById<EditText>(R.id.etIInsurancePremiumInsurancePolicyNo).text.toString()
            textMap["company_name"]=findViewById<EditText>(R.id.etIInsurancePremiumInsuranceCompanyName).text.toString()
            // The dates are read from the tag, not the visible text, so the server gets the
            // year-month-day form set in onDateSet. The text and tag are set together there and
            // kept together when the screen is recreated, so the non-empty text check in
            // validateInput stands for both.
            textMap["policy_start_date"]=findViewById<EditText>(R.id.etIInsurancePremiumPolicyStartDate).tag.toString()
            textMap["policy_end_date"]=findViewById<EditText>(R.id.etIInsurancePremiumPolicyEndDate).tag.toString()
            // This lookup relies on validateInput having rejected a group with no checked button
            // (id -1). The label text of the checked button is what gets sent.
            textMap["type_of_cover"]=findViewById<RadioButton>(findViewById<RadioGroup>(R.id.rgIInsurancePremiumCoverType).checkedRadioButtonId).text.toString()
            // Instalments, deposit amount and the guarantor 2 name are sent as typed;
            // validateInput has no check for them.
            textMap["no_of_instalments"]=findViewById<EditText>(R.id.etIInsurancePremiumNumberOfInstalments).text.toString()
            textMap["deposit_amount"]=findViewById<EditText>(R.id.etIInsurancePremiumDepositAmountPayable).text.toString()
            textMap["name_of_insurer"]=findViewById<EditText>(R.id.etIInsurancePremiumNameOfInsurer).text.toString()
            textMap["name_of_broker"]=findViewById<EditText>(R.id.etIInsurancePremiumNameOfBroker).text.toString()
            textMap["loan_guarantor_1_name"]=findViewById<EditText>(R.id.etIInsurancePremiumName1).text.toString()
            textMap["loan_guarantor_1_id"]=findViewById<EditText>(R.id.etIInsurancePremiumId1).text.toString()
            textMap["loan_guarantor_1_mobile"]=findViewById<EditText>(R.id.etIInsurancePremiumMobile1).text.toString()
            textMap["loan_guarantor_2_name"]=findViewById<EditText>(R.id.etIInsurancePremiumName2).text.toString()
            textMap["loan_guarantor_2_id"]=findViewById<EditText>(R.id.etIInsurancePremiumId2).text.toString()
            textMap["loan_guarantor_2_mobile"]=findViewById<EditText>(R.id.etIInsurancePremiumMobile2).text.toString()
            // The email comes from the stored user values, not from the form.
            textMap["email"]= SPUser.getString(this@IInsurancPremiumActivity,SPUser.EMAIL)
            val multimedia: HashMap<String, String> = hashMapOf()
            // Only non-empty paths are added, so no upload is required. For example, if only a pay
            // slip was chosen, the map holds the single entry upload_latest_payslip.
            if (!uploadId.isEmpty()) {
                multimedia["upload_id"] = uploadId
            }
            if (!paySlip.isEmpty()) {
                multimedia["upload_latest_payslip"] = paySlip
            }
            if (!kraCertificate.isEmpty()) {
                multimedia["upload_kra_certificate"] = kraCertificate
            }
            if (!bankStatement.isEmpty()) {
                multimedia["upload_bank_statement"] = bankStatement
            }
            CustomHttpClient(this@IInsurancPremiumActivity).executeMultipartHttp(
                Urls.INDIVIDUAL_INSURANCE_PREMIUM_FINANCE,
                textMap,
                multimedia,
                pb,
                CustomHttpClient.OnSuccess {
                    // On success the screen closes, and the entered form is not kept.
                    finish()
                },
                null)
        }
    }
    
    /**
     * Checks fields from top to bottom and stops at the first problem, so the user sees one error
     * at a time. Empty means zero characters, so a field holding only spaces passes.
     */
    private fun validateInput():Boolean{
        if(findViewById<EditText>(R.id.etIInsurancePremiumEmployerName).text.isEmpty()){
            Common.showError(this, getString(R.string.please_enter_name_of_employer))
            return false
        }
        if(findViewById<EditText>(R.id.etIInsurancePremiumInsurancePolicyNo).text.isEmpty()){
            Common.showError(this, getString(R.string.please_enter_insurance_policy_no))
            return false
        }
        if(findViewById<EditText>(R.id.etIInsurancePremiumInsuranceCompanyName).text.isEmpty()){
            Common.showError(this, getString(R.string.please_enter_insurance_company_nmae))
            return false
        }
        if(findViewById<EditText>(R.id.etIInsurancePremiumPolicyStartDate).text.isEmpty()){
            Common.showError(this, getString(R.string.please_enter_policy_start_date))
            return false
        }
        if(findViewById<EditText>(R.id.etIInsurancePremiumPolicyEndDate).text.isEmpty()){
            Common.showError(this, getString(R.string.please_enter_policy_end_date))
            return false
        }
        if(findViewById<RadioGroup>(R.id.rgIInsurancePremiumCoverType).checkedRadioButtonId == -1){
            Common.showError(this, getString(R.string.please_select_type_of_cover))
            return false
        }
        if(findViewById<EditText>(R.id.etIInsurancePremiumNameOfInsurer).text.isEmpty()){
            Common.showError(this, getString(R.string.please_enter_name_of_insurer))
            return false
        }
        if(findViewById<EditText>(R.id.etIInsurancePremiumNameOfBroker).text.isEmpty()){
            Common.showError(this, getString(R.string.please_enter_name_of_broker_agent))
            return false
        }
        if(findViewById<EditText>(R.id.etIInsurancePremiumName1).text.isEmpty()){
            Common.showError(this, getString(R.string.please_enter_loan_guarantor_1_name))
            return false
        }
        // These Common helpers return true when the value is invalid, and these branches show no
        // message of their own. Guarantor 1's id and mobile go through the compulsory checks, and
        // guarantor 2's go through the optional ones.
        if(Common.invalidCompulsaryLoanGuranterId(this,findViewById<EditText>(R.id.etIInsurancePremiumId1).text.toString())){
            return false
        }
        if(Common.invalidCompulsaryLoanGuranterMobile(this,findViewById<EditText>(R.id.etIInsurancePremiumMobile1).text.toString())){
            return false
        }
        if(Common.invalidOptionalLoanGuranterId(this,findViewById<EditText>(R.id.etIInsurancePremiumId2).text.toString())){
            return false
        }
        if(Common.invalidOptionalLoanGuranterMobile(this,findViewById<EditText>(R.id.etIInsurancePremiumMobile2).text.toString())){
            return false
        }
        return true
    }

    override fun setPath(url: String) {
        // The ifs are independent, but currentType matches at most one label. The path is both
        // shown in that slot's text view and kept for the request. With an empty currentType, the
        // path is dropped.
        if(currentType == ID){
            findViewById<TextView>(R.id.tvIInsurancePremiumId).text = url
            uploadId = url
        }
        if(currentType == PAY_SLIP){
            findViewById<TextView>(R.id.tvIInsurancePremiumPaySlip).text = url
            paySlip = url
        }
        if(currentType == KRA_CERTIFICATE){
            findViewById<TextView>(R.id.tvIInsurancePremiumKra).text = url
            kraCertificate = url
        }
        if(currentType == BANK_STATEMENT){
            findViewById<TextView>(R.id.tvIInsurancePremiumBankStatement).text = url
            bankStatement = url
        }
    }

    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        if(dateType == "start") {
            // DatePicker months start at 0, hence month+1. For example, day 5, month 2, year Y
            // shows 5-3-Y and tags Y-3-5; no part is zero-padded.
            findViewById<EditText>(R.id.etIInsurancePremiumPolicyStartDate).setText(dayOfMonth.toString() + "-" + (month+1).toString()+ "-" + year.toString())
            findViewById<EditText>(R.id.etIInsurancePremiumPolicyStartDate).tag = year.toString() + "-" + (month+1).toString()+ "-" + dayOfMonth.toString()
        }
        else{
            // Any dateType other than "start" writes the end date field, including the empty value
            // restored when no dateType was saved.
            findViewById<EditText>(R.id.etIInsurancePremiumPolicyEndDate).setText(dayOfMonth.toString() + "-" + (month+1).toString()+ "-" + year.toString())
            findViewById<EditText>(R.id.etIInsurancePremiumPolicyEndDate).tag = year.toString() + "-" + (month+1).toString()+ "-" + dayOfMonth.toString()
        }
    }

    /**
     * The fields restore their text when the screen is recreated (a rotation), but not their tags,
     * and an open date dialog comes back without dateType; both are kept here.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // A date that was never picked has no tag, so null is stored under its key.
        outState.putString("dateType", dateType)
        outState.putString("startDate", findViewById<EditText>(R.id.etIInsurancePremiumPolicyStartDate).tag as String?)
        outState.putString("endDate", findViewById<EditText>(R.id.etIInsurancePremiumPolicyEndDate).tag as String?)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // The empty default means a missing key leaves dateType empty, which onDateSet treats as
        // the end date.
        dateType = savedInstanceState.getString("dateType", "")
        // Runs after super has restored the field text, so the text and tag of each date match
        // again; a date never picked comes back as a null tag.
        findViewById<EditText>(R.id.etIInsurancePremiumPolicyStartDate).tag = savedInstanceState.getString("startDate")
        findViewById<EditText>(R.id.etIInsurancePremiumPolicyEndDate).tag = savedInstanceState.getString("endDate")
    }
}
