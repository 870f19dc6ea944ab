/*
 * Component kinds; only Web gets a fragment class in navigation.
 */
package de.lorvenix.portal.dto.component;

public enum ComponentType { Web, Workbook }
