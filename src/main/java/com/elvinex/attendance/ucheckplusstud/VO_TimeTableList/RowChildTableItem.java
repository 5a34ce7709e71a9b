/*
 * One lecture inside a timetable day. It holds the number, type, weekday, attendance flags, name,
 * room, teacher, and start and end times, and leaves type at -1.
 */
package com.elvinex.attendance.ucheckplusstud.VO_TimeTableList;

public class RowChildTableItem extends TimeTableItem {

    public RowChildTableItem() {}

    public int lecture_no;
    public int lecture_type;    // 4: 특강
    public String day_week;     // Calendar.DAY_OF_WEEK, "1"(일) ~ "7"(토)
    public String attend_use_yn;
    public String auto_attend_yn;
    public String curriculum_nm;
    public String roomNm;
    public String teacherNm;
    public String lecture_start_time;
    public String lecture_end_time;
}
