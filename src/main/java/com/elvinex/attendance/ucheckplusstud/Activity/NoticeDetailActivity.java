package com.elvinex.attendance.ucheckplusstud.Activity;

import android.os.Bundle;

/**
 * One notice (extra NOTICE_ROW_ITEM).
 */
public class NoticeDetailActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
