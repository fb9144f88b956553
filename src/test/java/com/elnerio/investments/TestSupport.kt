package com.elnerio.investments

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.elnerio.investments.util.SPUser
import lending.LendingServer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.net.URI
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger

/** The stand-in lending server at the address the build gives Urls (lending.base.url). */
object Lending {
    val server: LendingServer by lazy { LendingServer(URI(System.getProperty("lending.base.url")).port).start() }
    private val ids = AtomicInteger()

    /** A user the server knows, as its signUp keeps one; the email is new on each call. */
    fun registeredUser(type: String, password: String = "secret1"): Map<String, String> {
        val n = ids.incrementAndGet()
        val user = linkedMapOf(
            "user_id" to "t$n", "user_type" to type, "password" to password, "user_title" to "Mrs",
            "first_name" to "Jane", "middle_name" to "W", "last_name" to "Doe", "gender" to "Female",
            "email" to "user$n@example.com", "username" to "user$n@example.com", "phone_number" to "+254712345678",
            "id_passport_number" to "12345678", "physical_address" to "1 Main Rd", "po_box" to "100",
            "pin_number" to "A123", "company" to if (type == "1") "Acme Ltd" else "",
            "type_of_company" to if (type == "1") "Limited Company" else ""
        )
        server.users.add(user)
        return user
    }

    /** Stores the user in SPUser the way a log-in does. */
    fun signIn(user: Map<String, String>) {
        for ((key, value) in user) if (key != "password") SPUser.setString(RuntimeEnvironment.getApplication(), key, value)
    }
}

/** Runs the main looper until [done] holds: replies come back from another thread. */
fun idleUntil(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** Draws frames of the screen while time passes, as scrolls and drawer slides need. */
fun Activity.drawFrames(count: Int = 60) {
    val screen = window.decorView
    val canvas = Canvas(Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888))
    repeat(count) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        screen.draw(canvas)
    }
}

fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

fun Activity.tap(id: Int) = findViewById<View>(id).performClick()

fun latestError(): String? = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() }

fun latestToast(): String? = ShadowToast.getTextOfLatestToast()

fun Activity.nextStarted(): String? = shadowOf(this).nextStartedActivity?.component?.className

/** Runs [action] and asserts that no request reached the server, even a late one. */
fun assertNothingSent(action: () -> Unit) {
    val before = Lending.server.requests.size
    action()
    Thread.sleep(300)
    shadowOf(Looper.getMainLooper()).idle()
    org.junit.Assert.assertEquals(before, Lending.server.requests.size)
}

/** A picked PDF's bytes, and a JPEG's. */
val PDF = "%PDF-1.4 statement".toByteArray()
val JPEG = byteArrayOf(-1, -40, -1, -32, 1, 2, 3)

/** Attaches [bytes] through the upload [button], chosen as Photos or PDF in the choice dialog. */
fun ParentActivity.attach(button: Int, bytes: ByteArray = PDF, choice: Int = R.id.btnSelectionPdf) {
    shadowOf(application).grantPermissions(*permissions)
    tap(button)
    ShadowDialog.getLatestDialog().findViewById<View>(choice).performClick()
    val request = shadowOf(this).nextStartedActivityForResult.intent
    val picked = Uri.parse("content://documents/${System.nanoTime()}")
    shadowOf(contentResolver).registerInputStream(picked, ByteArrayInputStream(bytes))
    shadowOf(this).receiveResult(request, Activity.RESULT_OK, Intent().setData(picked))
}

/** Picks a date in the date dialog that a tap on [field] opens. */
fun AppCompatActivity.pickDate(field: Int, year: Int, month: Int, day: Int) {
    tap(field)
    shadowOf(Looper.getMainLooper()).idle()
    pickInOpenDateDialog(year, month, day)
}

/** Picks a date in the date dialog that is open. */
fun pickInOpenDateDialog(year: Int, month: Int, day: Int) {
    val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
    dialog.updateDate(year, month, day)
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}
