/*
 * Mutable drawer entry with public fields. The constructor sets every field except adminItem and
 * fragmentClazz, which stay false and null until they are set.
 */
package de.lorvenix.gba.navigation;

import android.graphics.drawable.Drawable;

public class NavigationItem {
    public String ref, name, iconSet, iconName, title;
    public Drawable icon;
    public int position;
    public boolean adminItem;
    public Class<?> fragmentClazz;

    public NavigationItem(String ref, String name, Drawable icon, String iconSet, String iconName, String title, int position) {
        this.ref = ref;
        this.name = name;
        this.icon = icon;
        this.iconSet = iconSet;
        this.iconName = iconName;
        this.title = title;
        this.position = position;
    }

    /**
     * Only Web references get WebViewContainer this way; other types keep a null class.
     */
    public void setFragmentClazz(Class<?> fragmentClazz) {
        this.fragmentClazz = fragmentClazz;
    }
}
