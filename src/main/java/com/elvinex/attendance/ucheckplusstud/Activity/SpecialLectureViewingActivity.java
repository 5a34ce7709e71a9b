/*
 * Builds the special lecture list from the local lecture database rather than the server. onCreate
 * reads the whole timetable and keeps only special lectures, grouped under day rows. It hands them
 * to the shared timetable adapter and shows the no-schedule text when nothing is left. Tapping a
 * lecture copies its fields into a SpecialLectureViewingItem and opens the detail screen with it.
 */
package com.elvinex.attendance.ucheckplusstud.Activity;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvinex.attendance.ucheckplusstud.Adapter.TimeTableListAdapter;
import com.elvinex.attendance.ucheckplusstud.DB.LectureSQLiteHelper;
import com.elvinex.attendance.ucheckplusstud.Etc.SimpleDividerItemDecoration;
import com.elvinex.attendance.ucheckplusstud.R;
import com.elvinex.attendance.ucheckplusstud.VO_SpecialLecture.SpecialLectureViewingItem;
import com.elvinex.attendance.ucheckplusstud.VO_TimeTableList.RowChildTableItem;
import com.elvinex.attendance.ucheckplusstud.VO_TimeTableList.RowTimeTableItem;
import com.elvinex.attendance.ucheckplusstud.VO_TimeTableList.TimeTableItem;

import java.util.ArrayList;

/**
 * Special lecture attendance list (drawer menu_special_viewing_attendance): the week's special
 * lectures (lecture_type 4) under their day headers.
 */
public class SpecialLectureViewingActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reuses the timetable fragment layout, inflated straight into the main frame, so its list
        // and no-schedule views are found through layout.
        View layout = getLayoutInflater().inflate(R.layout.time_table_fragment, mMainFrameLayout);
        RecyclerView specialLv = layout.findViewById(R.id.attendance_timetable_list);

        // The version comes from the db_version string resource and must parse as an integer, or
        // Integer.parseInt throws here.
        LectureSQLiteHelper lectureDB = new LectureSQLiteHelper(getContext(), "lecture.sqlite", null, Integer.parseInt(getString(R.string.db_version)));
        SQLiteDatabase db = lectureDB.getReadableDatabase();
        ArrayList<RowChildTableItem> arr = lectureDB.selectTimeTableList(db);
        // Everything needed is already in arr, so the database is closed before the list is built.
        db.close();
        lectureDB.close();

        // 요일 순으로 온 목록에서 특강만 골라 요일 헤더 아래에 담는다
        ArrayList<TimeTableItem> specialItemArr = new ArrayList<>();
        // A new day row starts whenever day_week differs from the last kept lecture's day. For
        // example, kept lectures on Mon, Mon, Tue give two day rows holding two and one lectures.
        // A day that reappears after another day would get a second header.
        RowTimeTableItem dayItem = null;
        for (RowChildTableItem item : arr) {
            // Lectures of any other type are skipped before a day row is made, so days with no
            // special lecture get no header.
            if (item.lecture_type != 4) continue;
            if (dayItem == null || !dayItem.dayOfWeek.equals(item.day_week)) {
                dayItem = new RowTimeTableItem();
                dayItem.type = TimeTableListAdapter.TIME_TABLE_TYPE_DAY_ROW;
                dayItem.dayOfWeek = item.day_week;
                specialItemArr.add(dayItem);
            }
            dayItem.rowChildArr.add(item);
        }

        TimeTableListAdapter adapter = new TimeTableListAdapter(getContext(), specialItemArr);
        adapter.setOnTimeTableListEventListener(new TimeTableListAdapter.OnTimeTableListEventListener() {
            @Override
            public void onListItemSelected(int index, int event_type, TimeTableItem item) {
                // The listener expects a lecture row, so item must be a RowChildTableItem for this
                // cast.
                RowChildTableItem child_item = (RowChildTableItem) item;
                SpecialLectureViewingItem specialLectureViewingItem = new SpecialLectureViewingItem();
                specialLectureViewingItem.lecture_no = child_item.lecture_no;
                specialLectureViewingItem.curriculum_nm = child_item.curriculum_nm;
                specialLectureViewingItem.room_nm = child_item.roomNm;
                specialLectureViewingItem.teacher_nm = child_item.teacherNm;
                specialLectureViewingItem.start_time = child_item.lecture_start_time;
                specialLectureViewingItem.end_time = child_item.lecture_end_time;

                Intent intent = new Intent(getContext(), SpecialViewingDetailActivity.class);
                // CLEAR_TOP with SINGLE_TOP reuses a detail screen already on top. The new item
                // then reaches its onNewIntent instead of stacking another detail screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("SPECIAL_LEC_ITEM", specialLectureViewingItem);
                startActivity(intent);
                overridePendingTransition(R.anim.fade, R.anim.hold);
            }
        });

        specialLv.setLayoutManager(new LinearLayoutManager(getContext()));
        specialLv.addItemDecoration(new SimpleDividerItemDecoration(getContext()));
        specialLv.setAdapter(adapter);
        // The list is empty only when no lecture of type 4 exists, since every kept lecture lands
        // in a day row.
        layout.findViewById(R.id.no_schedule_tv).setVisibility(specialItemArr.isEmpty() ? View.VISIBLE : View.GONE);

        notifyUserInfoBar();
        getSupportActionBar().setTitle(getString(R.string.menu_special_viewing_attendance));
        setBlueTitleBarText(getString(R.string.menu_special_viewing_attendance));
    }

    @Override
    protected void onResume() {
        super.onResume();
        say(String.format(getString(R.string.tts_move_to_screen), getString(R.string.menu_special_viewing_attendance)));
    }
}
