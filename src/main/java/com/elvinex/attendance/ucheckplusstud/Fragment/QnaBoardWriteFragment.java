/*
 * Lets a student write a Q&A board post and send it to the university server. The save button
 * requires both a title and a body, asks for confirmation, then POSTs the text, the stored token
 * and the device language to the university's qnaWrite endpoint through the inherited request
 * queue. The cancel button closes the screen at once if both fields are empty, and otherwise only
 * after a data-loss warning. The integer "result" in the JSON reply selects success,
 * server-message or network-error handling. A token or phone error wipes the stored user data and
 * restarts at student registration, and a 3xx reply on the same host is re-posted to its Location.
 */
package com.elvinex.attendance.ucheckplusstud.Fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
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

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class QnaBoardWriteFragment extends BaseFragment {

    private EditText mWriteContentsFormEt;
    private EditText mWriteTitleFormEt;
    private Button mWriteCancelBtn;
    private Button mWriteSaveBtn;
    /**
     * Progress dialog shown while a post is in flight. It is dismissed by the response's finally
     * block, by the error listener or by tokenInvalidProc, and a redirect re-post replaces it with
     * a fresh one after the old one is closed.
     */
    private ProgressDialog mLoadingDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the root view is attached by the fragment machinery when
        // onCreateView returns.
        final View view = inflater.inflate(R.layout.qnaboard_write_fragment, null);
        bindEvent(view);
        return view;
    }

    private void bindEvent(final View view) {
        mWriteContentsFormEt = view.findViewById(R.id.qna_board_write_contents_form_et);
        mWriteTitleFormEt = view.findViewById(R.id.qna_board_write_title_form_et);
        mWriteCancelBtn = view.findViewById(R.id.qna_board_write_cancel_btn);
        mWriteSaveBtn = view.findViewById(R.id.qna_board_write_save_btn);
        mWriteSaveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Either field being empty blocks the save. TextUtils.isEmpty checks only length,
                // so text made only of spaces counts as filled.
                if (TextUtils.isEmpty(mWriteContentsFormEt.getText().toString()) || TextUtils.isEmpty(mWriteTitleFormEt.getText().toString())) {
                    say(getString(R.string.qna_article_write_no_input_warn));
                    Toast.makeText(getContext(), getString(R.string.qna_article_write_no_input_warn), Toast.LENGTH_SHORT).show();
                } else {
                    say(getString(R.string.qna_article_write_confirm_msg));

                    final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(getString(R.string.dialog_tag));
                    builder.setMessage(getString(R.string.qna_article_write_confirm_msg));

                    builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            say(getString(R.string.ok));
                            UniversityInformation universityInformation = UniversityInformation.getInstance(getContext());
                            // The fixed path is appended to the stored base URL exactly as it is,
                            // when the user confirms.
                            String originUrl = universityInformation.getUniversityUrl();
                            requestWriteNewQnaArticle(originUrl + "/sacApp2/qnaWrite.do");
                        }
                    });

                    builder.setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            say(getString(R.string.cancel_btn));
                        }
                    });

                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            say(getString(R.string.cancel_btn));
                        }
                    });

                    // The confirmation is shown only while the host activity is not finishing,
                    // because a dialog shown on a finishing activity's window can fail.
                    if (!getActivity().isFinishing()) {
                        builder.show();
                    }
                }
            }
        });

        mWriteCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                say(getString(R.string.cancel_btn));
                openCloseConfirmDialog();
            }
        });
    }

    public void openCloseConfirmDialog() {
        // Unlike the save check, this needs both fields to be empty before closing silently; any
        // typed text, even in one field, brings up the warning.
        if (TextUtils.isEmpty(mWriteContentsFormEt.getText().toString()) && TextUtils.isEmpty(mWriteTitleFormEt.getText().toString())) {
            getActivity().finish();
        } else {
            say(getString(R.string.qna_article_write_data_will_be_lost_warn));

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(getString(R.string.dialog_tag));
            builder.setMessage(getString(R.string.qna_article_write_data_will_be_lost_warn));

            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getActivity().finish();
                }
            });
            // A null listener makes the negative button only dismiss the dialog, leaving the typed
            // text in place.
            builder.setNegativeButton(getString(R.string.cancel_btn), null);
            builder.show();
        }
    }

    private void requestWriteNewQnaArticle(final String originUrl) {

        // Opened before the request is queued, so every response path below must dismiss it.
        mLoadingDialog = ProgressDialog.show(getContext(), getString(R.string.system_in_progress), getString(R.string.system_in_request) + "\n" + getString(R.string.waiting));

        StringRequest request = new StringRequest(Request.Method.POST, originUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    ULog.i("requestWriteNewQnaArticle : " + response.toString());

                    JSONObject job = new JSONObject(response);
                    // optInt gives 0 when "result" is missing or not numeric, so such a reply
                    // takes the case 0 branch and is reported by its "value" code.
                    int result = job.optInt("result");

                    switch (result) {
                        case 1:
                            say(getString(R.string.qna_article_write_successfully));

                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setTitle(getString(R.string.dialog_tag));
                            builder.setMessage(getString(R.string.qna_article_write_successfully));
                            // Not cancelable, so the only way out is the confirm button, which
                            // finishes the activity.
                            builder.setCancelable(false);
                            builder.setPositiveButton(getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    say(getString(R.string.confirm_btn));
                                    getActivity().finish();
                                }
                            });

                            if (!getActivity().isFinishing()) {
                                builder.show();
                            }
                            break;

                        case 0:
                            String resultMsgResCode = job.optString("value");

                            if (!TextUtils.isEmpty(resultMsgResCode)) {

                                // These two codes mean the stored session is no longer usable, so
                                // the user is sent back through registration instead of being
                                // shown a message.
                                if ("error.api.tokeninvalid".equalsIgnoreCase(resultMsgResCode) || "error.api.incorrect_phone".equalsIgnoreCase(resultMsgResCode)) {
                                    tokenInvalidProc();
                                } else {
                                    // Any other server code is turned into a localized text by
                                    // CommonUtil and shown as a toast.
                                    String message = CommonUtil.getResultMsgResFromResultString(resultMsgResCode, getContext());

                                    say(message);
                                    Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                say(getString(R.string.network_error));
                                Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();

                                ULog.e("[오류] 새 QNA 글쓰기 통신 실패 , result : " + result + " msg : " + resultMsgResCode.toString());
                            }
                            break;

                        case 2:
                            say(getString(R.string.network_error));
                            Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();

                            ULog.e("[오류] 이의신청 저장 통신 실패");
                            break;

                        default:
                            // Result values other than 0, 1 and 2 show nothing; the finally block
                            // still closes the progress dialog.
                            break;
                    }
                } catch (Exception e) {
                    // JSON parse failures and other exceptions while handling the reply end here
                    // and are reported as a network error.
                    ULog.e("[오류] 이의신청 저장 예외 발생 : " + e.getMessage());
                    say(getString(R.string.network_error));
                } finally {
                    // This runs even after tokenInvalidProc has already dismissed the dialog; the
                    // isShowing check makes the second dismissal a no-op.
                    if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                        mLoadingDialog.dismiss();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                    mLoadingDialog.dismiss();
                }

                // Redirects on the same host are followed manually by re-posting to the new location
                if (error != null && error.networkResponse != null && (error.networkResponse.statusCode >= 300 && error.networkResponse.statusCode < 400)) {
                    String url = error.networkResponse.headers.get("Location");

                    ULog.e("Location : " + url);

                    // A relative Location such as "/sacApp2/qnaWrite2.do" is resolved against the
                    // URL just posted to. A target on a different host yields null and the error
                    // dialog is shown instead.
                    String redirectUrl = resolveSameHostRedirect(originUrl, url);
                    if (redirectUrl != null) {
                        // Re-posting calls getParams again, so the title and body are read from
                        // the fields once more for the new request.
                        requestWriteNewQnaArticle(redirectUrl);
                    } else {
                        showAlertDialog(getString(R.string.network_error) + " : " + error.getMessage(), false, false);
                    }
                } else {
                    showAlertDialog(getString(R.string.network_error) + " : " + error.getMessage(), false, false);
                }
            }
        }) {

            @Override
            protected Map<String, String> getParams() {

                String title = mWriteTitleFormEt.getText().toString();
                String contents = mWriteContentsFormEt.getText().toString();
                Map<String, String> params = new HashMap<>();
                UserInformation userInformation = UserInformation.getInstance(getContext());
                // The token returned by UserInformation is what the server rejects with the
                // token-invalid code handled in case 0.
                params.put("token", userInformation.getToken());

                params.put("bbsType", "qna");
                params.put("bbsTitle", title);
                params.put("bbsContents", contents);
                params.put("locale", CommonUtil.getDeviceLanguage(getContext()));

                return params;
            }
        };

        // mPolicy and mRequestQueue come from BaseFragment, so retries and queueing follow that
        // shared setup.
        request.setRetryPolicy(mPolicy);
        mRequestQueue.add(request);
    }

    /**
     * Ends the session after the server rejects the token. It closes the progress dialog, clears
     * the stored user data and resets the last update date to null, then opens RegistStudActivity
     * and finishes this activity.
     */
    private void tokenInvalidProc() {
        say(getString(R.string.error_api_tokeninvalid));

        dismissLoadingDialog();

        UserInformation.getInstance(getContext()).clearData();
        Setting.getInstance(getContext()).setLastUpdateDate(null);

        Intent intent = new Intent(getContext(), RegistStudActivity.class);
        // NEW_TASK together with CLEAR_TASK removes the existing task's activities, so pressing
        // back cannot return to this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);

        getActivity().finish();
    }

    private static String resolveSameHostRedirect(String baseUrl, String location) {
        if (location == null) {
            return null;
        }
        try {
            URL base = new URL(baseUrl);
            URL target = new URL(base, location);
            String protocol = target.getProtocol();
            if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
                return null;
            }
            // Only host names are compared, ignoring case, so a change of port or a switch between
            // http and https still passes.
            if (target.getHost() == null || !target.getHost().equalsIgnoreCase(base.getHost())) {
                return null;
            }
            return target.toString();
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /**
     * Safe to call repeatedly or before any request has run, since it checks both for null and for
     * whether the dialog is showing.
     */
    private void dismissLoadingDialog() {
        if(mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }
}
