/*
 * Holds one selected lecture's schedule, room, teacher and flag fields as a list row. It inherits
 * the row-kind type field from LectureListItem and has no Parcel support.
 */
package com.elvinex.attendance.ucheckplusstud.VO_LectureSelectList;

public class SelectedLectureListItem extends LectureListItem{

    public int lecture_no;
    public int lecture_type;
    public int class_no;
    public String curriculum_nm;
    public String day_week;
    public String start_time;
    public String end_time;
    public String room_nm;
    public String teacher_nm;
    public String out_check_yn;
    public String attend_use_yn;
}
