/*
 * Holds stateless UI and validation helpers in Common's companion object, so screens call them
 * without an instance. The dialog builders inflate shared layouts, fill in the text and report
 * button presses to a DialogAction as fixed strings such as "Ok" or "Camera", then return the
 * Dialog so the caller can dismiss it later. The compulsory validators show an error alert
 * themselves and return true when input is rejected, so callers should stop on true. The file
 * helpers build a path under the public Downloads directory and open a file through a FileProvider
 * content URI.
 */
package com.elnerio.investments.util

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Environment
import android.view.View
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.webkit.MimeTypeMap
import android.widget.TextView

import androidx.core.content.FileProvider

import com.elnerio.investments.R

import java.io.File

class Common {
    /**
     * Callback for the custom dialogs: action is the exact label string passed by the builder
     * ("Ok", "Cancel", "Camera", "Photos", "Pdf"), so implementations must compare against these
     * literals.
     */
    interface DialogAction {
        fun onAction(action: String)
    }

    companion object {
        fun showError(context: Context, error: String) {
            val alertDialog = AlertDialog.Builder(context)
            alertDialog.setTitle("Error")
            alertDialog.setMessage(error)
            alertDialog.setPositiveButton("Ok") { dialog, _ ->
                dialog.dismiss()
            }
            alertDialog.show()
        }

        /**
         * Returns the dialog without showing it; it is non-cancelable, so the caller must both
         * show and dismiss it.
         */
        fun getProgress(context: Context): ProgressDialog {
            val mProgress = ProgressDialog(context)
            mProgress.setCancelable(false)
            mProgress.setMessage("Processing")
            return mProgress
        }

        fun hideKeyboard(view: View) {
            try {
                val inputMethodManager = view.context.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
            } catch (e: Exception) {
            }
        }


        /**
         * The callback runs before dismiss(), so the dialog is still on screen while onAction
         * executes. Back cannot close it, so only the two buttons end it.
         */
        fun showDialogOkCancel(context: Context, title: String, message: String, action: Common.DialogAction?): Dialog {
            val dialog = Dialog(context)
            // requestWindowFeature must come before setContentView, because Android rejects window
            // features once content has been added.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setCancelable(false)
            dialog.setContentView(R.layout.my_custom_dialog)
            val window = dialog.window ?: throw NullPointerException()
            // A transparent window background lets the rounded or custom background in
            // my_custom_dialog show instead of the default dialog frame.
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            //set title, message
            val tvTitle = dialog.findViewById<TextView>(R.id.tvCustomDialogTitle)
            tvTitle.text = title
            val tvMessage = dialog.findViewById<TextView>(R.id.tvCustomDialogMsg)
            tvMessage.text = message

            dialog.findViewById<TextView>(R.id.btnCustomDialogCancel).setOnClickListener {
                action?.onAction("Cancel")
                dialog.dismiss()
            }

            dialog.findViewById<TextView>(R.id.btnCustomDialogOk).setOnClickListener {
                action?.onAction("Ok")
                dialog.dismiss()
            }

            dialog.show()
            return dialog
        }


        /**
         * Reuses the two-button layout but hides Cancel. With noCancel true, pressing OK fires the
         * callback and leaves the dialog open; because it is also non-cancelable, it then stays up
         * until the caller dismisses the returned Dialog.
         */
        fun showDialogOk(context: Context, title: String, message: String, action: DialogAction?, noCancel: Boolean = false): Dialog {
            val dialog = Dialog(context)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setCancelable(false)
            dialog.setContentView(R.layout.my_custom_dialog)
            val window = dialog.window ?: throw NullPointerException()
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            //set title, message
            val tvTitle = dialog.findViewById<TextView>(R.id.tvCustomDialogTitle)
            tvTitle.text = title
            val tvMessage = dialog.findViewById<TextView>(R.id.tvCustomDialogMsg)
            tvMessage.text = message
            val btnCancel = dialog.findViewById<TextView>(R.id.btnCustomDialogCancel)
            btnCancel.visibility = View.GONE

            dialog.findViewById<TextView>(R.id.btnCustomDialogOk).setOnClickListener {
                action?.onAction("Ok")
                if (!noCancel)
                    dialog.dismiss()
            }

            dialog.show()
            return dialog
        }

        fun getAppPath(context: Context): String {
            val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            // Yields Downloads/<app_name>/<app_name>/ with a trailing separator, so callers can
            // append a file name directly.
            return dir.path + File.separator + context.getString(R.string.app_name) + File.separator + context.getString(R.string.app_name) + File.separator
        }

        fun getFilePath(context: Context): String {
            val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            // Builds the same Downloads/<app_name>/<app_name>/ path as getAppPath.
            return dir.path + File.separator + context.getString(R.string.app_name) + File.separator + context.getString(R.string.app_name) + File.separator
        }

        fun openFile(activity: Activity, filePath: String) {
            val intent = Intent(Intent.ACTION_VIEW)
            // The authority packageName + ".provider" must match a FileProvider declared in the
            // manifest, and the file must lie under one of its configured paths, or getUriForFile
            // throws IllegalArgumentException.
            val apkURI = FileProvider.getUriForFile(activity, activity.packageName + ".provider", File(filePath))
            intent.setDataAndType(apkURI, getMimeType(filePath))
            // The read-grant flag lets the receiving viewer app open the content URI without its
            // own storage permission.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            activity.startActivity(intent)
        }

        /**
         * The extension is taken from the string and looked up in the platform table. A path with
         * no known extension yields null, which leaves the intent's type unset.
         */
        fun getMimeType(url: String?): String? {
            var type: String? = null
            val extension = MimeTypeMap.getFileExtensionFromUrl(url)
            if (extension != null) {
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
            }
            return type
        }

        fun isValidEmail(email: String): Boolean {
            return Regex("[a-zA-Z0-9._-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*\\.[a-zA-Z]+").matches(email)
        }

        fun invalidCompulsaryLoanGuranterId(context: Context, text: String): Boolean {
            if (text.isEmpty()) {
                val error = context.getString(R.string.please_enter_loan_guarantor_1_id)
                showError(context, error)
                return true
            }

            // Any non-empty value not exactly 8 characters long is rejected, for example
            // "1234567".
            if (text.length != 8) {
                val error = context.getString(R.string.please_enter_valid_loan_guarantor_1_id)
                showError(context, error)
                return true
            }

            return false
        }

        fun invalidCompulsaryLoanGuranterMobile(context: Context, text: String): Boolean {
            if (text.isEmpty()) {
                val error = context.getString(R.string.please_enter_loan_guarantor_1_mobile)
                showError(context, error)
                return true
            }

            // Stripping "+254" and then any "+" leaves the local digits: "+254712345678" becomes
            // "712345678" (9, accepted), while "0712345678" stays at 10 and is rejected.
            if (text.replace("+254", "").replace("+", "").length != 9) {
                val error = context.getString(R.string.please_enter_valid_loan_guarantor_1_mobile)
                showError(context, error)
                return true
            }
            return false
        }

        fun invalidOptionalLoanGuranterId(context: Context, text: String): Boolean {
           return false
        }

        fun invalidOptionalLoanGuranterMobile(context: Context, text: String): Boolean {
            return false
        }

        /**
         * Unlike the other builders, this one never calls show(), so the caller must show the
         * returned dialog. It is cancelable, so it can close with no callback at all.
         */
        fun showSelectionDialog(context: Context, action: DialogAction?): Dialog {
            val dialog = Dialog(context)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setCancelable(true)
            dialog.setContentView(R.layout.my_selection_dialog)
            val window = dialog.window ?: throw NullPointerException()
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            dialog.findViewById<TextView>(R.id.btnSelectionCamera).setOnClickListener {
                action?.onAction("Camera")
                dialog.dismiss()
            }

            dialog.findViewById<TextView>(R.id.btnSelectionPhotos).setOnClickListener {
                action?.onAction("Photos")
                dialog.dismiss()
            }

            dialog.findViewById<TextView>(R.id.btnSelectionPdf).setOnClickListener {
                action?.onAction("Pdf")
                dialog.dismiss()
            }

            return dialog
        }


    }
}
