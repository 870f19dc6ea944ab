package de.lorvenix.gba

/**
 * A component fragment. It posts itself on the event bus when it resumes, so that the main
 * activity knows the active fragment and its orientation.
 */
interface IGbaFragment {
    /**
     * An ActivityInfo.SCREEN_ORIENTATION_* value; every fragment shown here returns UNSPECIFIED.
     */
    fun getRequestedOrientation(): Int
}
