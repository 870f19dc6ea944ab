/*
 * Serializable spec; SplashScreen passes it on and treats null beacons as an empty list.
 */
package de.lorvenix.portal.dto;

import java.io.Serializable;
import java.util.List;

import de.lorvenix.portal.dto.component.ComponentReference;

public class ProjectSpecification implements Serializable {
    public AppColor appColor;
    public List<ComponentReference> components;
    public List<Beacon> beacons;
}
