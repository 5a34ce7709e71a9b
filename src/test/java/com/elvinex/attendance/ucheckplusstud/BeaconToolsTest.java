/*
 * Exercises the beacon screens on a Robolectric phone by playing the part of the Bluetooth radio.
 * Each test starts a scan through the UI, then hands fabricated iBeacon scan results straight to
 * whatever callbacks the shadow LE scanner holds. The scan list, the self test that matches a
 * beacon against today's stored lecture, and the web home page are judged only by the texts,
 * images and URLs they end up showing. Phone.prepare gives every test a fresh app. Checks poll
 * with Phone.waitFor because timers and background tasks deliver their results later.
 */
package com.elvinex.attendance.ucheckplusstud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.elvinex.attendance.ucheckplusstud.Activity.BeaconScanActivity;
import com.elvinex.attendance.ucheckplusstud.Activity.SitinWebViewActivity;
import com.elvinex.attendance.ucheckplusstud.Activity.TestBeaconSelectActivity;
import com.elvinex.attendance.ucheckplusstud.DB.LectureSQLiteHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class BeaconToolsTest {
    /**
     * Every fabricated beacon carries this UUID, and the scan list is expected to show it back in
     * exactly this upper-case text form.
     */
    private static final String UUID_TEXT = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";
    private Application app;

    @Before
    public void setUp() {
        // Kept because storeTodaysLecture and the Bluetooth LE feature switch both need this same
        // application.
        app = Phone.prepare();
    }

    @Test
    public void scanListsDeliveredBeacon() {
        BeaconScanActivity screen = Robolectric.buildActivity(BeaconScanActivity.class).setup().get();
        Phone.waitFor(() -> screen.findViewById(R.id.beacon_scan_list_btn) != null);
        screen.findViewById(R.id.beacon_scan_list_btn).performClick();
        // The list is also cleared every 10 s from a timer, so the beacon is sent until it shows.
        ScanResult beacon = beacon("UCHK_L201", "C3:00:00:02:01:01", -65);
        // deliver always returns true, so each poll resends the beacon before it checks the list;
        // a single send could be wiped by the timed clear before the check ran.
        Phone.waitFor(() -> deliver(beacon) && Phone.texts(screen).contains("C3:00:00:02:01:01"));
        assertTrue(Phone.texts(screen).containsAll(List.of("UCHK_L201", "-65 dBm", UUID_TEXT, "메이저 1 / 마이너 7")));
        ImageView antenna = screen.findViewById(R.id.beacon_scan_antenna_iv);
        // At -65 dBm the signal icon is expected to be the antenna_5 drawable, identified by the
        // resource it was created from.
        assertEquals(R.drawable.antenna_5, shadowOf(antenna.getDrawable()).getCreatedFromResId());

        // Stop ends the scan that was started, not a new, never registered one.
        screen.findViewById(R.id.beacon_scan_list_btn).performClick();
        // Stopping must unregister the very callback the start registered, so an empty callback
        // list shows no scan is left running.
        assertTrue(scanner().getScanCallbacks().isEmpty());
    }

    @Test
    public void scanListsEachBeaconOnceWithItsOwnValues() {
        BeaconScanActivity screen = Robolectric.buildActivity(BeaconScanActivity.class).setup().get();
        screen.findViewById(R.id.beacon_scan_list_btn).performClick();
        // A near beacon and two at the edge of range; the weakest row drops below the cut-off while the others are listed.
        ScanResult near = beacon("UCHK_L201", "C3:00:00:02:01:01", -60, 1);
        ScanResult far = beacon("UCHK_L202", "C3:00:00:02:01:02", -118, 2);
        ScanResult farther = beacon("UCHK_L203", "C3:00:00:02:01:03", -119, 3);
        // Every poll resends all three beacons, so each MAC arrives many times; the wait ends once
        // the nearest one is listed.
        Phone.waitFor(() -> deliver(near) && deliver(far) && deliver(farther) && Phone.texts(screen).contains("C3:00:00:02:01:01"));
        List<String> texts = Phone.texts(screen);
        // Repeated results from one MAC must update a single row and never add another, so the far
        // beacon's address appears exactly once.
        assertEquals(1, Collections.frequency(texts, "C3:00:00:02:01:02"));
        // Minors 1 and 2 listed side by side show that each row keeps its own beacon's values
        // rather than those of the last result delivered.
        assertTrue(texts.containsAll(List.of("메이저 1 / 마이너 1", "메이저 1 / 마이너 2")));
    }

    @Test
    public void stopWhileBluetoothTurnsOnStartsNoScan() throws Exception {
        // With the adapter off, starting a scan first has to wait for Bluetooth to come on, which
        // leaves room for the stop click that follows.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        BeaconScanActivity screen = Robolectric.buildActivity(BeaconScanActivity.class).setup().get();
        screen.findViewById(R.id.beacon_scan_list_btn).performClick();
        screen.findViewById(R.id.beacon_scan_list_btn).performClick();
        // Four seconds of main-looper time let any delayed step of the start run before the checks
        // below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // A scan task started by then has run once this later one has.
        CountDownLatch tasksDone = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs its tasks one at a time in order, so this countdown fires only
        // after every AsyncTask queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(tasksDone::countDown);
        assertTrue(tasksDone.await(10, TimeUnit.SECONDS));
        // The stop came before Bluetooth was ready, so none of those tasks may have registered a
        // callback.
        assertTrue(scanner().getScanCallbacks().isEmpty());
    }

    @Test
    public void selfTestFindsLectureBeaconOrTimesOut() throws Exception {
        storeTodaysLecture();
        // startSelfTest returns only once a scan callback is registered, so the delivery below
        // cannot arrive before the screen is listening.
        ActivityController<TestBeaconSelectActivity> found = startSelfTest();
        ScanResult lectureBeacon = beacon("UCHK_L201", "C3:00:00:02:01:01", -60);
        // The lecture beacon's name matches the stored lecture, so it is resent until the found
        // message shows.
        Phone.waitFor(() -> deliver(lectureBeacon) && Phone.texts(found.get()).contains("강의실 출석 장치를 찾았습니다."));
        // Turned, the screen is built again: the fragment cannot be restored without its lecture.
        found.recreate();
        Phone.waitFor(() -> Phone.texts(found.get()).contains("상시 출석 실습 (00:05 ~ 23:55)"));

        TestBeaconSelectActivity notFound = startSelfTest().get();
        // A beacon with a different name must not count, so the screen has to run out its whole
        // wait.
        deliver(beacon("UCHK_E101", "C3:00:00:01:01:01", -60));
        // Twelve seconds of main-looper time are let pass so the scan's timeout fires and the
        // not-found message appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertTrue(Phone.texts(notFound).contains("출석 장치를 찾지 못했습니다."));
    }

    @Test
    public void selfTestLeftWithBeaconStillQueued() throws Exception {
        storeTodaysLecture();
        ActivityController<TestBeaconSelectActivity> screen = startSelfTest();
        deliver(beacon("UCHK_L201", "C3:00:00:02:01:01", -60));
        // The user leaves before the found beacon's messages are handled; they run on the main looper afterwards.
        screen.pause().stop().destroy();
        // The test passes if running those leftover messages against the destroyed screen throws
        // nothing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void selfTestWithoutBluetoothSaysSo() throws Exception {
        storeTodaysLecture();
        // Both the adapter and the LE system feature are switched off, so the screen has neither
        // route to a scan.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        // openSelfTest is used instead of startSelfTest, whose wait for a registered scan would
        // never end here.
        TestBeaconSelectActivity screen = openSelfTest().get();
        Phone.waitFor(() -> Phone.texts(screen).contains("블루투스가 꺼져 있습니다."));
    }

    @Test
    public void homePageLoads() throws Exception {
        StandInServer server = Phone.server();
        try {
            // Registration runs against a live server, which is stopped before the web screen
            // opens, so the page URL is expected to come from what registration left on the phone.
            Phone.registerUniversity(server, "HANBIT");
        } finally {
            server.stop();
        }
        SitinWebViewActivity screen = Robolectric.buildActivity(SitinWebViewActivity.class).setup().get();
        // The web view is the first child the activity placed in its main container.
        WebView web = (WebView) ((FrameLayout) screen.findViewById(R.id.main_container)).getChildAt(0);
        assertEquals("https://www.hanbit.example", shadowOf(web).getLastLoadedUrl());
    }

    /** Today's lectures as the home screen stores them from getInfo: lecture 1100's class for this weekday. */
    private void storeTodaysLecture() throws Exception {
        // The path is relative to the directory the tests run in, and only the first university's
        // lectures are searched.
        JSONArray lectures = new JSONObject(Files.readString(Path.of("stubs", "data.json"), StandardCharsets.UTF_8))
                .getJSONArray("universities").getJSONObject(0).getJSONArray("lectures");
        ArrayList<JSONObject> today = new ArrayList<>();
        for (int i = 0; i < lectures.length(); i++) {
            JSONObject l = lectures.getJSONObject(i);
            // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so on a Tuesday only
            // the row with class_no 3 is kept; openSelfTest relies on at least one match for the
            // current weekday.
            if (l.getInt("lecture_no") == 1100 && l.getInt("class_no") == Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) today.add(l);
        }
        LectureSQLiteHelper helper = new LectureSQLiteHelper(app, "lecture.sqlite", null, 1);
        helper.insertLectureInformation(helper.getWritableDatabase(), today, 1);
        helper.close();
    }

    /** Picks today's only lecture and waits until its scan runs. */
    private ActivityController<TestBeaconSelectActivity> startSelfTest() {
        ActivityController<TestBeaconSelectActivity> screen = openSelfTest();
        // Returns once the selected lecture's scan has registered its callback with the shadow
        // scanner.
        Phone.waitFor(() -> !scanner().getScanCallbacks().isEmpty());
        return screen;
    }

    /** Picks today's only lecture. */
    private ActivityController<TestBeaconSelectActivity> openSelfTest() {
        ActivityController<TestBeaconSelectActivity> screen = Robolectric.buildActivity(TestBeaconSelectActivity.class).setup();
        // The lecture list is the first child of the main container; its first item must be
        // today's lecture before it is clicked.
        ListView lectures = (ListView) ((FrameLayout) screen.get().findViewById(R.id.main_container)).getChildAt(0);
        assertEquals("상시 출석 실습 (00:05 ~ 23:55)", lectures.getAdapter().getItem(0));
        shadowOf(lectures).performItemClick(0);
        return screen;
    }

    private static ShadowBluetoothLeScanner scanner() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
    }

    /** The radio's part: the advertisement reaches every registered callback. */
    private static boolean deliver(ScanResult result) {
        // The callbacks are copied first because a callback may stop the scan, which would change
        // the shadow's collection while it was being walked.
        for (ScanCallback callback : new ArrayList<>(scanner().getScanCallbacks()))
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        // Always true, so a call can sit inside a waitFor condition and resend on every poll.
        return true;
    }

    /** An iBeacon (major 1, minor 7) advertising its local name. */
    private static ScanResult beacon(String name, String mac, int rssi) {
        return beacon(name, mac, rssi, 7);
    }

    /** An iBeacon (major 1) advertising its local name. */
    private static ScanResult beacon(String name, String mac, int rssi, int minor) {
        // The name is set on the shadow device as well as written into the advertisement below.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        UUID uuid = UUID.fromString(UUID_TEXT);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.writeBytes(new byte[]{2, 1, 6, 0x1A, (byte) 0xFF, 0x4C, 0, 2, 0x15});
        // ByteBuffer writes big-endian by default, so the 16 bytes follow the UUID's text order
        // from its first hex pair to its last.
        b.writeBytes(ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array());
        // Major is written as the two bytes 0 and 1, giving major 1; minor gets only a low byte
        // after a zero, so it must stay within 0 to 255. The next length byte is the name's length
        // plus one for the byte that follows it, so "UCHK_L201" writes 10.
        b.writeBytes(new byte[]{0, 1, 0, (byte) minor, (byte) 0xC5, (byte) (name.length() + 1), 9});
        b.writeBytes(name.getBytes(StandardCharsets.US_ASCII));
        // The record is parsed from raw bytes just as a received advertisement would be; the
        // trailing 0 is the timestamp.
        return new ScanResult(device, ScanRecord.parseFromBytes(b.toByteArray()), rssi, 0);
    }
}
