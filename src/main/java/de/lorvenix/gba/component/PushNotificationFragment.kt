/*
 * Fragment that builds a vertical form in code, with a message field above a send button, and
 * posts the text to the push endpoint for the current app id. Each click starts its own request
 * thread. A toast appears only when the answer is successful. onResume posts the fragment on the
 * bus.
 */
package de.lorvenix.gba.component

import android.app.Fragment
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout

import de.lorvenix.de.appack.api.chat.Appack
import de.lorvenix.gba.GbaApplication
import de.lorvenix.gba.IGbaFragment
import de.lorvenix.portal.dto.PushNotification

/**
 * Admin screen: sends a push message to the users of this app through the portal.
 */
class PushNotificationFragment : Fragment(), IGbaFragment {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val appContext = activity.application as GbaApplication
        val message = EditText(activity)
        message.hint = "Nachricht"
        val send = Button(activity)
        send.text = "Senden"
        send.setOnClickListener {
            // A new notification is built on each click with the text as it is then, so an empty
            // field sends an empty message.
            val notification = PushNotification()
            notification.message = message.text.toString()
            Thread {
                // isSuccessful holds for HTTP 2xx answers; the Void body is not read.
                if (Appack.getAppackAPI().sendPush(appContext.getAppId(), notification).execute().isSuccessful) {
                    activity.runOnUiThread { appContext.showToast(activity, "Push Nachricht gesendet", Gravity.TOP) }
                }
            }.start()
        }
        val layout = LinearLayout(activity)
        layout.orientation = LinearLayout.VERTICAL
        // The order matters: AdminTest reads child 0 as the field and child 1 as the button.
        layout.addView(message)
        layout.addView(send)
        return layout
    }

    override fun onResume() {
        super.onResume()
        (activity.application as GbaApplication).eventBus.post(this)
    }

    override fun getRequestedOrientation() = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
}
