/*
 * Runs a Bluetooth scan that checks whether this device can hear any beacon listed for a lecture,
 * or any configured test beacon, and then shows a success or failure screen. onCreateView picks
 * one of three scan styles from the device's features, builds a BluetoothScanCallback for that
 * style, and posts message 0 to mTestBeaconHandler. Message 0 starts a BeaconDiscoveryTask and a
 * 12-second timeout. Each scan callback records devices in the shared mCurrentlyConnected map and
 * calls showCurrentDevices, which posts one message 1 per map entry back to the handler. The
 * handler matches each entry against the semicolon-separated addresses in b_maddr. A match, the
 * timeout, a disabled adapter or a missing address list each end the run through
 * showReadyScreen(true, ...), which also stops scanning.
 */
package com.elvinex.attendance.ucheckplusstud.Fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.core.util.Pair;

import com.elvinex.attendance.ucheckplusstud.Model.FoundBluetoothDevices;
import com.elvinex.attendance.ucheckplusstud.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud.R;
import com.elvinex.attendance.ucheckplusstud.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud.Util.ULog;
import com.elvinex.attendance.ucheckplusstud.VO_AttendViewingList.AttendLectureViewingItem;
import com.elvinex.attendance.ucheckplusstud.VO_TestBeaconInfo.TestBeaconItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

// Test beacon fragment //
public class TestBeaconFragment extends BaseFragment {

    /**
     * Devices seen in the current run, keyed by hardware address and, for the BLE styles, also by
     * the cleaned device name. Each value pairs the device with its RSSI, or -1 for classic
     * discovery. The scan callbacks write to this map, showCurrentDevices reads it, and
     * procSearchBeaconForTest clears it before each run.
     */
    private Map<String, Pair<BluetoothDevice, Integer>> mCurrentlyConnected;

    private Handler mTestBeaconHandler;

    /**
     * Timeout for one run: 1000 * 4 * 3 = 12000 ms, or 12 seconds, after which message 2 reports
     * that no beacon was found.
     */
    private final long TEST_TIME_OUT_MS = (1000 * 4 * 3);
    /**
     * Holds the single listener for the chosen scan style. cancelAllDiscovery reads its type to
     * decide how to stop scanning, so it must be set before any stop or start.
     */
    private BluetoothScanCallback mBluetoothCallBack;
    private BluetoothType mBluetoothType;

    private LinearLayout mTestBeaconReadyLL;

    /**
     * Scan style. NORMAL is classic discovery through broadcasts, BLE is the pre-Lollipop
     * startLeScan API, and NEW_BLE is BluetoothLeScanner. getBluetoothDeviceType chooses one.
     */
    public enum BluetoothType {
        NORMAL,
        BLE,
        NEW_BLE
    }

    private LinearLayout mTestBeaconRunningLL;

    private TextView mTestBeaconResultTv;

    private TextView mTestFoundListTv;

    private ImageView mTestResultIconIv;

    private AttendLectureViewingItem mAttendLectureViewingItem;

    private ArrayList<FoundBluetoothDevices> mResultArr = new ArrayList<FoundBluetoothDevices>();

    /**
     * Builds only the handler. The lecture-aware constructor chains here, and the views and scan
     * objects are created later in onCreateView.
     */
    public TestBeaconFragment() {

        // The no-argument Handler binds to the Looper of the thread that constructs the fragment.
        // Scan results from binder or background threads are therefore handled on that thread,
        // where view updates happen. Message codes: 0 starts a run, 1 carries one found device, 2
        // is the timeout, 3 means the adapter is off, and 4 means there are no classic addresses.
        this.mTestBeaconHandler = new Handler() {

            public void handleMessage(Message msg) {

                switch (msg.what) {

                    case 0: {
                        procSearchBeaconForTest();
                        break;
                    }
                    case 1: {

                        // The isAdded check drops results that arrive after the fragment has left
                        // its activity, because getString and the views need an attached fragment.
                        if (msg.obj instanceof FoundBluetoothDevices && isAdded()) {

                            FoundBluetoothDevices newItem = (FoundBluetoothDevices) msg.obj;
                            // Both branches below compare the device MAC against the same b_maddr
                            // list. They differ only in which error text they log and show when
                            // that list is empty.
                            BluetoothType type = mBluetoothCallBack.getType();
                            if (type == BluetoothType.NORMAL) {
                                // 클래식 블루투스 타입은 서버에서 읽어온 mac 주소를 정확히 매치 시켜야 한다.
                                if (!TextUtils.isEmpty(mAttendLectureViewingItem.b_maddr)) {

                                    String mac_address = mAttendLectureViewingItem.b_maddr;
                                    // Because the constructor appends ";" plus each test-beacon
                                    // MAC, a lecture with b_maddr "X" and test beacons T1 and T2
                                    // holds "X;T1;T2", and all three pieces count as matches. With
                                    // an initially empty b_maddr the string becomes ";T1;T2", so
                                    // the first piece is an empty string.
                                    String[] arr = mac_address.split(";");

                                    if (arr != null && arr.length > 0) {

                                        boolean isFound = false;

                                        for (int i = 0; i < arr.length; i++) {

                                            if (arr[i].equalsIgnoreCase(newItem.bluetoothMac)) {
                                                isFound = true;
                                                break;
                                            }
                                        }

                                        // When no listed address matches, nothing is shown here
                                        // and the scan keeps running, so a later message 1 or the
                                        // timeout message 2 decides the result.
                                        if (isFound) {

                                            StringBuilder builder = new StringBuilder(getString(R.string.test_beacon_found_beacon_successfully));

                                            // 1. 유니버시티 인포메이션에서 테스트용 비콘리스트 가져온다.
                                            UniversityInformation uni = UniversityInformation.getInstance(getContext());

                                            // A second pass checks whether the matched MAC belongs
                                            // to a test beacon; if it does, the success text gets
                                            // an extra line. The first matching test beacon ends
                                            // the loop, so the line is appended at most once.
                                            if (uni.getTestBeaconArr() != null) {

                                                for (int i = 0; i < uni.getTestBeaconArr().size(); i++) {

                                                    String mac = uni.getTestBeaconArr().get(i).mac_address;
                                                    if (!TextUtils.isEmpty(mac)) {

                                                        if (mac.equalsIgnoreCase(newItem.bluetoothMac)) {
                                                            builder.append("\n" + getString(R.string.test_beacon_found_beacon_successfully_method));
                                                            break;
                                                        }
                                                    }
                                                }
                                            }

                                            // The pending timeout is removed before showing
                                            // success, so message 2 cannot later overwrite the
                                            // success screen with the not-found result.
                                            mTestBeaconHandler.removeMessages(2);
                                            showReadyScreen(true, builder.toString(), R.drawable.check_green);

                                        }

                                    } else {

                                        // For an empty string, split returns a one-element array,
                                        // so this branch is reached only if split yields nothing,
                                        // for example when b_maddr is only separators such as
                                        // ";;".
                                        ULog.e("[오류] 파싱결과 설치된 비콘 맥 주소가 한 건도 발견되지 않았다.");
                                        showReadyScreen(true, getString(R.string.test_beacon_not_exist), R.drawable.x_red);
                                    }

                                } else {

                                    ULog.e("[오류] 3.0 비콘 맥 주소가 한 건도 없다.");
                                    // Classic mode routes the empty-list case through message 4,
                                    // which shows the unsupported-old-device text instead of the
                                    // not-exist text used by the BLE branch.
                                    mTestBeaconHandler.sendEmptyMessage(4);
                                }

                            } else {
                                // BLE 타입도 설치된 비콘 mac 주소와 비교한다.

                                if (!TextUtils.isEmpty(mAttendLectureViewingItem.b_maddr)) {

                                    String mac_address = mAttendLectureViewingItem.b_maddr;
                                    String[] arr = mac_address.split(";");

                                    // Same matching as the classic branch. BLE devices are also
                                    // stored under their cleaned names, so entries keyed by name
                                    // still carry the device's MAC and take part in this
                                    // comparison.
                                    boolean isFound = false;

                                    if (arr != null && arr.length > 0) {

                                        for (int i = 0; i < arr.length; i++) {

                                            if (arr[i].equalsIgnoreCase(newItem.bluetoothMac)) {
                                                isFound = true;
                                                break;
                                            }
                                        }

                                        // A miss here also leaves the scan running until another
                                        // result or the timeout.
                                        if (isFound) {

                                            StringBuilder builder = new StringBuilder(getString(R.string.test_beacon_found_beacon_successfully));

                                            // 1. 유니버시티 인포메이션에서 테스트용 비콘리스트 가져온다.
                                            UniversityInformation uni = UniversityInformation.getInstance(getContext());

                                            if (uni.getTestBeaconArr() != null) {

                                                for (int i = 0; i < uni.getTestBeaconArr().size(); i++) {

                                                    String mac = uni.getTestBeaconArr().get(i).mac_address;

                                                    if (!TextUtils.isEmpty(mac)) {

                                                        if (mac.equalsIgnoreCase(newItem.bluetoothMac)) {
                                                            builder.append("\n" + getString(R.string.test_beacon_found_beacon_successfully_method));
                                                            break;
                                                        }
                                                    }
                                                }
                                            }

                                            mTestBeaconHandler.removeMessages(2);
                                            showReadyScreen(true, builder.toString(), R.drawable.check_green);

                                        }

                                    } else {

                                        ULog.e("[오류] 파싱결과 설치된 비콘 로컬네임이 한 건도 발견되지 않았다.");
                                        showReadyScreen(true, getString(R.string.test_beacon_not_exist), R.drawable.x_red);
                                    }

                                } else {

                                    // For BLE styles, an empty address list ends the run
                                    // immediately with the not-exist message.
                                    ULog.e("[오류] 4.3+ 비콘 로컬네임이 한 건도 없다.");
                                    showReadyScreen(true, getString(R.string.test_beacon_not_exist), R.drawable.x_red);
                                }
                            }
                        }

                        break;
                    }
                    // Timeout posted by procSearchBeaconForTest. showReadyScreen(true, ...) stops
                    // scanning, and the removeMessages call clears any duplicate timeout still
                    // queued.
                    case 2: {

                        if (isAdded()) {

                            showReadyScreen(true, getString(R.string.test_beacon_not_found), R.drawable.x_red);
                            mTestBeaconHandler.removeMessages(2);
                        }

                        break;
                    }
                    // Posted by scanAllBluetoothDevices when there is no adapter or the adapter is
                    // off.
                    case 3: {

                        if (isAdded()) {

                            showReadyScreen(true, getString(R.string.error_failed_to_search_bluetooth_offline), R.drawable.x_red);
                            mTestBeaconHandler.removeMessages(2);
                        }

                        break;
                    }
                    // Posted from the classic branch of message 1 when b_maddr is empty.
                    case 4: {
                        if (isAdded()) {
                            showReadyScreen(true, getString(R.string.attendance_check_not_support_with_old_devices), R.drawable.x_red);
                            mTestBeaconHandler.removeMessages(2);
                        }

                        break;
                    }
                }

                super.handleMessage(msg);
            }
        };
    }

    /**
     * Prepares the lecture item for testing. b_maddr is changed in place, so the test beacons
     * become part of the caller's item. A null b_maddr is first replaced with an empty string so
     * the appends below have a base.
     */
    public TestBeaconFragment(AttendLectureViewingItem lectureItem, Context context) {

        this();

        this.mAttendLectureViewingItem = lectureItem;

        if (this.mAttendLectureViewingItem.b_maddr == null) {
            this.mAttendLectureViewingItem.b_maddr = "";
        }

        // 유니버시티 인포메이션에서 테스트용 비콘리스트 가져온다.
        UniversityInformation uni = UniversityInformation.getInstance(context);
        ArrayList arr = uni.getTestBeaconArr();

        // Each test beacon adds one ";"-prefixed MAC to b_maddr and one local address to
        // local_name_arr, which keeps the two lists in step. getTestBeaconArr must not be null
        // here, because size() is called on it directly.
        for (int i = 0; i < arr.size(); i++) {

            this.mAttendLectureViewingItem.b_maddr += ";" + ((TestBeaconItem) arr.get(i)).mac_address;
            this.mAttendLectureViewingItem.local_name_arr += ";" + ((TestBeaconItem) arr.get(i)).local_address;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The order of the steps below matters. Views are bound first, because message 0 uses
        // them. The map is created before the callback, which captures it. The first run starts
        // only after onCreateView returns, because message 0 is posted, not handled inline.
        View layout = inflater.inflate(R.layout.test_beacon_fragment, null);

        bindEvent(layout);

        this.mCurrentlyConnected = Collections.synchronizedMap(new HashMap<String, Pair<BluetoothDevice, Integer>>());

        // A null context from getContext makes getBluetoothDeviceType fall back to NORMAL.
        this.mBluetoothType = getBluetoothDeviceType(getContext());

        mBluetoothCallBack = new BluetoothScanCallback(mBluetoothType, mCurrentlyConnected);

        mTestBeaconHandler.sendEmptyMessage(0);

        return layout;
    }

    @Override
    public void onDestroy() {

        // Stops any scan still running and, for classic mode, unregisters the receiver.
        cancelAllDiscovery();

        super.onDestroy();
    }

    private void bindEvent(View layout) {

        this.mTestBeaconReadyLL = layout.findViewById(R.id.test_beacon_ready_ll);
        this.mTestBeaconRunningLL = layout.findViewById(R.id.test_beacon_running_ll);
        this.mTestBeaconResultTv = layout.findViewById(R.id.test_beacon_result_tv);
        this.mTestFoundListTv = layout.findViewById(R.id.test_found_list_tv);
        this.mTestResultIconIv = layout.findViewById(R.id.test_beacon_result_icon_iv);
    }

    private void procSearchBeaconForTest() {

        // Removes a timeout left from an earlier run, so a restart gets a full 12 seconds.
        mTestBeaconHandler.removeMessages(2);

        // 기 검색된 블루투스 장비 내역을 모두 리셋해준다.
        mResultArr.clear();

        // 테스트용 비콘리스트와 출결에 셋팅된 비콘리스트 둘 다 모두 없을 경우 테스트 의미가 없으므로 즉시 종료한다.
        if ((TextUtils.isEmpty(mAttendLectureViewingItem.local_name_arr) && TextUtils.isEmpty(mAttendLectureViewingItem.b_maddr))
                || (mAttendLectureViewingItem.local_name_arr.equalsIgnoreCase("null") && mAttendLectureViewingItem.b_maddr.equalsIgnoreCase("null"))) {

            showReadyScreen(true, getString(R.string.attendance_check_not_support), R.drawable.x_red);
            return;
        }

        // Posted only after the configuration check passes, so the early return above leaves no
        // timeout pending.
        mTestBeaconHandler.sendEmptyMessageDelayed(2, TEST_TIME_OUT_MS);

        mTestFoundListTv.setText("");

        // Switches to the running layout. iconResId is ignored when isReady is false.
        this.showReadyScreen(false, null, R.drawable.x_red);

        // 새로운 탐색 하기전 기존 결과를 전부 지워준다.
        mCurrentlyConnected.clear();
        // The scan is started from a background thread; the three zero arguments are ignored by
        // doInBackground.
        new BeaconDiscoveryTask(mBluetoothCallBack).execute(0, 0, 0);
    }

    private void showReadyScreen(boolean isReady, final String guideText, final int iconResId) {

        // Every finishing path comes through isReady true, which stops the active scan before the
        // result is shown. That stop also makes the handler's later removal of message 2 the last
        // step of a run.
        if (isReady) {

            // In classic mode this unregisters the receiver. A later call from onDestroy then
            // reaches the catch block in cancelAllDiscovery.
            cancelAllDiscovery();
            mTestBeaconReadyLL.setVisibility(View.VISIBLE);
            mTestBeaconRunningLL.setVisibility(View.GONE);

            mTestResultIconIv.setImageResource(iconResId);

            if (!TextUtils.isEmpty(guideText)) {

                say(guideText);
                mTestBeaconResultTv.setText(guideText);
            }

        } else {

            mTestBeaconReadyLL.setVisibility(View.GONE);
            mTestBeaconRunningLL.setVisibility(View.VISIBLE);
        }
    }

    private void showCurrentDevices(String battery, byte[] scanRecord) {

        // Every stored device is re-sent on each new discovery, so the handler sees repeated
        // message 1s for the same entries. A match is still detected on the first message that
        // carries a listed MAC. BLE devices stored under both address and name produce two
        // messages each.
        Iterator<String> keys = mCurrentlyConnected.keySet().iterator();

        while (keys.hasNext()) {

            FoundBluetoothDevices newItem = new FoundBluetoothDevices();

            String key = keys.next();
            // The uuid, major, minor and battery values below come from this call's arguments, so
            // all items posted in one call carry the same values whichever entry they describe.
            Pair deviceInfo = mCurrentlyConnected.get(key);

            newItem.localName = ((BluetoothDevice) deviceInfo.first).getName();

            // Classic discovery stores -1, so those items show "-1dB".
            newItem.rssi = deviceInfo.second + "dB";

            newItem.distance = CommonUtil.getDistance((Integer) deviceInfo.second);

            newItem.bluetoothMac = ((BluetoothDevice) deviceInfo.first).getAddress();

            // A null record gives an empty uuid and major and minor of -1.
            if (scanRecord != null) {
                newItem.uuid = CommonUtil.parseBTUUIDFromScanRecord(scanRecord);
            } else {
                newItem.uuid = "";
            }

            newItem.batteryLife = battery;

            if (scanRecord != null) {
                newItem.major = CommonUtil.parseBTMajorFromScanRecord(scanRecord);
            } else {
                newItem.major = -1;
            }

            if (scanRecord != null) {
                newItem.minor = CommonUtil.parseBTMinorFromScanRecord(scanRecord);
            } else {
                newItem.minor = -1;
            }

            // Message.obtain targets mTestBeaconHandler, so the item is matched on the handler's
            // thread, not on the scan callback's thread.
            Message msg = Message.obtain(mTestBeaconHandler, 1, newItem);
            mTestBeaconHandler.sendMessage(msg);

        }
    }

    private void cancelAllDiscovery() {

        // Stops scanning with the API that started it. The BLE styles pass the same callback
        // object that was given to the start call, which is what lets the platform find that scan.
        switch (mBluetoothCallBack.getType()) {

            case NORMAL: {

                // Classic discovery is cancelled before the receiver is unregistered, so that no
                // further ACTION_FOUND broadcasts are delivered during teardown.
                cancelDiscovery();

                // 클래식 블루투스 동의 안한상태에서 완료된 후 onDestroy 될 경우 리시버를 해제할 수 없다.
                try {

                    // 반드시 클래식 블루투스 스캔 종료후 브로드캐스트 리시버를 해제해 주어야 한다.
                    getActivity().unregisterReceiver(mBluetoothCallBack.broadcastReceiver);
                    ULog.i("클래식 블루투스 스캔 브로드캐스트 등록해제");
                } catch (Exception e) {

                    // unregisterReceiver throws when the receiver is not registered. This happens
                    // on the second stop of a run, for example in onDestroy after a result screen
                    // has already stopped scanning.
                    ULog.i("[오류] 클래식 블루투스 스캔 브로드캐스트가 이미 등록해제되어있다.");
                }

                break;
            }

            case BLE: {

                cancelDiscovery(mBluetoothCallBack.getLeScanCallback());
                break;
            }
            case NEW_BLE: {

                cancelDiscovery(mBluetoothCallBack.getScanCallback());
                break;
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void cancelDiscovery(ScanCallback scanCallback) {

        BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();

        // getBluetoothLeScanner returns null while the adapter is off, so both checks are needed
        // before calling stopScan.
        if (a.isEnabled()) {

            BluetoothLeScanner scanner = a.getBluetoothLeScanner();
            if (scanner != null) {

                scanner.stopScan(scanCallback);
            }
        }
    }

    private void cancelDiscovery(BluetoothAdapter.LeScanCallback strapScanCallback) {

        BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();

        if (a.isEnabled()) {

            a.stopLeScan(strapScanCallback);
        }
    }

    private void cancelDiscovery() {

        BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();

        // Only this overload checks for a missing adapter. The two BLE overloads run only after
        // getBluetoothDeviceType has found the BLE feature.
        if (a != null && a.isEnabled()) {

            a.cancelDiscovery();
        }
    }

    /**
     * These three overloads choose the scan path in procBluetoothScan: a ScanCallback selects
     * BluetoothLeScanner, a LeScanCallback selects startLeScan, and no callback selects classic
     * startDiscovery.
     */
    private ArrayList<BluetoothDevice> scanAllBluetoothDevices(ScanCallback strapScanCallback) {

        return scanAllBluetoothDevices(null, strapScanCallback);
    }

    private ArrayList<BluetoothDevice> scanAllBluetoothDevices(BluetoothAdapter.LeScanCallback strapLeScanCallback) {

        return scanAllBluetoothDevices(strapLeScanCallback, null);
    }

    public ArrayList<BluetoothDevice> scanAllBluetoothDevices() {

        return scanAllBluetoothDevices(null, null);
    }

    /**
     * 블루투스 디바이스 탐색을 시작한다. 반환되는 목록은 항상 비어 있다.
     */
    private ArrayList<BluetoothDevice> scanAllBluetoothDevices(BluetoothAdapter.LeScanCallback strapLeScanCallback, ScanCallback strapScanCallback) {

        ULog.i("블루투스 기기 검색 개시");

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        ArrayList<BluetoothDevice> deviceSet = new ArrayList<BluetoothDevice>();

        // 블루투스 기기가 탑재되어 있으며, 이 기기에서 블루투스를 활성화 하였을 경우
        if (adapter != null && adapter.isEnabled()) {

            ULog.i("블루투스 켜져 있음. 속행");
            // 주변 블루투스 기기를 탐색한다.

            procBluetoothScan(adapter, strapLeScanCallback, strapScanCallback);

        } else {

            ULog.i("블루투스가 꺼져 있음.");
            // An adapter that is off ends the run right away through message 3, instead of waiting
            // for the timeout.
            mTestBeaconHandler.sendEmptyMessage(3);
        }

        // Devices arrive only through the callbacks, never through this list.
        return deviceSet;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @SuppressLint("NewApi")
    private void procBluetoothScan(BluetoothAdapter a, BluetoothAdapter.LeScanCallback strapLeScanCallback, ScanCallback strapScanCallback) {

        // Exactly one branch runs. The ScanCallback branch is checked before the LeScanCallback
        // one, so if both were passed, BluetoothLeScanner would be used.
        if (strapLeScanCallback == null && strapScanCallback == null) {

            ULog.i("startScan for ALL");
            a.startDiscovery();

        } else if (strapScanCallback != null) {

            BluetoothLeScanner scanner = a.getBluetoothLeScanner();
            if (scanner != null) {

                ULog.i("startScan for 5.0+");
                // An empty filter list puts no filter on the scan, so every advertisement reaches
                // the callback and matching is left to the handler.
                List<ScanFilter> filters = new ArrayList<ScanFilter>();
                // Low-power mode with a report delay of 0 makes each result arrive immediately
                // instead of in batches.
                ScanSettings.Builder settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER);
                settings.setReportDelay(0);
                // The match-mode, match-count and callback-type settings exist only from API level
                // M, so they are skipped on older releases.
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    settings.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
                    settings.setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT);
                    settings.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
                }

                scanner.startScan(filters, settings.build(), strapScanCallback);

            } else {
                // With no scanner, no results arrive and the run ends through the 12-second
                // timeout.
                ULog.i("ie scanner is null");
            }

        } else if (strapLeScanCallback != null) {

            ULog.i("startLeScan for 4.3+");
            a.startLeScan(strapLeScanCallback);

        } else {

            ULog.i("unknown");
        }
    }

    /***
     * Bluetooth Type 확인
     */
    private BluetoothType getBluetoothDeviceType(Context context) {

        // NORMAL is the default. BLE styles are used only when a context is present and the device
        // reports FEATURE_BLUETOOTH_LE; the Lollipop check then splits them into NEW_BLE and BLE.
        BluetoothType type = BluetoothType.NORMAL;

        if (context != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                type = BluetoothType.NEW_BLE;

            } else {

                type = BluetoothType.BLE;
            }

        } else {

            type = BluetoothType.NORMAL;
        }

        return type;
    }

    /**
     * Builds only the listener for its type and leaves the other two null. Each listener writes
     * into the shared map passed in and then calls showCurrentDevices on the outer fragment.
     */
    public class BluetoothScanCallback {

        private ScanCallback scanCallback;
        private BluetoothAdapter.LeScanCallback leScanCallback;
        private BroadcastReceiver broadcastReceiver;

        private BluetoothType type;

        public BluetoothScanCallback(BluetoothType type, final Map<String, Pair<BluetoothDevice, Integer>> connectedDevice) {

            this.type = type;

            switch (type) {

                case NORMAL: {

                    ULog.i("normal, broadcast receiver 생성");

                    // The filter registered in BeaconDiscoveryTask also carries UUID and discovery
                    // start and finish actions, but this receiver acts only on ACTION_FOUND.
                    broadcastReceiver = new BroadcastReceiver() {

                        public void onReceive(Context context, Intent intent) {

                            ULog.i("normal bluetooth onReceive : " + intent.toString());

                            String action = intent.getAction();
                            // When discovery finds a device
                            if (BluetoothDevice.ACTION_FOUND.equals(action)) {

                                // Get the BluetoothDevice object from the Intent
                                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                                BluetoothClass btClass = intent.getParcelableExtra(BluetoothDevice.EXTRA_CLASS);
                                ParcelUuid uuidExtra = intent.getParcelableExtra(BluetoothDevice.EXTRA_UUID);

                                if (device != null) {

                                    // A device with no name gets an empty string, and a missing
                                    // class gives an empty class string. Both values feed the UUID
                                    // choice below.
                                    String deviceName = (!TextUtils.isEmpty(device.getName())) ? device.getName() : "";
                                    String deviceHardwareAddress = device.getAddress();

                                    String btClassStr = (btClass != null && !TextUtils.isEmpty(btClass.toString())) ? btClass.toString() : "";

                                    if (!TextUtils.isEmpty(deviceHardwareAddress)) {

                                        ULog.i("블루투스 장비 발견(NORMAL), name : " + deviceName + " mac : " + deviceHardwareAddress);
                                        // Classic discovery reports no RSSI here, so -1 is stored.
                                        connectedDevice.put(deviceHardwareAddress, new Pair<BluetoothDevice, Integer>(device, -1));

                                        byte[] uuids = new byte[32];
                                        // Chooses the uuid bytes in a fixed order. An EXTRA_UUID
                                        // is turned into the UTF-8 bytes of its text form. Without
                                        // one, bytes are generated from name, class and address
                                        // when the name and class are both present. Otherwise the
                                        // value is null, which makes showCurrentDevices use an
                                        // empty uuid and -1 for major and minor. If the conversion
                                        // throws, the initial 32-byte array is kept.
                                        if (uuidExtra != null) {

                                            try {

                                                uuids = uuidExtra.getUuid().toString().getBytes("UTF-8");

                                            } catch (Exception e) {

                                                ULog.e("[오류] convert uuid failed : " + e.getMessage());
                                            }

                                        } else if (!TextUtils.isEmpty(deviceName) && !TextUtils.isEmpty(btClassStr)) {

                                            ULog.i("UUID가 존재하지 않아 Generate 한다.");
                                            uuids = CommonUtil.getGeneratedUUID(deviceName, btClassStr, deviceHardwareAddress);

                                        } else {

                                            uuids = null;
                                        }

                                        // Classic devices have no battery reading, so "-1" is
                                        // passed.
                                        showCurrentDevices("-1", uuids);
                                    }
                                }
                            }
                        }
                    };

                    break;
                }

                case BLE: {

                    ULog.i("bluetooth ble");

                    // Devices with an empty name are logged and skipped entirely, so they never
                    // reach the map or the matching step.
                    leScanCallback = new BluetoothAdapter.LeScanCallback() {

                        @Override
                        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

                            if (device != null) {

                                String deviceName = device.getName();

                                if (!TextUtils.isEmpty(deviceName)) {

                                    // The name is reduced to letters and digits before it is used
                                    // as a map key.
                                    deviceName = CommonUtil.getStringOfLettersOrDigitsOnly(deviceName);

                                    ULog.i("블루투스 장비 발견(BLE) name : " + deviceName);

                                    String deviceHardwareAddress = device.getAddress();

                                    if (!TextUtils.isEmpty(deviceHardwareAddress)) {
                                        connectedDevice.put(deviceHardwareAddress, new Pair<BluetoothDevice, Integer>(device, rssi));
                                    }

                                    // The same device is stored a second time under its name. If
                                    // two devices share a cleaned name, the later one replaces the
                                    // earlier entry under that key.
                                    connectedDevice.put(deviceName, new Pair<BluetoothDevice, Integer>(device, rssi));
                                    showCurrentDevices("-1", scanRecord);

                                } else {

                                    ULog.i("이름없는 블루투스 장비 발견(BLE): " + device.toString());
                                }
                            }
                        }
                    };

                    break;
                }

                case NEW_BLE: {

                    ULog.i("bluetooth ble_new");

                    // Same naming and double-keying rules as the BLE listener, with the RSSI taken
                    // from the ScanResult.
                    scanCallback = new ScanCallback() {

                        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                        @Override
                        public void onScanResult(int callbackType, final ScanResult result) {

                            super.onScanResult(callbackType, result);

                            if (result != null) {

                                BluetoothDevice device = result.getDevice();
                                if (device != null) {

                                    // The raw record is read before the name check but is used
                                    // only for named devices.
                                    byte[] scanRecordBytes = result.getScanRecord().getBytes();

                                    String deviceName = device.getName();

                                    int rssi = result.getRssi();
                                    if (!TextUtils.isEmpty(deviceName)) {

                                        deviceName = CommonUtil.getStringOfLettersOrDigitsOnly(deviceName);

                                        ULog.i("블루투스 장비 발견(NEW_BLE) name : " + deviceName);

                                        String deviceHardwareAddress = device.getAddress();

                                        if (!TextUtils.isEmpty(deviceHardwareAddress)) {
                                            connectedDevice.put(deviceHardwareAddress, new Pair<BluetoothDevice, Integer>(device, rssi));
                                        }

                                        connectedDevice.put(deviceName, new Pair<BluetoothDevice, Integer>(device, rssi));

                                        // 서비스 데이터의 첫 바이트를 배터리 값으로 전달한다. 없으면 -1.
                                        byte tagBatteryRaw = -1;
                                        ParcelUuid targetUUID = ParcelUuid.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
                                        // The service data is looked up under a fixed UUID. Its
                                        // first byte is sent as the battery value.
                                        byte[] serviceData = result.getScanRecord().getServiceData(targetUUID);

                                        if (serviceData != null && serviceData.length > 0) {

                                            // The byte is signed, so values above 127 become
                                            // negative; for example 0xC8 is sent as "-56".
                                            tagBatteryRaw = serviceData[0];
                                        } else {
                                            ULog.i("Service byte 가 없음. : " + result.getScanRecord().getServiceData().toString());
                                        }

                                        showCurrentDevices(String.valueOf(tagBatteryRaw), scanRecordBytes);

                                    } else {

                                        ULog.i("이름없는 블루투스 장비 발견(NEW_BLE): " + device.toString());
                                    }
                                }
                            }
                        }
                    };

                    break;
                }

                default: {

                    ULog.e("[오류] 알 수 없는 스캔 타입 검출.");
                    break;
                }
            }
        }

        public BluetoothType getType() {
            return type;
        }

        public BluetoothAdapter.LeScanCallback getLeScanCallback() {
            return leScanCallback;
        }

        public ScanCallback getScanCallback() {
            return scanCallback;
        }
    }

    /**
     * Starts the scan off the main thread. Results come back through the listener callbacks and
     * the handler, not through this task's result.
     */
    public class BeaconDiscoveryTask extends AsyncTask<Integer, Integer, Integer> {

        private BluetoothScanCallback mCallBack;

        public BeaconDiscoveryTask(BluetoothScanCallback callBack) {

            mCallBack = callBack;
        }

        @Override
        protected Integer doInBackground(Integer... dummy) {

            switch (mCallBack.getType()) {

                case NORMAL: {

                    ULog.i("노멀타입 블루투스 디바이스 검색 개시");

                    // This branch checks and uses the outer mBluetoothCallBack field, not
                    // mCallBack, to register the receiver.
                    if (mBluetoothCallBack != null) {

                        ULog.i("클래식 블루투스 스캔 브로드캐스트 등록");
                        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);

                        filter.addAction(BluetoothDevice.ACTION_UUID);
                        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
                        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

                        // The receiver must be registered before discovery starts, or early
                        // ACTION_FOUND broadcasts would be missed. cancelAllDiscovery undoes this
                        // registration.
                        getActivity().registerReceiver(mBluetoothCallBack.broadcastReceiver, filter);

                        // The no-argument overload selects classic startDiscovery in
                        // procBluetoothScan.
                        scanAllBluetoothDevices();
                    }

                    break;
                }

                case BLE: {

                    ULog.i("BLE 타입 블루투스 디바이스 검색 개시");

                    scanAllBluetoothDevices(mCallBack.getLeScanCallback());
                    break;
                }

                case NEW_BLE: {

                    ULog.i("NEW_BLE 타입 블루투스 디바이스 검색 개시");

                    scanAllBluetoothDevices(mCallBack.getScanCallback());
                    break;
                }
            }

            // The return value is not read by the fragment.
            return 0;
        }
    }

}
