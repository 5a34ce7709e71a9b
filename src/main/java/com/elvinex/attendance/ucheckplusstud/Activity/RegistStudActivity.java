/*
 * Signs a student in against the registered university's server and then routes to the next
 * screen. onCreate first sends the user to university registration when no university URL is
 * stored. Otherwise the login button checks the input, shows a progress dialog and calls
 * requestLogin. A successful reply stores the token and profile in UserInformation. The flow then
 * passes through the optional auth-code dialog and ends in checkFingerprint, which opens the
 * fingerprint or attendance screen and closes this one.
 */
package com.elvinex.attendance.ucheckplusstud.Activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elvinex.attendance.ucheckplusstud.Gcm.MyFirebaseMessagingService;
import com.elvinex.attendance.ucheckplusstud.Model.Setting;
import com.elvinex.attendance.ucheckplusstud.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud.R;
import com.elvinex.attendance.ucheckplusstud.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud.Util.ULog;
import com.elvinex.attendance.ucheckplusstud.View.AttendDialog.LoginAuthCheckingDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Student sign-in screen; the target of every sign-out and invalid token.
 */
public class RegistStudActivity extends BaseFragmentActivity {

    private EditText mIdEt;
    private EditText mPwdEt;
    /**
     * Created on each login tap and dismissed by both request listeners, so it must exist before
     * requestLogin is called.
     */
    private ProgressDialog mLoadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No user is signed in yet, so the drawer and the user bars are hidden.
        disableDrawer();
        setStudentInfoBarVisibility(View.GONE);
        setBottomBarVisibility(View.GONE);

        // The login URL is built from the university URL, so without one the user is sent to
        // choose a university and this screen ends before inflating anything.
        if (TextUtils.isEmpty(UniversityInformation.getInstance(this).getUniversityUrl())) {
            startActivity(new Intent(this, RegistUnivActivity.class));
            finish();
            return;
        }

        getLayoutInflater().inflate(R.layout.regist_stud_activity, mMainFrameLayout);
        mIdEt = findViewById(R.id.regist_stud_id_et);
        mPwdEt = findViewById(R.id.regist_stud_pwd_et);
        findViewById(R.id.regist_stud_login_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id is trimmed, but the password is not, so any spaces around it are sent as
                // typed.
                String id = mIdEt.getText().toString().trim();
                String pwd = mPwdEt.getText().toString();
                // Both fields must be non-empty; otherwise the warning is passed to say and
                // toasted, and no request is made.
                if (TextUtils.isEmpty(id) || TextUtils.isEmpty(pwd)) {
                    say(getString(R.string.regist_stud_input_empty));
                    Toast.makeText(getContext(), getString(R.string.regist_stud_input_empty), Toast.LENGTH_SHORT).show();
                    return;
                }
                mLoadingDialog = ProgressDialog.show(getContext(), getString(R.string.loading), getString(R.string.system_in_request));
                requestLogin(id, pwd);
            }
        });
    }

    private void requestLogin(final String id, final String pwd) {
        String url = UniversityInformation.getInstance(this).getUniversityUrl() + "/sacApp2/login.do";
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                mLoadingDialog.dismiss();
                try {
                    JSONObject jsonRoot = new JSONObject(response);
                    // On failure the result code arrives in value and is turned into a localised
                    // message; nothing is stored and the form stays for another try.
                    if (jsonRoot.optInt("result") != 1) {
                        String msg = CommonUtil.getResultMsgResFromResultString(jsonRoot.optString("value"), getContext());
                        say(msg);
                        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Throws before anything is stored if value is not an object; the fields after
                    // it use optString, so missing ones do not stop the login.
                    JSONObject jsonValue = jsonRoot.getJSONObject("value");
                    UserInformation user = UserInformation.getInstance(getContext());
                    user.setToken(jsonValue.optString("token"));
                    user.setRole(jsonValue.optString("role"));
                    user.setUserID(jsonValue.optString("user_id"));
                    user.setsNumber(jsonValue.optString("user_no"));
                    user.setStudentName(jsonValue.optString("user_nm"));
                    user.setCarrierCheck(jsonValue.optString("carrier_check"));
                    MyFirebaseMessagingService.sendRegistrationToServerIfNeeded(getContext());
                    // The last lecture year and term are reset to empty for this new sign-in.
                    user.setLastLectureYear("");
                    user.setLastLectureTerm("");
                } catch (Exception e) {
                    ULog.e("login response : " + e.getMessage());
                    showAlertDialog(getString(R.string.dialog_tag), getString(R.string.network_error), false, false);
                    return;
                }

                // The university's settings choose the next step. With auth-code use set to Y the
                // auth-code dialog must pass first; otherwise the flow goes straight to
                // checkFingerprint.
                if ("Y".equalsIgnoreCase(UniversityInformation.getInstance(getContext()).getAuthcodeUseYN())) {
                    checkAuthCode();
                } else {
                    checkFingerprint();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The progress dialog is also dismissed on transport failure, which leaves the
                // form ready for another attempt.
                mLoadingDialog.dismiss();
                showAlertDialog(getString(R.string.dialog_tag), getString(R.string.network_error) + " : " + error.getMessage(), false, false);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Besides the credentials, the device's Android ID from Setting and the device
                // language are sent as form fields.
                Map<String, String> parameters = new HashMap<>();
                parameters.put("id", id);
                parameters.put("pwd", pwd);
                parameters.put("device_id", Setting.getInstance(getContext()).getAndroidID());
                parameters.put("locale", CommonUtil.getDeviceLanguage(getContext()));
                return parameters;
            }
        };
        request.setRetryPolicy(mPolicy);
        mRequestQueue.add(request);
    }

    /**
     * Shows the auth-code dialog, whose listener drives the steps. A successful code request
     * switches it to the input view, and a verified code continues to checkFingerprint. Giving up
     * clears the stored user and closes this screen.
     */
    private void checkAuthCode() {
        final LoginAuthCheckingDialog dialog = new LoginAuthCheckingDialog(this);
        dialog.setOnAuthCodeEventListener(new LoginAuthCheckingDialog.OnAuthCodeEventListener() {
            @Override
            public void onFinishApp() {
                // The login is kept only once the phone is verified.
                UserInformation.getInstance(getContext()).clearData();
                dialog.dismiss();
                finish();
            }

            @Override
            public void onReqCodeSuccess() {
                dialog.showInputDialog();
            }

            @Override
            public void onAuthSuccess() {
                dialog.dismiss();
                checkFingerprint();
            }
        });
        dialog.show();
    }

    private void checkFingerprint() {
        Intent intent;
        // With fingerprint use set to Y, the fingerprint screen runs first and is told to continue
        // to HOME; otherwise attendance check opens directly.
        if ("Y".equalsIgnoreCase(UniversityInformation.getInstance(this).getFingerprintUseYN())) {
            intent = new Intent(this, FingerPrintCheckActivity.class);
            intent.putExtra("NEXT_ACTIVITY_ID", "HOME");
        } else {
            intent = new Intent(this, AttendanceCheckActivity.class);
        }
        startActivity(intent);
        // Finishing removes the sign-in screen, so back does not return to it after a successful
        // login.
        finish();
    }
}
