/*
 * GridView that measures itself tall enough to show all of its rows instead of scrolling. This
 * lets it sit inside a scrolling parent.
 */
package com.hl.reader.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class NoScrollGridView extends GridView {

    public NoScrollGridView(Context context) {
        super(context);
    }

    public NoScrollGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Integer.MAX_VALUE shifted right by two is the largest size that fits in a MeasureSpec,
        // whose top two bits hold the mode. AT_MOST with this size lets the grid report its full
        // content height.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                 MeasureSpec.AT_MOST));
    }
}
