/*
 * Shows one Q&A board article with its threaded replies and sends the student's reply create, edit
 * and delete requests to the university server. bindEvent wires the views and calls refreshData,
 * which posts to qnaContents.do; makeView fills the header fields from the response and
 * makeReplyData turns reply_data into rows ordered by getSortedReplyDataWithDepth. Row callbacks
 * and the root send button post to the reply endpoints, and each success dialog's confirm button
 * calls refreshData to reload the whole article. All four requests share mLoadingDialog and
 * mProcessLock: refreshData only sends when the lock is free, and dismissLoadingDialog, reached on
 * every response path, closes the dialog and frees it. A 3xx error response is re-sent to its
 * Location header, and token errors log the user out through tokenInvalidProc.
 */
package com.elvinex.attendance.ucheckplusstud.Fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elvinex.attendance.ucheckplusstud.Activity.RegistStudActivity;
import com.elvinex.attendance.ucheckplusstud.Model.Setting;
import com.elvinex.attendance.ucheckplusstud.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud.R;
import com.elvinex.attendance.ucheckplusstud.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud.Util.ULog;
import com.elvinex.attendance.ucheckplusstud.VO_QnaBoard.QnaArticleRowItem;
import com.elvinex.attendance.ucheckplusstud.VO_QnaBoard.QnaReplyDataItem;
import com.elvinex.attendance.ucheckplusstud.View.ReplyCustomView.ReplyRowCustomView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Relies on mRequestQueue, mPolicy, say and showAlertDialog, none declared here, so they come from
 * BaseFragment or above; every request in this class goes through that queue with that retry
 * policy.
 */
public class QnaBoardViewFragment extends BaseFragment{
    /**
     * Holds the progress dialog of the latest request; each request method overwrites it when it
     * starts, so dismissLoadingDialog closes only the most recent one.
     */
    private ProgressDialog mLoadingDialog; //로딩창
    /**
     * Set only by refreshData and cleared by dismissLoadingDialog; while true, further refreshData
     * calls do nothing, so a second article load cannot start during one. The reply requests
     * neither check nor set it.
     */
    private boolean mProcessLock;

    /**
     * Source of the article number sent as bbsNo by the article request and by the root reply;
     * only the item constructor sets it.
     */
    private QnaArticleRowItem mQnaArticleRowItem;

    private EditText mRootReplyWriteEt;
    private Button mRootReplyWriteBtn;

    /**
     * Holds one ReplyRowCustomView per reply; makeView empties it before each rebuild so a reload
     * replaces the rows instead of adding to them.
     */
    private LinearLayout mReplyContainerLL;
    private TextView mBbsNoTv;
    private TextView mBbsTitleTv;
    private TextView mNoticeYnTv;
    private TextView mUserNmTv;
    private TextView mWriteDateTv;
    private TextView mReplyCountLabelTv;
    private EditText mContentsEt;

    /**
     * Leaves mQnaArticleRowItem unset; the requests below read bbs_no from it, so they need the
     * item constructor.
     */
    public QnaBoardViewFragment(){}

    public QnaBoardViewFragment(QnaArticleRowItem item){
        mQnaArticleRowItem = item;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // bindEvent both looks up the views and starts the first load, so the view returned here
        // fills in only once the response arrives.
        View view = inflater.inflate(R.layout.qnaboard_view_fragment, null);

        bindEvent(view);
        return view;
    }

    private void bindEvent(View view){
        // Every lookup must run before refreshData at the end of this method, because makeView
        // writes into these views when the response arrives.
        mReplyContainerLL = (LinearLayout)view.findViewById(R.id.qna_article_reply_container_view_ll);
        mBbsNoTv = (TextView)view.findViewById(R.id.qna_article_bbs_no_view_tv);
        mBbsTitleTv = (TextView)view.findViewById(R.id.qna_article_bbs_title_view_tv);
        mNoticeYnTv = (TextView)view.findViewById(R.id.qna_article_is_notice_yn_view_tv);
        mUserNmTv = (TextView)view.findViewById(R.id.qna_article_write_user_nm_view_tv);
        mWriteDateTv = (TextView)view.findViewById(R.id.qna_article_write_date_view_tv);
        mReplyCountLabelTv = (TextView)view.findViewById(R.id.qna_article_reply_count_label_tv);
        mContentsEt = (EditText) view.findViewById(R.id.qna_article_write_contents_view_tv);

        mRootReplyWriteEt = (EditText) view.findViewById(R.id.qna_article_reply_root_et);
        mRootReplyWriteBtn = (Button) view.findViewById(R.id.qna_article_reply_root_send_btn);
        mRootReplyWriteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read before the dialog so the confirm handler sends the text present at tap
                // time; it is final so the inner listener can capture it.
                final String REPLY_CONTENTS = mRootReplyWriteEt.getText().toString();
                // Empty input only shows a toast; no dialog or request follows.
                if(TextUtils.isEmpty(REPLY_CONTENTS)){
                    Toast.makeText(getContext(), getContext().getString(R.string.qna_article_write_input_text), Toast.LENGTH_SHORT).show();
                }else{
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(getContext().getString(R.string.dialog_tag));
                    builder.setMessage(getContext().getString(R.string.qna_article_reply_confirm_new_re_reply));
                    // Not cancelable, so the user must pick confirm or cancel; cancel has no
                    // listener and just closes the dialog with the typed text kept.
                    builder.setCancelable(false);
                    builder.setPositiveButton(getContext().getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clears the box before sending; the text to send was already captured
                            // in REPLY_CONTENTS.
                            mRootReplyWriteEt.setText("");
                            String universityUrl = UniversityInformation.getInstance(getContext()).getUniversityUrl();
                            // A top-level reply: bbsType is fixed to qna and parentReplyNo is
                            // empty, unlike row re-replies, which pass the parent's replyNo
                            // through the same method.
                            requestReReply(universityUrl +"/sacApp2/qnaWriteReply.do", "qna", String.valueOf(mQnaArticleRowItem.bbs_no), "", REPLY_CONTENTS);
                        }
                    }) ;

                    builder.setNegativeButton(getContext().getString(R.string.cancel_btn), null);

                    // Skips the dialog when the host activity is finishing, since showing a dialog
                    // on a closing window can fail.
                    if (!getActivity().isFinishing()) {
                        builder.show();
                    }
                }
            }
        });
        // Starts the first article load; refreshData gates it on mProcessLock, which is false for
        // a fresh fragment.
        refreshData();
    }

    /**
     * Posts a reply, or a reply to a reply; an empty parentReplyNo makes it top level. The outcome
     * reaches the user by toast or dialog, and success reloads the article after confirmation.
     */
    private void requestReReply(String url, final String bbsType, final String bbsNo, final String parentReplyNo, final String replyContents){
        // Shown before the request is queued and closed on every exit path by
        // dismissLoadingDialog, which also frees mProcessLock.
        mLoadingDialog = ProgressDialog.show(getContext(),
                getString(R.string.system_in_progress),
                getString(R.string.system_in_request) + "\n" + getString(R.string.waiting));

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    int result;
                    JSONObject jsonObject = new JSONObject(response);

                    // optInt yields 0 when result is missing or not numeric, so such a response is
                    // handled as a failure; a value other than 0 or 1 matches no case and only the
                    // finally block runs.
                    result = jsonObject.optInt("result");
                    switch (result) {
                        case 0:
                            String value = jsonObject.optString("value");
                            if (!TextUtils.isEmpty(value)) {
                                // These two server codes end the session: tokenInvalidProc clears
                                // the stored user and opens registration instead of showing a
                                // message.
                                if("error.api.tokeninvalid".equalsIgnoreCase(value) || "error.api.incorrect_phone".equalsIgnoreCase(value)) {
                                    tokenInvalidProc();
                                }
                                else {
                                    // Other codes are mapped to a message by CommonUtil and shown
                                    // both through say and as a toast.
                                    String result_msg = CommonUtil.getResultMsgResFromResultString(value, getContext());
                                    say(result_msg);
                                    Toast.makeText(getContext(), result_msg, Toast.LENGTH_SHORT).show();
                                    ULog.e("[오류] 새로운 리플 등록 통신 실패 , result : " + result + " msg : " + value.toString());
                                }
                            } else {
                                say(getString(R.string.network_error));
                                Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                            }
                            break;
                        // Success shows a confirm dialog; the reload happens only after the user
                        // taps confirm.
                        case 1:
                            say(getString(R.string.qna_article_reply_write_successfully));
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setTitle(getString(R.string.dialog_tag));
                            builder.setMessage(getString(R.string.qna_article_reply_write_successfully));
                            builder.setCancelable(false);
                            builder.setPositiveButton(getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // By the time this runs, the finally block has already called
                                    // dismissLoadingDialog, so mProcessLock is free and the reload
                                    // goes through.
                                    refreshData();
                                }
                            });

                            if (!getActivity().isFinishing()) {
                                builder.show();
                            }
                            break;

                    }
                } catch (Exception e) {
                    // JSON parse errors and any exception thrown by the handlers above land here
                    // and are reported as a network error.
                    ULog.e("[오류] Re Reply 예외 발생 : " + e.getMessage());
                    say(getString(R.string.network_error));
                } finally {
                    // Runs on every response path, including after tokenInvalidProc, which already
                    // dismissed the dialog; the isShowing check makes the second call only reset
                    // the lock.
                    dismissLoadingDialog();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissLoadingDialog();
                // A 3xx reply is followed by re-sending the same request, with the same
                // parameters, to the Location header URL; each hop opens a fresh progress dialog
                // because the recursive call starts over.
                if(error != null && error.networkResponse != null && error.networkResponse.statusCode >= 300 && error.networkResponse.statusCode < 400){
                    String location = error.networkResponse.headers.get("Location");
                    ULog.e("Location : " + location);
                    requestReReply(location, bbsType, bbsNo, parentReplyNo, replyContents);
                }else {
                    // Any other failure, including errors that carry no network response, is shown
                    // in an alert with Volley's message.
                    showAlertDialog(getString(R.string.network_error) + " : " + error.getMessage(), false, false);
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when building the form body, so the token and locale are read
                // at send time, not when the request object was created.
                Map<String, String> map = new HashMap<String, String>();

                map.put("token", UserInformation.getInstance(getContext()).getToken());
                map.put("bbsType", bbsType);
                map.put("bbsNo", bbsNo);
                // Empty for a top-level reply, otherwise the replyNo of the reply being answered.
                map.put("parentReplyNo", parentReplyNo);
                map.put("replyContents", replyContents);

                map.put("locale", CommonUtil.getDeviceLanguage(getContext()));

                return map;
            }
        };

        // Applies the shared retry policy from the superclass before handing the request to the
        // shared queue.
        stringRequest.setRetryPolicy(mPolicy);
        mRequestQueue.add(stringRequest);
    }

    /**
     * Sends edited text for an existing reply identified by replyNo; result handling and redirect
     * following match requestReReply, except that an empty failure value shows only a toast.
     */
    private void requestModifyReply(String url, final String bbsType, final String bbsNo, final String replyNo, final String replyContents){
        mLoadingDialog = ProgressDialog.show(getContext(),
                getString(R.string.system_in_progress),
                getString(R.string.system_in_request) + "\n" + getString(R.string.waiting));

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    int result;
                    JSONObject jsonObject = new JSONObject(response);

                    result = jsonObject.optInt("result");
                    switch (result) {
                        case 0:
                            String value = jsonObject.optString("value");
                            if (!TextUtils.isEmpty(value)) {
                                if("error.api.tokeninvalid".equalsIgnoreCase(value) || "error.api.incorrect_phone".equalsIgnoreCase(value)) {
                                    tokenInvalidProc();
                                }
                                else {
                                    String result_msg = CommonUtil.getResultMsgResFromResultString(value, getContext());
                                    say(result_msg);
                                    Toast.makeText(getContext(), result_msg, Toast.LENGTH_SHORT).show();
                                    ULog.e("[오류] 리플 수정 통신 실패 , result : " + result + " msg : " + value.toString());
                                }
                            } else {
                                Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case 1:
                            say(getString(R.string.qna_article_reply_modified_successfully));
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setTitle(getString(R.string.dialog_tag));
                            builder.setMessage(getString(R.string.qna_article_reply_modified_successfully));
                            builder.setCancelable(false);
                            builder.setPositiveButton(getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    say(getString(R.string.confirm_btn));
                                    // Reloads the article so the row shows the edited text.
                                    refreshData();
                                }
                            });

                            if (!getActivity().isFinishing()) {
                                builder.show();
                            }
                            break;

                    }
                } catch (Exception e) {
                    ULog.e("[오류] Reply 수정 통신 예외 발생 : " + e.getMessage());
                    say(getString(R.string.network_error));
                } finally {
                    dismissLoadingDialog();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissLoadingDialog();
                if(error != null && error.networkResponse != null && error.networkResponse.statusCode >= 300 && error.networkResponse.statusCode < 400){
                    String location = error.networkResponse.headers.get("Location");
                    ULog.e("Location : " + location);
                    requestModifyReply(location, bbsType, bbsNo, replyNo, replyContents);
                }else {
                    showAlertDialog(getString(R.string.network_error) + " : " + error.getMessage(), false, false);
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<String, String>();
                map.put("token", UserInformation.getInstance(getContext()).getToken());
                map.put("bbsType", bbsType);
                map.put("bbsNo", bbsNo);
                // Identifies the reply being edited, unlike requestReReply, which sends
                // parentReplyNo.
                map.put("replyNo", replyNo);
                map.put("replyContents", replyContents);

                map.put("locale", CommonUtil.getDeviceLanguage(getContext()));
                ULog.e("modify reply : " +map.toString());
                return map;
            }
        };

        stringRequest.setRetryPolicy(mPolicy);
        mRequestQueue.add(stringRequest);
    }

    /**
     * Asks the server to remove reply replyNo; no text is sent. Result handling matches
     * requestReReply, and success reloads the article after the user confirms.
     */
    private void requestDeleteReply(String url, final String bbsType, final String bbsNo, final String replyNo){
        mLoadingDialog = ProgressDialog.show(getContext(),
                getString(R.string.system_in_progress),
                getString(R.string.system_in_request) + "\n" + getString(R.string.waiting));

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    ULog.i("requestDeleteReply : " + response.toString());
                    int result;
                    JSONObject jsonObject = new JSONObject(response);

                    result = jsonObject.optInt("result");
                    switch (result) {
                        case 0:
                            String value = jsonObject.optString("value");
                            if (!TextUtils.isEmpty(value)) {
                                if("error.api.tokeninvalid".equalsIgnoreCase(value) || "error.api.incorrect_phone".equalsIgnoreCase(value)) {
                                    tokenInvalidProc();
                                }
                                else {
                                    String result_msg = CommonUtil.getResultMsgResFromResultString(value, getContext());
                                    say(result_msg);
                                    Toast.makeText(getContext(), result_msg, Toast.LENGTH_SHORT).show();
                                    ULog.e("[오류] 리플 삭제 통신 실패 , result : " + result + " msg : " + value.toString());
                                }
                            } else {
                                say(getString(R.string.network_error));
                                Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case 1:
                            say(getString(R.string.qna_article_reply_deleted_successfully));
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setTitle(getString(R.string.dialog_tag));
                            builder.setMessage(getString(R.string.qna_article_reply_deleted_successfully));
                            builder.setCancelable(false);
                            builder.setPositiveButton(getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The reload rebuilds all rows, so the list reflects whatever
                                    // reply_data the server then returns.
                                    refreshData();
                                }
                            });

                            if (!getActivity().isFinishing()) {
                                builder.show();
                            }
                            break;

                    }
                } catch (Exception e) {
                    ULog.e("[오류] Reply 삭제 통신 예외 발생 : " + e.getMessage());
                    say(getString(R.string.network_error));
                } finally {
                    dismissLoadingDialog();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissLoadingDialog();
                if(error != null && error.networkResponse != null && error.networkResponse.statusCode >= 300 && error.networkResponse.statusCode < 400){
                    String location = error.networkResponse.headers.get("Location");
                    ULog.e("Location : " + location);
                    requestDeleteReply(location, bbsType, bbsNo, replyNo);
                }else {
                    showAlertDialog(getString(R.string.network_error) + " : " + error.getMessage(), false, false);
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<String, String>();
                map.put("token", UserInformation.getInstance(getContext()).getToken());
                map.put("bbsType", bbsType);
                map.put("bbsNo", bbsNo);
                map.put("replyNo", replyNo);

                map.put("locale", CommonUtil.getDeviceLanguage(getContext()));
                ULog.e("delete reply : " +map.toString());
                return map;
            }
        };

        stringRequest.setRetryPolicy(mPolicy);
        mRequestQueue.add(stringRequest);
    }

    /**
     * Loads the article and its replies for the row item's bbs_no; called from refreshData with
     * mProcessLock already set, and again by itself when following a redirect.
     */
    private void requestQnaContents(String url){
        mLoadingDialog = ProgressDialog.show(getContext(),
                getString(R.string.system_in_progress),
                getString(R.string.system_in_request) + "\n" + getString(R.string.waiting));

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    int result;
                    JSONObject jsonObject = new JSONObject(response);

                    result = jsonObject.optInt("result");
                    switch (result) {
                        case 0:
                            String value = jsonObject.optString("value");
                            if (!TextUtils.isEmpty(value)) {
                                if("error.api.tokeninvalid".equalsIgnoreCase(value) || "error.api.incorrect_phone".equalsIgnoreCase(value)) {
                                    tokenInvalidProc();
                                }
                                else {
                                    String result_msg = CommonUtil.getResultMsgResFromResultString(value, getContext());
                                    say(result_msg);
                                    Toast.makeText(getContext(), result_msg, Toast.LENGTH_SHORT).show();
                                    ULog.e("[오류] QNA 글목록 통신 실패 , result : " + result + " msg : " + value.toString());
                                }
                            } else {
                                say(getString(R.string.network_error));
                                Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case 1:
                            // On success the article sits in a value object; if value is absent or
                            // not an object nothing is redrawn and the previous content stays on
                            // screen.
                            JSONObject jsonObject1 = jsonObject.optJSONObject("value");
                            if(jsonObject1!=null)
                                makeView(jsonObject1);
                            break;

                    }
                } catch (Exception e) {
                    ULog.e("[오류] 글 보기 예외 발생 : " + e.getMessage());
                    say(getString(R.string.network_error));
                } finally {
                    dismissLoadingDialog();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissLoadingDialog();
                if(error != null && error.networkResponse != null && error.networkResponse.statusCode >= 300 && error.networkResponse.statusCode < 400){
                    String location = error.networkResponse.headers.get("Location");
                    ULog.e("Location : " + location);
                    requestQnaContents(location);
                }else {
                    showAlertDialog(getString(R.string.network_error) + " : " + error.getMessage(), false, false);
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<String, String>();

                map.put("token", UserInformation.getInstance(getContext()).getToken());
                // The article is always requested as a qna board entry using the row item's
                // number.
                map.put("bbsType", "qna");
                map.put("bbsNo", String.valueOf(mQnaArticleRowItem.bbs_no));

                map.put("locale", CommonUtil.getDeviceLanguage(getContext()));

                return map;
            }
        };

        stringRequest.setRetryPolicy(mPolicy);
        mRequestQueue.add(stringRequest);
    }

    /**
     * Fills the header views and rebuilds the reply rows from one article object; the text fields
     * use optString, so a missing key shows as empty text.
     */
    private void makeView(JSONObject jsonObject1){
        mReplyContainerLL.removeAllViews();
        mBbsNoTv.setText(jsonObject1.optString("bbs_no"));
        mBbsTitleTv.setText(jsonObject1.optString("bbs_title"));
        mUserNmTv.setText(jsonObject1.optString("write_user_nm"));
        String notice_yn = jsonObject1.optString("notice_yn");

        // Only a notice_yn of Y, in either case, shows the notice tag; anything else clears it so
        // a reload can remove a tag shown earlier.
        if(!TextUtils.isEmpty(notice_yn) && notice_yn.equalsIgnoreCase("Y"))
            mNoticeYnTv.setText(getString(R.string.qna_article_notice_tag));
        else
            mNoticeYnTv.setText("");

        mContentsEt.setText(jsonObject1.optString("bbs_contents"));

        // write_date must be all digits; it is parsed as yyyyMMddHHmmss, 14 digits from year to
        // second, and shown re-patterned with dashes and colons, while an empty, non-digit or
        // unparsable value leaves the field blank.
        String writeDate = jsonObject1.optString("write_date");
        if(!TextUtils.isEmpty(writeDate) && TextUtils.isDigitsOnly(writeDate)){
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            try {
                Date date = simpleDateFormat.parse(writeDate);
                simpleDateFormat.applyPattern("yyyy-MM-dd HH:mm:ss");
                mWriteDateTv.setText(simpleDateFormat.format(date));
            } catch (Exception e) {
                mWriteDateTv.setText("");
            }
        }else{
            mWriteDateTv.setText("");
        }
        // Resetting the label before appending keeps counts from piling up across reloads: three
        // replies give the label followed by (3), not a second count after the old one.
        mReplyCountLabelTv.setText(getString(R.string.qna_article_reply_label));

        try {
            JSONArray jsonArray = jsonObject1.optJSONArray("reply_data");
            // optInt gives 0 if bbs_no is missing; this number, not the row item's, is stamped on
            // every reply.
            int bbsNo = jsonObject1.optInt("bbs_no");
            if(jsonArray != null){
                // The count is the raw array length, so it includes entries of any delete_yn
                // value.
                mReplyCountLabelTv.append(" ("+ jsonArray.length()+")");
                makeReplyData(jsonArray, bbsNo);
            }
        } catch (Exception e) {
            ULog.e("failed to parse reply_data");
        }
    }

    /**
     * Parses reply_data into QnaReplyDataItem objects, orders them with
     * getSortedReplyDataWithDepth and adds one row view per item with callbacks mapped to the
     * three reply requests. A non-object entry stops parsing before any row is built; an exception
     * while building rows keeps those already added.
     */
    private void makeReplyData(JSONArray jsonArray, int bbsNo){
        ArrayList<QnaReplyDataItem> qnaUnShortedReplyDataItemArrayList = new ArrayList<QnaReplyDataItem>();

        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                QnaReplyDataItem qnaReplyDataItem = new QnaReplyDataItem();

                qnaReplyDataItem.bbsNo = bbsNo;

                qnaReplyDataItem.replyNo = jsonArray.getJSONObject(i).optInt("reply_no");
                // A missing or non-numeric parent_reply_no becomes -1, which the depth sort treats
                // as a top-level reply.
                qnaReplyDataItem.parent_reply_no = jsonArray.getJSONObject(i).optInt("parent_reply_no", -1);

                qnaReplyDataItem.reply_contents = jsonArray.getJSONObject(i).optString("reply_contents");
                qnaReplyDataItem.delete_yn = jsonArray.getJSONObject(i).optString("delete_yn");
                qnaReplyDataItem.reply_write_user_nm = jsonArray.getJSONObject(i).optString("reply_write_user_nm");
                qnaReplyDataItem.reply_write_date = jsonArray.getJSONObject(i).optString("reply_write_date");
                qnaReplyDataItem.user_no = jsonArray.getJSONObject(i).optString("user_no");
                qnaUnShortedReplyDataItemArrayList.add(qnaReplyDataItem);
            }

            // Only replies the depth sort placed are turned into rows, so the returned list's
            // order and size decide what is shown.
            ArrayList<QnaReplyDataItem> qnaShortedReplyDataItemArrayList = getSortedReplyDataWithDepth(qnaUnShortedReplyDataItemArrayList);
            for(int k=0; k<qnaShortedReplyDataItemArrayList.size(); k++){
                ReplyRowCustomView replyRowCustomView = new ReplyRowCustomView(getContext(), qnaShortedReplyDataItemArrayList.get(k));
                // The callback arguments come from the row; these handlers only add the university
                // base URL and the endpoint path.
                replyRowCustomView.setOnReplyEventListener(new ReplyRowCustomView.OnReplyEventListener() {
                    @Override
                    public void onReplyReReply(String bbsType, String bbsNo, String replyNo, String replyContents) {
                        String universityUrl = UniversityInformation.getInstance(getContext()).getUniversityUrl();
                        // Here the row's replyNo becomes parentReplyNo, making the new reply a
                        // child of this row.
                        requestReReply(universityUrl + "/sacApp2/qnaWriteReply.do", bbsType, bbsNo, replyNo, replyContents);
                    }

                    @Override
                    public void onReplyModify(String bbsType, String bbsNo, String replyNo, String replyContents) {
                        String universityUrl = UniversityInformation.getInstance(getContext()).getUniversityUrl();
                        requestModifyReply(universityUrl + "/sacApp2/qnaModifyReply.do", bbsType, bbsNo, replyNo, replyContents);
                    }

                    @Override
                    public void onReplyDelete(String bbsType, String bbsNo, String replyNo) {
                        String universityUrl = UniversityInformation.getInstance(getContext()).getUniversityUrl();
                        requestDeleteReply(universityUrl + "/sacApp2/qnaRemoveReply.do", bbsType, bbsNo, replyNo);
                    }
                });

                mReplyContainerLL.addView(replyRowCustomView);
            }
        } catch (Exception e) {
            ULog.e("failed to make reply data : "+e.getMessage());
        }
    }

    /**
     * Flattens the reply tree into display order and sets each item's depth. A reply with
     * parent_reply_no -1 is a root at depth 0 and is appended; any other reply goes after its
     * parent and the replies already under it, one level deeper, once that parent is in the
     * output. Returns an empty list for null or empty input.
     */
    private ArrayList<QnaReplyDataItem> getSortedReplyDataWithDepth(ArrayList<QnaReplyDataItem> qnaUnShortedReplyDataItemArrayList){
        ArrayList<QnaReplyDataItem> qnaShortedReplyDataItemArrayList = new ArrayList<QnaReplyDataItem>();

        if(qnaUnShortedReplyDataItemArrayList!=null && qnaUnShortedReplyDataItemArrayList.size()>0) {

            // 일단 대충 글번호 순서대로 정렬 한다.
            sortReplyDataWithReplyNo(qnaUnShortedReplyDataItemArrayList);
            // Both sorts are stable, so the ascending date sort keeps replies that compare equal
            // in descending replyNo order: two replies written in the same second with numbers 8
            // and 9 come out as 9 then 8.
            sortReplyDataWithWriteDate(qnaUnShortedReplyDataItemArrayList);

            // 아이템을 대충 depth로 정렬한다.
            int max_loop = 1000;

            int parentFindPosition; //부모 댓글을 찾았을때 인덱스
            // Each pass scans the remaining replies, and every placement restarts the scan at
            // index 0, so the earliest remaining reply that is a root or whose parent is already
            // placed goes next. The cap of 1000 passes ends the loop when the leftovers have
            // parents that never appear in the output; those replies are left out of the result.
            while (qnaUnShortedReplyDataItemArrayList.size() > 0 && max_loop > 0) {
                max_loop--;
                for (int k = 0; k < qnaUnShortedReplyDataItemArrayList.size(); k++) {
                    // 부모 댓글이 없는 것은 root 항목
                    if (qnaUnShortedReplyDataItemArrayList.get(k).parent_reply_no == -1) {
                        // Roots are appended in scan order, so top-level replies end up in the
                        // date-sorted order among themselves.
                        qnaUnShortedReplyDataItemArrayList.get(k).depth = 0;

                        qnaShortedReplyDataItemArrayList.add(qnaUnShortedReplyDataItemArrayList.get(k));
                        // The placed item leaves the input, so the list shrinks by one per
                        // placement and the outer while ends once it is empty.
                        qnaUnShortedReplyDataItemArrayList.remove(k);
                        if(qnaUnShortedReplyDataItemArrayList.size() > 0)   //for문 돌면 하나 증가하기 때문에.. k값을 깍아줌... 배열에서 아이템이 가장 첫번째라서.. 그런데 사이즈가 1이상일때만 작동하도록...
                            k = -1;
                    } else {
                        parentFindPosition = 0;

                        for (int count = 0; count < qnaShortedReplyDataItemArrayList.size(); count++) {
                            // The parent is found by matching replyNo in the output list, so a
                            // child waits until its parent has been placed.
                            if (qnaShortedReplyDataItemArrayList.get(count).replyNo == qnaUnShortedReplyDataItemArrayList.get(k).parent_reply_no) {  //부모 댓글관 글번호가 동일한 상태
                                // Example: a reply to a root gets depth 1, and a reply to that
                                // reply gets depth 2.
                                qnaUnShortedReplyDataItemArrayList.get(k).depth = qnaShortedReplyDataItemArrayList.get(count).depth + 1; //depth는 부모 댓글의 depth에 1을 더해줌

                                // Inserting after the parent's replies placed so far keeps siblings
                                // in the order processed, each followed by its own replies: parent P
                                // with siblings A then B, and A1 answering A, ends up as P, A, A1, B.
                                parentFindPosition = count + 1;
                                // Walks past every entry deeper than the parent, which is the
                                // parent's subtree built so far, stopping at the next entry of
                                // equal or lower depth.
                                while (parentFindPosition < qnaShortedReplyDataItemArrayList.size() && qnaShortedReplyDataItemArrayList.get(parentFindPosition).depth > qnaShortedReplyDataItemArrayList.get(count).depth)
                                    parentFindPosition++;
                                // If the subtree runs to the end of the list, the reply is
                                // appended instead.
                                if (parentFindPosition < qnaShortedReplyDataItemArrayList.size()) {
                                    qnaShortedReplyDataItemArrayList.add(parentFindPosition, qnaUnShortedReplyDataItemArrayList.get(k));
                                } else {
                                    qnaShortedReplyDataItemArrayList.add(qnaUnShortedReplyDataItemArrayList.get(k));
                                }
                                // Removing from the input and breaking out of the parent search
                                // hands control back to the outer scan, which the k reset sends
                                // back to the start.
                                qnaUnShortedReplyDataItemArrayList.remove(k);
                                if(qnaUnShortedReplyDataItemArrayList.size() > 0)
                                    k = -1; //for문 돌면 하나 증가하기 때문에.. k값을 깍아줌... 배열에서 아이템이 가장 첫번째라서..
                                break;
                            }
                        }
                    }
                }

            }

            // 글의 depth를 적용하기 위해..
            sortReplyDataWithWriteDateSameDepth(qnaShortedReplyDataItemArrayList);
        }

        return qnaShortedReplyDataItemArrayList;
    }

    /**
     * Orders by replyNo, highest first: 3, 7, 5 become 7, 5, 3.
     */
    private void sortReplyDataWithReplyNo(ArrayList<QnaReplyDataItem> list){
        if (list == null || list.size() == 0)
            return;
        Collections.sort(list, new Comparator<QnaReplyDataItem>() {
            @Override
            public int compare(QnaReplyDataItem lObj, QnaReplyDataItem rObj) {
                try{
                    if (lObj.replyNo < rObj.replyNo) {
                        return 1;
                    }else if (rObj.replyNo < lObj.replyNo) {
                        return -1;
                    }
                    return 0;
                }catch(Exception e){
                    ULog.e("list sort with reply_no compare failed : "+e.getMessage());
                    return 0;
                }
            }
        });
    }

    /**
     * Orders by reply_write_date, earliest first, parsing yyyyMMddHHmmss strings; a pair where
     * either date fails to parse compares as equal.
     */
    private void sortReplyDataWithWriteDate(ArrayList<QnaReplyDataItem> list){
        if (list == null || list.size() == 0)
            return;
        Collections.sort(list, new Comparator<QnaReplyDataItem>() {
            @Override
            public int compare(QnaReplyDataItem lObj, QnaReplyDataItem rObj) {
                Date left;
                Date right;
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

                try{
                    left = simpleDateFormat.parse(lObj.reply_write_date);
                    right = simpleDateFormat.parse(rObj.reply_write_date);

                    if (left.before(right)) {
                        return -1;
                    }
                    else if (right.before(left)) {
                        return 1;
                    }
                    return 0;
                }catch(Exception e){
                    ULog.e("[오류] 리플 아이템 날짜순 정렬 실패 : "+e.getMessage());
                    return 0;
                }
            }
        });
    }

    /**
     * Compares by write date only when both items have the same depth and always returns 0 for
     * items at different depths. Because the sort is stable, pairs reported equal keep the order
     * the depth loop gave them. That loop already puts siblings in date order, so every neighbour
     * pair is in order and the list stays as it is; the sort moves no reply away from its parent.
     */
    private void sortReplyDataWithWriteDateSameDepth(ArrayList<QnaReplyDataItem> list){
        if (list == null || list.size() == 0)
            return;
        Collections.sort(list, new Comparator<QnaReplyDataItem>() {
            @Override
            public int compare(QnaReplyDataItem lObj, QnaReplyDataItem rObj) {
                Date left;
                Date right;
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

                // A parse failure also yields 0 here, the same as a depth mismatch.
                if(lObj.depth == rObj.depth){
                    try{
                        left = simpleDateFormat.parse(lObj.reply_write_date);
                        right = simpleDateFormat.parse(rObj.reply_write_date);

                        if (left.before(right)) {
                            return -1;
                        }
                        else if (right.before(left)) {
                            return 1;
                        }
                        return 0;
                    }catch(Exception e){
                        ULog.e("[오류] 리플 아이템 날짜순 정렬 실패 : "+e.getMessage());
                        return 0;
                    }
                }else{
                    return 0;
                }
            }
        });
    }

    /**
     * Closes the dialog only if it is still showing, so a repeated call only clears the lock;
     * clearing mProcessLock lets the next refreshData through.
     */
    private void dismissLoadingDialog(){
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }

        mProcessLock = false;
    }

    /**
     * Public entry for reloading the article. Does nothing while mProcessLock is set; otherwise
     * sets it, hides the soft keyboard and posts to qnaContents.do under the university base URL,
     * and the lock is released when that request finishes either way.
     */
    public void refreshData(){
        if(mProcessLock == false) {
            mProcessLock = true;

            // The keyboard is hidden through whichever view holds focus, which may be the reply
            // box after typing.
            View currentFocus = getActivity().getCurrentFocus();
            if(currentFocus != null){
                InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }

            String requestUrl;
            UniversityInformation univInfo = UniversityInformation.getInstance(getContext());
            String universityUrl = univInfo.getUniversityUrl();
            requestUrl = universityUrl + "/sacApp2/qnaContents.do";

            requestQnaContents(requestUrl);
        }
    }

    /**
     * Ends the session when the server rejects the token or phone: shows the message, clears
     * stored user data and the last update date, then starts RegistStudActivity and finishes the
     * host activity.
     */
    private void tokenInvalidProc() {
        say(getString(R.string.error_api_tokeninvalid));
        dismissLoadingDialog();
        UserInformation.getInstance(getContext()).clearData();
        Setting.getInstance(getContext()).setLastUpdateDate(null);

        Intent intent = new Intent(getContext(), RegistStudActivity.class);
        // NEW_TASK together with CLEAR_TASK clears the existing task first, so back does not
        // return to this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        getActivity().finish();
    }
}
