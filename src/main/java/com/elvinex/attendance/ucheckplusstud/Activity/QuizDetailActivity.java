package com.elvinex.attendance.ucheckplusstud.Activity;

import android.os.Bundle;

/**
 * One quiz (extra QUIZ_ROW_ITEM).
 */
public class QuizDetailActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
