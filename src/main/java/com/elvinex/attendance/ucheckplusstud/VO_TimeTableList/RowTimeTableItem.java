/*
 * A timetable day row that owns its lectures in rowChildArr, created empty so adding needs no null
 * check.
 */
package com.elvinex.attendance.ucheckplusstud.VO_TimeTableList;

import java.util.ArrayList;

public class RowTimeTableItem extends TimeTableItem {

    public RowTimeTableItem() {}

    public String dayOfWeek;    // Calendar.DAY_OF_WEEK, "1"(일) ~ "7"(토)
    public ArrayList<RowChildTableItem> rowChildArr = new ArrayList<>();
}
