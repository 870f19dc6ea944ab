/*
 * Application object that holds app-wide state: a static instance, one EventBus with
 * ComponentLoader and ComponentActivator registered, the spec's beacons, and the admin and restart
 * flags. The identity getters prefer the app picked in the app switcher, which is read from Paper
 * on each call, over the packaged resources.
 */
package de.lorvenix.gba

import android.app.Activity
import android.app.Application
import android.view.View
import android.widget.Toast

import de.greenrobot.event.EventBus
import de.lorvenix.R
import de.lorvenix.gba.component.loaders.ComponentActivator
import de.lorvenix.gba.component.loaders.ComponentLoader
import de.lorvenix.portal.dto.AppColor
import de.lorvenix.portal.dto.Beacon

import io.paperdb.Paper

class GbaApplication : Application() {

    companion object {
        /**
         * Set in onCreate; reading it earlier throws because it is lateinit.
         */
        lateinit var instance: GbaApplication
    }

    /**
     * Shared by all screens and loaders; handlers named onEventBackgroundThread run off the main
     * thread.
     */
    val eventBus: EventBus = EventBus()

    // The spec's beacons, handed over by SplashScreen.
    var beacons: List<Beacon> = listOf()

    private var adminMode = false
    private var restart = false

    // Kept for the app's other components.
    private var appColor = 0
    private var screenWidth = 0
    private var screenHeight = 0
    private var appColorDTO: AppColor? = null
    private var globalProgress: View? = null
    private var activityStarted = false

    override fun onCreate() {
        super.onCreate()
        // The instance and Paper are set up before the loaders are registered, because the loaders
        // use both when events arrive.
        instance = this
        Paper.init(this)
        eventBus.register(ComponentLoader)
        eventBus.register(ComponentActivator)
    }

    fun setAppColor(color: Int) { appColor = color }
    fun setScreenWidth(width: Int) { screenWidth = width }
    fun setScreenHeight(height: Int) { screenHeight = height }
    fun setAppColorDTO(color: AppColor) { appColorDTO = color }
    fun setGlobalProgress(progress: View) { globalProgress = progress }
    fun setActivityStarted(started: Boolean) { activityStarted = started }

    fun isAdminMode() = adminMode
    fun setAdminMode(admin: Boolean) { adminMode = admin }
    fun isRestart() = restart
    fun setRestart(restart: Boolean) { this.restart = restart }

    // An app picked in the app switcher answers instead of the settings.
    private fun switchedApp(): Map<String, String>? = Paper.book().read<Map<String, String>>("switchedApp")

    /**
     * Every getter reads Paper again, so a new pick counts at once. A missing key yields null, and
     * then getAppId and getAppName fall back to the resources.
     */
    fun isAppSwitchEnabled() = switchedApp() != null
    fun getAppIconUrl() = switchedApp()?.get("iconUrl")
    /**
     * Example: with a stored map of id "zweite", this returns "zweite" instead of the app_id
     * setting.
     */
    fun getAppId() = switchedApp()?.get("id") ?: getString(R.string.app_id)
    fun getAppName() = switchedApp()?.get("name") ?: getString(R.string.app_name)
    fun getCDNRootUrl() = getString(R.string.cdn_root_url)
    fun isPreviewApp() = resources.getBoolean(R.bool.preview_app)

    fun showToast(activity: Activity, text: String, gravity: Int) {
        val toast = Toast.makeText(activity, text, Toast.LENGTH_LONG)
        toast.setGravity(gravity, 0, 0)
        toast.show()
    }

    fun needsBeaconSupport() = beacons.isNotEmpty()

    /**
     * Returns the first beacon whose id equals the given one, or null; a null id matches only a
     * beacon whose id is null.
     */
    fun findBeaconById(id: String?) = beacons.find { it.id == id }
}
