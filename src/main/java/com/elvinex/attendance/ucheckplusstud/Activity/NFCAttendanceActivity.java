/*
 * Turns an NFC tag into an attendance check. checkTag sends the user to university or student
 * registration when stored data is incomplete. Otherwise requestKey posts getInfo.do, stores the
 * returned key in IntroInformation, and searches today's lectures (daydata) for one matching the
 * tag. requestAttending then posts attendCheck.do with a memo encrypted using that key. Every
 * outcome ends in openActivity or in showAnswer's dialog, both of which leave for another screen
 * and finish this one.
 */
package com.elvinex.attendance.ucheckplusstud.Activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.common.io.BaseEncoding;
import com.elvinex.attendance.ucheckplusstud.Encryption.AESHelper;
import com.elvinex.attendance.ucheckplusstud.Model.IntroInformation;
import com.elvinex.attendance.ucheckplusstud.Model.Setting;
import com.elvinex.attendance.ucheckplusstud.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud.R;
import com.elvinex.attendance.ucheckplusstud.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud.Util.RootUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * Attendance from an NFC tag (extras NFC_MAC, NFC_TAG, NFC_TYPE). The tag stands where a found
 * beacon stands: the first check of today's lecture whose beacon names or MACs the tag holds.
 */
public class NFCAttendanceActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkTag();
    }

    /**
     * A tag while this screen is shown comes here (CLEAR_TOP|SINGLE_TOP from IntroActivity).
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent makes checkTag read the new tag's extras instead of the first
        // tag's.
        setIntent(intent);
        checkTag();
    }

    private void checkTag() {
        UniversityInformation univ = UniversityInformation.getInstance(this);
        UserInformation user = UserInformation.getInstance(this);
        // University code, name and URL are all required. If any is empty, the stored university
        // data is cleared and the user starts again at university registration.
        if (TextUtils.isEmpty(univ.getUniversityCode()) || TextUtils.isEmpty(univ.getUniversityName()) || TextUtils.isEmpty(univ.getUniversityUrl())) {
            univ.clearData();
            openActivity(RegistUnivActivity.class);
        } else if (TextUtils.isEmpty(user.getStudentName()) || TextUtils.isEmpty(user.getToken()) || TextUtils.isEmpty(user.getsNumber())) {
            openActivity(RegistStudActivity.class);
        } else {
            // The loader stays until showAnswer hides it or the screen finishes.
            setLoadingWrapperViewVisibility(View.VISIBLE);
            requestKey(getIntent().getStringExtra("NFC_TAG"), getIntent().getStringExtra("NFC_MAC"));
        }
    }

    /**
     * Today's lectures as getInfo gives them (daydata): the stored ones may be another day's.
     */
    private JSONObject findLecture(JSONArray today, String tag, String mac) {
        // The first lecture in array order wins, and within a lecture names are tried before MACs.
        // A name matches when the tag text contains it, so tag "A-101-X" matches name "101". A MAC
        // must equal the whole value, ignoring case.
        for (int i = 0; today != null && i < today.length(); i++) {
            JSONObject lecture = today.optJSONObject(i);
            JSONArray names = lecture.optJSONArray("local_name");
            for (int j = 0; names != null && j < names.length(); j++) {
                String name = names.optString(j);
                // Empty names are skipped, because every string contains the empty string and
                // would match any tag. A null tag skips name matching entirely.
                if (!TextUtils.isEmpty(tag) && !TextUtils.isEmpty(name) && tag.contains(name)) return lecture;
            }
            JSONArray addresses = lecture.optJSONArray("b_maddr");
            for (int j = 0; addresses != null && j < addresses.length(); j++) {
                String address = addresses.optString(j);
                // Empty addresses are skipped, and a null mac never matches.
                if (!TextUtils.isEmpty(address) && address.equalsIgnoreCase(mac)) return lecture;
            }
        }
        return null;
    }

    /**
     * The memo key and today's lectures come with getInfo; a tag can start the app before the home
     * screen has loaded them.
     */
    private void requestKey(final String tag, final String mac) {
        StringRequest request = new StringRequest(Request.Method.POST, UniversityInformation.getInstance(this).getUniversityUrl() + "/sacApp2/getInfo.do",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject json, version;
                        try {
                            json = new JSONObject(response);
                            // The version object counts only when result is 1. Any other result,
                            // or a missing version, shows the message for value's key.
                            version = json.optInt("result") == 1 ? json.optJSONObject("version") : null;
                            if (version == null) {
                                showAnswer(CommonUtil.getResultMsgResFromResultString(json.optString("value"), getContext()));
                                return;
                            }
                        } catch (Exception e) {
                            showAnswer(getString(R.string.network_error));
                            return;
                        }
                        // Stored as UTF-8 bytes so that requestAttending can read it back when it
                        // builds the memo key. It must be set before requestAttending runs.
                        IntroInformation.getInstance().setIntroImage2(version.optString("key").getBytes(Charset.forName("UTF-8")));
                        JSONObject lecture = findLecture(json.optJSONArray("daydata"), tag, mac);
                        if (lecture == null) {
                            Toast.makeText(getContext(), getString(R.string.nfc_no_matching_lecture), Toast.LENGTH_SHORT).show();
                            say(getString(R.string.nfc_no_matching_lecture));
                            // With no match, the user is told by toast and speech and sent
                            // straight to the attendance check screen, without a dialog.
                            openActivity(AttendanceCheckActivity.class);
                        } else {
                            requestAttending(lecture, tag, mac);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showAnswer(getString(R.string.network_error));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", UserInformation.getInstance(getContext()).getToken());
                params.put("device_id", String.valueOf(Setting.getInstance(getContext()).getAndroidID()));
                params.put("version_code", String.valueOf(CommonUtil.getCurrentVersionCode(getContext())));
                params.put("last_update_date", "");
                params.put("lecture_year", UserInformation.getInstance(getContext()).getLastLectureYear());
                params.put("lecture_term", UserInformation.getInstance(getContext()).getLastLectureTerm());
                params.put("locale", CommonUtil.getDeviceLanguage(getContext()));
                return params;
            }
        };
        request.setRetryPolicy(mPolicy);
        mRequestQueue.add(request);
    }

    private void requestAttending(final JSONObject lecture, final String tag, final String mac) {
        StringRequest request = new StringRequest(Request.Method.POST, UniversityInformation.getInstance(this).getUniversityUrl() + "/sacApp2/attendCheck.do",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            String message = CommonUtil.getResultMsgResFromResultString(json.optString("value"), getContext());
                            if (json.optInt("result") == 1) {
                                // On success, the lecture name and the attendance type text for
                                // attend_type go above the server's message, each on its own line.
                                message = lecture.optString("curriculum_nm") + "\n" + CommonUtil.getStringFromAttendCode(getContext(), json.optInt("attend_type")) + "\n" + message;
                            }
                            showAnswer(message);
                        } catch (Exception e) {
                            showAnswer(getString(R.string.network_error));
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showAnswer(getString(R.string.network_error));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // The plain memo is the user ID, the Android ID, lecture_no and class_no
                // concatenated with no separators.
                String memo = UserInformation.getInstance(getContext()).getUserID() + Setting.getInstance(getContext()).getAndroidID() + lecture.optInt("lecture_no") + lecture.optInt("class_no");
                try {
                    ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
                    // Encrypted with AESHelper using a key made from the getInfo key and the
                    // stored IntroImageName text.
                    AESHelper.encrypt(AESHelper.makeKey(new String(IntroInformation.getInstance().getIntroImage2(), Charset.forName("UTF-8"))),
                            new String(IntroInformation.getInstance().getIntroImageName(), Charset.forName("UTF-8")), memo.getBytes(Charset.forName("UTF-8")), encrypted);
                    // Guava's base16 writes the ciphertext as uppercase hex.
                    memo = BaseEncoding.base16().encode(encrypted.toByteArray());
                } catch (Exception e) {
                    memo = "1234567890abcdefghij";
                }
                Map<String, String> params = new HashMap<String, String>();
                params.put("lno", lecture.optString("lecture_no"));
                params.put("token", UserInformation.getInstance(getContext()).getToken());
                params.put("cno", lecture.optString("class_no"));
                params.put("memo", memo);
                params.put("room_cd", lecture.optString("room_cd"));
                params.put("lecture_week", lecture.optString("cur_week"));
                params.put("attend_request_type", "1");
                params.put("lecture_type", lecture.optString("lecture_type"));
                params.put("is_rooted", RootUtil.isDeviceRooted() ? "Y" : "N");
                params.put("locale", CommonUtil.getDeviceLanguage(getContext()));
                params.put("err_date", "");
                params.put("auth_code", "");
                params.put("ap_type", lecture.optString("ap_type"));
                // A missing tag or MAC is sent as an empty string.
                params.put("local_name", tag == null ? "" : tag);
                params.put("bc_maddr40", mac == null ? "" : mac);
                params.put("is_correct_mac", "U");
                return params;
            }
        };
        request.setRetryPolicy(mPolicy);
        mRequestQueue.add(request);
    }

    /**
     * The single exit for both answers and errors: it hides the loader, speaks the message and
     * shows a non-cancelable dialog whose button moves on to the attendance check screen.
     */
    private void showAnswer(String message) {
        setLoadingWrapperViewVisibility(View.GONE);
        say(message);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.notification));
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openActivity(AttendanceCheckActivity.class);
            }
        });
        // When the activity is already finishing, the dialog is skipped and nothing is shown.
        if (!isFinishing()) builder.show();
    }

    /**
     * Finishing after every start means this screen never stays beneath the screen it opens.
     */
    private void openActivity(Class<?> target) {
        startActivity(new Intent(this, target));
        finish();
    }
}
