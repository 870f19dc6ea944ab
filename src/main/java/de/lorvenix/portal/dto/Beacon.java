/*
 * The scanner matches uuid without regard to case, plus major and minor.
 */
package de.lorvenix.portal.dto;

import java.io.Serializable;

public class Beacon implements Serializable {
    public String id, uuid;
    public int major, minor;
}
