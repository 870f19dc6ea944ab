/*
 * Serializable colors from the spec: RGB integers, plus color strings for the header, the menu,
 * the menu header and the selected item.
 */
package de.lorvenix.portal.dto;

import java.io.Serializable;

public class AppColor implements Serializable {
    public int r, g, b;
    public String aos_headerBgColor, aos_headerTextColor, aos_menuBgColor, aos_menuTextColor, aos_menuIconColor;
    public String aos_selectedItemBackgroundColor, aos_selectedItemColor, aos_menuHeaderTextColor, aos_menuHeaderBgColor;
}
