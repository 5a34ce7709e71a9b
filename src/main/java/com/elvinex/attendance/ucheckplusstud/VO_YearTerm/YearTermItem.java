/*
 * One year and term: its sequence, numbers, display name and current flag.
 */
package com.elvinex.attendance.ucheckplusstud.VO_YearTerm;

public class YearTermItem {

    public YearTermItem() {}

    public int seq;
    public int lectureYear;
    public int lectureTerm;
    public String lectureYearNm;
    public String currentYn;
}
