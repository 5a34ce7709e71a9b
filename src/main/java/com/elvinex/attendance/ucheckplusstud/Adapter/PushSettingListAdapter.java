/*
 * Shows push settings as rows of title, description and switch. Every item in the list must be a
 * PushSettingSwitchItem. Each switch starts from its item's isYn. A toggle writes "Y" or "N" back
 * into that same item in the shared list, then notifies the listener. All rows use one layout and
 * one view type.
 */
package com.elvinex.attendance.ucheckplusstud.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvinex.attendance.ucheckplusstud.R;
import com.elvinex.attendance.ucheckplusstud.VO_PushSetting.PushSettingItem;
import com.elvinex.attendance.ucheckplusstud.VO_PushSetting.PushSettingSwitchItem;

import java.util.ArrayList;

/**
 * Push setting rows: each switch shows its item's isYn and writes Y or N back into it before the
 * listener hears of the change.
 */
public class PushSettingListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private OnPushSettingEventListener mListener;
    /**
     * The caller's list is held by reference, so the isYn values written by the switches are
     * visible to the caller.
     */
    private ArrayList<PushSettingItem> mItems;
    private Context mContext;

    private class SwitchViewHolder extends RecyclerView.ViewHolder {
        TextView titleTv;
        TextView descriptionTv;
        Switch valueSw;

        public SwitchViewHolder(View convertView) {
            super(convertView);

            titleTv = convertView.findViewById(R.id.push_setting_title_tv);
            descriptionTv = convertView.findViewById(R.id.push_setting_description_tv);
            valueSw = convertView.findViewById(R.id.push_setting_switch);
        }
    }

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
        return mItems.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // getItemViewType is not overridden, so every row is created with this one layout.
        return new SwitchViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.push_setting_row_cell, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // An item that is not a PushSettingSwitchItem makes this cast throw ClassCastException.
        final PushSettingSwitchItem item = (PushSettingSwitchItem) mItems.get(position);
        SwitchViewHolder viewHolder = (SwitchViewHolder) holder;

        viewHolder.titleTv.setText(item.titleMsg);
        viewHolder.descriptionTv.setText(item.descriptionMsg);
        // The listener is removed while the recycled switch takes this item's state.
        viewHolder.valueSw.setOnCheckedChangeListener(null);
        // The switch is on only for "Y" or "y". Any other value, including null, shows off.
        viewHolder.valueSw.setChecked("Y".equalsIgnoreCase(item.isYn));
        viewHolder.valueSw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Writing into the item keeps the list as the source of state, so a later rebind
                // shows the new value.
                item.isYn = isChecked ? "Y" : "N";

                if (mListener != null) {
                    mListener.onSwitchValueChanged(item);
                }
            }
        });
    }
}
