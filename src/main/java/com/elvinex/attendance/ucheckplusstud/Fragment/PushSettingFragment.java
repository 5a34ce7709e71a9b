/*
 * Shows the user's push-notification preferences as a list of switches, loads them from the
 * university server and posts changes back. refreshList builds the load URL and calls
 * requestUserPref, whose success reply passes through parsePushSetting into the shared
 * mPushSettingItemArr that the adapter displays. The save button, after a confirm dialog, calls
 * requestSaveUserPref, which sends each switch item's key and Y/N value along with the user token.
 * A save success reaches mNoticeHandler, whose dialog calls refreshList again. Both requests
 * follow same-host redirects through resolveRedirectUrl, and an invalid-token reply sends the user
 * back to registration through tokenInvalidProc.
 */
package com.elvinex.attendance.ucheckplusstud.Fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.util.Pair;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elvinex.attendance.ucheckplusstud.Activity.AttendanceCheckActivity;
import com.elvinex.attendance.ucheckplusstud.Activity.RegistStudActivity;
import com.elvinex.attendance.ucheckplusstud.Adapter.PushSettingListAdapter;
import com.elvinex.attendance.ucheckplusstud.Etc.SimpleDividerItemDecoration;
import com.elvinex.attendance.ucheckplusstud.Model.Setting;
import com.elvinex.attendance.ucheckplusstud.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud.R;
import com.elvinex.attendance.ucheckplusstud.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud.Util.ULog;
import com.elvinex.attendance.ucheckplusstud.VO_PushSetting.PushSettingItem;
import com.elvinex.attendance.ucheckplusstud.VO_PushSetting.PushSettingSwitchItem;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Uses say, mPolicy and mRequestQueue from BaseFragment. The view fields are assigned in
 * bindEvent, so refreshList and the request methods expect onCreateView to have run first.
 */
public class PushSettingFragment extends BaseFragment {

    /**
     * 선언
     */
    private ProgressDialog mLoadingDialog;

    private RecyclerView mPushSettingLv;

    private PushSettingListAdapter mPushSettingListAdapter;
    /**
     * The same list object is handed to the adapter in bindEvent. parsePushSetting clears and
     * refills it in place before notifying the adapter, and the save request reads its parameters
     * back from it, so the list must not be reassigned.
     */
    private ArrayList<PushSettingItem> mPushSettingItemArr = new ArrayList<>();

    private Button mPushCancelBtn;
    private Button mPushSaveBtn;

    /**
     * Set only by refreshList and cleared by dismissLoadingDialog, which runs on every reply,
     * error and token-failure path. While it is set, further refreshList calls return without
     * sending a second load request.
     */
    private boolean mProcessLock;


    /**
     * 수신 Handler
     */
    private Handler mNoticeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only what 0 is handled; the save request's success branch sends it as an empty
            // message. Any other value is ignored.
            switch (msg.what) {
                case 0:{

                    say(getString(R.string.push_save_success_msg));

                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getContext());
                    alertBuilder.setTitle(getString(R.string.dialog_tag));
                    alertBuilder.setMessage(getString(R.string.push_save_success_msg));
                    alertBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Reloads from the server so the list shows the values as stored after
                            // the save, not only the local switch states.
                            refreshList();
                        }
                    });
                    // The alert is built in every case but shown only when the host activity is
                    // not finishing; the spoken message above is given either way.
                    if (!getActivity().isFinishing()) {
                        alertBuilder.show();
                    }
                    break;
                }
                default:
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
        View rootView = inflater.inflate(R.layout.push_setting_fragment, null);
        bindEvent(rootView);
        return rootView;
    }

    private void bindEvent(View rootView) {
        mPushSettingLv = rootView.findViewById(R.id.qna_article_recycler_list);
        mPushCancelBtn = rootView.findViewById(R.id.push_setting_cancel_btn);
        mPushSaveBtn = rootView.findViewById(R.id.push_setting_save_btn);

        // The adapter receives the list that parsePushSetting later fills, so it starts empty
        // until a load reply arrives.
        mPushSettingListAdapter = new PushSettingListAdapter(mPushSettingItemArr, getContext());
        mPushSettingLv.addItemDecoration(new SimpleDividerItemDecoration(getContext()));
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        mPushSettingLv.setLayoutManager(mLayoutManager);
        mPushSettingLv.setItemAnimator(new DefaultItemAnimator());
        mPushSettingLv.setAdapter(mPushSettingListAdapter);

        // Called with the toggled item. The listener only announces the change; the new value is
        // sent to the server when the save button is confirmed.
        mPushSettingListAdapter.setOnPushSettingEventListener(new PushSettingListAdapter.OnPushSettingEventListener() {
            @Override
            public void onSwitchValueChanged(PushSettingSwitchItem item) {
                String voiceGuideMsg = String.format(getString(R.string.tts_push_item_state_change), item.titleMsg);
                StringBuilder sb = new StringBuilder(voiceGuideMsg);
                // The spoken text is the formatted state-change string with the item title,
                // followed by the on or off string. For example, isYn "y" picks the on string
                // because of the case-insensitive match, and "N" or any other value picks the off
                // string.
                sb.append(getString((item.isYn.equalsIgnoreCase("Y") ? R.string.tts_push_item_state_on : R.string.tts_push_item_state_off)));
                say(sb.toString());
            }
        });

        mPushSaveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The confirmation is spoken as well as shown in the dialog below, so both carry
                // the same message.
                say(getString(R.string.push_save_confirm_msg));
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getContext());
                alertBuilder.setTitle(getString(R.string.dialog_tag));
                alertBuilder.setMessage(getString(R.string.push_save_confirm_msg));
                alertBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String universityUrl = UniversityInformation.getInstance(getContext()).getUniversityUrl();
                        // The save path is appended to the stored university base URL; the load
                        // path in refreshList is built the same way.
                        String reqUrlPath = universityUrl + "/sacApp2/saveUserPref.do";

                        requestSaveUserPref(reqUrlPath);
                    }
                });
                // A null listener means cancel just closes the dialog and nothing is sent.
                alertBuilder.setNegativeButton(getString(R.string.cancel_btn), null);
                if (!getActivity().isFinishing()) {
                    alertBuilder.show();
                }
            }
        });

        mPushCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves without saving; toggled switches that were not saved are dropped with the
                // activity.
                getActivity().finish();
            }
        });
    }


    private void requestSaveUserPref(String urlPath) {

        // Each call, redirect retries included, opens a new loading dialog and stores it here;
        // dismissLoadingDialog closes only the one currently stored.
        mLoadingDialog = ProgressDialog.show(getContext(), getString(R.string.system_in_progress), getString(R.string.system_in_request) + "\n" +getString(R.string.waiting));

        StringRequest request = new StringRequest(Request.Method.POST, urlPath, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                try {
                    JSONObject resJsObj = new JSONObject(response);
                    // optInt yields 0 when "result" is missing or not numeric, so such a reply
                    // takes the failure branch below.
                    final int result = resJsObj.optInt("result");

                    // 0 means failure with a message key in "value" and 1 means saved. Any other
                    // code falls through with no message, and the finally block still closes the
                    // dialog.
                    switch (result) {
                        case 0: {

                            String tempMsg = resJsObj.optString("value");

                            if (!TextUtils.isEmpty(tempMsg)) {

                                // Both keys are matched ignoring case and end the session; any
                                // other key is turned into a message through CommonUtil.
                                if (
                                        "error.api.tokeninvalid".equalsIgnoreCase(tempMsg) ||
                                                "error.api.incorrect_phone".equalsIgnoreCase(tempMsg)
                                ) {
                                    // tokenInvalidProc also dismisses the dialog, and the finally
                                    // block calls dismissLoadingDialog again, which does nothing
                                    // once the dialog is no longer showing.
                                    tokenInvalidProc();
                                } else {
                                    String sacResultMsg = CommonUtil.getResultMsgResFromResultString(tempMsg, getContext());
                                    say(sacResultMsg);
                                    Toast.makeText(getContext(), sacResultMsg, Toast.LENGTH_SHORT).show();
                                    ULog.e("[오류] 사용자 환경설정 통신 실패 , result : " + result + " msg : " + tempMsg.toString());
                                }
                            } else {
                                // A failure reply without a message key is reported with the
                                // generic network error.
                                say(getString(R.string.network_error));
                                Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                            }
                            break;
                        }
                        case 1: {
                            // The success dialog is posted to mNoticeHandler instead of being
                            // built inline; its OK button reloads the list.
                            mNoticeHandler.sendEmptyMessage(0);
                            break;
                        }
                    }

                } catch (Exception e) {
                    // Any exception from parsing the reply or building the messages is handled
                    // here, and the user gets the generic network error by voice and toast.
                    ULog.e("[오류] 환경설정 목록 예외 발생 : " + e.getMessage());
                    say(getString(R.string.network_error));
                    Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                } finally {
                    // Runs on every path through the reply, so the loading dialog is always
                    // dismissed and mProcessLock cleared.
                    dismissLoadingDialog();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Dismissed first so that a redirect retry, which opens its own dialog, does not
                // leave this one on screen.
                dismissLoadingDialog();

                if (error != null && error.networkResponse != null) {
                    // A 3xx status is retried once per hop against the resolved Location header.
                    // If the header is missing or fails the checks in resolveRedirectUrl, it falls
                    // through to the error dialog.
                    if (error.networkResponse.statusCode >= 300 && error.networkResponse.statusCode < 400) {
                        String location = error.networkResponse.headers.get("Location");
                        ULog.e("Location : " + location);
                        String redirectUrl = resolveRedirectUrl(urlPath, location);
                        if (redirectUrl != null) {
                            requestSaveUserPref(redirectUrl);
                            return;
                        }
                    }
                }
                // The message combines the generic network error with the Volley error text.
                showAlertDialog(getString(R.string.network_error) + " : " + error.getMessage(), false, false);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> paramsMap = new HashMap<>();
                // The token is sent with every save; the server reply keys checked above report
                // when it is no longer accepted.
                paramsMap.put("token", UserInformation.getInstance(getContext()).getToken());

                /**
                 * 설정값을 매개변수로 전달하여 넘겨준다.
                 */
                if (mPushSettingItemArr != null) {
                    for (PushSettingItem item : mPushSettingItemArr) {
                        // Only switch items become parameters, each under its own key, which
                        // parsePushSetting sets to the server field name. An empty isYn is sent as
                        // "N", so every switch always carries a value.
                        if (item instanceof PushSettingSwitchItem) {
                            PushSettingSwitchItem settingItem = (PushSettingSwitchItem) item;
                            paramsMap.put(settingItem.key, TextUtils.isEmpty(settingItem.isYn) ? "N" : settingItem.isYn);
                        }
                    }
                }

                return paramsMap;
            }
        };

        // The retry policy and the queue come from BaseFragment, and the request runs
        // asynchronously, so this method returns before any reply.
        request.setRetryPolicy(mPolicy);
        mRequestQueue.add(request);
    }

    private void requestUserPref(String urlPath) {

        // As in the save request, each call, redirect retries included, opens and stores its own
        // loading dialog.
        mLoadingDialog = ProgressDialog.show(getContext(), getString(R.string.system_in_progress), getString(R.string.system_in_request) + "\n" +getString(R.string.waiting));

        StringRequest request = new StringRequest(Request.Method.POST, urlPath, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                try {
                    JSONObject resJsObj = new JSONObject(response);
                    final int result = resJsObj.optInt("result");

                    // Codes 0 and 1 match the save request. 2 means the server holds no stored
                    // preferences, and the list is left as it was.
                    switch (result) {
                        case 0: {

                            String tempMsg = resJsObj.optString("value");

                            if (!TextUtils.isEmpty(tempMsg)) {

                                if (
                                        "error.api.tokeninvalid".equalsIgnoreCase(tempMsg) ||
                                                "error.api.incorrect_phone".equalsIgnoreCase(tempMsg)
                                ) {
                                    tokenInvalidProc();
                                } else {
                                    String sacResultMsg = CommonUtil.getResultMsgResFromResultString(tempMsg, getContext());
                                    say(sacResultMsg);
                                    Toast.makeText(getContext(), sacResultMsg, Toast.LENGTH_SHORT).show();
                                    ULog.e("[오류] 사용자 환경설정 통신 실패 , result : " + result + " msg : " + tempMsg.toString());
                                }
                            } else {
                                say(getString(R.string.network_error));
                                Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                            }
                            break;
                        }
                        case 1: {
                            // Only a JSON object under "value" is parsed; if it is missing or
                            // another type, nothing changes and no message is shown.
                            JSONObject resultValObj = resJsObj.optJSONObject("value");
                            if(resultValObj != null) {
                                ULog.e("value : " + resultValObj.toString());
                                parsePushSetting(resultValObj);
                            }
                            break;
                        }
                        // This case leaves mPushSettingItemArr untouched, so an empty list stays
                        // empty.
                        case 2: {
                            say(getString(R.string.no_data));
                            Toast.makeText(getContext(), getString(R.string.no_data), Toast.LENGTH_SHORT).show();
                            ULog.i("환경설정값이 하나도 없다.");
                            break;
                        }
                    }

                } catch (Exception e) {
                    // A failed parse of the load reply is reported through say only; saving
                    // also shows a toast.
                    ULog.e("[오류] 환경설정 목록 예외 발생 : " + e.getMessage());
                    say(getString(R.string.network_error));
                } finally {
                    dismissLoadingDialog();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissLoadingDialog();

                if (error != null && error.networkResponse != null) {
                    // Redirects are handled as in the save request, but a retry here calls
                    // requestUserPref so the load continues.
                    if (error.networkResponse.statusCode >= 300 && error.networkResponse.statusCode < 400) {
                        String location = error.networkResponse.headers.get("Location");
                        ULog.e("Location : " + location);
                        String redirectUrl = resolveRedirectUrl(urlPath, location);
                        if (redirectUrl != null) {
                            requestUserPref(redirectUrl);
                            return;
                        }
                    }
                }
                
                // Unlike a failed save, a failed load leaves the screen. The dialog cannot be
                // cancelled, so the user must press OK, which moves on to the attendance screen.
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getContext());
                alertBuilder.setCancelable(false);
                alertBuilder.setTitle(getString(R.string.dialog_tag));
                alertBuilder.setMessage(getString(R.string.unable_yet_warning));
                alertBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        say(getString(R.string.ok));

                        Intent intent = new Intent(getContext(), AttendanceCheckActivity.class);
                        // CLEAR_TOP with SINGLE_TOP reuses an existing attendance activity in the
                        // task and closes the activities above it instead of stacking a new copy.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                        getActivity().finish();
                    }
                });
                if (!getActivity().isFinishing()) {
                    alertBuilder.show();
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> paramsMap = new HashMap<>();
                // Only the token is sent; the server works out which user's preferences to return
                // from it.
                paramsMap.put("token", UserInformation.getInstance(getContext()).getToken());
                
                return paramsMap;
            }
        };

        request.setRetryPolicy(mPolicy);
        mRequestQueue.add(request);
    }
    
    /**
     * Rebuilds the ten switch items in a fixed order from the reply object and redraws the list.
     * Each item's key is the same field name read from the reply, so the save request posts values
     * back under the names the load returned.
     */
    private void parsePushSetting(JSONObject resultValObj) {

        // Cleared before refilling, so a second load replaces the items instead of adding ten
        // more.
        mPushSettingItemArr.clear();

        // optString yields an empty string for a missing field, and the normalisation below maps
        // that to "N".
        Pair<String, String> requestItem1 = new Pair<>("push_attend_yn", resultValObj.optString("push_attend_yn"));
        Pair<String, String> requestItem2 = new Pair<>("push_middle_yn", resultValObj.optString("push_middle_yn"));
        
        Pair<String, String> requestItem3 = new Pair<>("push_leave_yn", resultValObj.optString("push_leave_yn"));
        Pair<String, String> requestItem4 = new Pair<>("push_auth_yn", resultValObj.optString("push_auth_yn"));
        Pair<String, String> requestItem5 = new Pair<>("push_notify_yn", resultValObj.optString("push_notify_yn"));
        Pair<String, String> requestItem6 = new Pair<>("push_supplement_yn", resultValObj.optString("push_supplement_yn"));
        Pair<String, String> requestItem7 = new Pair<>("push_objection_yn", resultValObj.optString("push_objection_yn"));
        Pair<String, String> requestItem8 = new Pair<>("push_change_plan_yn", resultValObj.optString("push_change_plan_yn"));
        Pair<String, String> requestItem9 = new Pair<>("push_caution_yn", resultValObj.optString("push_caution_yn"));
        Pair<String, String> requestItem10 = new Pair<>("push_etc_yn", resultValObj.optString("push_etc_yn"));

        /**
         * 등교 처리
         */
        PushSettingSwitchItem item1 = new PushSettingSwitchItem();
        // All ten items use type 0.
        item1.type = 0;
        // 요청
        item1.key = requestItem1.first;
        // Normalises to exactly "Y" or "N": "y" or "Y" gives "Y", while an empty string, "N", "1"
        // or any other text gives "N".
        item1.isYn = !TextUtils.isEmpty(requestItem1.second) ? (requestItem1.second.equalsIgnoreCase("Y") ? "Y" : "N") : "N";
        // UI 정보
        item1.titleMsg = getString(R.string.push_attend_title_msg);
        item1.descriptionMsg = getString(R.string.push_attend_description_msg);

        /**
         * 중간 처리
         */
        PushSettingSwitchItem item2 = new PushSettingSwitchItem();
        item2.type = 0;
        // 요청
        item2.key = requestItem2.first;
        item2.isYn = !TextUtils.isEmpty(requestItem2.second) ? (requestItem2.second.equalsIgnoreCase("Y") ? "Y" : "N") : "N";
        // UI 정보
        item2.titleMsg = getString(R.string.push_middle_title_msg);
        item2.descriptionMsg = getString(R.string.push_middle_description_msg);

        /**
         * 하교 처리
         */
        PushSettingSwitchItem item3 = new PushSettingSwitchItem();
        item3.type = 0;
        // 요청
        item3.key = requestItem3.first;
        item3.isYn = !TextUtils.isEmpty(requestItem3.second) ? (requestItem3.second.equalsIgnoreCase("Y") ? "Y" : "N") : "N";
        // UI 정보
        item3.titleMsg = getString(R.string.push_leave_title_msg);
        item3.descriptionMsg = getString(R.string.push_leave_description_msg);

        /**
         * 인증 처리
         */
        PushSettingSwitchItem item4 = new PushSettingSwitchItem();
        item4.type = 0;
        // 요청
        item4.key = requestItem4.first;
        item4.isYn = !TextUtils.isEmpty(requestItem4.second) ? (requestItem4.second.equalsIgnoreCase("Y") ? "Y" : "N") : "N";
        // UI 정보
        item4.titleMsg = getString(R.string.push_auth_title_msg);
        item4.descriptionMsg = getString(R.string.push_auth_description_msg);

        /**
         * 공지 처리
         */
        PushSettingSwitchItem item5 = new PushSettingSwitchItem();
        item5.type = 0;
        // 요청
        item5.key = requestItem5.first;
        item5.isYn = !TextUtils.isEmpty(requestItem5.second) ? (requestItem5.second.equalsIgnoreCase("Y") ? "Y" : "N") : "N";
        // UI 정보
        item5.titleMsg = getString(R.string.push_notify_title_msg);
        item5.descriptionMsg = getString(R.string.push_notify_description_msg);

        /**
         * 보충 처리
         */
        PushSettingSwitchItem item6 = new PushSettingSwitchItem();
        item6.type = 0;
        // 요청
        item6.key = requestItem6.first;
        item6.isYn = !TextUtils.isEmpty(requestItem6.second) ? (requestItem6.second.equalsIgnoreCase("Y") ? "Y" : "N") : "N";
        // UI 정보
        item6.titleMsg = getString(R.string.push_supplement_title_msg);
        item6.descriptionMsg = getString(R.string.push_supplement_description_msg);

        /**
         * 이의신청 처리
         */
        PushSettingSwitchItem item7 = new PushSettingSwitchItem();
        item7.type = 0;
        // 요청
        item7.key = requestItem7.first;
        item7.isYn = !TextUtils.isEmpty(requestItem7.second) ? (requestItem7.second.equalsIgnoreCase("Y") ? "Y" : "N") : "N";
        // UI 정보
        item7.titleMsg = getString(R.string.push_objection_title_msg);
        item7.descriptionMsg = getString(R.string.push_objection_description_msg);

        /**
         * 일정 변경 처리
         */
        PushSettingSwitchItem item8 = new PushSettingSwitchItem();
        item8.type = 0;
        // 요청
        item8.key = requestItem8.first;
        item8.isYn = !TextUtils.isEmpty(requestItem8.second) ? (requestItem8.second.equalsIgnoreCase("Y") ? "Y" : "N") : "N";
        // UI 정보
        item8.titleMsg = getString(R.string.push_change_plan_title_msg);
        item8.descriptionMsg = getString(R.string.push_change_plan_description_msg);

        /**
         * 주의 처리
         */
        PushSettingSwitchItem item9 = new PushSettingSwitchItem();
        item9.type = 0;
        // 요청
        item9.key = requestItem9.first;
        item9.isYn = !TextUtils.isEmpty(requestItem9.second) ? (requestItem9.second.equalsIgnoreCase("Y") ? "Y" : "N") : "N";
        // UI 정보
        item9.titleMsg = getString(R.string.push_caution_title_msg);
        item9.descriptionMsg = getString(R.string.push_caution_description_msg);


        /**
         * 기타 처리
         */
        PushSettingSwitchItem item10 = new PushSettingSwitchItem();
        item10.type = 0;
        // 요청
        item10.key = requestItem10.first;
        item10.isYn = !TextUtils.isEmpty(requestItem10.second) ? (requestItem10.second.equalsIgnoreCase("Y") ? "Y" : "N") : "N";
        // UI 정보
        item10.titleMsg = getString(R.string.push_etc_title_msg);
        item10.descriptionMsg = getString(R.string.push_etc_description_msg);

        /**
         * 리스트에 추가한다.
         */
        mPushSettingItemArr.add(item1);
        mPushSettingItemArr.add(item2);
        mPushSettingItemArr.add(item3);
        mPushSettingItemArr.add(item4);
        mPushSettingItemArr.add(item5);
        mPushSettingItemArr.add(item6);
        mPushSettingItemArr.add(item7);
        mPushSettingItemArr.add(item8);
        mPushSettingItemArr.add(item9);
        mPushSettingItemArr.add(item10);


        // Needed because the list was changed in place; without it the RecyclerView would keep
        // showing the old rows.
        mPushSettingListAdapter.notifyDataSetChanged();
    }

    /**
     * Resolves a redirect target and returns it only when the host matches the current URL's host
     * and the scheme is https or the same as the current one. Otherwise, or on empty input or an
     * unparseable URL, it returns null.
     */
    private static String resolveRedirectUrl(String currentUrl, String location) {
        if (TextUtils.isEmpty(currentUrl) || TextUtils.isEmpty(location)) {
            return null;
        }
        try {
            URL base = new URL(currentUrl);
            // A relative Location such as a path is resolved against the current URL, so it
            // inherits the current scheme and host and passes the checks below.
            URL target = new URL(base, location);
            String scheme = target.getProtocol();
            // An https current URL redirected to http fails this check, while http to https
            // passes, so a redirect never moves to http from https.
            boolean schemeAllowed = "https".equalsIgnoreCase(scheme) || scheme.equalsIgnoreCase(base.getProtocol());
            // Hosts are compared ignoring case, and a redirect to any other host is refused even
            // when its scheme is allowed.
            if (schemeAllowed && target.getHost() != null && target.getHost().equalsIgnoreCase(base.getHost())) {
                return target.toString();
            }
        } catch (MalformedURLException e) {
            ULog.e("Location : " + e.getMessage());
        }
        return null;
    }

    /**
     * Clears mProcessLock even when no dialog is showing, so each reply or error path frees
     * refreshList for the next load.
     */
    private void dismissLoadingDialog(){
        if(mLoadingDialog != null && mLoadingDialog.isShowing()){
            mLoadingDialog.dismiss();
        }
        mProcessLock = false;
    }

    /**
     * Public entry for loading the settings. It returns at once while a load or save is still
     * pending its reply, because mProcessLock stays set until dismissLoadingDialog runs.
     */
    public void refreshList() {

        if(mProcessLock){
            return;
        }
        // Set before the request is queued; requestUserPref does not touch the lock itself.
        mProcessLock = true;

        String universityUrl = UniversityInformation.getInstance(getContext()).getUniversityUrl();
        String reqUrlPath = universityUrl + "/sacApp2/viewUserPref.do";
        requestUserPref(reqUrlPath);

        // Runs right after queueing, before any reply arrives, so it re-attaches the same adapter;
        // the reply later updates it through parsePushSetting.
        mPushSettingLv.setAdapter(mPushSettingListAdapter);
    }

    /**
     * Ends the session after the server rejects the token: it clears the stored user data, resets
     * the last update date and opens registration as a fresh task.
     */
    private void tokenInvalidProc() {

        say(getString(R.string.error_api_tokeninvalid));

        dismissLoadingDialog();
        UserInformation userInformation = UserInformation.getInstance(getContext());
        userInformation.clearData();

        // Setting the date to null makes the next session start without a stored update date.
        Setting.getInstance(getContext()).setLastUpdateDate(null);

        Intent intent = new Intent(getContext(), RegistStudActivity.class);
        // NEW_TASK with CLEAR_TASK removes every activity in the task, so back cannot return to
        // screens that relied on the cleared user data.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        getActivity().finish();
    }
}
