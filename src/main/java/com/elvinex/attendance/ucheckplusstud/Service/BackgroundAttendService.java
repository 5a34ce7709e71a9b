package com.elvinex.attendance.ucheckplusstud.Service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import androidx.annotation.Nullable;

import com.elvinex.attendance.ucheckplusstud.Util.ULog;

/**
 * Started service that keeps two repeating alarms. One broadcasts ACTION_SCAN_BEACON to
 * ScanBeaconReceiver every SCAN_REPEAT_TIME. The other broadcasts to RestartReceiver every
 * SERVICE_ALIVE_CHECK_TIME.
 */
public class BackgroundAttendService extends Service {

    private final long SCAN_REPEAT_TIME = 1000 * 30; // 30초
    private final long SERVICE_ALIVE_CHECK_TIME = 10000; // 10초

    private AlarmManager mScanAlarmManager;
    private AlarmManager mRestartAlarmManager;

    private boolean mIsScanStarted;
    private boolean mIsRestartStarted;

    public BackgroundAttendService() {

    }

    @Override
    public void onCreate() {
        super.onCreate();

        ULog.e( "서비스의 onCreate" );
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        ULog.e( "서비스의 onStartCommand" );

        scanBeaconAlarm( true ); // 수신기를 30초마다 호출해주는 알람 등록
        registerRestartAlarm( true ); // 서비스 체크 알람 등록

        // START_STICKY asks the system to recreate the service after it is killed. Recreation runs
        // onStartCommand again and re-registers the alarms.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        scanBeaconAlarm( false ); // 수신기를 30초마다 호출해주는 알람 해제
        registerRestartAlarm( false ); // 서비스 체크 알람 해제

        ULog.e( "서비스의 onDestroy" );
    }

    @Nullable
    @Override
    public IBinder onBind( Intent intent ) {
        // Binding is not supported, so the service only runs when started.
        return null;
    }

    /**
     * @param isOn 활성상태 유무
     *
     * 수신기를 30초마다 호출해주는 함수
     * */
    public void scanBeaconAlarm( boolean isOn ) {
        ULog.e( "scanBeaconAlarm 호출됨, 활성상태 : " + isOn );
        if( isOn && mIsScanStarted ) return; // 이미 등록됨 (재시작 요청)

        Intent intent = new Intent( this, ScanBeaconReceiver.class );
        intent.setAction( ScanBeaconReceiver.ACTION_SCAN_BEACON );
        // PendingIntent.FLAG_IMMUTABLE 값을 설정해 주어야 함.
        PendingIntent pendingIntent = PendingIntent.getBroadcast( getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE );

        // cancel only matches an equal PendingIntent: the same receiver class, the same action and
        // request code 0.
        if( mScanAlarmManager != null ) // 알람 취소 및 매니저 초기화
            mScanAlarmManager.cancel( pendingIntent );
        mScanAlarmManager = (AlarmManager) getSystemService( Context.ALARM_SERVICE );

        if( isOn && !mIsScanStarted) { // 알람 등록 및 매니저 초기화
            mIsScanStarted = true;
            // The first trigger is 1 s from now on the elapsed-realtime clock. WAKEUP wakes the
            // device to deliver it.
            mScanAlarmManager.setRepeating( AlarmManager.ELAPSED_REALTIME_WAKEUP, 1000 * 1 + SystemClock.elapsedRealtime(), SCAN_REPEAT_TIME, pendingIntent );
        }
        else {
            mScanAlarmManager.cancel( pendingIntent );
            mIsScanStarted = false;
        }
    }

    /**
     * @param isOn 활성상태 유무
     *
     * 서비스가 Kill 당했을 시 성공적으로 부활하는지 10초마다 검사하는 함수
     * */
    public void registerRestartAlarm( boolean isOn ) {
        ULog.e( "registerRestartAlarm 호출됨, 활성상태 : " + isOn );
        if( isOn && mIsRestartStarted ) return; // 이미 등록됨 (재시작 요청)

        Intent intent = new Intent( this, RestartReceiver.class );
        intent.setAction( "RestartReceiver.restart" );
        // PendingIntent.FLAG_IMMUTABLE 값을 설정해 주어야 함.
        PendingIntent pendingIntent = PendingIntent.getBroadcast( getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE );

        if( mRestartAlarmManager != null ) // 알람 취소 및 매니저 초기화
            mRestartAlarmManager.cancel( pendingIntent );
        mRestartAlarmManager = (AlarmManager) getSystemService( Context.ALARM_SERVICE );

        if( isOn && !mIsRestartStarted ) { // 알람 등록 및 매니저 초기화
            mIsRestartStarted = true;
            mRestartAlarmManager.setRepeating( AlarmManager.ELAPSED_REALTIME_WAKEUP, 1000 * 1 + SystemClock.elapsedRealtime(), SERVICE_ALIVE_CHECK_TIME, pendingIntent );
        }
        else {
            mRestartAlarmManager.cancel( pendingIntent );
            mIsRestartStarted = false;
        }
    }

}
