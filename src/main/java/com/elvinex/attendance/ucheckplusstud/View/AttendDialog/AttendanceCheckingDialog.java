/*
 * Runs one attendance attempt for one lecture inside a dialog and shows the outcome. Construction
 * checks the lecture's settings and the time window, then mDelayHandler waits a second and either
 * starts a fingerprint check or goes straight to doAttendancing, which picks the scan type and
 * targets, builds the scan callback and starts BeaconDiscoveryTask. mBeaconResultHandler takes the
 * scan outcome and posts the found device to the university server. The reply fills the result
 * scene; a network failure instead leads to a time-server query and an optional encrypted local
 * log. dismiss releases the fingerprint listener and the classic-scan receiver.
 */
package com.elvinex.attendance.ucheckplusstud.View.AttendDialog;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.common.io.BaseEncoding;
import com.elvinex.attendance.ucheckplusstud.Activity.RegistStudActivity;
import com.elvinex.attendance.ucheckplusstud.Bluetooth.BluetoothHelper;
import com.elvinex.attendance.ucheckplusstud.DB.AttendFailedLogSQLiteHelper;
import com.elvinex.attendance.ucheckplusstud.Encryption.AESHelper;
import com.elvinex.attendance.ucheckplusstud.Fragment.FingerprintUiHelper;
import com.elvinex.attendance.ucheckplusstud.Model.FoundBluetoothDevices;
import com.elvinex.attendance.ucheckplusstud.Model.IntroInformation;
import com.elvinex.attendance.ucheckplusstud.Model.Setting;
import com.elvinex.attendance.ucheckplusstud.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud.R;
import com.elvinex.attendance.ucheckplusstud.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud.Util.RootUtil;
import com.elvinex.attendance.ucheckplusstud.Util.ULog;
import com.elvinex.attendance.ucheckplusstud.VO_AttendLog.AttendanceLog;
import com.elvinex.attendance.ucheckplusstud.VO_LectureList.AttendanceLectureItem;
import com.elvinex.attendance.ucheckplusstud.View.CustomDialog.BaseRequestableDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The parent supplies getRequestQueue and getRequestPolicy for the Volley requests. The
 * FingerprintUiHelper.Callback methods are how a fingerprint match lets the attempt continue.
 */
public class AttendanceCheckingDialog extends BaseRequestableDialog implements FingerprintUiHelper.Callback {

    /**
     * Milliseconds between init computing the time-window result and mDelayHandler acting on it,
     * so the progress scene stays up for at least this long before fingerprint or scanning starts.
     */
    private final long DIALOG_INIT_DELAY = 1000;//1초

    /**
     * Views of three scenes that the code swaps with setVisibility: progress, fingerprint and
     * result. setPopupData and completeAttendProcessing hide progress and show the result scene.
     */
    private TextView mAttendResultMsgTv, mAttendTimeTv, mAttendStateTv, mLectureNameTv, mAttendAutoAttendMsgTv, mTitleTv;
    private ImageView mResultIconIv;
    private Button mConfirmBtn;
    private LinearLayout mProgressSceneLL, mResultSceneLL, mFingerprintSceneLL;
    private ImageView mFingerprintStateIv;
    private TextView mFingerprintStateTv;

    /**
     * Kept as given to the constructor and cast to Activity for finish, startActivity and
     * runOnUiThread, so the dialog must be built from an Activity context or those casts throw
     * ClassCastException.
     */
    private Context mContext;
    private AttendanceLectureItem mLectureItem;
    /**
     * Plain text that is encrypted into the "memo" request parameter when the scan succeeded; the
     * constructor builds it before init can schedule any request.
     */
    private String mMemo;

    /**
     * Request type from the caller. The value 3 selects the leave window and needs out_check_yn
     * "Y"; 2 selects the start-to-end window; every other value uses the default window. It is
     * also sent as attend_request_type and stored in the failure log.
     */
    private int mAttendType;

    private BluetoothHelper.BluetoothScanCallback mBluetoothCallBack;
    private BluetoothHelper.BluetoothType mBluetoothType;
    private BluetoothHelper mBluetoothHelper;

    /**
     * Synchronized because procTerminalType fills these lists on the main thread while
     * BluetoothHelper reads them on the AsyncTask worker thread; requestAttending and writeLog
     * read the MAC list again for is_correct_mac.
     */
    private List<String> mScanTargetLocalNameArray = Collections.synchronizedList(new ArrayList<String>());
    private List<String> mScanTargetMacAddressArray = Collections.synchronizedList(new ArrayList<String>());

    /**
     * onAttendResult is called for every shown outcome, with -1 from setPopupData, while
     * onAttendProcFinish is called only after a server reply with result 1.
     */
    private OnAttendResultListener mListener;

    private String mTitle;

    /**
     * Callback to the screen that opened the dialog, fired from the main thread when a result
     * scene is filled.
     */
    public interface OnAttendResultListener {
        public void onAttendResult(int attendResult, String lectureNm);

        /**
         * attendRequestType carries the caller's request type and result carries the attend_type
         * from the server reply, so the two can differ.
         */
        public void onAttendProcFinish(int lectureNo, int attendRequestType, int result, int class_no, int cur_week);
    }

    /**
     * Order matters: Bluetooth enabling is requested first, then mMemo is built, then init
     * validates and schedules the attempt. Early failures in init call setPopupData inside this
     * constructor, before setOnAttendResultListener can run, so those failures never reach a
     * listener.
     */
    public AttendanceCheckingDialog(final Context context, String title, AttendanceLectureItem lectureItem, int attendanceType) {
        super(context);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.mContext = context;
        this.mTitle = title;
        this.mAttendType = attendanceType;
        this.mLectureItem = lectureItem;

        mBluetoothHelper = BluetoothHelper.getInstance();

        // Only runs when the adapter is off. On Android 12 and later without BLUETOOTH_CONNECT it
        // shows an alert whose button opens this app's settings page and finishes the Activity;
        // enableBluetoothAdapter is called on every path through this block.
        if (!mBluetoothHelper.bluetoothIsEnabled()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {

                    final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                    alertDialog.setCancelable(false);
                    alertDialog.setTitle(context.getString(R.string.dialog_tag));
                    alertDialog.setMessage(context.getString(R.string.bluetooth_init_failed));
                    alertDialog.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            context.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName())));
                            ((Activity) context).finish();
                        }
                    });

                    // Skips showing the alert while the Activity is finishing, since attaching a
                    // dialog window to an Activity that is going away can throw.
                    if (!((Activity) context).isFinishing()) {
                        alertDialog.show();
                    }
                }
            }

            mBluetoothHelper.enableBluetoothAdapter();
        }

        // Concatenated without separators: user ID "u1", Android ID "ab", lecture_no 12 and
        // class_no 3 give "u1ab123". A null mLectureItem throws NullPointerException here.
        mMemo = UserInformation.getInstance(getContext()).getUserID() + Setting.getInstance(getContext()).getAndroidID() + mLectureItem.lecture_no + mLectureItem.class_no;

        init();
    }

    /**
     * The listener only sees results produced after this call, which covers every result that
     * leaves init through mDelayHandler.
     */
    public void setOnAttendResultListener(OnAttendResultListener listener) {
        ULog.e("출결 리스너 바인드");
        this.mListener = listener;
    }

    /**
     * Builds the view, rejects lectures that cannot take electronic attendance, and for the rest
     * computes the time-window result now and hands it to mDelayHandler for delivery after
     * DIALOG_INIT_DELAY.
     */
    private void init() {

        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.attendance_checking_and_result_dialog, null);

        mTitleTv = contentView.findViewById(R.id.attendance_dialog_title_tv);
        mLectureNameTv = contentView.findViewById(R.id.attendance_check_dialog_result_lecture_nm_tv);
        mAttendTimeTv = contentView.findViewById(R.id.attendance_check_dialog_result_time_tv);
        mAttendStateTv = contentView.findViewById(R.id.attendance_check_dialog_result_state_tv);
        mAttendResultMsgTv = contentView.findViewById(R.id.attendance_check_dialog_result_message_tv);
        mAttendAutoAttendMsgTv = contentView.findViewById(R.id.attendance_check_dialog_auto_attend_message_tv);
        mProgressSceneLL = contentView.findViewById(R.id.attendance_check_dialog_process_ll);
        mResultSceneLL = contentView.findViewById(R.id.attendance_check_dialog_result_ll);
        mResultIconIv = contentView.findViewById(R.id.attendance_check_dialog_result_iv);
        mConfirmBtn = contentView.findViewById(R.id.attendance_check_dialog_close_btn);

        mFingerprintSceneLL = contentView.findViewById(R.id.fingerprint_check_dialog_process_ll);
        mFingerprintStateIv = contentView.findViewById(R.id.fingerprint_icon_attend_iv);
        mFingerprintStateTv = contentView.findViewById(R.id.fingerprint_text_attend_tv);

        // An empty or null title shows as an empty title bar rather than the text "null".
        mTitleTv.setText(TextUtils.isEmpty(mTitle) ? "" : mTitle);

        // Closing goes through the overridden dismiss, so the fingerprint listener and scan
        // receiver are released.
        mConfirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AttendanceCheckingDialog.this.dismiss();
            }
        });

        // The content view is set before validation so that setPopupData below updates views that
        // are already attached.
        this.setContentView(contentView);

        // The size() calls in these log lines need both local_name and b_maddr to be non-null; a
        // null list throws NullPointerException here, before the checks below.
        ULog.e("[출결 가능 여부 검증]-------");
        ULog.e("attend_use_yn : " + mLectureItem.attend_use_yn);
        ULog.e("local_name size : " + mLectureItem.local_name.size());
        ULog.e("mac addr size : " + mLectureItem.b_maddr.size());
        ULog.e("ap_type : " + mLectureItem.ap_type);
        ULog.e("---------------------------");

        // Rejects when attend_use_yn is empty, the literal "null" or anything but "Y" (any case),
        // when neither target list has an entry, or when ap_type is empty or "null". For example,
        // attend_use_yn "y" with one MAC address and ap_type "D" passes.
        if (TextUtils.isEmpty(mLectureItem.attend_use_yn)
                || mLectureItem.attend_use_yn.equalsIgnoreCase("null")
                || !mLectureItem.attend_use_yn.equalsIgnoreCase("Y")
                || (mLectureItem.local_name == null && mLectureItem.b_maddr == null)
                || (mLectureItem.local_name.size() == 0 && mLectureItem.b_maddr.size() == 0)
                || TextUtils.isEmpty(mLectureItem.ap_type)
                || mLectureItem.ap_type.equalsIgnoreCase("null")) {

            // A failure popup with no reverse date, so the time view shows the device's current
            // time.
            setPopupData(R.drawable.x_red, mLectureItem.curriculum_nm,
                    getContext().getString(R.string.error_unable_to_try_electric_attendance) + "\n"
                            + (TextUtils.isEmpty(mTitle) ? "" : "(" + mTitle + ")"),
                    getContext().getString(R.string.error_unable_electric_attendance),
                    null);

            return;
        } else {

            // A leave request (type 3) needs out_check_yn equal to "Y" in any case; empty or any
            // other value ends the attempt here.
            if (mAttendType == 3
                    && (TextUtils.isEmpty(mLectureItem.out_check_yn) || !mLectureItem.out_check_yn.equalsIgnoreCase("Y"))) {
                setPopupData(R.drawable.x_red, mLectureItem.curriculum_nm,
                        getContext().getString(R.string.cannot_leave_attendance_state_tag) + "\n"
                                + (TextUtils.isEmpty(mTitle) ? "" : "(" + mTitle + ")"),
                        getContext().getString(R.string.cannot_leave_attendance_state_message),
                        null);
                return;
            }

        }

        // Computed at construction, so the window is judged at the moment the dialog is built, not
        // when the delayed message is handled.
        final boolean isOkTime = checkAttendTimeRangeIsOK();

        // The boolean is boxed into msg.obj and unboxed by the cast in mDelayHandler; what is
        // always 0 and not read.
        mDelayHandler.sendMessageDelayed(Message.obtain(mDelayHandler, 0, isOkTime), DIALOG_INIT_DELAY);

    }

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the dialog, so
     * construction must happen on a thread with a Looper, normally the main thread.
     */
    final Handler mDelayHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);

            if ((boolean) msg.obj) {

                // Fingerprint is required only when the university setting equals "Y" in any case;
                // null, empty or any other value skips straight to scanning.
                final String needFingerPrintYn = UniversityInformation.getInstance(getContext()).getFingerprintUseYN();
                ULog.e("needFingerPrintYn : " + needFingerPrintYn);

                if (!TextUtils.isEmpty(needFingerPrintYn) && needFingerPrintYn.equalsIgnoreCase("Y")) {
                    ULog.e("지문 인증 필요.");
                    doFingerprintCheck();
                } else {
                    ULog.e("지문 인증 여부 정보가 없거나 지문 인증을 하지 않도록 설정되어 있음.");
                    doAttendancing();
                }

            } else {
                // Outside the window, the attempt ends with an error popup and no scan or request
                // is made.
                setPopupData(R.drawable.x_red, mLectureItem.curriculum_nm,
                        getContext().getString(R.string.error_not_in_lecture_time_range_tag) + "\n"
                                + (TextUtils.isEmpty(mTitle) ? "" : "(" + mTitle + ")"),
                        getContext().getString(R.string.error_not_in_lecture_time_range_message),
                        null);
            }

        }
    };

    /**
     * Changes the ringer only when it is in normal mode; silent and vibrate modes are left as they
     * are. It is called right before every scan starts.
     */
    public void setVibrateMode(){
        AudioManager audioManager = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
        if(audioManager != null && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        }
    }

    /**
     * Called by FingerprintUiHelper on a match, and directly by openAuthCodeRequestDialog, to
     * continue with the Bluetooth scan.
     */
    @Override
    public void onAuthenticated() {
        doAttendancing();
    }

    /**
     * Only logs, so the dialog stays on the fingerprint scene and the attempt continues only if
     * onAuthenticated is called later.
     */
    @Override
    public void onError() {
        ULog.e("지문 인식 실패.");
    }

    /*----------------------- 지문 인식 -----------------------*/

    private FingerprintManager.CryptoObject mCryptoObject;
    /**
     * The keystore, generator and cipher are created in initFingerprint and must exist before
     * initCipher runs.
     */
    private FingerprintManager mFingerprintManager;
    private KeyStore mKeyStore;
    private KeyGenerator mKeyGenerator;
    private Cipher mDefaultCipher;
    private FingerprintUiHelper mFingerprintUiHelper;
    /**
     * DEFAULT_KEY_NAME is created as invalidated by new fingerprint enrollment and backs
     * mDefaultCipher; KEY_NAME_NOT_INVALIDATED is created without that flag and is only passed to
     * createKey in this class.
     */
    static final String DEFAULT_KEY_NAME = "default_key";
    private static final String KEY_NAME_NOT_INVALIDATED = "key_not_invalidated";

    /**
     * Prepares the keystore, generator and cipher, then checks the lock screen and enrolled
     * fingerprints before creating both keys. A missing provider or algorithm throws a
     * RuntimeException, which reaches the catch in doAttendancing only when called on that path.
     */
    private void initFingerprint() {

        ULog.e("fingerprint 초기화 개시");

        try {
            mKeyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (KeyStoreException e) {
            throw new RuntimeException("Failed to get an instance of KeyStore", e);
        }
        try {
            mKeyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new RuntimeException("Failed to get an instance of KeyGenerator", e);
        }
        try {
            // AES with CBC and PKCS7 must match the block mode and padding in the key specs, or
            // cipher.init rejects the key.
            mDefaultCipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get an instance of Cipher", e);
        }

        KeyguardManager keyguardManager = mContext.getSystemService(KeyguardManager.class);
        FingerprintManager fingerprintManager = mContext.getSystemService(FingerprintManager.class);

        // Keys that need user authentication cannot be generated without a secure lock screen, so
        // this returns before createKey and sends the user to security settings.
        if (!keyguardManager.isKeyguardSecure()) {

            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext());
            builder.setTitle(mContext.getString(R.string.dialog_tag));
            builder.setMessage(mContext.getString(R.string.fingerprint_not_locked));
            builder.setCancelable(false);
            builder.setPositiveButton(mContext.getString(R.string.close), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((Activity) mContext).startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
                    AttendanceCheckingDialog.this.dismiss();
                }
            });
            builder.show();

            return;
        }

        try {
            // Same guidance as the lock-screen case: an alert, then security settings, then
            // dismiss, returning before any key is created.
            if (!fingerprintManager.hasEnrolledFingerprints()) {
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext());
                builder.setTitle(mContext.getString(R.string.dialog_tag));
                builder.setMessage(mContext.getString(R.string.fingerprint_not_registration));
                builder.setCancelable(false);
                builder.setPositiveButton(mContext.getString(R.string.close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((Activity) mContext).startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
                        AttendanceCheckingDialog.this.dismiss();
                    }
                });
                builder.show();
                return;
            }
        } catch (SecurityException e) {
            // When the fingerprint permission is denied, an alert is shown, but this branch does
            // not return, so createKey below still runs.
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext());
            builder.setTitle(mContext.getString(R.string.dialog_tag));
            builder.setMessage(mContext.getString(R.string.fingerprint_permission_rejected));
            builder.setCancelable(false);
            builder.setPositiveButton(mContext.getString(R.string.close), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AttendanceCheckingDialog.this.dismiss();
                }
            });
            builder.show();
        }

        // The second call replaces the generator's spec, so each key is generated with its own
        // spec in turn.
        createKey(DEFAULT_KEY_NAME, true);
        createKey(KEY_NAME_NOT_INVALIDATED, false);

        ULog.e("fingerprint 초기화 완료");

    }

    /**
     * Loading with null initialises the Android keystore, and generateKey stores the result under
     * keyName, so calling again with the same name replaces that key. Keystore errors become
     * RuntimeException.
     */
    public void createKey(String keyName, boolean invalidatedByEnrollment) {

        try {
            mKeyStore.load(null);
            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(keyName, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC).setUserAuthenticationRequired(true).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);

            // setInvalidatedByBiometricEnrollment exists only from Android 7.0 (API 24), hence the
            // guard; older versions keep the platform default.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setInvalidatedByBiometricEnrollment(invalidatedByEnrollment);
            }

            mKeyGenerator.init(builder.build());
            mKeyGenerator.generateKey();

        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException | CertificateException | IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Allows the delete-and-retry path in initCipher once per dialog; it is never reset, so a
     * later failure goes straight to the regenerate path.
     */
    private boolean mRetryCipher;

    /**
     * Loads the named key and initialises the cipher for encryption. Returns false only for
     * KeyPermanentlyInvalidatedException; every other handled path ends in true, including the
     * regenerate fallback.
     */
    private boolean initCipher(Cipher cipher, String keyName) {

        try {
            mKeyStore.load(null);
            SecretKey secretKey = (SecretKey) mKeyStore.getKey(keyName, null);

            // No entry exists, for example when initFingerprint returned early before createKey. A
            // key is then generated under the same name without requiring user authentication, so
            // cipher.init can succeed without a fingerprint.
            if (secretKey == null) {

                try {
                    KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(keyName, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_CBC).setUserAuthenticationRequired(false).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        builder.setInvalidatedByBiometricEnrollment(false);
                    }

                    mKeyGenerator.init(builder.build());

                    secretKey = mKeyGenerator.generateKey();

                } catch (Exception e) {
                    ULog.e("failed to make secret key : " + e.getMessage());
                }

            }

            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            return true;
        } catch (KeyPermanentlyInvalidatedException e) {
            // Must stay ahead of the InvalidKeyException catch: it is a subclass of
            // InvalidKeyException, and Java rejects a subclass catch placed after its superclass.
            return false;
        } catch (CertificateException | IOException | NoSuchAlgorithmException e) {
            // Keystore loading or algorithm failures are not retried and surface as
            // RuntimeException.
            throw new RuntimeException("Failed to init Cipher", e);
        } catch (KeyStoreException | InvalidKeyException | UnrecoverableKeyException e) {
            // The first failure deletes the entry and recurses; the recursion finds no key and
            // takes the generate-without-authentication branch above. A second failure instead
            // generates a new key directly, without deleting first.
            try {
                if (!mRetryCipher) {
                    mRetryCipher = true;

                    mKeyStore.deleteEntry(keyName);
                    return initCipher(cipher, keyName);
                }

                SecretKey secretKey = null;

                try {

                    KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(keyName, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_CBC).setUserAuthenticationRequired(false).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        builder.setInvalidatedByBiometricEnrollment(false);
                    }

                    mKeyGenerator.init(builder.build());
                    secretKey = mKeyGenerator.generateKey();

                } catch (Exception ee) {
                    ULog.e("failed to make secret key : " + e.getMessage());
                }

                // If generation failed, secretKey is null and init throws InvalidKeyException,
                // which the catch below reports as a long toast.
                cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            } catch (KeyStoreException | InvalidKeyException e1) {
                Toast.makeText(getContext(), e1.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

        return true;
    }

    /**
     * Stores the object that doFingerprintCheck passes to startListening.
     */
    public void setCryptoObject(FingerprintManager.CryptoObject cryptoObject) {
        mCryptoObject = cryptoObject;
    }

    /**
     * Shows no dialog: it calls onAuthenticated directly, so devices below Android 6.0 or without
     * sensor hardware go on to the scan without fingerprint verification.
     */
    private void openAuthCodeRequestDialog() {
        onAuthenticated();
    }

    /**
     * Chooses among skipping fingerprint (no API or hardware), an enrollment alert that dismisses
     * the dialog, or showing the fingerprint scene and starting to listen. If USE_FINGERPRINT is
     * not granted, none of these branches runs and the progress scene stays up.
     */
    private void doFingerprintCheck() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            openAuthCodeRequestDialog();
        } else {
            if (mContext.checkSelfPermission(Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {

                try{
                    // Any exception from getSystemService is treated as missing hardware, and the
                    // attempt continues without fingerprint.
                    mFingerprintManager = mContext.getSystemService(FingerprintManager.class);
                }catch (Exception e){
                    Toast.makeText(getContext(), "No Fingerprint Hardware", Toast.LENGTH_SHORT).show();
                    openAuthCodeRequestDialog();
                    return;
                }

                // A null manager or no detected sensor also continues without fingerprint.
                if(mFingerprintManager == null || !mFingerprintManager.isHardwareDetected()){
                    openAuthCodeRequestDialog();
                }else{
                    // Enrolled fingerprints are required once hardware exists; without them the
                    // user sees an alert and the dialog is dismissed without an attendance
                    // request.
                    if (!mFingerprintManager.hasEnrolledFingerprints()) {

                        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext());
                        builder.setCancelable(false);
                        builder.setTitle(mContext.getString(R.string.dialog_tag));
                        builder.setMessage(mContext.getString(R.string.fingerprint_not_registration));
                        builder.setPositiveButton(mContext.getString(R.string.close), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AttendanceCheckingDialog.this.dismiss();
                            }
                        });
                        builder.show();

                    } else {

                        // The fingerprint scene replaces the progress scene while the helper
                        // listens.
                        mFingerprintSceneLL.setVisibility(View.VISIBLE);
                        mProgressSceneLL.setVisibility(View.GONE);

                        // initFingerprint must run first because it creates mKeyStore and
                        // mKeyGenerator, which initCipher uses.
                        initFingerprint();
                        initCipher(mDefaultCipher, DEFAULT_KEY_NAME);
                        // Wrapping the initialised cipher ties the fingerprint authentication to
                        // that cipher.
                        setCryptoObject(new FingerprintManager.CryptoObject(mDefaultCipher));

                        // Passing this as the callback routes matches to onAuthenticated and
                        // errors to onError.
                        mFingerprintUiHelper = new FingerprintUiHelper(mFingerprintManager,
                                mFingerprintStateIv, mFingerprintStateTv, this);

                        ULog.e("지문 센서 사용 가능, 리스닝 개시");

                        if (mDefaultCipher != null) {
                            try {

                                // Exceptions from starting the listener are only logged, which
                                // leaves the fingerprint scene on screen.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                    mFingerprintUiHelper.startListening(mCryptoObject);
                            } catch (Exception e) {
                                ULog.e("fingerprint exception : " + e.getMessage());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Stops any active fingerprint listening when a dismiss listener is attached, then registers
     * the listener as usual. mFingerprintUiHelper exists only after doFingerprintCheck reached the
     * listening branch; before that, nothing is stopped.
     */
    @Override
    public void setOnDismissListener(@Nullable OnDismissListener listener) {

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (mFingerprintUiHelper != null) {
                    mFingerprintUiHelper.stopListening();
                }
            }
        } catch (Exception e) {
            ULog.e("fingerprint exception : " + e.getMessage());
        }

        super.setOnDismissListener(listener);
    }

    /**
     * Runs after the time check and the optional fingerprint step. Any exception, such as an
     * unsupported terminal type from procTerminalType, becomes a what-4 message on
     * mBeaconResultHandler.
     */
    private void doAttendancing() {

        try {
            // Switches back to the progress scene, since a fingerprint match arrives while the
            // fingerprint scene is showing.
            mFingerprintSceneLL.setVisibility(View.GONE);
            mProgressSceneLL.setVisibility(View.VISIBLE);

            // Must come before initCallBack, because it sets mBluetoothType and fills the target
            // lists that the callback and the scan use.
            procTerminalType();
            initCallBack();
            // Without the connect permission there is no callback: the screen goes to the settings instead.
            if (mBluetoothCallBack != null) {
                procSearchBeacon();
            }

        } catch (Exception e) {
            ULog.e("[오류] 출석 실패 : " + e.getMessage());

            // The 500 ms delay puts the error after the current call returns; a null or empty
            // exception message makes what 4 dismiss the dialog instead of showing a popup.
            mBeaconResultHandler.sendMessageDelayed(Message.obtain(mBeaconResultHandler, 4, e.getMessage()), 500);
        }

    }

    /**
     * Fills the result scene from a result-1 server reply and notifies the listener. attendType is
     * the server's attend_type, and the icon follows it.
     */
    private void completeAttendProcessing(int attendType, String attendRequestResultString, String attendTimeString, JSONArray autoAttendResultList) {

        mProgressSceneLL.setVisibility(View.GONE);
        mResultSceneLL.setVisibility(View.VISIBLE);

        // Types 1, 4 and 5 show a green check, 2 a red check, and any other value, including the 0
        // that optInt returns for a missing key, a red X.
        if (attendType == 1 || attendType == 4 || attendType == 5) {
            mResultIconIv.setImageResource(R.drawable.check_green);
        } else if (attendType == 2) {
            mResultIconIv.setImageResource(R.drawable.check_red);
        } else {
            mResultIconIv.setImageResource(R.drawable.x_red);
        }

        mLectureNameTv.setText(mLectureItem.curriculum_nm);

        // Slices a digits-only string of at least 14 characters into date and time parts, so
        // "12345678901234" shows as "1234-56-78 90:12:34"; characters past the 14th are dropped,
        // and anything shorter or non-numeric shows "-".
        if (!TextUtils.isEmpty(attendTimeString) && TextUtils.isDigitsOnly(attendTimeString) && attendTimeString.length() >= 14) {
            String dateStr = attendTimeString.substring(0, 4) + "-" + attendTimeString.substring(4, 6) + "-" + attendTimeString.substring(6, 8) + " " + attendTimeString.substring(8, 10) + ":" + attendTimeString.substring(10, 12) + ":" + attendTimeString.substring(12, 14);
            mAttendTimeTv.setText(dateStr);
        } else {
            mAttendTimeTv.setText("-");
        }

        // The state text is the label for the server's type code, with the title appended in
        // parentheses when present.
        String attendedStateString = CommonUtil.getStringFromAttendCode(getContext(), attendType) + (TextUtils.isEmpty(mTitle) ? "" : " (" + mTitle + ")");
        String resultMsg = CommonUtil.getResultMsgResFromResultString(attendRequestResultString, getContext());

        mAttendStateTv.setText(attendedStateString);
        mAttendResultMsgTv.setText("\n" + resultMsg);

        // The per-class detail appears only when the list has two or more entries; a null list or
        // a single entry hides the view.
        if (autoAttendResultList != null && autoAttendResultList.length() > 1) {

            StringBuilder autoAttendResultStringBuilder = new StringBuilder(getContext().getString(R.string.lecture_auto_attend_detail_tag) + "\n\n");

            for (int i = 0; i < autoAttendResultList.length(); i++) {
                int class_no = autoAttendResultList.optJSONObject(i).optInt("class_no");
                int aTypeNum = autoAttendResultList.optJSONObject(i).optInt("attend_type");
                // Starts as the failed label, so codes not matched below keep it.
                String attendStateStringForm = getContext().getString(R.string.failed);

                // Codes 1 and 4 both map to the attend label, 3 to absent and 2 to late; 0 falls
                // through to default and keeps the failed label.
                switch (aTypeNum) {
                    case 4:
                        attendStateStringForm = getContext().getString(R.string.lecture_attend_tag);
                        break;
                    case 3:
                        attendStateStringForm = getContext().getString(R.string.lecture_absent_tag);
                        break;
                    case 2:
                        attendStateStringForm = getContext().getString(R.string.lecture_late_tag);
                        break;
                    case 1:
                        attendStateStringForm = getContext().getString(R.string.lecture_attend_tag);
                        break;
                    case 0:
                        attendStateStringForm = getContext().getString(R.string.failed);
                    default:
                        break;
                }

                // One line per class, such as "3 <class label> : <state>", with no newline after
                // the last entry.
                autoAttendResultStringBuilder.append(class_no + " " + getContext().getString(R.string.lecture_gyosi_tag) + " : " + attendStateStringForm);
                if (i < autoAttendResultList.length() - 1) autoAttendResultStringBuilder.append("\n");
            }

            // Every occurrence of the absent label in the text is coloured red.
            CommonUtil.setSpanColoredString(mAttendAutoAttendMsgTv, autoAttendResultStringBuilder.toString(), getContext().getString(R.string.lecture_absent_tag), Color.RED);
            mAttendAutoAttendMsgTv.setVisibility(View.VISIBLE);
        } else {
            mAttendAutoAttendMsgTv.setText("");
            mAttendAutoAttendMsgTv.setVisibility(View.GONE);
        }

        // onAttendResult gets the lecture name, state and message joined with no separators;
        // onAttendProcFinish gets the caller's request type next to the server's result.
        if (mListener != null) {
            mListener.onAttendResult(attendType, mLectureItem.curriculum_nm + attendedStateString + resultMsg);
            mListener.onAttendProcFinish(mLectureItem.lecture_no, mAttendType, attendType, mLectureItem.class_no, mLectureItem.cur_week);
        }

    }

    /**
     * Returns true when now lies inside the window for mAttendType, inclusive at both ends.
     * Missing base values or any parse error also return true, leaving the decision to the server.
     * A leave request with missing or non-numeric out minutes returns false.
     */
    private boolean checkAttendTimeRangeIsOK() {

        // Only these four fields are required up front; later_min and the out fields are checked
        // or parsed per type below.
        if (TextUtils.isEmpty(mLectureItem.start_time)
                || TextUtils.isEmpty(mLectureItem.end_time)
                || TextUtils.isEmpty(mLectureItem.attend_smin)
                || TextUtils.isEmpty(mLectureItem.attend_emin)) {
            ULog.e("[오류] 출결 허용범위시간계산을 위한 값이 없습니다."
                    + (!TextUtils.isEmpty(mLectureItem.start_time)) + " / "
                    + (!TextUtils.isEmpty(mLectureItem.end_time)) + " / "
                    + (!TextUtils.isEmpty(mLectureItem.attend_smin)) + " / "
                    + (!TextUtils.isEmpty(mLectureItem.attend_emin)));
            return true;
        }

        try {

            Date startDate, endDate;

            // Leave window: centred on the lecture's end time, from out_smin minutes before it to
            // out_emin minutes after it, on today's date.
            if (mAttendType == 3) {

                // The isDigitsOnly check keeps parseInt below from throwing on these two fields,
                // so a bad value gives false here instead of true from the catch.
                if (TextUtils.isEmpty(mLectureItem.out_smin)
                        || TextUtils.isEmpty(mLectureItem.out_emin)
                        || !TextUtils.isDigitsOnly(mLectureItem.out_smin)
                        || !TextUtils.isDigitsOnly(mLectureItem.out_emin)) {
                    ULog.e("[오류] 퇴실 허용범위시간계산을 위한 값이 없습니다.");
                    return false;
                }

                // The product is computed in int before widening to long, so minute values above
                // 35791 overflow. Example: end_time "10:50", out_smin "10", out_emin "20" gives a
                // window of 10:40 to 11:10 today.
                long attendStartMilliSec = Integer.parseInt(mLectureItem.out_smin) * 60 * 1000;
                long attendEndMilliSec = Integer.parseInt(mLectureItem.out_emin) * 60 * 1000;

                Calendar startCal = Calendar.getInstance();
                startCal.setTime(new Date());
                // end_time must be "HH:mm"; a value without a colon throws
                // ArrayIndexOutOfBoundsException, which the catch turns into true.
                startCal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(mLectureItem.end_time.split(":")[0]));
                startCal.set(Calendar.MINUTE, Integer.parseInt(mLectureItem.end_time.split(":")[1]));
                startCal.set(Calendar.SECOND, 0);

                startDate = new Date(startCal.getTimeInMillis() - attendStartMilliSec);
                endDate = new Date(startCal.getTimeInMillis() + attendEndMilliSec);

            } else if (mAttendType == 2) {

                // Type 2 window: from attend_smin minutes before start_time to attend_emin minutes
                // after end_time. Start "09:00", end "10:50", smin "10", emin "5" gives 08:50 to
                // 10:55.
                long attendStartMilliSec = Integer.parseInt(mLectureItem.attend_smin) * 60 * 1000;
                long attendEndMilliSec = Integer.parseInt(mLectureItem.attend_emin) * 60 * 1000;

                Calendar startCal = Calendar.getInstance();
                startCal.setTime(new Date());
                startCal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(mLectureItem.start_time.split(":")[0]));
                startCal.set(Calendar.MINUTE, Integer.parseInt(mLectureItem.start_time.split(":")[1]));
                startCal.set(Calendar.SECOND, 0);

                Calendar endCal = Calendar.getInstance();
                endCal.setTime(new Date());
                endCal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(mLectureItem.end_time.split(":")[0]));
                endCal.set(Calendar.MINUTE, Integer.parseInt(mLectureItem.end_time.split(":")[1]));
                endCal.set(Calendar.SECOND, 0);

                startDate = new Date(startCal.getTimeInMillis() - attendStartMilliSec);
                endDate = new Date(endCal.getTimeInMillis() + attendEndMilliSec);

            } else {

                // Default window: from attend_smin minutes before start_time to out_emin minutes
                // after end_time; attend_emin is not used here. later_min is parsed but not used,
                // yet an empty or non-numeric value throws and the catch returns true.
                long attendStartMilliSec = Integer.parseInt(mLectureItem.attend_smin) * 60 * 1000;
                long attendEndMilliSec = Integer.parseInt(mLectureItem.attend_emin) * 60 * 1000;
                long attendLateMilliSec = Integer.parseInt(mLectureItem.later_min) * 60 * 1000;

                Calendar startCal = Calendar.getInstance();
                startCal.setTime(new Date());
                startCal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(mLectureItem.start_time.split(":")[0]));
                startCal.set(Calendar.MINUTE, Integer.parseInt(mLectureItem.start_time.split(":")[1]));
                startCal.set(Calendar.SECOND, 0);

                startDate = new Date(startCal.getTimeInMillis() - attendStartMilliSec);

                Calendar endCal = Calendar.getInstance();
                endCal.setTime(new Date());
                endCal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(mLectureItem.end_time.split(":")[0]));
                endCal.set(Calendar.MINUTE, Integer.parseInt(mLectureItem.end_time.split(":")[1]));
                endCal.set(Calendar.SECOND, 0);

                // An empty out_emin counts as zero: start "09:00", smin "10", end "10:50" and no
                // out_emin give 08:50 to 10:50.
                long outTimeMillis = (TextUtils.isEmpty(mLectureItem.out_emin) ? 0 : Integer.parseInt(mLectureItem.out_emin)) * 60 * 1000;

                Date outEndTime = new Date(endCal.getTimeInMillis() + outTimeMillis);

                endDate = outEndTime;
            }

            Date now = new Date();

            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");

            // before and after are strict, so a time exactly on either edge is inside the window.
            if (now.before(startDate) || now.after(endDate)) {
                ULog.i("현재 시간이 강좌의 출석허용 범위 밖에 있음, " + dateFormat.format(startDate) + " ~ " + dateFormat.format(endDate) + " 안에 있어야함");
                ULog.i("현재 시간 : " + dateFormat.format(now));
                return false;
            }

            ULog.i("현재 시간이 강좌의 출석허용 범위 안에 있음, " + dateFormat.format(startDate) + " ~ " + dateFormat.format(endDate));
            ULog.i("현재 시간 : " + dateFormat.format(now));
            return true;

        } catch (Exception e) {
            // Any exception here, mostly NumberFormatException or a malformed time string, falls
            // through to the final true.
            ULog.e("[오류] 날짜 데이터 비교 실패 : " + e.getMessage());
        }

        return true;

    }

    /**
     * Posts the attendance request to url. scanResult is always 0 from the shown callers: the
     * handler's what-0 branch and the redirect retry, which passes it on. Replies with result 0 or
     * 2 become error popups, 1 fills the result scene, and network failures lead to the
     * time-server fallback.
     */
    private synchronized void requestAttending(final String url, final int scanResult, final FoundBluetoothDevices foundBluetoothDevices) {

        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                try {

                    ULog.i("responseAttending : " + response.toString());

                    if (!TextUtils.isEmpty(response)) {
                        JSONObject json = new JSONObject(response);
                        // optInt returns 0 when "result" is missing or not a number, so such a
                        // reply takes the error branch.
                        int result = json.optInt("result");

                        // Result 0 with an empty "value" shows nothing, and so does any result
                        // other than 0, 1 or 2, so the progress scene stays up in those cases.
                        switch (result) {
                            case 0:
                                String errMsg = json.optString("value");
                                if (!TextUtils.isEmpty(errMsg)) {

                                    // These two error values, compared ignoring case, end the
                                    // session: the dialog closes, stored user data is cleared, and
                                    // registration starts again.
                                    if ("error.api.tokeninvalid".equalsIgnoreCase(errMsg) || "error.api.incorrect_phone".equalsIgnoreCase(errMsg)) {
                                        AttendanceCheckingDialog.this.dismiss();

                                        Toast.makeText(getContext(), CommonUtil.getResultMsgResFromResultString(errMsg, getContext()), Toast.LENGTH_SHORT).show();

                                        UserInformation.getInstance(getContext()).clearData();
                                        Intent intent = new Intent(getContext(), RegistStudActivity.class);
                                        // NEW_TASK with CLEAR_TASK clears the existing task, so
                                        // the registration screen becomes the only Activity in it.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                                        mContext.startActivity(intent);
                                        ((Activity) mContext).finish();

                                    } else {
                                        setPopupData(R.drawable.x_red, mLectureItem.curriculum_nm,
                                                getContext().getString(R.string.error_failed_to_attendance) + "\n"
                                                        + (TextUtils.isEmpty(mTitle) ? "" : "(" + mTitle + ")"),
                                                CommonUtil.getResultMsgResFromResultString(errMsg, getContext()),
                                                null);
                                    }
                                }
                                break;
                            // Success: the server's attend_type, time and per-class list drive
                            // completeAttendProcessing.
                            case 1:

                                String attendRequestResultString = json.optString("value");
                                int attendType = json.optInt("attend_type");
                                String attendTimeString = json.optString("attend_time");
                                JSONArray autoAttendResultList = json.optJSONArray("attend_result_list");

                                completeAttendProcessing(attendType, attendRequestResultString, attendTimeString, autoAttendResultList);
                                break;
                            case 2:

                                String attendRequestErrorResultString = json.optString("value");

                                setPopupData(R.drawable.x_red, mLectureItem.curriculum_nm,
                                        getContext().getString(R.string.error_failed_to_attendance) + "\n"
                                                + (TextUtils.isEmpty(mTitle) ? "" : "(" + mTitle + ")"),
                                        CommonUtil.getResultMsgResFromResultString(attendRequestErrorResultString, getContext()),
                                        null);

                                break;
                            default:
                                break;
                        }
                    }

                } catch (Exception e) {
                    // An unreadable reply shows the failure, unless the result is already shown.
                    if (mProgressSceneLL.getVisibility() == View.VISIBLE) {
                        // completeAttendProcessing hides the progress scene first, so an exception
                        // it throws after that point does not replace the result shown.
                        showErrorResponse(e.getMessage());
                    }
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // 3xx replies reach the error listener. A Location header is followed only when
                // resolveRedirectUrl accepts it; each hop sends a new request with the same scan
                // data.
                if (error != null && error.networkResponse != null && error.networkResponse.statusCode >= 300 && error.networkResponse.statusCode < 400) {
                    // Redirect 처리
                    String location = error.networkResponse.headers.get("Location");
                    ULog.e("Location : " + location);

                    String redirectUrl = resolveRedirectUrl(url, location);
                    if (redirectUrl != null) {
                        requestAttending(redirectUrl, scanResult, foundBluetoothDevices);
                    } else {
                        showErrorResponse(String.valueOf(error.networkResponse.statusCode));
                    }
                } else {
                    ULog.e("출석 네트워크 에러 : " + error.getMessage());

                    // When the device reports a network, the failure is treated as the server
                    // being unreachable: the time server is asked for its clock so the attempt can
                    // be saved locally. With no network, the error popup ends the attempt.
                    if (isNetworkAvailable()) {

                        ULog.e("network available");
                        // 서버가 정상인지 확인해야함.
                        checkNetworkAreAlive(Setting.getInstance(mContext).getTimeServerUrl(), foundBluetoothDevices);

                    } else {
                        showErrorResponse("network not available");
                    }

                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls this to build the form body. Keys with null values are not filtered
                // here.
                Map<String, String> params = new HashMap<String, String>();

                String encrypted_text = "";

                // Only a successful scan (0) sends an encrypted memo; any other value sends a
                // fixed marker text.
                if (scanResult == 0) {
                    try {

                        // The key comes from one IntroInformation byte array and the IV text from
                        // another, both read as UTF-8; the ciphertext is sent as base16 text.
                        Key secretKey = AESHelper.makeKey(new String(IntroInformation.getInstance().getIntroImage2(), Charset.forName("UTF-8")));

                        ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
                        AESHelper.encrypt(secretKey, new String(IntroInformation.getInstance().getIntroImageName(), Charset.forName("UTF-8")), mMemo.getBytes(Charset.forName("UTF-8")), encrypted);

                        encrypted_text = BaseEncoding.base16().encode(encrypted.toByteArray());

                        encrypted.close();

                    } catch (Exception e) {
                        // Any failure in key creation or encryption sends this fixed literal in
                        // place of the encrypted memo.
                        encrypted_text = "1234567890abcdefghij";
                    }
                } else {
                    encrypted_text = "LocationCheckFail";
                }

                params.put("lno", String.valueOf(mLectureItem.lecture_no));
                params.put("token", UserInformation.getInstance(getContext()).getToken());
                params.put("cno", String.valueOf(mLectureItem.class_no));
                params.put("memo", encrypted_text);
                params.put("room_cd", mLectureItem.room_cd);

                params.put("lecture_week", String.valueOf(mLectureItem.cur_week)); //몇주차
                params.put("attend_request_type", String.valueOf(mAttendType));
                params.put("lecture_type", String.valueOf(mLectureItem.lecture_type));
                params.put("is_rooted", RootUtil.isDeviceRooted() ? "Y" : "N");
                params.put("locale", CommonUtil.getDeviceLanguage(getContext()));
                params.put("err_date", "");
                params.put("auth_code", "");


                try {
                    params.put("network_info", CommonUtil.getNetworkInfo(getContext()));
                } catch (Exception e) {
                    ULog.e("failed to found user network info");
                }

                try {

                    // init already required ap_type to be non-empty, so these device fields are
                    // always added on this path; any exception while filling them is logged and
                    // the remaining keys are skipped.
                    if (!TextUtils.isEmpty(mLectureItem.ap_type)) {
                        params.put("ap_type", mLectureItem.ap_type == null ? "" : mLectureItem.ap_type);
                        params.put("local_name", foundBluetoothDevices.localName == null ? "" : foundBluetoothDevices.localName);
                        params.put("rssi", foundBluetoothDevices.rssi == null ? "" : foundBluetoothDevices.rssi);
                        params.put("tx_power", String.valueOf(foundBluetoothDevices.txPowerLv));
                        // Battery life is sent only for ap_type "B" in any case; every other type,
                        // or a missing value, sends "-1".
                        params.put("bc_battery_life", TextUtils.isEmpty(mLectureItem.ap_type) ? "-1" : (mLectureItem.ap_type.equalsIgnoreCase("B") ? (foundBluetoothDevices.batteryLife == null ? "-1" : foundBluetoothDevices.batteryLife) : "-1"));

                        // BLE 미지원 기기이면서 비콘(B)이 아닌 경우 30 파라미터 사용
                        if (!getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) && !mLectureItem.ap_type.equalsIgnoreCase("B")) {
                            // The "30" key set is used only when the device lacks the BLE feature
                            // and ap_type is not "B"; a BLE device with ap_type "D", or any device
                            // with ap_type "B", sends the "40" keys.
                            params.put("bc_maddr30", foundBluetoothDevices.bluetoothMac == null ? "" : foundBluetoothDevices.bluetoothMac);
                            params.put("bc_uuid30", foundBluetoothDevices.uuid == null ? "" : foundBluetoothDevices.uuid);
                            params.put("bc_major30", String.valueOf(foundBluetoothDevices.major));
                            params.put("bc_minor30", String.valueOf(foundBluetoothDevices.minor));
                        } else {
                            params.put("bc_maddr40", foundBluetoothDevices.bluetoothMac == null ? "" : foundBluetoothDevices.bluetoothMac);
                            params.put("bc_uuid40", foundBluetoothDevices.uuid == null ? "" : foundBluetoothDevices.uuid);
                            params.put("bc_major40", String.valueOf(foundBluetoothDevices.major));
                            params.put("bc_minor40", String.valueOf(foundBluetoothDevices.minor));
                        }

                        // "U" when there are no target MACs or the found device lacks a MAC or
                        // local name. Otherwise "Y" when the MAC is in the target list or the
                        // local name starts with "P_", and "N" if neither holds.
                        String isCorrectMAC = "U";

                        if (mScanTargetMacAddressArray != null && mScanTargetMacAddressArray.size() > 0 && !TextUtils.isEmpty(foundBluetoothDevices.bluetoothMac) && !TextUtils.isEmpty(foundBluetoothDevices.localName)) {
                            isCorrectMAC = (mScanTargetMacAddressArray.contains(foundBluetoothDevices.bluetoothMac) || foundBluetoothDevices.localName.startsWith("P_")) ? "Y" : "N";
                        }

                        params.put("is_correct_mac", isCorrectMAC);
                    }

                } catch (Exception e) {
                    ULog.e("[오류] 파라메터 오류 : " + e.getMessage());
                }

                return params;
            }
        };

        // The request uses the shared retry policy and queue from the parent dialog.
        request.setRetryPolicy(getRequestPolicy());
        getRequestQueue().add(request);

    }

    /**
     * Resolves a Location header against the request URL and returns null to refuse it. A relative
     * location keeps the base host; an absolute one must have the same host (ignoring case), an
     * http or https scheme, and must not move from https to http. Any parse error also returns
     * null.
     */
    private static String resolveRedirectUrl(String baseUrl, String location) {
        if (TextUtils.isEmpty(baseUrl) || TextUtils.isEmpty(location)) return null;
        try {
            URI base = new URI(baseUrl);
            URI target = base.resolve(location.trim());
            String scheme = target.getScheme();
            if (scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) return null;
            if ("https".equalsIgnoreCase(base.getScheme()) && !"https".equalsIgnoreCase(scheme)) return null;
            if (target.getHost() == null || base.getHost() == null || !target.getHost().equalsIgnoreCase(base.getHost())) return null;
            return target.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The shared network-failure popup; errMsg is shown after "ErrorCode : ", as given.
     */
    private void showErrorResponse(String errMsg) {
        setPopupData(R.drawable.x_red, mLectureItem.curriculum_nm,
                getContext().getString(R.string.error_failed_to_attendance) + "\n"
                        + (TextUtils.isEmpty(mTitle) ? "" : "(" + mTitle + ")"),
                getContext().getString(R.string.network_error) + "\nErrorCode : " + errMsg,
                null);
    }

    /**
     * A connecting network also counts as available, so a link that is still coming up takes the
     * time-server path.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    /**
     * Asks the time server for the current server time and, on a valid reply, offers to save the
     * attempt as a local log. An empty checkUrl returns without changing the screen, leaving the
     * progress scene up.
     */
    private void checkNetworkAreAlive(final String checkUrl, final FoundBluetoothDevices foundBluetoothDevices) {

        ULog.e("checkNetworkAreAlive 확인 개시");

        if (TextUtils.isEmpty(checkUrl)) return;

        StringRequest request = new StringRequest(Request.Method.GET, checkUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                // An empty body also returns silently, with the progress scene still showing.
                if (TextUtils.isEmpty(response)) return;

                try {
                    JSONObject json = new JSONObject(response);

                    int result = json.optInt("result");

                    // Anything other than result 1 ends with a "not in time" error popup.
                    if (result != 1) {
                        showErrorResponse("not in time");
                        return;
                    }

                    String serverSendDate = json.optString("value");

                    ULog.e("체크 서버 정상 응답 : " + checkUrl);

                    // The value must be a yyyyMMddHHmmss time; a value that is not is caught in
                    // makeReverseAttendData and shown as an error.
                    if (!TextUtils.isEmpty(serverSendDate)) {
                        ULog.e("수신된 서버 시간 : " + serverSendDate);
                        makeReverseAttendData(foundBluetoothDevices, serverSendDate);
                    } else {
                        showErrorResponse("not in time");
                    }

                } catch (Exception e) {
                    showErrorResponse(e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (error != null && error.networkResponse != null && error.networkResponse.statusCode >= 300 && error.networkResponse.statusCode < 400) {
                    // Redirect 처리
                    String location = error.networkResponse.headers.get("Location");
                    ULog.e("Location : " + location);

                    String redirectUrl = resolveRedirectUrl(checkUrl, location);
                    if (redirectUrl != null) {
                        checkNetworkAreAlive(redirectUrl, foundBluetoothDevices);
                    } else {
                        showErrorResponse(String.valueOf(error.networkResponse.statusCode));
                    }
                } else {
                    Log.e("LCK", "체크서버 오류 응답 onErrorResponse " + error.getMessage());
                    showErrorResponse(error.getMessage());
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {

                // The university code is sent as "unknown" when it is empty.
                Map<String, String> params = new HashMap<>();

                try {
                    String universityCode = UniversityInformation.getInstance(getContext()).getUniversityCode();
                    params.put("university_code", TextUtils.isEmpty(universityCode) ? "unknown" : universityCode);
                } catch (Exception e) {
                    //
                }

                return params;
            }

            // A GET has no body, so the parameters are appended to checkUrl each time the URL is
            // read. Building from checkUrl every time keeps repeated calls from adding the
            // parameter twice.
            @Override
            public String getUrl() {
                // A GET request sends no body, so the parameters go into the query string.
                Uri.Builder builder = Uri.parse(checkUrl).buildUpon();
                for (Map.Entry<String, String> param : getParams().entrySet()) {
                    builder.appendQueryParameter(param.getKey(), param.getValue());
                }
                return builder.build().toString();
            }
        };

        request.setRetryPolicy(getRequestPolicy());
        getRequestQueue().add(request);

    }

    /**
     * Parses the server time only to show it in the confirmation prompt; the raw string goes to
     * writeLog and setPopupData. Confirming saves the log and shows a gray check or a red X;
     * cancelling dismisses the dialog.
     */
    private void makeReverseAttendData(final FoundBluetoothDevices foundBluetoothDevices, final String severDateString) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext());
        builder.setCancelable(false);
        builder.setTitle(getContext().getString(R.string.dialog_tag));

        // SimpleDateFormat with the default locale and time zone; the pattern is switched after
        // parsing so the same formatter produces the display text.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");

        try {
            Date date = formatter.parse(severDateString);
            formatter.applyPattern("yyyy-MM-dd HH:mm:ss");
            String dateString = formatter.format(date);

            String lectureNm = mLectureItem.curriculum_nm;
            // The format placeholder receives the lecture name and the formatted server time on
            // separate lines.
            builder.setMessage(String.format(getContext().getString(R.string.attendance_log_save_dialog_default_message), lectureNm + "\n" + dateString));
            builder.setPositiveButton(getContext().getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Runs on the main thread, so the encryption and SQLite insert in writeLog
                    // happen there as well.
                    if (writeLog(foundBluetoothDevices, severDateString)) {
                        ULog.i("출석체크 실패시 로그 기록 성공");

                        setPopupData(R.drawable.check_gray, mLectureItem.curriculum_nm,
                                getContext().getString(R.string.attendance_log_saved) + "\n"
                                        + (TextUtils.isEmpty(mTitle) ? "" : "(" + mTitle + ")"),
                                getContext().getString(R.string.attendance_log_save_complete),
                                severDateString);
                    } else {
                        ULog.e("[오류] 출석체크 실패시 로그 기록 실패");

                        setPopupData(R.drawable.x_red, mLectureItem.curriculum_nm,
                                getContext().getString(R.string.attendance_log_saved_failed) + "\n"
                                        + (TextUtils.isEmpty(mTitle) ? "" : "(" + mTitle + ")"),
                                getContext().getString(R.string.attendance_log_save_failed),
                                severDateString);
                    }
                }
            });

            builder.setNegativeButton(getContext().getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AttendanceCheckingDialog.this.dismiss();
                }
            });
            builder.show();

        } catch (Exception e) {
            ULog.e("failed to parse date : " + e.getMessage());

            // A server time that cannot be parsed ends the attempt with the error popup and no
            // prompt.
            showErrorResponse(e.getMessage());
        }

    }

    /**
     * Fills the result scene for every outcome except a server success, and always reports -1 to
     * the listener. The time view shows reverseDate reformatted to yyyy-MM-dd HH:mm:ss, "unknown"
     * if it cannot be parsed, or the device's current time when it is empty.
     */
    private void setPopupData(int iconRes, String lectureName, String attendedState, String resultMsg, String reverseDate) {

        mProgressSceneLL.setVisibility(View.GONE);
        mResultSceneLL.setVisibility(View.VISIBLE);

        mResultIconIv.setImageResource(iconRes);
        mLectureNameTv.setText(lectureName);
        mAttendStateTv.setText(attendedState);
        mAttendResultMsgTv.setText("\n" + resultMsg);

        // Only the saved-log popups pass a reverse date, so only they show the server's time
        // rather than the device's.
        if (!TextUtils.isEmpty(reverseDate)) {
            try {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
                Date date = formatter.parse(reverseDate);
                formatter.applyPattern("yyyy-MM-dd HH:mm:ss");
                String dateString = formatter.format(date);
                mAttendTimeTv.setText(dateString);

            } catch (Exception e) {
                mAttendTimeTv.setText("unknown");
            }

        } else {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String dateString = formatter.format(new Date());
            mAttendTimeTv.setText(dateString);
        }

        if (mListener != null) {
            mListener.onAttendResult(-1, lectureName + attendedState + resultMsg);
        }
    }


    /**
     * Creates the scan callback once per dialog; dismiss resets it to null, so a later call
     * creates a new one. Without BLUETOOTH_CONNECT on Android 12 and later it leaves the callback
     * null, shows a toast, opens app settings and finishes the Activity.
     */
    private void initCallBack() {

        if (mBluetoothCallBack != null) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getContext(), getContext().getString(R.string.reject_permission_error), Toast.LENGTH_LONG).show();
                getContext().startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getContext().getPackageName())));
                ((Activity) mContext).finish();
                return;
            }

        }

        // Uses mBluetoothType, which procTerminalType must already have set.
        mBluetoothCallBack = new BluetoothHelper.BluetoothScanCallback(mBluetoothType, mBluetoothHelper.getCurrentlyConnected(), getContext());

    }

    /**
     * Switches the ringer to vibrate, then starts the scan task; the three integers given to
     * execute are not read by doInBackground.
     */
    private void procSearchBeacon() {

        setVibrateMode();
        BeaconDiscoveryTask beaconDiscoveryTask = new BeaconDiscoveryTask(mBluetoothCallBack);
        beaconDiscoveryTask.execute(0, 0, 0);
    }

    /**
     * Maps ap_type, in any case, to a scan type and targets. "D" uses the device's type with both
     * lists, "B" and "S" do the same but reject classic-only devices, "P" forces a classic scan
     * and requires MAC targets, and anything else throws. Error messages come from string
     * resources and reach the user through what 4.
     */
    private void procTerminalType() throws Exception {
        String apType = mLectureItem.ap_type;
        BluetoothHelper.BluetoothType bluetoothType = BluetoothHelper.getInstance().getBluetoothDeviceType(getContext());

        if (TextUtils.isEmpty(apType)) {
            throw new Exception(getContext().getString(R.string.error_no_terminal_type));
        } else if ("D".equalsIgnoreCase(apType)) {
            // Targets are appended to the existing lists, so each call adds the lecture's names
            // and addresses again.
            mBluetoothType = bluetoothType;

            if (mLectureItem.local_name != null && mLectureItem.local_name.size() > 0) {
                mScanTargetLocalNameArray.addAll(mLectureItem.local_name);
            }

            if (mLectureItem.b_maddr != null && mLectureItem.b_maddr.size() > 0) {
                mScanTargetMacAddressArray.addAll(mLectureItem.b_maddr);
            }

        } else if ("B".equalsIgnoreCase(apType) || "S".equalsIgnoreCase(apType)) {

            if (bluetoothType == BluetoothHelper.BluetoothType.NORMAL) {
                throw new Exception(getContext().getString(R.string.attendance_check_not_support_with_old_devices));
            } else {
                mBluetoothType = bluetoothType;

                if (mLectureItem.local_name != null && mLectureItem.local_name.size() > 0) {
                    mScanTargetLocalNameArray.addAll(mLectureItem.local_name);
                }

                if (mLectureItem.b_maddr != null && mLectureItem.b_maddr.size() > 0) {
                    mScanTargetMacAddressArray.addAll(mLectureItem.b_maddr);
                }
            }

        } else if ("P".equalsIgnoreCase(apType)) {
            // For "P" the local names are not used, and an empty or null MAC list is an error.
            mBluetoothType = BluetoothHelper.BluetoothType.NORMAL;

            if (mLectureItem.b_maddr != null && mLectureItem.b_maddr.size() > 0) {
                mScanTargetMacAddressArray.addAll(mLectureItem.b_maddr);
            }else{
                throw new Exception(getContext().getString(R.string.error_unknown_terminal_type));
            }

        } else {
            throw new Exception(getContext().getString(R.string.error_unknown_terminal_type));
        }

    }

    /**
     * Runs the scan on a worker thread and returns the result code with the found device, or null
     * when there is no scan permission or the type is unknown. onPostExecute runs on the main
     * thread and forwards the pair to mBeaconResultHandler.
     */
    public class BeaconDiscoveryTask extends AsyncTask<Integer, Integer, Pair<Integer, FoundBluetoothDevices>> {

        private BluetoothHelper.BluetoothScanCallback mCallBack;

        public BeaconDiscoveryTask(BluetoothHelper.BluetoothScanCallback callback) {
            this.mCallBack = callback;
        }

        @SuppressLint("MissingPermission")
        @Override
        protected Pair<Integer, FoundBluetoothDevices> doInBackground(Integer... integers) {

            // The permission check runs on the worker thread, but the toast, settings screen and
            // finish must run on the UI thread, hence runOnUiThread.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getContext(), getContext().getString(R.string.reject_permission_error), Toast.LENGTH_LONG).show();
                            getContext().startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getContext().getPackageName())));
                            ((Activity) mContext).finish();
                        }
                    });

                    // A null result makes onPostExecute only log, so the dialog stays on the
                    // progress scene while the Activity finishes.
                    return null;
                }

            }

            Pair<Integer, FoundBluetoothDevices> foundBluetoothDevicesPair;

            // The scan type comes from the callback that initCallBack built from mBluetoothType.
            switch (mCallBack.getType()) {
                case NORMAL:
                    ULog.i("클래식 블루투스 타입");

                    ULog.i("클래식 블루투스 스캔 브로드캐스트 등록");
                    IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
                    filter.addAction(BluetoothDevice.ACTION_UUID);
                    filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
                    filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

                    // Classic discovery reports devices through broadcasts, so the receiver is
                    // registered before the scan. It stays registered after the scan; dismiss
                    // unregisters it for the NORMAL type.
                    getContext().registerReceiver(mBluetoothCallBack.getBroadcastReceiver(), filter);

                    // The result is returned directly, so this worker thread waits for the scan to
                    // end; discovery is cancelled afterwards.
                    foundBluetoothDevicesPair = mBluetoothHelper.scanBluetoothDevice(mScanTargetLocalNameArray, mScanTargetMacAddressArray);

                    mBluetoothHelper.cancelDiscovery();

                    break;

                // BLE scans pass the callback to both the scan and its cancellation so the same
                // scan is stopped.
                case BLE:
                    ULog.i("BLE 블루투스 타입");

                    foundBluetoothDevicesPair = mBluetoothHelper.scanBluetoothDevice(mScanTargetLocalNameArray, mScanTargetMacAddressArray, mCallBack.getLeScanCallback());

                    mBluetoothHelper.cancelDiscovery(mCallBack.getLeScanCallback());

                    break;

                // Same pattern as BLE, using the scanner-style callback.
                case NEW_BLE:
                    ULog.i("NEW_BLE 블루투스 타입");
                    foundBluetoothDevicesPair = mBluetoothHelper.scanBluetoothDevice(mScanTargetLocalNameArray, mScanTargetMacAddressArray, mCallBack.getScanCallback());
                    mBluetoothHelper.cancelDiscovery(mCallBack.getScanCallback());
                    break;

                default:
                    foundBluetoothDevicesPair = null;
                    break;
            }

            return foundBluetoothDevicesPair;
        }

        @Override
        protected void onPostExecute(Pair<Integer, FoundBluetoothDevices> foundBluetoothDevicesPair) {
            super.onPostExecute(foundBluetoothDevicesPair);

            // The pair's first value becomes the message's what and the second its obj, which
            // drives the switch in mBeaconResultHandler.
            if (foundBluetoothDevicesPair != null) {
                mBeaconResultHandler.sendMessage(Message.obtain(mBeaconResultHandler, foundBluetoothDevicesPair.first, foundBluetoothDevicesPair.second));

            } else {
                ULog.e("[오류] 수신한 foundBluetoothDevices 데이터가 없습니다.");
            }

        }
    }

    /**
     * Turns scan result codes into the next step on the constructing thread's Looper: 0 posts the
     * found device to the server, 1 and 2 show Bluetooth errors, 3 shows a not-found message, and
     * 4 shows an error string or dismisses.
     */
    final Handler mBeaconResultHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 0:

                    ULog.i("비컨 인식 성공, 서버 등록 시도");

                    // The instanceof test also rejects null, so a missing device ends here with
                    // only a log and the progress scene still up.
                    if (msg.obj == null || !(msg.obj instanceof FoundBluetoothDevices)) {
                        ULog.e("[오류] 가져온 비컨 정보값이 없습니다.");
                        return;
                    }

                    // An empty university URL sends no request, leaving the progress scene
                    // showing.
                    final String univ_host = UniversityInformation.getInstance(getContext()).getUniversityUrl();
                    if (!TextUtils.isEmpty(univ_host)) {
                        requestAttending(univ_host + "/sacApp2/attendCheck.do", msg.what, (FoundBluetoothDevices) msg.obj);
                    }

                    break;

                case 1://블루투스 꺼져있음.

                    // After a scan failure the dialog becomes cancelable, so the back key can
                    // close it.
                    setCancelable(true);

                    setPopupData(R.drawable.x_red, mLectureItem.curriculum_nm,
                            getContext().getString(R.string.error_failed_to_search_bluetooth_offline) + "\n"
                                    + (TextUtils.isEmpty(mTitle) ? "" : "(" + mTitle + ")"),
                            getContext().getString(R.string.check_is_bluetooth_on),
                            null);

                    break;
                case 2:

                    setCancelable(true);
                    setPopupData(R.drawable.x_red, mLectureItem.curriculum_nm,
                            getContext().getString(R.string.error_failed_to_search_bluetooth_failed) + "\n"
                                    + (TextUtils.isEmpty(mTitle) ? "" : "(" + mTitle + ")"),
                            getContext().getString(R.string.check_is_bluetooth_ok),
                            null);

                    break;

                // Without BLUETOOTH_CONNECT on Android 12 and later, the Activity finishes here,
                // but the code below still runs.
                case 3://비컨검색 실패.

                    setCancelable(true);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                            Toast.makeText(getContext(), getContext().getString(R.string.reject_permission_error), Toast.LENGTH_LONG).show();
                            getContext().startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getContext().getPackageName())));
                            ((Activity) mContext).finish();
                        }

                    }

                    ArrayList<String> bondedAddr = mBluetoothHelper.getBondedBluetoothInfo();

                    // When more than two bonded entries are returned, each is listed on its own
                    // line under a heading; otherwise a message about the room is shown.
                    if (bondedAddr.size() > 2) {

                        StringBuilder builder = new StringBuilder("\n\n");
                        builder.append(getContext().getString(R.string.check_bluetooth_devices_count) + "\n\n");

                        for (String str : bondedAddr) {
                            builder.append(str + "\n");
                        }

                        setPopupData(R.drawable.x_red, mLectureItem.curriculum_nm,
                                getContext().getString(R.string.error_failed_to_search_valid_beacon_in_timeout) + "\n"
                                        + (TextUtils.isEmpty(mTitle) ? "" : "(" + mTitle + ")"),
                                getContext().getString(R.string.check_bluetooth_devices_list) + builder.toString(),
                                null);

                    } else {
                        setPopupData(R.drawable.x_red, mLectureItem.curriculum_nm,
                                getContext().getString(R.string.error_failed_to_search_valid_beacon_in_timeout) + "\n"
                                        + (TextUtils.isEmpty(mTitle) ? "" : "(" + mTitle + ")"),
                                getContext().getString(R.string.check_is_valid_room),
                                null);

                    }

                    break;

                case 4://오류 발생 알림(출석 실패)

                    // Only a non-empty String gets a popup; null, empty or any other type
                    // dismisses the dialog without a message.
                    if (msg.obj instanceof String) {

                        String errStr = (String) msg.obj;
                        if (!TextUtils.isEmpty(errStr)) {
                            setPopupData(R.drawable.x_red, mLectureItem.curriculum_nm, "\n" + getContext().getString(R.string.error_failed_to_attendance), errStr, null);
                        } else {
                            AttendanceCheckingDialog.this.dismiss();
                        }

                    } else {
                        AttendanceCheckingDialog.this.dismiss();
                    }

                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Builds an AttendanceLog from the lecture and found device, serializes it with Java
     * serialization, encrypts and base64-encodes it, and inserts the text into the "log.sqlite"
     * database. Returns true only after a completed insert; failed encryption, empty output or an
     * SQLiteException return false.
     */
    private boolean writeLog(FoundBluetoothDevices foundBluetoothDevices, String saveDateString) {

        ULog.i("출석 로그 기록 개시.");

        UserInformation user = UserInformation.getInstance(getContext());

        AttendanceLog attendanceLog = new AttendanceLog();
        attendanceLog.lecture_no = mLectureItem.lecture_no;
        attendanceLog.class_no = mLectureItem.class_no;
        attendanceLog.attend_request_type = mAttendType;
        attendanceLog.lecture_type = mLectureItem.lecture_type;
        attendanceLog.lecture_week = mLectureItem.cur_week;  //몇주차

        // student_no and the fields above are set before the device fields, so they are kept even
        // if the try block below fails.
        attendanceLog.student_no = user.getsNumber();

        attendanceLog.date = saveDateString;
        attendanceLog.curriculum_nm = mLectureItem.curriculum_nm;
        attendanceLog.room_cd = mLectureItem.room_cd;
        attendanceLog.room_nm = mLectureItem.room_nm;

        try {

            // Same device fields and rules as the request parameters in requestAttending, so the
            // log and the request carry the same data.
            if (!TextUtils.isEmpty(mLectureItem.ap_type)) {
                attendanceLog.ap_type = mLectureItem.ap_type;
                attendanceLog.local_name = foundBluetoothDevices.localName == null ? "" : foundBluetoothDevices.localName;
                attendanceLog.rssi = foundBluetoothDevices.rssi == null ? "" : foundBluetoothDevices.rssi;
                attendanceLog.tx_power = String.valueOf(foundBluetoothDevices.txPowerLv);
                // Battery life is kept only for ap_type "B"; any other type, or a missing value,
                // stores "-1".
                attendanceLog.bc_battery_life = TextUtils.isEmpty(mLectureItem.ap_type) ? "-1" : (mLectureItem.ap_type.equalsIgnoreCase("B") ? (foundBluetoothDevices.batteryLife == null ? "-1" : foundBluetoothDevices.batteryLife) : "-1");

                // BLE 미지원 기기이면서 비콘(B)이 아닌 경우 30 항목 사용
                if (!getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) && !mLectureItem.ap_type.equalsIgnoreCase("B")) {
                    attendanceLog.bc_maddr30 = foundBluetoothDevices.bluetoothMac == null ? "" : foundBluetoothDevices.bluetoothMac;
                    attendanceLog.bc_uuid30 = foundBluetoothDevices.uuid == null ? "" : foundBluetoothDevices.uuid;
                    attendanceLog.bc_major30 = String.valueOf(foundBluetoothDevices.major);
                    attendanceLog.bc_minor30 = String.valueOf(foundBluetoothDevices.minor);
                } else {
                    attendanceLog.bc_maddr40 = foundBluetoothDevices.bluetoothMac == null ? "" : foundBluetoothDevices.bluetoothMac;
                    attendanceLog.bc_uuid40 = foundBluetoothDevices.uuid == null ? "" : foundBluetoothDevices.uuid;
                    attendanceLog.bc_major40 = String.valueOf(foundBluetoothDevices.major);
                    attendanceLog.bc_minor40 = String.valueOf(foundBluetoothDevices.minor);
                }

                attendanceLog.isCorrectMAC = "U";

                // Matches the request's is_correct_mac rule: "U" without targets or without a
                // found MAC and local name, otherwise "Y" on a target MAC or a "P_" local name,
                // else "N".
                if (mScanTargetMacAddressArray == null || mScanTargetMacAddressArray.size() == 0 || TextUtils.isEmpty(foundBluetoothDevices.bluetoothMac) || TextUtils.isEmpty(foundBluetoothDevices.localName)) {
                    //로컬네임이나 블루투스 맥어드레스가 없으면 값을 확인하지 않는다.
                } else {
                    attendanceLog.isCorrectMAC = (mScanTargetMacAddressArray.contains(foundBluetoothDevices.bluetoothMac) || foundBluetoothDevices.localName.startsWith("P_")) ? "Y" : "N";
                }

                //룻팅 여부 확인
                attendanceLog.is_rooted = RootUtil.isDeviceRooted() ? "Y" : "N";

            }

        } catch (Exception e) {
            ULog.e("[오류] 파라메터 오류 : " + e.getMessage());
        }

        // An IOException during serialization is ignored, and whatever bytes were written are
        // still encrypted below.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            ObjectOutput out = new ObjectOutputStream(bos);
            out.writeObject(attendanceLog);
            out.close();
        } catch (IOException e) {
            // Ignore close exception
        }

        // Uses a different IntroInformation array and makeHashKey, not the makeKey used for the
        // request memo, with the same IV source; output is base64 rather than base16.
        Key encryptKey = AESHelper.makeHashKey(new String(IntroInformation.getInstance().getIntroImage(), Charset.forName("UTF-8")));
        String ivStr = new String(IntroInformation.getInstance().getIntroImageName(), Charset.forName("UTF-8"));
        byte[] enBytes = bos.toByteArray();
        ByteArrayOutputStream encryptedBoas = new ByteArrayOutputStream();
        // encrypt reports success through its return value and writes the ciphertext into
        // encryptedBoas.
        boolean isEncryptSuccess = AESHelper.encrypt(encryptKey, ivStr, enBytes, encryptedBoas);
        if (isEncryptSuccess) {
            String encodedString = BaseEncoding.base64().encode(encryptedBoas.toByteArray());

            if (!TextUtils.isEmpty(encodedString)) {

                try {
                    // The database version comes from a string resource; a value that is not a
                    // number throws NumberFormatException, which this catch does not handle.
                    AttendFailedLogSQLiteHelper logHelper = new AttendFailedLogSQLiteHelper(getContext(), "log.sqlite", null, Integer.parseInt(getContext().getString(R.string.log_db_version)));
                    SQLiteDatabase logDb = logHelper.getWritableDatabase();
                    logHelper.insertLog(logDb, encodedString);
                    logDb.close();
                    logHelper.close();

                    ULog.i("출석 실패 로그 기록 성공");
                    return true;
                } catch (SQLiteException e) {
                    ULog.e("[오류] 출석 실패 로그 기록 실패");
                } finally {

                    try {
                        bos.close();
                        encryptedBoas.close();
                    } catch (Exception e) {
                        //
                    }

                }

            }
        }

        return false;
    }

    /**
     * Releases what the attempt acquired, then closes. The receiver is unregistered only for
     * NORMAL, the one type that registers one; an error from a receiver that was never registered
     * is caught.
     */
    @Override
    public void dismiss() {

        if (mFingerprintUiHelper != null) {
            mFingerprintUiHelper.stopListening();
        }

        if (mBluetoothCallBack != null) {
            if (mBluetoothType == BluetoothHelper.BluetoothType.NORMAL) {
                try {
                    getContext().unregisterReceiver(mBluetoothCallBack.getBroadcastReceiver());
                    ULog.i("클래식 블루투스 스캔 브로드캐스트 등록해제");
                } catch (Exception e) {
                    ULog.e("[오류] 클래식 브로드캐스트 리시버가 이미 등록해제되었다.");
                }

            }

            // Cleared so that a later initCallBack builds a new callback rather than reusing one
            // whose receiver is unregistered.
            mBluetoothCallBack = null;
        }

        // The parent dismiss runs last, after listening and scanning resources are released.
        super.dismiss();
    }
}
