package com.elvinex.attendance.ucheckplusstud.Activity;

import android.os.Bundle;

/**
 * Help screen (drawer menu_helpbook).
 */
public class HelpBookActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
