/*
 * Reads a width cap and two flags from the MaxWidthView attributes in the XML constructor.
 * onMeasure then narrows the width offered by the parent, and setAdapter copies the flags onto a
 * matching adapter. A view built from code alone keeps its defaults: no cap and both flags off.
 */
package com.zenlatia.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.zenlatia.seh.R;
import unnamed.SearchSiteAdapter;

/**
 * Provides a <code>GridView</code> whose width is capped by the attribute <code>maxWidth</code>.
 * The booking / portal visibility attributes are passed on to a <code>SearchSiteAdapter</code>.
 */
public class MaxWidthGridView extends GridView {

    /**
     * Integer.MAX_VALUE stands for no cap, since no measured size can exceed it.
     */
    private int mMaxWidth = Integer.MAX_VALUE;
    private boolean mShowBook = false;
    private boolean mShowPortal = false;

    public MaxWidthGridView(Context context) {
        super(context);
    }

    public MaxWidthGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.MaxWidthView);
        mMaxWidth = a.getDimensionPixelSize(1, Integer.MAX_VALUE);
        mShowBook = a.getBoolean(2, false);
        mShowPortal = a.getBoolean(3, false);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = MeasureSpec.getSize(widthMeasureSpec);
        if (size > mMaxWidth) {
            // The parent's mode is kept and only the size is lowered: an EXACTLY 1200 px spec with
            // an 800 px cap becomes EXACTLY 800 px.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(mMaxWidth, MeasureSpec.getMode(widthMeasureSpec));
            invalidate();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {

        // The flags go onto the adapter before the grid receives it; other adapter types pass
        // through untouched.
        if(adapter instanceof SearchSiteAdapter) {
            SearchSiteAdapter siteAdapter = (SearchSiteAdapter) adapter;
            siteAdapter.setBookingVisible(mShowBook);
            siteAdapter.setPortalVisible(mShowPortal);
        }
        super.setAdapter(adapter);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public boolean getShowBook() {
        return mShowBook;
    }

    public boolean getShowPortal() {
        return mShowPortal;
    }
}
