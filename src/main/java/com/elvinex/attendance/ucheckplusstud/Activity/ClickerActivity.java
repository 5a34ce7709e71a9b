package com.elvinex.attendance.ucheckplusstud.Activity;

import android.os.Bundle;

/**
 * Clicker screen (drawer menu_clicker).
 */
public class ClickerActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
