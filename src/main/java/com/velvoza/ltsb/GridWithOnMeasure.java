package com.velvoza.ltsb;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * If expanded, GridView will be measured based on its content
 * else will act like a regular GridView
 */
public class GridWithOnMeasure extends GridView {

    private boolean expanded = false;
    public GridWithOnMeasure(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridWithOnMeasure(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean isExpanded() {
        return expanded;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (isExpanded()) {
            // Measure with a very large AT_MOST height so the grid takes the full height of its content
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0xFFFFFF, MeasureSpec.AT_MOST));
            // Use the measured height as the layout height
            getLayoutParams().height = getMeasuredHeight();
        } else {    // regular GridView measuring
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Does not call requestLayout, so the change applies at the next measure pass.
     */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

}
