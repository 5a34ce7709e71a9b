/*
 * Shows beacon scan results as RecyclerView rows. An item's type selects the view. Type 0 gets the
 * scan row layout, and other types get an empty placeholder. Rows are filled only for
 * BeaconScanListItem. The rssi string picks an antenna icon and is also shown as text. Tapping a
 * row reports its position, type and item to the listener.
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
import com.elvinex.attendance.ucheckplusstud.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud.VO_BeaconScan.BeaconScanItem;
import com.elvinex.attendance.ucheckplusstud.VO_BeaconScan.BeaconScanListItem;

import java.util.ArrayList;

/**
 * Rows of the beacon scanner: name, MAC, signal (antenna icon and dBm), UUID, major and minor.
 */
public class BeaconScanListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Items whose type is 0 use the scan row layout.
     */
    public static final int BEACON_SCAN_TYPE_ROW = 0;

    private OnBeaconListEventListener mListener;
    /**
     * This is the caller's list, kept by reference, so its current contents drive the count and
     * binding.
     */
    private ArrayList<BeaconScanItem> mItems;
    private Context mContext;

    public interface OnBeaconListEventListener {
        /**
         * This adapter passes the item's type as subPosition.
         */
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
        return mItems.size();
    }

    private class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    private class BeaconRowItemViewHolder extends ViewHolder {

        public LinearLayout beaconRowLL;
        public ImageView antennaIv;
        public TextView rssiTv;
        public TextView nameTv;
        public TextView macTv;
        public TextView uuidTv;
        public TextView majorMinorTv;

        public BeaconRowItemViewHolder(View itemView) {
            super(itemView);

            beaconRowLL = itemView.findViewById(R.id.beacon_scan_row_ll);
            antennaIv = itemView.findViewById(R.id.beacon_scan_antenna_iv);
            rssiTv = itemView.findViewById(R.id.beacon_scan_rssi_tv);
            nameTv = itemView.findViewById(R.id.beacon_scan_name_tv);
            macTv = itemView.findViewById(R.id.beacon_scan_mac_tv);
            uuidTv = itemView.findViewById(R.id.beacon_scan_uuid_tv);
            majorMinorTv = itemView.findViewById(R.id.beacon_scan_major_minor_tv);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == BEACON_SCAN_TYPE_ROW) {
            // The row is inflated without a parent, so the match-width and wrap-height params are
            // set on the next line.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.beacon_scan_row_cell, null);
            v.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new BeaconRowItemViewHolder(v);
        }
        // A bare View is used for any other type and is never filled.
        return new ViewHolder(new View(mContext));
    }

    @Override
    public int getItemViewType(int position) {
        return mItems.get(position).type;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Binding happens only for a scan row holder whose item is a BeaconScanListItem.
        if (!(holder instanceof BeaconRowItemViewHolder) || !(mItems.get(position) instanceof BeaconScanListItem)) {
            return;
        }
        BeaconRowItemViewHolder beaconRow = (BeaconRowItemViewHolder) holder;
        BeaconScanListItem item = (BeaconScanListItem) mItems.get(position);

        // rssi must be an integer string. "-67" becomes -67 and picks the icon through
        // getAntennaImageRes. A non-numeric value throws NumberFormatException.
        beaconRow.antennaIv.setImageResource(CommonUtil.getAntennaImageRes(Integer.parseInt(item.rssi)));
        // The raw string is shown with a unit, so "-67" appears as "-67 dBm".
        beaconRow.rssiTv.setText(item.rssi + " dBm");
        beaconRow.nameTv.setText(item.localName);
        beaconRow.macTv.setText(item.macAddress);
        beaconRow.uuidTv.setText(item.uuid);
        // Major and minor are formatted into the beacon_scan_row_major_minor string resource.
        beaconRow.majorMinorTv.setText(mContext.getString(R.string.beacon_scan_row_major_minor, item.major, item.minor));

        beaconRow.beaconRowLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // position is the value captured when this row was bound. The item and its
                    // type are read from mItems again at that index.
                    mListener.onListItemSelected(position, mItems.get(position).type, mItems.get(position));
                }
            }
        });
    }
}
