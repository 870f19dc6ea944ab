/*
 * Bus events, matched by class: empty classes act as signals, and the others carry data.
 */
package de.lorvenix.gba.event

import android.location.Location

import de.lorvenix.gba.navigation.NavigationItem

class CameraAccessGrantedEvent

class ExtStorageAccessGrantedEvent

class WifiStateAccessGrantedEvent

class LoadModuleIconsEvent

class UpdateModuleIconsEvent

class ResumeEvent

class StopLocationTrackingEvent

/**
 * clazz routes a load: ComponentActivatorResponse goes to ComponentActivator and any other class
 * to ComponentLoader. Entries are added to args after construction.
 */
class LoadComponentEvent(val clazz: Class<*>, val id: String, val forceReload: Boolean = false) {
    val args: MutableList<Any> = mutableListOf()
}

class LocationUpdateEvent(val location: Location)

class NavigationItemSelectedEvent(val item: NavigationItem)

class RequestLocationEvent(val startListener: Boolean = false)

class SelectComponentEvent(val componentId: String)
