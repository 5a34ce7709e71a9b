package com.elvinex.attendance.ucheckplusstud.Activity;

import android.os.Bundle;

/**
 * Per-lecture attendance detail (extra ATTEND_LEC_ITEM).
 */
public class AttendanceViewingDetailActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
