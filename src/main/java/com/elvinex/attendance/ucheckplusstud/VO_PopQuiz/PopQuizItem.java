package com.elvinex.attendance.ucheckplusstud.VO_PopQuiz;

/**
 * Base of pop quiz rows. -1 in type marks a row not yet given a kind.
 */
public class PopQuizItem {
    public int type = -1;   // 0(header or error), 1(강의명 + 날짜), 2(학생용 조회 문제 row 1개, 교수용: 문제 현황 row 1개)
}
