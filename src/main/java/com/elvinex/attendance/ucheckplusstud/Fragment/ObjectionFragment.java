/*
 * Loads and submits a student's objection for one lecture week. Creating the view posts the
 * lecture, class, week and stored objection status to the university's objectionDetail endpoint.
 * The reply picks one of two layouts: an entry form whose reason spinner is filled from
 * objection_cd_list, or a read-only result panel. Saving checks the reason and text, asks for
 * confirmation, then posts to objection.do. Both requests share one progress dialog and re-issue
 * themselves on same-host 3xx redirects, and on token errors they clear the user data and restart
 * registration.
 */
package com.elvinex.attendance.ucheckplusstud.Fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elvinex.attendance.ucheckplusstud.Activity.RegistStudActivity;
import com.elvinex.attendance.ucheckplusstud.Adapter.ObjectionReasonSpinnerAdapter;
import com.elvinex.attendance.ucheckplusstud.Model.Setting;
import com.elvinex.attendance.ucheckplusstud.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud.R;
import com.elvinex.attendance.ucheckplusstud.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud.Util.ULog;
import com.elvinex.attendance.ucheckplusstud.VO_AttendViewingDetailItem.AttendLectureViewingDetailItem;
import com.elvinex.attendance.ucheckplusstud.VO_AttendViewingList.AttendLectureViewingItem;
import com.elvinex.attendance.ucheckplusstud.VO_ObjectionCode.ObjectionReasonSpinnerItem;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 이의신청 Fragment
 */
public class ObjectionFragment extends BaseFragment {

    /**
     * Supplies lecture_no, which both requests send as lno.
     */
    private AttendLectureViewingItem mLecItem;                      // 메인화면에서 넘어온 과목리스트 항목
    /**
     * Supplies class_no, lecture_week and objection_status to the detail request, and class_no,
     * lecture_week and attend_type to the save request.
     */
    private AttendLectureViewingDetailItem mLecDetailItem;          // 과목 아이템을 선택해서 넘어온 항목
    /**
     * Read only by the save request, which sends it as is_cascade_yn "Y" or "N".
     */
    private boolean mIsCascade;                                     // 이의신청 대상 - true : 선택한 주차 및 나머지, false : 선택한 주차만
    /**
     * The detail response shows this form when status is 1 and hides it for status 2 or 3, with
     * mResultLL doing the opposite.
     */
    private LinearLayout mEntryLL;                                  // 등록레이아웃
    private LinearLayout mResultLL;                                 // 결과레이아웃
    private Spinner mEntryReasonSpinner;                            // 사유 선택
    private EditText mEntryReasonContentsEt;                        // 사유 내용
    private EditText mResultStatusEt;                               // 처리여부
    private EditText mResultReasonEt;                               // 사유
    private EditText mResultReasonContentsEt;                       // 사유내용
    private EditText mResultResultContentsEt;                       // 처리내용
    private Button mObjectionSaveBtn;                               // 저장
    private Button mObjectionCancelBtn;                             // 취소
    private Button mObjectionCloseBtn;                              // 닫기
    /**
     * Both requests assign their own dialog to this one field. It is closed in each response's
     * finally block, in each error listener and in tokenInvalidProc.
     */
    private ProgressDialog mLoadingDialog;

    /**
     * The adapter is built on this same list, so clearing and refilling it and then calling
     * notifyDataSetChanged updates the spinner in place. Once filled, index 0 is always the
     * placeholder with an empty code.
     */
    private ArrayList<ObjectionReasonSpinnerItem> mSpinnerItemArr = new ArrayList<>();          // spinner 창에 들어갈 아이템 배열
    private ObjectionReasonSpinnerAdapter mReasonSpinnerAdapter;   // spinner adapter
    /**
     * Set by the spinner listener and read by the save request's getParams as objection_cd.
     */
    private ObjectionReasonSpinnerItem mCurrentReasonItem;          // 현재 선택한 아이템

    /**
     * Leaves mLecItem null, which onCreateView takes as the sign to reload all three inputs from
     * the arguments bundle.
     */
    public ObjectionFragment() {
    }

    /**
     * getParams of both requests reads these three values, and the detail request starts from
     * onCreateView, so they must be set before the view is created. They are kept in the arguments
     * too, which the FragmentManager restores when it rebuilds the fragment through the empty
     * constructor after the activity was re-created.
     */
    public ObjectionFragment(AttendLectureViewingItem lecViewingItem
            , AttendLectureViewingDetailItem lecViewingDetailItem
            , boolean isCascade) {
        this.mLecItem = lecViewingItem;
        this.mLecDetailItem = lecViewingDetailItem;
        this.mIsCascade = isCascade;
        // These keys must match the ones onCreateView reads back.
        Bundle args = new Bundle();
        args.putParcelable("ATTEND_LEC_ITEM", lecViewingItem);
        args.putParcelable("ATTEND_LEC_DETAIL_ITEM", lecViewingDetailItem);
        args.putBoolean("IS_CASCADE", isCascade);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A null mLecItem means the fragment was rebuilt without the three-argument constructor.
        // All three values are restored together from the same bundle.
        if (mLecItem == null) {
            mLecItem = getArguments().getParcelable("ATTEND_LEC_ITEM");
            mLecDetailItem = getArguments().getParcelable("ATTEND_LEC_DETAIL_ITEM");
            mIsCascade = getArguments().getBoolean("IS_CASCADE");
        }
        // With a null parent, the layout params of the layout's root element are not applied
        // against the container.
        View rootView = inflater.inflate(R.layout.objection_fragment, null);

        // Network work starts here, because bindEvent ends by sending the detail request.
        bindEvent(rootView);

        return rootView;
    }

    /**
     * 이벤트 설정
     * @param rootView
     */
    private void bindEvent(View rootView) {
        // Every view lookup has to finish before the listeners and the detail request below run,
        // because the response handler writes straight into these views.
        mEntryLL = (LinearLayout)rootView.findViewById(R.id.objection_entry_ll);
        mEntryReasonSpinner = (Spinner)rootView.findViewById(R.id.objection_reason_entry_spinner);
        mEntryReasonContentsEt = (EditText)rootView.findViewById(R.id.objection_entry_reason_contents_et);
        mResultLL = (LinearLayout)rootView.findViewById(R.id.objection_result_ll);
        mResultStatusEt = (EditText)rootView.findViewById(R.id.objection_result_status_et);
        mResultReasonEt = (EditText)rootView.findViewById(R.id.objection_result_reason_et);
        mResultReasonContentsEt = (EditText)rootView.findViewById(R.id.objection_result_reason_contents_et);
        mResultResultContentsEt = (EditText)rootView.findViewById(R.id.objection_result_result_contents_et);
        mObjectionSaveBtn = (Button)rootView.findViewById(R.id.objection_save_btn);
        mObjectionCancelBtn = (Button)rootView.findViewById(R.id.objection_cancel_btn);
        mObjectionCloseBtn = (Button)rootView.findViewById(R.id.objection_result_close_btn);

        // Keeps mCurrentReasonItem at the same index as the spinner's selection. Picking the
        // placeholder therefore stores the placeholder item.
        mEntryReasonSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position is valid for mSpinnerItemArr because the adapter shows exactly this
                // list.
                mCurrentReasonItem = mSpinnerItemArr.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        /**
         * 저장 버튼 클릭 이벤트
         */
        mObjectionSaveBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Position 0 is the placeholder with an empty code, so saving is refused until a
                // real reason is picked, as it is while no reason list has arrived (position -1).
                // The code actually sent comes from mCurrentReasonItem, which the listener above
                // sets from this same position in mSpinnerItemArr.
                int position = mEntryReasonSpinner.getSelectedItemPosition();
                if (position < 0 || TextUtils.isEmpty(mSpinnerItemArr.get(position).objectionReasonCode)) {
                    say(getContext().getString(R.string.objection_no_reason));
                    Toast.makeText(getContext(), getContext().getString(R.string.objection_no_reason), Toast.LENGTH_SHORT).show();
                    return;
                }
                // TextUtils.isEmpty only checks length, so text made only of spaces passes.
                if (TextUtils.isEmpty(mEntryReasonContentsEt.getText().toString())) {
                    say(getContext().getString(R.string.objection_reason_warning));
                    Toast.makeText(getContext(), getContext().getString(R.string.objection_reason_warning), Toast.LENGTH_SHORT).show();
                    return;
                }
                say(getString(R.string.objection_save_tag));

                // 네트워크 요청
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());

                // Setting Dialog Title
                alertDialog.setTitle(getString(R.string.dialog_tag));

                // Setting Dialog Message
                alertDialog.setMessage(getString(R.string.objection_save_tag));

                // Only the positive button sends the request. The base URL is read from
                // UniversityInformation each time, not cached.
                alertDialog.setPositiveButton(getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        say(getString(R.string.confirm_btn));

                        String universityUrl = UniversityInformation.getInstance(getContext()).getUniversityUrl();
                        requestObjectionSave(universityUrl + "/sacApp2/objection.do");
                    }
                });
                alertDialog.setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        say(getString(R.string.cancel_btn));
                    }
                });
                alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        say(getString(R.string.cancel_btn));
                    }
                });

                // The dialog is skipped while the activity is finishing, so no window is opened
                // for an activity that is going away.
                if (!getActivity().isFinishing()) {
                    alertDialog.show();
                }
            }
        });

        /**
         * 취소 버튼 클릭 이벤트
         */
        mObjectionCancelBtn.setOnClickListener(new View.OnClickListener() {
            // Asks for confirmation and then finishes the activity, which throws away whatever was
            // typed into the entry form.
            public void onClick(View v) {
                say(getString(R.string.objection_cancel_tag));

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());

                // Setting Dialog Title
                alertDialog.setTitle(getString(R.string.dialog_tag));

                // Setting Dialog Message
                alertDialog.setMessage(getString(R.string.objection_cancel_tag));

                alertDialog.setPositiveButton(getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        say(getString(R.string.confirm_btn));
                        getActivity().finish();
                    }
                });
                alertDialog.setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        say(getString(R.string.cancel_btn));
                    }
                });
                alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        say(getString(R.string.cancel_btn));
                    }
                });

                alertDialog.show();
            }
        });

        /**
         * 닫기 버튼 클릭 이벤트
         */
        mObjectionCloseBtn.setOnClickListener(new View.OnClickListener() {
            // The close button sits in the read-only result panel, so it finishes the activity
            // right away with nothing to confirm.
            @Override
            public void onClick(View view) {
                say(getString(R.string.close_btn));

                getActivity().finish();
            }
        });
        // The list is still empty here, so the spinner has no selection and
        // getSelectedItemPosition returns -1 until the detail response fills it.
        mReasonSpinnerAdapter = new ObjectionReasonSpinnerAdapter(getContext(), android.R.layout.simple_spinner_item, mSpinnerItemArr);
        mEntryReasonSpinner.setAdapter(mReasonSpinnerAdapter);

        // 현재 상태정보 받아오기
        String universityUrl = UniversityInformation.getInstance(getContext()).getUniversityUrl();
        // This is started last so that the adapter and every view exist before the response can
        // arrive.
        requestObjectionDetail(universityUrl + "/sacApp2/objectionDetail.do");
    }

    /**
     * 이의신청 저장
     * @param url
     */
    private void requestObjectionSave(String url) {
        // The final copy is captured by the error listener, so a relative Location header is
        // resolved against the URL of this exact attempt, which matters after a redirect.
        final String requestUrl = url;
        // Stored in the shared field so that the response finally block, the error listener or
        // tokenInvalidProc can close it.
        mLoadingDialog = ProgressDialog.show(getContext(),
                getString(R.string.system_in_progress),
                getString(R.string.system_in_request) + "\n" + getString(R.string.waiting));

        // A POST StringRequest; Volley form-encodes the map from getParams into the body.
        StringRequest stringRequest = new StringRequest(
                Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            // optInt gives 0 when "result" is missing or not numeric, so such a
                            // reply falls into the error branch of case 0.
                            int result = json.optInt("result");
                            switch (result) {
                                // 0:에러(에러 메시지 필요), 1:정상, 2:에러(에러 메시지 = network_error)
                                case 0:
                                    // optString gives an empty string when "value" is absent,
                                    // which leads to the generic network error below.
                                    String msg = json.optString("value");
                                    if (!TextUtils.isEmpty(msg)) {
                                        String msgRes = null;
                                        // Both server codes are handled as an invalid session. The
                                        // break leaves the switch after tokenInvalidProc, and the
                                        // finally block below finds the dialog already closed.
                                        if ("error.api.tokeninvalid".equalsIgnoreCase(msg) || "error.api.incorrect_phone".equalsIgnoreCase(msg)) {
                                            tokenInvalidProc();
                                            break;
                                        }
                                        // Any other server code is turned into a localized message
                                        // by CommonUtil before it is spoken and shown.
                                        msgRes = CommonUtil.getResultMsgResFromResultString(msg, getContext());
                                        say(msgRes);
                                        Toast.makeText(getContext(), msgRes, Toast.LENGTH_SHORT).show();
                                    } else {
                                        say(getString(R.string.network_error));
                                        Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                                        ULog.e("[오류] 이의신청 저장 획득 통신 실패 , result : " + result + " msg : " + msg.toString());
                                    }
                                    break;
                                case 1:
                                    say(getString(R.string.objection_saved));
                                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());

                                    // Setting Dialog Title
                                    alertDialog.setTitle(getString(R.string.dialog_tag));

                                    // Setting Dialog Message
                                    alertDialog.setMessage(getString(R.string.objection_saved));

                                    // Because the dialog cannot be cancelled, the confirm button
                                    // is the only way out, and it finishes the activity.
                                    alertDialog.setCancelable(false);
                                    alertDialog.setPositiveButton(getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            say(getString(R.string.confirm_btn));
                                            getActivity().finish();
                                        }
                                    });

                                    if (!getActivity().isFinishing()) {
                                        alertDialog.show();
                                    }
                                    break;
                                case 2:
                                    say(getString(R.string.network_error));
                                    Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                                    ULog.e("[오류] 이의신청 저장 통신 실패");
                                    break;
                                // Unknown result codes do nothing visible except close the
                                // progress dialog in the finally block.
                                default:
                                    break;
                            }
                        } catch (Exception e) {
                            // Parse failures, such as a body that is not JSON, are logged and
                            // announced but show no toast.
                            ULog.e("[오류] 이의신청 저장 예외 발생 : " + e.getMessage());
                            say(getString(R.string.network_error));
                        } finally {
                            // Runs after every branch, including the token case and the exception
                            // path, so the progress dialog never stays open after a response.
                            if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                                mLoadingDialog.dismiss();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Closed first so that, on a redirect, the dialog opened by the repeated
                        // call is the only one showing.
                        dismissLoadingDialog();
                        // redirect 처리
                        if (error != null && error.networkResponse != null) {
                            // A 3xx status whose Location passes resolveRedirectUrl is posted
                            // again with the same parameters. A rejected or missing Location falls
                            // through to the error dialog.
                            if (error.networkResponse.statusCode >= 300 && error.networkResponse.statusCode < 400) {
                                String newURL = error.networkResponse.headers.get("Location");
                                ULog.e("Location : " + newURL);

                                String redirectUrl = resolveRedirectUrl(requestUrl, newURL);
                                if (redirectUrl != null) {
                                    requestObjectionSave(redirectUrl);
                                    return;
                                }
                            }
                        }

                        showAlertDialog(getString(R.string.network_error) + " : " + error.getMessage(), false, false);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", UserInformation.getInstance(getContext()).getToken());
                params.put("lno", String.valueOf(mLecItem.lecture_no));
                params.put("cno", mLecDetailItem.class_no);
                params.put("lecture_week", String.valueOf(mLecDetailItem.lecture_week));
                params.put("objection_cd", mCurrentReasonItem.objectionReasonCode);
                params.put("objection_detail", mEntryReasonContentsEt.getText().toString());
                // The user type is always "S" for this app.
                params.put("user_type", "S");
                params.put("attend_type", mLecDetailItem.attend_type);
                params.put("locale", CommonUtil.getDeviceLanguage(getContext()));
                params.put("is_cascade_yn", mIsCascade ? "Y" : "N");
                return params;
            }
        };
        // The retry policy and the request queue are inherited fields shared with the other
        // requests.
        stringRequest.setRetryPolicy(mPolicy);
        mRequestQueue.add(stringRequest);
    }

    /**
     * 이의신청 결과 (상태정보) 조회
     * @param url
     */
    private void requestObjectionDetail(String url) {
        // Captured for the error listener so that redirects are resolved against this attempt's
        // URL.
        final String requestUrl = url;
        mLoadingDialog = ProgressDialog.show(getContext(), getString(R.string.system_in_progress),
                getString(R.string.system_in_request) + "\n" + getString(R.string.waiting));

        StringRequest stringRequest = new StringRequest(
                Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            final JSONObject json = new JSONObject(response);

                            // Uses the same result scheme as the save request: 0 is an error with
                            // a message, 1 is success, 2 is a network error.
                            int result = json.optInt("result");
                            switch (result) {
                                // 0:에러(에러 메시지 필요), 1:정상, 2:에러(에러 메시지 = network_error)
                                case 0:
                                    String msg = json.optString("value");
                                    if (TextUtils.isEmpty(msg)) {
                                        say(getString(R.string.network_error));
                                        Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                                    } else {
                                        // An invalid session ends the screen through
                                        // tokenInvalidProc, and the error toast and log are
                                        // skipped.
                                        if ("error.api.tokeninvalid".equalsIgnoreCase(msg) || "error.api.incorrect_phone".equalsIgnoreCase(msg)) {
                                            tokenInvalidProc();
                                            break;
                                        }

                                        String msgRes = CommonUtil.getResultMsgResFromResultString(msg, getContext());

                                        say(msgRes);
                                        Toast.makeText(getContext(), msgRes, Toast.LENGTH_SHORT).show();
                                        ULog.e("[오류] 이의신청 상태 획득 통신 실패 , result : " + result + " msg : " + msg.toString());
                                    }
                                    break;
                                case 1:
                                    // A missing or non-object "value" returns early. The finally
                                    // block still closes the dialog, but both layouts stay as they
                                    // were inflated.
                                    JSONObject value = json.optJSONObject("value");
                                    if (value == null) {
                                        ULog.e("[오류] 이의신청 상태 획득 통신 실패, value 데이터가 없다.");
                                        return;
                                    }
                                    String status = value.optString("objection_status");
                                    // The code list is read from the top level of the reply, not
                                    // from inside "value".
                                    JSONArray objectionCodeList = json.optJSONArray("objection_cd_list");
                                    // The empty check must come first because isDigitsOnly("") is
                                    // true and Integer.parseInt("") would throw. For example, "2"
                                    // shows the result panel, while "" or "N" changes nothing.
                                    if ( ! TextUtils.isEmpty(status) && TextUtils.isDigitsOnly(status)) {
                                        switch (Integer.parseInt(status)) {
                                            // Status 1 shows the entry form with a freshly built
                                            // reason list.
                                            case 1:
                                                mEntryLL.setVisibility(View.VISIBLE);
                                                mResultLL.setVisibility(View.GONE);

                                                // Without objection_cd_list the form is shown with
                                                // an empty spinner, so saving is refused at position
                                                // -1.
                                                if (objectionCodeList != null) {
                                                    // The list is rebuilt from scratch. With three
                                                    // server codes it holds four rows: the placeholder
                                                    // at 0, then the codes at 1 to 3 in server order.
                                                    mSpinnerItemArr.clear();

                                                    // 디폴트 값 넣기
                                                    ObjectionReasonSpinnerItem defaultItem = new ObjectionReasonSpinnerItem();
                                                    defaultItem.objectionReasonCode = "";
                                                    defaultItem.objectionReasonString = getString(R.string.objection_select_reason);
                                                    mSpinnerItemArr.add(defaultItem);

                                                    for (int i = 0; i < objectionCodeList.length(); i++) {
                                                        ObjectionReasonSpinnerItem item = new ObjectionReasonSpinnerItem();
                                                        // getString throws JSONException when "code" or
                                                        // "string" is missing, which ends the handler
                                                        // through the catch below.
                                                        item.objectionReasonCode = objectionCodeList.optJSONObject(i).getString("code");
                                                        item.objectionReasonString = objectionCodeList.optJSONObject(i).getString("string");
                                                        mSpinnerItemArr.add(item);
                                                    }
                                                    mReasonSpinnerAdapter.notifyDataSetChanged();
                                                } else {
                                                    ULog.e("이의신청 상태 획득 통신 실패, objection_cd_list 데이터가 없다.");
                                                }
                                                break;
                                            // Statuses 2 and 3 both show the read-only result
                                            // panel and differ only in the status text.
                                            case 2:
                                            case 3:
                                                mEntryLL.setVisibility(View.GONE);
                                                mResultLL.setVisibility(View.VISIBLE);

                                                // Maps each reason code to its label so that the
                                                // stored objection_cd can be shown as readable text.
                                                // The map stays empty when the list is missing.
                                                HashMap<String, String> codeStringMap = new HashMap<>();
                                                if (objectionCodeList != null) {
                                                    for (int i = 0; i < objectionCodeList.length(); i++) {
                                                        codeStringMap.put(objectionCodeList.optJSONObject(i).getString("code")
                                                                , objectionCodeList.optJSONObject(i).getString("string"));
                                                    }
                                                }

                                                String objectionCd = value.optString("objection_cd");
                                                String objectionDetail = value.optString("objection_detail");
                                                String objectionReply = value.optString("objection_reply");

                                                // CommonUtil turns the numeric status, 2 or 3 here,
                                                // into display text.
                                                mResultStatusEt.setText(CommonUtil.getStringFromObjectionCode(getContext()
                                                        , Integer.parseInt(status)));

                                                if ( ! TextUtils.isEmpty(objectionCd)) {
                                                    mResultReasonEt.setText(codeStringMap.get(objectionCd));
                                                }
                                                // optString returns the text "null" when the JSON
                                                // value is null, so that case is blanked instead of
                                                // showing the word null.
                                                if (objectionDetail != null && objectionDetail.equalsIgnoreCase("null")) {
                                                    mResultReasonContentsEt.setText("");
                                                } else if (objectionDetail == null) {
                                                    mResultReasonContentsEt.setText("");
                                                } else {
                                                    mResultReasonContentsEt.setText(objectionDetail);
                                                }
                                                if (objectionReply != null && objectionReply.equalsIgnoreCase("null")) {
                                                    mResultResultContentsEt.setText("");
                                                } else if (objectionReply == null) {
                                                    mResultResultContentsEt.setText("");
                                                } else {
                                                    mResultResultContentsEt.setText(objectionReply);
                                                }
                                                break;
                                            // Any other status leaves both layouts as they were
                                            // inflated.
                                            default:
                                                break;
                                        }
                                    }
                                    break;
                                case 2:
                                    say(getString(R.string.network_error));
                                    Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                                    ULog.e("[오류] 이의신청 상태 획득 통신 실패");
                                    break;
                                default:
                                    break;
                            }
                        } catch (Exception e) {
                            // Exceptions are only logged here; the user sees no message.
                            ULog.e("[오류] 이의신청 상태 획득 예외 발생 : " + e.getMessage());
                        } finally {
                            // Closes the dialog on every path, including the early return and the
                            // token case.
                            dismissLoadingDialog();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Same redirect handling as the save request, but the detail request is
                        // sent again instead.
                        dismissLoadingDialog();
                        // redirect 처리
                        if (error != null && error.networkResponse != null) {
                            if (error.networkResponse.statusCode >= 300 && error.networkResponse.statusCode < 400) {
                                String newURL = error.networkResponse.headers.get("Location");
                                ULog.e("Location : " + newURL);

                                String redirectUrl = resolveRedirectUrl(requestUrl, newURL);
                                if (redirectUrl != null) {
                                    requestObjectionDetail(redirectUrl);
                                    return;
                                }
                            }
                        }

                        showAlertDialog(getString(R.string.network_error) + " : " + error.getMessage(), false, false);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                // Unlike the save request, this sends the objection_status taken from the detail
                // item and no reason fields.
                Map<String, String> params = new HashMap<>();
                params.put("token", UserInformation.getInstance(getContext()).getToken());
                params.put("lno", String.valueOf(mLecItem.lecture_no));
                params.put("cno", mLecDetailItem.class_no);
                params.put("lecture_week", String.valueOf(mLecDetailItem.lecture_week));
                params.put("objection_status", mLecDetailItem.objection_status);
                params.put("user_type", "S");
                params.put("locale", CommonUtil.getDeviceLanguage(getContext()));
                return params;
            }
        };
        stringRequest.setRetryPolicy(mPolicy);
        mRequestQueue.add(stringRequest);
    }

    /**
     * Token 무효화처리
     */
    private void tokenInvalidProc() {
        // Order: announce, close the dialog, clear the stored user data and last update date, open
        // registration, then finish this activity.
        say(getString(R.string.error_api_tokeninvalid));

        dismissLoadingDialog();

        UserInformation.getInstance(getContext()).clearData();
        // Setting the date to null discards the stored last-update time along with the user data.
        Setting.getInstance(getContext()).setLastUpdateDate(null);

        Intent intent = new Intent(getContext(), RegistStudActivity.class);
        // 스택상에 중복실행을 제거하기 위한 조작들을 넣는다.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // CLEAR_TASK removes every activity in the task, so back navigation cannot return to this
        // screen.
        startActivity(intent);

        getActivity().finish();
    }

    /**
     * redirect 대상 URL을 원래 요청과 같은 호스트로 한정하여 반환한다.
     */
    private static String resolveRedirectUrl(String baseUrl, String location) {
        // Returns null for every rejection, and callers treat null as a reason to show the network
        // error.
        if (baseUrl == null || location == null) {
            return null;
        }
        try {
            URL base = new URL(baseUrl);
            // A relative Location such as /a/b.do is resolved against the base and keeps its
            // scheme, host and port.
            URL target = new URL(base, location);
            String protocol = target.getProtocol();
            // Any scheme other than http or https is refused.
            if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
                return null;
            }
            // An https request is never redirected to plain http, though http may move up to
            // https.
            if ("https".equalsIgnoreCase(base.getProtocol()) && !"https".equalsIgnoreCase(protocol)) {
                return null;
            }
            // Hosts are compared case-insensitively; ports are not compared.
            if (!base.getHost().equalsIgnoreCase(target.getHost())) {
                return null;
            }
            return target.toString();
        } catch (MalformedURLException e) {
            // An unparsable base URL or Location is treated the same as a rejected redirect.
            return null;
        }
    }

    /**
     * 실행중인 ProgressDialog를 닫는다.
     */
    private void dismissLoadingDialog() {
        // Can be called more than once, because the isShowing check makes later calls do nothing.
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }
}
