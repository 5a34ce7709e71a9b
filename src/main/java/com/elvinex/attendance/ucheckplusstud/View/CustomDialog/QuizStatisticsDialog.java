/*
 * Shows a column chart of how many students picked each answer option for one quiz, fetched from
 * the quiz server. The constructor inflates the layout and at once posts the quiz number, user
 * token and device language to the statistics endpoint through the base class's request queue,
 * with a progress dialog up until the reply is handled. A result of 1 is parsed into items, sorted
 * by problem_no and handed to drawChart; a result of 0 yields a localized error alert or a toast.
 * Failed requests with a 3xx status are sent again to the Location header only when
 * isSameHostRedirect accepts it.
 */
package com.elvinex.attendance.ucheckplusstud.View.CustomDialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elvinex.attendance.ucheckplusstud.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud.R;
import com.elvinex.attendance.ucheckplusstud.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud.Util.ULog;
import com.elvinex.attendance.ucheckplusstud.VO_Quiz.QuizItem;
import com.elvinex.attendance.ucheckplusstud.VO_Quiz.QuizStatItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.model.SubcolumnValue;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.util.ChartUtils;
import lecho.lib.hellocharts.view.ColumnChartView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the chart, dismiss button and vertical caption views bound in bindEvent; mContext keeps
 * the constructor's context for string lookups inside request callbacks.
 */
public class QuizStatisticsDialog extends BaseRequestableDialog {
    private Button mPopupDismissBtn;
    private TextView mPopupXLegendTv;

    private ColumnChartView mStatisticsChartView;
    private Context mContext;

    /**
     * Sent as quiz_no with every request, including any made after a redirect.
     */
    private int mQuizNo;

    public QuizStatisticsDialog(Context context, int quiz_no) {
        super(context);

        this.mContext = context;
        this.mQuizNo = quiz_no;

        // Must run before setContentView in init, since Android throws when a window feature is
        // requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        init();
    }

    private void init() {
        // Stretches the dialog window to the screen width before the content view is attached.
        getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;

        View view = LayoutInflater.from(getContext()).inflate(R.layout.quiz_statistics_dialog, null);
        setContentView(view);

        bindEvent(view);
    }
    private void bindEvent(View view){
        mStatisticsChartView = (ColumnChartView) view.findViewById(R.id.quiz_statistics_chart);
        mStatisticsChartView.setInteractive(false);
        mStatisticsChartView.setZoomEnabled(false);

        mPopupDismissBtn = (Button) view.findViewById(R.id.quiz_statistics_dismiss_btn);
        mPopupXLegendTv = (TextView) view.findViewById(R.id.quiz_x_legend_tv);

        mPopupDismissBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The request leaves during construction, so a reply may arrive before show() is called;
        // the isShowing checks in the callbacks then skip their alert dialogs.
        final String url = UniversityInformation.getInstance(getContext()).getQuizUrl() + "/quiz/app/quizStat.do";     // 퀴즈 통계 요청 url

        requestQuizStatistics(url);
    }

    /**
     * Builds one single-bar column per item in list order, so the list must already be sorted for
     * bars to line up with the x labels made below at the same index. Bars for correct options
     * (answer_yn equal to "Y", any case) are blue and others red; an item whose answer_cnt is zero
     * gets a fully transparent bar, so only its label shows.
     */
    private void drawChart(ArrayList<QuizStatItem> list) {
        List<Column> columns = new ArrayList<Column>();
        List<SubcolumnValue> subColumnValues;

        // 보기 개수만큼 컬럼 생성
        for (int i = 0; i < list.size(); i++) {
            subColumnValues = new ArrayList<SubcolumnValue>();
            SubcolumnValue value;

            // 응답자 수에 따라서 막대의 높이 측정
            if (list.get(i).answer_cnt > 0) {
                // answer_yn comes from optString, so a missing field gives an empty string, which
                // falls into the red branch.
                value = new SubcolumnValue(list.get(i).answer_cnt, list.get(i).answer_yn.equalsIgnoreCase("Y") ? ChartUtils.COLOR_BLUE : ChartUtils.COLOR_RED);
            } else {
                value = new SubcolumnValue(list.get(i).answer_cnt, Color.parseColor("#00000000"));
            }

            // The label is the count followed by the scale string, so a count of 3 shows as "3"
            // plus that suffix.
            value.setLabel(String.valueOf(list.get(i).answer_cnt) + getContext().getString(R.string.quiz_view_statistics_stud_scale));

            subColumnValues.add(value);

            columns.add(new Column(subColumnValues).setHasLabels(true));
        }

        ColumnChartData data = new ColumnChartData(columns);

        Axis xAxis = new Axis();
        Axis yAxis = new Axis();
        ArrayList<AxisValue> yAxisValues = new ArrayList<>();

        // 양 축에 이름 부여
        xAxis.setName(getContext().getString(R.string.quiz_view_statistics_x_axis));
        // The y-axis name is written into this text view one character per line to read as a
        // vertical caption; clearing it first keeps a second draw from appending to the old text.
        mPopupXLegendTv.setText("");
        for(int i = 0 ; i < (getContext().getString(R.string.quiz_view_statistics_y_axis)).toCharArray().length ; i++){
            mPopupXLegendTv.append(String.valueOf((getContext().getString(R.string.quiz_view_statistics_y_axis)).toCharArray()[i]));
            mPopupXLegendTv.append("\n");
        }

        List<AxisValue> xAxisValues = new ArrayList<>();

        for (int i = 0; i < list.size(); i++) {
            // AxisValue(i) matches the column at index i and is labeled with that item's
            // problem_no plus the count-scale suffix.
            xAxisValues.add(new AxisValue(i).setLabel(String.valueOf(list.get(i).problem_no) + getContext().getString(R.string.quiz_view_statistics_cnt_scale)));
        }

        // count ends as the largest answer_cnt, or stays 0 for an empty list or all-zero counts.
        int count = 0;
        // 응답자 수에 따른 세로 축 라인 설정
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).answer_cnt > count) {
                count = list.get(i).answer_cnt;
            }
        }

        // Gridline values run from 0 to count-1; for counts 2, 5 and 0, count is 5 and lines sit
        // at 0, 1, 2, 3 and 4, with the top edge at 5 set by the viewport below.
        for (float i = 0f; i < count; i++) {
            yAxisValues.add(new AxisValue(i).setValue(i));
        }

        xAxis.setValues(xAxisValues);
        xAxis.setHasLines(false);
        yAxis.setLineColor(getContext().getResources().getColor(R.color.lightgray));
        xAxis.setTextColor(Color.BLACK);
        xAxis.setTextSize(12);

        yAxis.setValues(yAxisValues);
        yAxis.setHasLines(true);
        yAxis.setTextColor(Color.BLACK);
        yAxis.setLineColor(getContext().getResources().getColor(R.color.lightgray));
        yAxis.setTextSize(12);

        // 차트 설정
        data.setAxisXBottom(xAxis);
        data.setAxisYLeft(yAxis);

        mStatisticsChartView.setColumnChartData(data);

        // Copies the computed maximum viewport and pins its vertical range to 0..count, so the
        // tallest bar reaches the top; with count 0 both edges are 0.
        Viewport viewport = new Viewport(mStatisticsChartView.getMaximumViewport());

        viewport.bottom = 0f;
        viewport.top = count;

        mStatisticsChartView.setMaximumViewport(viewport);
        mStatisticsChartView.setCurrentViewport(viewport);

        // Turning off automatic calculation after the viewport is set keeps the library from
        // recalculating this fixed range later.
        mStatisticsChartView.setViewportCalculationEnabled(false);
    }

    /**
     * Each call, including one made for a redirect, replaces any open progress dialog and adds a
     * new POST request to the shared queue.
     */
    public void requestQuizStatistics(String url) {
        // 로딩 생성
        showProgressDialog(mContext.getString(R.string.system_in_request));

        // Kept final so the error listener can compare a redirect target with the URL this request
        // was sent to.
        final String requestUrl = url;

        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    // A missing result field reads as 0 through optInt; any value other than 0 or
                    // 1 does nothing beyond closing the progress dialog in finally.
                    switch (jsonObject.optInt("result")) {
                        case 0:
                            String result_msg_cd = jsonObject.optString("result_msg_cd");

                            // A non-empty code is turned into a localized message; an empty one
                            // only shows a no-data toast and leaves this dialog open.
                            if (!TextUtils.isEmpty(result_msg_cd)) {
                                final String message = CommonUtil.getResultMsgResFromResultString(result_msg_cd, getContext());   // 에러 메시지에 대한 다국어 처리
                                final String result_msg = result_msg_cd;

                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                                builder.setTitle(mContext.getString(R.string.dialog_tag));
                                builder.setMessage(message);
                                builder.setPositiveButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Only the invalid-token code closes the statistics dialog
                                        // when OK is pressed; for any other code the alert closes
                                        // and the chart dialog stays.
                                        if (result_msg.equalsIgnoreCase("error.api.tokeninvalid")) {
                                            Toast.makeText(getContext(), mContext.getString(R.string.error_api_tokeninvalid), Toast.LENGTH_SHORT).show();

                                            QuizStatisticsDialog.this.dismiss();
                                        }
                                    }
                                });

                                if (isShowing()) {
                                    builder.show();
                                }
                            } else {
                                Toast.makeText(QuizStatisticsDialog.this.getContext(), mContext.getString(R.string.no_data), Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case 1:
                            // A null or absent value field counts as no data: a toast, then this
                            // dialog closes.
                            if (!jsonObject.isNull("value")) {
                                JSONArray jsonArray = jsonObject.getJSONArray("value");

                                if (jsonArray != null) {
                                    ULog.e("statistics : " + jsonArray.toString());
                                    // 통계 보기 데이터 세팅
                                    ArrayList<QuizStatItem> list = new ArrayList<>();

                                    QuizStatItem item;

                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        item = new QuizStatItem();
                                        // Missing fields read as 0 for the numbers and as an empty
                                        // string for answer_yn rather than throwing.
                                        item.problem_no = jsonArray.getJSONObject(i).optInt("problem_no");
                                        item.answer_cnt = jsonArray.getJSONObject(i).optInt("answer_cnt");
                                        item.answer_yn = jsonArray.getJSONObject(i).optString("answer_yn");

                                        list.add(item);
                                    }

                                    sortQuizStatItemWithProblemNo(list);        // 문제 번호에 따라 정렬

                                    drawChart(list);
                                } else {
                                    QuizStatisticsDialog.this.dismiss();
                                }
                            } else {
                                Toast.makeText(QuizStatisticsDialog.this.getContext(), mContext.getString(R.string.no_data), Toast.LENGTH_SHORT).show();
                                QuizStatisticsDialog.this.dismiss();
                            }
                            break;
                    }
                } catch (Exception e) {
                    // Any exception while parsing or drawing, such as a reply that is not JSON,
                    // ends here with a network-error alert whose OK button only closes the alert.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                    builder.setTitle(mContext.getString(R.string.dialog_tag))
                            .setMessage(mContext.getString(R.string.network_error))
                            .setPositiveButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {}
                            });

                    if(isShowing()){
                        builder.show();
                    }
                } finally {
                    // Runs on every path through onResponse, so the progress dialog closes whether
                    // the reply was used, rejected or failed to parse.
                    dismissProgressDialog();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissProgressDialog();

                // Only 3xx replies are treated as redirects; any other failure, including a
                // timeout with no network response, shows the network-error toast.
                if (error != null && error.networkResponse != null && error.networkResponse.statusCode >= 300 && error.networkResponse.statusCode < 400) {
                    String newUrl = error.networkResponse.headers.get("Location");

                    ULog.e("Location : " + newUrl);

                    // An accepted Location starts a fresh request through requestQuizStatistics,
                    // which shows a new progress dialog; a chain of redirects repeats this once
                    // per hop.
                    if (isSameHostRedirect(requestUrl, newUrl)) {
                        requestQuizStatistics(newUrl);
                    } else {
                        Toast.makeText(getContext(), getContext().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getContext(), getContext().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Sent as form fields of the POST body; quiz_no is the number given to the
                // constructor.
                Map<String, String> params = new HashMap<String, String>();

                params.put("token", UserInformation.getInstance(getContext()).getToken());
                params.put("quiz_no", String.valueOf(mQuizNo));
                params.put("locale", CommonUtil.getDeviceLanguage(getContext()));

                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return super.getHeaders();
            }
        };
        // mPolicy comes from the base class: a ten-second timeout, one retry and a backoff
        // multiplier of 1.
        request.setRetryPolicy(mPolicy);
        mRequestQueue.add(request);
    }

    // 같은 호스트로의 리다이렉트만 허용 (https -> http 전환 제외)
    private static boolean isSameHostRedirect(String originalUrl, String newUrl) {
        if (originalUrl == null || newUrl == null) {
            return false;
        }

        Uri from = Uri.parse(originalUrl);
        Uri to = Uri.parse(newUrl);

        // A relative Location such as "/path" parses with no host and is rejected here.
        String host = to.getHost();
        if (host == null || !host.equalsIgnoreCase(from.getHost())) {
            return false;
        }

        String scheme = to.getScheme();
        if ("https".equalsIgnoreCase(scheme)) {
            return true;
        }

        return "http".equalsIgnoreCase(scheme) && "http".equalsIgnoreCase(from.getScheme());
    }

    // 문제 번호에 따라 정렬
    private void sortQuizStatItemWithProblemNo(ArrayList<QuizStatItem> list) {
        // Null or empty lists are left untouched.
        if (list != null && list.size() != 0) {
            // The comparator is typed on QuizItem, which compiles only because QuizStatItem is a
            // subtype of it; a pair that is not both QuizStatItem compares as equal.
            Collections.sort(list, new Comparator<QuizItem>() {
                @Override
                public int compare(QuizItem item1, QuizItem item2) {
                    if (item1 instanceof QuizStatItem && item2 instanceof QuizStatItem) {
                        int value1 = ((QuizStatItem) item1).problem_no;
                        int value2 = ((QuizStatItem) item2).problem_no;

                        // Orders ascending by problem_no; Collections.sort is stable, so items
                        // sharing a problem_no keep their server order.
                        if (value1 < value2) {
                            return -1;
                        } else if (value1 > value2) {
                            return 1;
                        }
                    }

                    return 0;
                }
            });
        }
    }
}
