/*
 * OpenListDetailEvent's poiId becomes a loaded ListComponent's selectedPoiId.
 */
package de.lorvenix.gba.utils

class OpenListDetailEvent(val listComponentId: String, val poiId: String)

class ShowIntermediateProgressEvent
