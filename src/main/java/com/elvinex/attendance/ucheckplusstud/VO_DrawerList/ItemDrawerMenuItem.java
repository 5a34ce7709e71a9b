/*
 * Its constructor sets type to 1, telling it apart from rows left at -1.
 */
package com.elvinex.attendance.ucheckplusstud.VO_DrawerList;

/**
 * A drawer menu entry. itemName is the label shown and the key moveToActivity matches.
 */
public class ItemDrawerMenuItem extends DrawerMenuItem {
    public String itemName;

    public ItemDrawerMenuItem() {
        type = 1;
    }
}
