package com.elvinex.attendance.ucheckplusstud.Adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.elvinex.attendance.ucheckplusstud.VO_UnivList.RegistUnivListItem;

import java.util.ArrayList;

/**
 * University (customer) list of the registration screen.
 */
public class RegistUnivListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private OnRegistUnivListEventListener mListener;
    /**
     * The caller's list is kept by reference, so its contents drive getItemCount and binding.
     */
    private ArrayList<RegistUnivListItem> mItems;
    private Context mContext;

    private class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public interface OnRegistUnivListEventListener {
        public void onListItemSelected(int index, int itemType, RegistUnivListItem item);
    }

    public void setOnRegistUnivListEventListener(OnRegistUnivListEventListener listener) {
        this.mListener = listener;
    }

    public RegistUnivListAdapter(ArrayList<RegistUnivListItem> items, Context ctx) {
        this.mItems = items;
        this.mContext = ctx;
    }

    public void setItems(ArrayList<RegistUnivListItem> items, String searchWord) {
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        return mItems.get(position).type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(new View(mContext));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    }
}
