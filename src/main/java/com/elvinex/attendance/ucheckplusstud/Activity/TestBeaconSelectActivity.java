package com.elvinex.attendance.ucheckplusstud.Activity;

import android.os.Bundle;

/**
 * Beacon self-check (drawer menu_selfcheck).
 */
public class TestBeaconSelectActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
