/*
 * Serializable reference to a portal component: its names, icon, type and state. Gson fills the
 * public fields by their names.
 */
package de.lorvenix.portal.dto.component;

import java.io.Serializable;

public class ComponentReference implements Serializable {
    public enum ComponentState { PUBLIC, DRAFT }

    public String name, ref, title, icon, iconSet;
    public ComponentType type;
    public ComponentState state;

    public String getRef() {
        return ref;
    }

    public ComponentType getType() {
        return type;
    }
}
