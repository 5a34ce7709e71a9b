package com.elvinex.attendance.ucheckplusstud.Adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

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
}
