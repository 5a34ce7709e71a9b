package com.elvinex.attendance.ucheckplusstud.Activity;

import android.os.Bundle;

/**
 * University home page (drawer menu_homepage).
 */
public class SitinWebViewActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
