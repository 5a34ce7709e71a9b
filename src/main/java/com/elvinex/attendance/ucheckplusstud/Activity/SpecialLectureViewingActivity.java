package com.elvinex.attendance.ucheckplusstud.Activity;

import android.os.Bundle;

/**
 * Special lecture attendance list (drawer menu_special_viewing_attendance).
 */
public class SpecialLectureViewingActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
