/*
 * Builds its view in code: a single TextView that holds the entry's title.
 */
package de.lorvenix.gba.activities

import android.app.Activity
import android.os.Bundle
import android.widget.TextView

import de.lorvenix.portal.dto.component.ListComponent

/**
 * Shows the list entry handed over as "listEntry".
 */
class ListDetailActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws when the extra is absent or has another type.
        val entry = intent.getSerializableExtra("listEntry") as ListComponent.Entry
        val text = TextView(this)
        text.text = entry.title
        setContentView(text)
    }
}
