/*
 * Robolectric tests of admin mode against the portal test server. admin() launches the app and
 * posts ActivateAdminModeEvent. The tests check the drawer list with its draft entry, the exact
 * body the push form sends, and that the app switcher stores its pick and restarts through
 * SplashScreen.
 */
package de.lorvenix

import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView

import de.appack.ActivateAdminModeEvent
import de.lorvenix.gba.component.SplashScreen

import io.paperdb.Paper

import java.security.Permission

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AdminTest {

    /**
     * also returns the activity after posting, so each test gets MainActivity4 with admin mode
     * requested.
     */
    fun admin() = launch().get().also { app.eventBus.post(ActivateAdminModeEvent()) }

    @Test
    fun adminModeShowsAdminItemsAndDrafts() {
        val main = admin()
        assertEquals(listOf("Neuigkeiten", "Entwurf", "Karte", "App-Schalter", "Push Nachricht"), main.items())
    }

    @Test
    fun typedPushMessageReachesThePortal() {
        val main = admin()
        // Position 5 opens the push form, as the cast to its two children below expects.
        main.navigate(5)
        waitFor { main.shown()?.view != null }
        val form = main.shown().view as ViewGroup
        (form.getChildAt(0) as EditText).setText("Hallo")
        form.getChildAt(1).performClick()
        // The send runs on a background thread, so the test polls for the toast.
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "Push Nachricht gesendet" })
        // The posted bytes are exactly what Gson wrote, and the path carries the app id "demo".
        assertEquals("{\"message\":\"Hallo\"}", String(portal.posted["/apps/demo/push"]!!))
    }

    @Test
    fun pickedAppAnswersAndTheAppRestartsThroughSplashScreen() {
        val main = admin()
        main.navigate(4)
        waitFor { (main.shown()?.view as? ListView)?.adapter?.count == 2 }
        // resetMenuIndexAndKillYourself() ends the process: the JVM is kept alive.
        System.setSecurityManager(object : SecurityManager() {
            // Permits every other check, so installing this manager and running the code do not
            // fail.
            override fun checkPermission(permission: Permission) {}
            // An exit call now throws instead of ending the JVM, and the catch below swallows it.
            override fun checkExit(status: Int) = throw SecurityException()
        })
        try {
            (main.shown().view as ListView).performItemClick(null, 1, 1)
        } catch (e: SecurityException) {
        } finally {
            // Removed in finally so later tests run without it.
            System.setSecurityManager(null)
        }
        // Position 1 picks the second of the two apps, and its stored map now answers the getters.
        assertEquals(listOf("zweite", "Zweite App"), listOf(app.getAppId(), app.getAppName()))
        assertEquals("http://localhost:8089/cdn/assets/zweite.png", app.getAppIconUrl())
        // The restart has reset the stored "lastPos" to 0.
        assertEquals(0, Paper.book().read<Int>("lastPos"))
        // The restart goes through SplashScreen, which reloads the spec for the new app id.
        assertEquals(SplashScreen::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
