package de.lorvenix

import android.content.Intent
import android.os.Looper

import de.lorvenix.gba.GbaApplication
import de.lorvenix.gba.component.SplashScreen
import de.lorvenix.gba.navigation.MainActivity4

import io.paperdb.Paper

import java.io.File
import java.net.URL
import java.util.Collections

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

import stubs.PortalServer

// The portal stand-in, on the port that the settings name, serving stubs/data.
val portal by lazy { PortalServer(URL(RuntimeEnvironment.getApplication().getString(R.string.portal_url)).port, File("stubs/data")) }

val app get() = RuntimeEnvironment.getApplication() as GbaApplication

/** Runs the main looper until the condition holds, while background threads work. */
fun waitFor(condition: () -> Boolean): Boolean {
    // 250 rounds of 20 ms: it gives up after about 5 seconds and returns false.
    repeat(250) {
        // Idling runs queued UI work, such as runOnUiThread calls from request threads.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return true
        Thread.sleep(20)
    }
    return false
}

/** Starts the app as Android does: SplashScreen, then the MainActivity4 it starts, with [extras] added. */
fun launch(extras: Intent.() -> Unit = {}): ActivityController<MainActivity4> {
    // Touching portal starts it once, before SplashScreen sends its first request.
    portal
    // Paper and the badges are static: each test starts with none of an earlier test's.
    (Paper::class.java.getDeclaredField("mBookMap").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    MainActivity4.badges.clear()
    // Clears any prompt left over from an earlier test.
    MainActivity4.activeLocationPermissionsCallback = null
    portal.posted.clear()
    val splash = Robolectric.setupActivity(SplashScreen::class.java)
    var next: Intent? = null
    // SplashScreen loads on a thread, so wait until it starts its next activity.
    waitFor { shadowOf(splash).nextStartedActivity?.also { next = it } != null }
    // !! fails the launch if SplashScreen did not start MainActivity4 within the wait.
    return Robolectric.buildActivity(MainActivity4::class.java, next!!.apply(extras)).setup()
}

/** Posts from a background thread, where background handlers run at once. */
fun postFromBackground(event: Any) = Thread { app.eventBus.post(event) }.apply { start() }.join()

/** Takes every event posted on the app's bus. */
class Recorder {
    // Synchronized, because events arrive from background threads as well as from the UI thread.
    val events: MutableList<Any> = Collections.synchronizedList(mutableListOf())

    // Receives events of every type, since all of them are Any.
    fun onEvent(event: Any) {
        events.add(event)
    }
}

fun record() = Recorder().also { app.eventBus.register(it) }
