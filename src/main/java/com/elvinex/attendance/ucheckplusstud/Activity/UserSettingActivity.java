package com.elvinex.attendance.ucheckplusstud.Activity;

import android.os.Bundle;

/**
 * User settings screen (drawer menu_setting and the bottom settings button).
 */
public class UserSettingActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
