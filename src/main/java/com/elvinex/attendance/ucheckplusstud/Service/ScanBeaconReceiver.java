/*
 * Runs one timed Bluetooth beacon scan each time the scan broadcast arrives, then reports the
 * names it found. onReceive checks for a stored token and university code, and scanBluetoothBeacon
 * then builds a fresh synchronized name-to-device map and a type-specific BluetoothScanCallback
 * that fills it. Message 0 on mFoundBeaconHandler starts a BeaconDiscoveryTask, which sets
 * isScanning and starts the scan; that scan posts message 3 after SCAN_BEACON_TIME_OUT_MS. Message
 * 3 stops the scan, clears isScanning and joins the collected names with ";" for the log and
 * toast. mContext, mCurrentlyConnected, mBluetoothCallBack and isScanning are shared by the
 * handler, the task and the callbacks, so scanBluetoothBeacon must run before message 0.
 */
package com.elvinex.attendance.ucheckplusstud.Service;

import android.bluetooth.BluetoothAdapter;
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
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.util.Pair;

import com.elvinex.attendance.ucheckplusstud.Bluetooth.BluetoothHelper;
import com.elvinex.attendance.ucheckplusstud.Model.FoundBluetoothDevices;
import com.elvinex.attendance.ucheckplusstud.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud.Util.ULog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ScanBeaconReceiver extends BroadcastReceiver {

    public static final String ACTION_SCAN_BEACON = "ScanBeaconReceiver.scan";

    /**
     * Delay before message 3 is handled, so each scan runs for 10 seconds (1000 * 10 ms) before it
     * is stopped and reported.
     */
    private final long SCAN_BEACON_TIME_OUT_MS = 1000 * 10; // 10초

    private BluetoothScanCallback mBluetoothCallBack;
    private BluetoothHelper.BluetoothType mBluetoothType;

    private Context mContext;

    private ArrayList<FoundBluetoothDevices> mResultArr = new ArrayList<FoundBluetoothDevices>();

    /**
     * Created fresh in scanBluetoothBeacon for each scan and passed to the callbacks as jobMap. It
     * is synchronized because scan callbacks may add entries while the main thread reads it.
     */
    private Map<String, Pair<BluetoothDevice, Integer>> mCurrentlyConnected; // <비컨 이름, <비컨 객체, rssi값>>

    // 실제로 현재 스캔중인지 여부, timeout 되었을 때 false로 바꿔서
    // 스캔 종료 후 늦게 들어오는 검색 결과가 추가되지 않도록 한다
    private boolean isScanning;

    @Override
    public void onReceive( Context context, Intent intent ) {
        // Kept in a field because the handler, the task and the timeout path use it after
        // onReceive returns.
        mContext = context; // 해당 리시버에서 사용할 Context

        // Only the action set by the scan alarm starts a scan; any other action is ignored.
        if( intent.getAction().equals( ACTION_SCAN_BEACON ) ) {
            // 백그라운드 출석이 가능할 때 - 로그인 되어 있고, 대학 코드가 설정되어 있을 때
            if( checkBackgroundCheckAvailable() ) {
                Toast.makeText( context, "비컨을 검색합니다.", Toast.LENGTH_SHORT ).show();
                scanBluetoothBeacon(); // 비컨 검색.
            } else {
                ULog.e( "비컨 검색이 불가능한 상태입니다." );
            }
        }
    }

    /**
     * 0 : 비컨 검색 시작
     * 3 : 검색 종료 메시지
     * **/
    private Handler mFoundBeaconHandler = new Handler() {
        // The no-argument Handler binds to the looper of the thread that creates the receiver.
        // onReceive runs on the main thread, so messages posted from the background task are
        // handled there.
        @Override
        public void handleMessage( Message msg ) {
            switch( msg.what ) {
                case 0:
                    procSearchBeaconForTest();
                    break;
                case 3:
                    cancelAllDiscovery();
                    break;
            }

            // After the switch, the message is passed on to the base Handler.
            super.handleMessage( msg );
        }
    };

    /**
     * 서비스에서의 비컨 검색 asyncTask 처리
     * */
    private void procSearchBeaconForTest() {
        mFoundBeaconHandler.removeMessages( 2 );

        // Stale entries from an earlier scan on this receiver instance are dropped before the new
        // scan starts.
        mResultArr.clear();
        mFoundBeaconHandler.sendEmptyMessageDelayed( 2, 1000 * 10 );

        // The map must already exist here, so scanBluetoothBeacon has to have run first; otherwise
        // this line and the task's callback would be null.
        mCurrentlyConnected.clear();

        // The task gets the callback built in scanBluetoothBeacon, so the map it fills is the one
        // cleared just above.
        BeaconDiscoveryTask task = new BeaconDiscoveryTask( mBluetoothCallBack );
        task.execute( 0, 0, 0 );
    }

    /**
     * 백그라운드 출석을 진행할 수 있는 상태인지 체크하는 함수
     * */
    private boolean checkBackgroundCheckAvailable() {
        UserInformation userInfo = UserInformation.getInstance( mContext );
        UniversityInformation universityInfo = UniversityInformation.getInstance( mContext );

        // Both values must be non-empty: a null or "" token, or a missing university code, blocks
        // the scan.
        if( ( TextUtils.isEmpty( userInfo.getToken() ) ) || ( TextUtils.isEmpty( universityInfo.getUniversityCode() ) ) ) {
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * 비컨 검색 시작 함수
     * */
    private void scanBluetoothBeacon() {
        ULog.e( "비컨 검색 개시 from BroadcastReceiver" );

        // Asks the helper to turn the adapter on if it is off; the scan is started right after,
        // with no wait here.
        if ( !BluetoothHelper.getInstance().bluetoothIsEnabled() ) {
            BluetoothHelper.getInstance().enableBluetoothAdapter();
        }

        // A new synchronized map per scan, handed to the new callback below so both share it.
        mCurrentlyConnected = Collections.synchronizedMap( new HashMap<String, Pair<BluetoothDevice, Integer>>() ); // 현재 연결된 디바이스

        mBluetoothType = BluetoothHelper.getInstance().getBluetoothDeviceType( mContext );
        // The helper chooses the scan type, and the callback builds only the listener matching
        // that type.
        mBluetoothCallBack = new BluetoothScanCallback( mBluetoothType, mCurrentlyConnected );

        // The start is posted to the handler rather than run directly, so procSearchBeaconForTest
        // runs on the handler's thread.
        mFoundBeaconHandler.sendEmptyMessage( 0 );
    }

    /**
     * 비컨 검색 취소 함수
     * */
    private void cancelAllDiscovery() {
        // Cleared first so late results from any callback are ignored from here on.
        isScanning = false;
        // Stops the scan with the same receiver or callback instance that started it. For NORMAL,
        // the unregister is wrapped because the receiver may never have been registered, and the
        // exception is only logged.
        switch( mBluetoothCallBack.getType() ) {
            case NORMAL:
                cancelDiscovery();
                try {
                    mContext.unregisterReceiver( mBluetoothCallBack.broadcastReceiver );
                    ULog.i( "클래식 블루투스 스캔 브로드캐스트 등록해제" );
                }
                catch( Exception e ) {
                    ULog.i( "[오류] 클래식 블루투스 스캔 브로드캐스트가 이미 등록해제되어있다." );
                }
                break;
            case BLE:
                cancelDiscovery( mBluetoothCallBack.getLeScanCallback() );
                break;
            case NEW_BLE:
                cancelDiscovery( mBluetoothCallBack.getScanCallback() );
                break;
            default:
                break;
        }

        // Runs even if nothing was found; an empty map yields an empty string.
        filteringScannedBeacons(); // 찾아진 비컨 문자열 생성
    }

    /**
     * 스캔된 비컨 이름들을 ; 구분자로 연결한 텍스트를 만들어
     * 출석 요청 함수로 전달한다.
     */
    private void filteringScannedBeacons() {
        // Keys are joined in map iteration order, which is not fixed, e.g. keys B1 and B2 give
        // "B1;B2" or "B2;B1", and one key gives no separator.
        StringBuilder sb = new StringBuilder( "" );

        ArrayList<String> connectArr = new ArrayList<>();
        for( String name : mCurrentlyConnected.keySet() ) {
            connectArr.add( name ); // 찾아진 비컨 목록
        }

        for( int i = 0; i < connectArr.size(); i++ ) {
            sb.append( connectArr.get( i ) );
            if( i < connectArr.size() - 1 ) {
                sb.append( ";" );
            }
        }

        requestBackgroundSearchAttend( sb.toString() );
    }

    /**
     * 블루투스 스캔 타임아웃 시, 서버로 전송할 정보를 로그와 토스트로 표시하는 함수
     * @param ids 스캔 된 블루투스 id
     */
    private void requestBackgroundSearchAttend( String ids ) {
        UserInformation userInfo = UserInformation.getInstance( mContext );
        UniversityInformation universityInfo = UniversityInformation.getInstance( mContext );

        // The token itself is never written; the log shows **** when one exists and "" otherwise.
        ULog.e( "서버로 전송할 Token : " + ( TextUtils.isEmpty( userInfo.getToken() ) ? "" : "****" ) );
        ULog.e( "서버로 전송할 대학 코드 : " + universityInfo.getUniversityCode() );
        ULog.e( "서버로 전송할 비컨들 : " + ids );

        // The toast shows the same values as the log, with the token masked the same way.
        String msg = "서버로 전송되는 대학 코드 : " + universityInfo.getUniversityCode() + "\n\n"
                + "서버로 전송되는 비컨들 : " + ids + "\n\n"
                + "서버로 전송되는 토큰 : " + ( TextUtils.isEmpty( userInfo.getToken() ) ? "" : "****" );

        Toast.makeText( mContext, msg, Toast.LENGTH_LONG ).show();
    }

    // bluetooth devices discovery 동작 종료
    private void cancelDiscovery() {
        // Classic discovery is cancelled only while the adapter is on.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if ( mBluetoothAdapter.isEnabled() ) {
            mBluetoothAdapter.cancelDiscovery();
        }
    }

    // BLE 스캔 검색 취소
    private void cancelDiscovery( BluetoothAdapter.LeScanCallback callBack ) {

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if( mBluetoothAdapter.isEnabled() ) {
            ULog.e( "BLE 장치 검색 취소" );
            // Stopping needs the same LeScanCallback instance that was passed to startLeScan.
            mBluetoothAdapter.stopLeScan( callBack );
        }
    }
    // NEW BLE 스캔 검색 취소
    private void cancelDiscovery( ScanCallback callBack ) {

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if( mBluetoothAdapter.isEnabled() ) {
            BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();

            // getBluetoothLeScanner can return null when Bluetooth is off, so stopping is skipped
            // in that case.
            if( scanner != null ) {
                ULog.e( "NEW BLE 장치 검색 취소" );
                scanner.stopScan( callBack );
            }
        }
    }

    /**
     * The overloads differ only in which callback slot is null, and that choice sends
     * procBluetoothScan to its matching branch.
     */
    private ArrayList<BluetoothDevice> scanAllBluetoothDevices( ScanCallback callBack ) {
        return scanAllBluetoothDevices( null, callBack );
    }

    private ArrayList<BluetoothDevice> scanAllBluetoothDevices( BluetoothAdapter.LeScanCallback callBack ) {
        return scanAllBluetoothDevices( callBack, null );
    }

    // 콜백 없이 클래식 블루투스 검색을 시작한다
    public ArrayList<BluetoothDevice> scanAllBluetoothDevices() {
        // Both slots null selects classic startDiscovery, whose results arrive through the
        // registered broadcast receiver.
        return scanAllBluetoothDevices( null, null );
    }

    /**
     * 블루투스 장치 검색
     */
    private ArrayList<BluetoothDevice> scanAllBluetoothDevices( BluetoothAdapter.LeScanCallback callBack
            , ScanCallback callBack1 ) {

        ULog.i( "블루투스 기기 검색 개시" );

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        ArrayList<BluetoothDevice> deviceList = new ArrayList<>();

        // Starting the scan also schedules the timeout message.
        procBluetoothScan( mBluetoothAdapter, callBack, callBack1 );

        return deviceList; // 검색 결과는 콜백에서 수집되므로 빈 목록이다
    }

    /**
     * 블루투스 장치 검색 작업을 처리한다.
     */
    private void procBluetoothScan( BluetoothAdapter bluetoothAdapter, BluetoothAdapter.LeScanCallback callBack, ScanCallback callBack1 ) {
        // 10초 동안 검색
        mFoundBeaconHandler.sendEmptyMessageDelayed( 3, SCAN_BEACON_TIME_OUT_MS );

        // The 3 message is already scheduled before any branch runs, so the timeout fires even if
        // no scan actually starts, e.g. when the LE scanner is null. A non-null ScanCallback is
        // checked before the LeScanCallback, so it wins if both are given.
        if( ( callBack == null ) && ( callBack1 == null ) ) {
            ULog.i( "startScan for ALL" );
            // 기존 클래식 스캔 동작을 처리한다
            bluetoothAdapter.startDiscovery();
        }
        else if( callBack1 != null ) {
            BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
            if( scanner != null ) {
                ULog.i( "startScan for 5.0+" );
                // An empty filter list applies no filtering, so every advertiser in range is
                // reported to the callback.
                ArrayList<ScanFilter> filters = new ArrayList<>();

                // Low-latency mode with report delay 0 delivers each result immediately instead of
                // in batches.
                ScanSettings.Builder builder = new ScanSettings.Builder().setScanMode( ScanSettings.SCAN_MODE_LOW_LATENCY );
                builder.setReportDelay( 0 );

                // Match mode, number of matches and callback type exist only from API 23 (M), so
                // older devices keep the builder defaults.
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
                    builder.setMatchMode( ScanSettings.MATCH_MODE_AGGRESSIVE );
                    builder.setNumOfMatches( ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT );
                    builder.setCallbackType( ScanSettings.CALLBACK_TYPE_ALL_MATCHES );
                }
                ScanSettings settings = builder.build();

                // 5.0 이상의 버전에 대한 BLE 스캔 동작을 처리
                scanner.startScan( filters, settings, callBack1 );
            }
            else {
                ULog.i( "ie scanner is null" );
            }
        }
        else if( callBack != null ) {
            ULog.i( "startLeScan for 4.3+" );
            bluetoothAdapter.startLeScan( callBack );
        }
        else {
            ULog.i( "unknown" );
        }
    }

    /**
     * Non-static inner task, so it reads and writes the receiver's fields (isScanning, mContext,
     * mBluetoothCallBack) from its background thread.
     */
    public class BeaconDiscoveryTask extends AsyncTask<Integer, Integer, Integer> {
        private BluetoothScanCallback mCallBack;

        public BeaconDiscoveryTask( BluetoothScanCallback callBack ) {
            this.mCallBack = callBack;
        }

        @Override
        protected Integer doInBackground( Integer... params ) {

            // Set before the scan starts so the first results pass the isScanning check in the
            // callbacks; cancelAllDiscovery sets it back to false.
            isScanning = true;
            switch( mCallBack.getType() ) {
                case NORMAL:
                    ULog.i( "노멀타입 블루투스 디바이스 검색 개시" );
                    // 클래식 블루투스 장치 검색 - 리시버 등록해서 장치 검색
                    if( mBluetoothCallBack != null ) {
                        ULog.i( "클래식 블루투스 스캔 브로드캐스트 등록" );

                        // Registers several actions, but the receiver acts only on ACTION_FOUND.
                        IntentFilter filter = new IntentFilter( BluetoothDevice.ACTION_FOUND );
                        filter.addAction( BluetoothDevice.ACTION_UUID );
                        filter.addAction( BluetoothAdapter.ACTION_DISCOVERY_STARTED );
                        filter.addAction( BluetoothAdapter.ACTION_DISCOVERY_FINISHED );

                        mContext.registerReceiver( mBluetoothCallBack.broadcastReceiver, filter );
                        scanAllBluetoothDevices();
                    }
                    break;
                case BLE:
                    ULog.i( "BLE 타입 블루투스 디바이스 검색 개시" );
                    // BLE 디바이스 검색
                    scanAllBluetoothDevices( mCallBack.getLeScanCallback() );
                    break;
                case NEW_BLE:
                    ULog.i( "NEW_BLE 타입 블루투스 디바이스 검색 개시" );
                    // NEW BLE 디바이스 검색
                    scanAllBluetoothDevices( mCallBack.getScanCallback() );
                    break;
            }

            return 0;
        }

    }

    /**
     * Bluetooth Type별 Scan Callback 처리
     */
    public class BluetoothScanCallback {

        private BluetoothHelper.BluetoothType type;
        private BluetoothAdapter.LeScanCallback leScanCallback;
        private BroadcastReceiver broadcastReceiver;
        private ScanCallback scanCallback;

        /**
         * Builds only the listener for the given type; the other two stay null. Every listener
         * writes into jobMap, the map shared with the outer receiver.
         */
        public BluetoothScanCallback( BluetoothHelper.BluetoothType type, final Map<String, Pair<BluetoothDevice, Integer>> jobMap ) {

            this.type = type;

            switch( type ) {
                case NORMAL:
                    ULog.i( "normal, broadcast receiver 생성" );
                    broadcastReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive( Context context, Intent intent ) {

                            // Broadcasts arriving after the timeout are dropped because isScanning
                            // is then false.
                            if( isScanning ) {
                                ULog.i( "normal bluetooth onReceive : " + intent.toString() );

                                String action = intent.getAction();

                                if( BluetoothDevice.ACTION_FOUND.equals( action ) ) {
                                    //  BluetoothDevice Object를 얻어옵니다.
                                    final BluetoothDevice device = intent.getParcelableExtra( BluetoothDevice.EXTRA_DEVICE );

                                    if( device != null ) {
                                        // Devices with a null or empty name are skipped, so only
                                        // named devices reach the map.
                                        String name = "";

                                        if( !TextUtils.isEmpty( device.getName() ) ) {
                                            name = device.getName();
                                        }

                                        String mac = device.getAddress();

                                        // 리스트에 등록한다.
                                        if( !TextUtils.isEmpty( name ) ) {
                                            // The cleaned name is the map key; a later device that
                                            // yields the same key replaces the earlier entry.
                                            name = CommonUtil.getStringOfLettersOrDigitsOnly( name );
                                            ULog.i( "블루투스 장비 발견(NORMAL), name : " + name + " mac : " + mac );
                                            // -1 is stored as the signal value because this path
                                            // reads no RSSI from the intent.
                                            jobMap.put( name, new Pair<BluetoothDevice, Integer>( device, -1 ) );
                                        }
                                    }
                                }
                            }
                        }
                    };
                    break;
                case BLE:
                    ULog.i( "bluetooth ble" );
                    leScanCallback = new BluetoothAdapter.LeScanCallback() {

                        @Override
                        public void onLeScan( final BluetoothDevice device, final int rssi, byte[] scanRecord ) {
                            // Unlike the classic path, this one keeps the RSSI reported with each
                            // advertisement.
                            if( device != null ) {

                                if( isScanning ) {
                                    String name = device.getName();
                                    if( !TextUtils.isEmpty( name ) ) {
                                        name = CommonUtil.getStringOfLettersOrDigitsOnly( name );
                                        ULog.i( "블루투스 장비 발견(BLE) name : " + name );
                                        // Repeated advertisements from one name overwrite the
                                        // entry, so the map keeps the latest device and RSSI.
                                        jobMap.put( name, new Pair<BluetoothDevice, Integer>( device, rssi ) );
                                    }
                                }

                            }
                        }
                    };
                    break;
                case NEW_BLE:
                    ULog.i( "bluetooth ble_new" );
                    scanCallback = new ScanCallback() {
                        @Override
                        public void onScanResult( int callbackType, ScanResult result ) {
                            super.onScanResult( callbackType, result );
                            // Same rules as the legacy LE path: a result needs a device, an active
                            // scan and a non-empty name, and its RSSI is read from the ScanResult.
                            if( result != null ) {
                                BluetoothDevice device = result.getDevice();
                                if( device != null ) {
                                    if( isScanning ) {
                                        String name = device.getName();
                                        int rssi = result.getRssi();
                                        if( !TextUtils.isEmpty( name ) ) {
                                            name = CommonUtil.getStringOfLettersOrDigitsOnly( name );
                                            ULog.i( "블루투스 장비 발견(NEW_BLE) name : " + name );
                                            jobMap.put( name, new Pair<BluetoothDevice, Integer>( device, rssi ) );
                                        }
                                    }
                                }
                            }
                        }
                    };
                    break;
                default:
                    // With an unrecognised type, no listener is built and all three fields stay
                    // null.
                    ULog.e( "[오류] 알 수 없는 스캔 타입 검출." );
                    break;
            }
        }

        /**
         * cancelAllDiscovery and BeaconDiscoveryTask switch on this to choose the start and stop
         * calls.
         */
        public BluetoothHelper.BluetoothType getType() {
            return type;
        }

        /**
         * Null unless the type is BLE.
         */
        public BluetoothAdapter.LeScanCallback getLeScanCallback() {
            return leScanCallback;
        }

        /**
         * Null unless the type is NEW_BLE.
         */
        public ScanCallback getScanCallback() {
            return scanCallback;
        }
    }
}
