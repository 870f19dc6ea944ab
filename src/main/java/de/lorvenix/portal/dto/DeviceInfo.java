/*
 * Serializable device info from the portal: this device's component references and its admin flag.
 */
package de.lorvenix.portal.dto;

import java.io.Serializable;
import java.util.List;

import de.lorvenix.portal.dto.component.ComponentReference;

public class DeviceInfo implements Serializable {
    public List<ComponentReference> components;
    public boolean adminDevice;

    public List<ComponentReference> getComponents() {
        return components;
    }

    public boolean isAdminDevice() {
        return adminDevice;
    }

    public void setAdminDevice(boolean adminDevice) {
        this.adminDevice = adminDevice;
    }

    /**
     * Linear search that returns the first reference with that name, or null. It throws when
     * components is null or an entry's name is null.
     */
    public ComponentReference getComponentRefByName(String name) {
        for (ComponentReference ref : components) {
            if (ref.name.equals(name)) {
                return ref;
            }
        }
        return null;
    }
}
