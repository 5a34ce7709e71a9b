/*
 * Hosts BeaconScanFragment under the menu_checkrssi title and announces the screen by speech.
 */
package com.elvinex.attendance.ucheckplusstud.Activity;

import android.os.Bundle;

import com.elvinex.attendance.ucheckplusstud.Fragment.BeaconScanFragment;
import com.elvinex.attendance.ucheckplusstud.R;

/**
 * Beacon signal scanner (drawer menu_checkrssi).
 */
public class BeaconScanActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentFragment(new BeaconScanFragment());
        getSupportActionBar().setTitle(getString(R.string.menu_checkrssi));
        setBlueTitleBarText(getString(R.string.menu_checkrssi));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Spoken on every resume, so returning from another screen announces it again.
        say(String.format(getString(R.string.tts_move_to_screen), getString(R.string.menu_checkrssi)));
    }
}
