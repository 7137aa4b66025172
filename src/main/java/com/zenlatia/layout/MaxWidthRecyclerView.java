/*
 * Gives a RecyclerView the width cap and the booking and portal flags from the MaxWidthView
 * attributes. The XML constructor reads them, and onMeasure clamps an oversized width spec while
 * keeping its mode. setAdapter hands the flags to a SiteAdapter before attaching it.
 */
package com.zenlatia.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;

import com.zenlatia.seh.R;
import unnamed.SiteAdapter;

public class MaxWidthRecyclerView extends RecyclerView {
    private int mMaxWidth = Integer.MAX_VALUE;
    private boolean mShowBook = false;
    private boolean mShowPortal = false;

    public MaxWidthRecyclerView(Context context) {
        super(context);
    }

    public MaxWidthRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.MaxWidthView);
        mMaxWidth = a.getDimensionPixelSize(1, Integer.MAX_VALUE);
        // The log reads index 2 separately from the assignment below; both use the same default of
        // false.
        Log.d("showBook", "ok" + a.getBoolean(2, false));
        mShowBook = a.getBoolean(2, false);
        mShowPortal = a.getBoolean(3, false);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = MeasureSpec.getSize(widthMeasureSpec);
        // With a 700 px cap, a 1080 px AT_MOST offer is measured as AT_MOST 700.
        if (size > mMaxWidth) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(mMaxWidth,
                    MeasureSpec.getMode(widthMeasureSpec));
            invalidate();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void setAdapter(Adapter adapter) {

        // Any other adapter type is attached as is; the flags only affect a SiteAdapter.
        if(adapter instanceof SiteAdapter) {
            SiteAdapter siteAdapter = (SiteAdapter) adapter;
            siteAdapter.setBookVisible(mShowBook);
            siteAdapter.setPortalVisible(mShowPortal);
        }
        super.setAdapter(adapter);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * These are getters only; the flags are fixed once the XML constructor has run.
     */
    public boolean getShowBook() {
        return mShowBook;
    }

    public boolean getShowPortal() {
        return mShowPortal;
    }
}
