package de.lorvenix.gba.utils

import android.app.Activity
import android.content.Intent

import de.lorvenix.gba.WebViewJavascriptInterface

/**
 * Takes the results of the camera and the gallery for the page.
 */
class CameraHelper(val activity: Activity) {

    companion object {
        /**
         * Activity request codes for the camera and gallery results; the two must differ.
         */
        const val REQUEST_CODE_CAMERA = 4711
        const val REQUEST_CODE_GALLERY = 4712
    }

    /**
     * Goes to the bridge attached last, and throws if no bridge has been attached yet.
     */
    fun processCameraResult(data: Intent?) = WebViewJavascriptInterface.instance.sendToPage(data?.data)

    fun processGalleryResult(data: Intent?) = WebViewJavascriptInterface.instance.sendToPage(data?.data)
}
