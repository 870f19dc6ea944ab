package de.lorvenix.gba.navigation

import de.lorvenix.R
import de.lorvenix.gba.component.WebViewContainer
import de.lorvenix.portal.dto.component.ComponentReference
import de.lorvenix.portal.dto.component.ComponentType

/**
 * The drawer entry of a component. Only component types with a fragment class can be shown.
 */
fun createNavigationItemFromComponentRef(activity: MainActivity4, ref: ComponentReference, position: Int): NavigationItem {
    // ref is looked up by name and is null when there is no mapping. Every item starts with the
    // info icon, and iconSet defaults to "default".
    val item = NavigationItem(
        activity.componentRefMappings[ref.name], ref.name, activity.resources.getDrawable(R.drawable.info),
        ref.iconSet ?: "default", ref.icon, ref.title, position
    )
    // Workbook references keep a null fragmentClazz.
    if (ref.type == ComponentType.Web) {
        item.setFragmentClazz(WebViewContainer::class.java)
    }
    return item
}
