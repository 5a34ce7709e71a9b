/*
 * Adds a lecture time and a memo string to a PopQuizItem row.
 */
package com.elvinex.attendance.ucheckplusstud.VO_PopQuiz;

public class ListPopQuizItem extends PopQuizItem{

    public String lecture_time;
    public String lecture_memo;
}
