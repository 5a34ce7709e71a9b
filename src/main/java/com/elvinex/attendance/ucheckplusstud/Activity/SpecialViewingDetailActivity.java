/*
 * Displays the special lecture passed in SPECIAL_LEC_ITEM: its name, room, teacher and
 * start-to-end time, with the name also in the blue title bar. showItem always reads the
 * activity's current intent, so the same method serves both first creation and later intents.
 */
package com.elvinex.attendance.ucheckplusstud.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.elvinex.attendance.ucheckplusstud.R;
import com.elvinex.attendance.ucheckplusstud.VO_SpecialLecture.SpecialLectureViewingItem;

/**
 * Special lecture attendance detail (extra SPECIAL_LEC_ITEM).
 */
public class SpecialViewingDetailActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getLayoutInflater().inflate(R.layout.special_viewing_detail, mMainFrameLayout);

        notifyUserInfoBar();
        getSupportActionBar().setTitle(getString(R.string.menu_special_viewing_attendance));
        showItem();
    }

    // The timetable starts it CLEAR_TOP|SINGLE_TOP, so a later special lecture arrives here.
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Must come before showItem, which reads getIntent; without it the previous lecture would
        // be shown again.
        setIntent(intent);
        showItem();
    }

    private void showItem() {
        // The extra must be present, because every line after this one reads item without a null
        // check.
        SpecialLectureViewingItem item = getIntent().getParcelableExtra("SPECIAL_LEC_ITEM");

        ((TextView) findViewById(R.id.special_detail_name_tv)).setText(item.curriculum_nm);
        ((TextView) findViewById(R.id.special_detail_room_tv)).setText(item.room_nm);
        ((TextView) findViewById(R.id.special_detail_teacher_tv)).setText(item.teacher_nm);
        ((TextView) findViewById(R.id.special_detail_time_tv)).setText(item.start_time + " ~ " + item.end_time);
        setBlueTitleBarText(item.curriculum_nm);
    }

    @Override
    protected void onResume() {
        super.onResume();
        say(String.format(getString(R.string.tts_move_to_screen), getString(R.string.menu_special_viewing_attendance)));
    }
}
