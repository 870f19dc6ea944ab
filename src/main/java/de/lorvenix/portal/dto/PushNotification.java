/*
 * Push request body; Gson sends the message field as JSON.
 */
package de.lorvenix.portal.dto;

import java.io.Serializable;

public class PushNotification implements Serializable {
    public String message;
}
