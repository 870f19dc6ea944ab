/*
 * Serializable class without fields, so any JSON maps to an empty object.
 */
package de.lorvenix.portal.dto;

import java.io.Serializable;

public class Barcodes implements Serializable {
}
