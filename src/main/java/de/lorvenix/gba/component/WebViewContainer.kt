/*
 * Fragment that builds a WebView in code with JavaScript and geolocation enabled, attaches a new
 * bridge under the name "Android", and loads the page of its "componentRef" argument. A
 * geolocation prompt is answered at once when fine location is already granted. Otherwise the
 * origin and callback are parked in MainActivity4's static fields, and a permission request with
 * code 9865 follows. handleBackPressed lets callers step back within the page first.
 */
package de.lorvenix.gba.component

import android.Manifest
import android.app.Fragment
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.GeolocationPermissions
import android.webkit.WebChromeClient
import android.webkit.WebView

import de.lorvenix.gba.GbaApplication
import de.lorvenix.gba.IGbaFragment
import de.lorvenix.gba.WebViewJavascriptInterface
import de.lorvenix.gba.navigation.MainActivity4

import pub.devrel.easypermissions.EasyPermissions

/**
 * Shows a Web component: its page from the CDN, with the JavaScript bridge attached.
 */
class WebViewContainer : Fragment(), IGbaFragment {

    /**
     * Set in onCreateView; calling handleBackPressed before that throws, since the field is
     * lateinit.
     */
    lateinit var webView: WebView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val appContext = activity.application as GbaApplication
        webView = WebView(activity)
        webView.settings.javaScriptEnabled = true
        webView.settings.setGeolocationEnabled(true)
        // Creating the bridge makes it the static instance, so camera and gallery results go to
        // the newest page.
        webView.addJavascriptInterface(WebViewJavascriptInterface(webView), "Android")
        webView.webChromeClient = object : WebChromeClient() {
            override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
                // Each prompt checks again; once access is granted the callback gets allow true
                // and retain true.
                if (EasyPermissions.hasPermissions(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    callback.invoke(origin, true, true)
                    return
                }
                // MainActivity4.onLocationPermissionGranted() answers the page once access is granted.
                MainActivity4.activeLocationOrigin = origin
                // Only one pending prompt is kept; a second prompt before the grant replaces the
                // first origin and callback.
                MainActivity4.activeLocationPermissionsCallback = callback
                EasyPermissions.requestPermissions(activity, "Die Seite möchte Ihren Standort verwenden",
                    9865, Manifest.permission.ACCESS_FINE_LOCATION)
            }
        }
        // Example: a root "R" and componentRef "news" give "R/components/news/index.html"; a
        // missing key puts the text "null" in the path.
        webView.loadUrl(appContext.getCDNRootUrl() + "/components/" + arguments.getString("componentRef") + "/index.html")
        return webView
    }

    override fun onResume() {
        super.onResume()
        (activity.application as GbaApplication).eventBus.post(this)
    }

    override fun getRequestedOrientation() = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED

    /** Goes back in the page history; false when there is none. */
    fun handleBackPressed(): Boolean {
        if (!webView.canGoBack()) {
            return false
        }
        webView.goBack()
        return true
    }
}
