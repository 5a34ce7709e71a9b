package com.elvinex.attendance.ucheckplusstud.Model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.elvinex.attendance.ucheckplusstud.Util.ULog;

public class UserInformation {

    private static UserInformation mInstance;

    private SharedPreferences mSharedPref;

    private UserInformation(){
    }

    public static UserInformation getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new UserInformation();
        }
        mInstance.mSharedPref = context.getSharedPreferences("UserData", Context.MODE_PRIVATE);
        return mInstance;
    }


    /**
     * [중요] 앱에서 사용자 정보를 요청할 때 쓰는 필수 값
     */
    public synchronized String getToken(){
        return mSharedPref.getString("Token", null);
    }
    public synchronized void setToken(String token){
        mSharedPref.edit().putString("Token", token).apply();
        ULog.e("← 앱에 토큰 저장됨");
    }


    /**
     * [중요] 사용자 구분
     */
    public String getRole(){
        return mSharedPref.getString("Role", null);
    }
    public void setRole(String role){
        mSharedPref.edit().putString("Role", role).apply();
    }


    /**
     * [중요] 현재 사용자의 id
     */
    public String getUserID(){
        return mSharedPref.getString("UserID", null);
    }
    public void setUserID(String userID){
        mSharedPref.edit().putString("UserID", userID).apply();
    }


    /**
     * [중요] 사용자의 학번
     */
    public String getsNumber(){
        return mSharedPref.getString("SNumber", null);
    }
    public void setsNumber(String studentNumber){
        mSharedPref.edit().putString("SNumber", studentNumber).apply();
    }


    /**
     * [필요데이터] 사용자의 이름
     */
    public String getStudentName(){
        return mSharedPref.getString("StudentName", null);
    }
    public void setStudentName(String studentName){
        mSharedPref.edit().putString("StudentName", studentName).apply();
    }


    /**
     * [중요] GCM Token 을 등록 완료했는지 저장 (null이면 아직 토큰을 서버에 보내지 않은 상태)
     */
    public String getServerSavedGCDRegistrationToken(){
        return mSharedPref.getString("ServerSavedGCDRegistrationToken", null);
    }
    public void setServerSavedGCDRegistrationToken(String ServerSavedGCDRegistrationToken){
        mSharedPref.edit().putString("ServerSavedGCDRegistrationToken", ServerSavedGCDRegistrationToken).apply();
    }






    /**
     * [중요] 현재주차 설정
     * */
    public void setCurrentWeek(String week){mSharedPref.edit().putString("UserCurrentWeek", week).apply();}

    public void setNewUnivVersionUserYN(String value){
        if(TextUtils.isEmpty(value))value = "";
        mSharedPref.edit().putString("NewUnivVersionUserYN", value).apply();
    }

    public String getNewUnivVersionUserYN(){
        return mSharedPref.getString("NewUnivVersionUserYN", "");
    }

    /**
     * [중요] 현재주차 데이터
     * */
    public String getCurrentWeek(){return mSharedPref.getString("UserCurrentWeek", null);}

    /**
     * [중요] 총 주차 설정
     * */
    public void setTotalWeek(String week){mSharedPref.edit().putString("UserTotalWeek", week).apply();}


    /**
     *  carrier 체크 YN
     */
    public String getCarrierCheck(){
        return mSharedPref.getString("IsCarrierCheck", null);
    }
    public void setCarrierCheck(String value){
        mSharedPref.edit().putString("IsCarrierCheck", value).apply();
    }



    /**
     * [중요] 총 주차 데이터
     * */
    public String getTotalWeek(){return mSharedPref.getString("UserTotalWeek", null);}


    /**
     * [필요데이터] 이 사용자의 잠금 패스워드
     */
    public String getLockPassword(){
        return mSharedPref.getString("UserLockPassword", null);
    }
    public void setLockPassword(String userLockPassword){
        mSharedPref.edit().putString("UserLockPassword", userLockPassword).apply();
    }


    /**
     * 지문인식이 가능한 사용자인지 여부(Y/N)
     */
    public String getUseBioAuthYn(){
        return mSharedPref.getString("", null);
    }
    public void setUseBioAuthYn(String userUseBioAuthYn){
        mSharedPref.edit().putString("", userUseBioAuthYn).apply();
    }



    /**
     * [중요] 가장 최근에 성공적으로 로그인했던 학기 : 년도
     * - 저장된 적 없으면 빈값
     */
    public String getLastLectureYear(){
        return mSharedPref.getString("LastLectureYear","");
    }
    public void setLastLectureYear(String year){
        mSharedPref.edit().putString("LastLectureYear", year).apply();
    }

    /**
     * [중요] 가장 최근에 성공적으로 로그인했던 학기 : 학기
     * - 저장된 적 없으면 빈값
     */
    public String getLastLectureTerm(){
        return mSharedPref.getString("LastLectureTerm","");
    }
    public void setLastLectureTerm(String term){
        mSharedPref.edit().putString("LastLectureTerm", term).apply();
    }

    /**
     * [중요] 앱 내부의 공지푸시 알림 띄움을 막을 공지번호들 추가
     */
    public void addNoMoreGlobalNotifyNo(String notifyNo){
        String result = getNoMoreGlobalNotifyNo();
        if(!TextUtils.isEmpty(result)){
            //세미콜론으로 구분된 항목 단위로 중복 확인
            if(!(";" + result + ";").contains(";" + notifyNo + ";")){
                result += ";" + notifyNo;
            }
        } else result = notifyNo;   //이전에 아무것도 저장되어있지 않을 때
        mSharedPref.edit().putString("NoMoreGlobalNotifyNo", result).apply();
    }
    //앱 내부공지 띄움을 막을 공지번호들 가져옴 (세미콜론으로 구분)
    public String getNoMoreGlobalNotifyNo(){
        return mSharedPref.getString("NoMoreGlobalNotifyNo", "");
    }


    /**
     * [사용주의] 저장된 데이터를 전부 삭제
     * */
    public void clearData(){
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.clear();
        editor.apply();
    }


}
