/*
 * Checks what the shared frame adds to a screen, using UserSettingActivity under Korean resources
 * and a 1000dp-tall window so that all drawer rows get views. It covers the drawer's entries and
 * targets per university, the bottom bar, the student info bar, and the contact footer's dial or
 * link. It also checks that request threads end when the screen closes and that the logo is stored
 * after the first download. Each test logs in through Phone.login against a fresh server, then
 * uses open(), which waits for the drawer before anything reads it.
 */
package com.elvinex.attendance.ucheckplusstud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvinex.attendance.ucheckplusstud.Activity.AttendanceCheckActivity;
import com.elvinex.attendance.ucheckplusstud.Activity.BeaconScanActivity;
import com.elvinex.attendance.ucheckplusstud.Activity.ClickerActivity;
import com.elvinex.attendance.ucheckplusstud.Activity.HelpBookActivity;
import com.elvinex.attendance.ucheckplusstud.Activity.NoticeManageActivity;
import com.elvinex.attendance.ucheckplusstud.Activity.PopQuizListActivity;
import com.elvinex.attendance.ucheckplusstud.Activity.QnaBoardActivity;
import com.elvinex.attendance.ucheckplusstud.Activity.QuizActivity;
import com.elvinex.attendance.ucheckplusstud.Activity.SitinWebViewActivity;
import com.elvinex.attendance.ucheckplusstud.Activity.SpecialLectureViewingActivity;
import com.elvinex.attendance.ucheckplusstud.Activity.TestBeaconSelectActivity;
import com.elvinex.attendance.ucheckplusstud.Activity.TimeTableActivity;
import com.elvinex.attendance.ucheckplusstud.Activity.UserSettingActivity;
import com.elvinex.attendance.ucheckplusstud.Model.UserInformation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stubs.StandInServer;

/** The frame every screen shares (BaseFragmentActivity), seen on the settings screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ko-h1000dp")
public class ScreenFrameTest {
    /**
     * Returned by Phone.prepare; used for the files directory and for UserInformation.
     */
    private Application app;
    private StandInServer server;

    @Before
    public void setUp() {
        app = Phone.prepare();
        server = Phone.server();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the settings screen and waits for its drawer (built once the logo is in). */
    private UserSettingActivity open() {
        UserSettingActivity screen = Robolectric.buildActivity(UserSettingActivity.class).setup().get();
        RecyclerView drawer = screen.findViewById(R.id.drawer_recycler_list);
        // The drawer counts as ready only once it has an adapter and a child view for every item.
        // Reading it earlier would find missing rows, and findViewHolderForAdapterPosition would
        // return null.
        Phone.waitFor(() -> drawer.getAdapter() != null && drawer.getChildCount() == drawer.getAdapter().getItemCount());
        return screen;
    }

    private static String text(UserSettingActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Clicks each drawer row in adapter order and records the class each one starts.
     * getNextStartedActivity removes the intent it returns, so each click adds exactly one name,
     * and the result keeps the drawer's order.
     */
    private List<String> drawerTargets(UserSettingActivity screen) {
        RecyclerView drawer = screen.findViewById(R.id.drawer_recycler_list);
        List<String> targets = new ArrayList<>();
        for (int i = 0; i < drawer.getAdapter().getItemCount(); i++) {
            drawer.findViewHolderForAdapterPosition(i).itemView.performClick();
            targets.add(shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
        return targets;
    }

    private static List<String> names(Class<?>... screens) {
        List<String> out = new ArrayList<>();
        for (Class<?> c : screens) out.add(c.getName());
        return out;
    }

    @Test
    public void eachDrawerItemOpensItsScreen() throws Exception {
        Phone.login(server, "HANBIT", "minjun", "minjun1234");
        // Compared as an ordered list: HANBIT's drawer has these thirteen entries in exactly this
        // order.
        assertEquals(names(AttendanceCheckActivity.class, TimeTableActivity.class, SpecialLectureViewingActivity.class,
                QuizActivity.class, ClickerActivity.class, PopQuizListActivity.class, NoticeManageActivity.class,
                UserSettingActivity.class, HelpBookActivity.class, QnaBoardActivity.class, SitinWebViewActivity.class,
                TestBeaconSelectActivity.class, BeaconScanActivity.class), drawerTargets(open()));

        // SEORIN has no quiz: its drawer lacks the entry.
        Phone.login(server, "SEORIN", "haeun", "haeun1234");
        // The SEORIN login replaces HANBIT's, and a newly opened screen reflects it.
        assertTrue(!drawerTargets(open()).contains(QuizActivity.class.getName()));
    }

    @Test
    public void bottomBarOpensHomeAndSettings() throws Exception {
        Phone.login(server, "HANBIT", "minjun", "minjun1234");
        UserSettingActivity screen = open();
        screen.findViewById(R.id.bottom_bar_home_btn_iv).performClick();
        // Because the home button's intent is taken here, the next read sees only the settings
        // button's start.
        assertEquals(AttendanceCheckActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        screen.findViewById(R.id.bottom_bar_setting_btn_iv).performClick();
        assertEquals(UserSettingActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void infoBarShowsTheStudentOrNonCertified() throws Exception {
        Phone.login(server, "HANBIT", "minjun", "minjun1234");
        UserInformation user = UserInformation.getInstance(app);
        // Week values set before the screen is built appear as "15주차/16주".
        user.setCurrentWeek("15");
        user.setTotalWeek("16");
        UserSettingActivity screen = open();
        assertEquals("김민준", text(screen, R.id.student_name_tv));
        assertEquals("[ 20210001 ]", text(screen, R.id.student_number_tv));
        assertEquals("15주차/16주", text(screen, R.id.week_tv));
        assertEquals("한빛대학교", text(screen, R.id.bottom_bar_text_tv));

        // After clearData the bottom bar falls back to the non_certified string. A new screen is
        // built because the open one has already read the old data.
        user.clearData();
        screen = Robolectric.buildActivity(UserSettingActivity.class).setup().get();
        assertEquals(screen.getString(R.string.non_certified), text(screen, R.id.bottom_bar_text_tv));
    }

    @Test
    public void contactFooterDialsOrOpensKakao() throws Exception {
        Phone.login(server, "HANBIT", "minjun", "minjun1234");
        UserSettingActivity screen = open();
        assertEquals("문의 02-1234-5678", text(screen, R.id.cont_name_tv));
        // The phone is put in service before the footer is tapped, so the dial path runs under
        // that state.
        ServiceState inService = new ServiceState();
        inService.setState(ServiceState.STATE_IN_SERVICE);
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE)).setServiceState(inService);
        screen.findViewById(R.id.cont_version_block_ll).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.contacts_dial_confirm), shadowOf(confirm).getMessage());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.waitFor(() -> true);
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The tel: URI carries the footer's number with its dashes removed: 02-1234-5678 becomes
        // 0212345678.
        assertEquals("tel:0212345678", dial.getDataString());

        Phone.login(server, "SEORIN", "haeun", "haeun1234");
        screen = open();
        // For SEORIN the footer shows the kakao_kakaostory_link text, and confirming opens that
        // university's web link instead of dialing.
        assertEquals(screen.getString(R.string.kakao_kakaostory_link), text(screen, R.id.cont_name_tv));
        screen.findViewById(R.id.cont_version_block_ll).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.waitFor(() -> true);
        assertEquals("https://pf.kakao.example/_seorin", shadowOf(screen).getNextStartedActivity().getDataString());
    }

    @Test
    public void closedScreenStopsItsRequestThreads() throws Exception {
        Phone.login(server, "HANBIT", "minjun", "minjun1234");
        // Counted before the screen exists. The test passes once closing brings the count back to
        // at most this number, so threads left over from earlier work don't count against it.
        int before = Phone.dispatchers();
        ActivityController<UserSettingActivity> screen = Robolectric.buildActivity(UserSettingActivity.class).setup();
        RecyclerView drawer = screen.get().findViewById(R.id.drawer_recycler_list);
        Phone.waitFor(() -> drawer.getAdapter() != null);
        // Runs the full teardown; the wait then gives the request threads time to end.
        screen.pause().stop().destroy();
        Phone.waitFor(() -> Phone.dispatchers() <= before);
    }

    @Test
    public void logoIsDownloadedOnce() throws Exception {
        Phone.login(server, "HANBIT", "minjun", "minjun1234");
        // The logo is stored as icon.png in the app's files directory.
        File icon = new File(app.getFilesDir(), "icon.png");
        open();
        assertTrue(icon.exists());

        // With the logo stored, the next screen builds its drawer at once, without a download.
        UserSettingActivity next = Robolectric.buildActivity(UserSettingActivity.class).setup().get();
        // With icon.png present, the drawer has its thirteen items straight after setup, with no
        // wait.
        assertEquals(13, ((RecyclerView) next.findViewById(R.id.drawer_recycler_list)).getAdapter().getItemCount());
    }
}
