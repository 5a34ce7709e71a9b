/*
 * Lists quizzes with their deadline, title and grading message. After the deadline, a label shows
 * whether the student's answer was judged right or wrong. Each bind parses expired_date and
 * compares it with the device's current time to choose the header color and whether the label
 * shows. Taps go to onListItemSelected. Binding the final row calls onReachLastItem with that
 * row's position and quiz_no.
 */
package com.elvinex.attendance.ucheckplusstud.Adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvinex.attendance.ucheckplusstud.R;
import com.elvinex.attendance.ucheckplusstud.Util.ULog;
import com.elvinex.attendance.ucheckplusstud.VO_Quiz.ListQuizItem;
import com.elvinex.attendance.ucheckplusstud.VO_Quiz.QuizItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class QuizListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The caller's list, kept by reference. It must be non-null for getItemCount.
     */
    private ArrayList<QuizItem> mItems;
    private Context mContext;

    /**
     * An item's type field must hold this value for its row to get the quiz layout and be bound.
     */
    public static final int QUIZ_TYPE_QUIZ_ROW = 0;

    public interface OnQuizListEventListener {
        public void onListItemSelected(int position, int type, QuizItem quizItem);
        /**
         * Fired from onBindViewHolder every time the last position is bound, including rebinds and
         * scrolling back to it. The listener must therefore handle repeated calls for the same
         * quiz_no.
         */
        public void onReachLastItem(int position, int quiz_no);
    }

    private OnQuizListEventListener mListener;

    public void setOnQuizListEventListener(OnQuizListEventListener listener) {
        mListener = listener;
    }

    public QuizListAdapter(ArrayList<QuizItem> items, Context context) {
        this.mItems = items;
        this.mContext = context;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    private class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Looks up the row's container, date strip and text views once, when the holder is created.
     */
    private class QuizRowItemViewHolder extends ViewHolder {

        public LinearLayout quizRowLL;

        public LinearLayout quizDateRowLL;

        public TextView quizDateTv;

        public TextView quizTitleTv;

        public TextView quizMsgTv;

        public TextView quizCollectTv;

        public QuizRowItemViewHolder(View itemView) {
            super(itemView);

            quizRowLL = itemView.findViewById(R.id.quiz_row_ll);
            quizDateRowLL = itemView.findViewById(R.id.quiz_date_row_ll);
            quizDateTv = itemView.findViewById(R.id.quiz_date_tv);
            quizTitleTv = itemView.findViewById(R.id.quiz_title_tv);
            quizMsgTv = itemView.findViewById(R.id.quiz_msg_tv);
            quizCollectTv = itemView.findViewById(R.id.quiz_collect_tv);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View v = null;
        RecyclerView.ViewHolder holder = null;
        // Set by hand because inflating with a null parent drops the layout params of the XML
        // root.
        ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        switch (viewType) {
            case QUIZ_TYPE_QUIZ_ROW:
                v = inflater.inflate(R.layout.quiz_row_cell, null);
                v.setLayoutParams(layoutParams);
                holder = new QuizRowItemViewHolder(v);
                break;
            default:
                // Any other type gets an empty View that onBindViewHolder leaves untouched.
                v = new View(mContext);
                holder = new ViewHolder(v);
                break;
        }

        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        if (mItems != null) {
            return mItems.get(position).type;
        }

        return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (mItems != null) {
            switch(mItems.get(position).type) {
                case QUIZ_TYPE_QUIZ_ROW:
                    if (!(holder instanceof QuizRowItemViewHolder)) {
                        break;
                    }
                    // Guards the cast below. An item of another class with type 0 leaves the row
                    // as it was last bound.
                    if (!(mItems.get(position) instanceof ListQuizItem)) {
                        break;
                    }

                    QuizRowItemViewHolder quizRow = (QuizRowItemViewHolder)holder;
                    ListQuizItem quizRowItem = (ListQuizItem)mItems.get(position);

                    // expired_date is read as yyyyMMddHHmmss. On a ParseException, the failure is
                    // logged and expiredDate keeps the time of this bind, which is what the row
                    // then shows.
                    SimpleDateFormat inSdf = new SimpleDateFormat("yyyyMMddHHmmss");
                    Date expiredDate = new Date();
                    try {
                        expiredDate = inSdf.parse(quizRowItem.expired_date);
                    } catch (ParseException e) {
                        ULog.e("failed to parse Date : " + e.getMessage());
                    }
                    // The same formatter is reused for display. The (E) field prints the
                    // day-of-week name in the default locale.
                    inSdf.applyPattern("yyyy-MM-dd (E) HH:mm:ss");
                    quizRow.quizDateTv.setText(inSdf.format(expiredDate));
                    quizRow.quizTitleTv.setText(quizRowItem.quiz_title);
                    // grade_yn "Y" in any case selects the graded message. Empty or any other
                    // value selects the other message.
                    if (!TextUtils.isEmpty(quizRowItem.grade_yn) &&
                            quizRowItem.grade_yn.equalsIgnoreCase("Y")) {
                        quizRow.quizMsgTv.setText(mContext.getString(R.string.quiz_grade_yes));
                    } else {
                        quizRow.quizMsgTv.setText(mContext.getString(R.string.quiz_grade_no));
                    }

                    Date now = new Date();
                    // Past the deadline, the date strip turns dark gray and the label follows
                    // collect_status: 1 shows the correct text in green, 2 shows the wrong text in
                    // red, and 0 or any other value hides it. Before the deadline, the strip uses
                    // the primary color and the label is hidden.
                    if (expiredDate.before(now) == true) {
                        quizRow.quizDateRowLL.setBackgroundColor(mContext.getResources().getColor(R.color.darkgray));

                        quizRow.quizCollectTv.setVisibility(View.VISIBLE);
                        switch (quizRowItem.collect_status) {
                            case 0:
                                quizRow.quizCollectTv.setVisibility(View.GONE);
                                break;
                            case 1:
                                quizRow.quizCollectTv.setVisibility(View.VISIBLE);
                                quizRow.quizCollectTv.setText(mContext.getString(R.string.quiz_answer_collect));
                                quizRow.quizCollectTv.setTextColor(mContext.getResources().getColor(R.color.darkgreen));
                                break;
                            case 2:
                                quizRow.quizCollectTv.setVisibility(View.VISIBLE);
                                quizRow.quizCollectTv.setText(mContext.getString(R.string.quiz_answer_wrong));
                                quizRow.quizCollectTv.setTextColor(mContext.getResources().getColor(R.color.darkred));
                                break;
                            default:
                                quizRow.quizCollectTv.setVisibility(View.GONE);
                                break;
                        }
                    } else {
                        quizRow.quizDateRowLL.setBackgroundColor(mContext.getResources().getColor(R.color.colorPrimary));
                        quizRow.quizCollectTv.setVisibility(View.GONE);
                    }

                    // The listener keeps the position from this bind and sends whatever item is at
                    // that index when tapped.
                    quizRow.quizRowLL.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mListener != null) {
                                mListener.onListItemSelected(position, mItems.get(position).type, mItems.get(position));
                            }
                        }
                    });

                    // True only while binding the final row, e.g. position 9 of 10 items.
                    if (mItems.size() > 0 &&
                            position == mItems.size() - 1) {
                        if (mListener != null) {
                            mListener.onReachLastItem(position, quizRowItem.quiz_no);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

}
