/*
 * Keeps app-wide flags in the private preferences file "Setting" and two server addresses in a
 * separate file "ServerSetting", behind a single lazily created instance. Every getInstance call
 * rebinds the instance to the given context; getters read stored values with a fixed default, and
 * setters write asynchronously with apply. clearData empties only the first file, so the server
 * addresses survive it.
 */
package com.elvinex.attendance.ucheckplusstud.Model;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.elvinex.attendance.ucheckplusstud.Util.ULog;

public class Setting {
	
	private static Setting mInstance;
	
	private SharedPreferences mSharedPref;
	private Context mContext;


	
	private Setting(){
	}
	
	
	
	public static Setting getInstance(Context context) {
        if (mInstance == null) {
        	mInstance = new Setting();
        }
        // The last caller's context is kept, and serverPref and getAndroidID both use it.
        mInstance.mContext = context;
        mInstance.mSharedPref = context.getSharedPreferences("Setting", Context.MODE_PRIVATE);
        
        return mInstance;
    }
	
	
	
	/**
	 * 앱의 약관 동의 여부
	 */
	public boolean getTermsAgreeState(){
		return mSharedPref.getBoolean("TermsAgreeState", false);
	}
	public void setTermsAgreeState(boolean agree){
		mSharedPref.edit().putBoolean("TermsAgreeState", agree).apply();
	}

	
	
	/**
	 * 안드로이드 기기 고유번호 가져오기
	 */
	public String getAndroidID(){
	    // Stays null if the secure settings lookup throws, and that null is logged and returned.
	    String deviceID = null;
	    try{
	        deviceID = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        }catch(Exception e){}

		ULog.e("얻은 Android ID : " + deviceID);
		
		return deviceID;
	}


    /**
     * 블루투스 MAC주소
     */
    public String getBluetoothMacAddress(){
        return mSharedPref.getString("BluetoothMacAddress", null);
    }
    public void setBluetoothMacAddress(String bluetoothMac){
        mSharedPref.edit().putString("BluetoothMacAddress", bluetoothMac).apply();
    }





    /**
     * DB 데이터 업그레이드 필요 여부
     */
    public boolean getNeedDBUpgrade(){
        // Defaults to true, so a fresh install or a cleared Setting file reports that an upgrade
        // is needed until false is stored.
        return mSharedPref.getBoolean("NeedDBUpgrade", true);
    }
    public void setNeedDBUpgrade(boolean needDbUpgrade){
        mSharedPref.edit().putBoolean("NeedDBUpgrade", needDbUpgrade).apply();
    }


    /**
     * 블루투스가 활성화되었는지 정보 저장
     */
    public boolean getLastBluetoothState(){
        return mSharedPref.getBoolean("LastBluetoothState", false);
    }
    public void setLastBluetoothState(boolean bluetoothState){
        mSharedPref.edit().putBoolean("LastBluetoothState", bluetoothState).apply();
    }



    /**
     * 마지막 업데이트 날짜
     */
    public void setLastUpdateDate(String lastUpdateDate){
        mSharedPref.edit().putString("LastUpdateDate", lastUpdateDate).apply();
    }
    public String getLastUpdateDate(){
        return mSharedPref.getString("LastUpdateDate", null);
    }


    /**
     * 음성인식을 사용할 것인지 구분 (Y, N)
     */
    public String getNeedVoiceYN(){
        return mSharedPref.getString("needVoiceYN", null);
    }

    public void setNeedVoiceYN(String needVoiceYN){
        mSharedPref.edit().putString("needVoiceYN", needVoiceYN).apply();
    }



    /**
     * 학교 목록 서버 주소
     */
    public String getCustomerListUrl(){
        // The built-in address is returned until a value is stored; clearData does not remove a
        // stored one.
        return serverPref().getString("CustomerListUrl", "https://customers.example/api/ucheck/customer/list.do");
    }
    public void setCustomerListUrl(String customerListUrl){
        serverPref().edit().putString("CustomerListUrl", customerListUrl).apply();
    }


    /**
     * 시간 서버 주소
     */
    public String getTimeServerUrl(){
        return serverPref().getString("TimeServerUrl", "http://attendance-server.example/api/ucheck/date/get.do");
    }
    public void setTimeServerUrl(String timeServerUrl){
        serverPref().edit().putString("TimeServerUrl", timeServerUrl).apply();
    }

    /**
     * 서버 주소는 clearData로 지우지 않는다.
     */
    private SharedPreferences serverPref(){
        // Looked up from the current context on every call rather than cached like mSharedPref.
        return mContext.getSharedPreferences("ServerSetting", Context.MODE_PRIVATE);
    }



    /**
     * [사용주의] 저장된 데이터를 전부 삭제
     * */
    public void clearData(){
        // apply clears the in-memory values at once and writes to disk in the background.
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.clear();
        editor.apply();
    }


}
