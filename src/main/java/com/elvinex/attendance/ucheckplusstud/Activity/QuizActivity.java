package com.elvinex.attendance.ucheckplusstud.Activity;

import android.os.Bundle;

/**
 * Quiz list (drawer menu_quiz).
 */
public class QuizActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
