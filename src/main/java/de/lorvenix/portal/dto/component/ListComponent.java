/*
 * Serializable list of entries; ComponentLoader sets selectedPoiId from an OpenListDetailEvent
 * argument.
 */
package de.lorvenix.portal.dto.component;

import java.io.Serializable;
import java.util.List;

public class ListComponent implements Serializable {
    public List<Entry> entries;
    public String selectedPoiId;

    public static class Entry implements Serializable {
        public String poiId, title;
    }
}
