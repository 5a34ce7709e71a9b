/*
 * Runs one attendance check for a lecture from a dialog. About a second after it is built, the
 * dialog either shows an out-of-time error, starts a fingerprint prompt, or shows the auth-code
 * input directly. A fingerprint match reaches onAuthenticated through FingerprintUiHelper, which
 * shows the same code input. The entered code is posted with Volley to the university server, and
 * the JSON reply is drawn into the result scene and passed to an optional OnAttendResultListener.
 * The Android Key Store objects are shared fields filled by initFingerprint, so they must exist
 * before createKey, initCipher and the crypto object are used.
 */
package com.elvinex.attendance.ucheckplusstud.View.AttendDialog;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.common.io.BaseEncoding;
import com.elvinex.attendance.ucheckplusstud.Activity.RegistStudActivity;
import com.elvinex.attendance.ucheckplusstud.Encryption.AESHelper;
import com.elvinex.attendance.ucheckplusstud.Fragment.FingerprintUiHelper;
import com.elvinex.attendance.ucheckplusstud.Model.IntroInformation;
import com.elvinex.attendance.ucheckplusstud.Model.Setting;
import com.elvinex.attendance.ucheckplusstud.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud.R;
import com.elvinex.attendance.ucheckplusstud.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud.Util.ULog;
import com.elvinex.attendance.ucheckplusstud.VO_LectureList.AttendanceLectureItem;
import com.elvinex.attendance.ucheckplusstud.View.CustomDialog.BaseRequestableDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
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
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements FingerprintUiHelper.Callback so the helper created in doFingerprintCheck can report a
 * match through onAuthenticated and a failure through onError, both back into this dialog
 * instance.
 */
public class AuthCodeCheckingDialog extends BaseRequestableDialog implements FingerprintUiHelper.Callback {

    /**
     * Milliseconds between building the views in init and the handler message that decides which
     * scene is shown first.
     */
    private final long DIALOG_INIT_DELAY = 1000;

    /**
     * Kept as passed to the constructor. On the security-settings and token-error paths it is cast
     * to Activity, so those paths need an Activity context.
     */
    private Context mContext;
    /**
     * mFirstContainerLL and mProgressSceneLL are looked up with the same view id in init, so they
     * name one layout and hiding or showing either changes the same view.
     */
    private LinearLayout mProgressSceneLL,
            mResultSceneLL,
            mInnerInputLL,
            mInnerProgressLL,
            mFirstContainerLL;

    private Button mConfirmBtn,
    mInputAuthCodeBtn,
    mInputAuthCancelBtn;
    private EditText mInputAuthCodeEt;



    private ImageView mResultIconIv,
            mFingerprintStateIv;

    private TextView mTitleTv,
            mLectureNameTv,
            mAttendTimeTv,
            mAttendStateTv,
            mAttendResultMsgTv,
            mAttendAutoAttendMsgTv,
            mFingerprintStateTv;
    /**
     * Wraps mDefaultCipher once initCipher has run, and is handed to
     * FingerprintUiHelper.startListening.
     */
    private FingerprintManager.CryptoObject mCryptoObject;

    /**
     * mMemo is filled once in the constructor and, in getParams, is encrypted and hex-encoded into
     * the memo request field.
     */
    private String mTitle,
            mMemo;

    /**
     * Set by the first key store failure in initCipher so that the delete-and-retry path runs at
     * most once. Any later failure in this dialog takes the branch that generates a key without
     * user authentication.
     */
    private boolean mRetryCipher;

    private LinearLayout mFingerprintSceneLL;

    private AttendanceLectureItem mLectureItem;

    private int mAttendType;

    private OnAttendResultListener mListener;

    /**
     * Alias of the key that initFingerprint creates as invalidated by new fingerprint enrollment;
     * initCipher later loads it by this same name.
     */
    static final String DEFAULT_KEY_NAME = "default_key";

    private static final String KEY_NAME_NOT_INVALIDATED = "key_not_invalidated";

    private FingerprintUiHelper mFingerprintUiHelper;
    /**
     * mKeyStore, mKeyGenerator and mDefaultCipher are all created in initFingerprint and then used
     * by createKey and initCipher, so those two methods depend on it having run first.
     */
    private KeyStore mKeyStore;

    private KeyGenerator mKeyGenerator;

    private Cipher mDefaultCipher;

    private FingerprintManager mFingerprintManager;

    /**
     * Builds mMemo by plain string concatenation of the user ID, the device Android ID, lecture_no
     * and class_no, with no separator. lectureItem is dereferenced here and throughout, so it must
     * not be null. requestWindowFeature comes before init because a window feature has to be
     * requested before setContentView.
     */
    public AuthCodeCheckingDialog(Context context, String title, AttendanceLectureItem lectureItem, int attendType) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mContext = context;
        mTitle = title;
        mAttendType = attendType;
        mLectureItem = lectureItem;
        mMemo = UserInformation.getInstance(getContext()).getUserID() + Setting.getInstance(getContext()).getAndroidID() + mLectureItem.lecture_no + mLectureItem.class_no;

        init();
    }

    /**
     * Optional. With no listener the dialog still shows every result, it only skips the callbacks
     * in completeAttendProcessing and setPopupData.
     */
    public void setOnAttendResultListener(OnAttendResultListener listener) {
        mListener = listener;
    }

    /**
     * Inflates the layout and wires the buttons. The dialog starts with the progress view shown
     * and the input hidden, so nothing can be typed until the delayed handler chooses the next
     * scene.
     */
    private void init() {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.attendance_auth_code_dialog, null);
        mTitleTv = (TextView) v.findViewById(R.id.attendance_dialog_title_tv);
        mLectureNameTv = (TextView) v.findViewById(R.id.attendance_check_dialog_result_lecture_nm_tv);
        mAttendTimeTv = (TextView) v.findViewById(R.id.attendance_check_dialog_result_time_tv);
        mAttendStateTv = (TextView) v.findViewById(R.id.attendance_check_dialog_result_state_tv);
        mAttendResultMsgTv = (TextView) v.findViewById(R.id.attendance_check_dialog_result_message_tv);
        mAttendAutoAttendMsgTv = (TextView) v.findViewById(R.id.attendance_check_dialog_auto_attend_message_tv);
        mProgressSceneLL = (LinearLayout) v.findViewById(R.id.attendance_check_dialog_process_ll);
        mResultSceneLL = (LinearLayout) v.findViewById(R.id.attendance_check_dialog_result_ll);
        mInnerInputLL = (LinearLayout) v.findViewById(R.id.attendance_check_authcode_inner_input_ll);
        mInnerProgressLL = (LinearLayout) v.findViewById(R.id.attendance_check_authcode_inner_progress_ll);
        mFirstContainerLL = (LinearLayout) v.findViewById(R.id.attendance_check_dialog_process_ll);
        mResultIconIv = (ImageView) v.findViewById(R.id.attendance_check_dialog_result_iv);
        mConfirmBtn = (Button) v.findViewById(R.id.attendance_check_dialog_close_btn);
        mInputAuthCodeBtn = (Button) v.findViewById(R.id.attendance_check_authcode_input_btn);
        mInputAuthCancelBtn = (Button) v.findViewById(R.id.attendance_check_authcode_input_cancel_btn);
        mInputAuthCodeEt = (EditText) v.findViewById(R.id.attendance_check_authcode_input_et);

        mFingerprintSceneLL = (LinearLayout) v.findViewById(R.id.fingerprint_check_dialog_process_ll);
        mFingerprintStateIv = (ImageView) v.findViewById(R.id.fingerprint_icon_attend_iv);
        mFingerprintStateTv = (TextView) v.findViewById(R.id.fingerprint_text_attend_tv);
        mInnerInputLL.setVisibility(View.GONE);
        mInnerProgressLL.setVisibility(View.VISIBLE);

        setContentView(v);

        // A null or empty title shows as blank, the same rule used wherever mTitle is appended to
        // a message below.
        mTitleTv.setText(TextUtils.isEmpty(mTitle) ? "" : mTitle);

        mInputAuthCodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String authCode = mInputAuthCodeEt.getText().toString();

                // An empty code only shows a toast and leaves the input visible for another try. A
                // non-empty code hides the input at once, so the button cannot be pressed twice
                // while the request runs.
                if (!TextUtils.isEmpty(authCode)) {
                    mInnerInputLL.setVisibility(View.GONE);
                    mInnerProgressLL.setVisibility(View.VISIBLE);

                    // Switches the phone to vibrate before the request is sent; see setVibrateMode
                    // for which ringer modes change.
                    setVibrateMode();

                    String defaultUrl = UniversityInformation.getInstance(getContext()).getUniversityUrl();

                    // The endpoint is the university base URL with a fixed path appended. A base
                    // URL that already ends in a slash gives a double slash here.
                    String serverUrl = defaultUrl + "/sacApp2/attendCheck.do";
                    // 인증 코드 보내기
                    requestAttending(serverUrl, authCode);


                }
                else {
                    Toast.makeText(getContext(), getContext().getString(R.string.no_insert_data), Toast.LENGTH_SHORT).show();
                }
            }
        });

        mInputAuthCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Closes the result scene; like the cancel button it goes through the overridden dismiss,
        // which stops fingerprint listening first.
        mConfirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The time window is checked once, here, and carried as the message object. The handler
        // reads it about a second later, so the answer reflects the moment the dialog was built,
        // not when the message is handled.
        boolean isInRange = checkAttendTimeRangeIsOK();
        mDelayHandler.sendMessageDelayed(Message.obtain(mDelayHandler, 0, isInRange), DIALOG_INIT_DELAY);
    }

    /**
     * Reached both from the fingerprint helper after a match and from openAuthCodeRequestDialog
     * when fingerprint cannot be used. Either way it hides the fingerprint and progress views and
     * shows the code input.
     */
    @Override
    public void onAuthenticated() {
        mFirstContainerLL.setVisibility(View.VISIBLE);
        mInnerInputLL.setVisibility(View.VISIBLE);
        mFingerprintSceneLL.setVisibility(View.GONE);
        mInnerProgressLL.setVisibility(View.GONE);
    }

    /**
     * A failed fingerprint read is only logged; the fingerprint scene stays on screen and the
     * dialog is not closed.
     */
    @Override
    public void onError() {
        ULog.e("지문 인식 실패.");
    }

    /**
     * Created with the no-argument Handler constructor, so it binds to the looper of the thread
     * that builds the dialog. msg.obj must be the Boolean posted from init, since it is unboxed
     * without a check.
     */
    final Handler mDelayHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Outside the allowed window the input is never shown: the error scene replaces the
            // progress, and setPopupData also reports it to the listener with type -1.
            if (!(Boolean)msg.obj) {
                mInnerInputLL.setVisibility(View.GONE);
                mInnerProgressLL.setVisibility(View.VISIBLE);
                setPopupData(R.drawable.x_red, mLectureItem.curriculum_nm,
                        getContext().getString(R.string.error_not_in_lecture_time_range_tag) + "\n"
                                + (TextUtils.isEmpty(mTitle) ? "" : "(" + mTitle + ")"),
                        getContext().getString(R.string.error_not_in_lecture_time_range_message));
                return;
            }

            // 지문 인증이 필요할 경우 지문 인증 화면, 그렇지 않을 경우 인증 번호 입력 화면을 보여줌.
            String needFingerPrintYn = UniversityInformation.getInstance(getContext()).getFingerprintUseYN();
            ULog.e("needFingerPrintYn : " + needFingerPrintYn);

            // Only a non-empty value equal to Y, in any letter case, turns on the fingerprint
            // step. An empty value or any other value goes straight to the code input.
            if(!TextUtils.isEmpty(needFingerPrintYn) && needFingerPrintYn.equalsIgnoreCase("Y")) {
                ULog.e("지문 인증 필요.");
                doFingerprintCheck();
            } else {
                ULog.e("지문 인증 여부 정보가 없거나 지문 인증을 하지 않도록 설정되어 있음.");
                // 인증 번호 입력화면 보여줌
                mFirstContainerLL.setVisibility(View.VISIBLE);
                mInnerInputLL.setVisibility(View.VISIBLE);
                mFingerprintSceneLL.setVisibility(View.GONE);
                mInnerProgressLL.setVisibility(View.GONE);
            }
        }
    };



    // 지문 인식 부분 //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private void initFingerprint() {
        // Prepares the key store, key generator and cipher, checks that a secure lock screen and
        // enrolled fingerprints exist, and then creates both keys. Each failed check shows an
        // alert and stops before any key is made.
        ULog.e("fingerprint 초기화 개시");

        // A failure to get the key store, generator or cipher is rethrown unchecked, since nothing
        // that follows can work without them.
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
            // The AES/CBC/PKCS7 transformation matches the block mode and padding set on the
            // generated keys; cipher.init rejects a key whose allowed modes differ.
            mDefaultCipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get an instance of Cipher", e);
        }

        KeyguardManager keyguardManager = mContext.getSystemService(KeyguardManager.class);
        FingerprintManager fingerprintManager = mContext.getSystemService(FingerprintManager.class);

        // Without a secure lock screen the key store cannot create keys that need user
        // authentication. The alert sends the user to security settings, closes this dialog, and
        // returns before any key is made.
        if (!keyguardManager.isKeyguardSecure()) {
            // Show a message that the user hasn't set up a lock screen.
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(mContext.getString(R.string.dialog_tag));
            builder.setMessage(mContext.getString(R.string.fingerprint_not_locked));
            builder.setCancelable(false);
            builder.setPositiveButton(mContext.getString(R.string.close), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((Activity)mContext).startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
                    dismiss();
                }});
            builder.show();
            return;
        }

        try {
            // With no enrolled fingerprint the user could never authenticate, so the user is sent
            // to security settings in the same way.
            if (!fingerprintManager.hasEnrolledFingerprints()) {
                // This happens when no fingerprints are registered.
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(mContext.getString(R.string.dialog_tag));
                builder.setMessage(mContext.getString(R.string.fingerprint_not_registration));
                builder.setCancelable(false);
                builder.setPositiveButton(mContext.getString(R.string.close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((Activity)mContext).startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
                        dismiss();
                    }});
                builder.show();
                return;
            }
        } catch(SecurityException e){
            // This happens when the USE_FINGERPRINT permission is not granted
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(mContext.getString(R.string.dialog_tag));
            builder.setMessage(mContext.getString(R.string.fingerprint_permission_rejected));
            builder.setCancelable(false);
            builder.setPositiveButton(mContext.getString(R.string.close), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismiss();
                }});
            builder.show();
        }

        // Key that is invalidated when a new fingerprint is enrolled.
        createKey(DEFAULT_KEY_NAME, true);
        // Key that stays valid when a new fingerprint is enrolled.
        createKey(KEY_NAME_NOT_INVALIDATED, false);
        ULog.e("fingerprint 초기화 완료");
    }

    /**
     * Creates a symmetric key in the Android Key Store which can only be used after the user has
     * authenticated with a fingerprint.
     *
     * @param keyName the name of the key to be created
     * @param invalidatedByBiometricEnrollment if {@code false} is passed, the created key will not
     *                                         be invalidated even if a new fingerprint is enrolled.
     */
    public void createKey(String keyName, boolean invalidatedByBiometricEnrollment) {
        // load(null) opens the Android Key Store, which needs no stream or password and must be
        // loaded before use. The key is tied to CBC with PKCS7 padding to match mDefaultCipher. On
        // API 24 and above the flag decides whether enrolling a new fingerprint invalidates the
        // key.
        try {
            mKeyStore.load(null);
            // Key builder is for running on Android M and above. 23
            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(keyName,
                    KeyProperties.PURPOSE_ENCRYPT |
                            KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    // Using the key requires fingerprint authentication.
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(
                            KeyProperties.ENCRYPTION_PADDING_PKCS7);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // This is a Nougat (android 7) or more.
                builder.setInvalidatedByBiometricEnrollment(invalidatedByBiometricEnrollment);
            }
            // The generated key is not returned. It stays in the key store under keyName, where
            // initCipher looks it up again by alias.
            mKeyGenerator.init(builder.build());
            mKeyGenerator.generateKey();

        } catch (NoSuchAlgorithmException
                | InvalidAlgorithmParameterException
                | CertificateException
                | IOException exc) {
            throw new RuntimeException(exc);
        }
    }


    /**
     * Initializes the cipher in encrypt mode with the stored key. If no key is stored, a key
     * without user authentication is created. Returns false if the key was permanently invalidated.
     */
    private boolean initCipher(Cipher cipher, String keyName) {
        SecretKey key;

        try {
            mKeyStore.load(null);
            // getKey with a null password is how Android Key Store entries are read, and an alias
            // with no entry gives null.
            key = (SecretKey) mKeyStore.getKey(keyName, null);
            // A missing key is replaced by one that needs no user authentication and survives new
            // enrollment. A failure to build it is only logged and leaves key null for cipher.init
            // below.
            if (key == null) {
                try {
                    // Key builder is for running on Android M and above. 23
                    KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(keyName,
                            KeyProperties.PURPOSE_ENCRYPT |
                                    KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                            .setUserAuthenticationRequired(false)
                            .setEncryptionPaddings(
                                    KeyProperties.ENCRYPTION_PADDING_PKCS7);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // This is a Nougat (android 7) or more.
                        builder.setInvalidatedByBiometricEnrollment(false);
                    }
                    mKeyGenerator.init(builder.build());
                    key = mKeyGenerator.generateKey();
                } catch (Exception e) {
                    ULog.e("failed to make secret key : " + e.getMessage());
                }
            }
            // Encrypt mode lets the cipher create its own IV, so none is passed. In this file the
            // cipher is only wrapped into the CryptoObject and is not used to encrypt data.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (KeyPermanentlyInvalidatedException e) {
            return false;
        } catch (CertificateException | IOException
                | NoSuchAlgorithmException e) {
            throw new RuntimeException("Failed to init Cipher", e);

        } catch (KeyStoreException | InvalidKeyException | UnrecoverableKeyException e) {
            // First failure: drop the stored entry and call this method again. Because the entry
            // is now gone, the retry takes the key == null path and makes a fresh key without user
            // authentication. mRetryCipher is set before the call, so the recursion cannot repeat.
            if (!mRetryCipher) {
                mRetryCipher = true;
                try {
                    mKeyStore.deleteEntry(keyName);
                    return initCipher(cipher, keyName);

                } catch (KeyStoreException e1) {
                    Toast.makeText(getContext(), e1.getMessage(), Toast.LENGTH_LONG).show();
                }
            } else {
                // Later failures skip the delete and directly generate an unauthenticated key
                // under the same alias before initialising the cipher again.
                key = null;
                try {
                    try {
                        // Key builder is for running on Android M and above. 23
                        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(keyName,
                                KeyProperties.PURPOSE_ENCRYPT |
                                        KeyProperties.PURPOSE_DECRYPT)
                                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                                .setUserAuthenticationRequired(false)
                                .setEncryptionPaddings(
                                        KeyProperties.ENCRYPTION_PADDING_PKCS7);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // This is a Nougat (android 7) or more.
                            builder.setInvalidatedByBiometricEnrollment(false);
                        }
                        mKeyGenerator.init(builder.build());
                        key = mKeyGenerator.generateKey();
                    } catch (Exception e1) {
                        ULog.e("failed to make secret key : " + e.getMessage());
                    }
                    cipher.init(Cipher.ENCRYPT_MODE, key);

                    return true;
                } catch (InvalidKeyException e1) {
                    Toast.makeText(getContext(), e1.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
            // Reached when deleting the entry or the second cipher.init failed, after a toast with
            // the exception message; the method still returns true.
            return true;
        }
    }

    /**
     * Must be called after initCipher so the wrapped cipher is initialised before startListening
     * receives it.
     */
    public void setCryptoObject(FingerprintManager.CryptoObject cryptoObject) {
        mCryptoObject = cryptoObject;
    }

    /**
     * Does not open another dialog: it only switches this dialog to the auth-code input by calling
     * onAuthenticated.
     */
    private void openAuthCodeRequestDialog() {

        onAuthenticated();
    }

    /**
     * Chooses between the fingerprint prompt and the plain code input. Below Android M, or when no
     * fingerprint hardware is found, the input is shown directly. When USE_FINGERPRINT is not
     * granted none of the branches run, and the dialog keeps the progress scene from init.
     */
    private void doFingerprintCheck() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { // 지문 API는 Android M 이상에서만 사용 가능
            openAuthCodeRequestDialog();
            return;
        }

        // Only when the fingerprint permission is granted
        if (mContext.checkSelfPermission(Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
            try {
                mFingerprintManager = mContext.getSystemService(FingerprintManager.class);
            } catch (Exception e) {
                Toast.makeText(getContext(), "No Fingerprint Hardware", Toast.LENGTH_SHORT).show();
                openAuthCodeRequestDialog();
            }
            // A null manager or missing hardware both fall back to the code input rather than an
            // error.
            if (mFingerprintManager != null && mFingerprintManager.isHardwareDetected()) {
                // Enrolled fingerprints are required before any key work. The alert can only close
                // the whole dialog, so the code input is never offered on this path.
                if (!mFingerprintManager.hasEnrolledFingerprints()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setCancelable(false);
                    builder.setTitle(mContext.getString(R.string.dialog_tag));
                    builder.setMessage(mContext.getString(R.string.fingerprint_not_registration));
                    builder.setPositiveButton(mContext.getString(R.string.close), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismiss();
                        }
                    });
                    builder.show();
                } else {
                    // Shows only the fingerprint scene; hiding mFirstContainerLL also hides the
                    // progress scene because both fields hold the same view.
                    mFingerprintSceneLL.setVisibility(View.VISIBLE);
                    mInnerInputLL.setVisibility(View.GONE);
                    mInnerProgressLL.setVisibility(View.GONE);
                    mFirstContainerLL.setVisibility(View.GONE);

                    // Initialize fingerprint sensor authentication
                    initFingerprint();
                    // Runs after initFingerprint has filled mKeyStore, mKeyGenerator and
                    // mDefaultCipher, and loads the key that is tied to fingerprint
                    // authentication.
                    initCipher(mDefaultCipher, DEFAULT_KEY_NAME);
                    setCryptoObject(new FingerprintManager.CryptoObject(mDefaultCipher));

                    // The helper updates the given icon and text views as the user touches the
                    // sensor, and calls back into this dialog as the Callback.
                    mFingerprintUiHelper = new FingerprintUiHelper(mFingerprintManager, mFingerprintStateIv, mFingerprintStateTv, this);

                    ULog.e("지문 센서 사용 가능, 리스닝 개시");
                    // A failure to start listening is only logged; the fingerprint scene then
                    // stays visible with no other way forward except closing the dialog.
                    if (mDefaultCipher != null) {
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                mFingerprintUiHelper.startListening(mCryptoObject);
                            }
                        } catch (Exception e) {
                            ULog.e("fingerprint exception : " + e.getMessage());
                        }
                    }
                }
            }
            else {
                openAuthCodeRequestDialog();
            }
        }
    }

    /**
     * Stops the fingerprint helper at the moment a dismiss listener is registered, not when the
     * dialog closes, and then registers the listener as usual.
     */
    @Override
    public void setOnDismissListener(OnDismissListener listener) {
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
     * Stops the helper before the dialog closes, so every path that closes the dialog ends
     * listening first: the cancel, confirm and alert buttons and the token-error reply.
     */
    @Override
    public void dismiss() {
        if (mFingerprintUiHelper != null) {
            mFingerprintUiHelper.stopListening();
        }
        super.dismiss();
    }



    /**
     * Only the normal ringer mode is changed to vibrate; a phone already on silent or vibrate is
     * left as it is.
     */
    public void setVibrateMode() {
        AudioManager am = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
        if (am != null && am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        }
    }

    /**
     * Fills the result scene from a successful server reply. attendType is the server's outcome,
     * while the field mAttendType is the requested type sent as attend_request_type.
     */
    private void completeAttendProcessing(final int attendType,
                                          final String resultValue,
                                          final String attendTime,
                                          JSONArray attendResultList) {


        mInnerProgressLL.setVisibility(View.GONE);
        mInnerInputLL.setVisibility(View.VISIBLE);
        mResultSceneLL.setVisibility(View.VISIBLE);
        mProgressSceneLL.setVisibility(View.GONE);
        // 팝업 내용 변경
        // attendType : 1, 4, 5 = 출석
        // attendType : 2 = 지각
        if (attendType == 1 || attendType == 4 || attendType == 5) {
            mResultIconIv.setImageResource(R.drawable.check_green);
        } else if (attendType == 2) {
            mResultIconIv.setImageResource(R.drawable.check_red);
        } else {
            mResultIconIv.setImageResource(R.drawable.x_red);
        }

        mLectureNameTv.setText(mLectureItem.curriculum_nm);

        // Expects a compact timestamp of at least 14 digits laid out as year, month, day, hour,
        // minute, second. For example YYYYMMDDhhmmss becomes YYYY-MM-DD hh:mm:ss, and anything
        // shorter or empty shows a dash.
        if (!TextUtils.isEmpty(attendTime) && attendTime.length() >= 14) {
            String date = attendTime.substring(0, 4) + "-"
                    + attendTime.substring(4, 6) + "-"
                    + attendTime.substring(6, 8) + " "
                    + attendTime.substring(8, 10) + ":"
                    + attendTime.substring(10, 12) + ":"
                    + attendTime.substring(12, 14);
            mAttendTimeTv.setText(date);
        }
        else {
            mAttendTimeTv.setText("-");
        }

        // The state line is the text for the server's attend code plus the title in parentheses,
        // and it is reused in the listener message below.
        String attendStr = CommonUtil.getStringFromAttendCode(getContext(), attendType)
                + (TextUtils.isEmpty(mTitle) ? "" : " (" + mTitle + ")");

        String resultMsgFromString = CommonUtil.getResultMsgResFromResultString(resultValue, getContext());
        mAttendStateTv.setText(attendStr);
        mAttendResultMsgTv.setText("\n" + resultMsgFromString);


        // The per-class detail is shown only when the list has two or more entries; a single entry
        // or a missing list hides the detail view and clears its text.
        if (attendResultList != null && attendResultList.length() > 1) {
            StringBuilder builder = new StringBuilder(getContext().getString(R.string.lecture_auto_attend_detail_tag) + "\n\n");
            for (int i = 0; i < attendResultList.length(); i++) {
                // optInt gives 0 for a missing field, so an entry without attend_type is labelled
                // as failed, and its class number shows as 0.
                int classNo = attendResultList.optJSONObject(i).optInt("class_no");
                int attendTypeTemp = attendResultList.optJSONObject(i).optInt("attend_type");

                String attendRes = getContext().getString(R.string.failed);

                // Codes 1 and 4 both read as attended and 3 as absent. Any code not listed keeps
                // the failed text set just above.
                switch (attendTypeTemp) {
                    case 0: attendRes = getContext().getString(R.string.failed); break;
                    case 1: attendRes = getContext().getString(R.string.lecture_attend_tag); break;
                    case 2: attendRes = getContext().getString(R.string.lecture_late_tag); break;
                    case 3: attendRes = getContext().getString(R.string.lecture_absent_tag); break;
                    case 4: attendRes = getContext().getString(R.string.lecture_attend_tag); break;
                    default: break;
                }

                // Each line holds the class number, the class-period tag and the label, with a
                // newline only between lines so the text has no trailing break.
                builder.append(classNo + " " + getContext().getString(R.string.lecture_gyosi_tag)
                        + " : " + attendRes);
                if (i < attendResultList.length() - 1) {
                    builder.append("\n");
                }
            }
            // 결석 표시를 빨간색으로 강조
            CommonUtil.setSpanColoredString(mAttendAutoAttendMsgTv,
                    builder.toString(), getContext().getString(R.string.lecture_absent_tag), Color.RED);
            mAttendAutoAttendMsgTv.setVisibility(View.VISIBLE);
        } else {
            mAttendAutoAttendMsgTv.setText("");
            mAttendAutoAttendMsgTv.setVisibility(View.GONE);
        }
        // onAttendResult gets the lecture name, state and result message run together with no
        // separator. onAttendProcFinish gets both the requested and the resulting attend type,
        // along with the class number and the current week.
        if (mListener != null) {
            // 리스너에 출석 결과 전달
            mListener.onAttendResult(attendType, mLectureItem.curriculum_nm + attendStr + resultMsgFromString);
            mListener.onAttendProcFinish(mLectureItem.lecture_no, mAttendType,
                    attendType, mLectureItem.class_no, mLectureItem.cur_week);
        }
    }

    /**
     * Returns whether now lies between the lecture start minus attend_smin minutes and the lecture
     * end plus out_emin minutes, both measured on today's date. For example, start 09:00 with
     * attend_smin 10 gives 08:50, and end 10:15 with out_emin 5 gives 10:20. attend_emin must be
     * non-empty to reach the calculation, but it does not enter the window.
     */
    private boolean checkAttendTimeRangeIsOK() {
        if ((TextUtils.isEmpty(mLectureItem.start_time)
                || TextUtils.isEmpty(mLectureItem.end_time)
                || TextUtils.isEmpty(mLectureItem.attend_smin)
                || TextUtils.isEmpty(mLectureItem.attend_emin))
                )
        {
            // Missing data does not block attendance: the check is logged and the time is treated
            // as allowed.
            ULog.e("[오류] 출결 허용범위시간계산을 위한 값이 없습니다." + (!TextUtils.isEmpty(mLectureItem.start_time))
                    + " / " + (!TextUtils.isEmpty(mLectureItem.end_time))
                    + " / " + (!TextUtils.isEmpty(mLectureItem.attend_smin))
                    + " / " + (!TextUtils.isEmpty(mLectureItem.attend_emin)));
            return true;
        }
        try {
            long attendSeconds, absentSeconds;

            // Minutes become milliseconds: for example 10 gives 600000. The int product stays in
            // range for any realistic minute count and is then widened to long.
            attendSeconds = 60 * 1000 * Integer.parseInt(mLectureItem.attend_smin); //출결시작시간(분)계산
            Calendar calStart = Calendar.getInstance();
            calStart.setTime(new Date());
            // start_time and end_time must be in H:mm form; the part before the colon sets the
            // hour of day and the part after it sets the minute.
            calStart.set(Calendar.HOUR_OF_DAY, Integer.parseInt(mLectureItem.start_time.split(":")[0]));
            calStart.set(Calendar.MINUTE, Integer.parseInt(mLectureItem.start_time.split(":")[1]));
            calStart.set(Calendar.SECOND, 0);
            Date startDate = new Date(calStart.getTimeInMillis() - attendSeconds); //강좌 시작시간에서 출석허용시작시간(분)을 뺀 시간

            Calendar calEnd = Calendar.getInstance();
            calEnd.setTime(new Date());
            calEnd.set(Calendar.HOUR_OF_DAY, Integer.parseInt(mLectureItem.end_time.split(":")[0]));
            calEnd.set(Calendar.MINUTE, Integer.parseInt(mLectureItem.end_time.split(":")[1]));
            calEnd.set(Calendar.SECOND, 0);

            // out_emin is optional, and an empty value adds nothing to the end time.
            absentSeconds = 60 * 1000 * (TextUtils.isEmpty(mLectureItem.out_emin) ? 0 : Integer.parseInt(mLectureItem.out_emin)); //출결 끝 시간(분)계산
            Date endDate = new Date(calEnd.getTimeInMillis() + absentSeconds); //강좌 종료시간에 출결 끝 시간(분)을 더한 시간

            //현재시간과 비교..
            Date now = new Date();

            SimpleDateFormat format = new SimpleDateFormat("HH:mm");
            // Both ends are inclusive: a time exactly equal to startDate or endDate counts as
            // inside the window.
            if (!now.before(startDate) && !now.after(endDate)) {
                ULog.i("현재 시간이 강좌의 출석허용 범위 안에 있음, " + format.format(startDate) + " ~ " + format.format(endDate));
                return true;
            } else {
                ULog.i("현재 시간이 강좌의 출석허용 범위 밖에 있음, " + format.format(startDate) + " ~ " + format.format(endDate) + " 안에 있어야함");
                return false;
            }

        } catch (Exception e) {

            // A parse failure, such as a non-numeric minute or a time with no colon, also lets the
            // attempt through.
            ULog.e("[오류] 날짜 데이터 비교 실패 : " + e.getMessage());
            return true;
        }
    }

    /**
     * Posts the code with form fields from getParams. Replies arrive on Volley's listener
     * callbacks, which update the scenes. The url parameter changes only when a redirect is
     * followed.
     */
    private void requestAttending(final String url, final String authCode) {
        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // An empty reply does nothing, so the progress view simply stays until
                            // the user closes the dialog.
                            if (!TextUtils.isEmpty(response)) {
                                JSONObject root = new JSONObject(response);

                                // getInt throws when result is missing or not a number, which
                                // sends the reply to the catch block below. Any value other than
                                // 0, 1 or 2 is ignored.
                                switch (root.getInt("result")) {
                                    case 1 : // 출석체크 성공
                                        String result = root.optString("value");
                                        int attendType = root.optInt("attend_type");
                                        String attendTime = root.optString("attend_time");
                                        JSONArray attendResultAArray = root.optJSONArray("attend_result_list");
                                        // 완료 처리
                                        completeAttendProcessing(attendType, result, attendTime, attendResultAArray);
                                        break;
                                    case 2 : // 출석 실패

                                        String resultMsg = root.optString("value");

                                        setPopupData(
                                                R.drawable.x_red,
                                                mLectureItem.curriculum_nm,
                                                getContext().getString(R.string.error_failed_to_attendance)
                                                        + "\n" + (TextUtils.isEmpty(mTitle) ? "" : "(" + mTitle + ")"),
                                                CommonUtil.getResultMsgResFromResultString(resultMsg, getContext()));
                                        break;

                                    case 0 ://  실패
                                        // An empty value for result 0 is ignored, leaving the
                                        // progress view shown.
                                        String value = root.optString("value");
                                        if (!TextUtils.isEmpty(value)) {
                                            // 인증 토큰이 유효하지 않음, 핸드폰 번호가 달라졌음.
                                            if ("error.api.tokeninvalid".equalsIgnoreCase(value)
                                                    || "error.api.incorrect_phone".equalsIgnoreCase(value)) {
                                                // An invalid token or a changed phone number ends
                                                // the session: the user data is cleared and the
                                                // registration screen starts in a fresh task.
                                                dismiss();
                                                Toast.makeText(getContext(), CommonUtil.getResultMsgResFromResultString(value, getContext()), Toast.LENGTH_SHORT).show();
                                                UserInformation.getInstance(getContext()).clearData();
                                                Intent intent = new Intent(getContext(), RegistStudActivity.class);
                                                // NEW_TASK with CLEAR_TASK removes every existing
                                                // activity in the task, so the user cannot go back
                                                // into the attendance screens.
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                getContext().startActivity(intent);
                                                ((Activity) mContext).finish();
                                            } else {
                                                setPopupData(
                                                        R.drawable.x_red,
                                                        mLectureItem.curriculum_nm,
                                                        getContext().getString(R.string.error_failed_to_attendance)
                                                                + "\n" + (TextUtils.isEmpty(mTitle) ? "" : "(" + mTitle + ")"),
                                                        CommonUtil.getResultMsgResFromResultString(value, getContext()));
                                            }
                                        }
                                        break;
                                    default : // 그 외에 케이스
                                        break;
                                }
                            }
                        } catch (Exception e) {
                            // An unreadable reply shows the failure, unless the result is already shown.
                            if (mProgressSceneLL.getVisibility() == View.VISIBLE) {
                                setPopupData(R.drawable.x_red, mLectureItem.curriculum_nm,
                                        getContext().getString(R.string.error_failed_to_attendance)
                                                + "\n" + (TextUtils.isEmpty(mTitle) ? "" : "(" + mTitle + ")"),
                                        getContext().getString(R.string.network_error) + "\nErrorCode : " + e.getMessage());
                            }
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Only a 3xx reply with a networkResponse is treated as a redirect; any
                        // other error shows a network-error toast and leaves the progress view as
                        // it is.
                        if (error != null
                                && error.networkResponse != null
                                && error.networkResponse.statusCode >= HttpURLConnection.HTTP_MULT_CHOICE
                                && error.networkResponse.statusCode < HttpURLConnection.HTTP_BAD_REQUEST) { // 300 ~ 399
                            String location = error.networkResponse.headers.get("Location");
                            ULog.e("Location : " + location);
                            // resolveRedirectUrl returns null for a missing, malformed or off-host
                            // Location, and that case falls back to the toast.
                            String redirectUrl = resolveRedirectUrl(url, location);
                            if (redirectUrl != null) {
                                // The same auth code is posted again as a new request to the
                                // resolved address, through this same method.
                                requestAttending(redirectUrl, authCode);
                            } else {
                                Toast.makeText(
                                        getContext(),
                                        getContext().getString(R.string.network_error)
                                                + " : " + error.getMessage(),
                                        Toast.LENGTH_SHORT)
                                        .show();
                            }
                        } else {
                            Toast.makeText(
                                    getContext(),
                                    getContext().getString(R.string.network_error)
                                            + " : " + error.getMessage(),
                                    Toast.LENGTH_SHORT)
                                    .show();
                        }
                        ULog.e("[오류] 출석체크 서버 등록실패 : " + error.getMessage());
                    }
                }) {

            @Override
            protected Map<String, String> getParams() {
                // Volley calls this to build the form body of the POST, and it runs again for each
                // new request object, including redirected ones.
                Map<String, String> params = new HashMap<>();

                String tempStr = "";

                try {
                    // Both the AES key and the second AESHelper argument come from byte arrays
                    // held by IntroInformation, decoded as UTF-8. The encrypted memo is sent as
                    // base16 text, two hex characters per byte.
                    Key keySpec = AESHelper.makeKey(new String(IntroInformation.getInstance().getIntroImage2(), Charset.forName("UTF-8")));
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    AESHelper.encrypt(keySpec, new String(IntroInformation.getInstance().getIntroImageName(), Charset.forName("UTF-8")), mMemo.getBytes(Charset.forName("UTF-8")), bos);
                    tempStr = BaseEncoding.base16().encode(bos.toByteArray());

                    bos.close();
                } catch (Exception e) {
                    // Any failure while encrypting sends a fixed placeholder memo instead, so the
                    // request is still made.
                    tempStr = "1234567890abcdefghij";
                }

                params.put("lno", String.valueOf(mLectureItem.lecture_no));
                params.put("token", UserInformation.getInstance(getContext()).getToken());
                params.put("cno", String.valueOf(mLectureItem.class_no));
                params.put("memo", tempStr);
                params.put("room_cd", mLectureItem.room_cd);
                params.put("lecture_week", String.valueOf(mLectureItem.cur_week));
                params.put("attend_request_type", String.valueOf(mAttendType));
                params.put("lecture_type", String.valueOf(mLectureItem.lecture_type));
                // err_date is always sent, and always empty, from this method.
                params.put("err_date", "");
                params.put("auth_code", authCode);
                // 토큰은 로그에 남기지 않음
                Map<String, String> logParams = new HashMap<>(params);
                logParams.remove("token");
                ULog.e("인증출석 파라메터 : " + logParams.toString());

                return params;
            }
        };

        // The retry policy and the queue come from methods this class calls but does not define
        // here; the request runs asynchronously once added.
        request.setRetryPolicy(getRequestPolicy());
        getRequestQueue().add(request);
    }

    /**
     * Resolves Location against the request URL, so a relative value such as /other.do keeps the
     * original scheme and host. The result is returned only when its scheme is http or https and
     * its host equals the request's host, ignoring case; otherwise null.
     */
    private static String resolveRedirectUrl(String baseUrl, String location) {
        if (TextUtils.isEmpty(location)) {
            return null;
        }
        try {
            URI base = new URI(baseUrl);
            URI target = base.resolve(location.trim());
            String scheme = target.getScheme();
            if (scheme == null
                    || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
                return null;
            }
            // A relative Location inherits the base host and always passes; an absolute one
            // pointing to any other host is refused.
            if (target.getHost() == null || !target.getHost().equalsIgnoreCase(base.getHost())) {
                return null;
            }
            return target.toString();
        } catch (URISyntaxException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Shows the result scene for an error or rejection. The time shown is the device's current
     * time, not a server value, and the listener receives -1 as the attend type.
     */
    private void setPopupData(int resId, String subject, String state, String resultMsg) {
        mProgressSceneLL.setVisibility(View.GONE);
        mResultSceneLL.setVisibility(View.VISIBLE);

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        mResultIconIv.setImageResource(resId);
        mLectureNameTv.setText(subject);
        mAttendTimeTv.setText(format.format(new Date()));

        mAttendStateTv.setText(state);
        mAttendResultMsgTv.setText(resultMsg);
        if (mListener != null) {
            // 리스너에 오류 메시지 전달
            mListener.onAttendResult(-1, subject + state + resultMsg);
        }
    }

    /**
     * Callback for the dialog's owner. onAttendResult fires for every shown outcome, with -1 for
     * errors, while onAttendProcFinish fires only after a successful reply.
     */
    public interface OnAttendResultListener {
        void onAttendResult(int attendType, String message);

        void onAttendProcFinish(int lectureNo, int attendRequestType, int attendType,
                                int classNo, int curWeek);

    }
}
