/*
 * Lists a quiz's questions as checkable rows and gathers the question numbers of the checked rows
 * into a JSONArray. setIsExpired switches between two modes. In answering mode, rows report taps
 * to the listener and checked rows turn light gray. In expired mode, rows take no taps and their
 * colors mark the correct answers and the student's answers. The adapter never changes is_checked
 * itself: the caller must update the item on a tap and then refresh the list.
 */
package com.elvinex.attendance.ucheckplusstud.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvinex.attendance.ucheckplusstud.R;
import com.elvinex.attendance.ucheckplusstud.VO_Quiz.QuestionItem;

import java.util.ArrayList;

import org.json.JSONArray;

public class QuestionListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The caller's list, kept by reference. It must be non-null for getItemCount.
     * getCheckedQuestionJsonArray reads is_checked from it.
     */
    private ArrayList<QuestionItem> mItems;
    private Context mContext;

    /**
     * False until setIsExpired is called. Only onBindViewHolder reads it.
     */
    private boolean isExpired;

    /**
     * An item's type field must hold this value for its row to get the question layout and be
     * bound.
     */
    public static final int QUIZ_TYPE_QUESTION_ROW = 0;

    /**
     * Called only in answering mode, since expired rows have no click listener.
     */
    public interface OnQuestionListEventListener {
        public void onListItemSelected(int position, int type, QuestionItem questionItem);
    }

    private OnQuestionListEventListener mListener;

    public void setOnQuestionListEventListener(OnQuestionListEventListener listener) {
        mListener = listener;
    }

    public QuestionListAdapter(ArrayList<QuestionItem> items, Context context) {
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
     * Looks up the row container, number, text and checkbox icon once, when the holder is created.
     */
    private class QuestionRowItemViewHolder extends ViewHolder {

        public LinearLayout questionRowLL;

        public TextView questionNumTv;

        public TextView questionMsgTv;

        public ImageView questionSelectorIv;

        public QuestionRowItemViewHolder(View itemView) {
            super(itemView);

            questionRowLL = itemView.findViewById(R.id.quiz_question_row_ll);
            questionSelectorIv = itemView.findViewById(R.id.quiz_question_selector_iv);
            questionNumTv = itemView.findViewById(R.id.quiz_question_num_tv);
            questionMsgTv = itemView.findViewById(R.id.quiz_question_msg_tv);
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
            case QUIZ_TYPE_QUESTION_ROW:
                v = inflater.inflate(R.layout.question_row_cell, null);
                v.setLayoutParams(layoutParams);
                holder = new QuestionRowItemViewHolder(v);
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
                case QUIZ_TYPE_QUESTION_ROW:
                    if (!(holder instanceof QuestionRowItemViewHolder)) {
                        break;
                    }

                    QuestionRowItemViewHolder questionRow = (QuestionRowItemViewHolder)holder;
                    QuestionItem questionRowItem = mItems.get(position);
                    questionRow.questionNumTv.setText(String.valueOf(questionRowItem.question_no));
                    questionRow.questionMsgTv.setText(questionRowItem.question_msg);

                    // When expired, the background shows results: answer_yn takes precedence
                    // (green), then the student's own answer (red), else white. A click listener
                    // from an earlier bind in answering mode is removed in this mode.
                    if (isExpired == true) {
                        questionRow.questionRowLL.setOnClickListener(null);
                        if ("Y".equalsIgnoreCase(questionRowItem.answer_yn)) {
                            questionRow.questionRowLL.setBackgroundColor(mContext.getResources().getColor(R.color.lightgreen));
                        } else if ("Y".equalsIgnoreCase(questionRowItem.stud_answer_yn)) {
                            questionRow.questionRowLL.setBackgroundColor(mContext.getResources().getColor(R.color.lightred));
                        } else {
                            questionRow.questionRowLL.setBackgroundColor(mContext.getResources().getColor(android.R.color.white));
                        }

                    } else {
                        // An is_checked of 0 gives white. Any other value gives light gray.
                        if (questionRowItem.is_checked == 0) {
                            questionRow.questionRowLL.setBackgroundColor(mContext.getResources().getColor(android.R.color.white));
                        } else {
                            questionRow.questionRowLL.setBackgroundColor(mContext.getResources().getColor(R.color.lightgray));
                        }

                        // The listener keeps the position from this bind and sends whatever item
                        // is at that index when tapped.
                        questionRow.questionRowLL.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (mListener != null) {
                                    mListener.onListItemSelected(position, mItems.get(position).type, mItems.get(position));
                                }
                            }
                        });
                    }

                    // The checkbox icon is set in both modes, so expired rows still show which
                    // choices the student checked.
                    if (questionRowItem.is_checked == 0) {
                        questionRow.questionSelectorIv.setImageResource(android.R.drawable.checkbox_off_background);
                    } else {
                        questionRow.questionSelectorIv.setImageResource(android.R.drawable.checkbox_on_background);
                    }

                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only stores the flag. Rows already bound keep their colors and listeners until the caller
     * rebinds them, for example with notifyDataSetChanged.
     */
    public void setIsExpired(boolean mode) {
        isExpired = mode;
    }

    /**
     * Collects question_no in list order for every item with is_checked above 0. For example,
     * question_no 1, 2, 3 with is_checked 0, 1, 1 gives [2,3]. An empty list or no checked items
     * gives an empty array.
     */
    public JSONArray getCheckedQuestionJsonArray() {
        JSONArray arr = new JSONArray();

        for (int i = 0; i < mItems.size() ; i++) {
            if (mItems.get(i).is_checked > 0) {
                arr.put(mItems.get(i).question_no);
            }
        }

        return arr;
    }

}
