package com.elvinex.attendance.ucheckplusstud.Activity;

import android.os.Bundle;

/**
 * Special lecture attendance detail (extra SPECIAL_LEC_ITEM).
 */
public class SpecialViewingDetailActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
