/*
 * Flattens the day items into one row list, placing each day followed by the lectures in its
 * rowChildArr. The flat list is rebuilt on every count, view-type and bind call, so it always
 * follows mItems, at the cost of a full pass each time. A type of 0 makes a day header. Anything
 * else is shown as a lecture row, and tapping a lecture reports it to the listener.
 */
package com.elvinex.attendance.ucheckplusstud.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvinex.attendance.ucheckplusstud.R;
import com.elvinex.attendance.ucheckplusstud.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud.VO_TimeTableList.RowChildTableItem;
import com.elvinex.attendance.ucheckplusstud.VO_TimeTableList.RowTimeTableItem;
import com.elvinex.attendance.ucheckplusstud.VO_TimeTableList.TimeTableItem;

import java.util.ArrayList;

/**
 * Each day header (type 0) is followed by its rowChildArr lectures as rows of their own.
 */
public class TimeTableListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Item type 0 and view type 0 both mean a day header.
     */
    public static final int TIME_TABLE_TYPE_DAY_ROW = 0;
    /**
     * View type 1 is used for every item whose type is not 0.
     */
    public static final int TIME_TABLE_TYPE_LECTURE_ROW = 1;

    private OnTimeTableListEventListener mListener;
    /**
     * These are the top-level day items, held by reference. Their child lectures are not in this
     * list but come from rowChildArr.
     */
    private ArrayList<TimeTableItem> mItems;
    private Context mContext;

    private class DayRowViewHolder extends RecyclerView.ViewHolder {
        TextView dayTv;

        public DayRowViewHolder(View convertView) {
            super(convertView);

            dayTv = convertView.findViewById(R.id.time_table_day_tv);
        }
    }

    private class LectureRowViewHolder extends RecyclerView.ViewHolder {
        TextView nameTv, timeTv, roomTv, typeTv;

        public LectureRowViewHolder(View convertView) {
            super(convertView);

            nameTv = convertView.findViewById(R.id.time_table_lecture_name_tv);
            timeTv = convertView.findViewById(R.id.time_table_lecture_time_tv);
            roomTv = convertView.findViewById(R.id.time_table_lecture_room_tv);
            typeTv = convertView.findViewById(R.id.time_table_lecture_type_tv);
        }
    }

    public interface OnTimeTableListEventListener {
        public void onListItemSelected(int index, int event_type, TimeTableItem item);
    }

    public void setOnTimeTableListEventListener(OnTimeTableListEventListener listener) {
        this.mListener = listener;
    }

    public TimeTableListAdapter(Context cxt, ArrayList<TimeTableItem> items) {
        this.mContext = cxt;
        this.mItems = items;
    }

    // 요일 헤더 뒤에 그 요일의 강의를 펼친 행 목록
    private ArrayList<TimeTableItem> getRows() {
        // For example, two days holding 2 and 1 lectures produce day, lecture, lecture, day,
        // lecture, which is five rows.
        ArrayList<TimeTableItem> rows = new ArrayList<>();

        for (TimeTableItem item : mItems) {
            rows.add(item);
            // An entry that is not a RowTimeTableItem is added alone, with no children.
            if (item instanceof RowTimeTableItem) {
                rows.addAll(((RowTimeTableItem) item).rowChildArr);
            }
        }

        return rows;
    }

    @Override
    public int getItemCount() {
        return getRows().size();
    }

    @Override
    public int getItemViewType(int position) {
        // Only type 0 gives a header. Types 1, 2 or any other value all map to the lecture view
        // type.
        return getRows().get(position).type == TIME_TABLE_TYPE_DAY_ROW ? TIME_TABLE_TYPE_DAY_ROW : TIME_TABLE_TYPE_LECTURE_ROW;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Inflating with a null parent drops the root's XML layout params, so they are set here.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        View convertView;

        if (viewType == TIME_TABLE_TYPE_DAY_ROW) {
            convertView = inflater.inflate(R.layout.time_table_day_row, null);
            convertView.setLayoutParams(params);

            return new DayRowViewHolder(convertView);
        }

        convertView = inflater.inflate(R.layout.time_table_lecture_row, null);
        convertView.setLayoutParams(params);

        return new LectureRowViewHolder(convertView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The flat list is rebuilt here as well, so position indexes the same expanded sequence
        // that getItemCount counted.
        final TimeTableItem item = getRows().get(position);

        // A header row's item must be a RowTimeTableItem whose dayOfWeek is an integer string.
        // Otherwise the cast or Integer.parseInt throws, and the parsed number is turned into a
        // day name by CommonUtil.getStringDay.
        if (holder instanceof DayRowViewHolder) {
            ((DayRowViewHolder) holder).dayTv.setText(CommonUtil.getStringDay(Integer.parseInt(((RowTimeTableItem) item).dayOfWeek), mContext));
        } else if (holder instanceof LectureRowViewHolder) {
            LectureRowViewHolder viewHolder = (LectureRowViewHolder) holder;
            // Every row with a type other than 0 must be a RowChildTableItem for this cast to
            // succeed.
            RowChildTableItem lecture = (RowChildTableItem) item;

            viewHolder.nameTv.setText(lecture.curriculum_nm);
            // A lecture running from 09:00 to 10:15 is shown as "09:00 ~ 10:15".
            viewHolder.timeTv.setText(lecture.lecture_start_time + " ~ " + lecture.lecture_end_time);
            viewHolder.roomTv.setText(lecture.roomNm + " / " + lecture.teacherNm);
            // The lecture type code is turned into display text by
            // CommonUtil.getLeaveStatusFromLectureTypeCode.
            viewHolder.typeTv.setText(CommonUtil.getLeaveStatusFromLectureTypeCode(mContext, lecture.lecture_type));
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only lecture rows get a click listener. The flat position captured at bind
                    // time is reported with event type 0.
                    if (mListener != null)
                        mListener.onListItemSelected(position, 0, item);
                }
            });
        }
    }
}
