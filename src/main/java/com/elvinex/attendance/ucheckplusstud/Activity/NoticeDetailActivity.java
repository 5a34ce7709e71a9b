/*
 * Shows one notice from NOTICE_ROW_ITEM in NoticeDetailFragment, titled by its notify_title, and
 * announces the notice screen by speech on each resume.
 */
package com.elvinex.attendance.ucheckplusstud.Activity;

import android.os.Bundle;

import com.elvinex.attendance.ucheckplusstud.Fragment.NoticeDetailFragment;
import com.elvinex.attendance.ucheckplusstud.R;
import com.elvinex.attendance.ucheckplusstud.VO_NoticeList.NoticeRowItem;

/**
 * One notice (extra NOTICE_ROW_ITEM).
 */
public class NoticeDetailActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null); // the fragment keeps its item only in fields: build it again from the intent

        // The extra must be present, because notify_title is read from it below.
        NoticeRowItem item = getIntent().getParcelableExtra("NOTICE_ROW_ITEM");
        setContentFragment(new NoticeDetailFragment(item));

        getSupportActionBar().setTitle(getString(R.string.menu_notice));
        setBlueTitleBarText(item.notify_title);
    }

    @Override
    protected void onResume() {
        super.onResume();
        say(String.format(getString(R.string.tts_move_to_screen), getString(R.string.menu_notice)));
    }
}
