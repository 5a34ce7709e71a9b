/*
 * Serves both as a row's data and as the ExpandingLayout size listener. When the row's expanding
 * block changes size, onSizeChanged stores the new height. getExpandedHeight then returns that
 * height, so a recycled view can be rebuilt at it. setExpanded and isExpanded only carry the
 * toggle.
 */
package com.elvinex.attendance.ucheckplusstud.VO_LectureList;

import android.content.res.Resources;
import android.util.TypedValue;

import com.elvinex.attendance.ucheckplusstud.View.ExpandingListView.ExpandingLayout;

/**
 * Base lecture row. It also keeps the row's expand state and heights, because list views are
 * recycled while the items are not.
 */
public class LectureItem implements ExpandingLayout.OnSizeChangedListener {
    private static final int COLLAPSED_HEIGHT_DP = 100;

    public int type = -1;   // 0(강의)

    private boolean mIsExpanded;
    /**
     * 100 dp is converted to pixels with the system display metrics; at a density of 3 it comes to
     * 300 px.
     */
    private int mCollapsedHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            COLLAPSED_HEIGHT_DP, Resources.getSystem().getDisplayMetrics());
    /**
     * -1 until the expanded block has been laid out once.
     */
    private int mExpandedHeight = -1;

    public LectureItem() {}

    public boolean isExpanded() {
        return mIsExpanded;
    }

    public void setExpanded(boolean isExpanded) {
        mIsExpanded = isExpanded;
    }

    /**
     * In px, always > 0.
     */
    public int getCollapsedHeight() {
        return mCollapsedHeight;
    }

    public int getExpandedHeight() {
        return mExpandedHeight;
    }

    @Override
    public void onSizeChanged(int newHeight) {
        mExpandedHeight = newHeight;
    }
}
