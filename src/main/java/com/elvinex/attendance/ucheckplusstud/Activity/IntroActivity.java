/*
 * Entry screen that routes NFC launches and prepares the app on normal start. An NFC launch intent
 * is handed straight to the NFC attendance screen. Otherwise the splash is shown, and each resume
 * checks Bluetooth, location providers and runtime permissions. Stored university and user data
 * then decide between university registration, student registration and a token refresh. The
 * refresh goes through Volley, and its listeners post result codes to mInitHandler, which shows
 * messages, forces a new login, moves on to the fingerprint or attendance screen, or offers a
 * retry dialog.
 */
package com.elvinex.attendance.ucheckplusstud.Activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.elvinex.attendance.ucheckplusstud.Bluetooth.BluetoothHelper;
import com.elvinex.attendance.ucheckplusstud.Gcm.MyFirebaseMessagingService;
import com.elvinex.attendance.ucheckplusstud.Model.Setting;
import com.elvinex.attendance.ucheckplusstud.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud.R;
import com.elvinex.attendance.ucheckplusstud.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud.Util.RootUtil;
import com.elvinex.attendance.ucheckplusstud.Util.ULog;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Uses mRequestQueue, mPolicy, say, getContext and disableDrawer from BaseFragmentActivity, and
 * replaces the inherited queue and retry policy in onCreate.
 */
public class IntroActivity extends BaseFragmentActivity {

    // 기능적 변수
    private Context mContext;
    /**
     * Becomes true when the first result for PERMISSION_REQ_CODE arrives. After that,
     * demandPermission stops asking and later results are ignored, so each instance of this screen
     * asks at most once.
     */
    private boolean mCheckPermission;

    // 눈으로 보는 변수
    private RelativeLayout mSplashRL;
    /**
     * Permission explanation panel, shown in place of the splash when checkIfAlreadyhavePermission
     * fails.
     */
    private LinearLayout mRuntimePermissionLL;
    private Button mRuntimePermissionDemandBtn;

    /**
     * Built once per process when the class loads, so its list reflects the device's SDK level and
     * does not change afterwards.
     */
    public static Permission permission = new Permission();

    /**
     * Matched in onRequestPermissionsResult to pick out the answer to demandPermission's request.
     */
    private final int PERMISSION_REQ_CODE = 1818;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String action = getIntent().getAction();
        // Any of the three NFC discovery actions forwards the tag. Every other action, including
        // the launcher's, takes the normal start path.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action) || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action) || NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
            // NFC 어댑터를 통한 TAG 진입.
            String nfcMac            = CommonUtil.getNfcMAC(getIntent());
            ULog.e("NFC에 의한 실행, MAC : " + nfcMac);
            Tag nfcTag               = getIntent().getParcelableExtra(NfcAdapter.EXTRA_TAG);

            Intent intent            = new Intent(getContext(), NFCAttendanceActivity.class);
            String tagID             = CommonUtil.getNfcTag(getIntent(), nfcTag);
            // With CLEAR_TOP and SINGLE_TOP together, an NFCAttendanceActivity already in the task
            // is reused through onNewIntent, and the screens above it are removed.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("NFC_MAC",  nfcMac);
            intent.putExtra("NFC_TAG",  tagID);
            ULog.e("TAG 데이터 : " + tagID);
            // A tag without NDEF support (reached through the tech or tag action) has no NDEF type.
            Ndef ndef                = Ndef.get(nfcTag);
            intent.putExtra("NFC_TYPE", ndef != null ? ndef.getType() : null);
            startActivity(intent);
            // Finishing inside onCreate skips onStart and onResume, so the Bluetooth and
            // permission flow never runs for an NFC launch. The return also skips the layout and
            // queue setup below.
            finish();
            return;
        } else {
            ULog.i("통상 실행.");
            setContentView(R.layout.intro);
        }
        say(getResources().getString(R.string.tts_ucheck_start));

        // Must be set here, because onResume, the dialogs and mInitHandler all use mContext.
        mContext = this;
        disableDrawer();

        // 서버 요청 큐 생성 (the base's queue is stopped before this one replaces it)
        mRequestQueue.stop();
        mRequestQueue = Volley.newRequestQueue(mContext);
        // 10000 ms timeout, zero retries and backoff multiplier 1, so each refresh request is sent
        // once. A failure goes straight to the error listener.
        mPolicy = new DefaultRetryPolicy(SOCKET_TIMEOUT, 0, 1f);

        mSplashRL = findViewById(R.id.splash_intro_rl);
        mRuntimePermissionLL = findViewById(R.id.runtime_permission_introduce_ll);
        mRuntimePermissionDemandBtn = findViewById(R.id.runtime_permission_introduce_btn);
        mRuntimePermissionDemandBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                demandPermission();
            }
        });

        // Records whether Bluetooth was on at launch. This happens before onResume's
        // startBluetoothCheck can switch the adapter on.
        if(BluetoothHelper.getInstance().bluetoothIsEnabled()) {
            Setting.getInstance(this).setLastBluetoothState(true);
        } else {
            Setting.getInstance(this).setLastBluetoothState(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so the whole chain repeats after the permission dialog, the app
        // settings screen or the location settings screen closes. A false result means the adapter
        // could not be enabled, and the only way out of the dialog is closing the screen.
        if(startBluetoothCheck()) {
            ULog.i("블루투스가 꺼져 있으면 켠다.");

            // Location permission and provider checks apply from API 23 onward. Older devices skip
            // straight to the login decision.
            if(android.os.Build.VERSION.SDK_INT >= 23) {
                ULog.i("6.0버전 이상이므로 GPS 위치권한도 체크");
                checkGPSStatus();
            } else {
                initProcFinished();
            }
        } else {
            ULog.e("[오류] 블루투스 체크 실패. 블루투스 체크 실패 안내 팝업 출력");
            AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
            dialog.setCancelable(false);
            dialog.setTitle(getString(R.string.dialog_tag));
            dialog.setMessage(getString(R.string.bluetooth_init_failed));
            dialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            // Skips showing the dialog when the activity is already finishing, where the window
            // may no longer be usable.
            if(!isFinishing()) dialog.show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_REQ_CODE: {
                // A single denied entry shows a toast, opens this app's details page in system
                // settings and closes the screen. The remaining results are not inspected.
                if(!mCheckPermission) {
                    mCheckPermission = true;
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            Toast.makeText(mContext, getString(R.string.reject_permission_error), Toast.LENGTH_LONG).show();

                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                            startActivity(intent);
                            finish();
                            return;
                        }
                    }

                    // onResume, which follows the permission screen, goes on from here.
                    ULog.i("6.0+ 런타임 요청 권한 상태 허용됨 확인");
                }
            }
        }
    }

    /**
     * Adds up checkSelfPermission for every entry. PERMISSION_GRANTED is 0 and PERMISSION_DENIED
     * is -1, so the sum equals 0 times the count only when all are granted. For example, with five
     * entries and one denied, the sum is -1 and the method returns false. Below API 23,
     * permissions are granted at install and the method returns true.
     */
    private boolean checkIfAlreadyhavePermission() {
        if(android.os.Build.VERSION.SDK_INT >= 23) {
            int result = 0;

            for(int i = 0; i< permission.toArray().length; i++) {
                result += ContextCompat.checkSelfPermission(this, permission.toArray()[i]);
            }

            if (result == PackageManager.PERMISSION_GRANTED*permission.toArray().length) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }

    }

    private void initProcFinished() {
        ULog.i("처리 완료. 홈 화면으로 이동.");
        // Clears the stored Bluetooth MAC address before any navigation from this screen.
        Setting.getInstance(this).setBluetoothMacAddress(null);

        // 로그인 정보가 있으면 토큰 갱신, 없으면 학생등록 화면
        UniversityInformation univ  = UniversityInformation.getInstance(this);
        String univCode             = univ.getUniversityCode();
        String univName             = univ.getUniversityName();
        String univURL              = univ.getUniversityUrl();
        // All three university values must be non-empty to count as registered. For example, a
        // stored code and name with an empty URL clear the university data and open university
        // registration.
        if(!TextUtils.isEmpty(univCode) && !TextUtils.isEmpty(univName) && !TextUtils.isEmpty(univURL)) {
            if(checkAuth()) {
                ULog.i("사용자 정보 존재 확인됨. 토큰 갱신 시도.");
                // The refresh endpoint path is appended to the stored university URL. The response
                // decides the next screen through mInitHandler.
                requestRefreshToken(UniversityInformation.getInstance(getContext()).getUniversityUrl() + "/sacApp2/refreshToken.do", getContext());
            } else {
                ULog.i("사용자 정보 없음, 학생등록 화면으로 이동.");
                startActivity(new Intent(this, RegistStudActivity.class));
                finish();
            }
        } else {
            univ.clearData();
            startActivity(new Intent(this, RegistUnivActivity.class));
            finish();
        }
    }

    private void demandPermission() {
        // The request is only made on API 23 or later, and only until the first result has set
        // mCheckPermission. Later taps on the button do nothing.
        if(android.os.Build.VERSION.SDK_INT >= 23 && !mCheckPermission) {
            ActivityCompat.requestPermissions(this, permission.toArray(), PERMISSION_REQ_CODE);
        }
    }

    private void checkGPSStatus() {
        ULog.i("문제 단말 여부 : " + CommonUtil.checkDeviceHasGPSIssue());
        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        // The warning appears only when the GPS and network providers are both off, and the device
        // is either flagged by CommonUtil.checkDeviceHasGPSIssue or runs API 26 or later. With
        // either provider on, the flow moves to the permission check.
        if(((CommonUtil.checkDeviceHasGPSIssue() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && ((!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) && (!lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))))) {
            openGPSWarningDialog();
        } else {
            if(android.os.Build.VERSION.SDK_INT >= 23) {
                if(checkIfAlreadyhavePermission()) {
                    initProcFinished();
                } else {
                    // Swaps the splash for the permission panel. Its button calls
                    // demandPermission, and the resume after the system dialog re-checks.
                    mSplashRL.setVisibility(View.GONE);
                    mRuntimePermissionLL.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Retry re-runs checkGPSStatus without leaving the screen. Settings opens the location
     * settings, and the resume on return re-runs onResume's chain. Close ends the screen.
     */
    private void openGPSWarningDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getString(R.string.dialog_tag));
        dialog.setMessage(getString(R.string.turnoff_gps_feature));
        dialog.setCancelable(false);
        dialog.setPositiveButton(getString(R.string.retry_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                checkGPSStatus();

            }
        });
        dialog.setNeutralButton(getString(R.string.pref_btn), new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        dialog.setNegativeButton(getString(R.string.close_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        if(!isFinishing()) dialog.show();
    }

    private boolean startBluetoothCheck() {
        // Returns true when Bluetooth is already on. It returns false only when an attempt to
        // enable the adapter was made and enableBluetoothAdapter reported failure.
        if(!BluetoothHelper.getInstance().bluetoothIsEnabled()) {
            ULog.i("블루투스 상태가 꺼져있어서 켬.");
            // On API 31 and above, the adapter cannot be switched on without BLUETOOTH_CONNECT. The
            // check goes on to the permission request, and the resume after the grant switches it on.
            if (android.os.Build.VERSION.SDK_INT >= 31 &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                return BluetoothHelper.getInstance().enableBluetoothAdapter();
            }
        } else {
            return true;
        }
    }

    /**
     * A stored user counts as logged in only when name, token and student number are all
     * non-empty. Missing any one sends the user to student registration.
     */
    private boolean checkAuth() {
        UserInformation user    = UserInformation.getInstance(this);
        String name             = user.getStudentName();
        String token            = user.getToken();
        String sno              = user.getsNumber();
        return (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(token) && !TextUtils.isEmpty(sno));
    }

    private void checkFingerprint() {
        ULog.i("지문 인증 여부 확인");
        String fingerprintUseYN = UniversityInformation.getInstance(getContext()).getFingerprintUseYN();
        // Only a stored value of "Y", in any case, sends the flow to the fingerprint step through
        // handler message 3. Empty or any other value opens AttendanceCheckActivity directly.
        if(!TextUtils.isEmpty(fingerprintUseYN) && fingerprintUseYN.equalsIgnoreCase("Y")) {
            ULog.e("지문 인증 필요.");
            mInitHandler.sendEmptyMessage(3);
        } else {
            ULog.e("지문 인증 불필요");
            startActivity(new Intent(this, AttendanceCheckActivity.class));
            finish();
        }
    }

    /**
     * Runtime permissions requested and checked by this screen, fixed at construction by SDK
     * level.
     */
    public static class Permission {
        List<String> permissions;

        Permission() {
            permissions = new ArrayList<>(Arrays.asList(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.READ_PHONE_STATE
            ));

            // API 31 (S) and above adds the Bluetooth scan and connect permissions, which
            // startBluetoothCheck also relies on.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                permissions.add(Manifest.permission.BLUETOOTH_SCAN);
                permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
            }

            // API 33 (TIRAMISU) and above asks for notifications instead of the storage pair. For
            // example, an API 33 device gets five entries, and an API 29 device gets four:
            // location, phone state and both storage permissions.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                permissions.add(Manifest.permission.POST_NOTIFICATIONS);
            } else {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }

        /**
         * Returns a new array on every call. checkIfAlreadyhavePermission calls it on each loop
         * pass.
         */
        public String[] toArray() {
            String[] permission = new String[permissions.size()];
            permissions.toArray(permission);
            return permission;
        }
    }

    /**
     * Created with the no-argument constructor during construction of the activity, so it is bound
     * to the looper of the thread that creates the activity. For codes 0, 1 and 2, msg.what is the
     * server's result value. Code 3 is the fingerprint step, and code 4 is a network or parse
     * failure.
     */
    private Handler mInitHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0: {
                    // The text comes from the reply's "value" field. It is turned into a message
                    // resource and shown as a toast.
                    String res = (String)msg.obj;
                    if(!TextUtils.isEmpty(res)) {
                        Toast.makeText(mContext, CommonUtil.getResultMsgResFromResultString(res, mContext), Toast.LENGTH_SHORT).show();
                        // An invalid refresh token clears the stored user and the last update
                        // date and opens the login in a new task that replaces the whole back stack.
                        if(res.equalsIgnoreCase("error.api.tokeninvalid")) {
                            // 갱신토큰 무효인 경우 사용자 정보를 비우고 학생등록으로 이동한다.
                            ULog.i("토큰 무효, 재로그인 필요");
                            UserInformation.getInstance(mContext).clearData();
                            Setting.getInstance(mContext).setLastUpdateDate(null);
                            Intent intent = new Intent(mContext, RegistStudActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        }
                    }
                    // Runs for every code 0 message, whether or not the login screen was opened.
                    finish();
                }
                break;
                case 1: {
                    // 토큰 갱신 성공
                    checkFingerprint();
                }
                break;
                case 2: {
                    String res = (String)msg.obj;
                    // Any server result of 2 closes the screen after an optional toast, without
                    // changing stored data.
                    if(!TextUtils.isEmpty(res)) Toast.makeText(mContext, CommonUtil.getResultMsgResFromResultString(res, mContext), Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
                case 3: {
                    // 지문 인증 단계
                    Intent intent = new Intent(IntroActivity.this, FingerPrintCheckActivity.class);
                    // Tells the fingerprint screen which screen to open after a successful check.
                    intent.putExtra("NEXT_ACTIVITY_ID", "HOME");
                    startActivity(intent);
                    finish();
                }
                break;
                // Retry dialog for failed or unreadable refresh replies. Ignore continues to
                // checkFingerprint with the user data already stored. Retry sends the same refresh
                // again. Close ends the screen.
                case 4: {
                    say(getString(R.string.error_cont_ignore));
                    Context context = getContext();
                    AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                    dialog.setCancelable(false);
                    dialog.setTitle(getString(R.string.dialog_tag));
                    dialog.setMessage(getString(R.string.error_cont_ignore));
                    dialog.setPositiveButton(getString(R.string.ignore), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            say(getString(R.string.ignore));
                            checkFingerprint();
                        }
                    });
                    dialog.setNeutralButton(getString(R.string.retry_btn), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String univURL = UniversityInformation.getInstance(IntroActivity.this.getContext()).getUniversityUrl();
                            String apiUrl = "/sacApp2/refreshToken.do";
                            requestRefreshToken(univURL + apiUrl, IntroActivity.this.getContext());
                        }
                    });
                    dialog.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            say(getString(R.string.close));
                            finish();
                        }
                    });
                    if(!isFinishing()) {
                        dialog.show();
                    } else {
                        // When the activity is already finishing, the dialog is skipped and finish
                        // is called again.
                        finish();
                    }
                }
                break;
                // Server results other than 0, 1 and 2 arrive here and simply close the screen.
                // The "error" text attached to the message is not shown.
                default: {
                    finish();
                }
                break;
            }
        }
    };

    /**
     * Socket timeout in milliseconds, used by the retry policy built in onCreate.
     */
    protected final int SOCKET_TIMEOUT = 10000;

    /**
     * Posts the stored token to the refresh endpoint and reads a JSON reply with an integer
     * "result" and a "value". The listeners report back only by posting to mInitHandler. The error
     * listener may call this method again with a redirect target.
     */
    private synchronized void requestRefreshToken(String targetUrl, final Context context) {
        StringRequest request = new StringRequest(Request.Method.POST, targetUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    ULog.i("responseRefreshToken : " + response);

                    if (!TextUtils.isEmpty(response)) {
                        JSONObject jsonRoot = new JSONObject(response);
                        // optInt returns 0 when "result" is missing or not a number, so such a
                        // reply takes the failure path of case 0.
                        int requestResult = jsonRoot.optInt("result");
                        JSONObject jsonValue = jsonRoot.optJSONObject("value");
                        switch (requestResult) {
                            case 1: {
                                // If "value" is missing, jsonValue is null and the exception here
                                // is caught below, which shows the retry dialog.
                                String token = jsonValue.optString("token");
                                String role = jsonValue.optString("role");

                                String user_id = jsonValue.optString("user_id");
                                String user_nm = jsonValue.optString("user_nm");
                                String user_no = jsonValue.optString("user_no");
                                String carrier_check = jsonValue.optString("carrier_check");

                                // 학번 및 토큰 값 세팅
                                UserInformation user = UserInformation.getInstance(mContext);
                                user.setToken(token);
                                user.setRole(role);

                                user.setUserID(user_id);
                                user.setsNumber(user_no);
                                user.setStudentName(user_nm);
                                user.setCarrierCheck(carrier_check);

                                // 토큰 리프레시가 완료되면 push 등록도 같이 진행.
                                MyFirebaseMessagingService.sendRegistrationToServerIfNeeded(getContext());

                                // 강의년도 및 학기 정보 초기화
                                UserInformation.getInstance(getContext()).setLastLectureYear("");
                                UserInformation.getInstance(getContext()).setLastLectureTerm("");

                                // Delays the success message by one second, so the next screen
                                // opens only after that delay.
                                mInitHandler.sendEmptyMessageDelayed(requestResult, 1000);
                            }
                            break;
                            case 2: {
                                // For codes 0 and 2, the reply's "value" is read as text and
                                // carried in msg.obj for the handler's toast.
                                mInitHandler.sendMessage(Message.obtain(mInitHandler, requestResult, jsonRoot.optString("value")));
                            }
                            break;
                            case 0: {
                                // 실패. 메시지 호출에 대한 정보 변수와 함께 핸들러 콜.
                                mInitHandler.sendMessage(Message.obtain(mInitHandler, requestResult, jsonRoot.optString("value")));
                            }
                            break;
                            default: {
                                ULog.e("[오류] 알수없는 결과코드 : " + jsonRoot.optString("value"));
                                mInitHandler.sendMessage(Message.obtain(mInitHandler, requestResult, "error"));
                            }
                        }
                    } else {
                        // An empty reply body is treated like a failed request and opens the retry
                        // dialog.
                        mInitHandler.sendEmptyMessage(4);
                    }
                } catch (Exception e) {
                    // A malformed reply is handled as a network failure.
                    ULog.e("responseRefreshToken : " + e.getMessage());
                    mInitHandler.sendEmptyMessage(4);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String redirectUrl = null;
                // Only a 3xx status with a Location header is considered a redirect. Everything
                // else, or a target that resolveRedirectUrl rejects, produces a toast and the
                // retry dialog one second later.
                if(error != null && error.networkResponse != null && error.networkResponse.statusCode >= 300 && error.networkResponse.statusCode < 400 && error.networkResponse.headers != null) {
                    String afterUrl = error.networkResponse.headers.get("Location");
                    ULog.e("Location : " + afterUrl);
                    redirectUrl = resolveRedirectUrl(targetUrl, afterUrl);
                }
                if(redirectUrl != null) {
                    // The redirect target is sent as a new request with the same parameters, read
                    // again from storage at send time.
                    requestRefreshToken(redirectUrl, context);
                } else {
                    Toast.makeText(getContext(), error.toString(), Toast.LENGTH_LONG).show();
                    mInitHandler.sendEmptyMessageDelayed(4, 1000);
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> parameters = new HashMap<>();
                String token = UserInformation.getInstance(context).getToken();
                // Sent as "Y" or "N" according to RootUtil.isDeviceRooted.
                String isRooted = RootUtil.isDeviceRooted() ? "Y" : "N";
                parameters.put("token",        token);
                parameters.put("is_rooted",     isRooted);
                parameters.put("locale",        CommonUtil.getDeviceLanguage(getContext()));

                return  parameters;
            }
        };
        request.setRetryPolicy(mPolicy);
        mRequestQueue.add(request);
    }

    /**
     * Resolves a Location header against the URL that produced it, so a relative value such as
     * /next keeps the original scheme and host. The target must have the same host, compared
     * without regard to case. An https target is always accepted, and an http target only when the
     * original was also http, so an https request is never moved to http. Empty input, unparsable
     * input, or a target without a host returns null.
     */
    private static String resolveRedirectUrl(String fromUrl, String location) {
        if (TextUtils.isEmpty(fromUrl) || TextUtils.isEmpty(location)) return null;
        try {
            URI from = new URI(fromUrl);
            URI to = from.resolve(location.trim());
            String fromHost = from.getHost();
            if (fromHost == null || !fromHost.equalsIgnoreCase(to.getHost())) return null;
            String toScheme = to.getScheme();
            if ("https".equalsIgnoreCase(toScheme)
                    || ("http".equalsIgnoreCase(toScheme) && "http".equalsIgnoreCase(from.getScheme()))) {
                return to.toString();
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }
}
