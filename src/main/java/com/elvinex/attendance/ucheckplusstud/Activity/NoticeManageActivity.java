package com.elvinex.attendance.ucheckplusstud.Activity;

import android.os.Bundle;

/**
 * Notice list (drawer menu_notice).
 */
public class NoticeManageActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
