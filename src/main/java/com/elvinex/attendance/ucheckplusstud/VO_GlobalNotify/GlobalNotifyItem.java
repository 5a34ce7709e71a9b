/*
 * Holds one global notice's title, contents and number, with start and end timestamps kept as
 * strings.
 */
package com.elvinex.attendance.ucheckplusstud.VO_GlobalNotify;

public class GlobalNotifyItem {

    public GlobalNotifyItem() {}

    public String globalNotifyTitle;
    public String globalNotifyContents;
    public String globalNotifyNo;
    public String globalNotifyStartDate;    // yyyyMMddHHmmss
    public String globalNotifyEndDate;      // yyyyMMddHHmmss
}
