/*
 * Lists today's lectures from the local lecture database and, when one is tapped, replaces the
 * list with a beacon test fragment built from that lecture's beacon addresses and local names. The
 * list and its empty-state text are added straight into mMainFrameLayout from the base activity.
 * The click handler removes them before handing the fragment to setContentFragment. Text-to-speech
 * announces the screen each time it resumes.
 */
package com.elvinex.attendance.ucheckplusstud.Activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elvinex.attendance.ucheckplusstud.DB.LectureSQLiteHelper;
import com.elvinex.attendance.ucheckplusstud.Fragment.TestBeaconFragment;
import com.elvinex.attendance.ucheckplusstud.R;
import com.elvinex.attendance.ucheckplusstud.VO_AttendViewingList.AttendLectureViewingItem;
import com.elvinex.attendance.ucheckplusstud.VO_LectureList.AttendanceLectureItem;
import com.elvinex.attendance.ucheckplusstud.VO_LectureList.LectureItem;

import java.util.ArrayList;

/**
 * Beacon self-check (drawer menu_selfcheck): lists today's lectures and tests the chosen one's beacons.
 */
public class TestBeaconSelectActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // TestBeaconFragment is built from the chosen lecture and cannot be restored without it,
        // so a re-created screen starts again from the list.
        super.onCreate(null);

        getSupportActionBar().setTitle(getString(R.string.menu_selfcheck));
        setBlueTitleBarText(getString(R.string.menu_selfcheck));

        // The database version comes from a string resource, and Integer.parseInt throws if that
        // string is not a whole number.
        LectureSQLiteHelper sqLiteHelper = new LectureSQLiteHelper(getContext(), "lecture.sqlite", null, Integer.parseInt(getString(R.string.db_version)));
        final ArrayList<LectureItem> lectures;
        // The finally block closes the helper even when the query throws, so the database is never
        // left open on this path.
        try {
            lectures = sqLiteHelper.selectTodayLectureList(sqLiteHelper.getReadableDatabase());
        } finally {
            sqLiteHelper.close();
        }
        ArrayList<String> names = new ArrayList<>();
        for (LectureItem item : lectures) {
            // Every item the query returns must be an AttendanceLectureItem, or this cast throws
            // ClassCastException.
            AttendanceLectureItem lecture = (AttendanceLectureItem) item;
            // A lecture with start_time 09:00 and end_time 10:15 is shown as its curriculum name
            // followed by "(09:00 ~ 10:15)".
            names.add(lecture.curriculum_nm + " (" + lecture.start_time + " ~ " + lecture.end_time + ")");
        }

        ListView lectureLv = new ListView(getContext());
        TextView emptyTv = new TextView(getContext());
        emptyTv.setText(R.string.no_data);
        mMainFrameLayout.addView(lectureLv);
        mMainFrameLayout.addView(emptyTv);
        // Both views sit in the frame, and the ListView shows the text view only while the adapter
        // has no rows.
        lectureLv.setEmptyView(emptyTv);
        lectureLv.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, names));
        lectureLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // names was built from lectures in the same order, one entry per lecture, so the
                // tapped position indexes lectures directly.
                AttendanceLectureItem lecture = (AttendanceLectureItem) lectures.get(position);
                AttendLectureViewingItem lectureItem = new AttendLectureViewingItem();
                // The lecture's addresses are joined with ";" into one string, so addresses a and
                // b become "a;b". The local names are joined the same way below.
                lectureItem.b_maddr = TextUtils.join(";", lecture.b_maddr);
                lectureItem.local_name_arr = TextUtils.join(";", lecture.local_name);
                // Clears the list and the empty text so that only the fragment's view is left in
                // the frame.
                mMainFrameLayout.removeAllViews();
                setContentFragment(new TestBeaconFragment(lectureItem, getContext()));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        say(String.format(getString(R.string.tts_move_to_screen), getString(R.string.menu_selfcheck)));
    }
}
