package com.elvinex.attendance.ucheckplusstud.VO_LectureSelectList;

/**
 * Base for lecture list rows. -1 in type marks a row whose kind is not set yet.
 */
public class LectureListItem {
    public int type = -1;   // 0(group Title), 1(그룹 별 과목 리스트), 2(무조건 row 1개)
}
