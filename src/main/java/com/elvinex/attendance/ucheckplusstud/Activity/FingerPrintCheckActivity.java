package com.elvinex.attendance.ucheckplusstud.Activity;

import android.os.Bundle;

/**
 * Fingerprint gate before the screen named by the NEXT_ACTIVITY_ID extra.
 */
public class FingerPrintCheckActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
