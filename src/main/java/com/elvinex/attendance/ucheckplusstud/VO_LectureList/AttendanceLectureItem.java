/*
 * One lecture row of the attendance list. It extends LectureItem, so each row also keeps its
 * expand state and heights. It holds the lecture's identity, current week, type, room and time
 * window, and the attendance settings as flag strings. The beacon names and addresses are kept as
 * lists, and each of the four checks has its own status code. All minute values and times are
 * strings, so callers parse them before doing any arithmetic.
 */
package com.elvinex.attendance.ucheckplusstud.VO_LectureList;

import java.util.ArrayList;

public class AttendanceLectureItem extends LectureItem {

    public AttendanceLectureItem() {}

    public int lecture_no;
    public int class_no;
    public int cur_week;
    public int lecture_type;    // 1: 정상, 2: 보강, 3: 휴강, 4: 특강, 6: 공결

    public String curriculum_nm;
    public String teacher_nm;
    public String room_cd;
    public String room_nm;

    public String start_time;   // H:mm
    public String end_time;     // H:mm
    /**
     * Minutes, as digit strings.
     */
    public String attend_smin;
    public String attend_emin;
    public String later_min;
    public String out_smin;
    public String out_emin;

    public String attend_use_yn;
    public String out_check_yn;
    public String auto_attend_yn;
    public String ap_type;      // D, B, S, P

    /**
     * Never null: the attendance dialog reads their sizes before any null check.
     */
    public ArrayList<String> local_name = new ArrayList<>();
    public ArrayList<String> b_maddr = new ArrayList<>();

    /**
     * 0: 미체크, 1: 출석, 2: 지각, 3: 조퇴, 4, 5: 출석
     */
    public String state_cd_attend;
    public String state_cd_middle;
    public String state_cd_leave;
    public String state_cd_cert;
}
