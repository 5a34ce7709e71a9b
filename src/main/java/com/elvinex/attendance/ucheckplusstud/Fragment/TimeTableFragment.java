/*
 * Shows the student's weekly timetable as a list grouped by weekday, starting from today.
 * onCreateView opens a lecture SQLite helper, and bindEvent sets up the RecyclerView and calls
 * setList. setList reads the timetable rows from the database and passes them to
 * makeSortedTimeTable. That method builds one header item per weekday, in an order rotated by
 * sortDayWeekArray, and files each row under its day. It then installs an adapter whose click
 * listener opens a detail screen for the chosen lecture. The helper is closed in onDestroyView, so
 * setList and refreshList only work between onCreateView and onDestroyView.
 */
package com.elvinex.attendance.ucheckplusstud.Fragment;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvinex.attendance.ucheckplusstud.Activity.AttendanceViewingDetailActivity;
import com.elvinex.attendance.ucheckplusstud.Activity.SpecialViewingDetailActivity;
import com.elvinex.attendance.ucheckplusstud.Adapter.TimeTableListAdapter;
import com.elvinex.attendance.ucheckplusstud.DB.LectureSQLiteHelper;
import com.elvinex.attendance.ucheckplusstud.Etc.SimpleDividerItemDecoration;
import com.elvinex.attendance.ucheckplusstud.R;
import com.elvinex.attendance.ucheckplusstud.Util.ULog;
import com.elvinex.attendance.ucheckplusstud.VO_AttendViewingList.AttendLectureViewingItem;
import com.elvinex.attendance.ucheckplusstud.VO_SpecialLecture.SpecialLectureViewingItem;
import com.elvinex.attendance.ucheckplusstud.VO_TimeTableList.RowChildTableItem;
import com.elvinex.attendance.ucheckplusstud.VO_TimeTableList.RowTimeTableItem;
import com.elvinex.attendance.ucheckplusstud.VO_TimeTableList.TimeTableItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class TimeTableFragment extends BaseFragment{
    /**
     * Created in onCreateView, then closed and set to null in onDestroyView; setList dereferences
     * it, so it can only be used while the view exists.
     */
    private LectureSQLiteHelper mLectureDB;
    private RecyclerView mTimeTableLv;
    private TimeTableListAdapter mTimeTableListAdapter;
    /**
     * Backing list shared with the adapter. It holds one RowTimeTableItem per weekday, each
     * keeping that day's rows in rowChildArr. It is cleared and refilled on every non-empty load.
     */
    private ArrayList<TimeTableItem> mTimeTableItemArr;

    /**
     * Shown instead of the list when the database returns no rows.
     */
    private TextView mNoScheduleTv;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The database version is read from a string resource and parsed as an integer; a
        // non-numeric value would throw NumberFormatException here.
        mLectureDB = new LectureSQLiteHelper(getContext(), "lecture.sqlite", null, Integer.parseInt(getString(R.string.db_version)));

        // Inflated with a null parent, so the root's layout params are not resolved against
        // container.
        View v = inflater.inflate(R.layout.time_table_fragment, null);
        // bindEvent also loads the data, so the list is filled before the view is returned.
        bindEvent(v);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(mLectureDB != null)
        {
            mLectureDB.close();
            // After this, setList and refreshList cannot run until onCreateView creates a new
            // helper.
            mLectureDB = null;
        }
    }

    private void bindEvent(View v)
    {
        mNoScheduleTv = v.findViewById(R.id.no_schedule_tv);

        mTimeTableLv = v.findViewById(R.id.attendance_timetable_list);
        // Created empty before setList runs, so makeSortedTimeTable can clear and fill it.
        mTimeTableItemArr = new ArrayList<>();

        mTimeTableLv.setLayoutManager(new LinearLayoutManager(getContext()));
        mTimeTableLv.setItemAnimator(new DefaultItemAnimator());
        mTimeTableLv.addItemDecoration(new SimpleDividerItemDecoration(getContext()));

        setList();

    }

    private void setList()
    {
        // The database handle is closed right after the query, so the returned list must not
        // depend on the open database.
        SQLiteDatabase db = mLectureDB.getReadableDatabase();
        ArrayList<RowChildTableItem> arr = mLectureDB.selectTimeTableList(db);
        db.close();
        // A null result makes makeSortedTimeTable return without changing any view.
        makeSortedTimeTable(arr);
    }

    /**
     * Rotates the list so it starts at the entry equal to today's Calendar.DAY_OF_WEEK as a string
     * (1 = Sunday to 7 = Saturday) and keeps the cyclic order. Example: on a Thursday (5),
     * [2,3,4,5,6,7,1] becomes [5,6,7,1,2,3,4]. If today's value is not in the list, dayOfWeek
     * stays -1 and an empty list is returned.
     */
    private ArrayList<String> sortDayWeekArray(ArrayList<String> arr)
    {
        ArrayList<String> retArr = new ArrayList<>();
        int dayOfWeek=-1;
        String strDayOfWeek=null;
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        // Converted to a string because the list holds weekday codes as strings.
        strDayOfWeek = String.valueOf(cal.get(Calendar.DAY_OF_WEEK));


        for(int i =0; i<arr.size(); i++)
        {
            //오늘의 요일을 찾기
            if(arr.get(i).equalsIgnoreCase(strDayOfWeek))
            {
                retArr.add(arr.get(i));
                // Remembers today's index so the later loop can append the entries that came
                // before it.
                dayOfWeek = i;
                continue;
            }
            //오늘 요일을 찾은 후로 배열의 값을 담음
            if(dayOfWeek != -1 && i < arr.size())
            {
                retArr.add(arr.get(i));
            }
        }

        // Wraps around by appending the entries that preceded today. In the Thursday example,
        // indexes 0 to 2 add 2, 3 and 4 at the end.
        for(int i=0; i<dayOfWeek; i++)
        {
            retArr.add(arr.get(i));
        }

        return retArr;
    }

    /**
     * Rebuilds the adapter from the database rows, or shows the empty-schedule text when there are
     * none. Header positions in mTimeTableItemArr match the positions in sortedArr, which lets a
     * row be placed with sortedArr.indexOf(day_week).
     */
    private void makeSortedTimeTable(ArrayList<RowChildTableItem> arr)
    {

        // A null list leaves the current views unchanged: neither the list nor the empty message
        // is updated.
        if(arr == null)
            return;

        if(arr.size() > 0)
        {
            ArrayList<String> dayWeekArr = new ArrayList<>();
            // Weekday codes from Monday to Sunday in Calendar numbering. All seven are present, so
            // the rotation always finds today.
            dayWeekArr.add("2");
            dayWeekArr.add("3");
            dayWeekArr.add("4");
            dayWeekArr.add("5");
            dayWeekArr.add("6");
            dayWeekArr.add("7");
            dayWeekArr.add("1");
            ArrayList<String> sortedArr = sortDayWeekArray(dayWeekArr);



            // Cleared so a refresh does not add a second set of day headers.
            mTimeTableItemArr.clear();
            for(int i =0; i<sortedArr.size(); i++)
            {
                RowTimeTableItem tableItem =  new RowTimeTableItem();
                // Every weekday gets a header even when it has no lectures, so the list always
                // starts with seven headers.
                tableItem.type = 0;
                tableItem.dayOfWeek = sortedArr.get(i);
                mTimeTableItemArr.add(tableItem);
            }

            for(int i =0; i<arr.size(); i++)
            {
                if(arr.get(i) instanceof RowChildTableItem) {
                    RowChildTableItem rowChildTableItem = arr.get(i);
                    // A row whose day_week is not one of the seven codes is logged and dropped.
                    // Example: on a Thursday, day_week "5" maps to index 0, the first header.
                    if (sortedArr.indexOf(rowChildTableItem.day_week) >= 0) {
                        //요일에 맞게 저장
                        ((RowTimeTableItem) mTimeTableItemArr.get(sortedArr.indexOf(rowChildTableItem.day_week))).rowChildArr.add(rowChildTableItem);
                    } else {
                        ULog.e("[오류] 요일값이 없습니다. 포지션 : " + i + " day_week : "+ rowChildTableItem.day_week);
                    }
                }
            }

            // A new adapter is created on every load instead of notifying the old one.
            mTimeTableListAdapter = new TimeTableListAdapter(getContext(), mTimeTableItemArr);
            mTimeTableListAdapter.setOnTimeTableListEventListener(new TimeTableListAdapter.OnTimeTableListEventListener() {
                @Override
                public void onListItemSelected(int index, int event_type, TimeTableItem item) {

                    // Only event type 0 on a child row is handled; header clicks and other event
                    // types do nothing.
                    switch (event_type)
                    {
                        case 0 :
                            if(item instanceof RowChildTableItem)
                            {
                                RowChildTableItem child_item = (RowChildTableItem) item;
                                Intent intent = null;
                                // lecture_type 4 opens SpecialViewingDetailActivity; every other
                                // type opens the regular attendance detail.
                                if(child_item.lecture_type == 4) //특강 타입이면
                                {
                                    SpecialLectureViewingItem specialLectureViewingItem = new SpecialLectureViewingItem();
                                    specialLectureViewingItem.lecture_no = child_item.lecture_no;
                                    specialLectureViewingItem.curriculum_nm = child_item.curriculum_nm;
                                    specialLectureViewingItem.room_nm = child_item.roomNm;
                                    specialLectureViewingItem.teacher_nm = child_item.teacherNm;
                                    specialLectureViewingItem.start_time = child_item.lecture_start_time;
                                    specialLectureViewingItem.end_time = child_item.lecture_end_time;
                                    // Every special lecture opened from this list is sent with
                                    // s_lecture_type "1".
                                    specialLectureViewingItem.s_lecture_type = "1";
                                    intent = new Intent(getContext(), SpecialViewingDetailActivity.class);
                                    // CLEAR_TOP with SINGLE_TOP reuses an existing detail activity
                                    // in the task, delivering the new item to it, instead of
                                    // stacking another copy.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    // Passed as an intent extra, so SpecialLectureViewingItem must
                                    // be Serializable or Parcelable.
                                    intent.putExtra("SPECIAL_LEC_ITEM", specialLectureViewingItem);
                                    startActivity(intent);
                                    getActivity().overridePendingTransition(R.anim.fade, R.anim.hold);
                                }
                                else //일반 강의 타입이면
                                {
                                    AttendLectureViewingItem attendLectureViewingItem = new AttendLectureViewingItem();
                                    attendLectureViewingItem.lecture_no = child_item.lecture_no;
                                    attendLectureViewingItem.lecture_type = child_item.lecture_type;
                                    attendLectureViewingItem.attend_use_yn = child_item.attend_use_yn;
                                    attendLectureViewingItem.lecture_start_time = child_item.lecture_start_time;
                                    attendLectureViewingItem.lecture_end_time = child_item.lecture_end_time;
                                    attendLectureViewingItem.curriculum_nm = child_item.curriculum_nm;
                                    attendLectureViewingItem.day_week = child_item.day_week;
                                    attendLectureViewingItem.roomNm = child_item.roomNm;
                                    attendLectureViewingItem.teacherNm = child_item.teacherNm;
                                    attendLectureViewingItem.auto_attend_yn = child_item.auto_attend_yn;
                                    intent = new Intent(getContext(), AttendanceViewingDetailActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    // Passed as an intent extra, so AttendLectureViewingItem must
                                    // be Serializable or Parcelable.
                                    intent.putExtra("ATTEND_LEC_ITEM", attendLectureViewingItem);
                                    startActivity(intent);
                                    getActivity().overridePendingTransition(R.anim.fade, R.anim.hold);
                                }
                            }

                            break;
                    }
                }
            });
            mTimeTableLv.setAdapter(mTimeTableListAdapter);
            ULog.e("시간표 데이터 존재");
            // The list and the empty message are switched together so exactly one of them is
            // visible.
            mTimeTableLv.setVisibility(View.VISIBLE);
            mNoScheduleTv.setVisibility(View.GONE);
        }
        else
        {
            ULog.e("시간표 데이터가 한 건도 없다.");
            mTimeTableLv.setVisibility(View.GONE);
            mNoScheduleTv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reloads from the database; like setList, it needs the view to be alive.
     */
    public void refreshList()
    {
        setList();
    }


}
