/*
 * Runs the QnA board in three modes chosen by the QNA_MODE extra: the list, one article's view, or
 * the write form. Each mode is a separate instance of this activity. In list mode, onResume posts
 * qnaList.do on every resume, and the response refills mQnaItemArr, which the adapter shares, then
 * toggles between the list and the empty view. Tapping an article or the write button starts a new
 * instance in the matching mode.
 */
package com.elvinex.attendance.ucheckplusstud.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elvinex.attendance.ucheckplusstud.Adapter.QnaBoardListAdapter;
import com.elvinex.attendance.ucheckplusstud.Etc.SimpleDividerItemDecoration;
import com.elvinex.attendance.ucheckplusstud.Fragment.QnaBoardViewFragment;
import com.elvinex.attendance.ucheckplusstud.Fragment.QnaBoardWriteFragment;
import com.elvinex.attendance.ucheckplusstud.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud.R;
import com.elvinex.attendance.ucheckplusstud.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud.Util.ULog;
import com.elvinex.attendance.ucheckplusstud.VO_QnaBoard.QnaArticleRowItem;
import com.elvinex.attendance.ucheckplusstud.VO_QnaBoard.QnaItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * QnA board (drawer menu_qnaboard). The article view and the write form each finish their host,
 * so each runs in its own QnaBoardActivity, chosen by the QNA_MODE extra.
 */
public class QnaBoardActivity extends BaseFragmentActivity {

    /**
     * The default mode, used when QNA_MODE is absent.
     */
    public static final int QNA_MODE_LIST = 0;
    public static final int QNA_MODE_VIEW = 1;
    public static final int QNA_MODE_WRITE = 2;

    /**
     * Set once in onCreate. Only list mode fetches on resume.
     */
    private int mMode;
    /**
     * Non-null only in write mode, which is how onBackPressed tells that mode apart.
     */
    private QnaBoardWriteFragment mQnaBoardWriteFragment;

    /**
     * The adapter is given this same list, so clearing and refilling it, then calling
     * notifyDataSetChanged, updates the shown rows.
     */
    private ArrayList<QnaItem> mQnaItemArr = new ArrayList<QnaItem>();
    private QnaBoardListAdapter mQnaBoardListAdapter;
    private RecyclerView mQnaLv;
    private View mEmptyResultRL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null); // the fragment keeps its item only in fields: build it again from the intent

        getSupportActionBar().setTitle(getString(R.string.menu_qnaboard));
        setBlueTitleBarText(getString(R.string.menu_qnaboard));

        mMode = getIntent().getIntExtra("QNA_MODE", QNA_MODE_LIST);

        if (mMode == QNA_MODE_VIEW) {
            // QNA_ROW_ITEM is the article the list passed in.
            setContentFragment(new QnaBoardViewFragment(getIntent().getParcelableExtra("QNA_ROW_ITEM")));
        } else if (mMode == QNA_MODE_WRITE) {
            setContentFragment(mQnaBoardWriteFragment = new QnaBoardWriteFragment());
        } else {
            // Only list mode inflates the list layout, so the list fields stay null in the other
            // modes.
            bindList();
        }
    }

    private void bindList() {
        View root = getLayoutInflater().inflate(R.layout.qna_board_list, mMainFrameLayout);

        mEmptyResultRL = root.findViewById(R.id.qna_article_no_notices_rl);
        mQnaLv = root.findViewById(R.id.qna_article_recycler_list);

        mQnaBoardListAdapter = new QnaBoardListAdapter(mQnaItemArr, getContext());
        // The divider is added once, because bindList runs once per instance.
        mQnaLv.addItemDecoration(new SimpleDividerItemDecoration(getContext()));
        mQnaLv.setLayoutManager(new LinearLayoutManager(getContext()));
        mQnaLv.setAdapter(mQnaBoardListAdapter);

        mQnaBoardListAdapter.setOnQnaArticleListEventListener(new QnaBoardListAdapter.OnQnaArticleListEventListener() {
            @Override
            public void onListItemSelected(int position, int type, QnaItem qnaItem) {
                // Only article rows open a view screen; taps on other item types do nothing.
                if (qnaItem instanceof QnaArticleRowItem) {
                    Intent intent = new Intent(getContext(), QnaBoardActivity.class);
                    intent.putExtra("QNA_MODE", QNA_MODE_VIEW);
                    intent.putExtra("QNA_ROW_ITEM", qnaItem);
                    startActivity(intent);
                }
            }
        });

        root.findViewById(R.id.qna_board_write_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The write form runs in its own instance, so returning from it resumes this list,
                // which fetches again.
                startActivity(new Intent(getContext(), QnaBoardActivity.class).putExtra("QNA_MODE", QNA_MODE_WRITE));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        say(String.format(getString(R.string.tts_move_to_screen), getString(R.string.menu_qnaboard)));

        // 글 보기, 글쓰기 화면에서 돌아오면 목록을 다시 받는다
        if (mMode == QNA_MODE_LIST) {
            requestQnaList(UniversityInformation.getInstance(getContext()).getUniversityUrl() + "/sacApp2/qnaList.do");
        }
    }

    @Override
    public void onBackPressed() {
        if (mQnaBoardWriteFragment != null) {
            // In write mode, back goes to the fragment's confirm dialog instead of closing.
            mQnaBoardWriteFragment.openCloseConfirmDialog();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * QnA 글 목록 요청
     */
    private void requestQnaList(final String url) {
        setLoadingWrapperViewVisibility(View.VISIBLE);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Hidden before parsing, so an exception in parsing still leaves the loader
                // hidden.
                setLoadingWrapperViewVisibility(View.GONE);
                try {
                    JSONObject jObject = new JSONObject(response);
                    int result = jObject.optInt("result");

                    // Result 1 carries the articles in value. Result 0 carries a message key; any
                    // other result changes nothing.
                    if (result == 1) {
                        JSONArray jArray = jObject.optJSONArray("value");
                        // Cleared so repeated resumes do not duplicate articles.
                        mQnaItemArr.clear();

                        for (int i = 0; jArray != null && i < jArray.length(); i++) {
                            JSONObject articleJobj = jArray.optJSONObject(i);
                            QnaArticleRowItem item = new QnaArticleRowItem();

                            // Every fetched row is an article row, which is the only type the tap
                            // handler opens.
                            item.type = QnaBoardListAdapter.QNA_ARTICLE_ROW_TYPE;
                            item.bbs_no = articleJobj.optInt("bbs_no");
                            item.bbs_title = articleJobj.optString("bbs_title");
                            item.write_user_nm = articleJobj.optString("write_user_nm");
                            item.write_date = articleJobj.optString("write_date");
                            item.notice_yn = articleJobj.optString("notice_yn");
                            item.reply_count = articleJobj.optInt("reply_count");
                            mQnaItemArr.add(item);
                        }

                        // An empty result, including a missing value array, hides the list and
                        // shows the no-articles view.
                        mQnaLv.setVisibility(mQnaItemArr.size() > 0 ? View.VISIBLE : View.GONE);
                        mEmptyResultRL.setVisibility(mQnaItemArr.size() > 0 ? View.GONE : View.VISIBLE);
                        mQnaBoardListAdapter.notifyDataSetChanged();
                    } else if (result == 0) {
                        String value = jObject.optString("value");

                        // Either key means the stored registration is no longer accepted; the user
                        // is sent to student registration.
                        if ("error.api.tokeninvalid".equalsIgnoreCase(value) || "error.api.incorrect_phone".equalsIgnoreCase(value)) {
                            openRegistStudForInvalidToken();
                        } else {
                            // An empty value falls back to network_error; otherwise the key is
                            // turned into localized text, which is spoken and toasted.
                            String msg = TextUtils.isEmpty(value) ? getString(R.string.network_error) : CommonUtil.getResultMsgResFromResultString(value, getContext());
                            say(msg);
                            Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    // Parse failures are only logged.
                    ULog.e("[오류] QNA 글목록 예외 발생 : " + e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                setLoadingWrapperViewVisibility(View.GONE);

                // A 3xx response is followed by calling requestQnaList again with its Location
                // header. The repeat call shows the loader again and sends the same parameters.
                if (error.networkResponse != null && error.networkResponse.statusCode >= 300 && error.networkResponse.statusCode < 400) {
                    requestQnaList(error.networkResponse.headers.get("Location"));
                } else {
                    // Any other failure shows an alert with the error text after the network error
                    // message.
                    showAlertDialog(getString(R.string.dialog_tag), getString(R.string.network_error) + " : " + error.getMessage(), false, false);
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Built by Volley for each attempt, so the token is read at send time.
                Map<String, String> params = new HashMap<String, String>();

                params.put("token", UserInformation.getInstance(getContext()).getToken());
                // Selects the QnA board on the server's shared board list.
                params.put("bbsType", "qna");
                params.put("locale", CommonUtil.getDeviceLanguage(getContext()));

                return params;
            }
        };

        stringRequest.setRetryPolicy(mPolicy);
        mRequestQueue.add(stringRequest);
    }
}
