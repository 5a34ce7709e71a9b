/*
 * Shows Q&A board articles as rows of a RecyclerView. getItemViewType takes each item's own type
 * field, onCreateViewHolder inflates the article row for type 0 and a blank View for any other
 * type, and onBindViewHolder fills the row from a QnaArticleRowItem. The item list is the caller's
 * own object, kept by reference, so later changes to it show up after the caller refreshes the
 * adapter. Notice articles get a gray background, a tag and bold text, while other rows have all
 * of these reset. Row taps go to the listener set through setOnQnaArticleListEventListener.
 */
package com.elvinex.attendance.ucheckplusstud.Adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvinex.attendance.ucheckplusstud.R;
import com.elvinex.attendance.ucheckplusstud.VO_QnaBoard.QnaArticleRowItem;
import com.elvinex.attendance.ucheckplusstud.VO_QnaBoard.QnaItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class QnaBoardListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The caller's list, not a copy. getItemCount calls size() on it directly, so it must be
     * non-null whenever the RecyclerView asks for the count.
     */
    private ArrayList<QnaItem> mItems;
    /**
     * Used for the fallback blank View and to resolve colors and strings while binding.
     */
    private Context mContext;

    /**
     * An item's type field must hold this value for its row to get the article layout and be
     * bound.
     */
    public static final int QNA_ARTICLE_ROW_TYPE = 0;

    /**
     * Receives the row's adapter position at tap time, that item's type field and the item itself.
     */
    public interface OnQnaArticleListEventListener {
        public void onListItemSelected(int position, int type, QnaItem qnaItem);
    }

    private OnQnaArticleListEventListener mListener;

    public void setOnQnaArticleListEventListener(OnQnaArticleListEventListener listener) {
        mListener = listener;
    }

    public QnaBoardListAdapter(ArrayList<QnaItem> items, Context context) {
        this.mItems = items;
        this.mContext = context;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Base holder. Used alone for the empty View made for unknown types, which onBindViewHolder
     * never touches.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Looks up the six row views once, when the holder is created, so each bind only sets values
     * on them.
     */
    private class QnaArticleRowItemViewHolder extends ViewHolder {

        public LinearLayout qnaArticleRowLL;

        public TextView qnaArticleBbsNoTv;

        public TextView qnaArticleBbsTitleTv;

        public TextView qnaArticleWriteDateTv;

        public TextView qnaArticleWriteUserNmTv;

        public TextView qnaArticleIsNoticeYnTv;

        public QnaArticleRowItemViewHolder(View itemView) {
            super(itemView);
            qnaArticleRowLL = (LinearLayout) itemView.findViewById(R.id.qna_article_row_ll);
            qnaArticleBbsNoTv = (TextView) itemView.findViewById(R.id.qna_article_bbs_no_tv);
            qnaArticleBbsTitleTv = (TextView) itemView.findViewById(R.id.qna_article_bbs_title_tv);
            qnaArticleWriteDateTv = (TextView) itemView.findViewById(R.id.qna_article_write_date_tv);
            qnaArticleWriteUserNmTv = (TextView) itemView.findViewById(R.id.qna_article_write_user_nm_tv);
            qnaArticleIsNoticeYnTv = (TextView) itemView.findViewById(R.id.qna_article_is_notice_yn_tv);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View v = null;
        RecyclerView.ViewHolder holder = null;
        // Full width and content height are set explicitly because the layout is inflated with a
        // null parent, which drops the root's layout params from the XML.
        ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        switch (viewType) {
            case QNA_ARTICLE_ROW_TYPE:
                v = inflater.inflate(R.layout.qna_article_row_cell, null);
                v.setLayoutParams(layoutParams);
                holder = new QnaArticleRowItemViewHolder(v);
                break;
            default:
                // Unknown types still need a holder, so they get an empty View that draws nothing.
                v = new View(mContext);
                holder = new ViewHolder(v);
                break;
        }

        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        // Each row's layout follows its item's type field, not its position.
        if (mItems != null) {
            return mItems.get(position).type;
        }

        return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (mItems != null) {
            switch (mItems.get(position).type) {
                case QNA_ARTICLE_ROW_TYPE:
                    // These checks guard the two casts below. If either fails, the row keeps
                    // whatever it showed from its last bind.
                    if (!(holder instanceof QnaArticleRowItemViewHolder)) {
                        break;
                    }
                    if (!(mItems.get(position) instanceof QnaArticleRowItem)) {
                        break;
                    }

                    QnaArticleRowItemViewHolder articleRaw = (QnaArticleRowItemViewHolder)holder;
                    QnaArticleRowItem articleRawItem = (QnaArticleRowItem)mItems.get(position);
                    articleRaw.qnaArticleBbsNoTv.setText(String.valueOf(articleRawItem.bbs_no));
                    articleRaw.qnaArticleBbsTitleTv.setText(articleRawItem.bbs_title);
                    // For example, title "Exam" with reply_count 3 shows "Exam [3]". A count of
                    // zero or less shows the title alone.
                    if (articleRawItem.reply_count > 0) {
                        articleRaw.qnaArticleBbsTitleTv.append(" [" + articleRawItem.reply_count + "]");
                    }

                    // write_date must be all digits in yyyyMMddHHmmss form. The same formatter is
                    // then switched to the dashed display pattern and reformats the parsed time.
                    // Empty, non-digit or unparsable values clear the date text, so a recycled row
                    // never shows the previous row's date.
                    if (!TextUtils.isEmpty(articleRawItem.write_date) &&
                            TextUtils.isDigitsOnly(articleRawItem.write_date) == true) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

                        try {
                            Date d = sdf.parse(articleRawItem.write_date);
                            sdf.applyPattern("yyyy-MM-dd HH:mm:ss");
                            articleRaw.qnaArticleWriteDateTv.setText(sdf.format(d));
                        } catch (Exception e) {
                            articleRaw.qnaArticleWriteDateTv.setText("");
                        }
                    } else {
                        articleRaw.qnaArticleWriteDateTv.setText("");
                    }
                    articleRaw.qnaArticleWriteUserNmTv.setText(articleRawItem.write_user_nm);

                    // notice_yn "Y" in any case marks a notice. Both branches set the background,
                    // the tag and all four typefaces, because a recycled holder keeps the last
                    // row's styling.
                    if (!TextUtils.isEmpty(articleRawItem.notice_yn) &&
                            articleRawItem.notice_yn.equalsIgnoreCase("Y")) {
                        articleRaw.qnaArticleRowLL.setBackgroundColor(mContext.getResources().getColor(R.color.ultralightgray));
                        articleRaw.qnaArticleIsNoticeYnTv.setText(mContext.getString(R.string.qna_article_notice_tag));
                        articleRaw.qnaArticleBbsNoTv.setTypeface(null, Typeface.BOLD);
                        articleRaw.qnaArticleBbsTitleTv.setTypeface(null, Typeface.BOLD);
                        articleRaw.qnaArticleWriteUserNmTv.setTypeface(null, Typeface.BOLD);
                        articleRaw.qnaArticleWriteDateTv.setTypeface(null, Typeface.BOLD);
                    } else {
                        articleRaw.qnaArticleRowLL.setBackgroundColor(mContext.getResources().getColor(android.R.color.white));
                        articleRaw.qnaArticleIsNoticeYnTv.setText("");
                        articleRaw.qnaArticleBbsNoTv.setTypeface(null, Typeface.NORMAL);
                        articleRaw.qnaArticleBbsTitleTv.setTypeface(null, Typeface.NORMAL);
                        articleRaw.qnaArticleWriteUserNmTv.setTypeface(null, Typeface.NORMAL);
                        articleRaw.qnaArticleWriteDateTv.setTypeface(null, Typeface.NORMAL);
                    }

                    // The listener and the row's current position are looked up at click time, so
                    // setting it after binding still takes effect and a moved row reports its item.
                    articleRaw.qnaArticleRowLL.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int adapterPosition = holder.getBindingAdapterPosition();

                            // NO_POSITION comes back while the row is being removed or an adapter
                            // update is still pending, and the tap is dropped then.
                            if (mListener != null && adapterPosition != RecyclerView.NO_POSITION) {
                                mListener.onListItemSelected(adapterPosition, mItems.get(adapterPosition).type, mItems.get(adapterPosition));
                            }
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    }
}
