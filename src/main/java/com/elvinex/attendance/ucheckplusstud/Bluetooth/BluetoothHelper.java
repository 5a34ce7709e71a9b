/*
 * Wraps the default Bluetooth adapter in a shared singleton and uses it to switch the adapter on
 * or off, to start and stop classic discovery, pre-Lollipop LE scans and Lollipop+ LE scans, and
 * to wait for a wanted device to turn up. BluetoothScanCallback builds one listener for the given
 * BluetoothType, and that listener writes each named device it sees into a map it is handed,
 * normally the one from getCurrentlyConnected(). scanBluetoothDevice waits for the adapter to be
 * enabled and starts the matching scan. It then polls that same map every 100 ms for any of the
 * wanted MAC addresses or names and returns a BT_SCAN_ status paired with the match. The listener
 * must be attached (the receiver registered, or the callback passed in) before polling can
 * succeed, and scanBluetoothDevice does not call cancelDiscovery itself.
 */
package com.elvinex.attendance.ucheckplusstud.Bluetooth;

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
import android.os.Build;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.Pair;

import com.elvinex.attendance.ucheckplusstud.Model.FoundBluetoothDevices;
import com.elvinex.attendance.ucheckplusstud.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud.Util.ULog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BluetoothHelper {

    /**
     * Status codes returned as the first element of the Pair from scanBluetoothDevice.
     */
    public static final int BT_SCAN_FOUND = 0;
    public static final int BT_SCAN_UNABLE = 1;
    public static final int BT_SCAN_FAILED = 2;
    public static final int BT_SCAN_TIMEOUT = 3;
    public static final int BT_SCAN_CLOSE = 4;


    /**
     * Longest wait, in milliseconds, for the adapter to report enabled before a scan gives up with
     * BT_SCAN_UNABLE.
     */
    private final int ENABLE_TIMEOUT_TIME = 2 * 1000;
    /**
     * Default polling window, in milliseconds, for a wanted device to appear in the shared map.
     */
    private final int SCAN_TIMEOUT_TIME = 12 * 1000;
    /**
     * Poll and sleep step, in milliseconds, used by both wait loops in scanBluetoothDevice.
     */
    private final int LOOP_TIME = 100;
    /**
     * Device models, matched case-insensitively against Build.MODEL, that get the longer
     * SCAN_TIMEOUT_TIME_LONG window.
     */
    private final String[] SLOW_SCAN_MODEL = {"TG-L900S", "TG-L800S", "LG-F520", "NEXUS 5X", "NEXUS 7"};
    private final int SCAN_TIMEOUT_TIME_LONG = 20 * 1000;

    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Created on the first getInstance() call and returned on every call after that.
     */
    private static BluetoothHelper mInstance;
    /**
     * Found devices keyed by MAC address, and for LE scans also by name. The scan callbacks write
     * to it and scanBluetoothDevice reads it, so it is wrapped as a synchronized map.
     */
    private Map<String, Pair<BluetoothDevice, FoundBluetoothDevices>> mCurrentlyConnected;

    public static BluetoothHelper getInstance() {
        if (mInstance == null)
            mInstance = new BluetoothHelper();
        return mInstance;
    }

    private BluetoothHelper() {
        // getDefaultAdapter returns null on hardware without Bluetooth; bluetoothIsEnabled treats
        // null as disabled, so the discovery and cancel methods then return false.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mCurrentlyConnected = Collections.synchronizedMap(new HashMap<String, Pair<BluetoothDevice, FoundBluetoothDevices>>());
    }

    /**
     * Picks the scan style: with the LE hardware feature, API 21+ gets NEW_BLE (ScanCallback) and
     * older versions get BLE (LeScanCallback). A null context or no LE feature gives NORMAL
     * classic discovery.
     */
    public BluetoothType getBluetoothDeviceType(Context context) {

        if (context != null && context.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return BluetoothType.NEW_BLE;
            } else
                return BluetoothType.BLE;
        }

        return BluetoothType.NORMAL;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return mBluetoothAdapter;
    }

    public boolean bluetoothIsEnabled() {
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            return false;
        }
        return true;
    }

    /**
     * Returns true at once if the adapter is already on. Otherwise it returns enable(), which only
     * reports that the request started, so callers must still wait for the adapter to turn on, as
     * scanBluetoothDevice does.
     */
    public boolean enableBluetoothAdapter() {
        if (mBluetoothAdapter == null) {
            return false;
        } else if (!bluetoothIsEnabled()) {
            return mBluetoothAdapter.enable();
        } else
            return true;
    }

    /**
     * Returns false without trying when the adapter is missing or already off.
     */
    public boolean disableBluetoothAdapter() {
        boolean disableResult = false;

        if (bluetoothIsEnabled()) {
            // Tries at most twice while disable() returns false. Exceptions are swallowed, and one
            // thrown on the second attempt (i == 1) ends the loop with false.
            for (int i = 0; disableResult == false && i < 2; i++) {
                try {
                    disableResult = mBluetoothAdapter.disable();
                } catch (Exception e) {
                    if (i == 1)
                        break;
                }
            }
        }

        return disableResult;
    }

    /**
     * Lists only the names of bonded devices, in the order the bond set yields them.
     */
    public ArrayList<String> getBondedBluetoothInfo() {
        Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();
        ArrayList<String> result = new ArrayList<>();

        for (BluetoothDevice bondedDevice : bondedDevices) {
            result.add(bondedDevice.getName());
        }

        return result;
    }

    /**
     * Classic inquiry. Results arrive as ACTION_FOUND broadcasts, which only the NORMAL receiver
     * from BluetoothScanCallback handles, and only once it is registered.
     */
    public boolean startDiscovery() {
        ULog.i("startDiscovery started at normal ");
        if (bluetoothIsEnabled()) {
            return mBluetoothAdapter.startDiscovery();
        }

        return false;
    }

    /**
     * Pre-Lollipop LE scan. The same callback instance must later be passed to cancelDiscovery to
     * stop it.
     */
    public boolean startDiscovery(BluetoothAdapter.LeScanCallback callback) {
        if (bluetoothIsEnabled()) {
            ULog.i("startDiscovery started at 4.3+ ");
            mBluetoothAdapter.startLeScan(callback);
            return true;
        }

        return false;
    }

    public boolean startDiscovery(ScanCallback callback) {
        // API21 Lollipop(5.0) 이상용 Start Discovery
        if (bluetoothIsEnabled()) {
            BluetoothLeScanner leScanner = mBluetoothAdapter.getBluetoothLeScanner();
            if (leScanner != null) {
                ULog.i("startDiscovery started at 5.0+ ");
                // An empty filter list means every advertiser nearby is reported to the callback.
                List<ScanFilter> scanFilters = new ArrayList<>();
                ScanSettings.Builder scanSettingBuilder = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
                // A report delay of 0 delivers each result at once through onScanResult rather
                // than in batches.
                scanSettingBuilder.setReportDelay(0);

                // On API 23+, asks for every advertisement to be reported as soon as it matches,
                // with as many matches per filter as the hardware allows.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    scanSettingBuilder.setMatchMode(ScanSettings.MATCH_MODE_STICKY);
                    scanSettingBuilder.setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT);
                    scanSettingBuilder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
                }

                // True here only means the scan was requested; an asynchronous failure goes to the
                // callback's onScanFailed instead.
                leScanner.startScan(scanFilters, scanSettingBuilder.build(), callback);
                return true;
            }
        }


        return false;
    }

    public boolean cancelDiscovery() {
        if (bluetoothIsEnabled()) {
            return mBluetoothAdapter.cancelDiscovery();
        }

        return false;
    }

    /**
     * Stops a scan started with this same LeScanCallback instance; it returns true whenever the
     * adapter is on.
     */
    public boolean cancelDiscovery(BluetoothAdapter.LeScanCallback callback) {
        if (bluetoothIsEnabled()) {
            mBluetoothAdapter.stopLeScan(callback);
            return true;
        }

        return false;
    }

    /**
     * Returns false when the adapter is off or has no LE scanner, so a running scan may then be
     * left untouched.
     */
    public boolean cancelDiscovery(ScanCallback callback) {
        if (bluetoothIsEnabled()) {
            BluetoothLeScanner leScanner = mBluetoothAdapter.getBluetoothLeScanner();
            if (leScanner != null) {
                leScanner.stopScan(callback);
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the live map itself, the same one the callbacks fill and that scanBluetoothDevice
     * reads and clears.
     */
    public Map<String, Pair<BluetoothDevice, FoundBluetoothDevices>> getCurrentlyConnected() {
        return mCurrentlyConnected;
    }

    /**
     * No callback given, so classic discovery is used and results must come from a registered
     * NORMAL receiver.
     */
    public Pair<Integer, FoundBluetoothDevices> scanBluetoothDevice(List<String> listMacAddress, List<String> listDeviceName) {
        return scanBluetoothDevice(listMacAddress, listDeviceName, null, null);
    }

    public Pair<Integer, FoundBluetoothDevices> scanBluetoothDevice(List<String> listMacAddress, List<String> listDeviceName, BluetoothAdapter.LeScanCallback callback) {
        return scanBluetoothDevice(listMacAddress, listDeviceName, callback, null);
    }

    public Pair<Integer, FoundBluetoothDevices> scanBluetoothDevice(List<String> listMacAddress, List<String> listDeviceName, ScanCallback callback) {
        return scanBluetoothDevice(listMacAddress, listDeviceName, null, callback);
    }

    /**
     * Both lists are merged into one set of lookup keys, so a match on any MAC address or any name
     * ends the scan. Neither list may be null, because addAll is called on both.
     */
    private Pair<Integer, FoundBluetoothDevices> scanBluetoothDevice(List<String> listMacAddress, List<String> listDeviceName, BluetoothAdapter.LeScanCallback callback, ScanCallback scanCallback) {
        ArrayList<String> tempList = new ArrayList<>();
        tempList.addAll(listMacAddress);
        tempList.addAll(listDeviceName);

        // 활성화되기까지 기다리기
        int time = LOOP_TIME;
        boolean enabled;
        // Checks the adapter every 100 ms. If it stays off, time runs 100, 200 and so on to 2000,
        // and at 2100 the method returns BT_SCAN_UNABLE after about 2 s. The timeout check follows
        // the enabled check, so an adapter that turns on in that last pass still returns UNABLE,
        // and one that is already on still costs one 100 ms sleep.
        do {
            enabled = bluetoothIsEnabled();
            if (time > ENABLE_TIMEOUT_TIME)
                return new Pair<>(BT_SCAN_UNABLE, null);

            try {
                Thread.sleep(LOOP_TIME);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            time += LOOP_TIME;
        } while (!enabled);

        // 스캔시작
        if (callback == null && scanCallback == null) {
            // The callbacks choose the scan: none means classic discovery, only the LeScanCallback
            // means the legacy LE scan, only the ScanCallback means the API 21+ scan, and both at
            // once fails. The public overloads never pass both.
            if (!startDiscovery()) {
                ULog.e("클래식 스캔 실패");
                return new Pair<>(BT_SCAN_FAILED, null);
            }
        } else if (callback != null && scanCallback == null) {
            if (!startDiscovery(callback)) {
                ULog.e("4.3+ 스캔 실패");
                return new Pair<>(BT_SCAN_FAILED, null);
            }
        } else if (callback != null)  // fail
        {
            ULog.e("기타 스캔 실패");
            return new Pair<>(BT_SCAN_FAILED, null);
        } else if (!startDiscovery(scanCallback)) {
            ULog.e("5.0+ 스캔 실패");
            return new Pair<>(BT_SCAN_FAILED, null);
        }

        // On a model named in SLOW_SCAN_MODEL the window rises from 12 s to 20 s.
        int SCAN_TIME = SCAN_TIMEOUT_TIME;

        if (!TextUtils.isEmpty(Build.MODEL)) {
            for (int i = 0; i < SLOW_SCAN_MODEL.length; i++) {
                if (SLOW_SCAN_MODEL[i].equalsIgnoreCase(Build.MODEL)) {
                    ULog.e("검색 속도 느린 모델 발견, : " + SLOW_SCAN_MODEL[i]);
                    SCAN_TIME = SCAN_TIMEOUT_TIME_LONG;
                    break;
                }
            }
        }

        // 연결된 단말정보 확인하기
        for (int timehi = LOOP_TIME; timehi <= SCAN_TIME; timehi += LOOP_TIME) {
            // With the 12 s window, timehi runs 100 to 12000, which gives 120 passes of up to 100
            // ms each. With 20 s it gives 200 passes. Each pass checks the keys in list order, MAC
            // addresses first.
            for (String macAddress : tempList) {
                // Keys beginning with "sitin" or "elvinex", in any case, are never reported here
                // even when present in the map.
                if (mCurrentlyConnected.containsKey(macAddress) && !macAddress.toLowerCase().startsWith("sitin") && !macAddress.toLowerCase().startsWith("elvinex")) {
                    ULog.i("해당하는 mac 또는 localName 발견, 인식성공, 인증된 단말정보 : " + macAddress);

                    Pair<Integer, FoundBluetoothDevices> return_val;
                    Pair<BluetoothDevice, FoundBluetoothDevices> deviceInfo = mCurrentlyConnected.get(macAddress);
                    // A key can be present with an empty entry. In that case the status returned
                    // is null rather than a BT_SCAN_ code, so callers must check the first element
                    // for null before unboxing it.
                    if (deviceInfo != null && deviceInfo.second != null)
                        return_val = new Pair<>(BT_SCAN_FOUND, deviceInfo.second);
                    else
                    {
                        ULog.e("검색된 블루투스 디바이스가 null 입니다.");
                        return_val = new Pair<>(null, null);
                    }
                    // The map is cleared only on a match, so a later scan cannot match a stale
                    // device. On timeout or failure, earlier entries stay in the map.
                    mCurrentlyConnected.clear();
                    return return_val;
                }
            }

            // 스레드 타임 맞추기
            try {
                Thread.sleep(LOOP_TIME);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Reached after the whole window passes with no wanted key in the map. A match found too
        // late is left in the map for the next call.
        ULog.e("블루투스 타임아웃");
        return new Pair<>(BT_SCAN_TIMEOUT, null);
    }

    /**
     * getBluetoothDeviceType returns only NORMAL, BLE or NEW_BLE. The BluetoothType constant has
     * no case in the BluetoothScanCallback switch, so no listener is built for it.
     */
    public enum BluetoothType {
        NORMAL,
        BLE,
        BluetoothType,
        NEW_BLE
    }

    /**
     * Holds the one listener that matches its type; the getters for the other two kinds return
     * null.
     */
    public static class BluetoothScanCallback {
        private BluetoothType type;
        private BroadcastReceiver broadcastReceiver;
        /**
         * Overwritten by each named device found, so it holds the last device seen, not the one
         * that scanBluetoothDevice matched.
         */
        private FoundBluetoothDevices foundBluetoothDevices;

        private BluetoothAdapter.LeScanCallback leScanCallback;
        private ScanCallback scanCallback;

        /**
         * The map passed in should be BluetoothHelper.getCurrentlyConnected() so that
         * scanBluetoothDevice can see what the listener records.
         */
        public BluetoothScanCallback(BluetoothType type, final Map<String, Pair<BluetoothDevice, FoundBluetoothDevices>> mCurrentlyConnected, Context context) {
            this.type = type;
            switch (type) {
                case NORMAL:
                    // For NORMAL, the receiver must be registered for BluetoothDevice.ACTION_FOUND
                    // by the caller; other actions are ignored.
                    broadcastReceiver = new BroadcastReceiver() {
                        public void onReceive(Context context, Intent intent) {
                            String action = intent.getAction();

                            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                                BluetoothClass btClass = intent.getParcelableExtra(BluetoothDevice.EXTRA_CLASS);
                                ParcelUuid parcelUuid = intent.getParcelableExtra(BluetoothDevice.EXTRA_UUID);

                                if (device != null) {
                                    String APMac = device.getAddress();
                                    String BluetoothLocalName = "";
                                    String BLUETOOTHCLASS_ID = "";
                                    if (!TextUtils.isEmpty(device.getName()))
                                        BluetoothLocalName = device.getName();
                                    if (btClass != null && !TextUtils.isEmpty(btClass.toString()))
                                        BLUETOOTHCLASS_ID = btClass.toString();

                                    // Devices with no name are skipped entirely, and classic
                                    // entries are keyed by MAC only, so a classic scan can match
                                    // only through the MAC list.
                                    if (!TextUtils.isEmpty(BluetoothLocalName)) {
                                        ULog.i("찾은 classic bluetooth name: " + BluetoothLocalName + " mac : " + APMac + " btClass : " + BLUETOOTHCLASS_ID);
                                        foundBluetoothDevices = new FoundBluetoothDevices();
                                        foundBluetoothDevices.localName = BluetoothLocalName;
                                        foundBluetoothDevices.bluetoothMac = device.getAddress();
                                        // "-1" marks the battery level as unknown, since classic
                                        // discovery gives no service data.
                                        foundBluetoothDevices.batteryLife = "-1";

                                        // The UUID's text form, encoded as UTF-8, goes through the
                                        // same CommonUtil parsers as an LE scan record. If parsing
                                        // throws, the fields fall back to "", -1 and -1.
                                        if (parcelUuid != null && parcelUuid.getUuid() != null && !TextUtils.isEmpty(parcelUuid.getUuid().toString())) {
                                            try {
                                                byte[] bytes = parcelUuid.getUuid().toString().getBytes("UTF-8");
                                                foundBluetoothDevices.uuid = CommonUtil.parseBTUUIDFromScanRecord(bytes);
                                                foundBluetoothDevices.major = CommonUtil.parseBTMajorFromScanRecord(bytes);
                                                foundBluetoothDevices.minor = CommonUtil.parseBTMinorFromScanRecord(bytes);
                                            } catch (Exception e) {
                                                foundBluetoothDevices.uuid = "";
                                                foundBluetoothDevices.major = -1;
                                                foundBluetoothDevices.minor = -1;
                                                ULog.e("convert uuid failed : " + e.getMessage());
                                            }
                                        } else {
                                            ULog.e("uuid is not exist, generate uuid");
                                            ULog.e("name : " + BluetoothLocalName);
                                            ULog.e("btClass : " + BLUETOOTHCLASS_ID);
                                            ULog.e("mac : " + APMac);
                                            ULog.e("uuid is not exist, generate uuid");

                                            // With no UUID extra, one is made from name, class and
                                            // MAC by CommonUtil.getGeneratedUUID. This needs a
                                            // device class, otherwise the fields get "", -1 and
                                            // -1.
                                            if (!TextUtils.isEmpty(BluetoothLocalName) && !TextUtils.isEmpty(BLUETOOTHCLASS_ID)) {
                                                byte[] uuidByte = CommonUtil.getGeneratedUUID(BluetoothLocalName, BLUETOOTHCLASS_ID, APMac);
                                                ULog.e("generate uuid : " + CommonUtil.parseBTUUIDFromScanRecord(uuidByte));
                                                foundBluetoothDevices.uuid = CommonUtil.parseBTUUIDFromScanRecord(uuidByte);
                                                foundBluetoothDevices.major = CommonUtil.parseBTMajorFromScanRecord(uuidByte);
                                                foundBluetoothDevices.minor = CommonUtil.parseBTMinorFromScanRecord(uuidByte);
                                            } else {
                                                foundBluetoothDevices.uuid = "";
                                                foundBluetoothDevices.major = -1;
                                                foundBluetoothDevices.minor = -1;
                                            }
                                        }
                                        Pair<BluetoothDevice, FoundBluetoothDevices> devicePair = new Pair<>(device, foundBluetoothDevices);
                                        // A later sighting of the same MAC replaces the earlier
                                        // entry.
                                        mCurrentlyConnected.put(APMac, devicePair);
                                    }
                                }
                            }
                        }
                    };
                    break;
                case BLE:
                    ULog.i("4.3+ 스캔 콜백 생성");

                    // For BLE, the callback must be passed to startDiscovery(LeScanCallback) or to
                    // scanBluetoothDevice.
                    leScanCallback = new BluetoothAdapter.LeScanCallback() {
                        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                            if (device != null) {
                                String BluetoothName = device.getName();

                                if (!TextUtils.isEmpty(BluetoothName)) {
                                    // The name is cleaned by
                                    // CommonUtil.getStringOfLettersOrDigitsOnly before it is
                                    // stored and used as a key, so the name list must hold names
                                    // in that cleaned form to match.
                                    BluetoothName = CommonUtil.getStringOfLettersOrDigitsOnly(BluetoothName);
                                    foundBluetoothDevices = new FoundBluetoothDevices();
                                    foundBluetoothDevices.localName = BluetoothName;
                                    foundBluetoothDevices.rssi = String.valueOf(rssi);
                                    foundBluetoothDevices.distance = CommonUtil.getDistance(rssi);
                                    foundBluetoothDevices.bluetoothMac = device.getAddress();
                                    foundBluetoothDevices.uuid = CommonUtil.parseBTUUIDFromScanRecord(scanRecord);
                                    foundBluetoothDevices.batteryLife = "-1";
                                    foundBluetoothDevices.major = CommonUtil.parseBTMajorFromScanRecord(scanRecord);
                                    foundBluetoothDevices.minor = CommonUtil.parseBTMinorFromScanRecord(scanRecord);

                                    Pair<BluetoothDevice, FoundBluetoothDevices> devicePair = new Pair<>(device, foundBluetoothDevices);
                                    // The same pair is stored under both the cleaned name and the
                                    // MAC, so a wanted name or a wanted MAC both match. Two
                                    // devices with the same cleaned name overwrite each other's
                                    // name entry.
                                    mCurrentlyConnected.put(BluetoothName, devicePair);
                                    mCurrentlyConnected.put(foundBluetoothDevices.bluetoothMac, devicePair);
                                } else
                                    ULog.i("ble name is empty : " + BluetoothName);
                            }
                        }
                    };
                    break;
                case NEW_BLE:
                    ULog.i("5.0+ 스캔 콜백 생성");
                    // For NEW_BLE, only onScanResult records devices; batch results and failures
                    // go only to the base class.
                    scanCallback = new ScanCallback() {
                        @Override
                        public void onBatchScanResults(List<ScanResult> results) {
                            super.onBatchScanResults(results);
                        }

                        @Override
                        public void onScanFailed(int errorCode) {
                            super.onScanFailed(errorCode);
                        }

                        @Override
                        public void onScanResult(int callbackType, ScanResult result) {
                            super.onScanResult(callbackType, result);
                            if (result != null) {
                                BluetoothDevice device = result.getDevice();
                                if (device != null) {
                                    String BluetoothName = device.getName();
                                    int rssi = result.getRssi();

                                    if (!TextUtils.isEmpty(BluetoothName)) {
                                        BluetoothName = CommonUtil.getStringOfLettersOrDigitsOnly(BluetoothName);
                                        // getScanRecord() is used without a null check here, and
                                        // again for the TX power level.
                                        byte[] scanRecord = result.getScanRecord().getBytes();
                                        foundBluetoothDevices = new FoundBluetoothDevices();
                                        foundBluetoothDevices.localName = BluetoothName;
                                        foundBluetoothDevices.bluetoothMac = device.getAddress();
                                        foundBluetoothDevices.rssi = String.valueOf(rssi);
                                        foundBluetoothDevices.distance = CommonUtil.getDistance(rssi);
                                        foundBluetoothDevices.bluetoothMac = device.getAddress();
                                        foundBluetoothDevices.uuid = CommonUtil.parseBTUUIDFromScanRecord(scanRecord);
                                        // Battery comes from advertised service data through
                                        // getBatteryLife. It is stored as text, with "-1" when
                                        // that data is absent.
                                        foundBluetoothDevices.batteryLife = String.valueOf(getBatteryLife(result));
                                        foundBluetoothDevices.major = CommonUtil.parseBTMajorFromScanRecord(scanRecord);
                                        foundBluetoothDevices.minor = CommonUtil.parseBTMinorFromScanRecord(scanRecord);
                                        // Unlike the legacy LE path, this path also records the
                                        // advertised TX power level.
                                        foundBluetoothDevices.txPowerLv = result.getScanRecord().getTxPowerLevel();

                                        Pair<BluetoothDevice, FoundBluetoothDevices> devicePair = new Pair<>(device, foundBluetoothDevices);
                                        mCurrentlyConnected.put(BluetoothName, devicePair);
                                        mCurrentlyConnected.put(foundBluetoothDevices.bluetoothMac, devicePair);
                                    }
                                }
                            }
                        }


                    };
                    break;
            }
        }

        /**
         * Reads the first byte of the service data for the fixed UUID as the battery value, or -1
         * when there is none or reading throws.
         */
        private int getBatteryLife(ScanResult result) {
            int batteryLife = -1;
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                try {
                    byte[] listBytes = result.getScanRecord().getServiceData(ParcelUuid.fromString("0000fff0-0000-1000-8000-00805f9b34fb"));
                    // A Java byte is signed, so a raw 0xC8 becomes -56, and a raw 0xFF gives -1,
                    // the same as the "not found" value.
                    if (listBytes != null && listBytes.length > 0)
                        batteryLife = listBytes[0];
                } catch (Exception e) {
                    ULog.e("Cannot parse battery life : " + e.getMessage());
                }
            }
            return batteryLife;
        }

        /**
         * Type the listener was built for, so the caller knows which of the three getters returns
         * non-null.
         */
        public BluetoothType getType() { return this.type; }

        public BluetoothAdapter.LeScanCallback getLeScanCallback() { return this.leScanCallback; }

        public ScanCallback getScanCallback() { return this.scanCallback; }

        public BroadcastReceiver getBroadcastReceiver() { return this.broadcastReceiver; }
    }
}
