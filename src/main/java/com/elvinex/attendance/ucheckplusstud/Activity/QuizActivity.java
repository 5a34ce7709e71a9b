/*
 * Shows the quiz list by hosting one QuizFragment as the screen content. The activity keeps that
 * fragment so every resume can announce the screen and ask it to reload.
 */
package com.elvinex.attendance.ucheckplusstud.Activity;

import android.os.Bundle;

import com.elvinex.attendance.ucheckplusstud.Fragment.QuizFragment;
import com.elvinex.attendance.ucheckplusstud.R;

/**
 * Quiz list (drawer menu_quiz). The fragment loads nothing by itself, so each showing reloads it.
 */
public class QuizActivity extends BaseFragmentActivity {

    /**
     * Set once in onCreate, which always runs before onResume, so refreshList never sees it unset.
     */
    private QuizFragment mQuizFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentFragment(mQuizFragment = new QuizFragment());
        getSupportActionBar().setTitle(getString(R.string.menu_quiz));
        setBlueTitleBarText(getString(R.string.menu_quiz));
    }

    @Override
    protected void onResume() {
        super.onResume();
        say(String.format(getString(R.string.tts_move_to_screen), getString(R.string.menu_quiz)));
        mQuizFragment.refreshList();
    }
}
