/*
 * Sets up the Android side of each Robolectric test and drives the app's servers without going
 * through its screens. Tests call prepare() first, then server(), then login(); that order matters
 * because server() writes into the Setting singleton and login() posts to the server's URLs.
 * prepare() clears static state that would otherwise carry over between tests, then fixes the
 * device id, permissions, features, network, Bluetooth and GPS. registerUniversity() and login()
 * fetch replies with post() and copy them field by field into the UniversityInformation and
 * UserInformation singletons. waitFor() pumps the main looper so that replies arriving on
 * background threads reach the screens under test.
 */
package com.elvinex.attendance.ucheckplusstud;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.elvinex.attendance.ucheckplusstud.Activity.IntroActivity;
import com.elvinex.attendance.ucheckplusstud.Bluetooth.BluetoothHelper;
import com.elvinex.attendance.ucheckplusstud.Model.Setting;
import com.elvinex.attendance.ucheckplusstud.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud.Model.UserInformation;
import com.google.firebase.provider.FirebaseInitProvider;
import com.squareup.picasso.PicassoProvider;

import org.json.JSONArray;
import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import stubs.StandInServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The phone's part under Robolectric: the providers it starts, its device id, what a user grants and switches on, and waiting for the network. */
public final class Phone {
    private Phone() {
    }

    /**
     * Returns the test's Application after setting it up. It must run before any screen or
     * singleton is used in the test, because it resets BluetoothHelper's instance and
     * FileProvider's cache.
     */
    public static Application prepare() {
        Application app = RuntimeEnvironment.getApplication();
        // Firebase and Picasso are set up through their providers, under authorities built from
        // the package name, so they exist before the messaging service or any image load needs
        // them.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, app.getPackageName() + ".firebaseinitprovider");
        Robolectric.setupContentProvider(PicassoProvider.class, app.getPackageName() + ".com.squareup.picasso");
        // Each test is a new app process: no static state holding an earlier test's adapter or data directory.
        ReflectionHelpers.setStaticField(BluetoothHelper.class, "mInstance", null);
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // A fixed id keeps Setting.getAndroidID(), which login() sends as device_id, the same on
        // every run.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // Every permission the intro screen asks for, plus fingerprint, is granted beforehand, so
        // no screen stops at a permission request.
        shadowOf(app).grantPermissions(IntroActivity.permission.toArray());
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Builds a CONNECTED Wi-Fi NetworkInfo with subtype 0 that is available and connected. The
        // type name is written directly so that getTypeName() answers "WIFI" as well as the type
        // constant.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().enable();
        // Together with the Bluetooth adapter enabled just above, this switches on GPS, so screens
        // that need Bluetooth or location find both on.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return app;
    }

    /** Starts the stand-in server and points the app's settings at it; stop it after the test. */
    public static StandInServer server() {
        // Setting is the application's singleton, so this must follow prepare() in the same test.
        // The caller stops the server in its tearDown.
        StandInServer server = StandInServer.start();
        Setting setting = Setting.getInstance(RuntimeEnvironment.getApplication());
        setting.setCustomerListUrl(server.customerListUrl());
        setting.setTimeServerUrl(server.timeUrl());
        return server;
    }

    /** Stores the university as the registration screen does, from the stand-in's customer list. */
    public static void registerUniversity(StandInServer server, String code) throws Exception {
        // Posts the same form the registration screen sends; the reply's "value" array holds one
        // object per university.
        JSONArray list = post(server.customerListUrl(), "is_dev_yn=N&locale=ko").getJSONArray("value");
        // Searches linearly and copies the first entry whose customer_code matches. Each field is
        // read with getString, so a missing key throws JSONException and fails the test. If
        // nothing matches, the loop ends and an AssertionError is thrown.
        for (int i = 0; i < list.length(); i++) {
            JSONObject u = list.getJSONObject(i);
            if (!u.getString("customer_code").equals(code)) continue;
            UniversityInformation univ = UniversityInformation.getInstance(RuntimeEnvironment.getApplication());
            univ.setUniversityCode(code);
            univ.setUniversityName(u.getString("customer_name"));
            univ.setUniversityUrl(u.getString("customer_url"));
            univ.setUniversityEName(u.getString("customer_ename"));
            univ.setUniversityMobileOpenYn(u.getString("mobile_open_yn"));
            univ.setUniversityContacts(u.getString("customer_contacts"));
            univ.setUseKakaoContactsYN(u.getString("kakao_pf_yn"));
            univ.setUseKakaoContactsUrl(u.getString("kakao_pf_url"));
            univ.setAuthcodeUseYN(u.getString("authcode_use_yn"));
            univ.setFingerprintUseYN(u.getString("fingerprint_use_yn"));
            univ.setHomeUrl(u.getString("home_url"));
            univ.setProNativeYN(u.getString("pro_native_yn"));
            univ.setQuizYN(u.getString("quiz_yn"));
            univ.setQuizUrl(u.getString("quiz_url"));
            return;
        }
        throw new AssertionError("no university " + code);
    }

    /** Registers the student's university and stores a login as the login screen does. */
    public static void login(StandInServer server, String code, String userId, String pwd) throws Exception {
        // The university is registered first, so the stored university is in place before the user
        // is. Credentials and the device id are URL-encoded. The token stored here is what tests
        // later pass in their own posts.
        registerUniversity(server, code);
        Application app = RuntimeEnvironment.getApplication();
        JSONObject value = post(server.url() + "/sacApp2/login.do", "id=" + enc(userId) + "&pwd=" + enc(pwd)
                + "&device_id=" + enc(Setting.getInstance(app).getAndroidID()) + "&locale=ko").getJSONObject("value");
        UserInformation user = UserInformation.getInstance(app);
        user.setToken(value.getString("token"));
        user.setRole(value.getString("role"));
        user.setUserID(value.getString("user_id"));
        user.setsNumber(value.getString("user_no"));
        user.setStudentName(value.getString("user_nm"));
        user.setCarrierCheck(value.getString("carrier_check"));
    }

    /** A form POST from the test itself (not through the app), answering the reply's JSON. */
    public static JSONObject post(String url, String form) throws Exception {
        // Opens the connection; setDoOutput with a written body makes the request a POST. No
        // timeout is set. An error HTTP status makes getInputStream throw, so any non-2xx reply
        // fails the caller.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // The whole body is read as UTF-8 and parsed as a JSON object; a reply that is not an
        // object throws JSONException.
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static String enc(String s) {
        // Form-encodes the value as UTF-8; spaces become '+'.
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /** Runs the main looper until the condition holds (Volley answers and beacon scans, up to 12 s, arrive from their own threads); a minute at most. */
    public static void waitFor(BooleanSupplier condition) {
        // Each round idles the main looper so tasks posted from other threads run, then tests the
        // condition, then sleeps 20 ms. A condition that is already true returns after one idle;
        // waitFor(() -> true) is simply a single idle.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // The deadline is checked only after the condition, so a condition met in the last
            // round still passes.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Volley's dispatcher threads now running in this process. */
    public static int dispatchers() {
        // Counts live threads whose class belongs to the com.android.volley package. Comparing the
        // count before and after an action shows whether request queues were started or stopped.
        int n = 0;
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.isAlive() && t.getClass().getName().startsWith("com.android.volley.")) n++;
        return n;
    }

    /** The texts of the visible TextViews of the window, in order. */
    public static List<String> texts(Activity activity) {
        // The walk is depth-first from the decor view in child order, so the texts come out in
        // layout order.
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // A view that is not VISIBLE cuts off its whole subtree. Empty texts are skipped. Buttons
        // and EditTexts are TextViews, so their labels and contents count too.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }
}
