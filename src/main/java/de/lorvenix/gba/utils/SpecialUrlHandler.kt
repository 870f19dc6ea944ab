package de.lorvenix.gba.utils

import android.content.Intent

import com.theartofdev.edmodo.cropper.CropImage

import de.lorvenix.gba.GbaApplication
import de.lorvenix.gba.WebViewJavascriptInterface

/**
 * Hands images taken or cropped for a page's special URL back to that page.
 */
object SpecialUrlHandler {

    /**
     * Sends the cropped image's uri to the page of the bridge attached last.
     */
    fun processCameraResult(appContext: GbaApplication, cropResult: CropImage.ActivityResult) {
        WebViewJavascriptInterface.instance.sendToPage(cropResult.uri)
    }

    fun processCameraResult(data: Intent?) {
        WebViewJavascriptInterface.instance.sendToPage(data?.data)
    }
}
