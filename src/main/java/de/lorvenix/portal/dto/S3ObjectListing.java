/*
 * A class without fields; Gson maps any JSON object onto an empty instance.
 */
package de.lorvenix.portal.dto;

import java.io.Serializable;

public class S3ObjectListing implements Serializable {
}
