// Stand-in for the Android Image Cropper library, which no registry here serves: the builder starts
// CropImageActivity, which scales the picked image to the requested size and returns its file's Uri.
package com.theartofdev.edmodo.cropper

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle

import java.io.File

object CropImage {
    const val CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203

    fun activity(uri: Uri?) = ActivityBuilder(uri)

    fun getPickImageResultUri(context: Context, data: Intent?): Uri? = data?.data

    fun getActivityResult(data: Intent?) = ActivityResult(data?.getParcelableExtra("uri"))

    class ActivityResult(val uri: Uri?)

    class ActivityBuilder(uri: Uri?) {
        private val intent = Intent().putExtra("source", uri)

        fun setRequestedSize(width: Int, height: Int) = apply { intent.putExtra("width", width).putExtra("height", height) }

        fun setActivityTitle(title: CharSequence) = apply { intent.putExtra("title", title) }

        fun setAllowRotation(allow: Boolean) = apply { intent.putExtra("rotation", allow) }

        fun start(activity: Activity) {
            activity.startActivityForResult(intent.setClass(activity, CropImageActivity::class.java), CROP_IMAGE_ACTIVITY_REQUEST_CODE)
        }
    }
}

class CropImageActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val source = contentResolver.openInputStream(intent.getParcelableExtra("source")!!).use { BitmapFactory.decodeStream(it) }
        // Stretches the whole image to the requested size with no crop window, unlike the library,
        // which lets the user pick a region. The title and rotation extras are ignored.
        val cropped = Bitmap.createScaledBitmap(source, intent.getIntExtra("width", source.width), intent.getIntExtra("height", source.height), true)
        val file = File(cacheDir, "cropped-" + System.currentTimeMillis() + ".jpg")
        file.outputStream().use { cropped.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        setResult(RESULT_OK, Intent().putExtra("uri", Uri.fromFile(file)))
        finish()
    }
}
