package de.lorvenix.gba.component.loaders

import com.google.gson.Gson

import de.lorvenix.de.appack.api.chat.Appack
import de.lorvenix.gba.GbaApplication
import de.lorvenix.gba.event.LoadComponentEvent
import de.lorvenix.gba.utils.OpenListDetailEvent
import de.lorvenix.portal.dto.component.ListComponent

import io.paperdb.Paper

/**
 * Answers each LoadComponentEvent with the component of that class and id: from its Paper cache,
 * or from the portal when it is not cached or forceReload is set. The result is posted on the bus.
 */
object ComponentLoader {

    fun onEventBackgroundThread(event: LoadComponentEvent) {
        if (event.clazz == ComponentActivator.ComponentActivatorResponse::class.java) {
            return
        }
        val app = GbaApplication.instance
        // One Paper book per class, keyed by component id, for example "component-ListComponent".
        val cache = Paper.book("component-" + event.clazz.simpleName)
        var component: Any? = if (event.forceReload) null else cache.read<Any>(event.id)
        if (component == null) {
            // A missing body ends the handler without posting anything.
            val json = Appack.getAppackAPI().getComponent(app.getAppId(), event.id).execute().body() ?: return
            component = Gson().fromJson(json, event.clazz)
            // Written before the args are applied, so selectedPoiId set below is not cached.
            cache.write(event.id, component)
        }
        // Args other than OpenListDetailEvent, and components that are not lists, are left alone.
        for (arg in event.args) {
            if (arg is OpenListDetailEvent && component is ListComponent) {
                component.selectedPoiId = arg.poiId
            }
        }
        app.eventBus.post(component)
    }
}
