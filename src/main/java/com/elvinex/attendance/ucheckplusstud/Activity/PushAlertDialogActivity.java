package com.elvinex.attendance.ucheckplusstud.Activity;

import android.os.Bundle;

/**
 * Push message shown while the app is in the foreground (extras TITLE, MESSAGE, URLS).
 */
public class PushAlertDialogActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
