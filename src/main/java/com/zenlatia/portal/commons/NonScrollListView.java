/*
 * ListView that measures itself at the full height of all its rows instead of scrolling within a
 * bounded height.
 */
package com.zenlatia.portal.commons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class NonScrollListView extends ListView {
    public NonScrollListView(Context context) {
        super(context);
    }

    public NonScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NonScrollListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // AT_MOST with a huge size lets ListView measure every row. The value is shifted right by
        // two because the top two bits of a measure spec hold the mode.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        android.view.ViewGroup.LayoutParams params = getLayoutParams();
        // Stores the measured height in the layout params so that the parent lays the list out at
        // its full content height.
        params.height = getMeasuredHeight();
    }
}
