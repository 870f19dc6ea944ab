/*
 * Activity without a layout. It makes two blocking portal calls off the main thread, then on the
 * UI thread it stores the beacons and the device info and starts MainActivity4.
 */
package de.lorvenix.gba.component

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import de.lorvenix.de.appack.api.chat.Appack
import de.lorvenix.gba.GbaApplication
import de.lorvenix.gba.navigation.MainActivity4

import io.paperdb.Paper

/**
 * The launcher. Loads the project spec and the device info from the portal, then starts the main
 * screen with both.
 */
class SplashScreen : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val appContext = application as GbaApplication
        Thread {
            val api = Appack.getAppackAPI()
            // The spec is fetched before the device info; a null body makes !! throw here, and the
            // main screen is not started.
            val spec = api.getSpec(appContext.getAppId()).execute().body()!!
            val deviceInfo = api.getDeviceInfo(appContext.getAppId()).execute().body()!!
            runOnUiThread {
                // A spec without beacons gives an empty list, so needsBeaconSupport() returns
                // false.
                appContext.beacons = spec.beacons ?: listOf()
                Paper.book().write("deviceInfo", deviceInfo)
                val intent = Intent(this, MainActivity4::class.java)
                intent.putExtra("projectSpec", spec)
                intent.putExtra("deviceConfig", deviceInfo)
                startActivity(intent)
                finish()
            }
        }.start()
    }
}
