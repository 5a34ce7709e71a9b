/*
 * Shows attachment file names in a RecyclerView and reports which row was tapped. The adapter
 * keeps the list it is given. Each item's type field is used as the view type. Type 0 inflates
 * attach_file_list_row_cell and binds the file name and a click handler. Any other type gets an
 * empty View in a plain holder, and nothing is bound to it. Taps reach the listener set through
 * setOnAttachFileListEventListener, and while no listener is set they are ignored.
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
import com.elvinex.attendance.ucheckplusstud.VO_Attachment.AttachFileItem;

import java.util.ArrayList;

public class AttachFileListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    /**
     * View type compared with AttachFileItem.type. It is also 0, the value RecyclerView's default
     * getItemViewType returns.
     */
    public static final int ATTACH_FILE_TYPE_LIST_ROW = 0;

    /**
     * Stays null until the setter is called. Row clicks check for null, so taps before then do
     * nothing.
     */
    private OnAttachFileListEventListener mListener;
    private ArrayList<AttachFileItem> mItems;
    private Context mContext;

    /**
     * Base holder, and the holder used for unknown view types with a blank View.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    private class AttachFileListRowItemViewHolder extends ViewHolder {
        LinearLayout attachmentListRowLL;
        TextView attachmentFileNameTv;

        public AttachFileListRowItemViewHolder(View convertView) {
            super(convertView);

            attachmentListRowLL = convertView.findViewById(R.id.attachment_list_row_ll);
            attachmentFileNameTv = convertView.findViewById(R.id.attachment_list_file_name_tv);
        }
    }

    public interface OnAttachFileListEventListener {
        /**
         * Receives the position captured when the row was last bound, together with that row's
         * item.
         */
        public void onListItemSelected(int position, AttachFileItem item);
    }


    public void setOnAttachFileListEventListener(OnAttachFileListEventListener listener) {
        this.mListener = listener;
    }

    public AttachFileListAdapter(ArrayList<AttachFileItem> items, Context cxt) {
        this.mItems = items;
        this.mContext = cxt;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View convertView;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. Inflating with a null parent drops the XML
        // root's layout params, so width and height are set here instead.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);

        switch(viewType) {
            case ATTACH_FILE_TYPE_LIST_ROW:
                convertView = inflater.inflate(R.layout.attach_file_list_row_cell, null);

                convertView.setLayoutParams(params);

                return new AttachFileListRowItemViewHolder(convertView);


            default:
                // Unknown types still get a real holder, because onCreateViewHolder may not return
                // null.
                convertView = new View(mContext);

                return new ViewHolder(convertView);
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (mItems != null) {
            // The item's type drives onCreateViewHolder, so each row's view matches its item.
            return mItems.get(position).type;
        }

        return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        AttachFileListRowItemViewHolder viewHolder = null;

        if (mItems == null) {
            return;
        }

        switch (mItems.get(position).type) {
            case ATTACH_FILE_TYPE_LIST_ROW:
                // If either check fails, control falls through to default and the row is left
                // unbound.
                if (holder instanceof AttachFileListRowItemViewHolder && mItems.get(position) instanceof AttachFileItem) {
                    viewHolder = (AttachFileListRowItemViewHolder) holder;
                    final AttachFileItem attachFileItem = (AttachFileItem) mItems.get(position);

                    viewHolder.attachmentFileNameTv.setText(attachFileItem.fileName);

                    // The click listener is replaced on each bind, so a recycled row reports the
                    // item it now shows.
                    viewHolder.attachmentListRowLL.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mListener != null)
                                mListener.onListItemSelected(position, attachFileItem);
                        }
                    });

                    break;
                }

            default:

                break;
        }
    }

}
