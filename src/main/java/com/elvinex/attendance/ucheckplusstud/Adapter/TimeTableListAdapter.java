package com.elvinex.attendance.ucheckplusstud.Adapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.elvinex.attendance.ucheckplusstud.VO_TimeTableList.TimeTableItem;

import java.util.ArrayList;

public class TimeTableListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private OnTimeTableListEventListener mListener;
    private ArrayList<TimeTableItem> mItems;
    private Context mContext;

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

    @Override
    public int getItemCount() {
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    }
}
