/*
 * Exercises the four company application forms against Lending.server, with a type "1" user
 * registered and signed in. Each test reads what the form prefilled from the profile, fills the
 * rest, attaches documents through upload buttons and submits. It then checks what the server
 * kept: endpoint, fields and file parts. submit waits on isFinishing because the reply comes back
 * on another thread, so a screen that never closes makes idleUntil time out after ten seconds. The
 * last two tests cover a form refused before sending and a refusal in the reply.
 */
package com.elnerio.investments.company

import android.Manifest
import android.app.Activity
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import com.elnerio.investments.JPEG
import com.elnerio.investments.Lending
import com.elnerio.investments.PDF
import com.elnerio.investments.R
import com.elnerio.investments.assertNothingSent
import com.elnerio.investments.attach
import com.elnerio.investments.idleUntil
import com.elnerio.investments.latestError
import com.elnerio.investments.latestToast
import com.elnerio.investments.pickDate
import com.elnerio.investments.tap
import com.elnerio.investments.type
import lending.LendingServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class CompanyApplicationsTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh user with its own email.
     * Sent fields are therefore compared with this map, not with fixed text.
     */
    private val user = Lending.registeredUser("1").also { Lending.signIn(it) }

    private fun <T : Activity> open(screen: Class<T>): T = Robolectric.buildActivity(screen).setup().get()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun Activity.checked(id: Int) = findViewById<RadioButton>(id).isChecked

    /** Submits, waits for the screen to close, and returns what the server kept. */
    private fun submit(activity: Activity, button: Int): LendingServer.Application {
        activity.tap(button)
        idleUntil { activity.isFinishing }
        // last() takes the newest application, which is the one this submit produced, since the
        // screen finished only after the reply.
        return Lending.server.applications.last()
    }

    /**
     * The part names must match exactly, with nothing extra, and each part must hold the PDF bytes
     * that attach sends by default.
     */
    private fun assertFiles(application: LendingServer.Application, vararg parts: String) {
        assertEquals(parts.toSet(), application.files.keys)
        for (part in parts) assertArrayEquals(PDF, Files.readAllBytes(application.files.getValue(part)))
    }

    /** The bills form with its fields given; documents still to attach. */
    private fun billsForm() = open(CBillsDiscountingActivity::class.java).apply {
        // Only the fields the profile cannot supply are typed. Company name, entity type, name and
        // mobile are prefilled.
        type(R.id.etCBillDisDuration, "6")
        tap(R.id.rbCBillDisEncumberedNo)
        type(R.id.etCBillDisDetailsOfCustomers, "Retail chains")
    }

    /** The cheque form with its fields given; documents still to attach. */
    private fun chequeForm() = open(CChequeDiscountingActivity::class.java).apply {
        type(R.id.etCChequeDiscountingChequeReceived, "Cheque from Beta Ltd")
        type(R.id.etCChequeDiscountingChequeAmount, "50000")
        type(R.id.etCChequeDiscountingDuration, "30")
    }

    @Test
    fun anUploadButtonAsksForPermissionsThenKeepsTheCameraPhotoOrPickedFileForItsSlot() {
        val form = open(CBillsDiscountingActivity::class.java)
        // Before any grant, the first tap only requests the three permissions and opens no choice
        // dialog.
        form.tap(R.id.btnCBillDisBalanceSheet)
        val asked = shadowOf(form).lastRequestedPermission
        assertEquals(setOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), asked.requestedPermissions.toSet())
        assertEquals(null, ShadowDialog.getLatestDialog())

        shadowOf(app).grantPermissions(*form.permissions)
        // The result is delivered by hand with REQ_CAPTURE. IntArray(3) holds three zeros, the
        // value of PERMISSION_GRANTED, so the non-empty results read as granted and the choice
        // dialog opens.
        form.onRequestPermissionsResult(form.REQ_CAPTURE, form.permissions, IntArray(3))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnSelectionCamera).performClick()
        val capture = shadowOf(form).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        val photo = form.tmpImageUtil.file
        // The camera is told to write through the app's provider into the same file whose path the
        // slot shows afterwards.
        assertEquals(Uri.parse("content://com.elnerio.investments.provider/dcim/${photo.name}"), capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT))
        // A camera result carries no data, so ParentActivity takes the path from tmpImageUtil
        // instead of the intent.
        shadowOf(form).receiveResult(capture, Activity.RESULT_OK, null)
        assertEquals(photo.absolutePath, form.text(R.id.tvCBillDisBalanceSheet))

        // attach grants the permissions first, so the tap goes straight to the dialog. The Photos
        // pick is copied into a local file whose bytes must equal the JPEG sent.
        form.attach(R.id.btnCBillDisKra, JPEG, R.id.btnSelectionPhotos)
        val picked = File(form.text(R.id.tvCBillDisKra))
        assertArrayEquals(JPEG, picked.readBytes())
        // Filling one slot must leave the other slots as they were. A slot never used still shows
        // "No file chosen".
        assertEquals(photo.absolutePath, form.text(R.id.tvCBillDisBalanceSheet))
        assertEquals("No file chosen", form.text(R.id.tvCBillDisBankStatement))

        form.attach(R.id.btnCBillDisBankStatement)
        // A PDF pick is copied to a temp file with a .pdf suffix.
        assertTrue(form.text(R.id.tvCBillDisBankStatement).endsWith(".pdf"))
        assertEquals(picked.path, form.text(R.id.tvCBillDisKra))
    }

    @Test
    fun billsDiscountingIsFilledFromTheProfileAndUploadsWithoutTheOptionalStatement() {
        val form = billsForm()
        // Name, entity type and mobile come from the signed-in profile, and the name joins first
        // and last name with a space.
        assertEquals("Acme Ltd", form.text(R.id.etCBillDisCompanyName))
        assertTrue(form.checked(R.id.rbCBillDisLimitedCompany))
        assertEquals("Jane Doe", form.text(R.id.etCBillDisName))
        assertEquals("+254712345678", form.text(R.id.etCBillDisMobile))
        form.attach(R.id.btnCBillDisBalanceSheet)
        form.attach(R.id.btnCBillDisKra)
        // The bank statement slot is left empty, and the upload must still go through with only
        // the two attached parts.
        val sent = submit(form, R.id.btnCBillDisCompanySubmit)
        assertEquals("billsDiscountingApi", sent.endpoint)
        // Radio choices are sent as their label text, such as "Limited Company" and "No".
        assertEquals("Limited Company", sent.fields["type_of_entity"])
        assertEquals("No", sent.fields["receivables_encumbered"])
        assertEquals("Retail chains", sent.fields["details_of_customers"])
        assertEquals(user["email"], sent.fields["email"])
        assertFiles(sent, "balance_sheet", "kra_certificate")
    }

    @Test
    fun chequeDiscountingUploadsTheChequeAndStatements() {
        val form = chequeForm()
        assertEquals("Acme Ltd", form.text(R.id.etCChequeDiscountingCompanyName))
        assertTrue(form.checked(R.id.rbCChequeDiscountingLimitedCompany))
        assertEquals("Jane Doe", form.text(R.id.etCChequeDiscountingName))
        form.attach(R.id.btnCChequeDiscountingCheque)
        form.attach(R.id.btnCChequeDiscountingBalanceSheet)
        form.attach(R.id.btnCChequeDiscountingKra)
        form.attach(R.id.btnCChequeDiscountingBankStatement)
        val sent = submit(form, R.id.btnCChequeDiscountingCompanySubmit)
        assertEquals("chequeDiscountingApi", sent.endpoint)
        assertEquals("50000", sent.fields["cheque_amount"])
        // director_mobile is the profile's phone number, sent without being typed on this form.
        assertEquals("+254712345678", sent.fields["director_mobile"])
        // Here the part names carry an upload_ prefix, unlike those of the bills form.
        assertFiles(sent, "upload_photo_of_cheque", "upload_balance_sheet", "upload_kra_certificate", "upload_bank_statement")
    }

    @Test
    fun hirePurchaseLoanUploadsTheQuotationAndStatements() {
        val form = open(CHirePurchaseLoanActivity::class.java)
        assertEquals("Jane Doe", form.text(R.id.etCHirePurchaseContactPersonName))
        assertEquals("Acme Ltd", form.text(R.id.etCHirePurchaseCompanyName))
        assertTrue(form.checked(R.id.rbCHirePurchaseLimitedCompany))
        assertEquals("+254712345678", form.text(R.id.etCHirePurchaseMobile))
        form.type(R.id.etCHirePurchaseKRA, "P0512")
        form.type(R.id.etCHirePurchaseLoanAmount, "900000")
        form.type(R.id.etCHirePurchaseDepositAmount, "100000")
        form.type(R.id.etCHirePurchaseDuration, "24")
        form.tap(R.id.rbCHirePurchaseUsed)
        form.tap(R.id.rbCHirePurchaseEncumberedYes)
        form.attach(R.id.btnCHirePurchaseQuotation)
        form.attach(R.id.btnCHirePurchaseBalanceSheet)
        form.attach(R.id.btnCHirePurchaseKra)
        val sent = submit(form, R.id.btnCHirePurchaseCompanySubmit)
        assertEquals("hirePurchaseLoanApplicationApi", sent.endpoint)
        assertEquals("Used", sent.fields["new_used"])
        // Tapping the Yes button of the encumbered group is what is sent as authorised_dealer.
        assertEquals("Yes", sent.fields["authorised_dealer"])
        assertEquals("900000", sent.fields["loan_amount"])
        assertFiles(sent, "upload_quotation", "upload_balance_sheet", "upload_kra_certificate")
    }

    @Test
    fun insurancePremiumFinanceTakesPolicyDatesFromTheDateDialog() {
        // The controller is kept so the screen can be recreated as a rotation would, to check that
        // the picked dates survive.
        val screen = Robolectric.buildActivity(CInsurancePremiumFinanceActivity::class.java).setup()
        var form = screen.get()
        assertEquals("Jane", form.text(R.id.etCInsurancePremiumContactPersonFName))
        assertEquals("Doe", form.text(R.id.etCInsurancePremiumContactPersonLName))
        assertTrue(form.checked(R.id.rbCInsurancePremiumLimitedCompany))
        form.type(R.id.etCInsurancePremiumInsurancePolicyNo, "POL-1")
        // The dialog's months start at zero: 0 is January and 11 is December.
        form.pickDate(R.id.etCInsurancePremiumPolicyStartDate, 2027, 0, 5)
        form.pickDate(R.id.etCInsurancePremiumPolicyEndDate, 2027, 11, 31)
        form = screen.recreate().get() // the device is rotated
        // The field shows day-month-year with a one-based month and no padding: picking 2027, 0, 5
        // shows 5-1-2027.
        assertEquals("5-1-2027", form.text(R.id.etCInsurancePremiumPolicyStartDate))
        form.tap(R.id.rbCInsurancePremiumComprehensive)
        form.type(R.id.etCInsurancePremiumNameOfInsurer, "Safe Insurers")
        form.type(R.id.etCInsurancePremiumNameOfBroker, "Brokers Ltd")
        form.attach(R.id.btnCInsurancePremiumBalanceSheet)
        form.attach(R.id.btnCInsurancePremiumKra)
        val sent = submit(form, R.id.btnCInsurancePremiumCompanySubmit)
        assertEquals("insurancePremiumFinanceApi", sent.endpoint)
        // The server gets year-month-day, also without padding: 2027-1-5. The end date 2027, 11,
        // 31 becomes 2027-12-31.
        assertEquals("2027-1-5", sent.fields["policy_start_date"])
        assertEquals("2027-12-31", sent.fields["policy_end_date"])
        assertEquals("Comprehensive", sent.fields["type_of_cover"])
        assertFiles(sent, "upload_balance_sheet", "upload_kra_certificate")
    }

    @Test
    fun aMissingRequiredDocumentIsReportedAndNothingIsSent() {
        // Only the balance sheet is attached, so the KRA certificate check fails before any
        // request is made.
        val form = billsForm()
        form.attach(R.id.btnCBillDisBalanceSheet)
        // assertNothingSent waits and idles after the tap, so even a late request would change the
        // server's count.
        assertNothingSent { form.tap(R.id.btnCBillDisCompanySubmit) }
        // The refusal is shown as an alert dialog, which latestError reads.
        assertEquals(app.getString(R.string.please_upload_kra_certificate_or_take_photo), latestError())
    }

    @Test
    fun aFailureReplyKeepsTheFormOpenWithWhatWasTyped() {
        val form = chequeForm()
        // The cheque slot gets bytes that are neither image nor PDF. The form still sends them, so
        // the refusal arrives as a reply rather than a local error.
        form.attach(R.id.btnCChequeDiscountingCheque, "not a document".toByteArray())
        form.attach(R.id.btnCChequeDiscountingBalanceSheet)
        form.attach(R.id.btnCChequeDiscountingKra)
        val kept = Lending.server.applications.size
        form.tap(R.id.btnCChequeDiscountingCompanySubmit)
        idleUntil { latestToast() != null }
        // The reply's message is shown as a toast that names the refused part.
        assertEquals("The document upload_photo_of_cheque is not an image or a PDF", latestToast())
        assertFalse(form.isFinishing)
        // After a refusal, the screen stays open, the server keeps no new application, and the
        // typed text is still in place.
        assertEquals(kept, Lending.server.applications.size)
        assertEquals("Cheque from Beta Ltd", form.findViewById<EditText>(R.id.etCChequeDiscountingChequeReceived).text.toString())
    }
}
