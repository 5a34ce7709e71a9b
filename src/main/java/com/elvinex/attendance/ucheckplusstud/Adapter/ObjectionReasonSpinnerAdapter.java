/*
 * Lets a Spinner show each objection reason's objectionReasonString in both the closed view and
 * the drop-down. Text otherwise comes from ArrayAdapter's default rendering.
 */
package com.elvinex.attendance.ucheckplusstud.Adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.elvinex.attendance.ucheckplusstud.VO_ObjectionCode.ObjectionReasonSpinnerItem;

import java.util.ArrayList;

/**
 * Spinner adapter over the objection reasons. The caller's list is kept by reference.
 */
public class ObjectionReasonSpinnerAdapter extends ArrayAdapter<ObjectionReasonSpinnerItem> {

    public ObjectionReasonSpinnerAdapter(@NonNull Context context, int resource, @NonNull ArrayList<ObjectionReasonSpinnerItem> objects) {
        super(context, resource, objects);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // ArrayAdapter first fills the view with the item's default text. The cast requires the
        // resource's root to be a TextView, and the next line replaces that text.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).objectionReasonString);
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
        // The drop-down uses the same TextView requirement and the same replacement text as the
        // closed view.
        TextView view = (TextView) super.getDropDownView(position, convertView, parent);
        view.setText(getItem(position).objectionReasonString);
        return view;
    }
}
