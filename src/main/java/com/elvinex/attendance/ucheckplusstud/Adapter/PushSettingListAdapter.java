package com.elvinex.attendance.ucheckplusstud.Adapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.elvinex.attendance.ucheckplusstud.VO_PushSetting.PushSettingItem;
import com.elvinex.attendance.ucheckplusstud.VO_PushSetting.PushSettingSwitchItem;

import java.util.ArrayList;

public class PushSettingListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private OnPushSettingEventListener mListener;
    private ArrayList<PushSettingItem> mItems;
    private Context mContext;

    public interface OnPushSettingEventListener {
        public void onSwitchValueChanged(PushSettingSwitchItem item);
    }

    public void setOnPushSettingEventListener(OnPushSettingEventListener listener) {
        this.mListener = listener;
    }

    public PushSettingListAdapter(ArrayList<PushSettingItem> items, Context cxt) {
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
