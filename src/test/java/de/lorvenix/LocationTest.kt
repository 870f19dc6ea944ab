/*
 * Robolectric tests of location handling in MainActivity4. grant() grants a permission on the
 * shadow app and then calls onRequestPermissionsResult with a request code, and fix() feeds a GPS
 * location to the shadow LocationManager. The tests check that a request made before the grant is
 * served exactly once afterwards, and that tracking delivers updates until it is stopped. They
 * also check that a page's geolocation prompt is answered after code 9865 is granted, and that the
 * storage, camera and wifi grants each post their event.
 */
package de.lorvenix

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.webkit.GeolocationPermissions
import android.webkit.WebView

import de.lorvenix.gba.event.CameraAccessGrantedEvent
import de.lorvenix.gba.event.ExtStorageAccessGrantedEvent
import de.lorvenix.gba.event.LocationUpdateEvent
import de.lorvenix.gba.event.RequestLocationEvent
import de.lorvenix.gba.event.StopLocationTrackingEvent
import de.lorvenix.gba.event.WifiStateAccessGrantedEvent
import de.lorvenix.gba.navigation.MainActivity4

import java.time.Duration

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

const val FINE = Manifest.permission.ACCESS_FINE_LOCATION

/**
 * The permission is granted before the callback runs, so code that checks it there sees it held.
 */
fun MainActivity4.grant(code: Int, permission: String = FINE) {
    shadowOf(app).grantPermissions(permission)
    onRequestPermissionsResult(code, arrayOf(permission), intArrayOf(PackageManager.PERMISSION_GRANTED))
}

@RunWith(RobolectricTestRunner::class)
class LocationTest {

    fun fix(latitude: Double) = Location(LocationManager.GPS_PROVIDER).also {
        it.latitude = latitude
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(it)
    }

    @Test
    fun requestWithoutPermissionIsPostedAgainOnceGranted() {
        val main = launch().get()
        val recorder = record()
        fix(1.0)
        // Posted from a background thread so that background handlers run at once; fine location
        // is not held yet.
        postFromBackground(RequestLocationEvent())
        main.grant(9865)
        assertTrue(waitFor { recorder.events.any { it is LocationUpdateEvent } })
        // Exactly one update is received, even though the request was posted before the grant.
        assertEquals(1, recorder.events.count { it is LocationUpdateEvent })
    }

    @Test
    fun updatesArriveUntilTrackingStops() {
        // launch() without get(): the controller sets up the activity, and the test needs no
        // reference to it.
        launch()
        shadowOf(app).grantPermissions(FINE)
        val recorder = record()
        fun fixes() = recorder.events.filterIsInstance<LocationUpdateEvent>().map { it.location.latitude }
        fix(1.0)
        // true asks for a running listener, so the later fix at 2.0 arrives as well.
        postFromBackground(RequestLocationEvent(true))
        // Advancing 20 seconds of main-looper time lets delayed work from the request run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        fix(2.0)
        assertTrue(waitFor { fixes() == listOf(1.0, 2.0) })
        postFromBackground(StopLocationTrackingEvent())
        // After the stop and the same time advance, the fix at 3.0 must not be recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        fix(3.0)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(1.0, 2.0), fixes())
    }

    @Test
    fun pagePromptIsAnsweredWhenGranted() {
        val main = launch().get()
        val answers = mutableListOf<String>()
        (main.shown().view as WebView).webChromeClient!!.onGeolocationPermissionsShowPrompt("http://seite",
            GeolocationPermissions.Callback { origin, allow, _ -> answers.add("$origin $allow") })
        // Fine location is not granted, so the prompt leads to a request with code 9865 and the
        // callback waits.
        assertEquals(9865, shadowOf(main).lastRequestedPermission.requestCode)
        main.grant(9865)
        // The grant answers the stored callback once, with the page's origin and allow true.
        assertEquals(listOf("http://seite true"), answers)
    }

    @Test
    fun grantsPostTheirEvents() {
        val main = launch().get()
        val recorder = record()
        main.grant(9665, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        main.grant(9765, Manifest.permission.CAMERA)
        main.grant(9901, Manifest.permission.ACCESS_WIFI_STATE)
        // Only these three events are expected, in grant order: 9665 for storage, 9765 for camera
        // and 9901 for wifi.
        assertEquals(listOf(ExtStorageAccessGrantedEvent::class, CameraAccessGrantedEvent::class, WifiStateAccessGrantedEvent::class),
            recorder.events.map { it::class })
    }
}
