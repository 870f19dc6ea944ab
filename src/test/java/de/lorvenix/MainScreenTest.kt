/*
 * Robolectric tests that start MainActivity4 through the shared launch helper and check what the
 * user sees: the drawer entries, the toolbar title, the fragment in the content frame and the
 * toolbar and header colours. They also drive the activity lifecycle through the returned
 * controller. Input reaches the activity as objects posted on app.eventBus, activity results or
 * back presses. Effects are read back from activity fields, the Paper books and Robolectric
 * shadows. The Paper books and the bus are shared state, so each test checks only keys it writes
 * or that the activity writes during that test.
 */
package de.lorvenix

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.mikepenz.materialdrawer.model.PrimaryDrawerItem

import de.lorvenix.gba.IGbaFragment
import de.lorvenix.gba.event.ResumeEvent
import de.lorvenix.gba.event.SelectComponentEvent
import de.lorvenix.gba.navigation.MainActivity4
import de.lorvenix.gba.push.PushCommand
import de.lorvenix.gba.utils.ShowIntermediateProgressEvent
import de.lorvenix.portal.dto.Barcodes
import de.lorvenix.portal.dto.DeviceInfo
import de.lorvenix.portal.dto.PushNotification
import de.lorvenix.portal.dto.S3ObjectListing

import io.paperdb.Paper

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Casts every drawer item to PrimaryDrawerItem, so any other item type fails the test with a
 * ClassCastException. The result lists the display names in drawer order, which the list
 * comparisons depend on.
 */
fun MainActivity4.items() = drawer.drawerItems.map { (it as PrimaryDrawerItem).name.text.toString() }

/**
 * Uses the framework fragmentManager, not a support one. The result can be null, and callers
 * dereference it directly.
 */
fun MainActivity4.shown() = fragmentManager.findFragmentById(R.id.content_frame)

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    @Test
    fun startShowsSpecColoursAndPublicComponentsOfTheDevice() {
        // The controller is kept so the test can drive pause, stop and destroy itself after the
        // checks.
        val controller = launch()
        val main = controller.get()
        // A non-admin device gets no "Entwurf" entry; the next test shows that the draft only
        // appears on an admin device.
        assertEquals(listOf("Neuigkeiten", "Karte"), main.items())
        assertEquals("Neuigkeiten", main.title)
        // The start page is identified by its "componentRef" argument, while the navigation test
        // reads "componentName" and "componentTitle".
        assertEquals("news-v2", main.shown().arguments.getString("componentRef"))
        // Empty header colour falls back to the app colour.
        assertEquals(Color.rgb(0, 121, 107), (main.findViewById<Toolbar>(R.id.toolbar).background as ColorDrawable).color)
        // The header takes the spec colour directly, while the toolbar above fell back to the app
        // colour.
        assertEquals(Color.parseColor("#004D40"), (main.drawer.header.background as ColorDrawable).color)
        assertEquals("Lorvenix Demo", main.drawer.header.findViewById<TextView>(R.id.appname).text)
        controller.pause().stop().destroy()
        // After destroy the activity must no longer be registered on the bus, or later posts would
        // still reach it.
        assertFalse(app.eventBus.isRegistered(main))
    }

    @Test
    fun adminDeviceShowsDraftsAndSelectedComponentIsTheStartPage() {
        // The lambda edits the launch intent before the activity starts: it turns the device into
        // an admin device and preselects "karte".
        val main = launch {
            (getSerializableExtra("deviceConfig") as DeviceInfo).adminDevice = true
            putExtra("selectedComponentId", "karte")
        }.get()
        // Admin devices get "Entwurf" between the two public components.
        assertEquals(listOf("Neuigkeiten", "Entwurf", "Karte"), main.items())
        // selectedComponentId overrides the default start page, which would otherwise be
        // "Neuigkeiten".
        assertEquals("Karte", main.title)
    }

    @Test
    fun navigationShowsReusedFragmentsAndStoresThePosition() {
        val main = launch().get()
        val news = main.shown()
        // Position 2 opens "Karte" although items() holds only two entries here, so navigate
        // positions do not index items() one to one.
        main.navigate(2)
        waitFor { main.title == "Karte" }
        assertEquals("karte", main.shown().arguments.getString("componentName"))
        assertEquals("Karte", main.shown().arguments.getString("componentTitle"))
        // The chosen position and component id are persisted in the default Paper book.
        assertEquals(2, Paper.book().read<Int>("lastPos"))
        assertEquals("karte", Paper.book().read<String>("lastComponent"))
        main.navigate(0)
        waitFor { main.title == "Neuigkeiten" }
        // Returning to position 0 must show the same fragment instance, not a new one.
        assertSame(news, main.shown())
    }

    @Test
    fun backFromTheLastScreenRestartsAndReloadsOnResume() {
        val controller = launch()
        val main = controller.get()
        // With only the start page open there is nothing to go back to, so back finishes the
        // activity.
        main.onBackPressed()
        assertTrue(main.isFinishing)
        // The recorder is created after the finish, so it only sees events caused by the following
        // resume.
        val recorder = record()
        controller.pause().resume()
        assertTrue(waitFor { recorder.events.any { it is Barcodes } && recorder.events.any { it is S3ObjectListing } })
        assertTrue(recorder.events.any { it is ResumeEvent })
        // A resume also marks "karte" as dirty in the "dirtyFlags" book.
        assertEquals(true, Paper.book("dirtyFlags").read<Boolean>("karte"))
    }

    @Test
    fun componentsOpenBySelectEventAndByActivityResultOnResume() {
        val controller = launch()
        val main = controller.get()
        app.eventBus.post(SelectComponentEvent("karte"))
        waitFor { main.title == "Karte" }
        // The result (request 5, componentId "news") is only acted on at the next resume, so the
        // test pauses and resumes before it expects the title to change.
        shadowOf(main).callOnActivityResult(5, Activity.RESULT_OK, Intent().putExtra("componentId", "news"))
        controller.pause().resume()
        assertTrue(waitFor { main.title == "Neuigkeiten" })
    }

    @Test
    fun progressEventsToggleTheSpinner() {
        val main = launch().get()
        app.eventBus.post(ShowIntermediateProgressEvent())
        // The first event creates the dialog; `!!` fails the test if it is still null.
        val dialog = main.intermediateProgress!!
        assertTrue(dialog.isShowing)
        // The same event type hides the dialog again, so each post toggles the spinner.
        app.eventBus.post(ShowIntermediateProgressEvent())
        assertFalse(dialog.isShowing)
    }

    @Test
    fun pushNotificationToastsAndClearBonusbookletDeletesTheEntry() {
        launch()
        app.eventBus.post(PushNotification().apply { message = "Hallo" })
        assertEquals("Hallo", ShadowToast.getTextOfLatestToast())
        Paper.book("bonusbooklet").write("karte", 3)
        // The command's argument names the Paper key to remove from the "bonusbooklet" book.
        app.eventBus.post(PushCommand("CLEAR-BONUSBOOKLET", "karte"))
        assertTrue(waitFor { !Paper.book("bonusbooklet").contains("karte") })
    }

    @Test
    fun postedFragmentBecomesActiveAndDestroyBroadcasts() {
        val controller = launch()
        // Only getRequestedOrientation is overridden; posting this object must make it the active
        // fragment and make the activity adopt its landscape orientation.
        val fragment = object : IGbaFragment {
            override fun getRequestedOrientation() = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
        app.eventBus.post(fragment)
        assertSame(fragment, controller.get().activeFragment)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, controller.get().requestedOrientation)
        controller.destroy()
        // Destroying the activity must send this broadcast through the application context.
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "de.appack.broadcast.destroy" })
    }
}
