/*
 * Creates an empty .jpg in the activity's external DCIM files directory as soon as it is
 * constructed, gives out a content Uri for that file, and checks or requests runtime permissions.
 * Call setImageUri before reading imgPath, because imgPath stays empty until that call.
 */
package com.elnerio.investments.util

import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.elnerio.investments.R
import java.io.File

class ImageUtils(var activity: AppCompatActivity) {

    /**
     * The name is the current millisecond count plus .jpg, so two instances created in the same
     * millisecond point at the same file.
     */
    val fileName: String = System.currentTimeMillis().toString() + ".jpg"
    val REQUEST_CODE: Int = 2020
    var imgPath: String
    val file: File

    init {
        imgPath = ""
        val dir = File(activity.getExternalFilesDir(Environment.DIRECTORY_DCIM).toString())
        dir.mkdirs()
        file = File(dir, fileName)
        // An existing file with this name is deleted and then recreated, so the file always starts
        // empty.
        if (file.exists())
            file.delete()
        file.createNewFile()
    }

    fun setImageUri(): Uri {

        val imageUri: Uri? = FileProvider.getUriForFile(
            activity,
            "com.elnerio.investments" + activity.getString(R.string.file_provider_name),
            file
        )
        // imgPath is set only here, so it stays empty until this method has run.
        imgPath = file.absolutePath
        return imageUri!!
    }

    /**
     * Returns true only when every permission is granted, and below API 23 it returns true without
     * checking. With shouldRequestIfNotAllowed set, a denied permission is requested, or the
     * method throws if requestCode is still -1.
     */
    fun isPermissionsAllowed(permissions: Array<String>, shouldRequestIfNotAllowed: Boolean = false, requestCode: Int = -1): Boolean {
        var permissionsAllowed = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionsAllowed = true
            for (p in permissions) {
                // Stops at the first denied permission and leaves false; an empty array leaves
                // true.
                permissionsAllowed = ContextCompat.checkSelfPermission(activity, p) == PackageManager.PERMISSION_GRANTED
                if (!permissionsAllowed)
                    break
            }
        }
        if (!permissionsAllowed && shouldRequestIfNotAllowed && requestCode != -1)
            requestRequiredPermissions(permissions, requestCode)
        else if (!permissionsAllowed && shouldRequestIfNotAllowed && requestCode == -1) {
            throw RuntimeException("Send request code in third parameter")
        }
        return permissionsAllowed
    }

    fun requestRequiredPermissions(permissions: Array<String>, requestCode: Int) {
        // Only permissions that are still denied are requested, and below API 23 nothing is
        // requested.
        val permissionsToRequest = permissions.filter { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_DENIED }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(permissionsToRequest.toTypedArray(), requestCode)
        }
    }

    fun isAllPermissionsGranted(grantResults: IntArray): Boolean {
        var isAllPermissionsGranted = true
        for (result in grantResults) {
            // The first result that is not granted makes this false; an empty array returns true.
            isAllPermissionsGranted = result == PackageManager.PERMISSION_GRANTED
            if (!isAllPermissionsGranted)
                break
        }
        return isAllPermissionsGranted
    }
}
