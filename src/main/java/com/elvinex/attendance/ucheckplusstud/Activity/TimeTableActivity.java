/*
 * Shows the weekly timetable fragment and handles the base activity's events. The only event acted
 * on is a day change, which refreshes the fragment's list. The fragment is kept in a field so the
 * listener can reach it later. Drawer selections and phone-state changes are received and ignored
 * here.
 */
package com.elvinex.attendance.ucheckplusstud.Activity;

import android.os.Bundle;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.elvinex.attendance.ucheckplusstud.Fragment.TimeTableFragment;
import com.elvinex.attendance.ucheckplusstud.R;
import com.elvinex.attendance.ucheckplusstud.VO_DrawerList.DrawerMenuItem;

/**
 * Weekly timetable screen (drawer menu_viewing_and_time_table).
 */
public class TimeTableActivity extends BaseFragmentActivity {
    private TimeTableFragment mTimeTableFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The assignment keeps the instance that the day-change handler refreshes later.
        setContentFragment(mTimeTableFragment = new TimeTableFragment());
        notifyUserInfoBar();
        getSupportActionBar().setTitle(getString(R.string.menu_viewing_and_time_table));
        setBlueTitleBarText(getString(R.string.menu_viewing_and_time_table));

        setOnBaseFragmentEventListener(new OnBaseFragmentEventListener() {
            @Override
            public void onDrawerItemSelect(int idx, int type, DrawerMenuItem item) {
            }

            // This handler can run before the fragment has created its view or after the view is
            // destroyed. The getView check skips the refresh in those cases.
            @Override
            public void onDayChanged() {
                // 날짜가 바뀌면 오늘 요일이 맨 앞에 오도록 다시 정렬
                if (mTimeTableFragment.getView() != null) {
                    mTimeTableFragment.refreshList();
                }
            }

            @Override
            public void onPhoneServiceStateChange(ServiceState state, TelephonyManager manager) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        say(String.format(getString(R.string.tts_move_to_screen), getString(R.string.menu_viewing_and_time_table)));
    }
}
