/*
 * Shows a filtered list of universities with a selection check on each row. setItems replaces the
 * list contents and stores the search word. That word is passed to CommonUtil.setSpanColoredString
 * to colour matches in both the name and the English name. Tapping a row flips its isSelect,
 * redraws every row and then reports the row to the listener.
 */
package com.elvinex.attendance.ucheckplusstud.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.elvinex.attendance.ucheckplusstud.R;
import com.elvinex.attendance.ucheckplusstud.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud.VO_UnivList.RegistUnivListItem;
import com.elvinex.attendance.ucheckplusstud.VO_UnivList.UnivItemRegistUnivListItem;

import java.util.ArrayList;

/**
 * University (customer) list of the registration screen.
 */
public class RegistUnivListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Items whose type is 0 use the university row layout.
     */
    public static final int REGIST_UNIV_TYPE_UNIV_ITEM = 0;

    private OnRegistUnivListEventListener mListener;
    /**
     * The caller's list is kept by reference, so its contents drive getItemCount and binding.
     */
    private ArrayList<RegistUnivListItem> mItems;
    private Context mContext;
    /**
     * The search word is null until setItems is first called, and it is passed to every bind as
     * is.
     */
    private String mSearchWord;

    private class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    private class UnivItemViewHolder extends ViewHolder {
        TextView univNameTv;
        TextView univENameTv;
        ImageView univSelectIv;

        public UnivItemViewHolder(View convertView) {
            super(convertView);

            univNameTv = convertView.findViewById(R.id.regist_univ_row_name_tv);
            univENameTv = convertView.findViewById(R.id.regist_univ_row_ename_tv);
            univSelectIv = convertView.findViewById(R.id.regist_univ_row_select_iv);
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

    /**
     * Copies the items into the caller's list, so the list it scans is the one shown.
     */
    public void setItems(ArrayList<RegistUnivListItem> items, String searchWord) {
        // clear runs before addAll. Passing the adapter's own list as items would therefore empty
        // it and add nothing back.
        mItems.clear();
        mItems.addAll(items);
        mSearchWord = searchWord;
        // All rows are rebound so that every row uses the new search word's highlighting.
        notifyDataSetChanged();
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
        if (viewType == REGIST_UNIV_TYPE_UNIV_ITEM) {
            View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.regist_univ_list_row_cell, parent, false);

            return new UnivItemViewHolder(convertView);
        }

        return new ViewHolder(new View(mContext));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final RegistUnivListItem item = mItems.get(position);

        if (!(holder instanceof UnivItemViewHolder) || !(item instanceof UnivItemRegistUnivListItem)) {
            return;
        }

        UnivItemViewHolder viewHolder = (UnivItemViewHolder) holder;
        UnivItemRegistUnivListItem univItem = (UnivItemRegistUnivListItem) item;
        int color = ContextCompat.getColor(mContext, R.color.impactText);
        CommonUtil.setSpanColoredString(viewHolder.univNameTv, univItem.customer_name, mSearchWord, color);
        CommonUtil.setSpanColoredString(viewHolder.univENameTv, univItem.customer_ename, mSearchWord, color);
        // Any nonzero isSelect shows the green check, and 0 shows the gray one.
        viewHolder.univSelectIv.setImageResource(univItem.isSelect != 0 ? R.drawable.check_green : R.drawable.check_gray);
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is taken at click time. NO_POSITION, which comes while the row is
                // being removed or is pending layout, ignores the tap.
                int adapterPosition = holder.getBindingAdapterPosition();

                if (adapterPosition == RecyclerView.NO_POSITION) {
                    return;
                }
                UnivItemRegistUnivListItem clicked = (UnivItemRegistUnivListItem) mItems.get(adapterPosition);
                // The listener clears the other rows of the whole list, not only the filtered ones.
                clicked.isSelect = clicked.isSelect == 0 ? 1 : 0;
                // Every row is redrawn, not only this one, because other rows' isSelect can change
                // too.
                notifyDataSetChanged();

                if (mListener != null) {
                    // The listener receives the adapter position, the item's type and the toggled
                    // item.
                    mListener.onListItemSelected(adapterPosition, clicked.type, clicked);
                }
            }
        });
    }
}
