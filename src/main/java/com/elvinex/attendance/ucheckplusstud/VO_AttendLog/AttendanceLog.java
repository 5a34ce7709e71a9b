/*
 * Flat record of one attendance attempt: the lecture and class it was for, the request kind, the
 * student, the time and the room. It also holds readings of the detected beacon, such as its name,
 * signal strength, transmit power and battery. Beacon identity comes in two sets, suffixed 30 and
 * 40, each with address, uuid, major and minor.
 */
package com.elvinex.attendance.ucheckplusstud.VO_AttendLog;

import java.io.Serializable;

/**
 * A failed attendance check, kept serialized and encrypted in the log database until it is sent
 * again. Changing the fields breaks the logs already stored unless serialVersionUID is kept
 * compatible.
 */
public class AttendanceLog implements Serializable {
    private static final long serialVersionUID = 1L;

    public AttendanceLog() {}

    public int lecture_no;
    public int class_no;
    public int attend_request_type; // 1: 처음, 2: 중간, 3: 끝, 4: 인증번호
    public int lecture_type;
    public int lecture_week;

    public String student_no;
    public String date;             // yyyyMMddHHmmss
    public String curriculum_nm;
    public String room_cd;
    public String room_nm;

    public String ap_type;
    public String local_name;
    /**
     * Every reading is kept as a string, even the numeric ones.
     */
    public String rssi;
    public String tx_power;
    public String bc_battery_life;

    public String bc_maddr30;
    public String bc_uuid30;
    public String bc_major30;
    public String bc_minor30;

    public String bc_maddr40;
    public String bc_uuid40;
    public String bc_major40;
    public String bc_minor40;

    public String isCorrectMAC;     // Y, N, U
    public String is_rooted;        // Y, N
}
