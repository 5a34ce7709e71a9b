package com.elvinex.attendance.ucheckplusstud.Activity;

import android.os.Bundle;

/**
 * QnA board (drawer menu_qnaboard).
 */
public class QnaBoardActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
