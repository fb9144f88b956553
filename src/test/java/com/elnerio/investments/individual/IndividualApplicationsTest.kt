/*
 * Exercises the five individual application forms with a type "2" user registered and signed in
 * for each test. Each form shares a two-guarantor section. guarantors fills it by building view
 * ids from the form's prefix. submit checks the endpoint, the email, both guarantor ids and a
 * single PDF part before each test checks its own fields. The last test walks through the checks
 * that stop a submit before anything is sent.
 */
package com.elnerio.investments.individual

import android.app.Activity
import android.widget.EditText
import com.elnerio.investments.Lending
import com.elnerio.investments.PDF
import com.elnerio.investments.R
import com.elnerio.investments.assertNothingSent
import com.elnerio.investments.attach
import com.elnerio.investments.idleUntil
import com.elnerio.investments.latestError
import com.elnerio.investments.pickDate
import com.elnerio.investments.pickInOpenDateDialog
import com.elnerio.investments.tap
import com.elnerio.investments.type
import lending.LendingServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class IndividualApplicationsTest {

    private val app = RuntimeEnvironment.getApplication()
    private val user = Lending.registeredUser("2").also { Lending.signIn(it) }

    private fun <T : Activity> open(screen: Class<T>): T = Robolectric.buildActivity(screen).setup().get()

    /** Fills guarantor 1 with valid values and guarantor 2 with values its optional checks accept. */
    private fun Activity.guarantors(prefix: String, id1: String = "12345678", mobile1: String = "+254712345678") {
        // The id is looked up by name: prefix "IPersonalLoan" with "Id1" gives etIPersonalLoanId1.
        // A wrong prefix finds no view, and typing then fails.
        fun field(name: String) = resources.getIdentifier("et$prefix$name", "id", packageName)
        type(field("Name1"), "Peter Guarantor")
        type(field("Id1"), id1)
        type(field("Mobile1"), mobile1)
        // Guarantor 2 gets a one-digit id and the mobile "x". submit and the personal loan test
        // expect both sent exactly as typed.
        type(field("Id2"), "1")
        type(field("Mobile2"), "x")
    }

    private fun submit(activity: Activity, button: Int, endpoint: String, part: String): LendingServer.Application {
        activity.tap(button)
        // The screen finishing is the sign that the reply came back, since it arrives on another
        // thread.
        idleUntil { activity.isFinishing }
        val sent = Lending.server.applications.last()
        assertEquals(endpoint, sent.endpoint)
        assertEquals(user["email"], sent.fields["email"])
        assertEquals("12345678", sent.fields["loan_guarantor_1_id"])
        assertEquals("1", sent.fields["loan_guarantor_2_id"])
        // Each individual form sends exactly one file part, whose name differs per form.
        assertEquals(setOf(part), sent.files.keys)
        assertArrayEquals(PDF, Files.readAllBytes(sent.files.getValue(part)))
        return sent
    }

    private fun personalLoan() = open(IPersonalLoanActivity::class.java).apply {
        // The choices the personal loan needs besides the guarantors. The last test opens a form
        // without them to reach the reason check.
        tap(R.id.rbIPersonalLoanReasonMedical)
        tap(R.id.rbIPersonalOtherLoanNo)
        type(R.id.etIPersonalLoanAmount, "20000")
    }

    @Test
    fun personalLoanSendsTheFormGuarantorsAndPickedDocument() {
        val form = personalLoan()
        form.guarantors("IPersonalLoan")
        form.attach(R.id.btnIPersonalLoanId)
        val sent = submit(form, R.id.btnIPersonalLoanSubmit, "personalLoanApi", "upload_id")
        assertEquals("Medical", sent.fields["loan_reason"])
        assertEquals("No", sent.fields["financial_institutions"])
        assertEquals("x", sent.fields["loan_guarantor_2_mobile"])
    }

    @Test
    fun salaryAdvanceSendsTheFormGuarantorsAndPickedDocument() {
        val form = open(ISalaryAdvanceActivity::class.java)
        form.type(R.id.etISalaryAdvanceEmployerName, "Big Employer")
        form.tap(R.id.rbISalaryAdvancePermanent)
        form.tap(R.id.rbISalaryAdvanceOtherLoanYes)
        // With the other-loan answer Yes, the typed owed amount is sent as currently_owe.
        form.type(R.id.etISalaryAdvanceOtherLoanAmount, "5000")
        form.tap(R.id.rbISalaryAdvanceReasonEducation)
        form.type(R.id.etISalaryAdvanceLoanAmount, "15000")
        form.guarantors("ISalaryAdvance")
        form.attach(R.id.btnISalaryAdvanceKra)
        val sent = submit(form, R.id.btnISalaryAdvanceSubmit, "salaryAdvanceApi", "upload_kra_certificate")
        assertEquals("Permanent", sent.fields["type_of_applicant"])
        assertEquals("5000", sent.fields["currently_owe"])
    }

    @Test
    fun hirePurchaseSendsTheFormGuarantorsAndQuotation() {
        val form = open(IHirePurchaseActivity::class.java)
        form.tap(R.id.rbIHirePurchaseOtherLoanNo)
        form.type(R.id.etIHirePurchaseKRA, "A0042")
        form.type(R.id.etIHirePurchaseLoanAmount, "300000")
        form.type(R.id.etIHirePurchaseDepositAmount, "30000")
        form.type(R.id.etIHirePurchaseDuration, "12")
        form.guarantors("IHirePurchase")
        form.attach(R.id.btnIHirePurchaseQuote)
        val sent = submit(form, R.id.btnIHirePurchaseSubmit, "individualHirePurchaseApi", "upload_official_quotation")
        // No new or used choice is tapped, yet "New" is sent.
        assertEquals("New", sent.fields["new_used"])
        assertEquals("300000", sent.fields["loan_amount"])
    }

    @Test
    fun chequeDiscountingSendsTheFormGuarantorsAndCheque() {
        val form = open(IChequeDiscountingActivity::class.java)
        form.type(R.id.etIChequeDiscountingCompanyName, "Beta Ltd")
        form.type(R.id.etIChequeDiscountingChequeDesc, "Salary cheque")
        form.type(R.id.etIChequeDiscountingChequeAmount, "40000")
        form.type(R.id.etIChequeDiscountingDuration, "14")
        form.guarantors("IChequeDiscounting")
        form.attach(R.id.btnIChequeDiscountingCheque)
        val sent = submit(form, R.id.btnIChequeDiscountingSubmit, "individualChequeDiscountingApi", "upload_picture_of_cheque")
        assertEquals("Beta Ltd", sent.fields["company_name"])
    }

    @Test
    fun insurancePremiumTakesBothPolicyDatesFromDateDialogs() {
        // The controller is kept so the screen can be recreated while the start date dialog is
        // open.
        val screen = Robolectric.buildActivity(IInsurancPremiumActivity::class.java).setup()
        var form = screen.get()
        form.type(R.id.etIInsurancePremiumEmployerName, "Big Employer")
        form.type(R.id.etIInsurancePremiumInsurancePolicyNo, "POL-9")
        form.type(R.id.etIInsurancePremiumInsuranceCompanyName, "Safe Insurers")
        form.pickDate(R.id.etIInsurancePremiumPolicyEndDate, 2028, 1, 29)
        // The device is rotated while the start date dialog is open, and after it.
        form.tap(R.id.etIInsurancePremiumPolicyStartDate)
        form = screen.recreate().get()
        // Month 2 is March: the field shows 1-3-2027 and the server gets 2027-3-1.
        pickInOpenDateDialog(2027, 2, 1)
        form = screen.recreate().get()
        assertEquals("1-3-2027", form.findViewById<EditText>(R.id.etIInsurancePremiumPolicyStartDate).text.toString())
        form.tap(R.id.rbIInsurancePremiumThirdParty)
        form.type(R.id.etIInsurancePremiumNameOfInsurer, "Safe Insurers")
        form.type(R.id.etIInsurancePremiumNameOfBroker, "Brokers Ltd")
        form.guarantors("IInsurancePremium")
        form.attach(R.id.btnIInsurancePremiumBankStatement)
        val sent = submit(form, R.id.btnIInsurancePremiumCompanySubmit, "individualInsurancePremiumApi", "upload_bank_statement")
        assertEquals("2027-3-1", sent.fields["policy_start_date"])
        // 2028 is a leap year, so month 1 day 29 is a real date, sent as 2028-2-29.
        assertEquals("2028-2-29", sent.fields["policy_end_date"])
        assertEquals("Third Party", sent.fields["type_of_cover"])
    }

    @Test
    fun firstFailingGuarantorOrChoiceCheckShowsItsMessageAndSendsNothing() {
        // Each case breaks one guarantor 1 value on a form that is otherwise valid: an empty id, a
        // seven-digit id, and the mobile 0712345678 in place of the default. Each expects its own
        // message.
        for ((fill, message) in listOf(
            { f: Activity -> f.guarantors("IPersonalLoan", id1 = "") } to R.string.please_enter_loan_guarantor_1_id,
            { f: Activity -> f.guarantors("IPersonalLoan", id1 = "1234567") } to R.string.please_enter_valid_loan_guarantor_1_id,
            { f: Activity -> f.guarantors("IPersonalLoan", mobile1 = "0712345678") } to R.string.please_enter_valid_loan_guarantor_1_mobile
        )) {
            val form = personalLoan()
            fill(form)
            assertNothingSent { form.tap(R.id.btnIPersonalLoanSubmit) }
            // latestError reads the newest alert dialog, so each round checks the refusal its own
            // tap caused.
            assertEquals(app.getString(message), latestError())
        }
        // A fresh form with valid guarantors but no reason or other-loan choice. The reason check
        // is the one reported.
        val form = open(IPersonalLoanActivity::class.java)
        form.guarantors("IPersonalLoan")
        assertNothingSent { form.tap(R.id.btnIPersonalLoanSubmit) }
        assertEquals(app.getString(R.string.please_select_loan_reason), latestError())
    }
}
