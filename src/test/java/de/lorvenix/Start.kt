/*
 * Launches the app, waits for the portal's badges and prints the toolbar title, each drawer entry
 * with any badge, and the page class and last loaded URL in the content frame.
 */
package de.lorvenix

import android.webkit.WebView

import com.mikepenz.materialdrawer.model.PrimaryDrawerItem

import de.lorvenix.gba.navigation.MainActivity4

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start command: runs the app against the portal stand-in and prints its main screen. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val main = launch().get()
        // The wait's result is not asserted, so printing goes on even if no badges arrive.
        waitFor { MainActivity4.badges.isNotEmpty() }
        println("Toolbar: " + main.title)
        for (item in main.drawer.drawerItems) {
            item as PrimaryDrawerItem
            println("Drawer:  " + item.name.text + (item.badge?.let { " [" + it.text + "]" } ?: ""))
        }
        val page = main.fragmentManager.findFragmentById(R.id.content_frame)
        // Fails with a ClassCastException if the content frame holds a page whose view is not a
        // WebView.
        println("Screen:  " + page.javaClass.simpleName + " " + shadowOf(page.view as WebView).lastLoadedUrl)
    }
}
