/*
 * Null-safe checks: null, empty and whitespace-only strings count as blank.
 */
package de.lorvenix.gba.utils

object StringUtils {
    fun isBlank(s: String?): Boolean = s == null || s.isBlank()

    fun isNotBlank(s: String?): Boolean = !isBlank(s)
}
