/*
 * Lets a student view, file or withdraw an objection for one lecture week. bindEvent wires the
 * views and then fetches the objection detail, and the response shows either an entry form (status
 * 1) or a read-only result view (status 2 or 3). On submit, the URI tags of the attachment rows
 * are read and Base64-encoded on a background AsyncTask, and the JSON goes through
 * mObjectionHandler to requestSendObjection. Every server call is a Volley POST that shares
 * mLoadingDialog, mPolicy and mRequestQueue, re-issues itself on a 3xx Location header, and routes
 * token errors to tokenInvalidProc.
 */
package com.elvinex.attendance.ucheckplusstud.Fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elvinex.attendance.ucheckplusstud.Activity.BaseFragmentActivity;
import com.elvinex.attendance.ucheckplusstud.Activity.RegistStudActivity;
import com.elvinex.attendance.ucheckplusstud.Adapter.AttachFileListAdapter;
import com.elvinex.attendance.ucheckplusstud.Adapter.ObjectionReasonSpinnerAdapter;
import com.elvinex.attendance.ucheckplusstud.Etc.SimpleDividerItemDecoration;
import com.elvinex.attendance.ucheckplusstud.Model.Setting;
import com.elvinex.attendance.ucheckplusstud.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud.R;
import com.elvinex.attendance.ucheckplusstud.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud.Util.InputStreamVolleyRequest;
import com.elvinex.attendance.ucheckplusstud.Util.ULog;
import com.elvinex.attendance.ucheckplusstud.Util.UriValidator;
import com.elvinex.attendance.ucheckplusstud.VO_Attachment.AttachFileItem;
import com.elvinex.attendance.ucheckplusstud.VO_AttendViewingDetailItem.AttendLectureViewingDetailItem;
import com.elvinex.attendance.ucheckplusstud.VO_AttendViewingList.AttendLectureViewingItem;
import com.elvinex.attendance.ucheckplusstud.VO_ObjectionCode.ObjectionReasonSpinnerItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** @noinspection SpellCheckingInspection*/
public class ObjectionFragment2 extends BaseFragment {
    /**
     * Lecture shown in the target field and sent as lno in every request. Only the three-argument
     * constructor sets it, and bindEvent reads it without a null check.
     */
    private AttendLectureViewingItem mLecItem;
    /**
     * Supplies class_no, lecture_week, objection_status and attend_type to the request parameter
     * maps. Like mLecItem, it is set only by the three-argument constructor.
     */
    private AttendLectureViewingDetailItem mLecDetailItem;
    /**
     * Sent with the submitted objection as is_cascade_yn, "Y" when true and "N" otherwise.
     */
    private boolean mIsCascade;

    /**
     * Message code posted by MakeParamsAsyncTask.onPostExecute, with the attachment JSON as
     * msg.obj. mObjectionHandler answers it by calling requestSendObjection.
     */
    private final int MAKE_PARAMS_SUCCESS = 18;
    /**
     * Message code posted 500 ms after the user confirms the saved dialog. mObjectionHandler
     * answers it by finishing the host activity.
     */
    private final int BACK_TO_THE_PARENT = 19;

    /**
     * mEntryLL and mResultLL are switched by the status in the detail response, so only one is
     * visible at a time. mAttachmentFileBlockLL has its height set from the number of downloadable
     * files.
     */
    private LinearLayout mEntryLL, mResultLL,
                         mAttachmentFileBlockLL;

    /**
     * Read-only fields of the result view. They are filled only when the detail response has
     * status 2 or 3.
     */
    private EditText mResultStatusEt, mResultReasonEt,
                     mResultReasonContentsEt, mResultResultContentsEt;

    /**
     * The picker is started through getActivity().startActivityForResult, so the result reaches
     * the activity, not this fragment. The host must match this code and hand the returned Intent
     * to setAttachFileUri.
     */
    public static final int FILE_ATTACHMENT_REQ_CODE = 1818;

    /**
     * 5 × 1024 × 1024 = 5,242,880 bytes. It is passed to UriValidator.checkFileSizeLimit and
     * divided back to 5 for the user message.
     */
    private final int RESTRICT_FILE_SIZE_IN_BYTES = 5 * 1024 * 1024;
    /**
     * Upper limit on the rows in mObjectionFileAttachmentLL. It is checked before a new file is
     * picked up.
     */
    private final int RESTRICT_FILE_COUNT = 5;
    /**
     * Extensions accepted by UriValidator.checkFileExtension when a file is attached. Anything
     * else is rejected with a toast.
     */
    private final String[] ALLOW_FILE_EXTENSION = new String[]{"png", "jpg", "jpeg", "gif", "zip", "rar", "bmp", "wav", "mp3", "mp4", "pdf", "xlsx", "pptx", "docx", "xls", "ppt", "doc", "txt"};
    /**
     * Extensions compared with the lower-cased extension of each file at send time. Matching files
     * are decoded and resized, not sent as read.
     */
    private final String[] IMAGE_FILE_EXTENSION = new String[]{"png", "jpg", "jpeg", "gif", "bmp"};
    /**
     * Backing list owned by mReasonSpinnerAdapter. The detail response clears and refills it, with
     * a placeholder whose code is empty at index 0. Send validation relies on that empty code.
     */
    private ArrayList<ObjectionReasonSpinnerItem> mSpinnerItemArr = new ArrayList<>();

    /**
     * Status parsed from the detail response. The delete button offers withdrawal only while it
     * equals 2.
     */
    private int mObjectionStatus;
    private ObjectionReasonSpinnerAdapter mReasonSpinnerAdapter;
    /**
     * Set by the spinner listener and read when the send request builds its parameters. It holds
     * whichever item was last selected, the placeholder included.
     */
    private ObjectionReasonSpinnerItem mCurrentReasonItem;
    private LinearLayout mObjectionFileAttachmentLL, mObjectionFileAttachmentParentLL;
    private RelativeLayout mObjectionAttachBtnRL;
    private TextView mObjectionFileEmptyTv;
    private Button mObjectionSendBtn, mObjectionCloseBtn, mObjectionDeleteBtn;
    private EditText mObjectionTargetEt,
                     mObjectionContentsEt;
    private Spinner mEntryReasonSpinner;


    /**
     * Shared by all requests and by the AsyncTask. Each new request overwrites the reference, and
     * dismissLoadingDialog closes whichever dialog is current.
     */
    private ProgressDialog mLoadingDialog;
    /**
     * No-argument form needed by the fragment framework. It leaves the lecture items null, and
     * bindEvent dereferences them.
     */
    public ObjectionFragment2(){}

    /**
     * Stores the lecture, its detail and the cascade flag that every request map and the target
     * field draw on.
     */
    public ObjectionFragment2(AttendLectureViewingItem lecItem, AttendLectureViewingDetailItem lecDetailItem, boolean isCascade){
        this.mLecItem = lecItem;
        this.mLecDetailItem = lecDetailItem;
        this.mIsCascade = isCascade;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's layout_* attributes are not applied from
        // container. bindEvent runs before the view is returned, so all fields are bound once
        // onCreateView ends.
        View layout = inflater.inflate( R.layout.objection_fragment2, null);
        bindEvent( layout );
        return layout;
    }

    /**
     * Binds the views, attaches listeners and sets up the download list, then calls
     * requestObjectionDetail last. The response handler touches the spinner list, both adapters
     * and most of these views, so they must all exist before the request is queued.
     */
    private void bindEvent( View layout ){
        mEntryLL = layout.findViewById(R.id.objection_entry_ll);
        mResultLL = layout.findViewById(R.id.objection_result_ll);
        mAttachmentFileBlockLL = layout.findViewById(R.id.objection_file_attachment_inner_ll);
        mResultStatusEt = layout.findViewById(R.id.objection_result_status_et);
        mResultReasonEt = layout.findViewById(R.id.objection_result_reason_et);
        mResultReasonContentsEt = layout.findViewById(R.id.objection_result_reason_contents_et);
        mResultResultContentsEt = layout.findViewById(R.id.objection_result_result_contents_et);
        mObjectionFileAttachmentLL = layout.findViewById(R.id.objection_file_attachment_ll);
        mObjectionFileAttachmentParentLL = layout.findViewById(R.id.objection_attachment_parent_row_ll);
        mObjectionTargetEt = layout.findViewById(R.id.objection_target_et);
        mObjectionContentsEt = layout.findViewById(R.id.objection_contents_et);
        mEntryReasonSpinner = layout.findViewById(R.id.objection_method_spinner);
        mObjectionAttachBtnRL = layout.findViewById(R.id.objection_file_attachment_btn_rl);
        mObjectionFileEmptyTv = layout.findViewById(R.id.objection_file_field_empty_tv);
        mObjectionSendBtn = layout.findViewById(R.id.objection_send_btn);
        mObjectionCloseBtn = layout.findViewById(R.id.objection_result_close_btn);
        mObjectionDeleteBtn = layout.findViewById(R.id.objection_result_delete_btn);

        // The adapter holds mSpinnerItemArr itself, not a copy. Clearing and refilling that list,
        // then calling notifyDataSetChanged, is enough to update the spinner.
        mReasonSpinnerAdapter = new ObjectionReasonSpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item, mSpinnerItemArr);

        mEntryReasonSpinner.setAdapter(mReasonSpinnerAdapter);
        mEntryReasonSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Index i points into the same list the adapter shows. The chosen reason is kept
                // for the send request and read aloud through say.
                mCurrentReasonItem = mSpinnerItemArr.get(i);
                say(String.format(getString(R.string.tts_spinner_selected), mCurrentReasonItem.objectionReasonString));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }

        });

        mObjectionAttachBtnRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent mLoadFile = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
                getActivity().startActivityForResult(mLoadFile, FILE_ATTACHMENT_REQ_CODE);
            }
        });

        mObjectionFileEmptyTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent mLoadFile = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
                getActivity().startActivityForResult(mLoadFile, FILE_ATTACHMENT_REQ_CODE);
            }
        });

        // Closing the result view ends the whole host activity, not just this fragment.
        mObjectionCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });

        mObjectionDeleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Withdrawal is offered only for status 2. Any other status, the entry-form status
                // 1 included, gets the finished-objection message, and no request is made.
                if( mObjectionStatus == 2 ) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(getString(R.string.dialog_tag));
                    builder.setMessage(getString(R.string.delete_objection_confirm_msg));
                    builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The cancel endpoint is the university base URL plus
                            // /sacApp2/objectionCancel.do. It is built only after the user
                            // confirms.
                            String url = UniversityInformation.getInstance(getContext()).getUniversityUrl();
                            url = url + "/sacApp2/objectionCancel.do";
                            requestObjectionCancel(url);
                        }
                    });
                    builder.setNegativeButton(getString(R.string.cancel_btn), null);

                    // Showing a dialog on a finishing activity can fail to attach a window, so it
                    // is skipped in that case.
                    if (!getActivity().isFinishing()) {
                        builder.show();
                    }
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(getString(R.string.dialog_tag));
                    builder.setMessage(getString(R.string.error_api_objection_is_finished));
                    builder.setPositiveButton(getString(R.string.ok), null);

                    if (!getActivity().isFinishing()) {
                        builder.show();
                    }
                }
            }
        });

        mObjectionSendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in a fixed order: target text, then reason, then contents. The first
                // one that fails shows its message and nothing is sent.
                if( TextUtils.isEmpty( mObjectionTargetEt.getText().toString() ) ){
                    showAlertDialog( getString(R.string.dialog_tag), getString(R.string.subject_is_empty_warning), false );
                } else if( mEntryReasonSpinner.getSelectedItemPosition() < 0 || TextUtils.isEmpty( mSpinnerItemArr.get(mEntryReasonSpinner.getSelectedItemPosition()).objectionReasonCode ) ){
                    say( getActivity().getString(R.string.objection_no_reason) );
                    Toast.makeText(getActivity(), getActivity().getString(R.string.objection_no_reason), Toast.LENGTH_SHORT).show();
                } else if( TextUtils.isEmpty( mObjectionContentsEt.getText().toString() ) ){
                    showAlertDialog( getString(R.string.dialog_tag), getString(R.string.contents_is_empty_warning), false );
                } else {
                    // The URI tags are collected here on the UI thread, because the AsyncTask must
                    // not touch views. The final list is captured by the confirm listener and
                    // passed to execute.
                    final ArrayList<String> fileUriArr = new ArrayList<String>();
                    for( int i = 0; i < mObjectionFileAttachmentLL.getChildCount(); i++ ){
                        // Rows with an empty tag are left out. onPostExecute still compares the
                        // encoded count with the full child count.
                        if( !TextUtils.isEmpty( mObjectionFileAttachmentLL.getChildAt(i).getTag().toString() ) ){
                            fileUriArr.add( mObjectionFileAttachmentLL.getChildAt(i).getTag().toString() );
                        }
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.dialog_tag));
                    builder.setMessage(getString(R.string.objection_confirm_message));
                    builder.setPositiveButton(getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // 비동기로 시작해서 Handler 에게 처리할 값을 넘김
                            new MakeParamsAsyncTask().execute( fileUriArr );
                        }
                    });
                    builder.setNegativeButton(getString(R.string.cancel_btn), null);

                    if(  !getActivity().isFinishing() ){
                        builder.show();
                    }
                }
            }
        });


        // For example, curriculum_nm "Algebra" and teacherNm "Teacher A" show as "Algebra (Teacher
        // A)". The user sees this text, and the send check requires it to be non-empty.
        mObjectionTargetEt.setText(mLecItem.curriculum_nm + " (" + mLecItem.teacherNm + ")");

        // Setup for the result view's downloadable files. The list starts empty and is filled only
        // by a status 2 or 3 detail response.
        mObjectionAttachmentBlockLL = layout.findViewById(R.id.objection_attach_file_ll);
        mAttachmentLv = layout.findViewById(R.id.objection_file_attachment_lv);
        mAttachmentFileArr = new ArrayList<>();
        mAttachFileListAdapter = new AttachFileListAdapter(mAttachmentFileArr, getContext());

        // Adds dividers between rows, stacks rows vertically with LinearLayoutManager and animates
        // changes with the default animator.
        mAttachmentLv.addItemDecoration(new SimpleDividerItemDecoration(getContext()));
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        mAttachmentLv.setLayoutManager(mLayoutManager);

        mAttachmentLv.setItemAnimator(new DefaultItemAnimator());
        mAttachmentLv.setAdapter( mAttachFileListAdapter );
        // Tapping a stored file asks for confirmation before downloading it. With fileId 12 and
        // fileNo 1, the URL is base + /sacApp2/fileDownload.do?file_id=12&file_no=1.
        mAttachFileListAdapter.setOnAttachFileListEventListener(new AttachFileListAdapter.OnAttachFileListEventListener() {
            @Override
            public void onListItemSelected(int i, final AttachFileItem item) {
                ULog.i("file_name : " + item.fileName);
                ULog.i("file_no : " + item.fileNo);
                ULog.i("file_id : " + item.fileId);
                AlertDialog.Builder builder = new AlertDialog.Builder( getContext() );

                builder.setTitle( getString(R.string.dialog_tag) );
                builder.setMessage( String.format(getString(R.string.attached_file_confirm_msg), item.fileName) );
                builder.setPositiveButton( getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String url = UniversityInformation.getInstance(getContext()).getUniversityUrl();

                        StringBuilder downloadUrl = new StringBuilder( url + "/sacApp2/fileDownload.do" )
                                                    .append("?file_id=" + item.fileId)
                                                    .append("&file_no=" + item.fileNo);
                        requestFileDownload( downloadUrl.toString(), item );
                    }
                } );
                builder.setNegativeButton( getString(R.string.cancel_btn), null );
                builder.show();
            }
        } );


        // The detail request goes out last, after every view and adapter its response handler uses
        // has been assigned.
        String url = UniversityInformation.getInstance(getContext()).getUniversityUrl();
        url = url + "/sacApp2/objectionDetail.do";

        requestObjectionDetail( url );

    }

    /**
     * Takes a list of URI strings and returns a JSONArray holding one object per file that could
     * be read and encoded. Files that fail are skipped, not reported one by one, so the array can
     * be shorter than the input.
     */
    class MakeParamsAsyncTask extends AsyncTask<ArrayList<String>, String, JSONArray>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog is shown on the UI thread before the background work and closed
            // in onPostExecute.
            mLoadingDialog = ProgressDialog.show(getContext(), getString(R.string.system_in_progress), getString(R.string.load_file_now) + "\n" + getString(R.string.waiting) );
        }

        @Override
        protected JSONArray doInBackground(ArrayList<String>... arrayLists) {
            ArrayList<String> fileUriArr = arrayLists[0];
            JSONArray attachFileArr = new JSONArray();

            // Fills attachFileArr in place. The same array is returned as the task result.
            attachFileApiHigher33( fileUriArr, attachFileArr );

            return attachFileArr;
        }

        /**
         * Handles each URI in turn: parse it, resolve its display name, take the extension, check
         * for an image, look up the MIME type, read the whole stream, resize images, and
         * Base64-encode the bytes behind a data-URI prefix. A failure at any step skips only that
         * file, through continue or the catch.
         */
        private void attachFileApiHigher33( ArrayList<String> fileUriArr, JSONArray attachFileArr ){

            for (String uriPath : fileUriArr) {
                Uri uri;
                try {
                    uri = Uri.parse(uriPath);
                } catch (Exception e) {
                    ULog.e("URI 파싱 실패: " + uriPath + " / " + e.getMessage());
                    continue;
                }

                // 파일 이름과 확장자 추출
                String fileName = UriValidator.getFileName(getContext(), uri);
                // A URI with no resolvable name is dropped before its stream is opened.
                if (fileName == null) {
                    ULog.e("파일 이름 또는 접근 실패: " + uriPath);
                    continue;
                }

                String fileExt = "";
                // Takes the text after the last dot, in lower case. "report.final.PDF" gives
                // "pdf", and a name with no dot gives "".
                int lastDot = fileName.lastIndexOf('.');
                if (lastDot != -1) {
                    fileExt = fileName.substring(lastDot + 1).toLowerCase();
                }

                // 이미지 확장자 확인
                boolean isImage = false;
                // Dots are stripped from each entry before comparing, so an entry like ".png"
                // would still match "png".
                for (String ext : IMAGE_FILE_EXTENSION) {
                    if (fileExt.equalsIgnoreCase(ext.replace(".", ""))) {
                        isImage = true;
                        break;
                    }
                }

                JSONObject params = new JSONObject();
                String mimeType = getContext().getContentResolver().getType(uri);
                // For example "data:image/png;base64,". An unknown MIME type falls back to
                // application/octet-stream in the prefix only: fileType still gets the raw null,
                // and org.json's put removes the key for a null value.
                String base64Prefix = String.format("data:%s;base64,", mimeType != null ? mimeType : "application/octet-stream");

                // 파일 내용 읽기 및 Base64 변환
                try (InputStream inputStream = getContext().getContentResolver().openInputStream(uri);
                     ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream()) {

                    if (inputStream == null) {
                        ULog.e("InputStream을 열 수 없습니다: " + uri.toString());
                        continue;
                    }

                    // The whole file is copied into memory in 8 KB reads before any encoding. Both
                    // the original bytes and their Base64 string are held at the same time.
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = inputStream.read(buffer)) != -1) {
                        byteBuffer.write(buffer, 0, len);
                    }
                    byte[] fileBytes = byteBuffer.toByteArray();
                    long finalFileSize;

                    // Base64로 변환될 데이터 바이트 배열
                    byte[] imageDataForBase64 = fileBytes;

                    // Images are decoded at full resolution (inSampleSize 1), then passed to
                    // CommonUtil.getResizedBitmap with 1024 and an orientation flag. The
                    // re-encoded bytes replace the original ones, so fileSize reports the
                    // re-encoded length. If the bytes cannot be decoded, the file is skipped.
                    if (isImage) {
                        ULog.e("이미지 파일 발견, 필요하다면 리사이즈한다.");
                        // 리사이즈를 위해 Bitmap으로 디코딩
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 1;

                        Bitmap bitmap = BitmapFactory.decodeByteArray(fileBytes, 0, fileBytes.length, options);
                        if (bitmap == null) {
                            ULog.e("Bitmap 디코딩 실패");
                            continue;
                        }

                        // 리사이즈 수행
                        boolean isLandscape = (bitmap.getWidth() > bitmap.getHeight());
                        Bitmap resizedBitmap = CommonUtil.getResizedBitmap(bitmap, 1024, isLandscape);

                        imageDataForBase64 = CommonUtil.bitmapToByteArray(resizedBitmap);
                        finalFileSize = imageDataForBase64.length;

                        resizedBitmap.recycle();

                    } else {
                        ULog.e("이미지 파일이 아닙니다. 내용 그대로 보낸다.");
                        // 크기를 얻지 못하면 읽은 바이트 수를 사용
                        finalFileSize = UriValidator.getFileSize(getContext(), uri);
                        if (finalFileSize == -1L) {
                            finalFileSize = fileBytes.length;
                        }
                    }

                    // Base64 변환
                    String base64FullPath = base64Prefix + Base64.encodeToString(imageDataForBase64, Base64.DEFAULT);

                    // Each file becomes an object with fileName, fileExt, fileType, fileSize and
                    // fileContent. These objects are the elements of objection_attach.
                    params.put("fileName", fileName);
                    params.put("fileExt", fileExt);
                    params.put("fileType", mimeType);
                    params.put("fileSize", finalFileSize);
                    params.put("fileContent", base64FullPath);

                    attachFileArr.put(params);
                    ULog.d(fileName + " 처리 완료, 파일크기 : " + finalFileSize);

                } catch (Exception e) {
                    ULog.e("파일 처리 실패: " + e.getMessage());
                }
            }
        }

        private void attachFileApiLower32( ArrayList<String> fileUriArr, JSONArray attachFileArr ){
            /** @noinspection resource*/
            FileInputStream fis = null;
            /** @noinspection resource*/
            ByteArrayOutputStream baos = null;

            for( int i = 0; i < fileUriArr.size(); i++ ) {
                File file = new File(fileUriArr.get(i));

                if (file.exists() == true) {
                    boolean isImage = false;

                    for (int z = 0; z < IMAGE_FILE_EXTENSION.length; z++) {
                        if (file.getName().toLowerCase().lastIndexOf(IMAGE_FILE_EXTENSION[z]) != -1) {
                            isImage = true;
                            break;
                        }
                    }

                    JSONObject params = new JSONObject();
                    long fileSize = 0L;
                    byte[] img = null;

                    String fileName = file.getName();
                    String[] fileExtArr = fileName.split("\\.");
                    String fileExt = fileExtArr[fileExtArr.length - 1];
                    String mimeType = CommonUtil.getMimeType(getContext(), Uri.fromFile( file ) );
                    String base64Prefix = String.format("data:%s\\;base64,", mimeType);

                    if (isImage) {
                        ULog.e("이미지 파일 발견, 필요하다면 리사이즈한다.");

                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 1;

                        Bitmap resizedBitmap;
                        Bitmap originalBm = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                        if (originalBm.getWidth() > originalBm.getHeight()) {
                            resizedBitmap = CommonUtil.getResizedBitmap(originalBm, 1024, true);
                        } else {
                            resizedBitmap = CommonUtil.getResizedBitmap(originalBm, 1024, false);
                        }

                        img = CommonUtil.bitmapToByteArray(resizedBitmap);

                        fileSize = img.length;
                    } else {
                        ULog.e("이미지 파일이 아닙니다. 내용 그대로 보낸다.");

                        fileSize = file.length();

                        try {
                            fis = new FileInputStream(file);
                            baos = new ByteArrayOutputStream();
                            byte[] buf = new byte[8192];
                            int len = -1;

                            while ((len = fis.read(buf)) != -1) {
                                baos.write(buf, 0, len);
                            }
                            baos.flush();
                            img = baos.toByteArray();
                            fis.close();
                            baos.close();
                        } catch (Exception e) {
                            ULog.e("파일 리딩 실패 : " + e.getMessage());
                            try {
                                if (fis != null) fis.close();
                                if (baos != null) baos.close();
                            } catch (Exception e1) {
                                ULog.e("파일 리딩 메모리 반환 실패 : " + e.getMessage());
                            }
                        }

                    }

                    try {
                        final String base64FullPath = base64Prefix + Base64.encodeToString(img, Base64.DEFAULT);
                        params.put("fileName", fileName);
                        params.put("fileExt", fileExt);
                        params.put("fileType", mimeType);
                        params.put("fileSize", fileSize);
                        params.put("fileContent", base64FullPath);

                        attachFileArr.put(params);
                        ULog.d(fileName + " 처리 완료, 파일크기 : " + fileSize);
                    } catch (Exception e) {
                        ULog.e("파일 첨부 실패 : " + e.getMessage());
                    }

                } else {
                    ULog.e("file not exist!! : " + fileUriArr.get(i));
                }
            }
        }

        private int calculateInSampleSize(
                BitmapFactory.Options options, int reqWidth, int reqHeight) {
            // 이미지의 원본 높이와 너비를 얻습니다.
            final int height = options.outHeight;
            final int width = options.outWidth;
            int inSampleSize = 1;

            if (height > reqHeight || width > reqWidth) {
                final int halfHeight = height / 2;
                final int halfWidth = width / 2;
                // 절반 크기가 요청된 높이와 너비 이상인 동안 inSampleSize 를 2배씩 늘립니다.
                while ((halfHeight / inSampleSize) >= reqHeight
                        && (halfWidth / inSampleSize) >= reqWidth) {
                    inSampleSize *= 2;
                }
            }
            return inSampleSize;
        }

        /**
         * Closes the progress dialog first, so it is gone on both the error path and the send
         * path.
         */
        @Override
        protected void onPostExecute(JSONArray jsonArray) {
            super.onPostExecute(jsonArray);
            dismissLoadingDialog();
            // 읽지 못한 첨부파일이 있으면 그 파일 없이 저장되지 않도록 보내지 않는다
            if( jsonArray.length() < mObjectionFileAttachmentLL.getChildCount() ){
                showAlertDialog( getString(R.string.dialog_tag), getString(R.string.file_not_exist_error), false );
                return;
            }
            // The array is wrapped under objection_attach and posted as msg.obj. Message.obtain
            // reuses pooled Message objects.
            JSONObject sendParams = makeAttachFileParams( jsonArray );
            mObjectionHandler.sendMessage( Message.obtain(mObjectionHandler, MAKE_PARAMS_SUCCESS, sendParams) );
        }
    }

    /**
     * State of the result view's download list. mAttachmentFileArr is the list the adapter shows,
     * filled by the detail response.
     */
    private AttachFileListAdapter mAttachFileListAdapter;
    private ArrayList<AttachFileItem> mAttachmentFileArr;
    private RecyclerView mAttachmentLv;

    /**
     * Posts to the download URL and writes the returned bytes into the Downloads directory under
     * item.fileName, then tries to open the file. A new progress dialog is shown on every call,
     * redirect hops included.
     */
    private void requestFileDownload(String url, final AttachFileItem item) {
        mLoadingDialog = ProgressDialog.show(getContext(), getString(R.string.system_in_progress), getString(R.string.system_in_request) + "\n" + getString(R.string.waiting) );

        InputStreamVolleyRequest request = new InputStreamVolleyRequest(Request.Method.POST, url,
                new Response.Listener<byte[]>() {
                    @Override
                    public void onResponse(byte[] response) {

                        FileOutputStream fos = null;
                        try {
                            if( response!=null ){
                                File file = null;
                                // First choice of target directory: Downloads under the external
                                // storage root.
                                File downloadDirFirst = new File(Environment.getExternalStorageDirectory().toString() + "/" + Environment.DIRECTORY_DOWNLOADS);

                                // If the name would leave the directory, resolveInDirectory throws
                                // here, outside the inner try. The outer catch only logs it and no
                                // file is written.
                                file = resolveInDirectory(downloadDirFirst, item.fileName);

                                try {
                                    fos = new FileOutputStream( file );
                                }catch(Exception e){
                                    // Second directory, tried only when opening a stream on the
                                    // first path throws. Its name is checked the same way.
                                    File downloadDirSecond = new File("mnt/sdcard/" + Environment.DIRECTORY_DOWNLOADS);
                                    file = resolveInDirectory(downloadDirSecond, item.fileName);
                                    fos = new FileOutputStream(file);
                                }


                                // The full response is written in one call. The close in finally
                                // runs again on an already closed stream, and any exception from
                                // it is ignored.
                                fos.write(response);
                                fos.close();

                                Toast.makeText(getContext(), getString(R.string.attached_file_download_finished), Toast.LENGTH_LONG).show();

                                try {
                                    // A download that cannot be opened is still kept. The failure
                                    // is only logged, after the completion toast.
                                    CommonUtil.openFile( file, getContext() );
                                } catch( Exception e ) {
                                    ULog.e("open failed : " + e.getMessage() );
                                }
                            }
                        } catch( Exception e){
                            ULog.e("file download error : " + e.getMessage());
                        } finally {
                            try{
                                if( fos != null ) fos.close();
                            } catch( Exception e ){

                            }
                            // Runs on every outcome of onResponse, so the progress dialog never
                            // outlives the response.
                            dismissLoadingDialog();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissLoadingDialog();
                // A 3xx answer with a network response re-issues the download to its Location
                // header, keeping the same item so the saved file name does not change. Any other
                // error falls through to the network alert.
                if( error != null && error.networkResponse != null ) {
                    if( error.networkResponse.statusCode >= 300 && error.networkResponse.statusCode < 400 ){
                        String location = error.networkResponse.headers.get("Location");

                        ULog.e("Location : " + location);

                        requestFileDownload( location, item );

                        return;
                    }
                }

                // Uses a showAlertDialog overload that takes a message and two flags. It is not
                // the three-argument title form declared in this class.
                showAlertDialog( getString(R.string.network_error)+" : " + error.getMessage(), false, false );
            }
        }, null);
        // mPolicy and mRequestQueue are not declared in this class. Every request here uses the
        // same retry policy and queue.
        request.setRetryPolicy( mPolicy );
        mRequestQueue.add( request );
    }

    /**
     * Guards the download name with canonical paths. With base /sdcard/Download, the name "../x"
     * becomes /sdcard/x and is rejected. Adding the separator also rejects a sibling like
     * Download2, and an empty name, which resolves to the directory itself.
     */
    private File resolveInDirectory(File baseDir, String name) throws IOException {
        File file = new File(baseDir, name);
        String basePath = baseDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        if (!filePath.startsWith(basePath + File.separator)) {
            throw new IOException("invalid file name : " + name);
        }
        return file;
    }

    /**
     * Reads the message aloud and shows it with a confirm button. When isFinish is true, the
     * dialog cannot be cancelled and confirming finishes the activity. Any exception while
     * building or showing it is logged, not thrown.
     */
    protected void showAlertDialog(String title, String msg, final boolean isFinish) {
        try {
            say( msg );

            AlertDialog.Builder dialog = new AlertDialog.Builder( getActivity() );
            dialog.setTitle( title );
            dialog.setMessage( msg );
            dialog.setCancelable( !isFinish );
            dialog.setPositiveButton( getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if( isFinish ){
                        getActivity().finish();
                    }
                }
            });
            if( !getActivity().isFinishing() ) dialog.show();
        } catch (Exception e) {
            ULog.e( "다이얼로그를 표시할 수 없습니다 : " + e.getMessage());
        }
    }


    /**
     * Wraps the encoded file array under objection_attach, using an empty array when null is
     * passed. If put fails, an error dialog is shown and an empty object is returned.
     */
    private JSONObject makeAttachFileParams( JSONArray fileArr ){
        JSONObject params = new JSONObject();

        try{
            params.put( "objection_attach",  (fileArr == null ) ? new JSONArray() : fileArr );
        } catch( Exception e ){
            showAlertDialog( getString(R.string.error), e.getMessage(), false );
            return new JSONObject();
        }

        return params;
    }

    /**
     * Asks the server to withdraw the objection for this lecture week. A result of 1 shows a toast
     * and finishes the activity. A result of 0 maps the value to a message or to re-registration,
     * and any other result is ignored.
     */
    private void requestObjectionCancel( String url ){
        mLoadingDialog = ProgressDialog.show(getContext(), getString(R.string.system_in_progress), getString(R.string.system_in_request) + "\n" + getString(R.string.waiting) );

        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try{
                    ULog.i("requestObjectionCancel : " + response);
                    JSONObject obj = new JSONObject( response );
                    int resultType = obj.optInt("result");

                    switch( resultType ){
                        case 0 :
                            String msg = obj.optString("value");

                            if ( !TextUtils.isEmpty( msg ) ) {
                                // These two value strings, matched case-insensitively, send the
                                // user back to registration instead of showing a message.
                                if ("error.api.tokeninvalid".equalsIgnoreCase(msg) || "error.api.incorrect_phone".equalsIgnoreCase(msg)) {
                                    tokenInvalidProc();
                                } else {
                                    // Any other error value is turned into a localized message by
                                    // CommonUtil, then both spoken and shown as a toast.
                                    String resultMsg = CommonUtil.getResultMsgResFromResultString(msg, getContext());
                                    say(resultMsg);
                                    Toast.makeText(getContext(), resultMsg, Toast.LENGTH_SHORT).show();

                                    ULog.e("[오류] 이의신청 철회 통신 실패 , result : " + resultType + " msg : " + msg.toString());
                                }
                            } else {
                                // Result 0 with an empty value string is reported as a generic
                                // network error.
                                say(getString(R.string.network_error));
                                Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case 1: // 정상
                            Toast.makeText(getContext(), getString(R.string.delete_objection_done_msg), Toast.LENGTH_SHORT).show();
                            getActivity().finish();
                            break;
                        default:
                            break;
                    }
                } catch( Exception e ) {
                    ULog.e("[오류] 이의신청 철회 통신 실패 : " + e.getMessage());

                    // Malformed JSON or any other exception in handling is logged and spoken. The
                    // finally block still closes the dialog.
                    say(getString(R.string.network_error));
                }  finally {
                    dismissLoadingDialog();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissLoadingDialog();
                if( error != null && error.networkResponse != null ) {
                    if( error.networkResponse.statusCode >= 300 && error.networkResponse.statusCode < 400 ){
                        String location = error.networkResponse.headers.get("Location");

                        ULog.e("Location : " + location);

                        // Redirects are followed by sending the same cancel request to the
                        // Location URL. A new progress dialog is shown for each hop.
                        requestObjectionCancel( location );

                        return;
                    }
                }

                showAlertDialog( getString(R.string.network_error)+" : " + error.getMessage(), false, false );
            }
        }){
            // Volley calls getParams when it builds the form body. Field values are therefore read
            // at send time, not when the request is created.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put("token", UserInformation.getInstance(getContext()).getToken());
                params.put("lno", String.valueOf(mLecItem.lecture_no) );
                params.put("cno", mLecDetailItem.class_no );
                params.put("lecture_week", String.valueOf(mLecDetailItem.lecture_week));
                params.put("user_type", "S");

                return params;
            }
        };
        request.setRetryPolicy( mPolicy );
        mRequestQueue.add( request );
    }


    /**
     * Fetches the objection state and the reason codes for this lecture week. The result decides
     * which layout is visible and fills the spinner, the result fields and the download list.
     */
    private void requestObjectionDetail(String url) {
        mLoadingDialog = ProgressDialog.show(getContext(), getString(R.string.system_in_progress), getString(R.string.system_in_request) + "\n" + getString(R.string.waiting));

        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    final JSONObject obj = new JSONObject(response);
                    int resultCode = obj.optInt("result");
                    String msg;

                    switch (resultCode) {
                        case 0: // 원격 오류
                            msg = obj.optString("value");

                            if (!TextUtils.isEmpty(msg)) {
                                if ("error.api.tokeninvalid".equalsIgnoreCase(msg) || "error.api.incorrect_phone".equalsIgnoreCase(msg)) {
                                    tokenInvalidProc();
                                } else {
                                    String resultMsg = CommonUtil.getResultMsgResFromResultString(msg, getContext());
                                    say(resultMsg);
                                    Toast.makeText(getContext(), resultMsg, Toast.LENGTH_SHORT).show();

                                    ULog.e("[오류] 이의신청 상태 획득 통신 실패 , result : " + resultCode + " msg : " + msg.toString());
                                }
                            } else {
                                say(getString(R.string.network_error));
                                Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                            }

                            break;
                        case 1: // 정상
                            // The attachment row for new objections is shown only when
                            // attach_show_yn is "Y", in any case. Any other value, or none, hides
                            // it.
                            String feildShowYN = obj.optString("attach_show_yn");

                            if( !TextUtils.isEmpty( feildShowYN ) && feildShowYN.equalsIgnoreCase("Y") ) {
                                mObjectionFileAttachmentParentLL.setVisibility( View.VISIBLE );
                            } else {
                                mObjectionFileAttachmentParentLL.setVisibility( View.GONE );
                            }

                            JSONObject valueObj = obj.optJSONObject("value");

                            if (valueObj != null) {
                                // A missing or non-numeric objection_status makes parseInt throw.
                                // The outer catch then logs it and speaks a network error, and no
                                // layout changes.
                                int objectionStaus = Integer.parseInt( valueObj.optString("objection_status") );
                                mObjectionStatus = objectionStaus;
                                JSONArray objectionCdArr = obj.optJSONArray("objection_cd_list");

                                // A status of zero or less changes nothing, and statuses above 3
                                // reach the empty default branch. In both cases the layouts keep
                                // the visibility they were inflated with.
                                if (objectionStaus > 0) {
                                    switch (objectionStaus) {
                                        case 1:
                                            mEntryLL.setVisibility(View.VISIBLE);
                                            mResultLL.setVisibility(View.GONE);

                                            // Rebuilds the spinner list as the placeholder
                                            // followed by the server codes in order. For example,
                                            // two server codes give three spinner items. A missing
                                            // "code" or "string" key makes getString throw and
                                            // ends handling of this response.
                                            if (objectionCdArr != null) {
                                                mSpinnerItemArr.clear();
                                                ObjectionReasonSpinnerItem spinnerItem = new ObjectionReasonSpinnerItem();

                                                spinnerItem.objectionReasonCode = "";
                                                spinnerItem.objectionReasonString = getString(R.string.objection_select_reason);

                                                mSpinnerItemArr.add(spinnerItem);

                                                for (int i = 0; i < objectionCdArr.length(); i++) {
                                                    spinnerItem = new ObjectionReasonSpinnerItem();
                                                    spinnerItem.objectionReasonCode = objectionCdArr.optJSONObject(i).getString("code"); // 이의신청 코드
                                                    spinnerItem.objectionReasonString = objectionCdArr.optJSONObject(i).getString("string"); // 이의신청 이유

                                                    mSpinnerItemArr.add(spinnerItem);
                                                }

                                                mReasonSpinnerAdapter.notifyDataSetChanged();
                                            } else {
                                                ULog.e("이의신청 상태 획득 통신 실패, objection_cd_list 데이터가 없다.");
                                            }

                                            break;
                                        case 2:
                                        case 3: // 2 와 3 은 동일하게 결과 화면으로 표시한다
                                            mEntryLL.setVisibility(View.GONE);
                                            mResultLL.setVisibility(View.VISIBLE);

                                            // Maps each code to its display string, so the stored
                                            // objection_cd can be shown as text. A code missing
                                            // from the map gives null, and the field shows
                                            // nothing.
                                            HashMap<String, String> mCdMap = new HashMap<String, String>();

                                            if( objectionCdArr != null ) {
                                                for (int i = 0; i < objectionCdArr.length(); i++) {
                                                    mCdMap.put(objectionCdArr.optJSONObject(i).getString("code"), objectionCdArr.optJSONObject(i).getString("string"));
                                                }
                                            }

                                            String reasonCode = valueObj.optString("objection_cd");
                                            String reason = valueObj.optString("objection_detail");
                                            String result = valueObj.optString("objection_reply");

                                            // The status number is turned into a label by
                                            // CommonUtil.getStringFromObjectionCode.
                                            mResultStatusEt.setText( CommonUtil.getStringFromObjectionCode( getContext(), mObjectionStatus ) );

                                            if( !TextUtils.isEmpty( reasonCode ) ) {
                                                mResultReasonEt.setText(mCdMap.get(reasonCode));
                                            }

                                            // The text "null", in any case, is shown as an empty
                                            // field, not as the word itself.
                                            if ( reason != null && reason.equalsIgnoreCase("null") ) {
                                                mResultReasonContentsEt.setText("");
                                            } else if( reason == null ) {
                                                mResultReasonContentsEt.setText("");
                                            } else {
                                                mResultReasonContentsEt.setText(reason);
                                            }


                                            if ( result != null && result.equalsIgnoreCase("null") ) {
                                                mResultResultContentsEt.setText("");
                                            } else if( result == null ) {
                                                mResultResultContentsEt.setText("");
                                            } else {
                                                mResultResultContentsEt.setText(result);
                                            }

                                            JSONArray attachFileArr = obj.optJSONArray("attach_file");

                                            // Stored attachments are listed only when the user's
                                            // getNewUnivVersionUserYN is "Y" and the array is not
                                            // empty. Items are appended to mAttachmentFileArr, and
                                            // type is set to 0 for each.
                                            if( UserInformation.getInstance(getContext()).getNewUnivVersionUserYN().equalsIgnoreCase("Y") && attachFileArr != null && attachFileArr.length() > 0 ) {
                                                for( int i = 0; i < attachFileArr.length(); i++) {
                                                    AttachFileItem item = new AttachFileItem();
                                                    item.type = 0;
                                                    item.fileNo = attachFileArr.optJSONObject(i).optString("file_no");
                                                    item.fileId = attachFileArr.optJSONObject(i).optString("file_id");
                                                    item.fileName = attachFileArr.optJSONObject(i).optString("file_name");
                                                    mAttachmentFileArr.add(item);
                                                }

                                                LinearLayout.LayoutParams layoutParam = (LinearLayout.LayoutParams) mAttachmentFileBlockLL.getLayoutParams();
                                                // The block is 30 dp per file, capped at 90 dp from
                                                // three files on. For example, two files give 60 dp
                                                // and five files give 90 dp, converted to pixels for
                                                // the display density.
                                                if( mAttachmentFileArr.size() >= 3 ) {
                                                    layoutParam.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, getContext().getResources().getDisplayMetrics());
                                                } else {
                                                    layoutParam.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mAttachmentFileArr.size() * 30, getContext().getResources().getDisplayMetrics());
                                                }
                                                mAttachmentFileBlockLL.setLayoutParams(layoutParam);

                                                mAttachFileListAdapter.notifyDataSetChanged();
                                                mObjectionAttachmentBlockLL.setVisibility( View.VISIBLE );
                                            } else {
                                                // With nothing to list, the list is cleared and the
                                                // whole attachment block is hidden.
                                                mAttachmentFileArr.clear();
                                                mAttachFileListAdapter.notifyDataSetChanged();
                                                mObjectionAttachmentBlockLL.setVisibility( View.GONE );
                                            }

                                            break;
                                        default:
                                            break;
                                    }
                                }
                            } else {
                                ULog.e("[오류] 이의신청 상태 획득 통신 실패, value 데이터가 없다.");
                            }

                            break;
                        // A result of 2 is reported as a generic network error, spoken and shown
                        // as a toast.
                        case 2: // 데이터 획득 오류
                            say(getString(R.string.network_error));
                            Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();

                            ULog.e("[오류] 이의신청 상태 획득 통신 실패");

                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    ULog.e("[오류] 이의신청 상태 획득 예외 발생 : " + e.getMessage());

                    say( getString(R.string.network_error) );
                } finally {
                    dismissLoadingDialog();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissLoadingDialog();
                if( error != null && error.networkResponse != null ) {
                    if( error.networkResponse.statusCode >= 300 && error.networkResponse.statusCode < 400 ){
                        String location = error.networkResponse.headers.get("Location");

                        ULog.e("Location : " + location);

                        // The detail request is re-sent to the redirect's Location with the same
                        // parameters.
                        requestObjectionDetail( location );

                        return;
                    }
                }

                showAlertDialog( getString(R.string.network_error)+" : " + error.getMessage(), false, false );
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put("token", UserInformation.getInstance(getContext()).getToken());
                params.put("lno", String.valueOf(mLecItem.lecture_no) );
                params.put("cno", mLecDetailItem.class_no );
                params.put("lecture_week", String.valueOf(mLecDetailItem.lecture_week));
                // Besides the shared fields, the detail request sends the locale and the status
                // the lecture detail already holds.
                params.put("objection_status", mLecDetailItem.objection_status);
                params.put("user_type", "S");
                params.put("locale", CommonUtil.getDeviceLanguage( getContext() ) );

                return params;
            }
        };

        request.setRetryPolicy(mPolicy);
        mRequestQueue.add(request);
    }


    /**
     * Submits the objection with its reason, text and encoded files. The progress dialog is shown
     * only while the fragment is added. A result of 1 shows a saved dialog that cannot be
     * cancelled, and confirming it leads to finishing the activity.
     */
    private void requestSendObjection( String url, JSONObject sendParams ){
        if( isAdded() ) {
            mLoadingDialog = ProgressDialog.show(getActivity(), getString(R.string.system_in_progress), getString(R.string.waiting));
        }

        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject obj = new JSONObject( response );
                    int resultCode = obj.optInt("result");
                    String msg;

                    switch (resultCode) {
                        case 0: // 원격 오류
                            msg = obj.optString("value");

                            if (!TextUtils.isEmpty(msg)) {
                                if ("error.api.tokeninvalid".equalsIgnoreCase(msg) || "error.api.incorrect_phone".equalsIgnoreCase(msg)) {
                                    tokenInvalidProc();
                                } else {
                                    msg = CommonUtil.getResultMsgResFromResultString(msg, getActivity());
                                    say(msg);
                                    Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                say(getString(R.string.network_error));
                                Toast.makeText(getActivity(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();

                                ULog.e("[오류] 이의신청 저장 획득 통신 실패 , result : " + resultCode + " msg : " + msg.toString());
                            }

                            break;
                        case 1: // 정상
                            // The success message is spoken before the dialog appears, and the
                            // dialog text repeats it.
                            say(getString(R.string.objection_saved));

                            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(getString(R.string.dialog_tag));
                            builder.setMessage(getString(R.string.objection_saved));
                            builder.setCancelable(false);
                            builder.setPositiveButton(getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    say(getString(R.string.confirm_btn));

                                    ((BaseFragmentActivity) getActivity()).hideKeyboard();
                                    // The handler finishes the activity 500 ms later, not straight
                                    // away.
                                    mObjectionHandler.sendEmptyMessageDelayed(BACK_TO_THE_PARENT, 500);
                                }
                            });

                            if (!getActivity().isFinishing()) {
                                builder.show();
                            }

                            break;
                        case 2:
                            say(getString(R.string.network_error));
                            Toast.makeText(getActivity(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();

                            ULog.e("[오류] 이의신청 저장 통신 실패");

                            break;
                        default:
                            break;
                    }

                } catch( Exception e ){
                    ULog.e("[오류] 이의신청 상태 저장 예외 발생 : " + e.getMessage());
                } finally {
                    dismissLoadingDialog();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissLoadingDialog();
                if( error != null && error.networkResponse != null ) {
                    if( error.networkResponse.statusCode >= 300 && error.networkResponse.statusCode < 400 ){
                        String location = error.networkResponse.headers.get("Location");

                        ULog.e("Location : " + location);

                        // A redirect re-sends the same sendParams, so files are not read or
                        // encoded again.
                        requestSendObjection( location, sendParams );

                        return;
                    }
                }

                showAlertDialog( getString(R.string.network_error)+" : " + error.getMessage(), false, false );
            }
        }) {
            // The objection_attach field carries the whole Base64 JSON array as one string in the
            // form body. mCurrentReasonItem must be set by then, which the send validation ensures
            // through the spinner.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put("token", UserInformation.getInstance(getContext()).getToken());
                params.put("lno", String.valueOf(mLecItem.lecture_no) );
                params.put("cno", mLecDetailItem.class_no );
                params.put("lecture_week", String.valueOf(mLecDetailItem.lecture_week));
                params.put("objection_cd", mCurrentReasonItem.objectionReasonCode );
                params.put("objection_detail", mObjectionContentsEt.getText().toString() );
                params.put("user_type", "S");
                params.put("attend_type", mLecDetailItem.attend_type );
                params.put("locale", CommonUtil.getDeviceLanguage( getContext() ) );
                params.put("is_cascade_yn", (mIsCascade) ? "Y" : "N");
                params.put("objection_attach", sendParams.optJSONArray("objection_attach").toString());

                ULog.d( "\n\n[params]\n"+sendParams.optJSONArray("objection_attach").toString() + "\n" );
                // Every time the body is built, test appends the same JSON string to a file in app
                // storage.
                test(sendParams.optJSONArray("objection_attach").toString());

                return params;
            }
        };

        request.setRetryPolicy( mPolicy );
        mRequestQueue.add( request );
    }

    /**
     * Appends text to myApp/myfile.txt under the app's files directory, creating the directory and
     * the file when they are missing. Because the writer opens with append set to true, each call
     * adds its text straight after earlier content, with no separator. Exceptions are printed, not
     * thrown.
     */
    public void test( String text ){
        try {
            // 첨부파일 내용이 담기므로 다른 앱이 읽는 외부 저장소가 아닌 앱 전용 저장소에 쓴다
            String mPath = getContext().getFilesDir().getAbsolutePath() + "/myApp";
            File dir = new File(mPath);
            if(!dir.exists()) {
                dir.mkdir();
            }

            File file = new File(dir + "/myfile.txt");

            // 해당 경로에 파일이 없을 경우 파일 생성
            if(!file.exists()){
                file.createNewFile();
            }

            // 파일에 문자열을 쓰기 위한 FileWriter
            // 파일 내용 추가시 true, 새로 추가시 false
            FileWriter fileWrite = new FileWriter(file,true);
            fileWrite.write(text);
            fileWrite.flush();
            fileWrite.close();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that creates the fragment. Its
     * messages carry the step from the AsyncTask to the send request, and the delayed finish after
     * saving.
     */
    private Handler mObjectionHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch( msg.what ) {
                case MAKE_PARAMS_SUCCESS :
                    JSONObject sendParams = (JSONObject) msg.obj;
                    // The qualified this is needed because the code sits inside the anonymous
                    // Handler. The send endpoint is the base URL plus /sacApp2/objection.do.
                    String url = UniversityInformation.getInstance(ObjectionFragment2.this.getContext()).getUniversityUrl();

                    url = url + "/sacApp2/objection.do";
                    requestSendObjection(url, sendParams);

                    break;
                case BACK_TO_THE_PARENT :
                    getActivity().finish();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Holds the result view's downloadable-file list. The detail response shows or hides it.
     */
    private LinearLayout mObjectionAttachmentBlockLL;

    /**
     * Public entry point for the host activity. It takes the picker's result Intent and passes it
     * on unchanged.
     */
    public void setAttachFileUri(Intent intent) {
        setAttachFileUriHigherApi33( intent );
    }


    /**
     * Checks the picked document in order: intent data, display name, row count, duplicate,
     * existence, extension, size. The first failure speaks and toasts a message and returns. Only
     * a file that passes every check becomes a row, tagged with its URI for the send step.
     */
    private void setAttachFileUriHigherApi33( Intent intent ){
        if (intent == null || intent.getData() == null) {
            say(getString(R.string.file_not_exist_error));
            Toast.makeText(getActivity(), getString(R.string.file_not_exist_error), Toast.LENGTH_SHORT).show();
            return;
        }

        Uri fileUri = intent.getData();
        Context context = getContext(); // 프래그먼트의 getContext() 사용

        List<String> allowedExtensions = Arrays.asList(ALLOW_FILE_EXTENSION);

        // 파일 이름을 가져오는 가장 먼저, 가장 확실한 검증
        String fileName = UriValidator.getFileName(context, fileUri);
        if (TextUtils.isEmpty(fileName)) {
            ULog.e("FILE_URI : " + fileUri.toString() + " / 파일 이름을 얻을 수 없었습니다.");
            say(getString(R.string.file_not_exist_error));
            Toast.makeText(getActivity(), getString(R.string.file_not_exist_error), Toast.LENGTH_SHORT).show();
            return;
        }

        ULog.e("얻은 파일 URI: " + fileUri.toString() + " / 이름: " + fileName);

        // 첨부 가능한 최대 파일 개수 체크
        if (mObjectionFileAttachmentLL.getChildCount() >= RESTRICT_FILE_COUNT) {
            say(String.format(getString(R.string.file_is_too_many), String.valueOf(RESTRICT_FILE_COUNT)));
            Toast.makeText(getActivity(), String.format(getString(R.string.file_is_too_many), String.valueOf(RESTRICT_FILE_COUNT)), Toast.LENGTH_SHORT).show();
            return;
        }

        // 이미 첨부된 파일인지 체크
        final String tagIdentifier = fileUri.toString(); // 중복 체크용 고유 ID (URI 문자열)
        for (int i = 0; i < mObjectionFileAttachmentLL.getChildCount(); i++) {
            if (mObjectionFileAttachmentLL.getChildAt(i).getTag().toString().equalsIgnoreCase(tagIdentifier)) {
                say(getString(R.string.file_is_already_entry));
                Toast.makeText(getActivity(), getString(R.string.file_is_already_entry), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // 파일 존재 여부 확인
        if (UriValidator.checkFileExistence(context, fileUri) == false) {
            say(getString(R.string.file_not_exist_error));
            Toast.makeText(getActivity(), getString(R.string.file_not_exist_error), Toast.LENGTH_SHORT).show();
            return;
        }

        // 허용된 확장자 체크
        if (UriValidator.checkFileExtension(context, fileUri, allowedExtensions) == false) {
            say(getString(R.string.file_is_not_allowed_extension));
            Toast.makeText(getContext(), getString(R.string.file_is_not_allowed_extension), Toast.LENGTH_SHORT).show();
            return;
        }

        // 파일 사이즈 제한 체크
        if (UriValidator.checkFileSizeLimit(context, fileUri, RESTRICT_FILE_SIZE_IN_BYTES) == true) {
            DecimalFormat decimalformat = new DecimalFormat("###.###");
            say(String.format(getString(R.string.file_is_too_huge), decimalformat.format((double) RESTRICT_FILE_SIZE_IN_BYTES / 1024 / 1024)));
            Toast.makeText(getActivity(), String.format(getString(R.string.file_is_too_huge), decimalformat.format((double) RESTRICT_FILE_SIZE_IN_BYTES / 1024 / 1024)), Toast.LENGTH_SHORT).show();
            return;
        }

        // --- 모든 검증 통과, UI에 추가 ---
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Each row is inflated without a parent and added to mObjectionFileAttachmentLL below.
        View linearBlock = inflater.inflate(R.layout.file_attach_row, null);

        // 1. 중복 체크용으로 사용할 고유 태그를 설정
        linearBlock.setTag(tagIdentifier);

        TextView fileNameTv = linearBlock.findViewById(R.id.file_attach_row_file_name_tv);
        ImageView attachedFileDeleteIv = linearBlock.findViewById(R.id.file_attach_row_del_iv);

        // 2. TextView에는 사용자에게 보여줄 **파일 이름**을 설정
        fileNameTv.setText(fileName);

        // Deleting asks for confirmation by file name, then removes the rows whose tag matches. It
        // shows the empty-state text when no rows remain and resizes the parent block.
        attachedFileDeleteIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 3. 삭제 다이얼로그에도 파일 이름을 파라미터로 전달
                say(String.format(getString(R.string.file_delete_confirm_message), fileName));
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.dialog_tag));
                builder.setMessage(String.format(getString(R.string.file_delete_confirm_message), fileName)); // 파일 이름 사용

                builder.setPositiveButton(getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The duplicate check keeps tags unique, so at most one row matches and
                        // removing inside the loop skips nothing that matters.
                        for (int k = 0; k < mObjectionFileAttachmentLL.getChildCount(); k++) {
                            // 4. 삭제 로직에서는 고유 태그(tagIdentifier)를 사용하여 뷰를 정확히 찾음
                            if (mObjectionFileAttachmentLL.getChildAt(k).getTag().toString().equalsIgnoreCase(tagIdentifier)) {
                                mObjectionFileAttachmentLL.removeView(mObjectionFileAttachmentLL.getChildAt(k));
                            }
                        }

                        if (mObjectionFileAttachmentLL.getChildCount() < 1) {
                            mObjectionFileEmptyTv.setVisibility(View.VISIBLE);
                        }

                        notifyFileAttachParentCellHeight();
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel_btn), null);

                if (!getActivity().isFinishing()) {
                    builder.show();
                }
            }
        });

        // The row is added first, so the child count is already one or more when the empty-state
        // text is hidden and the height is recomputed.
        mObjectionFileAttachmentLL.addView(linearBlock);

        if (mObjectionFileAttachmentLL.getChildCount() > 0) {
            mObjectionFileEmptyTv.setVisibility(View.GONE);
        }

        notifyFileAttachParentCellHeight();
    }

    private void setAttachFileUriLowerApi32( Intent intent ){
        if ( mObjectionFileAttachmentLL.getChildCount() >= RESTRICT_FILE_COUNT ) {
            say( String.format( getString(R.string.file_is_too_many), String.valueOf(RESTRICT_FILE_COUNT) ) );
            Toast.makeText(getActivity(), String.format(getString(R.string.file_is_too_many), String.valueOf(RESTRICT_FILE_COUNT)), Toast.LENGTH_SHORT).show();
            return;
        }

        ULog.e("컨텐츠 프로바이더가 제공한 경로 : " + intent.getData());

        final Uri fileUri = intent.getData();

        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View linearBlock = inflater.inflate(R.layout.file_attach_row, null);

        linearBlock.setTag(fileUri.toString());

        final TextView fileNameTv = linearBlock.findViewById(R.id.file_attach_row_file_name_tv);
        final ImageView attachedFileDeleteIv = linearBlock.findViewById(R.id.file_attach_row_del_iv);

        fileNameTv.setText( fileUri.toString() );

        // 파일 삭제 버튼 리스너
        attachedFileDeleteIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                say(String.format(getString(R.string.file_delete_confirm_message), fileUri.toString()));
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.dialog_tag));
                builder.setMessage(String.format(getString(R.string.file_delete_confirm_message), fileUri.toString()));
                builder.setPositiveButton(getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        for (int k = 0; k < mObjectionFileAttachmentLL.getChildCount(); k++) {
                            if (mObjectionFileAttachmentLL.getChildAt(k).getTag().toString().equalsIgnoreCase(fileUri.toString())) {
                                mObjectionFileAttachmentLL.removeView(mObjectionFileAttachmentLL.getChildAt(k));
                            }
                        }

                        if (mObjectionFileAttachmentLL.getChildCount() < 1) {
                            mObjectionFileEmptyTv.setVisibility(View.VISIBLE);
                        }

                        notifyFileAttachParentCellHeight();
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel_btn), null);

                if( !getActivity().isFinishing() ) {
                    builder.show();
                }
            }
        });

        mObjectionFileAttachmentLL.addView(linearBlock);

        if (mObjectionFileAttachmentLL.getChildCount() > 0 ) {
            mObjectionFileEmptyTv.setVisibility( View.GONE );
        }

        notifyFileAttachParentCellHeight();
    }

    /**
     * Sizes the attachment parent to the attach button's measured height times the number of rows
     * once there are two or more. For example, a 48 px button and three rows give 144 px, while
     * zero or one row gives 48 px. getHeight returns 0 until the button has been laid out.
     */
    private void notifyFileAttachParentCellHeight(){
        final LinearLayout.LayoutParams layoutParam = (LinearLayout.LayoutParams) mObjectionFileAttachmentParentLL.getLayoutParams();

        int defaultFileAttachmentCellHeight = mObjectionAttachBtnRL.getHeight();

        layoutParam.height = (mObjectionFileAttachmentLL.getChildCount() > 1) ? mObjectionFileAttachmentLL.getChildCount() * mObjectionAttachBtnRL.getHeight() : defaultFileAttachmentCellHeight;

        mObjectionFileAttachmentParentLL.setLayoutParams(layoutParam);
    }

    /**
     * Clears the stored user data and the last update date, then starts RegistStudActivity in a
     * new, cleared task and finishes this activity. The loading dialog is closed first.
     */
    private void tokenInvalidProc(){
        say( getString(R.string.error_api_tokeninvalid) );

        dismissLoadingDialog();

        UserInformation.getInstance( getActivity() ).clearData();
        Setting.getInstance(getActivity()).setLastUpdateDate(null);

        Intent intent = new Intent( getActivity(), RegistStudActivity.class);
        intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        getActivity().finish();
    }

    /**
     * Both checks make calls before any dialog exists, or after it is closed, do nothing. That is
     * why every response path can call this freely.
     */
    private void dismissLoadingDialog() {
        if( mLoadingDialog != null && mLoadingDialog.isShowing() ){
            mLoadingDialog.dismiss();
        }
    }

}
