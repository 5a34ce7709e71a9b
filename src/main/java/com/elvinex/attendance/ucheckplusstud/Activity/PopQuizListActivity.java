package com.elvinex.attendance.ucheckplusstud.Activity;

import android.os.Bundle;

/**
 * Pop quiz list (drawer menu_popquiz).
 */
public class PopQuizListActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
