package com.elnerio.investments

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import androidx.appcompat.app.AppCompatActivity
import com.elnerio.investments.util.Common
import com.elnerio.investments.util.ImageUtils
import java.io.File

/**
 * Base of the application screens: an upload button sets tmpImageUtil and calls chooseFile once
 * the permissions are granted; the chosen file's local path comes back through setPath.
 */
abstract class ParentActivity : AppCompatActivity() {

    lateinit var tmpImageUtil: ImageUtils

    val permissions = arrayOf(
        Manifest.permission.CAMERA,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )

    val REQ_CAPTURE = 1001
    private val REQ_CAMERA = 1002
    private val REQ_PHOTO = 1003
    private val REQ_PDF = 1004

    abstract fun setPath(url: String)

    fun chooseFile() {
        Common.showSelectionDialog(this, object : Common.DialogAction {
            override fun onAction(action: String) {
                when (action) {
                    "Camera" -> startActivityForResult(
                        Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                            .putExtra(MediaStore.EXTRA_OUTPUT, tmpImageUtil.setImageUri())
                            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), REQ_CAMERA
                    )
                    "Photos" -> pick("image/*", REQ_PHOTO)
                    "Pdf" -> pick("application/pdf", REQ_PDF)
                }
            }
        }).show()
    }

    private fun pick(type: String, requestCode: Int) {
        startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType(type).addCategory(Intent.CATEGORY_OPENABLE), requestCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != RESULT_OK) return
        when (requestCode) {
            REQ_CAMERA -> setPath(tmpImageUtil.imgPath)
            REQ_PHOTO -> data?.data?.let { setPath(copyToLocalFile(it, ".jpg")) }
            REQ_PDF -> data?.data?.let { setPath(copyToLocalFile(it, ".pdf")) }
        }
    }

    // CustomHttpClient uploads File(path), so a picked content Uri is copied into a local file.
    private fun copyToLocalFile(uri: Uri, extension: String): String {
        val file = File.createTempFile("picked", extension, getExternalFilesDir(Environment.DIRECTORY_DCIM))
        contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
        return file.absolutePath
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Empty results mean a cancelled request: an upload button asks twice, and the second
        // request gets them at once while the first is still open.
        if ((requestCode == REQ_CAPTURE || requestCode == tmpImageUtil.REQUEST_CODE) &&
            grantResults.isNotEmpty() && tmpImageUtil.isAllPermissionsGranted(grantResults)
        ) {
            chooseFile()
        }
    }
}
