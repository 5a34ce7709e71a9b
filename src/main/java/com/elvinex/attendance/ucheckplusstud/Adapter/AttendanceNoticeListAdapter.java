package com.elvinex.attendance.ucheckplusstud.Adapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.elvinex.attendance.ucheckplusstud.VO_NoticeList.NoticeItem;

import java.util.ArrayList;

public class AttendanceNoticeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private OnNoticeListEventListener mListener;
    private ArrayList<NoticeItem> mItems;
    private Context mContext;

    public interface OnNoticeListEventListener {
        public void onListItemSelected(int type, int eventAreaType, NoticeItem noticeItem);
    }

    public void setOnNoticeListEventListener(OnNoticeListEventListener listener) {
        this.mListener = listener;
    }

    public AttendanceNoticeListAdapter(ArrayList<NoticeItem> items, Context cxt) {
        this.mItems = items;
        this.mContext = cxt;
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
