/*
 * Caps both the width and the height a parent offers, using the MaxWidthView attributes read in
 * the XML constructor. When either spec is narrowed, the view invalidates once and measures with
 * the lowered sizes.
 */
package com.zenlatia.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;

import com.zenlatia.seh.R;

public class MaxWidthLinearLayout extends LinearLayout {

    private int mMaxWidth = Integer.MAX_VALUE;
    private int mMaxHeight = Integer.MAX_VALUE;

    public MaxWidthLinearLayout(Context context) {
        super(context);
    }

    public MaxWidthLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.MaxWidthView);
        mMaxWidth = a.getDimensionPixelSize(1, Integer.MAX_VALUE);
        // Index 0 of the styleable is the height cap and index 1 the width cap. An absent cap
        // stays at Integer.MAX_VALUE, which never triggers clamping.
        mMaxHeight = a.getDimensionPixelSize(0, Integer.MAX_VALUE);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Log.d("on measure", "ok");
        boolean measure = false;
        int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);
        int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
        if (sizeHeight > mMaxHeight) {
            // Each axis is checked on its own and keeps its mode: a 500 by 900 px offer with an
            // 800 px height cap becomes 500 by 800.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(mMaxHeight, MeasureSpec.getMode(heightMeasureSpec));
            measure = true;
        }
        if (sizeWidth > mMaxWidth) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(mMaxWidth, MeasureSpec.getMode(widthMeasureSpec));
            measure = true;
        }
        if (measure) {
            invalidate();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
}
