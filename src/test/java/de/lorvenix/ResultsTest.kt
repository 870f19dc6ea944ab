/*
 * Robolectric tests of how MainActivity4 handles activity results and back presses. Results are
 * fed through the result helper, which idles the main looper and returns the last JavaScript the
 * shown WebView evaluated. Some results are expected to reach the page as onGbaResult calls.
 * Others are expected on the event bus, checked with the recorder. The image test runs the pick,
 * crop and deliver chain through the CropImage stub.
 */
package de.lorvenix

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.webkit.WebView

import com.google.zxing.integration.android.IntentResult
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageActivity

import de.lorvenix.gba.event.ResumeEvent
import de.lorvenix.gba.navigation.MainActivity4
import de.lorvenix.gba.utils.CameraHelper

import java.io.File

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ResultsTest {

    /**
     * Idling the main looper runs work posted by onActivityResult before the JavaScript is read.
     * The result is null if the page never evaluated anything.
     */
    fun MainActivity4.result(code: Int, data: Intent?, resultCode: Int = RESULT_OK): String? {
        shadowOf(this).callOnActivityResult(code, resultCode, data)
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(shown().view as WebView).lastEvaluatedJavascript
    }

    @Test
    fun backGoesThroughThePageHistoryFirst() {
        val main = launch().get()
        val page = shadowOf(main.shown().view as WebView)
        // With two history entries, the first back goes back in the page and keeps the activity.
        // The second finds no history left and finishes it.
        page.pushEntryToHistory("index.html")
        page.pushEntryToHistory("zwei.html")
        main.onBackPressed()
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun resultsReachThePageOrTheBusUnlessCancelled() {
        val main = launch().get()
        val recorder = record()
        // Each of these six request codes must pass the returned Uri to the page as onGbaResult.
        for (code in listOf(8111, 2333, 2334, 8112, CameraHelper.REQUEST_CODE_CAMERA, CameraHelper.REQUEST_CODE_GALLERY)) {
            assertEquals("onGbaResult('content://bild/$code')", main.result(code, Intent().setData(Uri.parse("content://bild/$code"))))
        }
        // A cancelled result evaluates nothing, so the last script is still the one from the
        // loop's final pass.
        assertEquals("onGbaResult('content://bild/4712')", main.result(8111, Intent().setData(Uri.EMPTY), RESULT_CANCELED))
        main.result(157, null)
        main.result(1812, null)
        main.result(1, Intent("com.google.zxing.client.android.SCAN").putExtra("SCAN_RESULT", "4006381333931"))
        // After those results, the first two recorded events are ResumeEvents and the third is the
        // parsed scan.
        assertEquals(listOf(ResumeEvent::class, ResumeEvent::class), recorder.events.take(2).map { it::class })
        assertEquals("4006381333931", (recorder.events[2] as IntentResult).contents)
    }

    @Test
    fun pickedImageIsCroppedTo900AndReachesThePage() {
        val main = launch().get()
        val picked = File(main.cacheDir, "bild.png")
        // Writes a 2:1 source image, 1200 by 600, so the later 900 by 900 check shows the
        // requested size was applied.
        picked.outputStream().use { Bitmap.createBitmap(1200, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Request 200 makes the activity start the cropper for result with code 203.
        main.result(200, Intent().setData(Uri.fromFile(picked)))
        val crop = shadowOf(main).nextStartedActivityForResult
        assertEquals(203, crop.requestCode)
        // Building the stub activity runs its onCreate, which writes the file and sets the result
        // at once.
        val cropper = shadowOf(Robolectric.buildActivity(CropImageActivity::class.java, crop.intent).setup().get())
        val uri = CropImage.getActivityResult(cropper.resultIntent).uri!!
        assertEquals("onGbaResult('$uri')", main.result(203, cropper.resultIntent, cropper.resultCode))
        val image = BitmapFactory.decodeFile(uri.path)
        assertEquals(listOf(900, 900), listOf(image.width, image.height))
    }
}
