package com.elvinex.attendance.ucheckplusstud.Activity;

import android.os.Bundle;

/**
 * Opened from a push notification (extra URLS).
 */
public class PushProcessSelectActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
