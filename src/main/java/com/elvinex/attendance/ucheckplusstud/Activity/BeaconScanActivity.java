package com.elvinex.attendance.ucheckplusstud.Activity;

import android.os.Bundle;

/**
 * Beacon signal scanner (drawer menu_checkrssi).
 */
public class BeaconScanActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
