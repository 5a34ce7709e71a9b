/*
 * Only the type field lives here; subclasses set it in their constructors.
 */
package com.elvinex.attendance.ucheckplusstud.VO_DrawerList;

/**
 * Base for navigation drawer rows. -1 in type marks a row whose kind is not set yet.
 */
public class DrawerMenuItem {
    public int type = -1;   // 1(메뉴 아이템)
}
