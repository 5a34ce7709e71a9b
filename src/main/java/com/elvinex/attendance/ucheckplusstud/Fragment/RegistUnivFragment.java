/*
 * Loads the list of universities from a server, shows it sorted by name in a RecyclerView, and
 * lets the user pick one, narrowing the rows by typing in a text field. setUnivList clears
 * selections, shows a non-cancelable progress dialog and, guarded by mProcessLock, sends a Volley
 * POST; the response handler refills the working list and the full list, and dismissLoadingDialog
 * then hides the dialog and releases the lock. Picking a row writes its name into the input field,
 * and the TextWatcher turns that into a filter over the full list. The register button confirms
 * the selected row, copies its fields into the UniversityInformation singleton, and hands over to
 * AttendanceCheckActivity.
 */
package com.elvinex.attendance.ucheckplusstud.Fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elvinex.attendance.ucheckplusstud.Activity.AttendanceCheckActivity;
import com.elvinex.attendance.ucheckplusstud.Adapter.RegistUnivListAdapter;
import com.elvinex.attendance.ucheckplusstud.Model.Setting;
import com.elvinex.attendance.ucheckplusstud.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud.R;
import com.elvinex.attendance.ucheckplusstud.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud.Util.ULog;
import com.elvinex.attendance.ucheckplusstud.VO_UnivList.RegistUnivListItem;
import com.elvinex.attendance.ucheckplusstud.VO_UnivList.UnivItemRegistUnivListItem;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegistUnivFragment extends BaseFragment {

    private EditText mUnivInputEt;
    private ImageView mUnivSearchBtnIv;
    private RecyclerView mUnivListLv;
    private Button mRegistUnivBtn;
    /**
     * Every row from the last successful reply, sorted by name. Filtering always reads from this
     * list and never changes it, and the row-selection handler clears isSelect across it.
     */
    private ArrayList<RegistUnivListItem> mRegistUnivAllItems;
    /**
     * Working list that the adapter is built with. The response handler fills it first, sorts it,
     * then copies it into the full list. The register button scans this list for the selected row.
     */
    private ArrayList<RegistUnivListItem> mRegistUnivItems;
    private RegistUnivListAdapter mUnivListAdapter;
    private ProgressDialog mLoadingDialog;
    /**
     * True from the moment setUnivList sends a request until dismissLoadingDialog runs; while it
     * is set, setUnivList will not start another request.
     */
    private boolean mProcessLock;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The loading dialog belongs to the activity's window and goes with it.
        dismissLoadingDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.regist_univ_fragment, null);
        // bindEvent must run first because it assigns mUnivListLv and mUnivInputEt, which the
        // lines below use.
        bindEvent(rootView);

        mRegistUnivAllItems = new ArrayList<>();
        mRegistUnivItems = new ArrayList<>();
        // The adapter is given the working list object that the response handler later refills
        // before calling notifyDataSetChanged.
        mUnivListAdapter = new RegistUnivListAdapter(mRegistUnivItems, getContext());
        mUnivListLv.setLayoutManager(new LinearLayoutManager(getContext()));
        mUnivListLv.setItemAnimator(new DefaultItemAnimator());
        mUnivListLv.setAdapter(mUnivListAdapter);

        mUnivListAdapter.setOnRegistUnivListEventListener(new RegistUnivListAdapter.OnRegistUnivListEventListener() {

            @Override
            public void onListItemSelected(int index, int itemType, RegistUnivListItem registUnivListItem) {
                // Type 0 is the university row, the same value the response handler puts in
                // univItem.type and the register button checks; any other type does nothing.
                switch (itemType) {
                    case 0: {
                        UnivItemRegistUnivListItem univItem = (UnivItemRegistUnivListItem) registUnivListItem;
                        // One university is selected over the whole list, not only over the filtered rows.
                        for (RegistUnivListItem row : mRegistUnivAllItems) {
                            // The identity check skips the clicked row, whose isSelect is read
                            // below as the adapter passed it in.
                            if (row != univItem && row instanceof UnivItemRegistUnivListItem) {
                                ((UnivItemRegistUnivListItem) row).isSelect = 0;
                            }
                        }
                        // setText fires the TextWatcher. Empty text restores the full list; a name
                        // narrows it to rows containing that name, so picking "Alpha College"
                        // keeps that row visible while hiding rows such as "Beta Institute".
                        if (univItem.isSelect == 0) {
                            mUnivInputEt.setText("");
                        } else {
                            mUnivInputEt.setText(univItem.customer_name);
                            // Moves the cursor to the end of the inserted name so further typing
                            // appends to it.
                            mUnivInputEt.setSelection(mUnivInputEt.getText().length());
                        }
                        break;
                    }
                }
            }
        });

        mUnivInputEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
            }

            @Override
            public void onTextChanged(CharSequence s, int arg1, int before, int count) {
                // Filters on every change, including changes made by setText elsewhere in this
                // class, not only on keystrokes.
                searchCustomerInResult(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        setUnivList();

        return rootView;
    }

    /**
     * Keeps university rows whose customer_name or customer_ename contains the query, ignoring
     * case, and passes the query to the adapter along with the matches. For example, "tech"
     * matches both a name "Alpha Tech" and an ename "TECHNO". Matches go into a new list, so the
     * full list stays whole for the next query.
     */
    private void searchCustomerInResult(String customerName) {
        // Guards against a call before onCreateView has built the adapter.
        if (mUnivListAdapter == null)
            return;
        ArrayList<RegistUnivListItem> resultsItems = new ArrayList<>();
        // An empty query shows the full list and passes a null query instead of a filtered list.
        if (TextUtils.isEmpty(customerName)) {
            mUnivListAdapter.setItems(mRegistUnivAllItems, null);
            return;
        }
        for (int i = 0; i < mRegistUnivAllItems.size(); i++) {
            if (mRegistUnivAllItems.get(i) instanceof UnivItemRegistUnivListItem) {
                UnivItemRegistUnivListItem univItem = (UnivItemRegistUnivListItem) mRegistUnivAllItems.get(i);
                // TextUtils.isEmpty is true for null as well as "", so toLowerCase is only called
                // on non-empty names.
                if ((TextUtils.isEmpty(univItem.customer_name) == false
                        && univItem.customer_name.toLowerCase().contains(customerName.toLowerCase()) == true) ||
                        (TextUtils.isEmpty(univItem.customer_ename) == false
                                && univItem.customer_ename.toLowerCase().contains(customerName.toLowerCase()) == true)) {
                    resultsItems.add(univItem);
                }
            }
        }
        mUnivListAdapter.setItems(resultsItems, customerName);
    }

    private void bindEvent(View bindView) {
        mUnivInputEt = bindView.findViewById(R.id.regist_univ_input_et);
        mUnivSearchBtnIv = bindView.findViewById(R.id.regist_univ_btn_iv);
        mUnivListLv = bindView.findViewById(R.id.regist_univ_recycler_list);
        mRegistUnivBtn = bindView.findViewById(R.id.regist_univ_btn);

        mUnivSearchBtnIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // An empty field shows a message instead of filtering.
                if (TextUtils.isEmpty(mUnivInputEt.getText()) == true) {
                    say(getString(R.string.no_system_code));
                    Toast.makeText(getContext(), getString(R.string.no_system_code), Toast.LENGTH_SHORT).show();
                } else {
                    searchCustomerInResult(mUnivInputEt.getText().toString());
                }
            }
        });

        mRegistUnivBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UnivItemRegistUnivListItem userUniv = null;
                // The first type-0 row with a non-zero isSelect wins; if none is found, the else
                // branch below reports that no university was selected.
                for (int i = 0; i < mRegistUnivItems.size(); i++) {
                    if (mRegistUnivItems.get(i).type == 0) {
                        UnivItemRegistUnivListItem univItem = (UnivItemRegistUnivListItem) mRegistUnivItems.get(i);
                        if (univItem.isSelect != 0) {
                            userUniv = univItem;
                            break;
                        }
                    }
                }
                if (userUniv != null) {
                    // A final copy so the dialog's anonymous listeners can capture it.
                    final UnivItemRegistUnivListItem selectedUniv = userUniv;
                    say(String.format(getString(R.string.confirm_regist_univ_tag), userUniv.customer_name));
                    // 팝업 만들기
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(getString(R.string.dialog_tag));
                    builder.setMessage(String.format(getString(R.string.confirm_regist_univ_tag), userUniv.customer_name));
                    builder.setPositiveButton(getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            say(getString(R.string.confirm_btn));
                            registUserUniv(selectedUniv);
                        }
                    });
                    builder.setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            say(getString(R.string.cancel_btn));
                            // Cancelling clears every selection and, if no request is in flight,
                            // empties the input and reloads the list from the server.
                            setUnivList();
                        }
                    });
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface paramDialogInterface) {
                            say(getString(R.string.cancel_btn));
                            setUnivList();
                        }
                    });
                    // Shows the dialog only when the host activity is not finishing, so it is
                    // never attached to a window that is going away.
                    if (!getActivity().isFinishing()) {
                        builder.show();
                    }
                } else {
                    say(getString(R.string.no_univ_selected));
                    Toast.makeText(getContext(), getString(R.string.no_univ_selected), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void requestCustomerList(String requestUrl) {
        ULog.e("url : " + requestUrl);
        // POST whose form body comes from getParams below.
        StringRequest request = new StringRequest(com.android.volley.Request.Method.POST, requestUrl, new com.android.volley.Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    // Both lists are emptied before parsing. Result codes 0 and 2, a code matching
                    // no case, a missing "value" array, or a parse failure all leave the list
                    // empty.
                    mRegistUnivAllItems.clear();
                    mRegistUnivItems.clear();
                    JSONObject resultJSON = new JSONObject(response);
                    String strErrorMessage = "";
                    // optInt returns 0 when "result" is missing or not a number, so such a reply
                    // takes the case 0 path.
                    int resultCode = resultJSON.optInt("result");
                    switch (resultCode) {
                        case 1: {
                            JSONArray valueArray = resultJSON.optJSONArray("value");
                            // optJSONArray gives null when "value" is missing or is not an array.
                            if (valueArray != null) {
                                for (int i = 0; i < valueArray.length(); i++) {
                                    // optString returns "" for a missing key. A non-object element
                                    // makes optJSONObject return null, so reading its fields
                                    // throws and the catch below takes over, leaving the working
                                    // list partly filled and the full list empty.
                                    UnivItemRegistUnivListItem univItem = new UnivItemRegistUnivListItem();
                                    univItem.type = 0;
                                    univItem.customer_code = valueArray.optJSONObject(i).optString("customer_code");
                                    univItem.customer_name = valueArray.optJSONObject(i).optString("customer_name");
                                    univItem.customer_url = valueArray.optJSONObject(i).optString("customer_url");
                                    univItem.customer_ename = valueArray.optJSONObject(i).optString("customer_ename");
                                    univItem.mobile_open_yn = valueArray.optJSONObject(i).optString("mobile_open_yn");
                                    univItem.customer_contacts = valueArray.optJSONObject(i).optString("customer_contacts");
                                    univItem.kakao_pf_yn = valueArray.optJSONObject(i).optString("kakao_pf_yn");
                                    univItem.kakao_pf_url = valueArray.optJSONObject(i).optString("kakao_pf_url");
                                    univItem.fingerprint_use_yn = valueArray.optJSONObject(i).optString("fingerprint_use_yn");
                                    univItem.authcode_use_yn = valueArray.optJSONObject(i).optString("authcode_use_yn");
                                    univItem.home_url = valueArray.optJSONObject(i).optString("home_url");
                                    univItem.pro_native_yn = valueArray.optJSONObject(i).optString("pro_native_yn");
                                    univItem.quiz_yn = valueArray.optJSONObject(i).optString("quiz_yn");
                                    univItem.quiz_url = valueArray.optJSONObject(i).optString("quiz_url");
                                    mRegistUnivItems.add(univItem);
                                }
                                // Sorting before the copy gives both lists the same order. The
                                // copy shares the row objects, so an isSelect change on a row is
                                // seen through both lists.
                                sortUnivListItemWithWord();
                                mRegistUnivAllItems.addAll(mRegistUnivItems);
                                mUnivListAdapter.notifyDataSetChanged();
                            } else {
                                say(getString(R.string.no_data));
                                Toast.makeText(getContext(), getString(R.string.no_data), Toast.LENGTH_SHORT).show();
                            }
                            break;
                        }
                        case 0: {
                            // The server's value is mapped to display text by CommonUtil; an empty
                            // value falls back to the generic network error.
                            strErrorMessage = resultJSON.optString("value");
                            if (TextUtils.isEmpty(strErrorMessage) == false) {
                                strErrorMessage = CommonUtil.getResultMsgResFromResultString(strErrorMessage, getContext());
                                say(strErrorMessage);
                                Toast.makeText(getContext(), strErrorMessage, Toast.LENGTH_SHORT).show();
                            } else {
                                say(getString(R.string.network_error));
                                Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                            }
                            break;
                        }
                        case 2: {
                            // Unlike case 0, this maps the value with no check for an empty
                            // string.
                            strErrorMessage = resultJSON.optString("value");
                            strErrorMessage = CommonUtil.getResultMsgResFromResultString(strErrorMessage, getContext());
                            say(strErrorMessage);
                            Toast.makeText(getContext(), strErrorMessage, Toast.LENGTH_SHORT).show();
                            break;
                        }
                    }
                } catch (Exception e) {
                    // Reached for a body that is not valid JSON, or for any exception raised while
                    // filling the lists.
                    say(getString(R.string.network_error));
                    e.printStackTrace();
                } finally {
                    // Runs whatever the result code or exception, so the dialog and lock never
                    // outlive a parsed reply, and the list view learns of the emptied lists.
                    mUnivListAdapter.notifyDataSetChanged();
                    dismissLoadingDialog();
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Releases the lock and hides the dialog before deciding whether to follow a
                // redirect.
                dismissLoadingDialog();
                // Status codes 300 through 399 are treated as redirects. For example, a 302 with a
                // Location header sends a new POST to that URL, handled by this same listener
                // code.
                if (error != null && error.networkResponse != null
                        && error.networkResponse.statusCode >= HttpURLConnection.HTTP_MULT_CHOICE &&
                        error.networkResponse.statusCode < HttpURLConnection.HTTP_BAD_REQUEST) {
                    String msgUrl = error.networkResponse.headers.get("Location");
                    ULog.e("Location : " + msgUrl);
                    requestCustomerList(msgUrl);
                    return;
                }
                // Any other failure, including one with no networkResponse, ends in an alert
                // carrying Volley's message.
                showAlertDialog(getString(R.string.network_error) + " : " + error.getMessage(), false, false);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // Fixed "N" for is_dev_yn, plus the device language as the locale, sent as form
                // fields.
                params.put("is_dev_yn", "N");
                params.put("locale", CommonUtil.getDeviceLanguage(getContext()));
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return super.getHeaders();
            }
        };
        // The retry policy and request queue are inherited, not declared in this class.
        request.setRetryPolicy(mPolicy);
        mRequestQueue.add(request);
    }

    /**
     * Works with no dialog or a dialog that is already hidden, and always clears the lock, so
     * every end of a request must call it or setUnivList stays blocked.
     */
    private void dismissLoadingDialog() {
        if (mLoadingDialog != null) {
            if (mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }
        }
        mProcessLock = false;
    }

    /**
     * Public, so the host can force a reload. Selections are cleared on the working list before
     * the lock check, so a call during a request still clears them but sends nothing new.
     */
    public void setUnivList() {
        for (RegistUnivListItem registUnivListItem : mRegistUnivItems) {
            if (registUnivListItem instanceof UnivItemRegistUnivListItem) {
                ((UnivItemRegistUnivListItem) registUnivListItem).isSelect = 0;
            }
        }
        if (!mProcessLock) {
            mProcessLock = true;
            // Clearing the field fires the TextWatcher, which puts the full list back in the
            // adapter before the reload replaces it.
            mUnivInputEt.setText("");
            mLoadingDialog = ProgressDialog.show(getContext(), getString(R.string.searching), getString(R.string.waiting));
            // Not cancelable, so the user cannot dismiss the dialog while the lock is held; only
            // dismissLoadingDialog hides it.
            mLoadingDialog.setCancelable(false);
            requestCustomerList(Setting.getInstance(getContext()).getCustomerListUrl());
        }
    }

    private void registUserUniv(UnivItemRegistUnivListItem univItem) {

        // Copies every field of the chosen row into the UniversityInformation singleton before the
        // next activity is started.
        UniversityInformation univInfo = UniversityInformation.getInstance(getContext());
        univInfo.setUniversityCode(univItem.customer_code);
        univInfo.setUniversityName(univItem.customer_name);
        univInfo.setUniversityUrl(univItem.customer_url);
        univInfo.setUniversityEName(univItem.customer_ename);
        univInfo.setUniversityMobileOpenYn(univItem.mobile_open_yn);
        univInfo.setUniversityContacts(univItem.customer_contacts);
        univInfo.setUseKakaoContactsYN(univItem.kakao_pf_yn);
        univInfo.setUseKakaoContactsUrl(univItem.kakao_pf_url);
        univInfo.setAuthcodeUseYN(univItem.authcode_use_yn);
        univInfo.setFingerprintUseYN(univItem.fingerprint_use_yn);
        univInfo.setHomeUrl(univItem.home_url);
        univInfo.setProNativeYN(univItem.pro_native_yn);
        univInfo.setQuizYN(univItem.quiz_yn);
        univInfo.setQuizUrl(univItem.quiz_url);
        Intent goMainIntent = new Intent(getContext(), AttendanceCheckActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing AttendanceCheckActivity in the task,
        // clearing activities above it and delivering the intent to it instead of creating a new
        // instance.
        goMainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        this.startActivity(goMainIntent);
        // Finishing the host activity means Back does not return to this selection screen.
        getActivity().finish();
    }

    // 대학교 목록 알파벳순 정렬
    private void sortUnivListItemWithWord() {
        // A null or empty list needs no sorting.
        if (mRegistUnivItems == null || mRegistUnivItems.size() == 0)
            return;
        Collections.sort(mRegistUnivItems, new Comparator<RegistUnivListItem>() {
            public int compare(RegistUnivListItem object1, RegistUnivListItem object2) {
                try {
                    // String.compareTo orders by UTF-16 code units, so uppercase comes before
                    // lowercase: "Zeta" sorts before "alpha". Collections.sort is stable, so pairs
                    // that compare as 0 keep their reply order.
                    if (object1 instanceof UnivItemRegistUnivListItem && object2 instanceof UnivItemRegistUnivListItem) {
                        return ((UnivItemRegistUnivListItem) object1).customer_name.compareTo(((UnivItemRegistUnivListItem) object2).customer_name);
                    }
                } catch (Exception e) {
                    ULog.e("sortUnivListItemWithWord compare failed : " + e.getMessage());
                }
                // Pairs that are not both university rows, or whose comparison threw because a
                // name was null, count as equal.
                return 0;
            }
        });
    }
}
