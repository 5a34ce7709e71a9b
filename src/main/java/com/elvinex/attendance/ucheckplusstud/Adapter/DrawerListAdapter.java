/*
 * Binds DrawerMenuItem entries to navigation drawer rows. Only type 1 entries that are
 * ItemDrawerMenuItem show a label, taken from itemName. A tap looks up the row's position at the
 * moment of the click. It then reports that index together with the current list entry and its
 * type.
 */
package com.elvinex.attendance.ucheckplusstud.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvinex.attendance.ucheckplusstud.R;
import com.elvinex.attendance.ucheckplusstud.VO_DrawerList.DrawerMenuItem;
import com.elvinex.attendance.ucheckplusstud.VO_DrawerList.ItemDrawerMenuItem;

import java.util.ArrayList;

/**
 * Navigation drawer rows. Type 1 rows show the item's label; any other type gets an empty
 * placeholder view.
 */
public class DrawerListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Rows whose type is 1 use the drawer row layout.
     */
    public static final int DRAWER_TYPE_MENU_ITEM = 1;

    private OnDrawerListEventListener mListener;
    /**
     * The caller's list is kept by reference, so its contents drive getItemCount and binding.
     */
    private ArrayList<DrawerMenuItem> mItems;
    private Context mContext;

    private class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    private class MenuItemViewHolder extends ViewHolder {
        TextView itemNameTv;

        public MenuItemViewHolder(View convertView) {
            super(convertView);

            itemNameTv = convertView.findViewById(R.id.drawer_list_row_item_name_tv);
        }
    }

    public interface OnDrawerListEventListener {
        public void onListItemSelected(int position, int type, DrawerMenuItem item);
    }

    public void setOnDrawerListEventListener(OnDrawerListEventListener listener) {
        this.mListener = listener;
    }

    public DrawerListAdapter(ArrayList<DrawerMenuItem> items, Context ctx) {
        this.mItems = items;
        this.mContext = ctx;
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
        if (viewType == DRAWER_TYPE_MENU_ITEM) {
            // Inflating with the parent and attachToRoot false keeps the row root's XML layout
            // params.
            View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_list_row_cell, parent, false);

            return new MenuItemViewHolder(convertView);
        }

        // Types other than 1 get a bare View that binding never fills.
        return new ViewHolder(new View(mContext));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final DrawerMenuItem item = mItems.get(position);

        // The method returns without binding unless the holder is a menu row and the entry is an
        // ItemDrawerMenuItem.
        if (!(holder instanceof MenuItemViewHolder) || !(item instanceof ItemDrawerMenuItem)) {
            return;
        }

        MenuItemViewHolder viewHolder = (MenuItemViewHolder) holder;
        viewHolder.itemNameTv.setText(((ItemDrawerMenuItem) item).itemName);
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, so a row that moved after binding reports
                // its current index. It is NO_POSITION while the row is being removed or its
                // change is not yet laid out, and in that case nothing is reported.
                int adapterPosition = holder.getBindingAdapterPosition();

                if (mListener != null && adapterPosition != RecyclerView.NO_POSITION) {
                    mListener.onListItemSelected(adapterPosition, mItems.get(adapterPosition).type, mItems.get(adapterPosition));
                }
            }
        });
    }
}
