/*
 * Runs the second-step login check: the user asks the school server to issue a code, types it in,
 * and sends it back for verification. The request, retry and login buttons all call
 * requestAuthCode, which POSTs the stored token, device ID and code to the university URL plus a
 * fixed path; an empty code asks for a new code, while a non-empty one asks the server to verify
 * it. The JSON reply is routed to the OnAuthCodeEventListener, to an alert that clears the input,
 * or to a reset that wipes user data and restarts at registration. A three-minute countdown label
 * and one shared loading dialog surround these requests, and showInputDialog swaps the request
 * panel for the input panel.
 */
package com.elvinex.attendance.ucheckplusstud.View.AttendDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elvinex.attendance.ucheckplusstud.Activity.RegistStudActivity;
import com.elvinex.attendance.ucheckplusstud.Model.Setting;
import com.elvinex.attendance.ucheckplusstud.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud.R;
import com.elvinex.attendance.ucheckplusstud.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud.Util.ULog;
import com.elvinex.attendance.ucheckplusstud.View.CustomDialog.BaseRequestableDialog;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 2차 인증코드를 요청하는 다이얼로그
 */
public class LoginAuthCheckingDialog extends BaseRequestableDialog {


    /**
     * Countdown length in milliseconds, reset to three minutes on every startTimer call.
     */
    private long remainTime;

    /**
     * Callbacks out of the dialog: onFinishApp after the user confirms a close, onReqCodeSuccess
     * when the server issues a code, onAuthSuccess when a typed code is accepted. The dialog never
     * dismisses itself on these, so the listener decides what happens next.
     */
    public interface OnAuthCodeEventListener {
        public void onFinishApp();
        public void onReqCodeSuccess();
        public void onAuthSuccess();
    }


    /**
     * The request panel and the input panel live in one layout; showInputDialog hides the first
     * and shows the second.
     */
    private LinearLayout mAuthRequestDialogLL;
    private LinearLayout mAuthInputDialogLL;
    private EditText mAuthInputEt;
    private TextView mAuthInputTimerTv;

    private Button mAuthRequestBtn;
    private Button mAuthClose1Btn;
    private Button mAuthLoginBtn;
    private Button mAuthRequestRetryBtn;
    private Button mAuthClose2Btn;

    /**
     * Kept apart from getContext() because the reset paths cast it to Activity and finish it, so
     * the dialog must be built with an Activity for those paths to work.
     */
    private Context mContext;

    /**
     * Created lazily on first use and then reused by every request.
     */
    private ProgressDialog mLoadingDialog;

    /**
     * At most one live countdown: startTimer cancels the previous one and dismiss cancels the
     * current one.
     */
    private CountDownTimer mTimer;

    /**
     * May be null; every callback is guarded, and with no listener a successful code request also
     * skips restarting the timer.
     */
    private OnAuthCodeEventListener mListener;

    public void setOnAuthCodeEventListener(OnAuthCodeEventListener listener){
        this.mListener = listener;
    }

    public LoginAuthCheckingDialog(Context context) {
        super(context);
        // Must run before setContentView in init, because window features can only be requested
        // before content is set. Making the dialog non-cancelable means back cannot close it; only
        // the close buttons, which go through the listener, lead out.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setCancelable(false);
        this.mContext = context;

        init();
    }

    private void init() {
        // Inflated with no parent, so this one view, holding both panels, becomes the whole
        // content of the dialog.
        View layout = LayoutInflater.from(this.getContext()).inflate(R.layout.login_auth_checking_and_result_dialog, null);
        mAuthRequestDialogLL = (LinearLayout) layout.findViewById(R.id.login_auth_request_dialog_ll);
        mAuthInputDialogLL = (LinearLayout) layout.findViewById(R.id.login_auth_input_dialog_ll);
        mAuthInputEt = (EditText) layout.findViewById(R.id.login_auth_input_et);
        mAuthInputTimerTv = (TextView) layout.findViewById(R.id.login_auth_input_timer_tv);
        mAuthRequestBtn = (Button) layout.findViewById(R.id.login_auth_request_btn);
        mAuthClose1Btn = (Button) layout.findViewById(R.id.login_auth_close_btn);
        mAuthLoginBtn = (Button) layout.findViewById(R.id.login_auth_login_btn);
        mAuthRequestRetryBtn = (Button) layout.findViewById(R.id.login_auth_request_retry_btn);
        mAuthClose2Btn = (Button) layout.findViewById(R.id.login_auth_close2_btn);

        this.setContentView(layout);

        this.bindEvent();

        // The countdown begins when the dialog is built, before any code has been requested, and
        // restarts each time the server confirms a new code.
        startTimer();
    }

    /**
     * Timer 시작
     */
    private void startTimer(){
        // 3 * 60 * 1000 = 180000 ms, so the label counts down from about 2:59.
        remainTime = 3*60*1000;
        // Cancelling first stops an old countdown from writing into the same label alongside the
        // new one.
        if(mTimer != null){
            mTimer.cancel();
            mTimer = null;
            mAuthInputTimerTv.setText("");
        }
        mTimer = new CountDownTimer(remainTime,1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Example: 125000 ms left gives 125 % 60 = 5 seconds and 125000 / 60000 = 2
                // minutes. The "%d:%d" format prints "2:5", with no zero padding.
                int seconds = (int)( millisUntilFinished / 1000) % 60 ;
                int minutes = (int)(( millisUntilFinished / (1000*60 )) % 60);
                mAuthInputTimerTv.setText(String.format("%d:%d",minutes,seconds));
            }
            @Override
            public void onFinish() {
                // Only the label changes at expiry; the login button stays active, and the server
                // reports a stale code as auth_code_timeout.
                mAuthInputTimerTv.setText(getContext().getString(R.string.fingerprint_timeout));
            }
        };
        mTimer.start();
    }

    @Override
    public void dismiss() {
        // The countdown holds this dialog's views: it ends with the dialog.
        if (mTimer != null) {
            mTimer.cancel();
        }
        super.dismiss();
    }

    /**
     * ProgressDialog 보여주기
     */
    private void showLoadingDialog() {
        // Built once with the dialog's context and made non-cancelable, so the user cannot dismiss
        // it while a request is running.
        if (mLoadingDialog == null) {
            mLoadingDialog = new ProgressDialog(mContext);
            mLoadingDialog.setCancelable(false);
            mLoadingDialog.setTitle(mContext.getResources().getString(R.string.loading));
            mLoadingDialog.setMessage(mContext.getResources().getString(R.string.system_in_request));
        }
        // Guarded so that repeated calls while a request is pending do not show it twice.
        if (!mLoadingDialog.isShowing()) mLoadingDialog.show();
    }

    /**
     * ProgressDialog 사라지게하기
     */
    private void dismissLoadingDialog() {
        // Safe to call when nothing is showing, so every response and error path can call it
        // without checking first.
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) mLoadingDialog.dismiss();
    }

    private void bindEvent() {
        // Asks for a new code only after the user confirms in a separate alert.
        mAuthRequestBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(mContext.getString(R.string.dialog_tag));
                builder.setMessage(mContext.getString(R.string.fingerprint_request_authcode_confirm_msg));
                builder.setPositiveButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        showLoadingDialog();

                        // With no university URL stored, no request can be built, so the user data
                        // is cleared and the app goes back to registration.
                        if (TextUtils.isEmpty(UniversityInformation.getInstance(getContext()).getUniversityUrl())) {
                            dismissLoadingDialog();
                            dismiss();
                            UserInformation.getInstance(getContext()).clearData();
                            Intent registIntent = new Intent(getContext(), RegistStudActivity.class);
                            // NEW_TASK with CLEAR_TASK makes registration the only screen in a new
                            // task, so back cannot return to the login flow.
                            registIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            mContext.startActivity(registIntent);
                            ((Activity) mContext).finish();
                            return;
                        }

                        // An empty authCode makes the server treat this as a request to issue a
                        // code, not a check; success is handled in case 1 of the response.
                        requestAuthCode(UniversityInformation.getInstance(getContext()).getUniversityUrl() + "/sacApp2/authCode.do", "");
                    }
                });
                // A null listener just closes the confirmation and leaves the dialog as it was.
                builder.setNegativeButton(mContext.getString(R.string.cancel_btn), null);
                builder.show();
            }
        });
        // Closing never dismisses the dialog directly; after confirmation it only tells the
        // listener through onFinishApp.
        mAuthClose1Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(mContext.getString(R.string.dialog_tag));
                builder.setMessage(mContext.getString(R.string.fingerprint_request_cancel_finish_msg));
                builder.setPositiveButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if(mListener != null){
                            mListener.onFinishApp();
                        }
                    }
                });
                builder.setNegativeButton(mContext.getString(R.string.cancel_btn), null);
                builder.show();
            }
        });
        mAuthLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimmed, so input made only of spaces counts as empty and shows the "enter a
                // code" alert without sending anything.
                String authCode = mAuthInputEt.getText().toString().trim();
                if (!TextUtils.isEmpty(authCode)) {
                    showLoadingDialog();
                    // Unlike the request button, this path does not check for an empty university
                    // URL before building the address.
                    requestAuthCode(UniversityInformation.getInstance(getContext()).getUniversityUrl() + "/sacApp2/authCode.do", authCode);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(mContext.getString(R.string.dialog_tag));
                    builder.setMessage(mContext.getString(R.string.fingerprint_request_authcode_is_empty));
                    builder.setPositiveButton(mContext.getString(R.string.ok), null);
                    builder.show();
                }
            }
        });
        mAuthRequestRetryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(mContext.getString(R.string.dialog_tag));
                builder.setMessage(mContext.getString(R.string.fingerprint_request_authcode_confirm_msg));
                builder.setPositiveButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clears any code typed for the previous issue before a new one is
                        // requested.
                        if(mAuthInputEt != null)
                            mAuthInputEt.setText("");
                        showLoadingDialog();
                        requestAuthCode(UniversityInformation.getInstance(getContext()).getUniversityUrl() + "/sacApp2/authCode.do", "");
                    }
                });
                builder.setNegativeButton(mContext.getString(R.string.cancel_btn), null);
                builder.show();
            }
        });
        // Same confirm-then-onFinishApp behaviour as the first close button, for the input panel.
        mAuthClose2Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(mContext.getString(R.string.dialog_tag));
                builder.setMessage(mContext.getString(R.string.fingerprint_request_cancel_finish_msg));
                builder.setPositiveButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if(mListener != null){
                            mListener.onFinishApp();
                        }
                    }
                });
                builder.setNegativeButton(mContext.getString(R.string.cancel_btn), null);
                builder.show();
            }
        });
    }

    /**
     * 2차 인증요청을 서버에 전송한다.
     * 첫번째 인자는 해당 대학의 인증 URL
     * 두번째 인자는 인증 코드
     *
     * @param url
     * @param authCode
     */
    private void requestAuthCode(final String url, final String authCode) {
        ULog.i("requestAuthCode 시도");
        // Volley delivers both listeners on the main thread, which is why they can touch views and
        // show dialogs directly.
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    ULog.i("requestAuthCode : " + response.toString());
                    if (!TextUtils.isEmpty(response)) {
                        JSONObject object = new JSONObject(response);

                        // optInt returns 0 when "result" is missing or not a number, so such
                        // replies fall into the error branch below.
                        int result = object.optInt("result");
                        switch (result) {
                            case 0: {
                                String resultCd = object.optString("resultCd");
                                // A failure with an empty resultCd shows nothing; the finally
                                // block still hides the loading dialog, and the user stays on the
                                // current panel.
                                if (!TextUtils.isEmpty(resultCd)) {
                                    // An invalid token or a phone that does not match means the
                                    // stored login is no longer usable, so the data is wiped and
                                    // the app restarts at registration. The codes are compared
                                    // case-insensitively.
                                    if ("error.api.tokeninvalid".equalsIgnoreCase(resultCd) ||
                                            "error.api.incorrect_phone".equalsIgnoreCase(resultCd)) {
                                        dismiss();
                                        Toast.makeText(getContext(), CommonUtil.getResultMsgResFromResultString(resultCd, getContext()), Toast.LENGTH_SHORT).show();
                                        UserInformation.getInstance(getContext()).clearData();
                                        Intent registIntent = new Intent(getContext(), RegistStudActivity.class);
                                        registIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        mContext.startActivity(registIntent);
                                        ((Activity) mContext).finish();
                                    } else if ("error.api.auth_code_incorrect".equalsIgnoreCase(resultCd)) {
                                        // A wrong code keeps the dialog open; the input is cleared
                                        // whether the alert is confirmed or cancelled, so the user
                                        // can type the code again.
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                        builder.setTitle(getContext().getString(R.string.dialog_tag));
                                        builder.setMessage(getContext().getString(R.string.fingerprint_input_authcode_incorrect));
                                        builder.setPositiveButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                if(mAuthInputEt != null)
                                                    mAuthInputEt.setText("");
                                            }
                                        });
                                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialogInterface) {
                                                if(mAuthInputEt != null)
                                                    mAuthInputEt.setText("");
                                            }
                                        });
                                        builder.show();
                                    } else if ("error.api.auth_code_timeout".equalsIgnoreCase(resultCd)
                                            || "error.api.no_generated_auth_code".equalsIgnoreCase(resultCd)) {
                                        // An expired code or a missing one is handled like a wrong
                                        // code but with the timeout message, which leaves the
                                        // retry button as the way forward.
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                        builder.setTitle(getContext().getString(R.string.dialog_tag));
                                        builder.setMessage(getContext().getString(R.string.fingerprint_input_authcode_timeout));
                                        builder.setPositiveButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                if(mAuthInputEt != null)
                                                    mAuthInputEt.setText("");
                                            }
                                        });
                                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialogInterface) {
                                                if(mAuthInputEt != null)
                                                    mAuthInputEt.setText("");
                                            }
                                        });
                                        builder.show();
                                    } else {
                                        // Any other failure code is treated as unrecoverable and
                                        // resets the app to registration like the token errors,
                                        // but with a generic network message.
                                        dismiss();
                                        Toast.makeText(getContext(), getContext().getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                                        UserInformation.getInstance(getContext()).clearData();
                                        Intent registIntent = new Intent(getContext(), RegistStudActivity.class);
                                        registIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        mContext.startActivity(registIntent);
                                        ((Activity) mContext).finish();
                                    }
                                }

                            }
                            break;
                            // authCode tells the two request kinds apart: a non-empty code was a
                            // verification, an empty one was a request to issue a code.
                            case 1: {
                                if (!TextUtils.isEmpty(authCode)) {
                                    if(mListener != null){
                                        mListener.onAuthSuccess();
                                    }
                                } else {
                                    if(mListener != null){
                                        // A fresh code gets a fresh three-minute countdown before
                                        // the listener is told, so that it can switch panels.
                                        startTimer();
                                        mListener.onReqCodeSuccess();
                                    }
                                }
                                ULog.e("인증 코드 발급에 성공했습니다.");
                            }
                            break;
                            // Result values other than 0 and 1 are ignored apart from hiding the
                            // loading dialog.
                            default:
                                break;
                        }
                    }
                } catch (Exception e) {
                    // Catches JSON parse failures and anything thrown by the branches above, and
                    // shows the exception text to the user.
                    Toast.makeText(getContext(), getContext().getString(R.string.network_error) + " : " + e.getMessage(), Toast.LENGTH_SHORT).show();
                } finally {
                    // Runs after every reply, including an empty body, so the loading dialog never
                    // outlives a handled response.
                    dismissLoadingDialog();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // 3xx 응답이면 Location 헤더의 주소로 다시 요청한다
                String redirectUrl = null;
                // A 3xx status reaches this listener instead of being followed, so the Location
                // header is read by hand and checked by resolveRedirectUrl.
                if(volleyError.networkResponse != null && volleyError.networkResponse.statusCode >= 300 && volleyError.networkResponse.statusCode < 400){
                    String locationUrl = volleyError.networkResponse.headers.get("Location");
                    ULog.e("Location : " + locationUrl);
                    redirectUrl = resolveRedirectUrl(url, locationUrl);
                }
                if(redirectUrl != null){
                    // The same code is sent again to the new address; the loading dialog stays up
                    // because this path does not dismiss it.
                    requestAuthCode(redirectUrl, authCode);

                } else {
                    // -1 stands for failures with no HTTP response at all, such as a timeout or no
                    // connection.
                    int statusCode = volleyError.networkResponse != null ? volleyError.networkResponse.statusCode : -1;
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(getContext().getString(R.string.dialog_tag));
                    builder.setMessage(getContext().getString(R.string.network_error)+"\n\nSTATUS CODE : "+statusCode+" \n\nMESSAGE : "+volleyError.getMessage());
                    builder.setPositiveButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The loading dialog stays until the error alert is acknowledged; the
                            // alert is non-cancelable so this button is the only way to clear it.
                            dismissLoadingDialog();
                        }
                    });
                    builder.setCancelable(false);
                    builder.show();
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", UserInformation.getInstance(mContext).getToken());
                // The device identifier lets the server check that the token belongs to this
                // phone.
                params.put("mobile_addr", Setting.getInstance(mContext).getAndroidID());

                // A null code is sent as an empty string, which the server reads as a request to
                // issue a code.
                params.put("authCode", (authCode == null ? "" : authCode));

                // Only the parameter names are logged, not the token or the code.
                ULog.e("인증코드 파라메터 : "+params.keySet().toString());
                return params;
            }
        };
        // Timeout and retry settings come from the base dialog, which also owns the queue the
        // request joins.
        request.setRetryPolicy(getRequestPolicy());
        getRequestQueue().add(request);
    }

    /**
     * Returns the absolute redirect target, or null when it must not be followed: a different
     * host, a different port under the same scheme, a scheme change to anything but https, or
     * input that cannot be parsed.
     */
    private static String resolveRedirectUrl(String baseUrl, String location) {
        if (location == null || baseUrl == null) return null;
        try {
            URL base = new URL(baseUrl);
            URL target = new URL(base, location);
            // The host is compared case-insensitively, so a redirect may only stay on the same
            // server name.
            if (!base.getHost().equalsIgnoreCase(target.getHost())) return null;
            if (base.getProtocol().equalsIgnoreCase(target.getProtocol())) {
                int basePort = base.getPort() == -1 ? base.getDefaultPort() : base.getPort();
                int targetPort = target.getPort() == -1 ? target.getDefaultPort() : target.getPort();
                if (basePort != targetPort) return null;
            } else if (!"https".equalsIgnoreCase(target.getProtocol())) {
                return null;
            }
            return target.toString();
        } catch (MalformedURLException e) {
            // Both a bad base URL and an unparsable Location end here, which makes the caller show
            // the error alert instead of redirecting.
            return null;
        }
    }

    /**
     * 입력창 보이게하기
     */
    public void showInputDialog(){
        // Only swaps visibility; it neither requests a code nor restarts the countdown.
        mAuthRequestDialogLL.setVisibility(View.GONE);
        mAuthInputDialogLL.setVisibility(View.VISIBLE);
    }

}
