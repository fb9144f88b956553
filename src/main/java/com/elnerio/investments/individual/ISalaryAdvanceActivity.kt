/*
 * Runs a salary advance application form: four upload buttons each record which document is being
 * picked, check permissions through a new ImageUtils and call chooseFile, and setPath later stores
 * the returned path in the field matching that type. Submitting validates the inputs, collects the
 * text fields, radio labels and chosen documents, and sends them as one multipart request to
 * Urls.INDIVIDUAL_SALARY_ADVANCE, closing the screen on success. currentType is the state that
 * links a button press to the later setPath call.
 */
package com.elnerio.investments.individual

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
import kotlinx.android.synthetic.main.activity_i_salary_advance.*

class ISalaryAdvanceActivity : ParentActivity() {

  // Distinct tags for currentType; setPath compares against them with equals, so each must differ
  // from the others.
  private val PAY_SLIP = "pay_slip"
  private val KRA_CERTIFICATE = "kra_certificate"
  private val BANK_STATEMENT = "bank_statement"
  private val ID = "id"

  // An empty string means no document chosen; submitForm then leaves that file out of the request.
  private var paySlip = ""
  private var kraCertificate = ""
  private var bankStatement = ""
  private var idFile = ""

  // Must be set before chooseFile runs, because setPath reads it to decide where a path goes;
  // while it is still empty, setPath stores nothing.
  var currentType = ""

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_i_salary_advance)
    initListners()
    initValues()
  }

  private fun initListners() {
    // The four upload handlers differ only in the type they record; when permissions are missing
    // they request them and do not call chooseFile, leaving currentType set.
    btnISalaryAdvanceId.setOnClickListener {
      currentType = ID
      tmpImageUtil = ImageUtils(this)
      if (tmpImageUtil.isPermissionsAllowed(permissions, true, REQ_CAPTURE))
        chooseFile()
      else
        tmpImageUtil.requestRequiredPermissions(permissions, tmpImageUtil.REQUEST_CODE)
    }

    btnISalaryAdvanceKra.setOnClickListener {
      currentType = KRA_CERTIFICATE
      tmpImageUtil = ImageUtils(this)
      if (tmpImageUtil.isPermissionsAllowed(permissions, true, REQ_CAPTURE))
        chooseFile()
      else
        tmpImageUtil.requestRequiredPermissions(permissions, tmpImageUtil.REQUEST_CODE)
    }

    btnISalaryAdvancePaySlip.setOnClickListener {
      currentType = PAY_SLIP
      tmpImageUtil = ImageUtils(this)
      if (tmpImageUtil.isPermissionsAllowed(permissions, true, REQ_CAPTURE))
        chooseFile()
      else
        tmpImageUtil.requestRequiredPermissions(permissions, tmpImageUtil.REQUEST_CODE)
    }

    btnISalaryAdvanceBankStatement.setOnClickListener {
      currentType = BANK_STATEMENT
      tmpImageUtil = ImageUtils(this)
      if (tmpImageUtil.isPermissionsAllowed(permissions, true, REQ_CAPTURE))
        chooseFile()
      else
        tmpImageUtil.requestRequiredPermissions(permissions, tmpImageUtil.REQUEST_CODE)
    }

    btnISalaryAdvanceSubmit.setOnClickListener {
      submitForm()
    }
  }

  private fun submitForm() {
    Common.hideKeyboard(etISalaryAdvanceLoanAmount)
    // The progress object is obtained before validation, so it is created even when validation
    // fails and nothing is sent.
    val progress = Common.getProgress(this)
    if (validateInput()) {
      val params = hashMapOf<String, String>()
      params.put("employer_name", etISalaryAdvanceEmployerName.text.toString())
      // validateInput has already rejected -1, so findViewById returns the checked button; casting
      // it to RadioButton sends its visible label as the value.
      params.put("type_of_applicant",
              findViewById<View>(rgISalaryAdvanceTypeOfApplicant.checkedRadioButtonId)
                      .let { (it as RadioButton).text.toString() })
      params.put("company_loans",
              findViewById<View>(rgISalaryAdvanceOtherLoan.checkedRadioButtonId)
                      .let { (it as RadioButton).text.toString() })
      params.put("currently_owe", etISalaryAdvanceOtherLoanAmount.text.toString())
      params.put("loan_reason",
              findViewById<View>(rgISalaryAdvanceReason.checkedRadioButtonId)
                      .let { (it as RadioButton).text.toString() })
      params.put("loan_guarantor_1_name", etISalaryAdvanceName1.text.toString())
      params.put("loan_guarantor_1_id", etISalaryAdvanceId1.text.toString())
      params.put("loan_guarantor_1_mobile", etISalaryAdvanceMobile1.text.toString())
      params.put("loan_guarantor_2_name", etISalaryAdvanceName2.text.toString())
      params.put("loan_guarantor_2_id", etISalaryAdvanceId2.text.toString())
      params.put("loan_guarantor_2_mobile", etISalaryAdvanceMobile2.text.toString())
      params.put("loan_amount", etISalaryAdvanceLoanAmount.text.toString())
      // The email comes from the stored user data, not from a form field.
      params.put("email", SPUser.getString(this, SPUser.EMAIL))
      val files = hashMapOf<String, String>()
      // Only chosen documents are added, so choosing just the ID gives a one-entry map holding
      // upload_id.
      if (idFile.isNotEmpty()) files.put("upload_id", idFile)
      if (paySlip.isNotEmpty()) files.put("upload_latest_payslip", paySlip)
      if (kraCertificate.isNotEmpty()) files.put("upload_kra_certificate", kraCertificate)
      if (bankStatement.isNotEmpty()) files.put("upload_bank_statement", bankStatement)

      // Text params and file paths go in separate maps; on success the activity finishes, and null
      // is passed as the final argument.
      CustomHttpClient(this).executeMultipartHttp(Urls.INDIVIDUAL_SALARY_ADVANCE,
              params, files, progress, object : CustomHttpClient.OnSuccess {
        override fun onSucess(result: String) {
          finish()
        }
      }, null)
    }
  }

  // Checks run in a fixed order and stop at the first failure, so an empty employer name with no
  // applicant type shows only the employer message.
  private fun validateInput(): Boolean {
    if (etISalaryAdvanceEmployerName.text.isEmpty()) {
      Common.showError(this, getString(R.string.please_enter_employer_name)); return false
    }
    if (rgISalaryAdvanceTypeOfApplicant.checkedRadioButtonId == -1) {
      Common.showError(this, getString(R.string.please_select_type_of_applicant)); return false
    }
    if (rgISalaryAdvanceOtherLoan.checkedRadioButtonId == -1) {
      Common.showError(this, getString(R.string.please_select_do_you_currently_have_other_company_loan)); return false
    }
    if (rgISalaryAdvanceReason.checkedRadioButtonId == -1) {
      Common.showError(this, getString(R.string.please_select_loan_reason)); return false
    }
    if (etISalaryAdvanceLoanAmount.text.isEmpty()) {
      Common.showError(this, getString(R.string.please_enter_loan_amount)); return false
    }
    if (etISalaryAdvanceName1.text.isEmpty()) {
      Common.showError(this, getString(R.string.please_enter_loan_guarantor_1_name)); return false
    }
    // Each Common helper returns true for invalid input, which ends validation with false;
    // guarantor 1 uses the compulsory checks, guarantor 2 the optional ones.
    if (Common.invalidCompulsaryLoanGuranterId(this, etISalaryAdvanceId1.text.toString())) return false
    if (Common.invalidCompulsaryLoanGuranterMobile(this, etISalaryAdvanceMobile1.text.toString())) return false
    if (Common.invalidOptionalLoanGuranterId(this, etISalaryAdvanceId2.text.toString())) return false
    if (Common.invalidOptionalLoanGuranterMobile(this, etISalaryAdvanceMobile2.text.toString())) return false

    return true
  }

  // The label shows the path and the matching field keeps it for submitForm; a later pick of the
  // same type overwrites the earlier one.
  override fun setPath(url: String) {
    if (currentType.equals(ID)) {
      tvISalaryAdvanceId.text = url
      idFile = url
    }

    if (currentType.equals(PAY_SLIP)) {
      tvISalaryAdvancePaySlip.text = url
      paySlip = url
    }

    if (currentType.equals(KRA_CERTIFICATE)) {
      tvISalaryAdvanceKra.text = url
      kraCertificate = url
    }

    if (currentType.equals(BANK_STATEMENT)) {
      tvISalaryAdvanceBankStatement.text = url
      bankStatement = url
    }
  }

  // Called from onCreate after the listeners are set, and currently does nothing.
  private fun initValues() {

  }
}
