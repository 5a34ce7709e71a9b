package com.elvinex.attendance.ucheckplusstud.Activity;

import android.os.Bundle;

/**
 * Weekly timetable screen (drawer menu_viewing_and_time_table).
 */
public class TimeTableActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
