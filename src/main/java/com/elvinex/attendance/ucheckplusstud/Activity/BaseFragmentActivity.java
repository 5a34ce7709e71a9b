/*
 * Base activity for the student screens. It builds a shared frame of toolbar, navigation drawer,
 * student info bar, bottom bar and a main container, which subclasses fill through
 * setContentFragment. onCreate inflates the layout, finds the views and creates a Volley request
 * queue with a 10-second retry policy. It then calls updateDrawerData, which fills the contacts
 * row, logo and drawer list, and that in turn calls notifyUserInfoBar to fill the student and date
 * fields. While the activity is resumed, a one-second timer keeps the clock current and a
 * telephony listener tracks service state; both start in onResume and stop in onPause. Subclasses
 * register an OnBaseFragmentEventListener to hear about drawer picks, a change of calendar day and
 * phone service changes, and call say for spoken feedback that the voice setting can switch off.
 */
package com.elvinex.attendance.ucheckplusstud.Activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatDrawableManager;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.elvinex.attendance.ucheckplusstud.Adapter.DrawerListAdapter;
import com.elvinex.attendance.ucheckplusstud.Model.Setting;
import com.elvinex.attendance.ucheckplusstud.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud.R;
import com.elvinex.attendance.ucheckplusstud.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud.Util.RootUtil;
import com.elvinex.attendance.ucheckplusstud.Util.ULog;
import com.elvinex.attendance.ucheckplusstud.VO_DrawerList.DrawerMenuItem;
import com.elvinex.attendance.ucheckplusstud.VO_DrawerList.ItemDrawerMenuItem;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Subclasses are expected to call their own setContentView-free setup after super.onCreate,
 * because onCreate here already sets the base layout and every view field below is only valid once
 * it has run.
 */
public class BaseFragmentActivity extends AppCompatActivity {
    /**
     * Callbacks a subclass receives through setOnBaseFragmentEventListener; each is invoked on the
     * main thread, from the drawer adapter, the timer's Handler or the phone state listener
     * respectively.
     */
    public interface OnBaseFragmentEventListener {
        /**
         * Called after the drawer has closed and moveToActivity has already started the matching
         * screen, so idx is the position in the list as built by makeDrawerItem, including the
         * optional quiz row.
         */
        void onDrawerItemSelect(int idx, int type, DrawerMenuItem item);
        /**
         * Fired from the timer tick when the date text shown differs from today's yyyy-MM-dd
         * string, before the text is overwritten, so a subclass can reload day-bound data.
         */
        void onDayChanged();
        // 전화 서비스 상태 변경 이벤트
        void onPhoneServiceStateChange(final ServiceState state, final TelephonyManager manager);
    }

    // 소켓 타임아웃 시간
    protected final int SOCKET_TIMEOUT = 10000;
    /**
     * One queue per activity instance, created in onCreate and stopped in onDestroy; subclasses
     * may add their own requests to it.
     */
    protected RequestQueue mRequestQueue;
    /**
     * Shared by the logo request and available to subclasses; with Volley's default of one retry
     * and a backoff multiplier of 1, a timed-out first attempt of 10000 ms is retried with 10000 +
     * 10000 × 1 = 20000 ms.
     */
    protected RetryPolicy mPolicy;
    /**
     * Backing list for the drawer adapter; moveToActivity reads it by the clicked position, so it
     * must be the same list instance the adapter was given.
     */
    private ArrayList<DrawerMenuItem> mDrawerItems = new ArrayList<>();

    private ActionBarDrawerToggle mActionBarDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private RecyclerView mDrawerRecyclerLv;
    private DrawerListAdapter mDrawerAdapter;

    protected FrameLayout mMainFrameLayout;
    private RelativeLayout mBottomBarRowRL;
    private LinearLayout mStudentInfoBarLL;

    private ImageView mBottomHomeBtnIv;
    private ImageView mBottomSettingBtnIv;
    private TextView mUnivLogoTv;
    private ImageView mUnivLogoIv;
    private TextView mBottomTextTv;
    private TextView mVersionTextTv, mContactsTv;
    private LinearLayout mContactsVersionBlockLL;
    private TextView mUserNameTv, mUserSnumberTv;
    private TextView mDayOfWeekTv, mTimeTv, mWeekTv, mDayOfMonthTv, mBlueTitleBar;

    private LinearLayout mUserInfoContainerLL;

    /**
     * Set to this activity in onCreate; getContext returns it, so getContext is null before
     * onCreate runs.
     */
    private Context mContext;
    // 날짜 변경을 감지하기 위한 타이머, 날짜가 바뀌면 자식 액티비티가 처리할 수 있도록 리스너에 알린다
    private Timer mTimer;
    private Toolbar mToolBar;
    /**
     * Only one listener is held; a later call replaces the earlier one, and passing null silences
     * all three callbacks.
     */
    protected void setOnBaseFragmentEventListener(OnBaseFragmentEventListener listener) {
        mListener = listener;
    }
    /**
     * Checked for null before every callback, so subclasses that never register are not affected.
     */
    private OnBaseFragmentEventListener mListener;
    private RelativeLayout mLoadingWrapperRL;
    private Vibrator mVibrator;
    @Override
    protected void onCreate(Bundle savedInstance) {
        // super.onCreate must run first so the AppCompat delegate exists before
        // setSupportActionBar and getSupportActionBar are used further down.
        super.onCreate(savedInstance);

        mContext = this;
        // TTS is started before anything else so its asynchronous initialisation has the most time
        // to finish before the first say call.
        initTTS();

        // Only logs the TLS protocol names the default SSL context offers; nothing below depends
        // on the result, and a missing algorithm is logged and ignored.
        try {
            String[] protocolList = SSLContext.getDefault().getDefaultSSLParameters().getProtocols();
            for(int index = 0; index < protocolList.length; index++) {
                ULog.e("지원 프로토콜 " + index + " " + protocolList[index]);
            }
        } catch (NoSuchAlgorithmException e) {
            ULog.e("cannot fine ssl params : " + e.getMessage());
        }
        // Makes the hardware volume keys adjust the ringer stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_RING);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.base_fragment_activity);
        // Must follow setContentView, because the root view passed in has to exist to receive the
        // insets listener.
        EdgeToEdgeInset(findViewById(R.id.main_layout));

        // Stops any previous queue and clears its cache before a fresh one replaces it, so no old
        // dispatcher threads are left running.
        if(mRequestQueue != null) {
            mRequestQueue.getCache().clear();
            mRequestQueue.stop();
        }

        mRequestQueue = Volley.newRequestQueue(getContext());
        // Every request using mPolicy times out after SOCKET_TIMEOUT milliseconds instead of
        // Volley's own default.
        mPolicy = new DefaultRetryPolicy(SOCKET_TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        mToolBar = (Toolbar)findViewById(R.id.main_toolbar);
        mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        mDrawerRecyclerLv = (RecyclerView)findViewById(R.id.drawer_recycler_list);
        mMainFrameLayout = (FrameLayout)findViewById(R.id.main_container);

        mBottomBarRowRL = (RelativeLayout)findViewById(R.id.bottom_bar_row_rl);

        // 프로그래스 다이얼로그 대신 사용하는 로딩 랩퍼
        mLoadingWrapperRL = (RelativeLayout)findViewById(R.id.base_loading_wrapper_rl);
        mStudentInfoBarLL = (LinearLayout)findViewById(R.id.student_info_bar_ll);
        mContactsVersionBlockLL = (LinearLayout)findViewById(R.id.cont_version_block_ll);
        mUserInfoContainerLL = (LinearLayout)findViewById(R.id.user_info_container_ll);

        mBottomHomeBtnIv = (ImageView)findViewById(R.id.bottom_bar_home_btn_iv);
        mBottomSettingBtnIv = (ImageView)findViewById(R.id.bottom_bar_setting_btn_iv);
        mUnivLogoIv = (ImageView)findViewById(R.id.univ_logo_iv);
        mBottomTextTv = (TextView)findViewById(R.id.bottom_bar_text_tv);

        mUserNameTv = (TextView)findViewById(R.id.student_name_tv);
        mUserSnumberTv = (TextView)findViewById(R.id.student_number_tv);
        mDayOfWeekTv = (TextView)findViewById(R.id.dayofweek_tv);
        mTimeTv = (TextView)findViewById(R.id.time_tv);
        mWeekTv = (TextView)findViewById(R.id.week_tv);
        mDayOfMonthTv = (TextView)findViewById(R.id.dayofmonth_tv);

        mBlueTitleBar = (TextView)findViewById(R.id.blue_title_bar_tv);

        mVersionTextTv = (TextView)findViewById(R.id.version_text_tv);
        mContactsTv = (TextView)findViewById(R.id.cont_name_tv);
        mUnivLogoTv = (TextView)findViewById(R.id.univ_logo_tv);

        mVibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);

        // The toolbar becomes the action bar here, which is why getSupportActionBar below is not
        // null.
        setSupportActionBar(mToolBar);

        // The student info bar and the blue title bar start visible; subclasses hide them through
        // the same method.
        setStudentInfoBarVisibility(View.VISIBLE);

        // The empty listener makes the overlay consume taps, so while it is visible the views
        // underneath cannot be pressed.
        mLoadingWrapperRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 아무일도 하지 않음, 로딩 중 아래 뷰가 클릭되지 않도록 함
            }
        });
        mVersionTextTv.setText(CommonUtil.getVersionString(getContext()));

        // Resources.getDrawable with a theme argument exists from API 21; older devices load the
        // same back-arrow vector through AppCompat's drawable manager.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.abc_ic_ab_back_material, null));
        } else {
            getSupportActionBar().setHomeAsUpIndicator(AppCompatDrawableManager.get().getDrawable(getContext(), R.drawable.abc_ic_ab_back_material));
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The toggle ties the toolbar home button to the drawer; onPostCreate,
        // onConfigurationChanged and onOptionsItemSelected forward to it so its icon and state
        // stay in step.
        mActionBarDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.app_name, R.string.app_name);

        // The toggle is set as the drawer listener here, and bindEvent adds a second listener, so
        // drawer events reach both.
        mDrawerLayout.setDrawerListener(mActionBarDrawerToggle);

        // Runs after every view lookup above, because it writes to the contacts, logo and info-bar
        // views and builds the drawer list.
        updateDrawerData();

        bindEvent();
    }

    /**
     * Draws the layout behind the system bars and then pads the given root view so its content
     * stays clear of them.
     */
    private void EdgeToEdgeInset(View viewById) {
        final WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        // Dark status bar icons are requested because the content now draws behind a light status
        // bar area.
        if(insetsController != null) insetsController.setAppearanceLightStatusBars(true);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        ViewCompat.setOnApplyWindowInsetsListener(viewById, (v, insets) -> {
            final Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            final Insets imeBars = insets.getInsets(WindowInsetsCompat.Type.ime());
            // Takes the larger of the navigation bar and the keyboard height, so an open keyboard
            // pushes content up; for example a 48 px bar and an 800 px keyboard give 800 px of
            // bottom padding.
            final int bottomInset = Math.max(systemBars.bottom, imeBars.bottom);
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, bottomInset);
            // Returning CONSUMED stops child views from applying the same insets a second time.
            return WindowInsetsCompat.CONSUMED;
        });
        // Asks for an insets pass at once so the padding is applied without waiting for the next
        // layout change.
        ViewCompat.requestApplyInsets(viewById);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Syncs the toggle's indicator with the drawer's open or closed state after any restored
        // instance state has been applied.
        mActionBarDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        mActionBarDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle claims the home button press and opens or closes the drawer; other items fall
        // through to the superclass.
        if(mActionBarDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are added to the menu; returning true still lets the options menu exist for the
        // toolbar.
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes an open drawer instead of leaving the screen; only with the drawer closed
        // does the press reach the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                mDrawerLayout.closeDrawer(Gravity.START);

                return false;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (!mDrawerLayout.isDrawerOpen(Gravity.START)) {
                mDrawerLayout.openDrawer(Gravity.START);
            } else {
                mDrawerLayout.closeDrawer(Gravity.START);
            }
        }

        // Every key other than back with the drawer closed returns false here without being passed
        // to the superclass.
        return false;
    }

    @Override
    protected void onPause() {
        // The timer and the phone listener are stopped before super.onPause, so no tick or
        // telephony callback runs on a paused activity.
        setCancelTimer();

        unbindPhoneStateListener();

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The result of the root check is not used here.
        RootUtil.isDeviceRooted();
        ULog.i("루팅된 단말기이거나 루팅된 단말기일 경우라도 허용된 상태");
        // Restarting the timer on each resume means the first tick, at delay 0, reports a day
        // change that happened while the activity was paused.
        setStartTimer();

        ULog.i("폰 상태 리스너 바인딩");

        bindPhoneStateLister();

        // The GPS check only runs on API 23 and later.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkGPSStatus();
        }
    }

    protected void vibrate(final long duration) {
        // mVibrator comes from the system service looked up in onCreate, so this must not be
        // called before onCreate.
        mVibrator.vibrate(duration);
    }

    /**
     * Builds a TLS socket factory that trusts only the single X.509 certificate stored in the raw
     * resource, and also installs it and a one-host name check as the process-wide defaults for
     * HttpsURLConnection.
     */
    public SSLSocketFactory getUlsanSocketFactory() {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            InputStream caInput = getResources().openRawResource(R.raw.ulsancert);
            Certificate ca;

            try {
                // The stream is closed in finally so it is released even when the certificate
                // cannot be parsed.
                ca = cf.generateCertificate(caInput);
            } finally {
                caInput.close();
            }

            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null creates an empty key store, which then holds only the one
            // certificate entry added below.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);

            // This verifier is static on HttpsURLConnection, so from here on every
            // HttpsURLConnection in the process accepts only a hostname exactly equal to the
            // string below.
            HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return (hostname.compareTo("attend.school.example") == 0);
                }
            });

            // Create an SSLContext that uses our TrustManager
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered; null for the random source
            // lets the platform choose one.
            context.init(null, tmf.getTrustManagers(), null);

            // Like the verifier, this replaces the default factory for all later
            // HttpsURLConnection instances in the process, not just for the caller.
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());

            return context.getSocketFactory();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Any failure, from a missing resource to a bad certificate, is printed and turned into a
        // null return, so callers must check for null.
        return null;
    }
    /**
     * Fills the contacts row, the university name and logo, and the drawer list from the stored
     * university data, then refreshes the info bar; subclasses call it again after that data
     * changes.
     */
    protected void updateDrawerData() {
        final UniversityInformation universityInformation = UniversityInformation.getInstance(getContext());
        // The link branch is taken only when the flag is "Y" in any case and a link URL is stored;
        // otherwise the row shows the university phone number.
        if(!TextUtils.isEmpty(universityInformation.getUseKakaoContactsYN()) &&
                universityInformation.getUseKakaoContactsYN().equalsIgnoreCase("Y") &&
                !TextUtils.isEmpty(universityInformation.getUseKakaoContactsUrl())) {
            mContactsTv.setText(getString(R.string.kakao_kakaostory_link));

            mContactsVersionBlockLL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                    builder.setTitle(getString(R.string.dialog_tag));
                    builder.setMessage(getString(R.string.kakao_kakaostory_link_msg));
                    builder.setPositiveButton(getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // The URL is read again when the button is pressed, so it reflects the
                            // stored value at that moment rather than at setup.
                            String url = universityInformation.getUseKakaoContactsUrl();
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                        }
                    });
                    builder.setNegativeButton(getString(R.string.cancel_btn),null);

                    builder.show();
                }
            });
        } else {
            // A stored value of the literal text "null", as well as an empty one, is treated as no
            // number and falls through to the default contact name.
            if(!TextUtils.isEmpty(universityInformation.getUniversityContacts()) &&
                    !universityInformation.getUniversityContacts().equalsIgnoreCase("null")) {
                // Only a value without hyphens and made of digits alone is reformatted for the
                // device's country; values with hyphens or other characters are shown exactly as
                // stored.
                if(!universityInformation.getUniversityContacts().contains("-")) {
                    // 하이픈이 없으면 그냥 붙여 해준다. 단, 하이픈 없는 숫자만 존재할 경우에만
                    if(TextUtils.isDigitsOnly(universityInformation.getUniversityContacts())) {
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // LOLLIPOP=5.0 API Level에서 추가됨 더이상 사용되지 않는 함수의 경우 재정의하여 처리함
                            mContactsTv.setText(getString(R.string.contact_number) + " " + PhoneNumberUtils
                                    .formatNumber(universityInformation.getUniversityContacts(), Locale.getDefault().getCountry()));
                        } else {
                            mContactsTv.setText(getString(R.string.contact_number) + " " + PhoneNumberUtils
                                    .formatNumber(universityInformation.getUniversityContacts()));
                        }
                    } else {
                        mContactsTv.setText(getString(R.string.contact_number) + " " + universityInformation.getUniversityContacts());
                    }
                } else {
                    mContactsTv.setText(getString(R.string.contact_number) + " " + universityInformation.getUniversityContacts());
                }
            } else {
                mContactsTv.setText(getString(R.string.contact_number) + getString(R.string.contacts_def_name));
            }


            mContactsVersionBlockLL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The number is read fresh from storage on each click, not taken from the text
                    // shown in the row.
                    String contactsNumber = UniversityInformation.getInstance(getContext()).getUniversityContacts();

                    if(TextUtils.isEmpty(contactsNumber) || contactsNumber.equalsIgnoreCase("null")) {
                        return;
                    }

                    // Hyphens are stripped before the digits check, so for example "12-34" becomes
                    // "1234" and passes, while a value with spaces or letters stops here without a
                    // dialog.
                    String numberOnlyPhoneNumber = contactsNumber.replace("-", "");

                    if(!TextUtils.isDigitsOnly(numberOnlyPhoneNumber)) {
                        return;
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                    builder.setTitle(getString(R.string.dialog_tag));
                    builder.setMessage(getString(R.string.contacts_dial_confirm));
                    builder.setPositiveButton(getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Dialing is refused unless the last state reported by the phone
                            // listener is in service; until the listener reports, the value comes
                            // from the freshly constructed ServiceState.
                            if (getServiceState() != ServiceState.STATE_IN_SERVICE) {
                                Toast.makeText(getContext(), getString(R.string.error_device_not_in_service), Toast.LENGTH_SHORT).show();
                                return;
                            }

                            // ACTION_DIAL only opens the dialer with the number filled in, so no
                            // call permission is needed and the user still places the call.
                            Intent intent = new Intent(Intent.ACTION_DIAL);
                            intent.setData(Uri.parse("tel:" + numberOnlyPhoneNumber));
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                            startActivity(intent);
                        }
                    });

                    builder.setNegativeButton(getString(R.string.cancel_btn), null);

                    // The dialog is not shown once the activity is finishing, since its window
                    // would be gone.
                    if(!isFinishing()) {
                        builder.create().show();
                    }
                }
            });
        }


        mUnivLogoTv.setText(universityInformation.getUniversityName());

        // The logo is cached as icon.png in the app's private files directory; makeDrawerItem
        // checks the same path.
        File file = new File(this.getFilesDir() + "/" + "icon.png");
        // 파일이 없고 학번 정보가 있는 경우에만 CI 이미지를 내려받는다.
        if (!file.exists() && !TextUtils.isEmpty(UserInformation.getInstance(getContext()).getsNumber())) {
            // 이미지 경로를 업데이트 한다.
            String universityUrl = universityInformation.getUniversityUrl();

            // With an empty university URL, nothing is requested and the drawer list is built at
            // once with the bundled logo.
            if(!TextUtils.isEmpty(universityUrl)) {
                String filePath = universityUrl + "/sacApp/images/icon.png";

                // The drawer list is built in the request's callbacks, so it stays empty until the
                // download succeeds or fails.
                requestCIImage(filePath, file.getAbsolutePath());
            } else {
                makeDrawerItem();
            }
        } else {
            // When the file already exists or no student number is stored, no download is tried
            // and the drawer is built at once.
            makeDrawerItem();
        }

        // Runs on every path, independently of the asynchronous logo download.
        notifyUserInfoBar();
    }

    /**
     * Only logs when a device listed as having a GPS issue has both the GPS and network location
     * providers turned off; it changes no state.
     */
    private void checkGPSStatus() {
        LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        if(!CommonUtil.checkDeviceHasGPSIssue()) {
            // GPS 이슈를 가진 단말기가 아니면 체크할 필요 없다.
        } else {
            if(!lm.isProviderEnabled(LocationManager.GPS_PROVIDER) && !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                ULog.e("GPS가 꺼져있습니다.");
            }
        }
    }

    /**
     * Wires the two bottom bar buttons, the spoken drawer-open cue and the spoken date and time on
     * the info bar.
     */
    private void bindEvent() {
        mBottomHomeBtnIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent attendanceCheckIntent = new Intent(getContext(), AttendanceCheckActivity.class);

                // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target instead of
                // stacking a duplicate.
                attendanceCheckIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                startActivity(attendanceCheckIntent);
                overridePendingTransition(R.anim.fade, R.anim.hold);
            }
        });

        mBottomSettingBtnIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), UserSettingActivity.class);

                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                startActivity(intent);
                overridePendingTransition(R.anim.fade, R.anim.hold);
            }
        });

        mDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // Speaks only if say's voice setting and TTS checks allow it.
                say(getResources().getString(R.string.tts_open_menu_drawer));
            }

            @Override
            public void onDrawerClosed(View drawerView) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        mUserInfoContainerLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads back the text currently shown by the timer, the date followed by the time
                // in brackets.
                say(mDayOfMonthTv.getText().toString() + " " + mTimeTv.getText().toString());
            }
        });
    }
    /**
     * Returns the same text that a tap on the info bar speaks.
     */
    protected String getTimeInfo() {
        return mDayOfMonthTv.getText().toString() + " " + mTimeTv.getText().toString();
    }

    /**
     * Safe to call when no timer is running; setting the field to null lets setStartTimer tell
     * that none is active.
     */
    private void setCancelTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    private void setStartTimer() {
        // Cancelling first means a second onResume never leaves two timers ticking.
        setCancelTimer();

        // The Timer thread cannot touch views, so each tick only posts a message to this Handler,
        // which is created in onResume on the main thread and updates the text there.
        final Handler timerUIHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                Date currentDate = new Date();
                String dateStr = new SimpleDateFormat("yyyy-MM-dd").format(currentDate);
                String timeStr = new SimpleDateFormat("(HH:mm:ss)").format(currentDate);

                // Comparing with the text already on screen detects midnight: the text still shows
                // the previous day's yyyy-MM-dd until this tick, when it differs from today's
                // string, so the listener fires once and the text is then updated.
                if(!mDayOfMonthTv.getText().toString().equalsIgnoreCase(dateStr)) {
                    // 여기에서 수신을 하고 자식 창에서 이를 처리하도록 합니다.
                    if(mListener != null) {
                        mListener.onDayChanged();
                    }
                }

                mDayOfMonthTv.setText(dateStr);
                mTimeTv.setText(timeStr);
            }
        };

        mTimer = new Timer();
        // Fixed-rate scheduling at 0 ms delay and 1000 ms period updates the clock immediately and
        // then once a second.
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                timerUIHandler.sendEmptyMessage(0);
            }
        }, 0, 1000);
    }

    /**
     * Rebuilds the drawer from scratch: logo image, the fixed list of menu rows and a new adapter
     * with its selection listener, so it can be called again after a logo download.
     */
    private void makeDrawerItem() {
        if(mDrawerItems != null) {
            mDrawerItems.clear();
        }

        File file = new File(getFilesDir() + "/icon.png");
        if(file.exists()) {
            // Invalidating first makes Picasso reload the file instead of showing a cached copy of
            // an older logo at the same path.
            Picasso.get().invalidate(file);
            Picasso.get().load(file).into(mUnivLogoIv);
        } else {
            // Without a downloaded file the bundled ci drawable is shown.
            mUnivLogoIv.setImageResource(R.drawable.ci);
        }

        ItemDrawerMenuItem drawerItems1 = new ItemDrawerMenuItem();
        // Type 1 is the only type moveToActivity acts on, so every row built here can open a
        // screen.
        drawerItems1.type = 1;
        drawerItems1.itemName = getString(R.string.menu_check_attendance);

        ItemDrawerMenuItem drawerItems2 = new ItemDrawerMenuItem();
        drawerItems2.type = 1;
        drawerItems2.itemName = getString(R.string.menu_viewing_and_time_table);

        ItemDrawerMenuItem drawerItems3 = new ItemDrawerMenuItem();
        drawerItems3.type = 1;
        drawerItems3.itemName = getString(R.string.menu_special_viewing_attendance);

        ItemDrawerMenuItem drawerItems4 = new ItemDrawerMenuItem();
        drawerItems4.type = 1;
        drawerItems4.itemName = getString(R.string.menu_clicker);

        ItemDrawerMenuItem drawerItems5 = new ItemDrawerMenuItem();
        drawerItems5.type = 1;
        drawerItems5.itemName = getString(R.string.menu_popquiz);

        ItemDrawerMenuItem drawerItems6 = new ItemDrawerMenuItem();
        drawerItems6.type = 1;
        drawerItems6.itemName = getString(R.string.menu_notice);

        ItemDrawerMenuItem drawerItems7 = new ItemDrawerMenuItem();
        drawerItems7.type = 1;
        drawerItems7.itemName = getString(R.string.menu_setting);

        ItemDrawerMenuItem drawerItems8 = new ItemDrawerMenuItem();
        drawerItems8.type = 1;
        drawerItems8.itemName = getString(R.string.menu_helpbook);

        ItemDrawerMenuItem drawerItems9 = new ItemDrawerMenuItem();
        drawerItems9.type = 1;
        drawerItems9.itemName = getString(R.string.menu_qnaboard);

        ItemDrawerMenuItem drawerItems10 = new ItemDrawerMenuItem();
        drawerItems10.type = 1;
        drawerItems10.itemName = getString(R.string.menu_homepage);

        ItemDrawerMenuItem drawerItems11 = new ItemDrawerMenuItem();
        drawerItems11.type = 1;
        drawerItems11.itemName = getString(R.string.menu_selfcheck);

        ItemDrawerMenuItem drawerItems12 = new ItemDrawerMenuItem();
        drawerItems12.type = 1;
        drawerItems12.itemName = getString(R.string.menu_checkrssi);

        ItemDrawerMenuItem drawerItems13 = new ItemDrawerMenuItem();
        drawerItems13.type = 1;
        drawerItems13.itemName = getString(R.string.menu_quiz);

        mDrawerItems.add(drawerItems1);
        mDrawerItems.add(drawerItems2);
        mDrawerItems.add(drawerItems3);
        // The quiz row is added only when the university's quiz flag is "Y", which shifts every
        // later row down by one; the list then has 13 rows instead of 12.
        if(!TextUtils.isEmpty(UniversityInformation.getInstance(getContext()).getQuizYN())
                && UniversityInformation.getInstance(getContext()).getQuizYN().equalsIgnoreCase("Y")) {
            mDrawerItems.add(drawerItems13);
        }
        mDrawerItems.add(drawerItems4);
        mDrawerItems.add(drawerItems5);
        mDrawerItems.add(drawerItems6);
        mDrawerItems.add(drawerItems7);
        mDrawerItems.add(drawerItems8);
        mDrawerItems.add(drawerItems9);
        mDrawerItems.add(drawerItems10);
        mDrawerItems.add(drawerItems11);
        mDrawerItems.add(drawerItems12);

        // A new adapter is made on each rebuild over the same cleared and refilled list.
        mDrawerAdapter = new DrawerListAdapter(mDrawerItems, BaseFragmentActivity.this);

        mDrawerRecyclerLv.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        mDrawerRecyclerLv.setItemAnimator(new DefaultItemAnimator());
        mDrawerRecyclerLv.setAdapter(mDrawerAdapter);
        mDrawerAdapter.setOnDrawerListEventListener(new DrawerListAdapter.OnDrawerListEventListener() {
            @Override
            public void onListItemSelected(int position, int type, DrawerMenuItem item) {
                // 드로워에서 아이템이 선택된 경우에 발생하는 이벤트
                mDrawerLayout.closeDrawer(Gravity.START);

                // The screen is started before the subclass listener is told, so the listener sees
                // the selection after navigation has begun.
                moveToActivity(position, type);

                if(mListener != null) {
                    mListener.onDrawerItemSelect(position, type, item);
                }
            }
        });
    }

    /**
     * The overlay blocks taps while visible, through the empty click listener set in onCreate.
     */
    protected void setLoadingWrapperViewVisibility(int visibility) {
        mLoadingWrapperRL.setVisibility(visibility);
    }

    protected void setStudentInfoBarVisibility(int visibility) {
        // Values other than VISIBLE, INVISIBLE and GONE are ignored instead of being passed to the
        // views.
        if((visibility != View.VISIBLE) && (visibility != View.INVISIBLE) && (visibility != View.GONE)) {
            return;
        }

        mStudentInfoBarLL.setVisibility(visibility);
        // The blue title bar always shares the student info bar's visibility.
        mBlueTitleBar.setVisibility(visibility);
    }

    protected void setBottomBarVisibility(int visibility) {
        if((visibility != View.VISIBLE) && (visibility != View.INVISIBLE) && (visibility != View.GONE)) {
            return;
        }

        mBottomBarRowRL.setVisibility(visibility);
    }

    public void setBlueTitleBarText(String title){
        // A null title is turned into empty text.
        mBlueTitleBar.setText(TextUtils.isEmpty(title) ? "" : title);
    }

    protected void showAlertDialog(String title, String msg, boolean isCancelable, final boolean isFinish) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setCancelable(isCancelable);
        builder.setPositiveButton(getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the confirm button finishes the activity; if isCancelable is true,
                // dismissing with back or an outside touch leaves it open.
                if(isFinish) {
                    finish();
                }
            }
        });

        try {
            // Showing a dialog on a finishing activity can throw because its window is gone, so it
            // is skipped, and other show failures are caught and logged.
            if (!isFinishing()) {
                builder.create().show();
            }
        } catch (Exception e) {
            ULog.e("[오류] 다이얼로그를 표시할 수 없습니다 : " + e.getMessage());
        }
    }

    /**
     * Rows are matched by their displayed name rather than by index, so the optional quiz row does
     * not break the mapping; position must lie within mDrawerItems or get throws.
     */
    protected void moveToActivity(int position, int type) {
        if(type == 1) {
            Intent intent = null;

            if(mDrawerItems.get(position) instanceof ItemDrawerMenuItem) {
                String subMenuName = ((ItemDrawerMenuItem) mDrawerItems.get(position)).itemName;

                // Names are compared case-insensitively against the current resource strings, so
                // they must match the strings used in makeDrawerItem; a name with no match starts
                // nothing.
                if(subMenuName.equalsIgnoreCase(getString(R.string.menu_check_attendance))) {
                    // case 1 : 강의 출석 선택시
                    intent = new Intent(getContext(), AttendanceCheckActivity.class);
                } else if(subMenuName.equalsIgnoreCase(getString(R.string.menu_viewing_and_time_table))) {
                    intent = new Intent(getContext(), TimeTableActivity.class);
                } else if(subMenuName.equalsIgnoreCase(getString(R.string.menu_special_viewing_attendance))) {
                    intent = new Intent(getContext(), SpecialLectureViewingActivity.class);
                } else if(subMenuName.equalsIgnoreCase(getString(R.string.menu_clicker))) {
                    intent = new Intent(getContext(), ClickerActivity.class);
                } else if(subMenuName.equalsIgnoreCase(getString(R.string.menu_popquiz))) {
                    intent = new Intent(getContext(), PopQuizListActivity.class);
                } else if(subMenuName.equalsIgnoreCase(getString(R.string.menu_notice))) {
                    intent = new Intent(getContext(), NoticeManageActivity.class);
                } else if(subMenuName.equalsIgnoreCase(getString(R.string.menu_setting))) {
                    intent = new Intent(getContext(), UserSettingActivity.class);
                } else if(subMenuName.equalsIgnoreCase(getString(R.string.menu_helpbook))) {
                    intent = new Intent(getContext(), HelpBookActivity.class);
                } else if(subMenuName.equalsIgnoreCase(getString(R.string.menu_qnaboard))) {
                    intent = new Intent(getContext(), QnaBoardActivity.class);
                } else if(subMenuName.equalsIgnoreCase(getString(R.string.menu_homepage))) {
                    intent = new Intent(getContext(), SitinWebViewActivity.class);
                } else if(subMenuName.equalsIgnoreCase(getString(R.string.menu_selfcheck))) {
                    intent = new Intent(getContext(), TestBeaconSelectActivity.class);
                } else if(subMenuName.equalsIgnoreCase(getString(R.string.menu_checkrssi))) {
                    intent = new Intent(getContext(), BeaconScanActivity.class);
                } else if(subMenuName.equalsIgnoreCase(getString(R.string.menu_quiz))) {
                    intent = new Intent(getContext(), QuizActivity.class);
                }
            }

            if(intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                startActivity(intent);
                overridePendingTransition(R.anim.fade, R.anim.hold);
            }
        }
    }
    /**
     * 현재 로그인된 학생의 정보를 업데이트 한다.
     */
    protected void notifyUserInfoBar() {
        // 저장된 값을 가져와 사용자 정보 바에 반영한다.
        UserInformation userInfo = UserInformation.getInstance(getContext());

        String userNameStr = userInfo.getStudentName();
        String userSnumberStr = userInfo.getsNumber();
        String userCurrentWeekStr = userInfo.getCurrentWeek();
        String weekStr = userInfo.getTotalWeek();
        mUserNameTv.setText(TextUtils.isEmpty(userNameStr) ? "" : userNameStr);
        // The student number is wrapped in brackets only when present, so an empty value leaves
        // the field blank.
        mUserSnumberTv.setText(TextUtils.isEmpty(userSnumberStr) ? "" : "[ " + userSnumberStr + " ]");

        // The week line needs both values; for example current week 3 and total 15 show 3 and 15,
        // each followed by its resource tag and separated by a slash.
        if(!TextUtils.isEmpty(userCurrentWeekStr) && !TextUtils.isEmpty(weekStr)) {
            mWeekTv.setText(userCurrentWeekStr + getString(R.string.current_week_tag) + "/" + weekStr + getString(R.string.total_week_tag));
        } else {
            mWeekTv.setText("");
        }

        String univStr = "";
        UniversityInformation universityInfo = UniversityInformation.getInstance(getContext());

        String language = getContext().getResources().getConfiguration().locale.getLanguage();

        // A device language starting with "ko" picks the Korean university name, any other
        // language the English name.
        if(!TextUtils.isEmpty(language)) {
            if(language.toLowerCase().startsWith("ko")){
                univStr = universityInfo.getUniversityName();
            } else {
                univStr = universityInfo.getUniversityEName();
            }
        }

        // The bottom bar shows the not-certified text unless name, student number and university
        // name are all present.
        if(TextUtils.isEmpty(userNameStr) || TextUtils.isEmpty(userSnumberStr) || TextUtils.isEmpty(univStr)) {
            mBottomTextTv.setText(getString(R.string.non_certified));
        } else {
            mBottomTextTv.setText(univStr);
        }

        // 오늘 날짜 표시
        Calendar cal = Calendar. getInstance();
        Date date = new Date();
        cal.setTime(date);
        // CommonUtil turns the Calendar day-of-week number into the localized day name.
        String strWk = CommonUtil.getStringDay(cal.get(Calendar.DAY_OF_WEEK), getContext());

        mDayOfWeekTv.setText(strWk);

        // The time and date use the same patterns as the timer, so the timer's day-change
        // comparison matches the text set here.
        SimpleDateFormat simpleDate = new SimpleDateFormat("(HH:mm:ss)");
        mTimeTv.setText(simpleDate.format(new Date()));

        simpleDate = new SimpleDateFormat("yyyy-MM-dd");
        mDayOfMonthTv.setText(simpleDate.format(new Date()));
    }

    /**
     * A null fragment is ignored; otherwise it replaces whatever is in the main container.
     */
    protected void setContentFragment(Fragment fragment) {
        if(fragment == null) return;

        FragmentManager manager = getSupportFragmentManager();

        FragmentTransaction transaction = manager.beginTransaction();

        transaction.replace(R.id.main_container, fragment);
        // commit is asynchronous, so the fragment is attached on a later pass of the main thread,
        // not on return.
        transaction.commit();
    }

    /**
     * Downloads the logo from filePath, saves it to savedPath and rebuilds the drawer; it calls
     * itself for redirects and falls back to the bundled logo on any other error.
     */
    private void requestCIImage(final String filePath, final String savedPath) {
        ULog.e("CI image 없음, 다운로드 필요, 다운로드 요청함, 다운로드 image 경로 : " + savedPath + " : " + new SimpleDateFormat("yyyy년MM월dd일 HH시mm분ss초").format(new Date()));

        // Width and height limits of 0 mean Volley does not scale the image down when decoding it.
        ImageRequest request = new ImageRequest(filePath,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap response) {
                        // The drawer is rebuilt only after saving, so makeDrawerItem finds the new
                        // file on disk.
                        CommonUtil.saveBitmapToFile(response, savedPath);
                        ULog.i("CI image 다운로드 성공 : " + new SimpleDateFormat("yyyy년MM월dd일 HH시mm분ss초").format(new Date()));
                        makeDrawerItem();
                    }
                }, 0, 0, ImageView.ScaleType.FIT_CENTER, null,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Any 3xx response is followed by starting a new request for the URL in
                        // its Location header, keeping the same save path.
                        if(error != null && error.networkResponse != null
                                && error.networkResponse.statusCode >= 300 && error.networkResponse.statusCode < 400) {
                            // 현재 location 값을 가지고 오면 새로운 url 값을 가지고 있습니다.
                            String newUrl = error.networkResponse.headers.get("Location");

                            ULog.e("Location : " + newUrl);
                            requestCIImage(newUrl, savedPath);
                        } else {
                            ULog.e("[오류] CI파일 다운로드에 실패했습니다. 기본 이미지(리소스의 ci.png)로 대체합니다. 에러사유 : " + error.getMessage());
                            // 실패시 기본 아이콘으로 사용
                            makeDrawerItem();
                        }
                    }
                });

        // Uses the shared 10-second policy so a slow logo request does not hold the drawer back
        // for Volley's default timing.
        request.setRetryPolicy(mPolicy);

        mRequestQueue.add(request);
    }

    // 리스너 설정
    private PhoneStateListener mPhoneStateListener;
    private TelephonyManager mTelephonyManager;

    /**
     * Holds the last reported service state; it keeps its value after the listener is removed in
     * onPause.
     */
    private ServiceState mServiceState = new ServiceState();
    /**
     * Registered in onResume and removed in onPause, so service updates only arrive while the
     * activity is in front.
     */
    private void bindPhoneStateLister() {
        mTelephonyManager = (TelephonyManager)getContext().getSystemService(Context.TELEPHONY_SERVICE);

        mPhoneStateListener = new PhoneStateListener() {
            @Override
            public void onServiceStateChanged(ServiceState serviceState) {
                ULog.i("onServiceStateChanged : " + serviceState.getState());
                // Stored before subclasses are told, so getServiceState already returns the new
                // state inside the callback.
                mServiceState = serviceState;

                if(mListener != null) {
                    mListener.onPhoneServiceStateChange(serviceState, mTelephonyManager);
                }
            }
        };

        ULog.i("LISTEN_SERVICE_STATE 리스너 등록");
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);
    }

    private void unbindPhoneStateListener() {
        if(mTelephonyManager != null) {
            // LISTEN_NONE removes this listener's registration; the field is left set, so a later
            // bind simply makes a new listener.
            mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    /**
     * Returns one of the ServiceState STATE constants; the dial button compares it with
     * STATE_IN_SERVICE.
     */
    protected int getServiceState() {
        return mServiceState.getState();
    }

    /**
     * Hides the home button and locks the drawer closed, so neither a swipe nor the home button
     * can open it.
     */
    protected void disableDrawer() {
        if(mDrawerLayout != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);

            ULog.i("LISTEN_SERVICE_STATE 리스너 해제");
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    protected Context getContext() {
        return mContext;
    }

    protected void setToolBarVisibility(int visible) {
        mToolBar.setVisibility(visible);
    }

    private TextToSpeech mTts;
    /**
     * Creates the engine once per activity; setup finishes later in onInit, and any exception here
     * is logged and leaves mTts null, which makes say do nothing.
     */
    private void initTTS() {
        try {
            if (mTts == null) {
                mTts = new TextToSpeech(getContext(), new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        if (status == TextToSpeech.SUCCESS) {

                            // Korean is requested; if its data is missing or unsupported, only an
                            // error is logged and mTts stays set.
                            int result = mTts.setLanguage(Locale.KOREA);

                            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                                ULog.e("TTS를 지원하지 않습니다.");
                            } else {
                                // tts 속도
                                mTts.setSpeechRate(1);
                                // tts 음성 피치
                                mTts.setPitch(1);

                                ULog.i("TTS 초기화에 성공했습니다.");
                            }
                        } else {
                            ULog.e("TTS 초기화에 실패했습니다.");
                        }
                    }
                });
            }
        } catch (Exception e) {
            ULog.e("failed to init tts : " + e.getMessage());
        }
    }

    /**
     * Speech is skipped when there is no engine or when the voice setting is empty or "N"; any
     * error is caught so speech can never break the caller.
     */
    public void say(final String msg) {
        try {
            if (mTts == null)
                return;
            if(TextUtils.isEmpty(Setting.getInstance(mContext).getNeedVoiceYN()) ||
                    Setting.getInstance(mContext).getNeedVoiceYN().equalsIgnoreCase("N")) {
                ULog.i("TTS service is turn off");
                return;
            }
            ULog.i("mTts is available");
            // Current speech is stopped first, so even with QUEUE_ADD the new message starts at
            // once instead of waiting behind the old one.
            if (mTts.isSpeaking()) {
                ULog.e("tts 떠들고 있어서 멈춤");
                mTts.stop();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ULog.i("Voice : " + msg);
                ttsGreater21(msg);
            } else {
                ULog.i("Voice : " + msg);
                ttsUnder20(msg);
            }
        } catch (Exception e) {
            ULog.e("failed to tts say : " + e.getMessage());
        }
    }
    @SuppressWarnings("deprecation")
    private void ttsUnder20(String text) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("utteranceId", "MessageId");
        // Pre-API-21 form of speak that takes the utterance id in a parameter map.
        mTts.speak(text, TextToSpeech.QUEUE_ADD, map);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void ttsGreater21(String text) {
        // The id is built from this activity's hash code, so every utterance from one activity
        // shares the same id.
        String utteranceId=this.hashCode() + "";
        mTts.speak(text, TextToSpeech.QUEUE_ADD, null, utteranceId);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The queue's dispatcher threads end with the activity.
        mRequestQueue.stop();

        try {
            // shutdown releases the engine bound in initTTS; mTts is not used after onDestroy.
            if(mTts != null) {
                mTts.stop();
                mTts.shutdown();
            }
        } catch (Exception e) {
            ULog.e("TTS 서비스 정지 실패 : " + e.getMessage());
        }
    }

    /**
     * 토큰이 유효하지 않을 때 사용자 정보를 지우고 학생 등록 화면으로 이동
     */
    protected void openRegistStudForInvalidToken() {
        // Spoken before the activity finishes, so it may be cut short when onDestroy shuts the
        // engine down.
        say(getString(R.string.error_api_tokeninvalid));

        UserInformation.getInstance(getContext()).clearData();
        // Clearing the last update date together with the user data makes the next sign-in start
        // without the earlier student's stored state.
        Setting.getInstance(getContext()).setLastUpdateDate(null);

        Intent intent = new Intent(getContext(), RegistStudActivity.class);
        // NEW_TASK with CLEAR_TASK removes every activity in the task, so back cannot return to a
        // screen of the signed-out student.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    public void hideKeyboard() {
        View view = getCurrentFocus();

        // With no focused view there is no window token to hide the keyboard from, so nothing is
        // done.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
