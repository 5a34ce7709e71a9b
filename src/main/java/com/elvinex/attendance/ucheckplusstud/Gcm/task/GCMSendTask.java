/*
 * Posts this device's push registration token and notice acknowledgements to the attendance server
 * through a Volley queue created per instance. sendGCMToken builds the endpoint and hands it to
 * postGCMToken, whose callbacks record the outcome under sentTokenToServer in the default shared
 * preferences and, on success, save the new token through UserInformation. responseGCMNotification
 * sends a notice number back and only logs the reply. Both methods follow a 3xx reply by
 * re-posting the same parameters to its Location header.
 */
package com.elvinex.attendance.ucheckplusstud.Gcm.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.elvinex.attendance.ucheckplusstud.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud.Util.ULog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GCMSendTask {

    /**
     * Ten seconds in milliseconds, used as the initial timeout of the retry policy.
     */
    protected final int SOCKET_TIMEOUT = 10*1000;	//volley socket timeout : 10초
    /**
     * Null until postGCMToken runs; responseGCMNotification checks it and otherwise keeps Volley's
     * default policy.
     */
    protected RetryPolicy mPolicy;
    protected RequestQueue mRequestQueue;
    private Context mContext;

    public GCMSendTask(Context context){
        mRequestQueue = Volley.newRequestQueue(context);
        mContext = context;
    }


    public void sendGCMToken(final String url, final String token, final String newToken){
        // The fixed endpoint path is appended to the base URL as is, so a base ending in a slash
        // would give a double slash.
        postGCMToken(url + "/sacApp2/setGcmId.do", token, newToken);
    }

    private void postGCMToken(final String url, final String token, final String newToken){

        // Rebuilt on every post, including redirected ones: one retry after the first attempt,
        // with the default backoff multiplier growing the timeout between tries.
        mPolicy = new DefaultRetryPolicy(SOCKET_TIMEOUT , 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);

        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject object = new JSONObject(response);
                            // optInt yields 0 when result is missing or not a number, so such
                            // replies take the failure branch below.
                            int serverResult = object.optInt("result");

                            // Values other than 0, 1 and 2 match no case and leave
                            // sentTokenToServer unchanged.
                            switch(serverResult){
                                case 0:
                                    pref.edit().putBoolean("sentTokenToServer", false).apply();
                                    break;
                                // Only this case stores newToken as the server-saved token and
                                // sets the flag to true.
                                case 1:
                                    //토큰 등록 성공
                                    UserInformation.getInstance(mContext).setServerSavedGCDRegistrationToken(newToken);
                                    pref.edit().putBoolean("sentTokenToServer", true).apply();
                                    break;
                                case 2:
                                    pref.edit().putBoolean("sentTokenToServer", false).apply();
                                    break;
                            }

                        } catch(Exception e){
                            // A body that is not valid JSON lands here and counts as a failed
                            // registration.
                            ULog.e("[오류] GCM 토큰 등록 응답 오류 : " + e.getMessage());
                            pref.edit().putBoolean("sentTokenToServer", false).apply();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                //서버 리다이렉트 응답이 왔을 경우, 재전송 처리
                if(error != null && error.networkResponse != null && error.networkResponse.statusCode >= 300 && error.networkResponse.statusCode < 400) {
                    // The same token pair is re-posted to the redirect target; no flag is written
                    // on this path, so the redirected request's outcome decides it.
                    String location = error.networkResponse.headers.get("Location");
                    ULog.e("Location : " + location);
                    postGCMToken(location, token, newToken);
                    return;
                }
                // Timeouts, network failures and non-redirect HTTP errors all mark the token as
                // not sent.
                pref.edit().putBoolean("sentTokenToServer", false).apply();
            }
        }){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> param = new HashMap<String, String>();
                // Volley form-encodes these as the POST body: token is the session value passed
                // in, gcm_id is the new registration token.
                param.put("token", token);
                param.put("gubun", "");
                param.put("locale", CommonUtil.getDeviceLanguage(mContext));
                param.put("gcm_id", newToken);
                return param;
            }
        };
        request.setRetryPolicy(mPolicy);
        mRequestQueue.add(request);
    }



    public void responseGCMNotification(final String url, final String notifyNumber, final String token){
        // Same request shape as the token post, but the reply only drives logging; no preference
        // is written.
        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject object = new JSONObject(response);
                            int serverResult = object.optInt("result");

                            // A missing or non-numeric result reads as 0 and logs the first
                            // failure message; parsing errors are swallowed by the empty catch
                            // below.
                            switch(serverResult){
                                case 0:
                                    ULog.e("[오류] 공지푸시 피드백 전송 실패, 0");
                                    break;
                                case 1:
                                    ULog.i("공지푸시 피드백 전송 성공 : " + token);
                                    break;
                                case 2:
                                    ULog.e("[오류] 공지푸시 피드백 전송 실패, 2");
                                    break;
                            }

                        } catch(Exception e){}
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                //서버 리다이렉트 응답이 왔을 경우, 재전송 처리
                if(error != null && error.networkResponse != null && error.networkResponse.statusCode >= 300 && error.networkResponse.statusCode < 400) {
                    // A redirect re-sends the acknowledgement to the Location target; any other
                    // error is ignored without logging.
                    String location = error.networkResponse.headers.get("Location");
                    ULog.e("Location : " + location);
                    responseGCMNotification(location, notifyNumber, token);
                    return;
                }
            }
        }){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> param = new HashMap<String, String>();
                param.put("notify_no", notifyNumber);
                param.put("locale", CommonUtil.getDeviceLanguage(mContext));
                param.put("gcm_id", token);	//response 기록을 위해
                return param;
            }
        };
        //sendGCMToken 이 호출되지 않았으면 Volley 기본 정책 사용
        if(mPolicy != null) {
            // Reuses the policy object left by the latest postGCMToken call on this instance.
            request.setRetryPolicy(mPolicy);
        }
        mRequestQueue.add(request);
    }

}
