package com.elvinex.attendance.ucheckplusstud.Adapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.elvinex.attendance.ucheckplusstud.VO_BeaconScan.BeaconScanItem;

import java.util.ArrayList;

public class BeaconScanListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private OnBeaconListEventListener mListener;
    private ArrayList<BeaconScanItem> mItems;
    private Context mContext;

    public interface OnBeaconListEventListener {
        public void onListItemSelected(int position, int subPosition, BeaconScanItem item);
    }

    public void setOnBeaconListEventListener(OnBeaconListEventListener listener) {
        this.mListener = listener;
    }

    public BeaconScanListAdapter(ArrayList<BeaconScanItem> items, Context cxt) {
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
