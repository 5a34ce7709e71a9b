/*
 * Only the row type lives here; UnivItemRegistUnivListItem sets it to 0.
 */
package com.elvinex.attendance.ucheckplusstud.VO_UnivList;

/**
 * Base for university list rows. -1 in type marks a row whose kind is not set yet.
 */
public class RegistUnivListItem {
    public int type = -1;   // 0(대학교 row)
}
