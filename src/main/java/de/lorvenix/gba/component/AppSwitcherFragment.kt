/*
 * Fragment that loads the portal's app list on a plain thread and then fills a ListView with the
 * app names on the UI thread. A click writes a copy of the chosen map to Paper and asks the host,
 * which must implement GbaMainActivity, to restart. onResume posts the fragment on the bus.
 */
package de.lorvenix.gba.component

import android.app.Fragment
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView

import de.lorvenix.de.appack.api.chat.Appack
import de.lorvenix.gba.GbaApplication
import de.lorvenix.gba.IGbaFragment

import io.paperdb.Paper

/**
 * Admin screen of preview apps: lists the portal's apps. The one picked is stored as "switchedApp",
 * which GbaApplication then answers for, and the app restarts with it.
 */
class AppSwitcherFragment : Fragment(), IGbaFragment {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = ListView(activity)
        Thread {
            // If the body is null, !! throws on this thread and the list stays empty.
            val apps = Appack.getAppackAPI().getApps().execute().body()!!
            activity.runOnUiThread {
                list.adapter = ArrayAdapter(activity, android.R.layout.simple_list_item_1, apps.map { it["name"] })
                // position indexes apps directly, because the adapter holds the names in the same
                // order.
                list.setOnItemClickListener { _, _, position, _ ->
                    Paper.book().write("switchedApp", HashMap(apps[position]))
                    (activity as GbaMainActivity).resetMenuIndexAndKillYourself()
                }
            }
        }.start()
        return list
    }

    override fun onResume() {
        super.onResume()
        (activity.application as GbaApplication).eventBus.post(this)
    }

    override fun getRequestedOrientation() = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
}
