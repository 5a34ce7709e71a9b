/*
 * Binds notice items to rows of a RecyclerView. Each item's type field chooses the view type. Type
 * 0 gets the notice row layout, and any other type gets an empty placeholder view. Only a
 * NoticeRowItem is actually filled with text. Title weight and colour distinguish read notices
 * from unread ones, and tapping a row passes the item to the listener.
 */
package com.elvinex.attendance.ucheckplusstud.Adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvinex.attendance.ucheckplusstud.R;
import com.elvinex.attendance.ucheckplusstud.VO_NoticeList.NoticeItem;
import com.elvinex.attendance.ucheckplusstud.VO_NoticeList.NoticeRowItem;

import java.util.ArrayList;

public class AttendanceNoticeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Items whose type is 0 are shown with the notice row layout.
     */
    public static final int NOTICE_ROW_TYPE = 0;

    private OnNoticeListEventListener mListener;
    /**
     * This is the caller's list, kept by reference. Changes to it take effect on the next count or
     * bind.
     */
    private ArrayList<NoticeItem> mItems;
    private Context mContext;

    public interface OnNoticeListEventListener {
        /**
         * This adapter always passes 0 as eventAreaType and the item's own type as type.
         */
        public void onListItemSelected(int type, int eventAreaType, NoticeItem noticeItem);
    }

    public void setOnNoticeListEventListener(OnNoticeListEventListener listener) {
        this.mListener = listener;
    }

    public AttendanceNoticeListAdapter(ArrayList<NoticeItem> items, Context cxt) {
        this.mItems = items;
        this.mContext = cxt;
    }

    private class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    private class NoticeRowItemViewHolder extends ViewHolder {
        LinearLayout noticeRowLL;
        TextView noticeTitleTv;
        TextView noticeDateTv;
        TextView noticeTypeTv;
        TextView noticeFileTv;

        public NoticeRowItemViewHolder(View itemView) {
            super(itemView);
            noticeRowLL = itemView.findViewById(R.id.notice_list_row_ll);
            noticeTitleTv = itemView.findViewById(R.id.notice_list_title_tv);
            noticeDateTv = itemView.findViewById(R.id.notice_list_date_tv);
            noticeTypeTv = itemView.findViewById(R.id.notice_list_type_tv);
            noticeFileTv = itemView.findViewById(R.id.notice_list_file_tv);
        }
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
        if (viewType == NOTICE_ROW_TYPE) {
            // The row is inflated without a parent, which drops the root's XML layout params. The
            // next line sets full width and wrap height explicitly.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.notice_list_row_cell, null);
            v.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new NoticeRowItemViewHolder(v);
        }

        // A bare View is used for any type other than 0. Binding leaves it empty.
        return new ViewHolder(new View(mContext));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Binding happens only when the holder is a notice row and the item really is a
        // NoticeRowItem. Otherwise the method returns without touching the row.
        if (!(holder instanceof NoticeRowItemViewHolder) || !(mItems.get(position) instanceof NoticeRowItem)) {
            return;
        }

        NoticeRowItemViewHolder row = (NoticeRowItemViewHolder) holder;
        final NoticeRowItem item = (NoticeRowItem) mItems.get(position);

        row.noticeTitleTv.setText(item.notify_title);
        row.noticeDateTv.setText(item.notify_date);
        row.noticeTypeTv.setText(item.notify_type);
        // 첨부파일 표시 (file_yn 1: 파일있음)
        row.noticeFileTv.setVisibility("1".equals(item.file_yn) ? View.VISIBLE : View.GONE);
        // 읽지 않은 공지는 굵게 표시
        row.noticeTitleTv.setTypeface(null, item.read_yn == 1 ? Typeface.NORMAL : Typeface.BOLD);
        // A read_yn of 1 means the notice has been read and shows darkgray. Any other value shows
        // titleText, matching the bold weight set just above.
        row.noticeTitleTv.setTextColor(mContext.getResources().getColor(item.read_yn == 1 ? R.color.darkgray : R.color.titleText));

        row.noticeRowLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // The callback receives the item captured when this row was bound, together
                    // with that item's own type.
                    mListener.onListItemSelected(item.type, 0, item);
                }
            }
        });
    }
}
