/*
 * Shows today's lectures from the local lecture database in a ListView and opens an attendance
 * dialog when a row's button asks for a check. The adapter holds mItems by reference, so setList
 * reloads by clearing and refilling that same list. When a dialog reports that a check has
 * finished, updateState writes the result code to the matching state column in the database and to
 * the item in memory. The row then shows the new state without a reload. Tapping a row only
 * toggles its expanded flag.
 */
package com.elvinex.attendance.ucheckplusstud.Fragment;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elvinex.attendance.ucheckplusstud.Adapter.AttendanceLectureListAdapter;
import com.elvinex.attendance.ucheckplusstud.DB.LectureSQLiteHelper;
import com.elvinex.attendance.ucheckplusstud.R;
import com.elvinex.attendance.ucheckplusstud.VO_LectureList.AttendanceLectureItem;
import com.elvinex.attendance.ucheckplusstud.VO_LectureList.LectureItem;
import com.elvinex.attendance.ucheckplusstud.View.AttendDialog.AttendanceCheckingDialog;
import com.elvinex.attendance.ucheckplusstud.View.AttendDialog.AuthCodeCheckingDialog;

import java.util.ArrayList;

/**
 * Home screen list of today's lectures, from which each attendance check is started.
 */
public class AttendanceCheckFragment extends BaseFragment implements AttendanceLectureListAdapter.OnAttendEventListener {

    /**
     * Both arrays are indexed by the adapter's request type, and slot 0 is left empty. A type of 0
     * or a type above 4 therefore has no usable entry.
     */
    private static final String[] STATE_COLUMNS = {null, "state_cd_attend", "state_cd_middle", "state_cd_leave", "state_cd_cert"};
    private static final int[] TITLES = {0, R.string.attend_first_btn_text, R.string.attend_half_btn_text, R.string.attend_end_btn_text, R.string.attend_auth_btn_text};

    /**
     * This list is shared with the adapter by reference. setList refills it in place and never
     * replaces it.
     */
    private final ArrayList<LectureItem> mItems = new ArrayList<>();
    private AttendanceLectureListAdapter mAdapter;

    public AttendanceCheckFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = (ListView) inflater.inflate(R.layout.attendance_check_fragment, container, false);
        mAdapter = new AttendanceLectureListAdapter(getContext(), mItems);
        mAdapter.setOnAttendEventListener(this);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the flag changes here. notifyDataSetChanged redraws the rows so the adapter
                // can show or hide the expanded part.
                mItems.get(position).setExpanded(!mItems.get(position).isExpanded());
                mAdapter.notifyDataSetChanged();
            }
        });
        // No notify is needed here because the list is filled before the ListView is returned and
        // first laid out.
        setList(false);
        return listView;
    }

    /**
     * Reloads today's lectures from the local database.
     */
    public void setList(boolean isNeedInvalidate) {
        // A new helper is opened and closed on every call, so no database connection outlives the
        // method.
        LectureSQLiteHelper helper = newHelper();
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            mItems.clear();
            mItems.addAll(helper.selectTodayLectureList(db));
        } finally {
            helper.close();
        }
        // Pass true only after onCreateView has run, because mAdapter is null before then.
        if (isNeedInvalidate) {
            mAdapter.notifyDataSetChanged();
        }
    }

    public int getLectureCount() {
        return mItems.size();
    }

    @Override
    public void onRequestAttend(int attendType, AttendanceLectureItem lectureItem) {
        String title = getString(TITLES[attendType]);
        // Auth-code checks use their own dialog, and every other request type uses
        // AttendanceCheckingDialog.
        if (attendType == AttendanceLectureListAdapter.ATTENDANCE_REQ_TYPE_AUTH_CODE) {
            AuthCodeCheckingDialog dialog = new AuthCodeCheckingDialog(getActivity(), title, lectureItem, attendType);
            dialog.setOnAttendResultListener(new AuthCodeCheckingDialog.OnAttendResultListener() {
                @Override
                public void onAttendResult(int attendType, String message) {
                    // say does nothing if the fragment has been detached by the time the result
                    // arrives.
                    say(message);
                }

                @Override
                public void onAttendProcFinish(int lectureNo, int attendRequestType, int attendType, int classNo, int curWeek) {
                    updateState(lectureNo, attendRequestType, attendType, classNo, curWeek);
                }
            });
            dialog.show();
        } else {
            AttendanceCheckingDialog dialog = new AttendanceCheckingDialog(getActivity(), title, lectureItem, attendType);
            dialog.setOnAttendResultListener(new AttendanceCheckingDialog.OnAttendResultListener() {
                @Override
                public void onAttendResult(int attendResult, String lectureNm) {
                    say(lectureNm);
                }

                @Override
                public void onAttendProcFinish(int lectureNo, int attendRequestType, int result, int class_no, int cur_week) {
                    updateState(lectureNo, attendRequestType, result, class_no, cur_week);
                }
            });
            // The dialog cannot be dismissed with Back or an outside touch while the check runs.
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    @Override
    public void onOpenAttendBlock(AttendanceLectureItem lectureItem) {
    }

    /**
     * Writes a check's result into the day table and the row.
     */
    private void updateState(int lectureNo, int attendRequestType, int result, int classNo, int curWeek) {
        // The numeric result is stored as text to match the TEXT state columns. For example, a
        // result of 1 becomes "1".
        String state = String.valueOf(result);
        LectureSQLiteHelper helper = newHelper();
        try {
            // STATE_COLUMNS chooses the column from the request type. For example, request type 3
            // writes state_cd_leave.
            helper.updateLectureState(helper.getWritableDatabase(), lectureNo, classNo, curWeek, STATE_COLUMNS[attendRequestType], state);
        } finally {
            helper.close();
        }
        // The cast holds because selectTodayLectureList builds only AttendanceLectureItem objects.
        // Every item matching all three keys is updated, which mirrors the database update.
        for (LectureItem item : mItems) {
            AttendanceLectureItem lecture = (AttendanceLectureItem) item;
            if (lecture.lecture_no == lectureNo && lecture.class_no == classNo && lecture.cur_week == curWeek) {
                // This follows the same mapping as STATE_COLUMNS, except that any other type falls
                // through to state_cd_cert.
                if (attendRequestType == AttendanceLectureListAdapter.ATTENDANCE_REQ_TYPE_FIRST) lecture.state_cd_attend = state;
                else if (attendRequestType == AttendanceLectureListAdapter.ATTENDANCE_REQ_TYPE_HALF) lecture.state_cd_middle = state;
                else if (attendRequestType == AttendanceLectureListAdapter.ATTENDANCE_REQ_TYPE_END) lecture.state_cd_leave = state;
                else lecture.state_cd_cert = state;
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    private LectureSQLiteHelper newHelper() {
        // The version number comes from a string resource. Changing it makes onUpgrade drop and
        // recreate the table, which empties the cached lectures.
        return new LectureSQLiteHelper(getContext(), "lecture.sqlite", null, Integer.parseInt(getString(R.string.db_version)));
    }
}
