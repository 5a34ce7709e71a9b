/*
 * Scans for nearby Bluetooth devices and lists them with the strongest signal first. The scan uses
 * classic discovery, LeScanCallback or BluetoothLeScanner, chosen from LE support and API level.
 * The start/stop button builds a fresh shared device map and BluetoothScanCallback, then runs a
 * BeaconDiscoveryTask that starts the scan off the main thread, after enabling the adapter first
 * if needed. Each sighting is written into the shared maps, and showCurrentDevices posts one
 * message 1 per known device to the main-thread handler, which updates, ages and re-sorts the
 * list. A Timer posts message 4 every ten seconds to clear the list, and stop, onPause and
 * onDestroy cancel the pending start, the timer and the active scan.
 */
package com.elvinex.attendance.ucheckplusstud.Fragment;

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
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.util.Pair;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvinex.attendance.ucheckplusstud.Adapter.BeaconScanListAdapter;
import com.elvinex.attendance.ucheckplusstud.Bluetooth.BluetoothHelper;
import com.elvinex.attendance.ucheckplusstud.Etc.SimpleDividerItemDecoration;
import com.elvinex.attendance.ucheckplusstud.Model.FoundBluetoothDevices;
import com.elvinex.attendance.ucheckplusstud.R;
import com.elvinex.attendance.ucheckplusstud.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud.Util.ULog;
import com.elvinex.attendance.ucheckplusstud.VO_BeaconScan.BeaconScanItem;
import com.elvinex.attendance.ucheckplusstud.VO_BeaconScan.BeaconScanListItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class BeaconScanFragment extends BaseFragment {

    /**
     * Used only when the adapter was off and enableBluetoothAdapter returned true;
     * cancelAllDiscovery removes the pending message 0, so stopping inside this window keeps the
     * scan from starting.
     */
    private final int BT_INIT_MS = 3000; // 3초간 블루투스 동작을 기다린다.
    /**
     * Period of message 4; the timer's first run has delay 0, so the list is emptied right when
     * scanning starts and then every 10000 ms, and a device reappears only when it is sighted
     * again.
     */
    private final int LIST_REFRESH_INTERVAL_MS = 10000;

    private RecyclerView mBeaconLv;
    private RelativeLayout mEmptyResultRL;
    private Button mBeaconScanBtn;
    private TextView mBeaconScanResultTv;

    /**
     * The adapter is built over this same list object, so it must never be reassigned, only
     * changed on the main thread and followed by notifyDataSetChanged.
     */
    private ArrayList<BeaconScanItem> mBeaconScanListItemArr = new ArrayList<>(); // 최종적으로 리스트에 보여줄 아이템들
    private BeaconScanListAdapter mBeaconScanListAdapter;

    private BluetoothHelper mBluetoothHelper;

    /**
     * A cancelled Timer cannot be scheduled again, so startOrStopListRefreshTimer makes a new one
     * for each start; this first instance lets a stop cancel without a null check.
     */
    private Timer mListRefreshTimer = new Timer();

    /**
     * Read by startOrStopListRefreshTimer to choose between starting and cancelling the timer, so
     * it is set before startScanningProc and cleared before cancelAllDiscovery.
     */
    private boolean mIsScanning;

    private BluetoothType mBluetoothType;
    /**
     * Keys are the MAC for classic discovery and the cleaned device name for both LE paths; values
     * pair the device with its RSSI (-1 for classic). Scan callbacks write to it and message 4
     * clears it, hence the synchronized wrapper.
     */
    private Map<String, Pair<BluetoothDevice, Integer>> mCurrentlyConnected;
    /**
     * Uses the same keys and is not cleared with mCurrentlyConnected; every put into that map is
     * followed by showCurrentDevices for the same key, so each of its keys has a record here when
     * the loop in showCurrentDevices looks it up.
     */
    private Map<String, Pair<String, byte[]>> mCurrentRecords = Collections.synchronizedMap(new HashMap<String, Pair<String, byte[]>>()); // 기기별 마지막 배터리와 스캔 레코드

    /**
     * Holds the one callback object matching the chosen type; the same instance is needed to stop
     * the scan it started, so it is replaced only on a new start.
     */
    private BluetoothScanCallback mBluetoothCallBack;

    /**
     * At most one task is kept; startScanningProc cancels the previous one before making the next.
     */
    private BeaconDiscoveryTask mDiscoveryTask; // 블루투스 스캔 관련 태스크
    /**
     * Bound to the looper of the thread that builds the fragment, so messages posted from scan
     * callbacks and the Timer thread are handled there, where the list and views can be touched.
     */
    private Handler mBeaconScanHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 0 starts the delayed scan, 1 adds or updates one device, 2 and 3 switch between list
            // and empty view, 4 clears the list and device map.
            switch (msg.what) {
                case 0:
                    startScanningProc();
                    break;
                case 1: // 아답터에 추가
                    // Every other entry loses 2 dBm per message and is dropped below -120; for
                    // example, an entry at -90 that is never re-sighted reaches -122 and goes
                    // after 16 messages about other devices.
                    if (msg.obj instanceof FoundBluetoothDevices) {
                        try {
                            FoundBluetoothDevices foundBT = (FoundBluetoothDevices) msg.obj;
                            try {
                                for (BeaconScanItem item : new ArrayList<>(mBeaconScanListItemArr)) {
                                    if (item instanceof BeaconScanListItem) {
                                        if (!TextUtils.isEmpty(foundBT.bluetoothMac) && !foundBT.bluetoothMac.equalsIgnoreCase(((BeaconScanListItem) item).macAddress)) {
                                            ((BeaconScanListItem) item).rssi = String.valueOf(Integer.parseInt(((BeaconScanListItem) item).rssi) - 2);
                                            if (Integer.parseInt(((BeaconScanListItem) item).rssi) < -120) {
                                                // The loop walks a copy, so removing here lets the
                                                // rest of this pass go on.
                                                mBeaconScanListItemArr.remove(item);
                                            }
                                        } else {
                                            // Same MAC as the new sighting: the stale entry goes,
                                            // and the fresh copy built below replaces it.
                                            mBeaconScanListItemArr.remove(item);
                                            // Leaving the loop here means entries that come after
                                            // the match in the copy are not aged by this message.
                                            break;
                                        }
                                    }
                                }
                            } catch (ConcurrentModificationException e) {
                                ULog.e("ConcurrentModificationException : " + e.getMessage());
                            }

                            // Only the listed fields are copied; distance and batteryLife set by
                            // showCurrentDevices are not carried onto the list item.
                            BeaconScanListItem bslItem = new BeaconScanListItem();
                            bslItem.type = 0;
                            bslItem.localName = foundBT.localName;
                            bslItem.macAddress = foundBT.bluetoothMac;
                            bslItem.uuid = foundBT.uuid;
                            bslItem.rssi = foundBT.rssi;
                            bslItem.major = foundBT.major;
                            bslItem.minor = foundBT.minor;
                            bslItem.txPower = foundBT.txPowerLv;
                            mBeaconScanListItemArr.add(bslItem);
                            // Re-sorting after each insert keeps the strongest signal at the top,
                            // since the new item was appended at the end.
                            sortBeaconListItemWithRssi(mBeaconScanListItemArr);
                            mBeaconScanListAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            ULog.e("블루투스 장비가 발견되었으나 처리에 실패 e : " + e.getMessage());
                        }
                    }
                    break;
                case 2:
                    mBeaconLv.setVisibility(View.VISIBLE);
                    mEmptyResultRL.setVisibility(View.GONE);
                    mBeaconScanListAdapter.notifyDataSetChanged();
                    break;
                case 3:
                    mBeaconLv.setVisibility(View.GONE);
                    mEmptyResultRL.setVisibility(View.VISIBLE);
                    mBeaconScanListAdapter.notifyDataSetChanged();
                    break;
                case 4:
                    // mCurrentRecords keeps its entries here, so a device's last record is still
                    // found when it is sighted again.
                    mBeaconScanListItemArr.clear();
                    mCurrentlyConnected.clear();
                    mBeaconScanListAdapter.notifyDataSetChanged();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent the root's layout params are not taken from the container.
        View view = inflater.inflate(R.layout.beacon_scan_fragment, null);
        bindEvent(view);
        return view;
    }

    /**
     * Wires the views and builds the adapter over the shared item list; the button is the only
     * control that toggles scanning.
     */
    private void bindEvent(View view) {
        mEmptyResultRL = (RelativeLayout) view.findViewById(R.id.qna_article_no_notices_rl);
        mBeaconLv = (RecyclerView) view.findViewById(R.id.qna_article_recycler_list);
        mBeaconScanBtn = (Button) view.findViewById(R.id.beacon_scan_list_btn);
        mBeaconScanResultTv = (TextView) view.findViewById(R.id.beacon_scan_result_tv);
        mBeaconScanListAdapter = new BeaconScanListAdapter(mBeaconScanListItemArr, getContext());
        // BluetoothHelper is a singleton, so this instance and the ones fetched in the
        // cancelDiscovery methods are the same.
        mBluetoothHelper = BluetoothHelper.getInstance();
        mBeaconLv.addItemDecoration(new SimpleDividerItemDecoration(getContext()));
        mBeaconLv.setLayoutManager(new LinearLayoutManager(getContext()));
        mBeaconLv.setItemAnimator(new DefaultItemAnimator());
        mBeaconLv.setAdapter(mBeaconScanListAdapter);
        mBeaconScanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startOrStopNearbyBT();
            }
        });
        mBeaconScanListAdapter.setOnBeaconListEventListener(new BeaconScanListAdapter.OnBeaconListEventListener() {
            @Override
            public void onListItemSelected(int position, int subPosition, BeaconScanItem item) {

            }
        });
    }

    /**
     * Toggles on mIsScanning: a start resets the state and begins a scan, a stop tears down
     * whatever the last start set up.
     */
    private void startOrStopNearbyBT() {
        ULog.e("startOrStopNearbyBT");
        if (!mIsScanning) {
            // The map and callback are rebuilt on each start; a stop cancels the ones its scan
            // was started with. The map must exist before the refresh timer sends message 4,
            // which clears it.
            mCurrentlyConnected = Collections.synchronizedMap(new HashMap<String, Pair<BluetoothDevice, Integer>>());
            // Chosen again on each start from the context's LE feature and API level.
            mBluetoothType = getBluetoothDeviceType(getContext());
            mBluetoothCallBack = new BluetoothScanCallback(mBluetoothType, mCurrentlyConnected);
            ULog.e("startOrStopNearbyBT started");
            say(getString(R.string.beacon_scan_started));
            Toast.makeText(getContext(), getString(R.string.beacon_scan_started), Toast.LENGTH_SHORT).show();
            // Must be true before startScanningProc runs, or the refresh timer would be cancelled
            // instead of started.
            mIsScanning = true;
            mBeaconScanListItemArr.clear();
            mBeaconScanListAdapter.notifyDataSetChanged();
            mBeaconScanBtn.setText("STOP");
            mBeaconScanResultTv.setText(this.getResources().getString(R.string.beacon_scan_started));
            // When the adapter is off, the scan starts through message 0 after BT_INIT_MS so the
            // adapter has time to come up.
            if (!mBluetoothHelper.bluetoothIsEnabled()) {
                ULog.i("블루투스가 꺼져 있어서 켬");
                if (mBluetoothHelper.enableBluetoothAdapter()) {
                    mBeaconScanHandler.sendEmptyMessageDelayed(0, BT_INIT_MS);
                }
            } else {
                startScanningProc();
            }

        } else {
            ULog.e("startOrStopNearbyBT stopped");
            say(getString(R.string.beacon_scan_stopped));
            Toast.makeText(getContext(), getString(R.string.beacon_scan_stopped), Toast.LENGTH_SHORT).show();
            // Cleared first so cancelAllDiscovery's call to startOrStopListRefreshTimer takes the
            // cancel branch.
            mIsScanning = false;
            mBeaconScanBtn.setText("SCAN");
            mBeaconScanResultTv.setText(this.getResources().getString(R.string.beacon_scan_stopped));
            cancelAllDiscovery();
        }

    }

    /**
     * Cancelling the old task only affects its doInBackground; a scan it already started is
     * stopped only through cancelAllDiscovery.
     */
    private void startScanningProc() {
        if (mDiscoveryTask != null) {
            mDiscoveryTask.cancel(true);
            mDiscoveryTask = null;
        }
        mDiscoveryTask = new BeaconDiscoveryTask(mBluetoothCallBack);
        // doInBackground ignores the three arguments.
        mDiscoveryTask.execute(0, 0, 0);
        // The timer begins only once the scan task is launched, so with a disabled adapter the
        // clearing starts after the delayed message 0.
        startOrStopListRefreshTimer();
    }

    private void startOrStopListRefreshTimer() {
        if (mIsScanning) {
            ULog.e("리프레시 타이머 개시");
            mListRefreshTimer = new Timer();
            mListRefreshTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    mBeaconScanHandler.sendEmptyMessage(4);
                }
            }, 0, LIST_REFRESH_INTERVAL_MS);
        } else {
            // Stops future runs; a message 4 already posted to the handler is still delivered.
            mListRefreshTimer.cancel();
        }
    }

    /**
     * Returns NORMAL when context is null or LE is unsupported; otherwise NEW_BLE on API 21 and
     * later, and BLE below it, so an LE device on API 19 gets BLE.
     */
    public BluetoothType getBluetoothDeviceType(Context context) {
        if (context != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return BluetoothType.NEW_BLE;
            } else {
                return BluetoothType.BLE;
            }
        }
        return BluetoothType.NORMAL;
    }

    /**
     * Picks which callback BluetoothScanCallback builds and which start and stop path the task and
     * cancelAllDiscovery take.
     */
    public enum BluetoothType {
        NORMAL, BLE, NEW_BLE;
    }

    /**
     * Does nothing until a first start has made a callback. Callers clear mIsScanning first, and
     * onPause runs before onDestroy, so the timer call here cancels rather than starts.
     */
    private void cancelAllDiscovery() {
        if (mBluetoothCallBack != null) {
            mBeaconScanHandler.removeMessages(0); // 블루투스를 켜는 중이면 예정된 스캔 시작도 취소
            startOrStopListRefreshTimer();
            ULog.e("모든 스캔작업 정지");
            switch (mBluetoothCallBack.getType()) {
                case NORMAL:
                    cancelDiscovery();
                    try {
                        // unregisterReceiver throws when the receiver is not registered, as after
                        // an earlier stop, which the catch absorbs.
                        getActivity().unregisterReceiver(mBluetoothCallBack.broadcastReceiver);
                        ULog.i("클래식 블루투스 스캔 브로드캐스트 등록해제");
                    } catch (Exception e) {
                        ULog.i("broadcast receiver already unregister");
                    }
                    break;
                case BLE:
                    ULog.i("ble 스캔 중단됨");
                    cancelDiscovery(mBluetoothCallBack.getLeScanCallback());
                    break;
                case NEW_BLE:
                    ULog.i("new_ble 스캔 중단됨");
                    cancelDiscovery(mBluetoothCallBack.getScanCallback());
                    break;
            }
        }
    }


    /**
     * Classic discovery is only cancelled when an adapter exists and is enabled.
     */
    private void cancelDiscovery() {
        BluetoothHelper helper = BluetoothHelper.getInstance();
        BluetoothAdapter adapter = helper.getBluetoothAdapter();

        if (adapter != null && adapter.isEnabled()) {
            adapter.cancelDiscovery();
        }
    }

    private void cancelDiscovery(BluetoothAdapter.LeScanCallback callback) {
        BluetoothHelper helper = BluetoothHelper.getInstance();
        BluetoothAdapter adapter = helper.getBluetoothAdapter();

        if (adapter.isEnabled()) {
            // stopLeScan matches by callback instance, so this must be the object passed to
            // startLeScan.
            adapter.stopLeScan(callback);
        }
    }

    private void cancelDiscovery(ScanCallback callback) {
        // BluetoothLeScanner exists only from API 21, hence the guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BluetoothHelper helper = BluetoothHelper.getInstance();
            BluetoothAdapter adapter = helper.getBluetoothAdapter();

            if (adapter.isEnabled()) {
                BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
                // getBluetoothLeScanner returns null when the adapter is off, in which case no
                // scan is stopped.
                if (scanner != null) {
                    ULog.e("stopped scan");
                    scanner.stopScan(callback);
                } else {
                    ULog.e("NOT stopped scan");
                }

            }
        }
    }


    /**
     * 콜백 인자 없음. 클래식 블루투스 startDiscovery 사용
     */
    public ArrayList<BluetoothDevice> scanAllBluetoothDevices() {
        // Both callbacks null makes the four-argument version take the startDiscovery path.
        return scanAllBluetoothDevices(null, null);
    }


    private ArrayList<BluetoothDevice> scanAllBluetoothDevices(BluetoothAdapter.LeScanCallback callback) {
        // Passing only the legacy callback selects startLeScan.
        return scanAllBluetoothDevices(callback, null);
    }

    private ArrayList<BluetoothDevice> scanAllBluetoothDevices(ScanCallback callback) {
        // Passing only a ScanCallback selects BluetoothLeScanner.startScan.
        return scanAllBluetoothDevices(null, callback);
    }


    /**
     * 주어진 콜백에 따라 스캔 방식을 선택한다. 결과 리스트는 항상 비어 있다.
     */
    private ArrayList<BluetoothDevice> scanAllBluetoothDevices(BluetoothAdapter.LeScanCallback callback, ScanCallback callback2) {
        ULog.i("블루투스 기기 검색 개시");
        BluetoothAdapter adapter = mBluetoothHelper.getBluetoothAdapter();

        ArrayList<BluetoothDevice> ret = new ArrayList<>();

        if (adapter != null) {
            // startDiscovery는 콜백 인자를 전혀 받지 않는다.
            if (callback == null && callback2 == null) {
                ULog.i("startScan for ALL, startDiscovery");
                adapter.startDiscovery();
            }
            // 5.0이상
            // startLeScan은 deprecated 이므로 startScan 사용
            else if (callback2 != null) {
                BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
                // An empty filter list makes the scanner report every advertiser in range.
                ArrayList<ScanFilter> filters = new ArrayList<>();

                ScanSettings.Builder settingBuilder = new ScanSettings.Builder();
                settingBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
                // A report delay of 0 delivers each result at once through onScanResult instead of
                // batching.
                settingBuilder.setReportDelay(0L);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // CALLBACK_TYPE_ALL_MATCHES, available from API 23, reports every
                    // advertisement rather than only first sightings, which keeps RSSI values
                    // fresh.
                    settingBuilder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
                }

                ScanSettings settings = settingBuilder.build();

                // A null scanner means the adapter is off, and the call returns without scanning.
                if (scanner != null) {
                    ULog.i("startScan for 5.0+, startScan 개시, 콜백 대기");
                    scanner.startScan(filters, settings, callback2);
                }
            }
            // 4.3.x ~ 4.4.x 에서 사용
            else if (callback != null) {
                // 스캔 콜백
                ULog.d("startLeScan for 4.3+, startLeScan");
                adapter.startLeScan(callback);
            }
        } else {
            ULog.e("블루투스 기능이 꺼져있습니다.");
        }

        return ret;
    }

    /**
     * 아이템 리스트를 rssi기준으로 정렬하는 함수
     */
    private void sortBeaconListItemWithRssi(ArrayList<BeaconScanItem> items) {
        if (items != null && items.size() != 0) {
            // Sorts descending by RSSI; for -80, -50 and -65 the order becomes -50, -65, -80.
            // Items that are not BeaconScanListItem compare equal, and Collections.sort is stable,
            // so ties keep their order.
            Collections.sort(items, new Comparator<BeaconScanItem>() {
                @Override
                public int compare(BeaconScanItem beaconScanItem, BeaconScanItem t1) {
                    int ret = 0;
                    if (beaconScanItem instanceof BeaconScanListItem && t1 instanceof BeaconScanListItem) {
                        if (Integer.parseInt(((BeaconScanListItem) beaconScanItem).rssi) < Integer.parseInt(((BeaconScanListItem) t1).rssi)) {
                            ret = 1;
                        } else if (Integer.parseInt(((BeaconScanListItem) t1).rssi) < Integer.parseInt(((BeaconScanListItem) beaconScanItem).rssi)) {
                            ret = -1;
                        }
                    }
                    return ret;
                }
            });
        }
    }

    private void showCurrentDevices(String foundKey, String batteryLife, byte[] scanRecord) {
        // Sends one message per stored device, each with the scanRecord and battery of that
        // device's own latest sighting.
        mCurrentRecords.put(foundKey, new Pair<String, byte[]>(batteryLife, scanRecord));
        for (String key : mCurrentlyConnected.keySet()) {
            FoundBluetoothDevices foundBT = new FoundBluetoothDevices();
            Pair found = mCurrentlyConnected.get(key);
            byte[] ownRecord = mCurrentRecords.get(key).second;
            foundBT.localName = ((BluetoothDevice) found.first).getName();
            foundBT.rssi = String.valueOf(found.second);
            // Distance comes from the stored RSSI alone, so classic entries with -1 all get the
            // same value.
            foundBT.distance = CommonUtil.getDistance((Integer) found.second);
            foundBT.bluetoothMac = ((BluetoothDevice) found.first).getAddress();
            // A null record, from a classic device with neither UUID nor name and class, gives an
            // empty uuid and -1 for major and minor.
            foundBT.uuid = ownRecord != null ? CommonUtil.parseBTUUIDFromScanRecord(ownRecord) : "";
            foundBT.batteryLife = mCurrentRecords.get(key).first;
            foundBT.major = ownRecord != null ? CommonUtil.parseBTMajorFromScanRecord(ownRecord) : -1;
            foundBT.minor = ownRecord != null ? CommonUtil.parseBTMinorFromScanRecord(ownRecord) : -1;
            // Posting moves the list update onto the handler's thread, since scan callbacks and
            // broadcasts may arrive elsewhere.
            mBeaconScanHandler.sendMessage(Message.obtain(mBeaconScanHandler, 1, foundBT));
        }
    }

    /**
     * 블루투스 스캔관련 태스크 <br/>
     */
    public class BeaconDiscoveryTask extends AsyncTask<Integer, Integer, Integer> {
        /**
         * The callback whose type picks the scan path; it is the same object the fragment later
         * uses to stop the scan.
         */
        private BluetoothScanCallback mCallBack;

        public BeaconDiscoveryTask(BluetoothScanCallback callback) {
            mCallBack = callback;
        }

        @Override
        protected Integer doInBackground(Integer... integers) {
            // Runs on an AsyncTask worker thread and always returns 0; nothing is done with the
            // result.
            switch (mCallBack.getType()) {
                case NORMAL:
                    ULog.i("노멀 타입 블루투스 디바이스 검색 개시");
                    if (mBluetoothCallBack != null) {
                        ULog.i("클래식 블루투스 스캔 브로드캐스트 등록");
                        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
                        filter.addAction(BluetoothDevice.ACTION_UUID);
                        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED); // 스캔 리퀘스트에 대한 응답 시작. startDiscovery
                        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED); // 스캔 리퀘스트에 대한 응답 종료
                        // Registered before startDiscovery so that ACTION_FOUND broadcasts from
                        // the start of discovery are received.
                        getActivity().registerReceiver(mBluetoothCallBack.broadcastReceiver, filter); // 브로드캐스트 수신기 등록
                        scanAllBluetoothDevices();
                    }
                    break;
                case BLE:
                    ULog.i("BLE 타입 블루투스 디바이스 검색 개시");
                    scanAllBluetoothDevices(mCallBack.getLeScanCallback());
                    break;
                case NEW_BLE:
                    ULog.i("NEW_BLE 타입 블루투스 디바이스 검색 개시");
                    scanAllBluetoothDevices(mCallBack.getScanCallback());
                    break;
            }
            return 0;
        }
    }

    /**
     * Exactly one of the three callback fields is set, matching type; the others stay null, so
     * getters for other types return null.
     */
    public class BluetoothScanCallback {
        private BluetoothType type;
        private ScanCallback scanCallback;
        private BluetoothAdapter.LeScanCallback leScanCallback;
        private BroadcastReceiver broadcastReceiver;

        public ScanCallback getScanCallback() {
            return scanCallback;
        }

        public BluetoothAdapter.LeScanCallback getLeScanCallback() {
            return leScanCallback;
        }

        public BluetoothType getType() {
            return type;
        }

        /**
         * currentlyConnected is the fragment's map for this scan; each callback writes a device
         * into it and then calls showCurrentDevices with the same key.
         */
        public BluetoothScanCallback(final BluetoothType type, final Map<String, Pair<BluetoothDevice, Integer>> currentlyConnected) {
            this.type = type;

            switch (type) {
                case NORMAL:
                    ULog.i("normal, broadcast receiver 생성");
                    broadcastReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            String action = intent.getAction();
                            ULog.i("normal bluetooth onReceive : " + intent.toString());
                            // ACTION_UUID and the discovery start and finish actions are
                            // registered too, but only ACTION_FOUND is acted on.
                            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                                BluetoothDevice foundDevice = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                                BluetoothClass foundClass = (BluetoothClass) intent.getParcelableExtra(BluetoothDevice.EXTRA_CLASS);
                                ParcelUuid parcelUUID = (ParcelUuid) intent.getParcelableExtra(BluetoothDevice.EXTRA_UUID);

                                if(foundDevice != null) {
                                    String name = !TextUtils.isEmpty(foundDevice.getName()) ? foundDevice.getName() : "";
                                    String mac = foundDevice.getAddress();
                                    String bluetoothClass = foundClass != null && !TextUtils.isEmpty(foundClass.toString()) ? foundClass.toString() : "";

                                    if (!TextUtils.isEmpty(mac)) {
                                        // RSSI is not read from the intent here, so classic
                                        // entries carry -1 and sort as equals.
                                        currentlyConnected.put(mac, new Pair<BluetoothDevice, Integer>(foundDevice, -1));
                                        byte[] normalScanRecord;
                                        // This 32-byte array remains only if the UUID conversion
                                        // below throws; every other branch replaces it.
                                        normalScanRecord = new byte[32];

                                        if(parcelUUID != null) {
                                            try {
                                                // The stored record is the UUID's text in UTF-8, not
                                                // an advertising record, and it is what the
                                                // CommonUtil parsers receive.
                                                normalScanRecord = parcelUUID.getUuid().toString().getBytes("UTF-8");
                                            } catch (Exception e) {
                                                ULog.e("[오류] convert uuid failed : " + e.getMessage());
                                            }
                                        }
                                        else if(!TextUtils.isEmpty(name) && !TextUtils.isEmpty(bluetoothClass)) {
                                            ULog.i("UUID가 존재하지 않아 Generate 한다.");
                                            // Builds a record from the device name, class string
                                            // and MAC when no UUID was delivered.
                                            normalScanRecord = CommonUtil.getGeneratedUUID(name, bluetoothClass, mac);
                                        }
                                        else {
                                            normalScanRecord = null;
                                        }

                                        // Classic discovery gives no battery reading, so "-1" is
                                        // stored.
                                        showCurrentDevices(mac, "-1", normalScanRecord); // 현재 연결된 것들을 보여주고
                                    }
                                }

                            }
                        }
                    };
                    break;
                case BLE:
                    ULog.i("bluetooth ble");
                    leScanCallback = new BluetoothAdapter.LeScanCallback() {
                        @Override
                        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                            if (device == null) return;

                            String bleName = device.getName();
                            // Devices without a name are ignored, and two devices whose names give
                            // the same cleaned key overwrite each other's entry.
                            if (!TextUtils.isEmpty(bleName)) {
                                bleName = CommonUtil.getStringOfLettersOrDigitsOnly(bleName);

                                currentlyConnected.put(bleName, new Pair<BluetoothDevice, Integer>(device, rssi));
                                showCurrentDevices(bleName, "-1", scanRecord); // 현재 연결된 것들을 보여주고
                            }
                        }
                    };
                    break;
                case NEW_BLE:
                    ULog.i("bluetooth ble_new");
                    scanCallback = new ScanCallback() {
                        @Override
                        public void onScanResult(int callbackType, ScanResult result) {
                            super.onScanResult(callbackType, result);
                            if (result != null) {
                                BluetoothDevice foundDevice = result.getDevice();
                                if (foundDevice != null) {
                                    ULog.e("result : " + result.toString());
                                    final byte[] scanRecord = result.getScanRecord().getBytes();
                                    String name = foundDevice.getName();
                                    int rssi = result.getRssi();

                                    if (!TextUtils.isEmpty(name)) {

                                        name = CommonUtil.getStringOfLettersOrDigitsOnly(name);
                                        currentlyConnected.put(name, new Pair<BluetoothDevice, Integer>(foundDevice, rssi));
                                        // Battery level is the first byte of the service data
                                        // stored under this fixed UUID; the byte is signed, so it
                                        // prints as -128 to 127, and -1 is kept when the data is
                                        // absent or empty.
                                        byte[] batteryLifeEx = result.getScanRecord().getServiceData(ParcelUuid.fromString("0000fff0-0000-1000-8000-00805f9b34fb"));

                                        byte batteryLifeLv = -1;
                                        if (batteryLifeEx != null && batteryLifeEx.length > 0)
                                            batteryLifeLv = batteryLifeEx[0];

                                        showCurrentDevices(name, String.valueOf(batteryLifeLv), scanRecord);
                                    }
                                }
                            }
                        }
                    };
                    break;
                default:
                    ULog.e("[오류] 알 수 없는 스캔 타입 검출.");
                    break;
            }
        }
    }


    @Override
    public void onPause() {
        // Mirrors the stop branch of startOrStopNearbyBT without the toast and speech, so leaving
        // the screen ends the scan and the timer.
        if (mIsScanning) { // 정지시키고
            mIsScanning = false;
            mBeaconScanBtn.setText("SCAN");
            mBeaconScanResultTv.setText(this.getResources().getString(R.string.beacon_scan_stopped));
            cancelAllDiscovery();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Called again after onPause; a repeated unregister is caught, and without a callback the
        // call does nothing.
        cancelAllDiscovery();
        super.onDestroy();
    }
}
