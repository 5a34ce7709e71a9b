/*
 * Shows the signed-in student's quizzes, loaded by a POST to the university's quiz address plus
 * "/quiz/app/selectQuiz.do". The filter spinner, the search button, swipe-to-refresh and
 * refreshList all funnel into requestQuizList, passing the current query text and filter status. A
 * successful reply refills the list that the adapter shares, sorts it by quiz number from highest
 * to lowest, and posts a Handler message that shows either the list or the empty view. An
 * invalid-token reply wipes the stored user data and sends the user to registration. mProcessLock
 * ties the loading dialog to refreshList, which does nothing while a request holds the lock.
 */
package com.elvinex.attendance.ucheckplusstud.Fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elvinex.attendance.ucheckplusstud.Activity.QuizDetailActivity;
import com.elvinex.attendance.ucheckplusstud.Activity.RegistStudActivity;
import com.elvinex.attendance.ucheckplusstud.Adapter.QuizFilterSpinnerAdapter;
import com.elvinex.attendance.ucheckplusstud.Adapter.QuizListAdapter;
import com.elvinex.attendance.ucheckplusstud.Etc.SimpleDividerItemDecoration;
import com.elvinex.attendance.ucheckplusstud.Model.Setting;
import com.elvinex.attendance.ucheckplusstud.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud.R;
import com.elvinex.attendance.ucheckplusstud.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud.Util.ULog;
import com.elvinex.attendance.ucheckplusstud.VO_Quiz.ListQuizItem;
import com.elvinex.attendance.ucheckplusstud.VO_Quiz.QuizFilterItem;
import com.elvinex.attendance.ucheckplusstud.VO_Quiz.QuizItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuizFragment extends BaseFragment {

    /**
     * Shown in place of the RecyclerView when the handler receives message 1, meaning there are no
     * quizzes to show.
     */
    private RelativeLayout mEmptyResultRL;

    private Spinner mQuizFilterSpinner;
    private EditText mQuizQueryEt;
    private Button mQuizQueryBtn;

    private RecyclerView mQuizLv;
    private SwipeRefreshLayout mQuizSwipeRefreshLayout;

    /**
     * The adapter is given this same list instance, so it is cleared and refilled in place;
     * assigning a new list here would leave the adapter showing the old one.
     */
    private ArrayList<QuizItem> mQuizItemArr = new ArrayList<>();
    private ArrayList<QuizFilterItem> mQuizFilterItemArr = new ArrayList<>();

    private QuizFilterSpinnerAdapter mQuizFilterSpinnerAdapter;
    private QuizListAdapter mQuizListAdapter;

    /**
     * Starts at 0, the "all" status, so the spinner's first selection callback for position 0
     * matches it and sends no request.
     */
    private int mLastQuizFilterStatus;
    private ProgressDialog mLoadingDialog;
    /**
     * Set by showLoadingDialog and cleared only by dismissLoadingDialog; while set, refreshList
     * returns without doing anything.
     */
    private boolean mProcessLock;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.quiz_fragment, null);
        bindEvent(v);
        return v;
    }

    private void bindEvent(View v) {
        mEmptyResultRL = (RelativeLayout) v.findViewById(R.id.quiz_list_no_notices_rl);
        mQuizFilterSpinner = (Spinner) v.findViewById(R.id.quiz_filter_spinner);
        mQuizQueryEt = (EditText) v.findViewById(R.id.quiz_query_et);
        mQuizQueryBtn = (Button) v.findViewById(R.id.quiz_query_btn);
        mQuizLv = (RecyclerView) v.findViewById(R.id.quiz_list_recycler_list);
        mQuizSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.quiz_list_swipe_refresh_layout);

        // The adapter takes mQuizItemArr itself, so later clear/add calls on that list only need a
        // notify call to show up.
        mQuizListAdapter = new QuizListAdapter(mQuizItemArr, getContext());
        mQuizLv.addItemDecoration(new SimpleDividerItemDecoration(getContext()));
        mQuizLv.setLayoutManager(new LinearLayoutManager(getContext()));
        mQuizLv.setItemAnimator(new DefaultItemAnimator());
        mQuizLv.setAdapter(mQuizListAdapter);

        mQuizSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                String url = UniversityInformation.getInstance(getContext()).getQuizUrl()+ "/quiz/app/selectQuiz.do";
                requestQuizList(url, mQuizQueryEt.getText().toString(), mLastQuizFilterStatus);
                // The refresh spinner is stopped as soon as the request is queued; the modal
                // loading dialog shows progress from then on.
                mQuizSwipeRefreshLayout.setRefreshing(false);
            }
        });

        mQuizListAdapter.setOnQuizListEventListener(new QuizListAdapter.OnQuizListEventListener() {
            @Override
            public void onListItemSelected(int flag, int position, QuizItem item) {
                // Only ListQuizItem rows open the detail screen, and the row is passed whole as
                // the "QUIZ_ROW_ITEM" extra.
                if (item instanceof ListQuizItem) {
                    final ListQuizItem rowItem = (ListQuizItem) item;
                    Intent intent = new Intent(getContext(), QuizDetailActivity.class);
                    intent.putExtra("QUIZ_ROW_ITEM", rowItem);
                    // With CLEAR_TOP plus SINGLE_TOP, an existing QuizDetailActivity in the task
                    // is brought forward and given the new intent, and any activities above it are
                    // closed, instead of a second instance being stacked.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    getActivity().startActivity(intent);
                }
            }

            @Override
            public void onReachLastItem(int flag, int position) {

            }
        });




        // Spinner positions 0, 1 and 2 map to statuses 0, 1 and 2. refreshList relies on position
        // 0 being the status-0 "all" item.
        QuizFilterItem itemSelectAll = new QuizFilterItem();
        itemSelectAll.quizStatus = 0;
        itemSelectAll.quizFilterTitle = getString(R.string.quiz_filter_all);

        QuizFilterItem itemSelectActive = new QuizFilterItem();
        itemSelectActive.quizStatus = 1;
        itemSelectActive.quizFilterTitle = getString(R.string.quiz_filter_active);

        QuizFilterItem itemSelectInactive = new QuizFilterItem();
        itemSelectInactive.quizStatus = 2;
        itemSelectInactive.quizFilterTitle = getString(R.string.quiz_filter_inactive);

        mQuizFilterItemArr.clear();
        mQuizFilterItemArr.add(itemSelectAll);
        mQuizFilterItemArr.add(itemSelectActive);
        mQuizFilterItemArr.add(itemSelectInactive);

        mQuizFilterSpinnerAdapter = new QuizFilterSpinnerAdapter(
                getContext(),
                android.R.layout.simple_spinner_item,
                mQuizFilterItemArr
        );

        mQuizFilterSpinner.setAdapter(mQuizFilterSpinnerAdapter);
        mQuizFilterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A request goes out only when the status changes; picking the filter already in
                // use does nothing.
                if(mLastQuizFilterStatus != mQuizFilterItemArr.get(position).quizStatus) {
                    mLastQuizFilterStatus = mQuizFilterItemArr.get(position).quizStatus;

                    String url = UniversityInformation.getInstance(getContext()).getQuizUrl() + "/quiz/app/selectQuiz.do";
                    requestQuizList(url, mQuizQueryEt.getText().toString(), mLastQuizFilterStatus);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        mQuizQueryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = UniversityInformation.getInstance(getContext()).getQuizUrl() + "/quiz/app/selectQuiz.do";
                requestQuizList(url, mQuizQueryEt.getText().toString(), mLastQuizFilterStatus);
            }
        });
    }

    /**
     * Sends token, quiz_query and quiz_status as POST form fields. Results 1, 2 and 0 are handled
     * below; any other value falls through the switch, and only the finally block runs.
     */
    private void requestQuizList(String url, final String quizQuery, final int quizStatus) {
        showLoadingDialog();

        StringRequest request = new StringRequest(
                Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject responseJSON = new JSONObject(response);

                            // optInt yields 0 when "result" is missing or not a number, so such
                            // replies take the error branch.
                            int result = responseJSON.optInt("result");
                            switch(result) {
                                case 1 : {
                                    JSONArray itemJsonArr = responseJSON.optJSONArray("value");
                                    if(itemJsonArr != null) {
                                        mQuizItemArr.clear();
                                        for(int i=0; i<itemJsonArr.length(); i++) {
                                            // A non-object entry makes item null, so the next call
                                            // throws; the catch below then shows the network error
                                            // toast.
                                            JSONObject item = itemJsonArr.optJSONObject(i);
                                            final ListQuizItem quizListItem = new ListQuizItem();
                                            quizListItem.type = 0;
                                            quizListItem.quiz_no = item.optInt("quiz_no");
                                            quizListItem.quiz_title = item.optString("quiz_title");
                                            quizListItem.grade_yn = item.optString("grade_yn");
                                            quizListItem.expired_date = item.optString("expired_date");
                                            quizListItem.collect_status = item.optInt("collect_status");

                                            mQuizItemArr.add(quizListItem);
                                        }
                                    }

                                    // Sorting runs before the handler is notified. Quiz numbers 3,
                                    // 7, 5 end up in the order 7, 5, 3.
                                    sortQuizListItemWithQuizNo(mQuizItemArr);

                                    // Handler message 0 shows the list and message 1 shows the
                                    // empty view; both refresh the adapter.
                                    if(mQuizItemArr.size() > 0) {
                                        mQuizHandler.sendEmptyMessage(0);
                                    } else {
                                        mQuizHandler.sendEmptyMessage(1);
                                    }


                                    break;
                                }
                                case 2: {
                                    // No Data.
                                    Toast.makeText(getContext(), getString(R.string.no_data), Toast.LENGTH_SHORT).show();
                                    // mQuizItemArr is not cleared on this path; the empty view
                                    // covers the list because the RecyclerView is hidden.
                                    mQuizHandler.sendEmptyMessage(1);
                                    ULog.i("퀴즈가 하나도 없다.");
                                    break;
                                }

                                case 0: {
                                    // Error.
                                    String error_code = responseJSON.optString("result_msg_cd");

                                    if (!TextUtils.isEmpty(error_code)) {
                                        // Either code counts as a dead session. The return exits
                                        // before the toast, but the finally block still dismisses
                                        // the dialog after tokenInvalidProc.
                                        if("error.api.tokeninvalid".equalsIgnoreCase(error_code) || "error.api.incorrect_phone".equalsIgnoreCase(error_code)) {
                                            tokenInvalidProc();
                                            return;
                                        }

                                        // CommonUtil turns the server's message code into a text
                                        // for the user.
                                        String message = CommonUtil.getResultMsgResFromResultString(error_code, getContext());
                                        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                                        dismissLoadingDialog();
                                        ULog.e("[오류] 퀴즈목록 통신 실패 ,"
                                                + " result : " + result
                                                + " msg : " + error_code);
                                    } else {
                                        Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                                    }
                                    // This return, like the one above, still passes through the
                                    // finally block below, so the dialog is always dismissed.
                                    return;
                                }
                            }

                        } catch (Exception e) {
                            ULog.e("[오류] 퀴즈 목록 예외 발생 : " + e.getMessage());
                            Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();

                        } finally {
                            // Runs after every outcome, including the returns and any exception,
                            // so the lock never stays set once a reply has been handled.
                            dismissLoadingDialog();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Dismissing first clears mProcessLock, which lets the redirected request
                        // below show its own dialog.
                        dismissLoadingDialog();

                        // For a 3xx status, the same query and status are sent again to the
                        // address in the Location header, so a redirect chain produces one request
                        // per hop.
                        if(error != null && error.networkResponse != null && error.networkResponse.statusCode >= 300 && error.networkResponse.statusCode < 400) {
                            String redirect = error.networkResponse.headers.get("Location");
                            ULog.e("Location : " + redirect);

                            requestQuizList(redirect, quizQuery, quizStatus);
                            return;
                        }
                        showAlertDialog(getString(R.string.network_error) + " : " + error.getMessage(), false, false);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when it builds the request body, so the token is read from
                // UserInformation at send time rather than when requestQuizList is called.
                Map<String, String> params = new HashMap<>();

                final UserInformation user = UserInformation.getInstance(getContext());

                params.put("token", user.getToken());
                params.put("quiz_query", quizQuery);
                params.put("quiz_status", String.valueOf(quizStatus));

                return params;
            }
        };
        // mPolicy and mRequestQueue come from BaseFragment; every quiz request shares that retry
        // policy and queue.
        request.setRetryPolicy(mPolicy);
        mRequestQueue.add(request);
    }

    private void showLoadingDialog() {
        // A second request started while the lock is set is still queued, but it does not stack a
        // second dialog.
        if(!mProcessLock) {
            mProcessLock = true;

            mLoadingDialog = ProgressDialog.show(
                    getContext(),
                    getString(R.string.system_in_progress),
                    getString(R.string.system_in_request) + "\n" + getString(R.string.waiting)
            );
        }
    }
    private void dismissLoadingDialog() {
        if(mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }

        // The lock is cleared even when no dialog was showing, which is how the error and redirect
        // paths reset it.
        mProcessLock = false;
    }

    /**
     * Resets the filter to "all", empties the query and the list, then fetches again. Because the
     * status is set to 0 before setSelection(0), the spinner callback sees no change and does not
     * send a duplicate request.
     */
    public void refreshList() {
        if(!mProcessLock) {
            mLastQuizFilterStatus = 0;
            mQuizFilterSpinner.setSelection(0);
            mQuizQueryEt.setText("");
            mQuizItemArr.clear();
            mQuizListAdapter.notifyDataSetChanged();

            String url = UniversityInformation.getInstance(getContext()).getQuizUrl() + "/quiz/app/selectQuiz.do";
            requestQuizList(url, mQuizQueryEt.getText().toString(), mLastQuizFilterStatus);
        }
    }

    /**
     * Clears the stored user data and last update date, opens registration in a new task with the
     * old task cleared, and then finishes the host activity.
     */
    private void tokenInvalidProc() {
        say(getString(R.string.error_api_tokeninvalid));

        // The response path calls dismissLoadingDialog again in its finally block; a second call
        // only clears the lock again.
        dismissLoadingDialog();

        UserInformation.getInstance(getContext()).clearData();
        Setting.getInstance(getContext()).setLastUpdateDate(null);
        Intent intent = new Intent(getContext(), RegistStudActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);

        getActivity().finish();
        return;
    }

    private void sortQuizListItemWithQuizNo(ArrayList<QuizItem> itemArr) {
        if(itemArr == null || itemArr.size() == 0) {
            return;
        }

        // The comparator returns 1 when o1 has the smaller quiz_no, which sorts the list in
        // descending order. Pairs that are not both ListQuizItem compare as equal, and
        // Collections.sort is stable, so such items keep their relative order.
        Collections.sort(itemArr, new Comparator<QuizItem>() {
            @Override
            public int compare(QuizItem o1, QuizItem o2) {
                if(o1 instanceof ListQuizItem && o2 instanceof ListQuizItem) {
                    ListQuizItem ro1 = (ListQuizItem) o1;
                    ListQuizItem ro2 = (ListQuizItem) o2;

                    if(ro1.quiz_no < ro2.quiz_no) {
                        return 1;

                    } else if(ro2.quiz_no < ro1.quiz_no) {
                        return -1;
                    }
                }

                return 0;
            }
        });
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that creates the fragment.
     * Messages 0 and 1 switch between the list and the empty view; other values only reach the
     * superclass.
     */
    private Handler mQuizHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch(msg.what) {
                // 퀴즈 목록이 나왔을 때
                case 0: {
                    mQuizLv.setVisibility(View.VISIBLE);
                    mEmptyResultRL.setVisibility(View.GONE);
                    // Visibility is switched before the notify call, so the redrawn rows appear in
                    // a visible list.
                    mQuizListAdapter.notifyDataSetChanged();
                    break;
                }

                // 퀴즈 목록이 나오지 않았을 때,
                case 1: {
                    mQuizLv.setVisibility(View.GONE);
                    mEmptyResultRL.setVisibility(View.VISIBLE);

                    // Even when the empty view is shown, the adapter is notified so its item count
                    // matches mQuizItemArr.
                    mQuizListAdapter.notifyDataSetChanged();
                    break;
                }
            }

            super.handleMessage(msg);
        }
    };
}
