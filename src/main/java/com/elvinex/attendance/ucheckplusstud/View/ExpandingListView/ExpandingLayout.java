/*
 * A RelativeLayout that hooks onMeasure and onSizeChanged. setExpandedHeight feeds the cap used
 * while measuring. setSizeChangedListener registers the single object told of each new height, and
 * LectureItem is one such listener, keeping the height for recycled rows.
 */
package com.elvinex.attendance.ucheckplusstud.View.ExpandingListView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Expandable block of a list row. When an expanded height is known, measuring is capped at it,
 * and every size change is reported to the listener so the row's item can remember it.
 */
public class ExpandingLayout extends RelativeLayout {

    private OnSizeChangedListener mSizeChangedListener;
    private int mExpandedHeight = -1;

    public interface OnSizeChangedListener {
        void onSizeChanged(int newHeight);
    }

    public ExpandingLayout(Context context) {
        super(context);
    }

    public ExpandingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A value of 0 or -1 leaves the parent's spec as it is. A positive value becomes an
        // AT_MOST spec, so with 400 the block measures at most 400 px, whatever the parent allows.
        if (mExpandedHeight > 0) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(mExpandedHeight, MeasureSpec.AT_MOST);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Only the new height goes on; with no listener set, the report is skipped.
        if (mSizeChangedListener != null) {
            mSizeChangedListener.onSizeChanged(h);
        }
    }

    public void setExpandedHeight(int expandedHeight) {
        mExpandedHeight = expandedHeight;
    }

    public void setSizeChangedListener(OnSizeChangedListener listener) {
        mSizeChangedListener = listener;
    }
}
