package de.lorvenix.gba.component.loaders

import de.lorvenix.de.appack.api.chat.Appack
import de.lorvenix.gba.GbaApplication
import de.lorvenix.gba.event.LoadComponentEvent
import de.lorvenix.gba.event.SelectComponentEvent

/**
 * Asks the portal which component a trigger (its type in args, its id) activates, and opens it.
 */
object ComponentActivator {
    const val TYPE_BEACON = "beacon"

    class ComponentActivatorResponse(val componentId: String?)

    /**
     * Handles only the LoadComponentEvents whose clazz is ComponentActivatorResponse;
     * ComponentLoader takes all the others.
     */
    fun onEventBackgroundThread(event: LoadComponentEvent) {
        if (event.clazz != ComponentActivatorResponse::class.java) {
            return
        }
        val app = GbaApplication.instance
        /**
         * args[0] must be the trigger type string. The call blocks, which is fine on the bus's
         * background thread.
         */
        val response = Appack.getAppackAPI().activate(app.getAppId(), event.args[0] as String, event.id).execute().body()
        /**
         * With no body or no componentId, nothing is posted.
         */
        if (response?.componentId != null) {
            app.eventBus.post(SelectComponentEvent(response.componentId))
        }
    }
}
