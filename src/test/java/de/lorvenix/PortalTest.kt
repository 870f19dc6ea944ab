package de.lorvenix

import android.content.Intent
import android.view.ViewGroup
import android.widget.TextView

import com.mikepenz.materialdrawer.model.PrimaryDrawerItem

import de.lorvenix.gba.activities.ListDetailActivity
import de.lorvenix.gba.component.loaders.ComponentActivator
import de.lorvenix.gba.event.LoadComponentEvent
import de.lorvenix.gba.navigation.MainActivity4
import de.lorvenix.gba.utils.OpenListDetailEvent
import de.lorvenix.portal.dto.DeviceInfo
import de.lorvenix.portal.dto.component.ListComponent

import io.paperdb.Paper

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The index is the drawer position; here 0 is the news item and 1 is "Karte" on a non-admin
 * device.
 */
fun MainActivity4.item(index: Int) = drawer.drawerItems[index] as PrimaryDrawerItem

/**
 * Gives null when the item has no badge, which is how the tests detect a cleared badge.
 */
fun MainActivity4.badge(index: Int) = item(index).badge?.text?.toString()

@RunWith(RobolectricTestRunner::class)
class PortalTest {

    @Test
    fun badgesFollowThePortalAndStaleOnesAreCleared() {
        val controller = launch()
        val main = controller.get()
        assertTrue(waitFor { main.badge(0) == "3" })
        // From now on, GETs for badges.json return only {"karte": 2}. At the next resume, "Karte"
        // at index 1 shows 2 and the news badge disappears.
        portal.posted["/apps/demo/badges.json"] = "{\"karte\": 2}".toByteArray()
        controller.pause().resume()
        assertTrue(waitFor { main.badge(1) == "2" && main.badge(0) == null })
        // An app without badges answers 404: the previous badges stay.
        Paper.book().write("switchedApp", mapOf("id" to "zweite"))
        controller.pause().resume()
        // waitFor must give false here, meaning the map never becomes empty while the switched app
        // is active.
        assertFalse(waitFor { MainActivity4.badges.isEmpty() })
        Paper.book().delete("switchedApp")
        // An empty JSON object clears every badge, unlike the 404 case above.
        portal.posted["/apps/demo/badges.json"] = "{}".toByteArray()
        controller.pause().resume()
        assertTrue(waitFor { main.badge(1) == null })
    }

    @Test
    fun openingAComponentClearsItsBadge() {
        val main = launch().get()
        waitFor { main.badge(0) == "3" }
        main.navigate(0)
        // Checked without waiting, so navigate clears the badge synchronously.
        assertNull(main.badge(0))
        // The map is keyed by the component ref "news-v2", not by the drawer title.
        assertFalse(MainActivity4.badges.containsKey("news-v2"))
    }

    @Test
    fun cachedIconsReplaceTheBuiltInOnesAndAnItemWithoutKeepsIts() {
        val main = launch { (getSerializableExtra("deviceConfig") as DeviceInfo).adminDevice = true }.get()
        // On an admin device index 2 is "Karte". Its icon must end up non-null and a different
        // object from the built-in navigationItems icon.
        assertTrue(waitFor { main.item(2).icon?.icon.let { it != null && it !== main.navigationItems[2].icon } })
        // Index 1 ("Entwurf") has no cached icon, so it keeps the very same built-in icon object.
        assertSame(main.navigationItems[1].icon, main.item(1).icon.icon)
        assertTrue(Paper.book("iconset-material").contains("map.png"))
        // The "iconSet" book records which set the component's icon came from; "iconset-material"
        // holds the image itself under its file name.
        assertEquals("material", Paper.book("iconSet").read<String>("karte"))
    }

    @Test
    fun loaderAnswersFromItsCacheUnlessForced() {
        launch()
        val recorder = record()
        // Clears earlier events first, so the returned ListComponent is the answer to this post
        // only.
        fun load(force: Boolean): ListComponent {
            recorder.events.clear()
            app.eventBus.post(LoadComponentEvent(ListComponent::class.java, "liste", force))
            waitFor { recorder.events.any { it is ListComponent } }
            return recorder.events.first { it is ListComponent } as ListComponent
        }
        assertEquals(2, load(false).entries.size)
        portal.posted["/apps/demo/components/liste.json"] = "{\"entries\": []}".toByteArray()
        // The portal now serves an empty list, but an unforced load still returns the cached two
        // entries; only force = true fetches the new file.
        assertEquals(2, load(false).entries.size)
        assertEquals(0, load(true).entries.size)
    }

    @Test
    fun listDetailOpensOnlyAKnownEntry() {
        val main = launch().get()
        // "p9" is not an entry of "liste", so only the "p2" post may start an activity.
        app.eventBus.post(OpenListDetailEvent("liste", "p9"))
        app.eventBus.post(OpenListDetailEvent("liste", "p2"))
        var next: Intent? = null
        assertTrue(waitFor { shadowOf(main).nextStartedActivity?.also { next = it } != null })
        val detail = Robolectric.buildActivity(ListDetailActivity::class.java, next).setup().get()
        assertEquals("Museum", (detail.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as TextView).text)
        // Reading nextStartedActivity consumes it; null now shows that exactly one activity was
        // started.
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun activatorOpensTheComponentThatTheTriggerActivates() {
        val main = launch().get()
        val event = LoadComponentEvent(ComponentActivator.ComponentActivatorResponse::class.java, "b1")
        // The trigger type is passed as an extra argument, so "b1" is resolved as a beacon.
        event.args.add(ComponentActivator.TYPE_BEACON)
        app.eventBus.post(event)
        assertTrue(waitFor { main.title == "Karte" })
    }
}
