/*
 * Feeds quiz filter choices to a Spinner. Each filter shows as a single-line, black, 16sp TextView
 * holding its title. Both the closed-spinner view and each dropdown row are built new on every
 * call instead of reusing convertView. Their padding is given in dp and converted to pixels for
 * the screen's density. Count and item lookup read the same list that is handed to the base
 * ArrayAdapter.
 */
package com.elvinex.attendance.ucheckplusstud.Adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvinex.attendance.ucheckplusstud.VO_Quiz.QuizFilterItem;

import java.util.ArrayList;

public class QuizFilterSpinnerAdapter extends ArrayAdapter<QuizFilterItem> {

    private Context mContext;

    /**
     * The same list passed to super. getCount and getItem read it directly, so changes made to it
     * show up at the next layout.
     */
    private ArrayList<QuizFilterItem> mValues;

    public QuizFilterSpinnerAdapter(@NonNull Context context, int resource, @NonNull ArrayList<QuizFilterItem> objects) {
        super(context, resource, objects);

        mContext = context;
        mValues = objects;
    }

    @Override
    public int getCount() {
        return mValues.size();
    }

    @Nullable
    @Override
    public QuizFilterItem getItem(int position) {
        return mValues.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id names a different filter once the list is
        // reordered.
        return position;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // convertView is ignored and a new TextView is made each time. The layout resource given
        // to the constructor is not used here.
        TextView view = new TextView(mContext);

        QuizFilterItem item = mValues.get(position);
        // Padding is 6dp left, 10dp top, 0 right and 10dp bottom. At a density of 2.0 this gives
        // 12, 20, 0 and 20 pixels, with the int cast truncating any fraction.
        view.setPadding(
                (int)(TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        6,
                        getContext().getResources().getDisplayMetrics())),
                (int)(TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        10,
                        getContext().getResources().getDisplayMetrics())),
                0,
                (int)(TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        10,
                        getContext().getResources().getDisplayMetrics())));
        view.setTextColor(Color.BLACK);
        view.setSingleLine();
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        view.setText(item.quizFilterTitle);

        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Built the same way as getView, so dropdown rows match the selected entry.
        TextView view = new TextView(mContext);

        QuizFilterItem item = mValues.get(position);
        view.setPadding(
                (int)(TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        6,
                        getContext().getResources().getDisplayMetrics())),
                (int)(TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        10,
                        getContext().getResources().getDisplayMetrics())),
                0,
                (int)(TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        10,
                        getContext().getResources().getDisplayMetrics())));
        view.setTextColor(Color.BLACK);
        view.setSingleLine();
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        view.setText(item.quizFilterTitle);

        return view;
    }

}
