/*
 * Shows one reply of a Q&A board as an inflated row, indents it by its depth, and turns taps on
 * its reply, modify and delete controls into listener callbacks after a confirmation dialog. Only
 * the constructor that takes a QnaReplyDataItem builds content: it stores the item, then init
 * inflates the layout, initViews sets the indent and looks up the child views, and bindEvent fills
 * the text and attaches every click handler. Two boolean flags hold whether the re-reply block and
 * the edit controls are showing. Handlers decide what to allow from the item's delete_yn flag and
 * by comparing the logged-in user's number with the item's user_no.
 */
package com.elvinex.attendance.ucheckplusstud.View.ReplyCustomView;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvinex.attendance.ucheckplusstud.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud.R;
import com.elvinex.attendance.ucheckplusstud.Util.ULog;
import com.elvinex.attendance.ucheckplusstud.VO_QnaBoard.QnaReplyDataItem;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ReplyRowCustomView extends LinearLayout {
    /**
     * Passed as the first argument of every listener callback, so the receiver always gets "qna"
     * as the board type.
     */
    private final String BBS_TYPE = "qna";
    private QnaReplyDataItem mQnaReplyDataItem;
    /**
     * Flipped only by the modify button, and only for a reply that is not deleted and belongs to
     * the current user; true while the contents field is editable and the modify button is shown.
     */
    private boolean mIsModifyMode = false;
    /**
     * Flipped by the re-reply button on each allowed tap; true while the hidden re-reply input
     * block is visible.
     */
    private boolean mIsReReplyMode = false;

    private ImageView mQnaReplyArrowIv;
    private TextView mQnaReplyNoTv;
    private TextView mQnaReplyDateTv;
    private TextView mQnaReplyUserNmTv;
    private TextView mQnaReplyReReplyBtnTv;
    private TextView mQnaReplyModifyBtnTv;
    private TextView mQnaReplyDeleteBtnTv;
    private EditText mQnaReplyContentsEt;
    private EditText mQnaReplyReReplyEt;
    private Button mQnaReplyContentsModifyBtn;
    private Button mQnaReplyReReplySendBtn;
    private LinearLayout mReReplyHiddenBlockLL;

    /**
     * Read at click time, so it can be set after construction. While it is null, the send and
     * modify buttons do nothing, and the delete button only shows its already-deleted toast.
     */
    private OnReplyEventListener mOnReplyEventListener;

    public void setOnReplyEventListener(OnReplyEventListener onReplyEventListener) {
        mOnReplyEventListener = onReplyEventListener;
    }

    /**
     * The XML constructors do not call init, so no child layout is inflated and the item stays
     * null.
     */
    public ReplyRowCustomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReplyRowCustomView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The item must be assigned before init, because init and everything it calls read it.
     */
    public ReplyRowCustomView(Context context, QnaReplyDataItem item) {
        super(context);
        mQnaReplyDataItem = item;
        init();
    }

    private void init() {
        // A null item leaves the row empty instead of failing later inside initViews and
        // bindEvent.
        if(mQnaReplyDataItem == null) {
            ULog.e("qna reply data item is null");
            return;
        }
        // Inflated with a null root, so the XML root's layout params are not applied; initViews
        // sets its own params before addView.
        View v = LayoutInflater.from(getContext()).inflate(R.layout.qna_reply_row_cell, null);
        initViews(v);
        addView(v);
    }

    private void initViews(View v) {
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0);

        // Indent is 14dp times the depth, applied only for depth above 1. For example, depth 3 on
        // a screen with density 2.0 gives 14 × 2.0 × 3 = 84 px; the cast truncates any fraction.
        // Depth 1 gets no margin even though its arrow is shown.
        if(mQnaReplyDataItem.depth > 1) {
            layoutParams.leftMargin = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, getContext().getResources().getDisplayMetrics()) * mQnaReplyDataItem.depth);
        }

        v.setLayoutParams(layoutParams);

        // Every view must be looked up before bindEvent runs, because the handlers it attaches use
        // these fields.
        mQnaReplyArrowIv = (ImageView)v.findViewById(R.id.rna_reply_arrow_iv);
        mQnaReplyNoTv = (TextView)v.findViewById(R.id.qna_reply_no_tv);
        mQnaReplyDateTv = (TextView)v.findViewById(R.id.qna_reply_date_tv);
        mQnaReplyUserNmTv = (TextView)v.findViewById(R.id.qna_reply_user_nm_tv);
        mQnaReplyReReplyBtnTv = (TextView)v.findViewById(R.id.qna_reply_re_reply_btn_tv);
        mQnaReplyModifyBtnTv = (TextView)v.findViewById(R.id.qna_reply_modify_btn_tv);
        mQnaReplyDeleteBtnTv = (TextView)v.findViewById(R.id.qna_reply_delete_btn_tv);
        mQnaReplyContentsEt = (EditText)v.findViewById(R.id.qna_reply_contents_et);
        mQnaReplyReReplyEt = (EditText)v.findViewById(R.id.qna_reply_re_reply_et);
        mQnaReplyContentsModifyBtn = (Button)v.findViewById(R.id.qna_reply_contents_modify_btn);
        mQnaReplyReReplySendBtn = (Button)v.findViewById(R.id.qna_reply_re_reply_send_btn);
        mReReplyHiddenBlockLL = (LinearLayout)v.findViewById(R.id.qna_reply_re_reply_hidden_block_ll);

        bindEvent();
    }

    private void bindEvent() {
        // replyNo is an int shown as its decimal string.
        mQnaReplyNoTv.setText(String.valueOf(mQnaReplyDataItem.replyNo));
        mQnaReplyUserNmTv.setText(mQnaReplyDataItem.reply_write_user_nm);

        // The reply text is shown only when delete_yn is "N", ignoring case. Null, empty, "Y" or
        // any other value shows the deleted placeholder in light gray instead.
        if(!TextUtils.isEmpty(mQnaReplyDataItem.delete_yn) && mQnaReplyDataItem.delete_yn.equalsIgnoreCase("N")) {
            mQnaReplyContentsEt.setText(mQnaReplyDataItem.reply_contents);
            mQnaReplyContentsEt.setTextColor(getResources().getColor(R.color.titleText));
        }
        else {
            mQnaReplyContentsEt.setText(getContext().getString(R.string.qna_article_reply_is_deleted));
            mQnaReplyContentsEt.setTextColor(getResources().getColor(R.color.lightgray));
        }

        // The write date must be a non-empty string of digits only, read in yyyyMMddHHmmss form;
        // anything with separators or letters leaves the date blank without trying to parse.
        if(!TextUtils.isEmpty(mQnaReplyDataItem.reply_write_date) && TextUtils.isDigitsOnly(mQnaReplyDataItem.reply_write_date)) {

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            try {
                Date date = simpleDateFormat.parse(mQnaReplyDataItem.reply_write_date);
                // The same formatter is reused for output by switching its pattern after the parse
                // has finished.
                simpleDateFormat.applyPattern("yyyy-MM-dd HH:mm:ss");

                mQnaReplyDateTv.setText(simpleDateFormat.format(date));
            } catch (Exception e) {
                mQnaReplyDateTv.setText("");
                ULog.e("failed to parse reply write date");
            }
        }
        else {
            mQnaReplyDateTv.setText("");
        }

        // The arrow marks nested replies; top-level rows with depth below 1 hide it.
        if(mQnaReplyDataItem.depth < 1)
            mQnaReplyArrowIv.setVisibility(GONE);
        else
            mQnaReplyArrowIv.setVisibility(VISIBLE);

        mQnaReplyReReplyBtnTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ULog.e("mQnaReplyDataItem.delete_yn : " + mQnaReplyDataItem.delete_yn);
                // Replying is refused when delete_yn is empty or "Y"; the toggle below runs only
                // after this check.
                if(TextUtils.isEmpty(mQnaReplyDataItem.delete_yn) || mQnaReplyDataItem.delete_yn.equalsIgnoreCase("Y")) {
                    Toast.makeText(getContext(), getContext().getString(R.string.qna_article_reply_cannot_reply_deleted_reply), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Each allowed tap flips the mode, so the same button both opens the re-reply
                // block and, with its label switched to cancel, closes it again.
                mIsReReplyMode = !mIsReReplyMode;

                if(mIsReReplyMode) {
                    // 쓰기 모드 켜짐
                    ULog.d("리플 쓰기 모드 켜짐");

                    mQnaReplyReReplyBtnTv.setText(getContext().getString(R.string.qna_article_re_reply_btn_cancel_tag));
                    mReReplyHiddenBlockLL.setVisibility(VISIBLE);
                } else {
                    // 쓰기 모드 꺼짐
                    ULog.d("리플 쓰기 모드 꺼짐");

                    mQnaReplyReReplyBtnTv.setText(getContext().getString(R.string.qna_article_re_reply_btn_tag));
                    mReReplyHiddenBlockLL.setVisibility(GONE);
                }
            }
        });

        mQnaReplyModifyBtnTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(TextUtils.isEmpty(mQnaReplyDataItem.delete_yn) || mQnaReplyDataItem.delete_yn.equalsIgnoreCase("Y")) {
                    Toast.makeText(getContext(), getContext().getString(R.string.qna_article_reply_cannot_modify_deleted_reply), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Editing is allowed only when both the current user's number and the reply's
                // user_no are non-empty and equal, ignoring case; otherwise only a toast is shown
                // and the mode stays as it was.
                if(!TextUtils.isEmpty(UserInformation.getInstance(getContext()).getsNumber()) && !TextUtils.isEmpty(mQnaReplyDataItem.user_no) && UserInformation.getInstance(getContext()).getsNumber().equalsIgnoreCase(mQnaReplyDataItem.user_no)) {
                    mIsModifyMode = !mIsModifyMode;

                    if(mIsModifyMode) {
                        // 수정 모드 켜짐
                        ULog.d("리플 수정 모드 켜짐");
                        mQnaReplyModifyBtnTv.setText(getContext().getString(R.string.qna_article_reply_modify_btn_cancel_tag));
                        mQnaReplyContentsEt.setEnabled(true);
                        mQnaReplyContentsModifyBtn.setVisibility(VISIBLE);
                        // Focus moves to the contents field so the user can edit at once.
                        mQnaReplyContentsEt.requestFocus();
                        mQnaReplyContentsEt.requestFocusFromTouch();
                    } else {
                        // 수정 모드 꺼짐
                        ULog.d("리플 수정 모드 꺼짐");
                        mQnaReplyModifyBtnTv.setText(getContext().getString(R.string.qna_article_reply_modify_btn_tag));
                        mQnaReplyContentsEt.setEnabled(false);
                        mQnaReplyContentsModifyBtn.setVisibility(GONE);
                    }

                } else {
                    Toast.makeText(getContext(), getContext().getString(R.string.qna_article_reply_cannot_modify_not_own_article), Toast.LENGTH_SHORT).show();
                }
            }
        });

        mQnaReplyReReplySendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener the tap is ignored; empty text stops at a toast before any
                // dialog appears.
                if(mOnReplyEventListener != null) {
                    // The text is read when the send button is tapped, so the callback gets that
                    // value even though the field is cleared before the callback runs.
                    final String REPLY_CONTENTS = mQnaReplyReReplyEt.getText().toString();
                    if(TextUtils.isEmpty(REPLY_CONTENTS)) {
                        Toast.makeText(getContext(), getContext().getString(R.string.qna_article_write_input_text), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    AlertDialog.Builder adb = new AlertDialog.Builder(getContext());
                    adb.setTitle(getContext().getString(R.string.dialog_tag));
                    adb.setMessage(getContext().getString(R.string.qna_article_reply_confirm_new_re_reply));
                    adb.setCancelable(false);
                    adb.setPositiveButton(getContext().getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A replyNo of -1 becomes an empty parent number; any other value is
                            // sent as its decimal string.
                            String parentReplyNo = mQnaReplyDataItem.replyNo == -1 ? "" : String.valueOf(mQnaReplyDataItem.replyNo);
                            // The input is cleared and the keyboard is hidden before the listener
                            // is told; the re-reply mode flag is left as it was.
                            mQnaReplyReReplyEt.setText("");
                            ((InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mQnaReplyReReplyEt.getWindowToken(), 0);
                            // The listener gets the board type, the article number and the parent
                            // reply number, all as strings, plus the captured text.
                            mOnReplyEventListener.onReplyReReply(BBS_TYPE, String.valueOf(mQnaReplyDataItem.bbsNo), parentReplyNo, REPLY_CONTENTS);
                        }
                    });
                    adb.setNegativeButton(getContext().getString(R.string.cancel_btn), null);
                    adb.show();
                }
            }
        });

        mQnaReplyContentsModifyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnReplyEventListener != null) {
                    // Reads the edited contents field, which modify mode has made editable; the
                    // value is fixed here, before the dialog is shown.
                    final String REPLY_CONTENTS = mQnaReplyContentsEt.getText().toString();
                    if(TextUtils.isEmpty(REPLY_CONTENTS)) {
                        Toast.makeText(getContext(), getContext().getString(R.string.qna_article_write_input_text), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    AlertDialog.Builder adb = new AlertDialog.Builder(getContext());
                    adb.setTitle(getContext().getString(R.string.dialog_tag));
                    adb.setMessage(getContext().getString(R.string.qna_article_reply_confirm_modify_reply));
                    adb.setCancelable(false);
                    adb.setPositiveButton(getContext().getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The contents field is blanked before the callback; the modify mode
                            // flag and the edit controls are left unchanged.
                            mQnaReplyContentsEt.setText("");
                            ((InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mQnaReplyContentsEt.getWindowToken(), 0);
                            // Unlike the re-reply path, replyNo is sent as-is, with no special
                            // case for -1.
                            mOnReplyEventListener.onReplyModify(BBS_TYPE, String.valueOf(mQnaReplyDataItem.bbsNo), String.valueOf(mQnaReplyDataItem.replyNo), REPLY_CONTENTS);
                        }
                    });
                    adb.setNegativeButton(getContext().getString(R.string.cancel_btn), null);
                    adb.show();
                }
            }
        });

        mQnaReplyDeleteBtnTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The deleted check comes before the listener check, so this toast appears even
                // when no listener is set.
                if(TextUtils.isEmpty(mQnaReplyDataItem.delete_yn) || mQnaReplyDataItem.delete_yn.equalsIgnoreCase("Y")) {
                    Toast.makeText(getContext(), getContext().getString(R.string.qna_article_reply_already_deleted), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (mOnReplyEventListener != null) {
                    // Uses the same ownership rule as the modify button: both numbers present and
                    // equal, ignoring case.
                    if(!TextUtils.isEmpty(UserInformation.getInstance(getContext()).getsNumber()) && !TextUtils.isEmpty(mQnaReplyDataItem.user_no) && UserInformation.getInstance(getContext()).getsNumber().equalsIgnoreCase(mQnaReplyDataItem.user_no)) {
                        AlertDialog.Builder adb = new AlertDialog.Builder(getContext());
                        adb.setTitle(getContext().getString(R.string.dialog_tag));
                        adb.setMessage(getContext().getString(R.string.qna_article_reply_confirm_delete_reply));
                        adb.setCancelable(false);
                        adb.setPositiveButton(getContext().getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Deletion is only requested here; this row's text and flags stay
                                // the same until whatever the listener does.
                                mOnReplyEventListener.onReplyDelete(BBS_TYPE, String.valueOf(mQnaReplyDataItem.bbsNo), String.valueOf(mQnaReplyDataItem.replyNo));
                            }
                        });
                        adb.setNegativeButton(getContext().getString(R.string.cancel_btn), null);
                        adb.show();
                    } else {
                        Toast.makeText(getContext(), getContext().getString(R.string.qna_article_reply_cannot_delete_not_own_article), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Callbacks for the three actions a row can confirm. Each one passes the board type and the
     * article number as strings, and each is called only after the user presses the dialog's
     * confirm button.
     */
    public interface OnReplyEventListener {
        public void onReplyReReply(String bbsType, String bbsNo, String parentReplyNo, String replyContents);

        public void onReplyModify(String bbsType, String bbsNo, String replyNo, String replyContents);

        public void onReplyDelete(String bbsType, String bbsNo, String replyNo);
    }
}
