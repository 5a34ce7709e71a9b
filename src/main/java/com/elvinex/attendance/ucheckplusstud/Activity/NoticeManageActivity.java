/*
 * Hosts NoticeFragment as the notice list, announces the screen by speech, and reloads the list on
 * every resume.
 */
package com.elvinex.attendance.ucheckplusstud.Activity;

import android.os.Bundle;

import com.elvinex.attendance.ucheckplusstud.Fragment.NoticeFragment;
import com.elvinex.attendance.ucheckplusstud.R;

/**
 * Notice list (drawer menu_notice).
 */
public class NoticeManageActivity extends BaseFragmentActivity {

    /**
     * Kept so onResume can ask the fragment to reload; it is set in onCreate, before any resume.
     */
    private NoticeFragment mNoticeFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentFragment(mNoticeFragment = new NoticeFragment());

        getSupportActionBar().setTitle(getString(R.string.menu_notice));
        setBlueTitleBarText(getString(R.string.its_notice_list_tag));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Spoken on every resume, before the list refresh starts.
        say(String.format(getString(R.string.tts_move_to_screen), getString(R.string.menu_notice)));
        // 상세 화면에서 돌아올 때 읽음 상태를 다시 받는다
        mNoticeFragment.refreshList();
    }
}
