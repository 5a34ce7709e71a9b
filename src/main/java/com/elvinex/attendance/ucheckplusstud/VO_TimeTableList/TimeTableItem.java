/*
 * Base of timetable rows, holding only the type that tells row kinds apart.
 */
package com.elvinex.attendance.ucheckplusstud.VO_TimeTableList;

public class TimeTableItem {
    public int type = -1;   // 0(요일 헤더)

    public TimeTableItem() {}
}
