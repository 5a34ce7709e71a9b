/*
 * Stores the selected school's profile (code, names, server and feature addresses, Y/N switches)
 * as strings in the private preferences file "UniversityData", behind one lazily created instance
 * whose preferences are rebound on each getInstance call. Unlike the other settings holders, every
 * write here uses commit, which blocks until the value is on disk. A list of test beacon items is
 * kept only in memory; it is not saved, and clearData leaves it as it is. Getters return null for
 * values never stored.
 */
package com.elvinex.attendance.ucheckplusstud.Model;

import android.content.Context;
import android.content.SharedPreferences;

import com.elvinex.attendance.ucheckplusstud.Util.ULog;
import com.elvinex.attendance.ucheckplusstud.VO_TestBeaconInfo.TestBeaconItem;

import java.util.ArrayList;

public class UniversityInformation {

    private static UniversityInformation mInstance;



    //[중요] 테스트앱용 비콘 정보 담는 리스트
    private ArrayList<TestBeaconItem> mTestBeaconArr = new ArrayList<>();



    /**
     * Points at whichever context last called getInstance; all getters and setters go through it.
     */
    private SharedPreferences mSharedPref;



    private UniversityInformation(){
    }

    public static UniversityInformation getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new UniversityInformation();
        }
        mInstance.mSharedPref = context.getSharedPreferences("UniversityData", Context.MODE_PRIVATE);
        return mInstance;
    }



    /**
     * 대학코드
     */
    public String getUniversityCode(){
        try{
            // If UniversityCode was once stored with a non-string type, getString throws
            // ClassCastException; the handler removes the key so later reads get the null default.
            return mSharedPref.getString("UniversityCode", null);
        } catch (ClassCastException e){
            SharedPreferences.Editor editor = mSharedPref.edit();
            editor.remove("UniversityCode");
            // commit is synchronous here, so the bad entry is gone before null is returned.
            editor.commit();
            return null;
        }
    }
    public void setUniversityCode(String universityCode){
        // Like every setter here, commit blocks the calling thread until written, and its boolean
        // result is discarded.
        mSharedPref.edit().putString("UniversityCode", universityCode).commit();
    }

    /**
     * 대학이름 (한글)
     */
    public String getUniversityName(){
        return mSharedPref.getString("UniversityName", null);
    }
    public void setUniversityName(String universityName){
        mSharedPref.edit().putString("UniversityName", universityName).commit();
    }

    /**
     * 대학 서버주소
     */
    public String getUniversityUrl(){
        return mSharedPref.getString("UniversityUrl", null);
    }
    public void setUniversityUrl(String universityUrl){
        mSharedPref.edit().putString("UniversityUrl", universityUrl).commit();
    }

    /**
     * 대학이름 (영문)
     */
    public String getUniversityEName(){
        return mSharedPref.getString("UniversityEName", null);
    }
    public void setUniversityEName(String universityEName){
        mSharedPref.edit().putString("UniversityEName", universityEName).commit();
    }

    /**
     * 대학의 연락처정보 오픈여부 (YN값)
     */
    public String getUniversityMobileOpenYn(){
        // Holds a Y/N string as sent by the server; no conversion to boolean is done here.
        return mSharedPref.getString("UniversityMobileOpenYn", null);
    }
    public void setUniversityMobileOpenYn(String universityMobileOpenYn){
        mSharedPref.edit().putString("UniversityMobileOpenYn", universityMobileOpenYn).commit();
    }

    /**
     * 대학의 연락처 정보
     */
    public String getUniversityContacts(){
        return mSharedPref.getString("UniversityContacts", null);
    }
    public void setUniversityContacts(String universityContacts){
        mSharedPref.edit().putString("UniversityContacts", universityContacts).commit();
    }

    /**
     * 카카오톡 연결기능 사용여부
     */
    public String getUseKakaoContactsYN(){
        return mSharedPref.getString("UseKakaoContactsYN", null);
    }
    public void setUseKakaoContactsYN(String useKakaoContactsYN){
        mSharedPref.edit().putString("UseKakaoContactsYN", useKakaoContactsYN).commit();
    }

    /**
     * 카카오톡 연결기능 URL
     */
    public String getUseKakaoContactsUrl(){
        return mSharedPref.getString("UseKakaoContactsUrl", null);
    }
    public void setUseKakaoContactsUrl(String useKakaoContactsURL){
        mSharedPref.edit().putString("UseKakaoContactsUrl", useKakaoContactsURL).commit();
    }


    /**
     * 지문인식 사용 학교 유무
     */
    public String getFingerprintUseYN(){
        return mSharedPref.getString("FingerprintUseYN", null);
    }
    public void setFingerprintUseYN(String useYN){
        mSharedPref.edit().putString("FingerprintUseYN", useYN).commit();
    }


    /**
     * 단말인증 사용 학교 유무
     */
    public String getAuthcodeUseYN(){
        return mSharedPref.getString("AuthcodeUseYN", null);
    }
    public void setAuthcodeUseYN(String useYN){
        mSharedPref.edit().putString("AuthcodeUseYN", useYN).commit();
    }


    /**
     * 신통합 Native 앱 여부 확인
     */
    public String getProNativeYN(){
        return mSharedPref.getString("", null);
    }
    public void setProNativeYN(String useYN){
        mSharedPref.edit().putString("", useYN).commit();
    }



    /**
     * 홈 화면 서버 주소
     */
    public String getHomeUrl(){
        return mSharedPref.getString("HomeUrl", null);
    }
    public void setHomeUrl(String homeUrl){
        mSharedPref.edit().putString("HomeUrl", homeUrl).commit();
    }



    /**
     * 퀴즈 사용여부
     */
    public String getQuizYN(){
        return mSharedPref.getString("QuizYN", null);
    }
    public void setQuizYN(String quizYN){
        mSharedPref.edit().putString("QuizYN", quizYN).commit();
    }



    /**
     * [필요데이터] 퀴즈서버 주소
     */
    public String getQuizUrl(){
        // Null until stored, so callers must handle a missing quiz address.
        return mSharedPref.getString("QuizUrl", null);
    }
    public void setQuizUrl(String quizUrl){
        mSharedPref.edit().putString("QuizUrl", quizUrl).commit();
    }



    //==========================
    //[중요] 테스트앱용 비콘 정보 담는 리스트
    public void setTestBeaconArr(ArrayList<TestBeaconItem> testBeaconArr){
        // The list object itself is not replaced: it is cleared and refilled with the given items,
        // so a list previously returned by getTestBeaconArr shows the new contents. A null
        // argument would throw from addAll after the old items are already cleared.
        if(mTestBeaconArr != null){
            mTestBeaconArr.clear();
            mTestBeaconArr.addAll(testBeaconArr);
        }
    }
    public ArrayList<TestBeaconItem> getTestBeaconArr(){
        // Returns the live internal list; changes made by the caller change the stored beacons
        // directly.
        return mTestBeaconArr;
    }
    //==========================




    /**
     * [사용주의] 저장된 데이터를 모두 삭제
     * */
    public void clearData(){
        // Only the UniversityData file is cleared; the in-memory beacon list is untouched.
        ULog.e("사용자 데이터 초기화됨");
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.clear();
        // commit makes the clear finish on disk before the method returns.
        editor.commit();
    }
}
