package com.elvinex.attendance.ucheckplusstud;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvinex.attendance.ucheckplusstud.Activity.AttendanceCheckActivity;
import com.elvinex.attendance.ucheckplusstud.Activity.NFCAttendanceActivity;
import com.elvinex.attendance.ucheckplusstud.Bluetooth.BluetoothHelper;
import com.elvinex.attendance.ucheckplusstud.Model.IntroInformation;
import com.elvinex.attendance.ucheckplusstud.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud.Service.BackgroundAttendService;
import com.elvinex.attendance.ucheckplusstud.Service.RestartReceiver;
import com.elvinex.attendance.ucheckplusstud.Service.ScanBeaconReceiver;
import com.elvinex.attendance.ucheckplusstud.VO_LectureList.AttendanceLectureItem;
import com.elvinex.attendance.ucheckplusstud.View.AttendDialog.AttendanceCheckingDialog;
import com.elvinex.attendance.ucheckplusstud.View.AttendDialog.AuthCodeCheckingDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.StandInServer;

/** The home screen (minjun of HANBIT) and its attendance checks of lecture 1100, which runs all day. */
@RunWith(RobolectricTestRunner.class)
public class AttendanceTest {
    private static final String LECTURE = "상시 출석 실습";
    private Application app;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        app = Phone.prepare();
        server = Phone.server();
        Phone.login(server, "HANBIT", "minjun", "minjun1234");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void todaysLecturesListed() {
        AttendanceCheckActivity home = home();
        List<String> texts = Phone.texts(home);
        assertTrue(texts.contains(LECTURE));
        assertTrue(texts.contains("도서관 201호 (L201)"));
        assertTrue(texts.contains("오늘의 강의 (" + LocalDate.now() + ")"));
    }

    @Test
    public void beaconAttendanceRecorded() throws Exception {
        AttendanceCheckActivity home = home();
        AttendanceCheckingDialog dialog = request(home, R.id.attendance_first_btn_ll, AttendanceCheckingDialog.class);
        beacon("UCHK_L201", "C3:00:00:02:01:01");
        Phone.waitFor(() -> shown(dialog));
        assertTrue(text(dialog).contains(app.getString(R.string.text_api_attend_check)));
        assertEquals("1", item(home).state_cd_attend);
        assertEquals("1", serverLecture().getString("state_cd_attend"));
    }

    @Test
    public void checkOutInItsWindowReadsCheckOut() throws Exception {
        TimeZone real = phoneAt(LocalTime.of(23, 57));
        try {
            server.setClock(Clock.system(ZoneId.systemDefault()));
            AttendanceCheckActivity home = home();
            AttendanceCheckingDialog in = request(home, R.id.attendance_first_btn_ll, AttendanceCheckingDialog.class);
            beacon("UCHK_L201", "C3:00:00:02:01:01");
            Phone.waitFor(() -> shown(in));
            in.findViewById(R.id.attendance_check_dialog_close_btn).performClick();
            AttendanceCheckingDialog out = request(home, R.id.attendance_end_btn_ll, AttendanceCheckingDialog.class);
            beacon("UCHK_L201", "C3:00:00:02:01:01");
            Phone.waitFor(() -> shown(out));
            // Code 4 counts as attended: a check-out, not an early leave (조퇴).
            assertEquals("퇴실 (퇴실)", ((TextView) out.findViewById(R.id.attendance_check_dialog_result_state_tv)).getText().toString());
        } finally {
            TimeZone.setDefault(real);
        }
    }

    @Test
    public void noBeaconInTimeReported() throws Exception {
        AttendanceCheckActivity home = home();
        AttendanceCheckingDialog dialog = request(home, R.id.attendance_first_btn_ll, AttendanceCheckingDialog.class);
        // The scan gives up after its 12 s of real time.
        Phone.waitFor(() -> shown(dialog));
        assertTrue(text(dialog).contains(app.getString(R.string.check_is_valid_room)));
        assertEquals("0", serverLecture().getString("state_cd_attend"));
    }

    @Test
    public void withoutScanPermissionAttendanceSendsToSettings() {
        AttendanceCheckActivity home = home();
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        request(home, R.id.attendance_first_btn_ll, AttendanceCheckingDialog.class);
        Phone.waitFor(home::isFinishing);
        assertEquals(app.getString(R.string.reject_permission_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutConnectPermissionNoScanRuns() throws Exception {
        AttendanceCheckActivity home = home();
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            request(home, R.id.attendance_first_btn_ll, AttendanceCheckingDialog.class);
            Phone.waitFor(home::isFinishing);
            Thread.sleep(500);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // A crash of the scan's worker thread would end the app on a phone.
        assertEquals(List.of(), crashes);
    }

    @Test
    public void authCodeAttendance() throws Exception {
        AttendanceCheckActivity home = home();
        AuthCodeCheckingDialog wrong = request(home, R.id.attendance_authcode_btn_ll, AuthCodeCheckingDialog.class);
        TimeZone real = phoneAt(LocalTime.of(15, 0));
        try {
            type(wrong, "1234");
            Phone.waitFor(() -> shown(wrong));
        } finally {
            TimeZone.setDefault(real);
        }
        assertTrue(text(wrong).contains(app.getString(R.string.error_api_auth_code_incorrect)));
        // The refusal's time in 24-hour form, as the other dialogs show it.
        assertTrue(((TextView) wrong.findViewById(R.id.attendance_check_dialog_result_time_tv)).getText().toString().matches(".* 15:..:.."));
        wrong.findViewById(R.id.attendance_check_dialog_close_btn).performClick();

        AuthCodeCheckingDialog right = request(home, R.id.attendance_authcode_btn_ll, AuthCodeCheckingDialog.class);
        type(right, "7100");
        Phone.waitFor(() -> shown(right));
        assertEquals("1", item(home).state_cd_cert);
        assertEquals("1", serverLecture().getString("state_cd_cert"));
    }

    @Test
    public void outsideTimeWindowRefused() throws Exception {
        AttendanceCheckActivity home = home();
        ZoneId zone = ZoneId.systemDefault();
        server.setClock(Clock.fixed(LocalDate.now().atTime(23, 59, 30).atZone(zone).toInstant(), zone));
        AttendanceCheckingDialog dialog = request(home, R.id.attendance_first_btn_ll, AttendanceCheckingDialog.class);
        beacon("UCHK_L201", "C3:00:00:02:01:01");
        Phone.waitFor(() -> shown(dialog));
        assertTrue(text(dialog).contains(app.getString(R.string.error_api_attendance_not_time)));
        assertEquals("0", item(home).state_cd_attend);
    }

    @Test
    public void failedAttemptSavedAndResent() throws Exception {
        AttendanceCheckActivity home = home();
        UniversityInformation univ = UniversityInformation.getInstance(app);
        String url = univ.getUniversityUrl();
        univ.setUniversityUrl("http://127.0.0.1:1");
        AttendanceCheckingDialog dialog = request(home, R.id.attendance_first_btn_ll, AttendanceCheckingDialog.class);
        beacon("UCHK_L201", "C3:00:00:02:01:01");
        press(answer(LECTURE));
        assertTrue(text(dialog).contains(app.getString(R.string.attendance_log_save_complete)));
        assertEquals("0", serverLecture().getString("state_cd_attend"));

        univ.setUniversityUrl(url);
        shadowOf(home).clickMenuItem(R.id.refresh_menu_item);
        press(answer(app.getString(R.string.log_send_dialog_default_message)));
        Phone.waitFor(() -> app.getString(R.string.log_send_task_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1", serverLecture().getString("state_cd_attend"));
    }

    @Test
    public void yearTermSwitch() {
        AttendanceCheckActivity home = home();
        shadowOf(home).clickMenuItem(R.id.switching_menu_item);
        Phone.waitFor(() -> app.getString(R.string.switching_year_term_title).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("2026학년도 1학기", shadowOf(terms).getItems()[0].toString());
        shadowOf(terms).clickOnItem(0);
        Phone.waitFor(() -> Phone.texts(home).contains("프로그래밍기초"));
        assertFalse(Phone.texts(home).contains(LECTURE));
    }

    @Test
    public void nfcAttendance() {
        home();
        // A tag may start a new process on the next day: the stored lectures are the day before's, the memo key is not in memory.
        IntroInformation.getInstance().setIntroImage2(null);
        ZoneId zone = ZoneId.systemDefault();
        server.setClock(Clock.fixed(LocalDate.now().plusDays(1).atTime(12, 0).atZone(zone).toInstant(), zone));
        ActivityController<NFCAttendanceActivity> nfc = Robolectric.buildActivity(NFCAttendanceActivity.class, tag("\u0002enUCHK_L201")).setup();
        assertEquals("알림", shadowOf(answer(app.getString(R.string.text_api_attend_check))).getTitle().toString());
        // A second tag while the answer is shown reaches the same screen.
        nfc.newIntent(tag("\u0002enUCHK_L201"));
        press(answer(app.getString(R.string.error_api_already_processed)));
        assertEquals(AttendanceCheckActivity.class.getName(), shadowOf(nfc.get()).getNextStartedActivity().getComponent().getClassName());

        NFCAttendanceActivity none = Robolectric.buildActivity(NFCAttendanceActivity.class, tag("\u0002enUCHK_X999")).setup().get();
        Phone.waitFor(() -> app.getString(R.string.nfc_no_matching_lecture).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(AttendanceCheckActivity.class.getName(), shadowOf(none).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serviceAlarmsRegistered() {
        home();
        Intent started;
        do started = shadowOf(app).getNextStartedService();
        while (!BackgroundAttendService.class.getName().equals(started.getComponent().getClassName()));
        // The restart receiver's start of the running service keeps its alarms.
        Robolectric.buildService(BackgroundAttendService.class, started).create().startCommand(0, 1).startCommand(0, 2);
        Set<String> targets = new HashSet<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms())
            targets.add(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(Set.of(ScanBeaconReceiver.class.getName(), RestartReceiver.class.getName()), targets);

        new RestartReceiver().onReceive(app, new Intent("RestartReceiver.restart"));
        assertEquals(BackgroundAttendService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void backgroundScanShowsNoToken() {
        new ScanBeaconReceiver().onReceive(app, new Intent(ScanBeaconReceiver.ACTION_SCAN_BEACON));
        BluetoothAdapter adapter = BluetoothHelper.getInstance().getBluetoothAdapter();
        Phone.waitFor(() -> !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        String shown = ShadowToast.getTextOfLatestToast();
        assertTrue(shown.contains("서버로 전송되는 토큰 : ****"));
        assertFalse(shown.contains(UserInformation.getInstance(app).getToken()));
    }

    @Test
    public void closedDialogStopsItsRequestThreads() {
        AttendanceCheckActivity home = home();
        int before = Phone.dispatchers();
        AuthCodeCheckingDialog dialog = request(home, R.id.attendance_authcode_btn_ll, AuthCodeCheckingDialog.class);
        dialog.findViewById(R.id.attendance_check_authcode_input_cancel_btn).performClick();
        Phone.waitFor(() -> Phone.dispatchers() <= before);
    }

    @Test
    public void termListNetworkFailureHidesLoading() {
        AttendanceCheckActivity home = home();
        UniversityInformation.getInstance(app).setUniversityUrl("http://127.0.0.1:1");
        shadowOf(home).clickMenuItem(R.id.switching_menu_item);
        answer(app.getString(R.string.network_error));
        assertEquals(View.GONE, home.findViewById(R.id.base_loading_wrapper_rl).getVisibility());
    }

    @Test
    public void noMoreHidesOnlyThatNotice() {
        home();
        press(answer("최신 버전으로 업데이트하면 비컨 인식이 더 빨라집니다."));
        int before = ShadowDialog.getShownDialogs().size();
        home();
        Set<String> titles = new HashSet<>();
        for (Dialog d : ShadowDialog.getShownDialogs().subList(before, ShadowDialog.getShownDialogs().size()))
            if (d instanceof AlertDialog) titles.add(String.valueOf(shadowOf((AlertDialog) d).getTitle()));
        assertTrue(titles.contains("시스템 점검 안내"));
        assertFalse(titles.contains("앱 업데이트 안내"));
    }

    private AttendanceCheckActivity home() {
        AttendanceCheckActivity home = Robolectric.buildActivity(AttendanceCheckActivity.class).setup().get();
        Phone.waitFor(() -> list(home).getCount() > 0);
        return home;
    }

    /** The phone's clock at this time of day, by its time zone; returns the zone to put back. */
    private static TimeZone phoneAt(LocalTime time) {
        TimeZone real = TimeZone.getDefault();
        long minutes = Duration.between(LocalTime.now(ZoneOffset.UTC).withSecond(0).withNano(0), time).toMinutes();
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds((Math.floorMod(minutes + 720, 1440) - 720) * 60)));
        return real;
    }

    private static Intent tag(String tag) {
        return new Intent().putExtra("NFC_TAG", tag).putExtra("NFC_MAC", "04:a1:b2:c3:d4:e5:f6").putExtra("NFC_TYPE", "android.ndef.unknown");
    }

    /** The shown alert whose message holds the text. */
    private static AlertDialog answer(String text) {
        AlertDialog[] found = new AlertDialog[1];
        Phone.waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs())
                if (d instanceof AlertDialog && d.isShowing() && String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains(text))
                    found[0] = (AlertDialog) d;
            return found[0] != null;
        });
        return found[0];
    }

    private static void press(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static ListView list(AttendanceCheckActivity home) {
        return home.findViewById(R.id.attendance_lecture_lv);
    }

    private static int position(AttendanceCheckActivity home) {
        ListView list = list(home);
        for (int i = 0; i < list.getCount(); i++)
            if (LECTURE.equals(((AttendanceLectureItem) list.getItemAtPosition(i)).curriculum_nm)) return i;
        throw new AssertionError("no row " + LECTURE);
    }

    private static AttendanceLectureItem item(AttendanceCheckActivity home) {
        return (AttendanceLectureItem) list(home).getItemAtPosition(position(home));
    }

    /** Opens the lecture's row and presses one of its check buttons; the dialog it opens, past its first second. */
    private static <T extends Dialog> T request(AttendanceCheckActivity home, int button, Class<T> type) {
        ListView list = list(home);
        int i = position(home);
        if (!item(home).isExpanded()) list.performItemClick(list.getChildAt(i), i, i);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        list.getChildAt(i).findViewById(button).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (Dialog d : ShadowDialog.getShownDialogs()) if (type.isInstance(d) && d.isShowing()) return type.cast(d);
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** A beacon in the room: the radio's scan result delivered to the app's registered callbacks. */
    private static void beacon(String name, String mac) {
        BluetoothAdapter adapter = BluetoothHelper.getInstance().getBluetoothAdapter();
        Phone.waitFor(() -> !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        byte[] bytes = name.getBytes(StandardCharsets.US_ASCII), record = new byte[bytes.length + 2];
        record[0] = (byte) (bytes.length + 1);
        record[1] = 0x09;
        System.arraycopy(bytes, 0, record, 2, bytes.length);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -60, SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
    }

    private static void type(AuthCodeCheckingDialog dialog, String code) {
        ((EditText) dialog.findViewById(R.id.attendance_check_authcode_input_et)).setText(code);
        dialog.findViewById(R.id.attendance_check_authcode_input_btn).performClick();
    }

    private static boolean shown(Dialog dialog) {
        return dialog.findViewById(R.id.attendance_check_dialog_result_ll).getVisibility() == View.VISIBLE;
    }

    private static String text(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.attendance_check_dialog_result_state_tv)).getText() + " "
                + ((TextView) dialog.findViewById(R.id.attendance_check_dialog_result_message_tv)).getText();
    }

    /** The lecture as the server now reports it in today's data. */
    private JSONObject serverLecture() throws Exception {
        JSONArray day = Phone.post(server.url() + "/sacApp2/getInfo.do", "token=" + UserInformation.getInstance(app).getToken()).getJSONArray("daydata");
        for (int i = 0; i < day.length(); i++) if (LECTURE.equals(day.getJSONObject(i).getString("curriculum_nm"))) return day.getJSONObject(i);
        throw new AssertionError("no " + LECTURE);
    }
}
