package com.elvinex.attendance.ucheckplusstud.VO_AttendViewingDetailItem;

/**
 * One week of a lecture's attendance detail, the target of an objection.
 */
public class AttendLectureViewingDetailItem {

    public AttendLectureViewingDetailItem() {}

    public String class_no;
    public String lecture_week;
    public String attend_type;
    public String objection_status;
}
