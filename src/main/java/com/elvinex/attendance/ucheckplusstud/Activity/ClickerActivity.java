/*
 * Shows an empty frame titled menu_clicker and announces it by speech on each resume.
 */
package com.elvinex.attendance.ucheckplusstud.Activity;

import android.os.Bundle;

import com.elvinex.attendance.ucheckplusstud.R;

/**
 * Clicker screen (drawer menu_clicker). Nothing in the app says what it shows, so it is an empty frame with its title.
 */
public class ClickerActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle(getString(R.string.menu_clicker));
        setBlueTitleBarText(getString(R.string.menu_clicker));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only the first, so coming back re-announces the screen.
        say(String.format(getString(R.string.tts_move_to_screen), getString(R.string.menu_clicker)));
    }
}
