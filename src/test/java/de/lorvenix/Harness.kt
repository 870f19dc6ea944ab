package de.lorvenix

import android.content.Intent
import android.os.Looper

import de.lorvenix.gba.component.SplashScreen
import de.lorvenix.gba.navigation.MainActivity4

import java.io.File
import java.net.URL

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import stubs.PortalServer

// The portal stand-in, on the port that the settings name, serving stubs/data.
val portal by lazy { PortalServer(URL(RuntimeEnvironment.getApplication().getString(R.string.portal_url)).port, File("stubs/data")) }

/** Runs the main looper until the condition holds, while background threads work. */
fun waitFor(condition: () -> Boolean): Boolean {
    repeat(250) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return true
        Thread.sleep(20)
    }
    return false
}

/** Starts the app as Android does: SplashScreen, then the MainActivity4 it starts. */
fun launch(): MainActivity4 {
    portal
    val splash = Robolectric.setupActivity(SplashScreen::class.java)
    var next: Intent? = null
    waitFor { shadowOf(splash).nextStartedActivity?.also { next = it } != null }
    return Robolectric.buildActivity(MainActivity4::class.java, next).setup().get()
}
