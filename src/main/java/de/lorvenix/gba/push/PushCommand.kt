/*
 * Pairs a push command name with its target component id.
 */
package de.lorvenix.gba.push

class PushCommand(val command: String, val componentId: String)
