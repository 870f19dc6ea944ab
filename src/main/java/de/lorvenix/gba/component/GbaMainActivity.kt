/*
 * Host activity contract, called by AppSwitcherFragment after it stores a pick.
 */
package de.lorvenix.gba.component

interface GbaMainActivity {
    fun resetMenuIndexAndKillYourself()
}
