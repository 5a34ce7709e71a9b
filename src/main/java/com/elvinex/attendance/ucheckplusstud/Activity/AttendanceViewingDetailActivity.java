/*
 * Shows one lecture's attendance week by week. A second instance of the same activity hosts the
 * objection form for one week. onCreate reads the lecture from the intent; when a week item is
 * also present, it hosts only ObjectionFragment2 and never builds the list. Otherwise onResume
 * posts to attendDetail.do on every resume, and the response rebuilds mDetailItemArr and the
 * adapter's text rows together, so a row's position always indexes the item it shows. File-picker
 * results reach the fragment through onActivityResult.
 */
package com.elvinex.attendance.ucheckplusstud.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elvinex.attendance.ucheckplusstud.Fragment.ObjectionFragment2;
import com.elvinex.attendance.ucheckplusstud.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud.R;
import com.elvinex.attendance.ucheckplusstud.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud.Util.ULog;
import com.elvinex.attendance.ucheckplusstud.VO_AttendViewingDetailItem.AttendLectureViewingDetailItem;
import com.elvinex.attendance.ucheckplusstud.VO_AttendViewingList.AttendLectureViewingItem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Per-lecture attendance detail (extra ATTEND_LEC_ITEM): the lecture's attendance week by week.
 * A row starts this screen again with ATTEND_LEC_DETAIL_ITEM, which then hosts only the objection
 * form (every exit of ObjectionFragment2 finishes its host).
 */
public class AttendanceViewingDetailActivity extends BaseFragmentActivity {
    /**
     * Required in both modes: its curriculum_nm titles the blue bar, it is passed on to the
     * objection form, and its lecture_no is sent as lno.
     */
    private AttendLectureViewingItem mLecItem;
    /**
     * Set only in objection mode. Being null is what marks list mode in onResume and
     * onActivityResult.
     */
    private ObjectionFragment2 mObjectionFragment;
    /**
     * Kept parallel to mDetailAdapter: entry i is the item behind text row i. Both are cleared and
     * filled in the same loop.
     */
    private ArrayList<AttendLectureViewingDetailItem> mDetailItemArr = new ArrayList<>();
    private ArrayAdapter<String> mDetailAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null); // the fragment keeps its item only in fields: build it again from the intent

        mLecItem = getIntent().getParcelableExtra("ATTEND_LEC_ITEM");
        AttendLectureViewingDetailItem detailItem = getIntent().getParcelableExtra("ATTEND_LEC_DETAIL_ITEM");

        notifyUserInfoBar();
        getSupportActionBar().setTitle(getString(R.string.menu_viewing_and_time_table));
        setBlueTitleBarText(mLecItem.curriculum_nm);

        // A week item means this instance was started from a row click. The list layout is never
        // inflated, so mDetailAdapter stays null in this mode.
        if (detailItem != null) {
            setContentFragment(mObjectionFragment = new ObjectionFragment2(mLecItem, detailItem, false));
            return;
        }

        // Inflated straight into the base activity's frame rather than through a fragment.
        View layout = getLayoutInflater().inflate(R.layout.attend_viewing_detail, mMainFrameLayout);
        ListView detailLv = layout.findViewById(R.id.attend_viewing_detail_lv);
        // The empty view also shows before the first response arrives, because the adapter starts
        // empty.
        detailLv.setEmptyView(layout.findViewById(R.id.attend_viewing_detail_empty_tv));
        // The adapter holds only display strings; the items they describe live in mDetailItemArr.
        detailLv.setAdapter(mDetailAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, new ArrayList<String>()));
        detailLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent intent = new Intent(getContext(), AttendanceViewingDetailActivity.class);
                intent.putExtra("ATTEND_LEC_ITEM", mLecItem);
                // The position indexes mDetailItemArr directly because both lists were built row
                // by row in the same order.
                intent.putExtra("ATTEND_LEC_DETAIL_ITEM", mDetailItemArr.get(position));
                startActivity(intent);
                overridePendingTransition(R.anim.fade, R.anim.hold);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        say(String.format(getString(R.string.tts_move_to_screen), getString(R.string.menu_viewing_and_time_table)));

        // 이의신청 후 돌아오면 상태가 바뀌었으므로 매번 다시 받는다
        if (mObjectionFragment == null) {
            // The URL is the stored university base URL plus the endpoint path.
            requestAttendDetail(UniversityInformation.getInstance(getContext()).getUniversityUrl() + "/sacApp2/attendDetail.do");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // ObjectionFragment2 starts the file picker from this activity, so the result comes here.
        if (requestCode == ObjectionFragment2.FILE_ATTACHMENT_REQ_CODE && resultCode == RESULT_OK && mObjectionFragment != null) {
            // data is the picker's result intent. A cancelled picker (not RESULT_OK) leaves the
            // fragment's attachment unchanged.
            mObjectionFragment.setAttachFileUri(data);
        }
    }

    private void requestAttendDetail(String url) {
        // Every path hides the loader again: the finally block on a response, or the error
        // listener on a failed request.
        setLoadingWrapperViewVisibility(View.VISIBLE);

        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject obj = new JSONObject(response);

                    // Result 1 carries the rows in value, and 0 carries a message key in value.
                    // Anything else gets the generic network error. optInt yields 0 when result is
                    // missing, so such a response takes the message path.
                    switch (obj.optInt("result")) {
                        case 0:
                            String msg = obj.optString("value");

                            // Either key means the stored registration is no longer accepted. The
                            // user is sent to student registration instead of seeing a message.
                            if ("error.api.tokeninvalid".equalsIgnoreCase(msg) || "error.api.incorrect_phone".equalsIgnoreCase(msg)) {
                                openRegistStudForInvalidToken();
                            } else {
                                // An empty value falls back to network_error; otherwise the key is
                                // turned into localized text, which is both spoken and toasted.
                                msg = TextUtils.isEmpty(msg) ? getString(R.string.network_error) : CommonUtil.getResultMsgResFromResultString(msg, getContext());
                                say(msg);
                                Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case 1:
                            JSONArray rows = obj.optJSONArray("value");
                            // Clearing both lists first keeps repeated resumes from duplicating
                            // rows.
                            mDetailItemArr.clear();
                            mDetailAdapter.clear();

                            // A missing value array leaves both lists empty, so the empty view
                            // shows.
                            for (int i = 0; rows != null && i < rows.length(); i++) {
                                AttendLectureViewingDetailItem item = new AttendLectureViewingDetailItem();
                                item.class_no = rows.optJSONObject(i).optString("class_no");
                                item.lecture_week = rows.optJSONObject(i).optString("lecture_week");
                                item.attend_type = rows.optJSONObject(i).optString("attend_type");
                                item.objection_status = rows.optJSONObject(i).optString("objection_status");
                                mDetailItemArr.add(item);
                                // attend_type and objection_status must be integer strings:
                                // Integer.parseInt throws otherwise, and the catch below ends the
                                // loop with the rows added so far.
                                mDetailAdapter.add(String.format(getString(R.string.attend_detail_row_format), item.lecture_week, item.class_no,
                                        CommonUtil.getStringFromAttendCode(getContext(), Integer.parseInt(item.attend_type)),
                                        CommonUtil.getStringFromObjectionCode(getContext(), Integer.parseInt(item.objection_status))));
                            }
                            break;
                        default:
                            say(getString(R.string.network_error));
                            Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                            break;
                    }
                } catch (Exception e) {
                    // Parse failures are only logged; the user sees no message.
                    ULog.e("[오류] 출결 상세 획득 예외 발생 : " + e.getMessage());
                } finally {
                    // Runs after whichever case ran, including after an exception.
                    setLoadingWrapperViewVisibility(View.GONE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                setLoadingWrapperViewVisibility(View.GONE);
                showAlertDialog(getString(R.string.dialog_tag), getString(R.string.network_error) + " : " + error.getMessage(), true, false);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when it builds the POST body: the token, the lecture number
                // and the device language.
                Map<String, String> params = new HashMap<>();

                params.put("token", UserInformation.getInstance(getContext()).getToken());
                params.put("lno", String.valueOf(mLecItem.lecture_no));
                params.put("locale", CommonUtil.getDeviceLanguage(getContext()));

                return params;
            }
        };
        // mPolicy and mRequestQueue come from BaseFragmentActivity and are shared with the app's
        // other requests.
        request.setRetryPolicy(mPolicy);
        mRequestQueue.add(request);
    }
}
