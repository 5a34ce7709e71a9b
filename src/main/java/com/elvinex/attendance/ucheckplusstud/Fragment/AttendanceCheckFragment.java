package com.elvinex.attendance.ucheckplusstud.Fragment;

/**
 * Home screen list of today's lectures, from which each attendance check is started.
 */
public class AttendanceCheckFragment extends BaseFragment {

    public AttendanceCheckFragment() {}

    /**
     * Reloads today's lectures from the local database.
     */
    public void setList(boolean isNeedInvalidate) {
    }

    public int getLectureCount() {
        return 0;
    }
}
