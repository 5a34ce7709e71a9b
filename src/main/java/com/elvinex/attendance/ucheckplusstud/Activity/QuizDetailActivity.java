/*
 * Loads one quiz's questions from the quiz server into a checkable list, then either submits the
 * checked answers or, once the quiz has expired, offers its statistics. onCreate works out expiry
 * once from expired_date. It then sets up the adapter and chooses which of the two buttons is
 * shown, and calls requestQuiz to fetch the questions. requestQuiz serves both the load and the
 * submit and tells them apart by whether answers is null. mQuestionItemArr is shared with the
 * adapter and refilled in place on each load.
 */
package com.elvinex.attendance.ucheckplusstud.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elvinex.attendance.ucheckplusstud.Adapter.QuestionListAdapter;
import com.elvinex.attendance.ucheckplusstud.Etc.SimpleDividerItemDecoration;
import com.elvinex.attendance.ucheckplusstud.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud.R;
import com.elvinex.attendance.ucheckplusstud.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud.Util.ULog;
import com.elvinex.attendance.ucheckplusstud.VO_Quiz.ListQuizItem;
import com.elvinex.attendance.ucheckplusstud.VO_Quiz.QuestionItem;
import com.elvinex.attendance.ucheckplusstud.View.CustomDialog.QuizStatisticsDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One quiz (extra QUIZ_ROW_ITEM). Before expired_date the student checks answers and submits them;
 * after it the rows show the results and the statistics dialog can be opened.
 */
public class QuizDetailActivity extends BaseFragmentActivity {

    /**
     * Read from the intent extra. quiz_no is sent with every request and given to the statistics
     * dialog, so the extra must be present.
     */
    private ListQuizItem mQuizItem;
    /**
     * This same list is handed to the adapter, so it is cleared and refilled rather than replaced;
     * a new list would leave the adapter showing the old rows.
     */
    private ArrayList<QuestionItem> mQuestionItemArr = new ArrayList<>();
    private QuestionListAdapter mQuestionListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mQuizItem = getIntent().getParcelableExtra("QUIZ_ROW_ITEM");
        getSupportActionBar().setTitle(getString(R.string.menu_quiz));
        setBlueTitleBarText(mQuizItem.quiz_title);

        getLayoutInflater().inflate(R.layout.quiz_detail_activity, mMainFrameLayout);
        RecyclerView questionLv = (RecyclerView) findViewById(R.id.quiz_detail_question_list);
        Button submitBtn = (Button) findViewById(R.id.quiz_detail_submit_btn);
        Button statisticsBtn = (Button) findViewById(R.id.quiz_detail_statistics_btn);

        // Stays false when expired_date cannot be parsed, so an unreadable date leaves the quiz
        // open with its submit button shown.
        boolean isExpired = false;
        try {
            // expired_date must be fourteen digits from year down to second, read in the device's
            // default time zone. The quiz counts as expired as soon as that instant is before the
            // current time.
            isExpired = new SimpleDateFormat("yyyyMMddHHmmss").parse(mQuizItem.expired_date).before(new Date());
        } catch (ParseException e) {
            ULog.e("failed to parse Date : " + e.getMessage());
        }

        mQuestionListAdapter = new QuestionListAdapter(mQuestionItemArr, getContext());
        mQuestionListAdapter.setIsExpired(isExpired);
        questionLv.addItemDecoration(new SimpleDividerItemDecoration(getContext()));
        questionLv.setLayoutManager(new LinearLayoutManager(getContext()));
        questionLv.setAdapter(mQuestionListAdapter);
        // The adapter only reports the tap; the check mark is toggled here.
        mQuestionListAdapter.setOnQuestionListEventListener(new QuestionListAdapter.OnQuestionListEventListener() {
            @Override
            public void onListItemSelected(int position, int type, QuestionItem questionItem) {
                // Flips between 0 and 1 on the item the adapter passed, which is the same object
                // held in mQuestionItemArr. notifyItemChanged then redraws only that row, and the
                // type argument is not used.
                questionItem.is_checked = questionItem.is_checked == 0 ? 1 : 0;
                mQuestionListAdapter.notifyItemChanged(position);
            }
        });

        // Exactly one of the two buttons is visible, chosen by the expiry worked out once above. A
        // quiz that expires while this screen is open keeps its submit button until the screen is
        // reopened.
        submitBtn.setVisibility(isExpired ? View.GONE : View.VISIBLE);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter builds the answers from the rows' is_checked flags. Its JSON text
                // goes in the answers parameter, and that non-null value is what makes requestQuiz
                // treat the reply as a submit.
                requestQuiz("/quiz/app/submitAnswer.do", mQuestionListAdapter.getCheckedQuestionJsonArray().toString());
            }
        });
        statisticsBtn.setVisibility(isExpired ? View.VISIBLE : View.GONE);
        statisticsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new QuizStatisticsDialog(getContext(), mQuizItem.quiz_no).show();
            }
        });

        // Initial load; a null answers makes requestQuiz read the reply as the question list.
        requestQuiz("/quiz/app/selectQuestion.do", null);
    }

    /**
     * answers null loads the questions; otherwise the checked question_no array is submitted.
     */
    private void requestQuiz(String path, final String answers) {
        // Shown before the request and hidden first in both the success and error listeners, so
        // every outcome clears it.
        setLoadingWrapperViewVisibility(View.VISIBLE);

        StringRequest request = new StringRequest(
                Request.Method.POST,
                UniversityInformation.getInstance(getContext()).getQuizUrl() + path,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        setLoadingWrapperViewVisibility(View.GONE);
                        try {
                            JSONObject responseJSON = new JSONObject(response);
                            // Any result other than 1 is a failure. An invalid-token or
                            // incorrect-phone code sends the user back to sign in without a toast.
                            // Any other code becomes a localised message that is both toasted and
                            // passed to say.
                            if (responseJSON.optInt("result") != 1) {
                                String error_code = responseJSON.optString("result_msg_cd");
                                if ("error.api.tokeninvalid".equalsIgnoreCase(error_code) || "error.api.incorrect_phone".equalsIgnoreCase(error_code)) {
                                    openRegistStudForInvalidToken();
                                    return;
                                }
                                String message = CommonUtil.getResultMsgResFromResultString(error_code, getContext());
                                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                                say(message);
                            } else if (answers != null) {
                                // A successful submit only shows a confirmation; the list is not
                                // reloaded, so the rows keep the checks made on this screen.
                                showAlertDialog(getString(R.string.dialog_tag), getString(R.string.quiz_submit_success_msg), false, true);
                            } else {
                                // If value is missing or not an array, this throws before clear,
                                // so the old rows stay and the catch shows the network-error
                                // toast.
                                JSONArray itemJsonArr = responseJSON.getJSONArray("value");
                                mQuestionItemArr.clear();
                                for (int i = 0; i < itemJsonArr.length(); i++) {
                                    JSONObject item = itemJsonArr.getJSONObject(i);
                                    QuestionItem questionItem = new QuestionItem();
                                    // Every row built here is a question row; missing fields fall
                                    // back to opt defaults rather than failing the row.
                                    questionItem.type = QuestionListAdapter.QUIZ_TYPE_QUESTION_ROW;
                                    questionItem.question_no = item.optInt("question_no");
                                    questionItem.question_msg = item.optString("question_msg");
                                    questionItem.stud_answer_yn = item.optString("stud_answer_yn");
                                    questionItem.answer_yn = item.optString("answer_yn");
                                    // The student's earlier answer starts checked.
                                    questionItem.is_checked = "Y".equalsIgnoreCase(questionItem.stud_answer_yn) ? 1 : 0;
                                    mQuestionItemArr.add(questionItem);
                                }
                                mQuestionListAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                            ULog.e("[오류] 퀴즈 문항 예외 발생 : " + e.getMessage());
                            Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        setLoadingWrapperViewVisibility(View.GONE);
                        // Transport failures show a dialog with Volley's message appended to the
                        // network-error text.
                        showAlertDialog(getString(R.string.dialog_tag), getString(R.string.network_error) + " : " + error.getMessage(), false, false);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                // Sent as POST form fields on every call: the stored token, the quiz number and
                // the device language. answers is added only for a submit.
                Map<String, String> params = new HashMap<>();
                params.put("token", UserInformation.getInstance(getContext()).getToken());
                params.put("quiz_no", String.valueOf(mQuizItem.quiz_no));
                params.put("locale", CommonUtil.getDeviceLanguage(getContext()));
                if (answers != null) {
                    params.put("answers", answers);
                }
                return params;
            }
        };
        // mPolicy and mRequestQueue come from the base activity and are shared by this screen's
        // requests.
        request.setRetryPolicy(mPolicy);
        mRequestQueue.add(request);
    }
}
