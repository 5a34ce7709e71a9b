package com.elvinex.attendance.ucheckplusstud.Activity;

import android.os.Bundle;

import com.elvinex.attendance.ucheckplusstud.R;

/**
 * Pop quiz list (drawer menu_popquiz). Nothing in the app says what it shows, so it is an empty frame with its title.
 */
public class PopQuizListActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle(getString(R.string.menu_popquiz));
        setBlueTitleBarText(getString(R.string.menu_popquiz));
    }

    @Override
    protected void onResume() {
        super.onResume();
        say(String.format(getString(R.string.tts_move_to_screen), getString(R.string.menu_popquiz)));
    }
}
