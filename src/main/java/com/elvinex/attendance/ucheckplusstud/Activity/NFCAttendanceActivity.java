package com.elvinex.attendance.ucheckplusstud.Activity;

import android.os.Bundle;

/**
 * Attendance from an NFC tag (extras NFC_MAC, NFC_TAG, NFC_TYPE).
 */
public class NFCAttendanceActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
