/*
 * Shows one notice's title, body, sender and attachment list, and downloads a chosen attachment.
 * Once the view is created, bindEvent wires the views and the attachment RecyclerView, then
 * refreshData posts the notice number, token and locale to the notify-detail endpoint, and the
 * JSON reply fills the text views and the list shared with the adapter. Tapping an attachment asks
 * for confirmation, then GETs the file bytes, saves them through MediaStore or the legacy helper
 * depending on API level, and opens the saved file. Both requests share one progress-dialog field,
 * follow 3xx replies by re-requesting the Location header, and an invalid-token reply clears the
 * stored user and restarts registration.
 */
package com.elvinex.attendance.ucheckplusstud.Fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elvinex.attendance.ucheckplusstud.Activity.RegistStudActivity;
import com.elvinex.attendance.ucheckplusstud.Adapter.AttachFileListAdapter;
import com.elvinex.attendance.ucheckplusstud.Etc.SimpleDividerItemDecoration;
import com.elvinex.attendance.ucheckplusstud.Model.Setting;
import com.elvinex.attendance.ucheckplusstud.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud.R;
import com.elvinex.attendance.ucheckplusstud.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud.Util.InputStreamVolleyRequest;
import com.elvinex.attendance.ucheckplusstud.Util.ULog;
import com.elvinex.attendance.ucheckplusstud.VO_Attachment.AttachFileItem;
import com.elvinex.attendance.ucheckplusstud.VO_NoticeList.NoticeRowItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoticeDetailFragment extends BaseFragment {

    /**
     * Title, body and sender views filled from the detail reply; they are assigned in bindEvent,
     * so they exist only after onCreateView has run.
     */
    private TextView mRestLectureTitleTv;
    private TextView mRestLectureBodyTv;
    private TextView mRestLectureSenderTv;
    private RecyclerView mAttachmentLv;
    /**
     * The sender row is hidden when the reply has no sender name; the attachment section is shown
     * only when files are listed.
     */
    private LinearLayout mRestLectureSenderBlockLL;
    private LinearLayout mRestAttachmentBlockLL;

    /**
     * One progress dialog shared by the detail and download requests; each request replaces it
     * with a new one, and dismissLoadingDialog closes whichever is current.
     */
    private ProgressDialog mLoadingDialog;

    /**
     * Notice whose detail is loaded; getParams reads its notify_no each time the detail request is
     * sent.
     */
    private NoticeRowItem mNoticeRowItem;
    private AttachFileListAdapter mAttachFileListAdapter;
    /**
     * Backing list handed to the adapter; it is changed in place and then notifyDataSetChanged is
     * called, so the adapter and this field must keep referring to the same list.
     */
    private ArrayList<AttachFileItem> mAttachmentFileArr;
    /**
     * Inner container whose height is set from the attachment count after each successful load.
     */
    private LinearLayout mAttachmentFileBlockLL;

    public NoticeDetailFragment(){
        super();
    }

    /**
     * Stores the notice to display; the lint suppression covers a fragment constructor that takes
     * arguments.
     */
    @SuppressLint("ValidFragment")
    public NoticeDetailFragment(NoticeRowItem noticeRowItem){
        super();
        mNoticeRowItem = noticeRowItem;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // Inflated without a parent; wiring and the first load both happen in bindEvent before the
        // view is returned.
        View rootView = inflater.inflate(R.layout.notice_detail_fragment, null);
        bindEvent(rootView);
        return rootView;
    }

    private void bindEvent(View parent) {
        mRestLectureSenderBlockLL = parent.findViewById(R.id.notice_detail_notify_sender_block_ll);
        mRestAttachmentBlockLL = parent.findViewById(R.id.notice_attach_file_ll);
        mAttachmentFileBlockLL = parent.findViewById(R.id.notice_file_attachment_inner_ll);
        mRestLectureTitleTv = parent.findViewById(R.id.notice_detail_notify_title_tv);
        mRestLectureSenderTv = parent.findViewById(R.id.notice_detail_notify_sender_tv);
        mRestLectureBodyTv = parent.findViewById(R.id.notice_detail_notify_body_tv);
        // Lets the body text scroll inside its own TextView when it is longer than the view.
        mRestLectureBodyTv.setMovementMethod(new ScrollingMovementMethod());

        mAttachmentLv = parent.findViewById(R.id.notice_file_attachment_lv);
        // The list and adapter must exist before refreshData runs at the end of this method,
        // because refreshData clears this list.
        mAttachmentFileArr = new ArrayList<>();
        mAttachFileListAdapter = new AttachFileListAdapter(mAttachmentFileArr, getContext());
        mAttachmentLv.addItemDecoration(new SimpleDividerItemDecoration(getContext()));
        mAttachmentLv.setLayoutManager(new LinearLayoutManager(getContext()));
        mAttachmentLv.setItemAnimator(new DefaultItemAnimator());
        mAttachmentLv.setAdapter(mAttachFileListAdapter);
        // Selecting a row only opens a confirmation dialog; the download starts from its positive
        // button.
        mAttachFileListAdapter.setOnAttachFileListEventListener(new AttachFileListAdapter.OnAttachFileListEventListener() {
            @Override
            public void onListItemSelected(int position, AttachFileItem item) {
                ULog.i("file_name : " + item.fileName);
                ULog.i("file_no : " + item.fileNo);
                ULog.i("file_id : " + item.fileId);

                final AttachFileItem selectedItem = item;
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(getString(R.string.dialog_tag));
                builder.setMessage(String.format(getString(R.string.attached_file_confirm_msg), item.fileName));
                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UniversityInformation universityInformation = UniversityInformation.getInstance(getContext());
                        // Example: fileId "A1" and fileNo "2" give the university URL plus
                        // /sacApp2/fileDownload.do?file_id=A1&file_no=2.
                        StringBuilder url = new StringBuilder(universityInformation.getUniversityUrl() + "/sacApp2/fileDownload.do")
                                .append("?file_id=" + selectedItem.fileId)
                                .append("&file_no=" + selectedItem.fileNo);
                        requestFileDownload(url.toString(), selectedItem);
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel_btn), null);
                // Skips the dialog when the host activity is finishing, since it would be shown on
                // a window that is being torn down.
                if (!getActivity().isFinishing()) {
                    builder.show();
                }
            }
        });
        refreshData();
    }

    /**
     * Does nothing unless the fragment is attached, because the request needs a Context; clears
     * the attachment list first so a reload doesn't append rows after the old ones.
     */
    public void  refreshData(){
        if ( isAdded()) {
            mAttachmentFileArr.clear();
            UniversityInformation universityInformation = UniversityInformation.getInstance(getContext());
            requestNoticeDetail(universityInformation.getUniversityUrl() + "/sacApp2/notifyDetail.do");
        }
    }

    /**
     * Downloads one attachment as raw bytes; on a 3xx reply it calls itself with the Location URL
     * and the same item.
     */
    private void requestFileDownload(String url, AttachFileItem item){
        mLoadingDialog = ProgressDialog.show(getContext(), getString(R.string.system_in_progress), getString(R.string.system_in_request) + "\n" + getString(R.string.waiting));

        final AttachFileItem _fileItem = item;
        InputStreamVolleyRequest request = new InputStreamVolleyRequest(Request.Method.GET, url
                , new Response.Listener<byte[]>() {
            @Override
            public void onResponse(byte[] response) {
                // A null or empty body counts as failure; this return skips the try block and its
                // finally, so the dialog is dismissed here instead.
                if (response == null || response.length == 0) {
                    mLoadingDialog.dismiss();
                    Toast.makeText(getContext(), getString(R.string.attached_file_download_failed), Toast.LENGTH_SHORT).show();
                    return;
                }

                try {
                    File downloadedFile = null;

                    String saveFileName = attachmentBaseName(_fileItem.fileName);
                    // Android 10 (API 29) and later save through MediaStore; older versions use
                    // the legacy save helper.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        downloadedFile = CommonUtil.saveFileUsingMediaStore(getContext(), response, saveFileName);
                    } else {
                        downloadedFile = CommonUtil.saveFileLegacy(response, saveFileName);
                    }

                    // Only a non-null result that exists on disk is opened; anything else shows
                    // the failure toast.
                    if (downloadedFile != null && downloadedFile.exists()) {
                        Toast.makeText(getContext(), getString(R.string.attached_file_download_finished), Toast.LENGTH_LONG).show();
                        CommonUtil.openFile(downloadedFile, getContext());
                    } else {
                        Toast.makeText(getContext(), getString(R.string.attached_file_download_failed), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    ULog.e("file download error : " + e.getMessage());
                    Toast.makeText(getContext(), getString(R.string.attached_file_download_failed), Toast.LENGTH_SHORT).show();
                } finally {
                    // Runs on success, failure and exception alike, so the dialog always closes
                    // once bytes have arrived.
                    mLoadingDialog.dismiss();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Dismissed first because a redirect calls requestFileDownload again, which opens
                // a new dialog and overwrites this field.
                dismissLoadingDialog();

                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;

                    // A 3xx reaching the error listener is followed by re-requesting the URL from
                    // its Location header, e.g. a 302 repeats the download at the new address.
                    if (statusCode >= 300 && statusCode < 400) {
                        String newLocations = error.networkResponse.headers.get("Location");
                        ULog.e("Location : " + newLocations);
                        requestFileDownload(newLocations, _fileItem);
                        return;
                    }
                }

                // Any other error, including one with no network response, shows the network error
                // text followed by Volley's message.
                showAlertDialog(getString(R.string.network_error) + " : " + error.getMessage(), false, false);
            }
        }, null);

        // Both requests use the same retry policy and queue, which this class uses but does not
        // declare.
        request.setRetryPolicy(mPolicy);
        mRequestQueue.add(request);
    }

    /**
     * POSTs the form fields from getParams; the reply's "result" picks the branch: 0 carries an
     * error code in "value", 1 is success, 2 is a server error, and any other value is ignored.
     */
    private void requestNoticeDetail(String url){
        mLoadingDialog = ProgressDialog.show(getContext(), getString(R.string.system_in_progress), getString(R.string.system_in_request) + "\n" + getString(R.string.waiting));

        StringRequest request = new StringRequest(Request.Method.POST, url
                , new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jo = new JSONObject(response);
                    // optInt returns 0 when "result" is absent or not numeric, so such a reply
                    // takes the error branch.
                    int result = jo.optInt("result");
                    String value;
                    JSONObject jo_value;
                    switch (result){
                        case 0:
                            value = jo.optString("value");
                            if (!TextUtils.isEmpty(value)) {
                                // Either code sends the user back to registration; any other code
                                // is mapped to a message resource and shown both through say and
                                // as a toast.
                                if("error.api.tokeninvalid".equalsIgnoreCase(value) || "error.api.incorrect_phone".equalsIgnoreCase(value)) {
                                    tokenInvalidProc();
                                }
                                else {
                                    String errorMsg = CommonUtil.getResultMsgResFromResultString(value, getContext());
                                    say(errorMsg);
                                    Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                                    ULog.e("[오류] 공지 상세 통신 실패 , " + "result : " + result + " msg : " + value.toString());
                                }
                            }
                            else {
                                say(getString(R.string.network_error));
                                Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case 1:
                            jo_value = jo.optJSONObject("value");
                            if(null != jo_value){
                                // A missing or empty title or body becomes empty text.
                                String body = TextUtils.isEmpty(jo_value.optString("notify_body")) ? "" : jo_value.optString("notify_body");
                                String title = TextUtils.isEmpty(jo_value.optString("notify_title")) ? "" : jo_value.optString("notify_title");
                                String sender = jo_value.optString("notify_sender_nm");
                                mRestLectureBodyTv.setText(body);
                                mRestLectureTitleTv.setText(title);
                                // Without a sender name, the text is cleared and the whole sender
                                // row is hidden.
                                if(!TextUtils.isEmpty(sender)){
                                    mRestLectureSenderTv.setText(sender);
                                }
                                else {
                                    mRestLectureSenderTv.setText("");
                                    mRestLectureSenderBlockLL.setVisibility(View.GONE);
                                }
                            }

                            UserInformation userInformation = UserInformation.getInstance(getContext());
                            JSONArray attachFile = jo.optJSONArray("attach_file");
                            // Attachments are listed only for users whose flag equals "Y" ignoring
                            // case and when a non-empty "attach_file" array sits at the top level
                            // of the reply, not inside "value".
                            if(userInformation.getNewUnivVersionUserYN().equalsIgnoreCase("Y") && null != attachFile && attachFile.length() > 0) {
                                for(int i = 0; i<attachFile.length(); i++) {
                                    // Each array entry becomes one row of type 0 carrying its
                                    // file_no, file_id and file_name.
                                    AttachFileItem item = new AttachFileItem();
                                    item.type = 0;
                                    item.fileNo = attachFile.optJSONObject(i).optString("file_no");
                                    item.fileId = attachFile.optJSONObject(i).optString("file_id");
                                    item.fileName = attachFile.optJSONObject(i).optString("file_name");
                                    mAttachmentFileArr.add(item);
                                }

                                LinearLayout.LayoutParams mAttachmentFileBlockLP = (LinearLayout.LayoutParams) mAttachmentFileBlockLL.getLayoutParams();
                                // Height is 30dp per file, capped at 90dp: 1 file gives 30dp, 2
                                // give 60dp, 3 or more give 90dp; applyDimension converts using
                                // screen density, e.g. 60dp at density 2.0 is 120px.
                                if( mAttachmentFileArr.size() >= 3 ){
                                    mAttachmentFileBlockLP.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, getContext().getResources().getDisplayMetrics());
                                }
                                else {
                                    mAttachmentFileBlockLP.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30 * mAttachmentFileArr.size(), getContext().getResources().getDisplayMetrics());
                                }
                                mAttachmentFileBlockLL.setLayoutParams(mAttachmentFileBlockLP);
                                mAttachFileListAdapter.notifyDataSetChanged();
                                mRestAttachmentBlockLL.setVisibility(View.VISIBLE);
                            }
                            else {
                                // Otherwise the list is emptied and the section hidden, so rows
                                // from an earlier load never remain.
                                mAttachmentFileArr.clear();
                                mAttachFileListAdapter.notifyDataSetChanged();
                                mRestAttachmentBlockLL.setVisibility(View.GONE);
                            }
                            break;
                        case 2:
                            say(getString(R.string.network_error));
                            Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                            ULog.e("[오류] 공지 상세 통신 오류, result : " + result);
                            break;
                        default:
                            break;
                    }
                    // Reached after every handled result, including the ignored default case.
                    dismissLoadingDialog();
                } catch (Exception e) {
                    // A JSON parse failure or any other exception closes the dialog and reports a
                    // network error.
                    dismissLoadingDialog();
                    say(getString(R.string.network_error));
                    ULog.e("[오류] 공지상세 수신 실패 : " + e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Dismissed first because a redirect calls requestNoticeDetail again, which opens
                // a new dialog.
                dismissLoadingDialog();

                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;

                    if (statusCode >= 300 && statusCode < 400) {
                        String newLocations = error.networkResponse.headers.get("Location");
                        ULog.e("Location : " + newLocations);
                        // The redirect is sent as the same POST with the same form fields to the
                        // Location URL.
                        requestNoticeDetail(newLocations);
                        return;
                    }
                }

                showAlertDialog(getString(R.string.network_error) + " : " + error.getMessage(), false, false);
            }
        }){
            @Override
            protected Map<String, String> getParams() {
                // Form fields are the notice number, the stored token and the device language.
                Map<String, String> params = new HashMap<String, String>();
                params.put("notify_no", String.valueOf(mNoticeRowItem.notify_no));
                params.put("token", UserInformation.getInstance(getContext()).getToken());
                params.put("locale", CommonUtil.getDeviceLanguage(getContext()));
                return params;
            }
        };

        request.setRetryPolicy(mPolicy);
        mRequestQueue.add(request);
    }

    /**
     * Clears the stored user data and last update date, then starts registration with NEW_TASK and
     * CLEAR_TASK so the existing task is discarded, and finishes the current activity.
     */
    private void tokenInvalidProc() {
        say(getString(R.string.error_api_tokeninvalid));
        dismissLoadingDialog();
        UserInformation.getInstance(getContext()).clearData();
        Setting.getInstance(getContext()).setLastUpdateDate(null);
        Intent intent = new Intent(getContext(), RegistStudActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        getActivity().finish();
    }

    /**
     * Keeps only the last path segment after turning backslashes into slashes: "docs\a\report.pdf"
     * becomes "report.pdf", "." or ".." becomes "", and null stays null.
     */
    private static String attachmentBaseName(String fileName) {
        if (fileName == null) {
            return null;
        }
        String name = new File(fileName.replace('\\', '/')).getName();
        if (".".equals(name) || "..".equals(name)) {
            return "";
        }
        return name;
    }

    /**
     * Does nothing when there is no dialog or it is already closed, so one path can call it more
     * than once, as tokenInvalidProc and the detail response handler both do.
     */
    private void dismissLoadingDialog() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }
}
